/*
 * Robolectric tests drive one shopping list's ShoppingArticles screen, built with ShoppingHost
 * helpers that add lists, add scanned articles through ArticleView and import lists. Rows are read
 * as text and compared with the server's names and prices. checked and barcodes query
 * shopping_list_items directly to confirm what the screen changed. The tests cover the three modes
 * (all prices, cheapest stores, one chosen store), checking items by swipe or popup,
 * pull-to-refresh and its request count, the row popup's actions, and the menu's bulk actions on
 * checked items and on all items.
 */
package com.raldadex.ScanIt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.Paint;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** One shopping list's screen: its three modes, checking items, refreshing, the row popup and the menu. */
@RunWith(RobolectricTestRunner.class)
public class ShoppingArticlesTest extends ShoppingHost {

    /** Scans the yoghurt and the milk, adds them to Weekly from ArticleView and opens Weekly from the Lists screen. */
    static ShoppingArticles weeklyWithYoghurtAndMilk(Main main, ShoppingList lists) throws InterruptedException {
        addArticle(main, YOGHURT, "Weekly");
        addArticle(main, MILK, "Weekly");
        return openList(lists, "Weekly");
    }

    /** Imports the list Weekly holding the chocolate, which the device has not seen yet, and opens it. */
    static ShoppingArticles weeklyWithImportedChocolate(ShoppingList lists) throws Exception {
        importLists(lists, "[{\"Name\": \"Weekly\", \"Articles\": [\"" + CHOCOLATE + "\"]}]");
        return openList(lists, "Weekly");
    }

    /** The checked flags of the items in the database, in the order they were added. */
    String checked() {
        // The query has no list filter, so it covers every list, and the flags come back as one
        // text, such as "1,1" for two checked items.
        return query("SELECT checked FROM shopping_list_items ORDER BY id");
    }

    /** The barcodes in the list, in their order. */
    String barcodes(String list) {
        // A subquery finds the list by name, and the barcodes are ordered by value rather than by
        // insert order.
        return query("SELECT barcode FROM shopping_list_items WHERE list_id = (SELECT id FROM shopping_list WHERE name = ?) ORDER BY barcode", list);
    }

    @Test
    public void threeModesShowAllPricesTheCheapestStoresAndOneStore() throws Exception {
        Main main = loggedIn();
        ShoppingList lists = openLists(main);
        // An article the server does not know has no name and no price.
        importLists(lists, "[{\"Name\": \"Weekly\", \"Articles\": [\"4006381333931\"]}]");
        // Weekly now holds the unknown article, the yoghurt and the milk.
        ShoppingArticles list = weeklyWithYoghurtAndMilk(main, lists);
        ListView view = list.findViewById(R.id.shoppingArticlesListView);
        List<String> rows = rows(view);
        // In all-prices mode, a header counts the items and each article row lists its prices
        // cheapest first: for example, the milk goes 0,99 then 1,09, 1,12 and 1,15. Campaign and
        // member-card prices carry a tag.
        assertEquals("Articles in list: 3", rows.get(0));
        assertTrue(rows.get(1), rows.get(1).matches("Semi-skimmed milk 1.5% 1 l \\| 0,99€ - .+ - Diskont Plus\n1,09€ - .+ - Center Market\n"
                + "1,12€ - .+ - Tržnica Vzhod\n1,15€ - .+ - Trgovina Jug Express"));
        assertTrue(rows.get(2), rows.get(2).matches("Strawberry fruit yoghurt 150 g \\| 0,59€ - valid until .+ - Center Market \\[campaign\\]\n"
                + "0,65€ - valid until .+ - Hipermarket Sever \\[member card\\]\n0,75€ - .+ - Diskont Plus\n0,85€ - .+ - Center Market"));
        assertEquals("Unknown product | No price information yet", rows.get(3));

        // Cancelling the store choice keeps the mode: a tap on a row still opens its article.
        menu(list, R.id.ShoppingListItemSortPriceByStore);
        press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEGATIVE);
        shadowOf(list).clearNextStartedActivities();
        view.performItemClick(null, 1, 0);
        assertEquals(MILK, openedBarcode(list));
        // The stored list_sorting is still 1 after the cancelled choice.
        assertEquals("1", query("SELECT list_sorting FROM shopping_list"));

        // Cheapest-stores mode puts each article under the store with its lowest price, giving a
        // total per store, and ends with a section for articles without a price.
        menu(list, R.id.ShoppingListItemSortPriceStores);
        rows = rows(view);
        assertEquals("Center Market | Total: 0,59€", rows.get(0));
        assertTrue(rows.get(1), rows.get(1).matches("Strawberry fruit yoghurt 150 g \\| .+0,59€"));
        assertEquals("Diskont Plus | Total: 0,99€", rows.get(2));
        assertTrue(rows.get(3), rows.get(3).matches("Semi-skimmed milk 1.5% 1 l \\| .+0,99€"));
        assertEquals(Arrays.asList("Articles without a price", "Unknown product"), rows.subList(4, 6));

        // After a store is chosen, its header shows the total and counts two missing articles,
        // while the not-available section lists the milk. Both the mode and the chosen store are
        // saved on the list row.
        menu(list, R.id.ShoppingListItemSortPriceByStore);
        choose("Hipermarket Sever");
        rows = rows(view);
        assertEquals("Hipermarket Sever | Total: 0,65€\nMissing articles: 2", rows.get(0));
        assertTrue(rows.get(1), rows.get(1).matches("Strawberry fruit yoghurt 150 g \\| .+0,65€"));
        assertEquals(Arrays.asList("Not available in this store", MILK_NAME), rows.subList(2, 4));
        assertEquals("3,3", query("SELECT list_sorting || ',' || selected_store_id FROM shopping_list"));
    }

    @Test
    public void swipeOrPopupChecksAnItemAndTheRowShowsIt() throws Exception {
        Main main = loggedIn();
        ShoppingList lists = openLists(main);
        addList(lists, "Weekly");
        addArticle(main, YOGHURT, "Weekly");
        ShoppingArticles list = openList(lists, "Weekly");
        ListView view = list.findViewById(R.id.shoppingArticlesListView);

        // All prices checks an item by its id, the store modes by its barcode in the list.
        for (int mode : new int[] {R.id.ShoppingListItemSortAllPrices, R.id.ShoppingListItemSortPriceStores}) {
            menu(list, mode);
            // Position 1 is the only article, below the header row. In each mode, a swipe checks
            // it and the popup entry unchecks it.
            swipe(view, 1);
            assertEquals("1", checked());
            assertTrue(checkShown(view, 1));
            popup(view, 1, R.id.imageShoppingArticlesMenu, R.string.ShoppingListItemUnCheck);
            assertEquals("0", checked());
            assertFalse(checkShown(view, 1));
        }
    }

    /** Whether the row shows the check mark and strikes its name through. */
    static boolean checkShown(ListView list, int position) {
        // A fresh row view is built from the adapter. The call fails if the mark and the
        // strike-through disagree, so both signs are checked at once.
        View row = list.getAdapter().getView(position, null, list);
        boolean struck = (row.<TextView>findViewById(R.id.rowShoppingArticlesName).getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0;
        boolean mark = row.findViewById(R.id.imageShoppingArticlesCheck).getVisibility() == View.VISIBLE;
        assertEquals(mark, struck);
        return mark;
    }

    @Test
    public void pullToRefreshBringsNamesAndPricesOnceAnHour() throws Exception {
        ShoppingList lists = openLists(loggedIn());
        ShoppingArticles list = weeklyWithImportedChocolate(lists);
        ListView view = list.findViewById(R.id.shoppingArticlesListView);
        // The imported chocolate has neither name nor price until the list is refreshed.
        assertEquals("Unknown product | No price information yet", rows(view).get(1));

        // Offline, a pull sends no multi request.
        offline(true);
        pull(list, R.id.swipeShoppingArticles);
        assertEquals(0, server.served("multi"));
        offline(false);

        pull(list, R.id.swipeShoppingArticles);
        assertEquals(1, server.served("multi"));
        assertTrue(rows(view).get(1), rows(view).get(1).matches("Dark chocolate 70% 100 g \\| 1,49€ - valid until .+ - Center Market \\[coupon\\]\n"
                + "1,99€ - .+ - Hipermarket Sever\n2,19€ - .+ - Kašča"));
        // A pull right after a successful one sends no request, and the count stays at 1.
        pull(list, R.id.swipeShoppingArticles);
        assertEquals(1, server.served("multi"));
    }

    @Test
    public void rowPopupOpensPricesMovesCopiesAndDeletes() throws Exception {
        ShoppingList lists = openLists(loggedIn());
        ShoppingArticles list = weeklyWithImportedChocolate(lists);
        ListView view = list.findViewById(R.id.shoppingArticlesListView);

        // The prices entry opens the article, and after going back the row shows its name.
        popup(view, 1, R.id.imageShoppingArticlesMenu, R.string.menu_popup_shopping_articles_prices);
        back(list, opened(list));
        assertEquals(CHOCOLATE_NAME, rows(view).get(1).split(" \\| ")[0]);

        // With Weekly as the only list, copy and move have no target and show their notices.
        popup(view, 1, R.id.imageShoppingArticlesMenu, R.string.DialogCopyListItemTitle);
        assertTrue(notice(list, R.string.NoticeNoShopingListCopy));
        popup(view, 1, R.id.imageShoppingArticlesMenu, R.string.DialogMoveListItemTitle);
        assertTrue(notice(list, R.string.NoticeNoShopingListMove));
        back(lists, list);

        addList(lists, "Party");
        list = openList(lists, "Weekly");
        view = list.findViewById(R.id.shoppingArticlesListView);
        // Moving the only item to Party leaves Weekly with just its count header.
        popup(view, 1, R.id.imageShoppingArticlesMenu, R.string.DialogMoveListItemTitle);
        choose("Party");
        assertEquals(Arrays.asList("Articles in list: 0"), rows(view));
        back(lists, list);

        list = openList(lists, "Party");
        view = list.findViewById(R.id.shoppingArticlesListView);
        // Copying the item back to Weekly and then deleting it from Party leaves Party empty, and
        // the Lists screen shows one item in Weekly.
        popup(view, 1, R.id.imageShoppingArticlesMenu, R.string.DialogCopyListItemTitle);
        choose("Weekly");
        assertTrue(notice(list, R.string.NoticeListItemCopied));
        popup(view, 1, R.id.imageShoppingArticlesMenu, R.string.DialogDeleteTitle);
        confirm();
        assertEquals(Arrays.asList("Articles in list: 0"), rows(view));
        back(lists, list);
        assertEquals(Arrays.asList("Party", "Weekly (1)"), rows(lists.findViewById(R.id.shoppingListView)));
    }

    @Test
    public void movingAnArticleWithoutAPriceByStoresKeepsTheStoresTotals() throws Exception {
        Main main = loggedIn();
        ShoppingList lists = openLists(main);
        addList(lists, "Party");
        importLists(lists, "[{\"Name\": \"Weekly\", \"Articles\": [\"4006381333931\"]}]");
        addArticle(main, YOGHURT, "Weekly");
        ShoppingArticles list = openList(lists, "Weekly");
        ListView view = list.findViewById(R.id.shoppingArticlesListView);
        menu(list, R.id.ShoppingListItemSortPriceStores);

        // Position 3 is the unknown article in the no-price section, after the store header, the
        // yoghurt and the section header. Moving it leaves the store total unchanged and three
        // rows on screen.
        popup(view, 3, R.id.imageShoppingArticlesMenu, R.string.DialogMoveListItemTitle);
        choose("Party");
        assertTrue(notice(list, R.string.NoticeListItemMoved));
        assertEquals("Center Market | Total: 0,59€", rows(view).get(0));
        assertEquals(3, rows(view).size());
        assertEquals("4006381333931", barcodes("Party"));
    }

    @Test
    public void menuUnchecksCopiesMovesAndDeletesCheckedItemsAndAll() throws Exception {
        Main main = loggedIn();
        ShoppingList lists = openLists(main);
        addList(lists, "Weekly");
        addList(lists, "Party");
        ShoppingArticles list = weeklyWithYoghurtAndMilk(main, lists);
        ListView view = list.findViewById(R.id.shoppingArticlesListView);

        // Both rows get checked, and the confirmed uncheck-all clears both flags.
        popup(view, 1, R.id.imageShoppingArticlesMenu, R.string.ShoppingListItemCheck);
        popup(view, 2, R.id.imageShoppingArticlesMenu, R.string.ShoppingListItemCheck);
        assertEquals("1,1", checked());
        menu(list, R.id.ShoppingListItemUnCheckAll);
        confirm();
        assertEquals("0,0", checked());

        // Position 2 is the yoghurt, which is copied to Party and stays checked. Then the milk at
        // position 1 is checked, and the move takes only the milk, because Party already holds the
        // yoghurt, which stays in Weekly.
        popup(view, 2, R.id.imageShoppingArticlesMenu, R.string.ShoppingListItemCheck);
        menu(list, R.id.ShoppingListItemCopyChecked);
        choose("Party");
        assertTrue(notice(list, R.string.NoticeListItemsCopied));
        popup(view, 1, R.id.imageShoppingArticlesMenu, R.string.ShoppingListItemCheck);
        menu(list, R.id.ShoppingListItemMoveChecked);
        choose("Party");
        assertTrue(notice(list, R.string.NoticeListItemsMoved));
        assertEquals(YOGHURT, barcodes("Weekly"));
        assertEquals(YOGHURT + "," + MILK, barcodes("Party"));

        // Deleting the checked items removes the yoghurt, leaving no rows. Delete-all on the empty
        // list then only shows its notice.
        menu(list, R.id.ShoppingListItemDeleteAllChecked);
        confirm();
        assertEquals(Arrays.asList(), rows(view));
        menu(list, R.id.ShoppingListItemDeleteAll);
        assertTrue(notice(list, R.string.NoticeNoArticlesInList));
        back(lists, list);
        assertEquals(Arrays.asList("Party (2)", "Weekly"), rows(lists.findViewById(R.id.shoppingListView)));

        list = openList(lists, "Party");
        // A confirmed delete-all empties Party, and its count disappears from the Lists screen.
        menu(list, R.id.ShoppingListItemDeleteAll);
        confirm();
        back(lists, list);
        assertEquals(Arrays.asList("Party", "Weekly"), rows(lists.findViewById(R.id.shoppingListView)));
    }

    @Test
    public void theStoreModesCopyAndMoveTheCheckedItems() throws Exception {
        Main main = loggedIn();
        ShoppingList lists = openLists(main);
        addList(lists, "Weekly");
        addList(lists, "Party");
        ShoppingArticles list = weeklyWithYoghurtAndMilk(main, lists);
        ListView view = list.findViewById(R.id.shoppingArticlesListView);

        menu(list, R.id.ShoppingListItemSortPriceStores);
        // In cheapest-stores mode, position 1 is the yoghurt under its store header, so only the
        // yoghurt is copied to Party.
        popup(view, 1, R.id.imageShoppingArticlesMenu, R.string.ShoppingListItemCheck);
        menu(list, R.id.ShoppingListItemCopyChecked);
        choose("Party");
        assertEquals(YOGHURT, barcodes("Party"));

        // The milk is missing in this store; the yoghurt, still checked, is in Party already.
        menu(list, R.id.ShoppingListItemSortPriceByStore);
        choose("Hipermarket Sever");
        // Position 3 is the milk in the not-available section.
        popup(view, 3, R.id.imageShoppingArticlesMenu, R.string.ShoppingListItemCheck);
        menu(list, R.id.ShoppingListItemMoveChecked);
        choose("Party");
        assertEquals(YOGHURT, barcodes("Weekly"));
        assertEquals(YOGHURT + "," + MILK, barcodes("Party"));
    }
}
