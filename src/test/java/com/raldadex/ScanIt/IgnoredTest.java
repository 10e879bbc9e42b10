/*
 * Drives the Ignored screen through Robolectric: each test logs in, scans articles and taps their
 * ignore button in ignore, then reaches the screen from the drawer in ignoring and reads the rows'
 * names with names. Results are checked in three places: on the list, in the user database through
 * IgnoredExists, and, when the cbSendIgnored setting is on, in the count of "ignore" requests the
 * test server has served. Export and import go through files on external storage, so the import
 * file is deleted in a finally block and the exported file right after it is read.
 */
package com.raldadex.ScanIt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.View;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The drawer's Ignored screen: the articles ignored in ArticleView, un-ignoring, opening, delete all, export and import. */
@RunWith(RobolectricTestRunner.class)
public class IgnoredTest extends SearchHistoryHost {

    /** Scans each article and taps its ignore button on the prices tab. */
    static void ignore(Main main, String... barcodes) throws InterruptedException {
        // Each article screen is finished once its ignore button is tapped, so none of them is
        // still open when the Ignored screen is reached.
        for (String barcode : barcodes) {
            ArticleView article = scan(main, barcode);
            article.findViewById(R.id.fabIgnore).performClick();
            article.finish();
        }
    }

    /** Logs in, ignores the articles and opens the Ignored screen. */
    static Ignored ignoring(String... barcodes) throws InterruptedException {
        Main main = loggedIn();
        ignore(main, barcodes);
        // The drawer overload waits with settled until the loading dialog is gone, so the rows can
        // be read straight after this returns.
        return drawer(main, R.id.nav_ignored, Ignored.class);
    }

    /**
     * Returns the txtIgnoredName text of each row of the ignored list, in the list's order.
     */
    static List<String> names(Ignored screen) {
        return rows(screen.findViewById(R.id.ignoredListView), R.id.txtIgnoredName);
    }

    @Test
    public void articlesIgnoredInTheArticleAreListedOpenedAndUnignoredAlsoOnTheServerUntilNoneIsLeft() throws Exception {
        // The setting is turned on before anything is ignored, so each ignore and each removal is
        // expected to reach the server: two requests after the two ignores, then one more per
        // removal, four in all.
        settings().putBoolean("cbSendIgnored", true).commit();
        Ignored screen = ignoring(YOGHURT, CHOCOLATE);
        // The requests are sent in the background, so the count is awaited rather than asserted at
        // once.
        waitFor(() -> server.served("ignore") == 2);
        ListView list = screen.findViewById(R.id.ignoredListView);

        // The list order is not the ignoring order: yoghurt was ignored first but shows as row 1,
        // below chocolate.
        assertEquals(List.of(CHOCOLATE_NAME, YOGHURT_NAME), names(screen));
        // A plain tap on row 1 and the popup's open entry must both open yoghurt's article.
        tap(list, 1);
        assertEquals(YOGHURT, openedBarcode(screen));
        popup(list, 1, R.id.imageIgnoredArticleMenu, screen.getString(R.string.menu_popup_ignored_open));
        assertEquals(YOGHURT, openedBarcode(screen));

        // Removing row 0 (chocolate) needs the confirmation; the notice, the single remaining row,
        // the database and the third server request are then all checked.
        popup(list, 0, R.id.imageIgnoredArticleMenu, screen.getString(R.string.menu_popup_ignored_delete));
        confirm();
        assertTrue(says(screen, R.string.NoticeIgnoredRemove));
        assertEquals(List.of(YOGHURT_NAME), names(screen));
        assertFalse(new DatabaseUserClass(app).IgnoredExists(CHOCOLATE));
        waitFor(() -> server.served("ignore") == 3);
        // Removing the last row shows the empty view, and the fourth request is awaited so the
        // test ends with nothing still in flight.
        popup(list, 0, R.id.imageIgnoredArticleMenu, screen.getString(R.string.menu_popup_ignored_delete));
        confirm();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.txtEmptyIgnored).getVisibility());
        waitFor(() -> server.served("ignore") == 4);
    }

    @Test
    public void deleteAllAsksFirstAndAnEmptyListHasNothingToDeleteOrExport() throws Exception {
        Ignored screen = ignoring(YOGHURT);

        // deleteAll confirms, expects the empty view and then checks that a second delete all
        // reports an empty list.
        deleteAll(screen, R.id.IgnoredDeleteAll, R.id.txtEmptyIgnored);
        assertFalse(new DatabaseUserClass(app).IgnoredExists(YOGHURT));
        // Export on an empty list only shows the NoticeNoIgnored notice.
        menu(screen, R.id.IgnoredExport);
        assertTrue(says(screen, R.string.NoticeNoIgnored));
    }

    @Test
    public void exportWritesTheIgnoredBarcodesAndImportReplacesThem() throws Exception {
        Ignored screen = ignoring(YOGHURT, CHOCOLATE);
        // The path the import reads is taken before anything is written there, so the finally
        // block can delete whatever writeImport leaves behind.
        File imported = importFile("ignorirani");
        try {
            menu(screen, R.id.IgnoredExport);
            Path file = Paths.get(exported());
            // The export is a JSON array of objects that hold only a Barcode key, in the list's
            // order, chocolate before yoghurt.
            assertEquals("[{\"Barcode\":\"" + CHOCOLATE + "\"},{\"Barcode\":\"" + YOGHURT + "\"}]", Files.readString(file));
            Files.delete(file);

            // The import file holds only yoghurt; once imported, chocolate is gone from the list,
            // so importing replaces the ignored articles instead of adding to them.
            writeImport("ignorirani", "[{\"Barcode\":\"" + YOGHURT + "\"}]");
            menu(screen, R.id.IgnoredImport);
            // The success notice comes from a background task; settled then waits for the reload's
            // dialog to close before names is read.
            waitFor(() -> says(screen, R.string.NoticeImportSuccessfulIgnoredList));
            settled();
            assertEquals(List.of(YOGHURT_NAME), names(screen));
        } finally {
            imported.delete();
        }
    }

    @Test
    public void importWithoutItsFileSaysWhereAndExportWithoutPermissionSaysSo() throws Exception {
        Ignored screen = ignoring(CHOCOLATE);

        menu(screen, R.id.IgnoredImport);
        // Without its file, the import names the exact path it expected, built from
        // CommonClass.externalStorage.
        assertTrue(shows(screen.getWindow().getDecorView(), screen.getString(R.string.NoticeImportFileMissing)
                + CommonClass.externalStorage + "/PreveriCeno/uvoz_ignorirani.json"));
        // The permission is denied only after the import check, so the import's message is about
        // the missing file; export then reports the missing permission and the list is unchanged.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        menu(screen, R.id.IgnoredExport);
        assertTrue(says(screen, R.string.NoticeNoPermissions));
        assertEquals(List.of(CHOCOLATE_NAME), names(screen));
    }
}
