/*
 * Checks History, Main's list of the articles the user opened. Tests open articles by scanning,
 * then often rewrite rows of the article table with change, setting names, viewed times or order,
 * before opening History with history(main). The helpers read row texts, and rowMenu drives the
 * popup of the first row. Assertions compare shown rows with what the user database returns.
 */
package com.raldadex.ScanIt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import java.time.LocalDate;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** History, Main's list of the articles the user opened: its sorts, deleting, opening and the row menu. */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest extends SearchHistoryHost {

    /**
     * Row names in display order.
     */
    static List<String> names(History screen) {
        return rows(screen.findViewById(R.id.historyListView), R.id.txtHistoryName);
    }

    /**
     * Always the popup of the first row, position 0.
     */
    static void rowMenu(History screen, int title) {
        popup(screen.findViewById(R.id.historyListView), 0, R.id.imageHistoryArticleMenu, screen.getString(title));
    }

    /** Adds a shopping list on Main's Shopping lists screen. */
    static void newList(Main main, String name) {
        ShoppingList lists = openLists(main);
        addList(lists, name);
        // Closes the Shopping lists screen once the list is added.
        lists.finish();
    }

    @Test
    public void openedArticlesAreListedAndARowOpensItsArticleWhoseNameComesBack() throws Exception {
        Main main = launch();
        scan(main, CHOCOLATE).finish();
        scan(main, YOGHURT).finish();
        // The stored name is changed so the row first shows "Chocolate".
        change("UPDATE article SET name = 'Chocolate' WHERE barcode = ?", CHOCOLATE);
        History screen = history(main);

        assertEquals(List.of("Chocolate", YOGHURT_NAME), names(screen));
        String date = rows(screen.findViewById(R.id.historyListView), R.id.txtHistoryDate).get(0);
        assertTrue(date, date.startsWith(screen.getString(R.string.Today)));

        tap(screen.findViewById(R.id.historyListView), 0);
        ArticleView article = opened(screen);
        assertEquals(CHOCOLATE, article.getIntent().getStringExtra("EAN_CODE"));
        back(screen, article);
        // After going back from the article, the row shows the article's name again.
        assertEquals(List.of(CHOCOLATE_NAME, YOGHURT_NAME), names(screen));
    }

    @Test
    public void rowDatesNameYesterdayAndGiveLastYearsAndOlderDatesInFull() throws Exception {
        Main main = launch();
        for (String barcode : new String[] {CHOCOLATE, MILK, YOGHURT}) scan(main, barcode).finish();
        // Taken from today's date, so last year's row stays in the current year minus one whenever
        // the test runs.
        int lastYear = LocalDate.now().getYear() - 1;
        // LocalDate prints as yyyy-MM-dd, so this gives a full time value for yesterday at
        // 08:07:09.
        change("UPDATE article SET viewed = ? WHERE barcode = ?", LocalDate.now().minusDays(1) + " 08:07:09", CHOCOLATE);
        change("UPDATE article SET viewed = '2001-02-03 04:05:06' WHERE barcode = ?", MILK);
        change("UPDATE article SET viewed = ? WHERE barcode = ?", lastYear + "-06-15 08:07:09", YOGHURT);
        History screen = history(main);

        // Times are shown without leading zeros; yesterday shows as the Yesterday string, last
        // year as day.month.year without padding, and 2001 with a two-digit day and month.
        assertEquals(List.of(screen.getString(R.string.Yesterday) + " 8:7:9", "03.02.2001 4:5:6", "15.6." + lastYear + " 8:7:9"),
                rows(screen.findViewById(R.id.historyListView), R.id.txtHistoryDate));
    }

    @Test
    public void theFourSortsOrderTheListAndAreKept() throws Exception {
        Main main = launch();
        scan(main, YOGHURT).finish();
        scan(main, CHOCOLATE).finish();
        // Yoghurt is opened twice and chocolate once, which the frequency sort uses.
        scan(main, YOGHURT).finish();
        // Moves yoghurt's last view back an hour so chocolate is the newest though yoghurt was
        // opened last.
        change("UPDATE article SET viewed = datetime(viewed, '-1 hours') WHERE barcode = ?", YOGHURT);
        History screen = history(main);

        assertEquals(List.of(CHOCOLATE_NAME, YOGHURT_NAME), names(screen));
        assertEquals(List.of(YOGHURT_NAME, CHOCOLATE_NAME), sortedBy(screen, R.id.HistorySortDateAsc, () -> names(screen)));
        assertEquals(List.of(CHOCOLATE_NAME, YOGHURT_NAME), sortedBy(screen, R.id.HistorySortDateDesc, () -> names(screen)));
        assertEquals(List.of(YOGHURT_NAME, CHOCOLATE_NAME), sortedBy(screen, R.id.HistorySortFrequency, () -> names(screen)));
        // A newly opened History keeps the frequency sort, so the sort is saved.
        assertEquals(List.of(YOGHURT_NAME, CHOCOLATE_NAME), names(history(main)));
        assertEquals(List.of(CHOCOLATE_NAME, YOGHURT_NAME), sortedBy(screen, R.id.HistorySortTitle, () -> names(screen)));
    }

    @Test
    public void deleteAllAsksFirstAndAnEmptyListSaysSo() throws Exception {
        Main main = launch();
        scan(main, YOGHURT).finish();
        History screen = history(main);

        deleteAll(screen, R.id.HistoryDeleteAll, R.id.txtEmptyHistory);
        // Delete all also empties the history in the database.
        assertEquals(0, new DatabaseUserClass(app).GetAllHistory(0).size());
    }

    @Test
    public void rowMenuOpensAndDeletesUntilTheListIsEmptyButOffersNoShoppingListWhenLoggedOut() throws Exception {
        Main main = launch();
        scan(main, CHOCOLATE).finish();
        scan(main, YOGHURT).finish();
        History screen = history(main);

        // Logged out, the popup has no add-to-list item, so the popup helper fails its assertion.
        assertThrows(AssertionError.class, () -> rowMenu(screen, R.string.menu_popup_history_add_to_list));
        // The popup opened by the failed attempt is used to pick Open.
        clickPopupItem(screen.getString(R.string.menu_popup_history_open));
        assertEquals(CHOCOLATE, openedBarcode(screen));

        rowMenu(screen, R.string.menu_popup_history_delete);
        confirm();
        assertTrue(says(screen, R.string.NoticeHistoryRemove));
        assertEquals(List.of(YOGHURT_NAME), names(screen));
        // Deleting removes only the chosen article from the database.
        assertEquals(1, new DatabaseUserClass(app).GetAllHistory(0).size());
        rowMenu(screen, R.string.menu_popup_history_delete);
        confirm();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.txtEmptyHistory).getVisibility());
    }

    @Test
    public void rowMenuAddsToTheChosenShoppingListThenToTheOneLeftThenToNone() throws Exception {
        Main main = loggedIn();
        newList(main, "Weekly");
        newList(main, "Party");
        scan(main, CHOCOLATE).finish();
        History screen = history(main);
        ListView list = screen.findViewById(R.id.historyListView);

        rowMenu(screen, R.string.menu_popup_history_add_to_list);
        Spinner lists = ShadowDialog.getLatestDialog().findViewById(R.id.cbAllList);
        // The picker lists Party before Weekly, though Weekly was made first.
        assertEquals(List.of("Party", "Weekly"), List.of(lists.getItemAtPosition(0), lists.getItemAtPosition(1)));
        lists.setSelection(1);
        confirm();
        assertTrue(says(screen, R.string.NoticeListItemAdded));
        // After adding, the first row shows its shopping-list icon.
        assertEquals(View.VISIBLE, list.getAdapter().getView(0, null, list).findViewById(R.id.historyImageShoppingList).getVisibility());
        assertEquals("Weekly", new DatabaseUserClass(app).GetAllListsForBarcodeCommaDelimited(CHOCOLATE));

        rowMenu(screen, R.string.menu_popup_history_add_to_list);
        // With only Party left the article goes onto it with no picker; the database then lists
        // both.
        assertEquals("Party, Weekly", new DatabaseUserClass(app).GetAllListsForBarcodeCommaDelimited(CHOCOLATE));
        rowMenu(screen, R.string.menu_popup_history_add_to_list);
        // With every list holding the article, adding only shows a notice.
        assertTrue(says(screen, R.string.NoticeNoShopingListAdd));
    }
}
