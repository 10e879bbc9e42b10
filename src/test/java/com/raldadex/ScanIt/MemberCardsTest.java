/*
 * Tests the Member cards screen through its add and edit dialog, the row popup, the options menu
 * sorts, the scanner and the export and import files. openCards launches Main, opens the screen
 * from the home list and keeps it in the cards field that titles and rowMenu read, so openCards
 * has to run first in each test. Each result is checked twice: on screen through the list's rows
 * and in the user database through stored. A catalogue title given to addDialog preselects that
 * card and hides the title field, while null leaves the title to be typed. Export and import
 * round-trip through one file by copying the exported file to the import path.
 */
package com.raldadex.ScanIt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.zxing.client.android.CaptureActivity;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Member cards screen: the add and edit dialog, the row menu, the sorts, scanning, export and import. */
@RunWith(RobolectricTestRunner.class)
public class MemberCardsTest extends DiscountsMemberCardsHost {

    /**
     * Set by openCards; calling openCards again replaces it with a fresh screen, as the sort test
     * does to check that the chosen sort is kept.
     */
    MemberCards cards;

    MemberCards openCards() {
        return cards = open(launch(), R.string.MemberCardsShortTitle, MemberCards.class);
    }

    List<String> titles() {
        return rows(cards.findViewById(R.id.memberCardsListView), R.id.txtMemberCardTitle);
    }

    /**
     * Reads the cards with GetAllMemberCards(0) on its own helper and closes that helper before
     * returning the list.
     */
    List<MemberCardObject> stored() {
        DatabaseUserClass user = new DatabaseUserClass(app);
        List<MemberCardObject> stored = user.GetAllMemberCards(0);
        user.close();
        return stored;
    }

    @Test
    public void addDialogChecksCodeHolderTitleAndDuplicatesAndSavesBothKindsOfCard() throws Exception {
        openCards();
        // Before any card is added, the empty view shows the NoMemberCards text.
        assertTrue(shows(cards.findViewById(R.id.txtEmptyMemberCards), cards.getString(R.string.NoMemberCards)));

        AlertDialog dialog = addDialog(cards, null);
        assertTrue(dialog.findViewById(R.id.txtDialogMemberCardTitle).isShown());
        // Validation runs in a fixed order, code, then holder, then title; each missing field
        // keeps the dialog open with its own notice, and only the fully filled save closes it.
        save(dialog, "", "", "");
        assertTrue(says(dialog, R.string.NoticeMemberCardNoCode));
        save(dialog, "GYM-4471", "", "");
        assertTrue(says(dialog, R.string.NoticeMemberCardHolder));
        save(dialog, "GYM-4471", "Maja Kos", "");
        assertTrue(says(dialog, R.string.NoticeMemberCardTitle));
        assertTrue(dialog.isShowing());
        save(dialog, "GYM-4471", "Maja Kos", "Fit Gym");
        assertFalse(dialog.isShowing());

        // A second card with the same code, holder and title is refused with
        // NoticeMemberCardExists, and since the dialog stays open it is dismissed by hand.
        AlertDialog again = addDialog(cards, null);
        save(again, "GYM-4471", "Maja Kos", "Fit Gym");
        assertTrue(says(again, R.string.NoticeMemberCardExists));
        again.dismiss();

        // Opened for a catalogue card, the dialog hides the title field and preselects "Code 128"
        // as the code type, so the card is saved with no title.
        AlertDialog sever = addDialog(cards, "Sever Bonus");
        assertFalse(sever.findViewById(R.id.txtDialogMemberCardTitle).isShown());
        assertEquals("Code 128", sever.<Spinner>findViewById(R.id.cbDialogMemberCardCodeType).getSelectedItem());
        save(sever, "SEV-1001", "Ana Novak", "");
        // A typed title that names a catalogue card is saved as that card.
        addCard(cards, null, "CM-77", "Ana Novak", "Center Market Club");

        // The list is sorted by title by default; the stored ids are checked as exact numbers, so
        // a change to the catalogue or to how a typed catalogue title is matched fails here.
        assertEquals(Arrays.asList("Center Market Club", "Fit Gym", "Sever Bonus"), titles());
        List<MemberCardObject> stored = stored();
        assertEquals(2, stored.get(0).member_card_id);
        assertEquals(1, stored.get(1).member_card_id);
        assertEquals(4, stored.get(2).member_card_id);
        assertEquals(4, stored.get(2).card_type_id);
        // The third row's subtitle is the holder typed for the card saved under the catalogue
        // title.
        assertEquals("Ana Novak", rows(cards.findViewById(R.id.memberCardsListView), R.id.txtMemberCardSubTitle).get(2));
    }

    void rowMenu(String title, int item) {
        ListView list = cards.findViewById(R.id.memberCardsListView);
        // The row is found by the index of its title among the visible rows, and the popup entry
        // is chosen by the item's string text.
        popup(list.getChildAt(titles().indexOf(title)), R.id.imageMemberCardsMenu, cards.getString(item));
    }

    @Test
    public void rowMenuSelectsResetsEditsAndDeletesACard() throws Exception {
        openCards();
        addCard(cards, null, "GYM-4471", "Maja Kos", "Fit Gym");
        int id = stored().get(0).id;

        // Selecting a card opens MemberCardsView with the card's database id in MEMBER_ID and
        // raises its frequency from 0 to 1; reset then sets it back to 0.
        rowMenu("Fit Gym", R.string.menu_popup_member_cards_select);
        Intent view = shadowOf(cards).getNextStartedActivity();
        assertEquals(MemberCardsView.class.getName(), view.getComponent().getClassName());
        assertEquals(id, view.getIntExtra("MEMBER_ID", 0));
        assertEquals(1, stored().get(0).frequency);
        rowMenu("Fit Gym", R.string.menu_popup_member_cards_reset);
        assertEquals(0, stored().get(0).frequency);

        rowMenu("Fit Gym", R.string.MemberCardsDialogTitleEdit);
        AlertDialog edit = dialog();
        // The edit dialog fills its fields only after the looper has run, so the code is read
        // after idle.
        idle();
        assertEquals("GYM-4471", edit.<TextView>findViewById(R.id.txtDialogMemberCardCode).getText().toString());
        save(edit, "GYM-4471", "Maja Novak", "Fit Gym");
        assertFalse(edit.isShowing());
        // Saving with a new holder changes the one existing row instead of adding a second one.
        assertEquals(Arrays.asList("Maja Novak"), rows(cards.findViewById(R.id.memberCardsListView), R.id.txtMemberCardSubTitle));

        // Delete asks for confirmation; afterwards both the list and the database are empty.
        rowMenu("Fit Gym", R.string.DialogDeleteTitle);
        confirm();
        assertEquals(0, titles().size());
        assertEquals(0, stored().size());
    }

    @Test
    public void theFourSortsOrderByTitleHolderNewestAndUseAndStay() throws Exception {
        openCards();
        addCard(cards, "Center Market Club", "CM-77", "Marko Zupan", "");
        addCard(cards, "Sever Bonus", "SEV-1001", "Ana Novak", "");
        // Waits until the SQL-format clock string changes, so the third card has a strictly later
        // added time and comes first in the date sort.
        String added = CommonClass.getCurrentDateTime(CommonClass.DateTimeFormat.SQLFormat);
        waitFor(() -> !added.equals(CommonClass.getCurrentDateTime(CommonClass.DateTimeFormat.SQLFormat)));
        addCard(cards, null, "GYM-4471", "Zala Kos", "Fit Gym");
        ListView list = cards.findViewById(R.id.memberCardsListView);
        // Rows 0, 0 and 2 of the title order are tapped, giving the first card two uses, the third
        // one and the middle none, which is the order the frequency sort must show.
        for (int row : new int[] {0, 0, 2}) list.performItemClick(null, row, 0);

        menu(cards, R.id.groupMemberCardsTitleHolder);
        // In the holder sort the title column gives six entries for three cards, each holder
        // followed by its card's title, ordered by holder.
        assertEquals(Arrays.asList("Ana Novak", "Sever Bonus", "Marko Zupan", "Center Market Club", "Zala Kos", "Fit Gym"), titles());
        menu(cards, R.id.groupMemberCardsDate);
        assertEquals("Fit Gym", titles().get(0));
        menu(cards, R.id.groupMemberCardsFrequency);
        assertEquals(Arrays.asList("Center Market Club", "Sever Bonus", "Fit Gym"), titles());
        // A freshly opened screen still uses the frequency sort, so the chosen sort is kept
        // between screens.
        openCards();
        assertEquals(Arrays.asList("Center Market Club", "Sever Bonus", "Fit Gym"), titles());
        menu(cards, R.id.groupMemberCardsTitle);
        assertEquals(Arrays.asList("Center Market Club", "Fit Gym", "Sever Bonus"), titles());
    }

    @Test
    public void scanButtonStartsTheScannerWhoseCodeFillsCodeAndTextAndChoosesTheType() throws Exception {
        openCards();
        AlertDialog dialog = addDialog(cards, null);
        dialog.findViewById(R.id.btnDialogMemberScan).performClick();
        // The scan button starts the scanner for a result with the CARDS_SCAN extra; the test
        // starts CaptureActivity with that intent, types the code, presses the capture button, and
        // returned hands the result back to the cards screen.
        Intent scan = shadowOf(cards).getNextStartedActivityForResult().intent;
        assertTrue(scan.hasExtra("CARDS_SCAN"));
        CaptureActivity capture = start(CaptureActivity.class, scan);
        capture.<EditText>findViewById(R.id.captureCode).setText("GYM-4471");
        capture.findViewById(R.id.captureButton).performClick();
        returned(cards, capture);

        // The scanned code fills both the code field and the shown-text field, and switches the
        // code type to "QR code"; the saved card then gets card_type_id 6.
        assertEquals("GYM-4471", dialog.<TextView>findViewById(R.id.txtDialogMemberCardCode).getText().toString());
        assertEquals("GYM-4471", dialog.<TextView>findViewById(R.id.txtDialogMemberCardShowText).getText().toString());
        assertEquals("QR code", dialog.<Spinner>findViewById(R.id.cbDialogMemberCardCodeType).getSelectedItem());
        save(dialog, "GYM-4471", "Maja Kos", "Fit Gym");
        assertEquals(6, stored().get(0).card_type_id);
    }

    @Test
    public void withoutPermissionsScanAndExportSayWhatIsMissing() throws Exception {
        openCards();
        addCard(cards, null, "GYM-4471", "Maja Kos", "Fit Gym");
        // Both permissions are denied before either action, so export and the dialog's scan button
        // each have to report the missing permission.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        menu(cards, R.id.MemberCardsExport);
        assertTrue(says(cards, R.string.NoticeNoPermissions));
        AlertDialog dialog = addDialog(cards, null);
        // Earlier started intents are dropped, so the null check below sees only what the scan tap
        // started.
        shadowOf(cards).clearNextStartedActivities();
        tap(dialog.findViewById(R.id.btnDialogMemberScan));
        assertTrue(says(dialog, R.string.NoticeNoPermissions));
        assertEquals(null, shadowOf(cards).getNextStartedActivity());
    }

    @Test
    public void exportImportWithoutDuplicatesAndDeleteAll() throws Exception {
        // The import file is deleted first, so the test starts without one whatever an earlier
        // test left there.
        File importFile = importFile("kartice");
        importFile.delete();
        openCards();
        menu(cards, R.id.MemberCardsExport);
        assertTrue(says(cards, R.string.NoticeNoMemberCards));
        addCard(cards, "Sever Bonus", "SEV-1001", "Ana Novak", "");
        addCard(cards, null, "GYM-4471", "Maja Kos", "Fit Gym");

        menu(cards, R.id.MemberCardsExport);
        File export = new File(exported());
        importFile.getParentFile().mkdirs();
        // The export is copied to the import path, creating its folder first, so the import reads
        // exactly what export wrote.
        Files.copy(export.toPath(), importFile.toPath(), StandardCopyOption.REPLACE_EXISTING);

        menu(cards, R.id.MemberCardsDeleteAll);
        confirm();
        assertTrue(says(cards, R.string.NoMemberCards));
        assertEquals(0, stored().size());

        // Importing twice from the same file must leave the same two cards, so an import skips
        // cards already stored; each round waits until the list gets a new adapter, which shows
        // the reload has ended.
        for (int i = 0; i < 2; i++) {
            ListAdapter before = cards.<ListView>findViewById(R.id.memberCardsListView).getAdapter();
            menu(cards, R.id.MemberCardsImport);
            waitFor(() -> cards.<ListView>findViewById(R.id.memberCardsListView).getAdapter() != before);
            assertEquals(Arrays.asList("Fit Gym", "Sever Bonus"), titles());
        }
        assertTrue(says(cards, R.string.NoticeImportSuccessfulMemberCards));
        // The holder survives the export and import round trip.
        assertEquals("Ana Novak", stored().get(1).card_holder);

        // With the file gone, import shows the missing-file notice followed by the absolute path
        // it looked for.
        importFile.delete();
        menu(cards, R.id.MemberCardsImport);
        assertTrue(shows(cards.getWindow().getDecorView(), cards.getString(R.string.NoticeImportFileMissing) + importFile.getAbsolutePath()));
    }
}
