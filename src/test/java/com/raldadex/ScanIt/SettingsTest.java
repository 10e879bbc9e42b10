/*
 * Robolectric tests walk the Settings screen opened from Main's drawer: which headers appear, the
 * entries on the General, Information and Import/Export pages, and what their taps do. The helpers
 * at the end find a page by its header title and an entry by its preference key, tap through the
 * list views and read summaries, so no test depends on a row's position. The import and export
 * tests share the folder under CommonClass.externalStorage. emptyFolder clears it, the import
 * entries read the files written there, and each export writes a new file that exported reads back
 * for comparison with what was imported.
 */
package com.raldadex.ScanIt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.provider.Settings.Secure;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends AppHost {

    @Test
    public void accountHeaderAndListEntriesNeedLoginAndAdvancedNeedsTwentyTapsOnTheModel() throws Exception {
        Main main = launch();
        Settings settings = open(main);
        List<String> headers = headers(settings);
        // Logged out, neither the login header nor the advanced header is listed.
        assertFalse(headers.contains(main.getString(R.string.SettingsLoginTitle)));
        assertFalse(headers.contains(main.getString(R.string.SettingsAdvancedTitle)));
        ListView page = page(settings, R.string.SettingsImportExportTitle);
        assertEquals(List.of("categoryExport", "lblExportComments", "lblExportMemberCards",
                "categoryImport", "lblImportComments", "lblImportMemberCards"), keys(page));
        // Clicking the toolbar's navigation view, found through MainTest.navigation, finishes
        // Settings.
        MainTest.navigation(settings.getWindow().getDecorView()).performClick();
        assertTrue(settings.isFinishing());

        ListView info = page(open(main), R.string.SettingsInformationTitle);
        // Nineteen taps on the model entry leave the advanced header hidden. The twentieth reveals
        // it, and it stays shown in Settings opened afterwards.
        for (int i = 0; i < 19; i++) tap(info, "lblModelNumber");
        assertFalse(headers(open(main)).contains(main.getString(R.string.SettingsAdvancedTitle)));
        tap(info, "lblModelNumber");
        assertTrue(headers(open(main)).contains(main.getString(R.string.SettingsAdvancedTitle)));

        // A logged-in user does get the login header.
        assertTrue(headers(open(loggedIn())).contains(main.getString(R.string.SettingsLoginTitle)));
    }

    @Test
    public void wifiOnlyStopsTheScanRequestAndLastSearchOffOpensAnEmptyBox() throws Exception {
        // An earlier launch submits a search, so the empty box after the toggle comes from
        // cbLastSearch and not from a missing earlier search.
        submitSearch(launch(), "milk");
        Main main = launch();
        ListView general = page(open(main), R.string.SettingsGeneralTitle);
        tap(general, "cbLastSearch");
        tap(general, "cbMobileData");
        // Tapping cbMobileData opens a choice dialog. Its first item is picked, and the device is
        // then put on mobile data.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        mobileData();

        assertEquals("", search(main).getText().toString());
        MainTest.clearStarted(main);
        // A scan under that choice shows the data-connection notice.
        ArticleView article = start(ArticleView.class, scanner(main, YOGHURT));
        waitFor(() -> says(article, R.string.NoticeDataConnectionNotEnabled));
        // Settling lets pending work run before the count is read, so zero means no check request
        // was sent.
        MainTest.settle();
        assertEquals(0, server.served("check"));
    }

    @Test
    public void infoPageShowsVersionModelAndroidReleaseAndDeviceId() throws Exception {
        // The device's model, maker, release and Android ID are fixed so the Information summaries
        // can be compared exactly.
        ShadowBuild.setModel("Pixel 8");
        ShadowBuild.setManufacturer("Google");
        ShadowBuild.setVersionRelease("15");
        Secure.putString(app.getContentResolver(), Secure.ANDROID_ID, "5a1e0c2d9b8f7a61");

        ListView info = page(open(launch()), R.string.SettingsInformationTitle);

        // Each summary pairs a value with a second value in brackets; for the model, that second
        // value is the maker.
        assertEquals("1.0 (1)", summary(info, "lblVersionNumber"));
        assertEquals("Pixel 8 (Google)", summary(info, "lblModelNumber"));
        assertEquals("15 (35)", summary(info, "lblAndroidVersion"));
        assertEquals("5a1e0c2d9b8f7a61", summary(info, "lblDeviceID"));
    }

    @Test
    public void brightnessOnWithoutTheWriteSettingsGrantOpensTheSystemScreen() throws Exception {
        Main main = launch();
        MainTest.clearStarted(main);
        Settings settings = open(main);
        ListView general = page(settings, R.string.SettingsGeneralTitle);
        // Before the write-settings op is set to errored, a tap on the brightness entry starts no
        // activity.
        tap(general, "cbMemberCardsBrightness");
        assertNull(shadowOf(settings).getNextStartedActivity());

        // With the op in MODE_ERRORED, the next tap on the same entry starts the system screen for
        // managing write settings, pointed at this package.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                app.getApplicationInfo().uid, app.getPackageName(), AppOpsManager.MODE_ERRORED);
        tap(general, "cbMemberCardsBrightness");
        Intent intent = shadowOf(settings).getNextStartedActivity();
        assertEquals(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS, intent.getAction());
        assertEquals("package:com.raldadex.ScanIt", intent.getDataString());
    }

    @Test
    public void importsShowOnTheirScreensAndExportsWriteTheirFiles() throws Exception {
        Main main = loggedIn();
        scan(main, CHOCOLATE);
        // The folder starts empty, so only the files written below are imported.
        emptyFolder();
        String comments = "[{\"Barcode\":\"3838600100014\",\"Comment\":\"Too sweet\",\"Grade\":2,"
                + "\"Created\":\"2025-01-01 10:00:00\",\"Updated\":\"2025-01-02 10:00:00\"}]";
        String cards = "[{\"MemberCardID\":2,\"CardTitle\":\"Center\",\"CardHolder\":\"Ana Novak\","
                + "\"CardCode\":\"2000123456789\",\"CardTypeID\":2,\"Description\":\"\",\"ShowText\":\"\",\"Frequency\":0}]";
        // Each file is named by the word passed to writeImport. The list file names two barcodes
        // and the ignored file names one.
        writeImport("komentarji", comments);
        writeImport("kartice", cards);
        writeImport("seznami", "[{\"Name\":\"Weekend\",\"Articles\":[\"3838600100014\",\"3838600100021\"]}]");
        writeImport("ignorirani", "[{\"Barcode\":\"3838600100038\"}]");
        ListView page = page(open(main), R.string.SettingsImportExportTitle);
        importAll(page);

        MainTest.clearStarted(main);
        ListView home = main.findViewById(R.id.listViewMain);
        // After the import, Main's first row leads to the shopping lists and its second to the
        // member cards. Each started screen must show the imported list name or card holder.
        home.performItemClick(home.getChildAt(0), 0, 0);
        assertShows(ShoppingList.class, shadowOf(main).getNextStartedActivity(), "Weekend");
        home.performItemClick(home.getChildAt(1), 1, 1);
        assertShows(MemberCards.class, shadowOf(main).getNextStartedActivity(), "Ana Novak");
        // The drawer's Ignored screen must show CHOCOLATE_NAME once the ignored list is imported.
        drawer(main, R.id.nav_ignored);
        assertShows(Ignored.class, shadowOf(main).getNextStartedActivity(), CHOCOLATE_NAME);

        // Comments, cards and the ignored list export exactly as imported. The list export adds an
        // ArticleNumber of 2 beside the two barcodes, so only those parts of it are checked.
        assertEquals(comments, exported(page, "lblExportComments", "komentarji"));
        assertEquals(cards, exported(page, "lblExportMemberCards", "kartice"));
        String lists = exported(page, "lblExportShoppingLists", "seznami");
        assertTrue(lists, lists.contains("\"Name\":\"Weekend\",\"ArticleNumber\":2,")
                && lists.contains("\"Articles\":[\"3838600100014\",\"3838600100021\"]"));
        assertEquals("[{\"Barcode\":\"3838600100038\"}]", exported(page, "lblExportIgnored", "ignorirani"));
    }

    @Test
    public void missingImportFilesAndNoStoragePermissionAreToldAndWriteNothing() throws Exception {
        Main main = loggedIn();
        File folder = emptyFolder();
        ListView page = page(open(main), R.string.SettingsImportExportTitle);
        String[] imports = {"lblImportComments", "lblImportMemberCards", "lblImportShoppingLists", "lblImportIgnored"};
        String[] names = {"komentarji", "kartice", "seznami", "ignorirani"};
        for (int i = 0; i < imports.length; i++) {
            // Each import whose file is absent shows the missing-file notice followed by the path
            // it looked for.
            tap(page, imports[i]);
            assertEquals(main.getString(R.string.NoticeImportFileMissing) + importFile(names[i]),
                    ShadowToast.getTextOfLatestToast());
        }
        // With the storage permission denied, each export shows only the no-permissions toast.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        for (String export : new String[] {"lblExportComments", "lblExportMemberCards", "lblExportShoppingLists", "lblExportIgnored"}) {
            // The reset makes each assertion read this export's toast rather than the previous
            // one's.
            ShadowToast.reset();
            tap(page, export);
            assertEquals(main.getString(R.string.NoticeNoPermissions), ShadowToast.getTextOfLatestToast());
        }
        // Settling lets any late write happen before the folder is checked to be empty.
        MainTest.settle();
        assertEquals(0, folder.list().length);
    }

    @Test
    public void aSecondImportUpdatesCommentsSkipsKnownCardsFillsListsTo200AndReplacesTheIgnored() throws Exception {
        Main main = loggedIn();
        scan(main, CHOCOLATE);
        emptyFolder();
        String card = "{\"MemberCardID\":2,\"CardHolder\":\"Ana Novak\",\"CardCode\":\"2000123456789\",\"CardTypeID\":2}";
        writeImport("komentarji", "[{\"Barcode\":\"3838600100014\",\"Comment\":\"Too sweet\",\"Grade\":2}]");
        writeImport("kartice", "[" + card + "]");
        // The first list import names the chocolate twice plus a non-numeric entry, and only one
        // item is stored.
        writeImport("seznami", "[{\"Name\":\"Weekend\",\"Articles\":[\"3838600100014\",\"x12\",\"3838600100014\"]}]");
        writeImport("ignorirani", "[{\"Barcode\":\"3838600100038\"}]");
        ListView page = page(open(main), R.string.SettingsImportExportTitle);
        importAll(page);
        // The database is opened directly to count rows the screens do not show.
        DatabaseUserClass db = new DatabaseUserClass(app);
        int list = db.IsShoppingListNameExistsID("Weekend");
        assertEquals(1, db.ShoppingListItemCount(list, 0));
        assertEquals(1, db.GetAllIgnored().size());

        // The list grows to 199 items, one short of the 200 a list may hold.
        SQLiteDatabase items = db.getWritableDatabase();
        // The 198 rows are inserted raw in one transaction, committed by setTransactionSuccessful
        // before endTransaction.
        items.beginTransaction();
        for (int i = 0; i < 198; i++)
            items.execSQL("INSERT INTO shopping_list_items (list_id, barcode) VALUES (?, ?)", new Object[] {list, 2000000000000L + i});
        items.setTransactionSuccessful();
        items.endTransaction();
        // The second round rewrites the comment, adds a card that differs from the known one only
        // in its code, offers two articles to a list with one free place, and supplies an empty
        // ignored list.
        writeImport("komentarji", "[{\"Barcode\":\"3838600100014\",\"Comment\":\"Fine after all\",\"Grade\":4}]");
        writeImport("kartice", "[" + card + "," + card.replace("2000123456789", "2000999999999") + "]");
        writeImport("seznami", "[{\"Name\":\"Weekend\",\"Articles\":[\"3838600100021\",\"3838600100038\"]}]");
        writeImport("ignorirani", "[]");
        importAll(page);

        List<ArticleUserCommentObject> comments = db.GetAllUserComments();
        assertEquals(1, comments.size());
        assertEquals("Fine after all", comments.get(0).user_comment);
        assertEquals(4, comments.get(0).user_grade);
        // Counting non-header entries counts cards: the known card is skipped and the new code is
        // added, giving 2.
        assertEquals(2, db.GetAllMemberCards(0).stream().filter(c -> !c.isHeader).count());
        // With one place free, the list reaches 200 with MILK and does not take CHOCOLATE.
        assertEquals(200, db.ShoppingListItemCount(list, 0));
        assertTrue(db.IsBarcodeInShoppingListExists(MILK, list));
        assertFalse(db.IsBarcodeInShoppingListExists(CHOCOLATE, list));
        // The empty ignored file replaces the ignored list, leaving nothing.
        assertEquals(0, db.GetAllIgnored().size());
        db.close();
    }

    /** The app's import/export folder, emptied. */
    static File emptyFolder() {
        // mkdirs creates the folder on first use, so listFiles returns an array, and every file in
        // it is deleted.
        File folder = new File(CommonClass.externalStorage + "/PreveriCeno");
        folder.mkdirs();
        for (File file : folder.listFiles()) file.delete();
        return folder;
    }

    /** Taps the four import entries in turn, each until its success notice shows. */
    static void importAll(ListView page) throws InterruptedException {
        // Each toast is reset before its tap and then awaited, so a notice left over from the
        // previous import cannot end the wait.
        String[] keys = {"lblImportComments", "lblImportMemberCards", "lblImportShoppingLists", "lblImportIgnored"};
        int[] notices = {R.string.NoticeImportSuccessfulComments, R.string.NoticeImportSuccessfulMemberCards,
                R.string.NoticeImportSuccessfulShoppingList, R.string.NoticeImportSuccessfulIgnoredList};
        for (int i = 0; i < keys.length; i++) {
            ShadowToast.reset();
            tap(page, keys[i]);
            String notice = page.getContext().getString(notices[i]);
            waitFor(() -> notice.equals(ShadowToast.getTextOfLatestToast()));
        }
    }

    /** Taps an export entry and returns the file its notice names, which must be izvoz_<name>-<time>.json. */
    static String exported(ListView page, String key, String name) throws Exception {
        ShadowToast.reset();
        tap(page, key);
        String path = exported();
        // The file name must end in a timestamp shaped year-month-day_hour-minute-second and the
        // .json extension. The whole path is matched as a regular expression.
        assertTrue(path, path.matches(CommonClass.externalStorage + "/PreveriCeno/izvoz_" + name
                + "-\\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d\\.json"));
        return Files.readString(Paths.get(path));
    }

    static void assertShows(Class<? extends android.app.Activity> screen, Intent intent, String text) throws InterruptedException {
        // Starts the screen with the captured intent, waits until the text appears anywhere in its
        // views, then settles so its background work ends before the next step.
        View root = start(screen, intent).getWindow().getDecorView();
        waitFor(() -> shows(root, text));
        MainTest.settle();
    }

    /** Opens Settings from Main's drawer. */
    static Settings open(Main main) {
        // The drawer click only makes Main record the Settings intent. Robolectric then starts
        // that intent as a real activity.
        drawer(main, R.id.nav_settings);
        return start(Settings.class, shadowOf(main).getNextStartedActivity());
    }

    static List<String> headers(Settings settings) {
        // Titles are read from the header list's adapter, in display order.
        List<String> titles = new ArrayList<>();
        ListAdapter adapter = settings.getListView().getAdapter();
        for (int i = 0; i < adapter.getCount(); i++)
            titles.add(((PreferenceActivity.Header) adapter.getItem(i)).title.toString());
        return titles;
    }

    /** Taps the header with this title and returns the list of the page it shows. */
    static ListView page(Settings settings, int title) {
        // The header is found by its title and clicked, and idle runs the work that click posted.
        // The page is then the list view whose first item is a Preference, which tells it apart
        // from the header list.
        ListView headers = settings.getListView();
        int position = headers(settings).indexOf(settings.getString(title));
        headers.performItemClick(headers.getChildAt(position), position, headers.getItemIdAtPosition(position));
        idle();
        return find(settings.getWindow().getDecorView(), ListView.class,
                list -> list.getAdapter() != null && list.getAdapter().getItem(0) instanceof Preference);
    }

    static List<String> keys(ListView page) {
        List<String> keys = new ArrayList<>();
        for (int i = 0; i < page.getAdapter().getCount(); i++)
            keys.add(((Preference) page.getAdapter().getItem(i)).getKey());
        return keys;
    }

    static void tap(ListView page, String key) {
        // Positions come from the keys, so a tap lands on the entry with that key wherever it
        // sits, and idle runs the work the click posted.
        int position = keys(page).indexOf(key);
        page.performItemClick(page.getChildAt(position), position, page.getItemIdAtPosition(position));
        idle();
    }

    static String summary(ListView page, String key) {
        // String.valueOf turns a missing summary into the text "null".
        return String.valueOf(((Preference) page.getAdapter().getItem(keys(page).indexOf(key))).getSummary());
    }
}
