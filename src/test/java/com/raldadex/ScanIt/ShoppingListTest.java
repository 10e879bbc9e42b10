/*
 * Drives the Shopping lists screen the way a user would, through the ShoppingHost helpers: lists
 * are added, opened, renamed and deleted by taps on menus, popups and dialogs. After each step the
 * rows shown are compared with the expected text, where a list holding articles shows its count as
 * "Name (n)". The user database is read with query to check what the screen's actions stored. The
 * import test writes a JSON file where the Lists screen looks for it, and the export test reads
 * back the file the app wrote; both files are deleted afterwards.
 */
package com.raldadex.ScanIt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.Gson;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The Shopping lists screen: the lists themselves, their sorts, export and import. */
@RunWith(RobolectricTestRunner.class)
public class ShoppingListTest extends ShoppingHost {

    @Test
    public void listsAreAddedRenamedSortedAndDeleted() throws Exception {
        Main main = loggedIn();
        ShoppingList lists = openLists(main);
        ListView view = lists.findViewById(R.id.shoppingListView);
        assertTrue(shows(lists.findViewById(R.id.txtEmptyShopping), lists.getString(R.string.NoShoppingCarts)));

        addList(lists, "Party");
        addArticle(main, YOGHURT, "Party");
        // Moves Party's created time back a day, so lists added later are newer. After the next
        // call Party is two days old, Weekly one day old, and Bakery, added after both, is the
        // newest; the date sort below relies on this.
        dayPasses();
        addList(lists, "Weekly");
        dayPasses();
        // A blank name adds nothing, a name in use is refused.
        addList(lists, "  ");
        addList(lists, "Party");
        assertTrue(notice(lists, R.string.NoticeListNameAlreadyExists));
        addList(lists, "Bakery");
        // The default order is by title, and Party shows "(1)" for the yoghurt added to it.
        assertEquals(Arrays.asList("Bakery", "Party (1)", "Weekly"), rows(view));

        menu(lists, R.id.ShoppingListSortDate);
        // Sorting by date puts the newest list first: Bakery, then Weekly, then Party.
        assertEquals(Arrays.asList("Bakery", "Weekly", "Party (1)"), rows(view));
        menu(lists, R.id.ShoppingListSortFrequency);
        // The frequency sort counts openings: Weekly is opened twice, Party once and Bakery never,
        // so they sort in that order. openList finds "Party (1)" by its "Party (" prefix.
        openList(lists, "Weekly").finish();
        openList(lists, "Weekly").finish();
        openList(lists, "Party").finish();
        assertEquals(Arrays.asList("Weekly", "Party (1)", "Bakery"), rows(view));
        menu(lists, R.id.ShoppingListSortTitle);

        // Back in title order, position 1 is Party, and the rename dialog offers the bare name
        // without the article count.
        popup(view, 1, R.id.imageShoppingMenu, R.string.DialogRenameList);
        EditText name = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.txtEdit);
        assertEquals("Party", name.getText().toString());
        name.setText("Friday party");
        confirm();
        // Renaming to a name in use leaves the name.
        popup(view, 1, R.id.imageShoppingMenu, R.string.DialogRenameList);
        ShadowAlertDialog.getLatestAlertDialog().<EditText>findViewById(R.id.txtEdit).setText("Weekly");
        confirm();
        // Position 0 is Bakery, so only Friday party and Weekly remain.
        popup(view, 0, R.id.imageShoppingMenu, R.string.DialogDeleteTitle);
        confirm();
        assertEquals(Arrays.asList("Friday party (1)", "Weekly"), rows(view));
        assertEquals("Friday party,Weekly", query("SELECT name FROM shopping_list ORDER BY name"));

        menu(lists, R.id.ShoppingListDeleteAll);
        confirm();
        assertTrue(shows(lists.findViewById(R.id.txtEmptyShopping), lists.getString(R.string.NoShoppingCarts)));
        // Deleting all lists also removes their items, so the items table ends empty.
        assertEquals("0", query("SELECT count(*) FROM shopping_list_items"));
    }

    @Test
    public void importAddsNewListsAndNumericBarcodesAndExportWritesThem() throws Exception {
        Main main = loggedIn();
        ShoppingList lists = openLists(main);
        ListView view = lists.findViewById(R.id.shoppingListView);
        // The file is deleted first so the import finds nothing; the notice then ends with the
        // path where the file is expected.
        importFile("seznami").delete();
        menu(lists, R.id.ShoppingListImport);
        assertTrue(notice(lists.getWindow().getDecorView(), lists.getString(R.string.NoticeImportFileMissing) + importFile("seznami").getAbsolutePath()));

        // With no list, ArticleView's add button makes the default list (id 1), which imports leave alone.
        addArticle(main, YOGHURT, "");
        // Export refuses while the only list is the default one made by the add button.
        menu(lists, R.id.ShoppingListExport);
        assertTrue(notice(lists, R.string.NoticeNoShopingList));
        addList(lists, "Weekly");
        // Weekly already exists and My list and Party are new. "38386x" is not numeric and the
        // second MILK in Party counts once, so the rows show Weekly (1) and Party (2).
        importLists(lists, "[{\"Name\": \"My list\", \"Articles\": [\"" + MILK + "\"]},"
                + " {\"Name\": \"Weekly\", \"Articles\": [\"" + YOGHURT + "\", \"38386x\"]},"
                + " {\"Name\": \"Party\", \"Articles\": [\"" + MILK + "\", \"" + CHOCOLATE + "\", \"" + MILK + "\"]}]");
        assertEquals(Arrays.asList("My list (1)", "Party (2)", "Weekly (1)"), rows(view));

        // With write permission denied the export stops at a notice, and granting it lets the next
        // export write the file.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        menu(lists, R.id.ShoppingListExport);
        assertTrue(notice(lists, R.string.NoticeNoPermissions));
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        menu(lists, R.id.ShoppingListExport);
        File export = new File(exported());
        // The written file is deleted in the finally block even when an assertion fails.
        try {
            assertEquals(importFile("seznami").getParent(), export.getParent());
            assertTrue(export.getName().matches("izvoz_seznami-.+\\.json"));
            ShoppingListJSONObject[] written = new Gson().fromJson(Files.readString(export.toPath()), ShoppingListJSONObject[].class);
            // Party's articles are exported once each, in the order they were imported. Its
            // created time matches the stored one, and its updated time is the epoch value.
            assertEquals("Party", written[1].Name);
            assertEquals(Arrays.asList(MILK, CHOCOLATE), written[1].Articles);
            assertEquals(query("SELECT created FROM shopping_list WHERE name = 'Party'"), written[1].Created);
            assertEquals("1970-01-01 00:00:00", written[1].Updated);
            assertEquals(Arrays.asList(YOGHURT), written[0].Articles);
            assertEquals(Arrays.asList(YOGHURT), written[2].Articles);
        } finally {
            export.delete();
        }
    }

    /** Stands for a day passing: the lists made so far were made a day earlier. */
    void dayPasses() {
        // SQLite's datetime with the '-1 day' modifier shifts every stored created time, so a list
        // made at 09:30 today reads 09:30 yesterday. All rows shift together, so the gaps between
        // lists stay the same.
        change("UPDATE shopping_list SET created = datetime(created, '-1 day')");
    }
}
