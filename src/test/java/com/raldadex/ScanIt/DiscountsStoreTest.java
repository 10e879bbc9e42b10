/*
 * Checks a store's discount list, reached from Main through Discounts by openCenterMarket, which
 * also keeps the opened screen in the store field. The helpers list, names, row, sort and rowMenu
 * all read that field, so openCenterMarket has to run first in every test. Sorts go through the
 * options menu; adding to a shopping list, ignoring, opening and reporting go through each row's
 * popup. Assertions look at the shown rows, the saved user preferences and how many requests of
 * each kind the test server has served.
 */
package com.raldadex.ScanIt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** A store's discounts: the rows, the six sorts, opening an article and the row menu. */
@RunWith(RobolectricTestRunner.class)
public class DiscountsStoreTest extends DiscountsMemberCardsHost {

    /**
     * Null until openCenterMarket sets it; each helper below dereferences it.
     */
    DiscountsStore store;

    /**
     * Assigns and returns in one expression, so callers may ignore the result and use store.
     */
    DiscountsStore openCenterMarket(Main main) throws InterruptedException {
        return store = openStore(openDiscounts(main), "Center Market");
    }

    ListView list() {
        return store.findViewById(R.id.discountStoreListView);
    }

    /**
     * Texts of the name view in display order; these include section header rows such as "D", a
     * date or a discount type, as the assertions show.
     */
    List<String> names() {
        return rows(list(), R.id.txtDiscountArticleName);
    }

    /**
     * The captured adapter marks the old list; the sort counts as done only when a different
     * adapter object is set, so a sort that refilled the same adapter would never end the wait.
     */
    void sort(int item) throws InterruptedException {
        ListAdapter before = list().getAdapter();
        menu(store, item);
        waitFor(() -> list().getAdapter() != before);
    }

    View row(String name) {
        // getChildAt counts visible children, so the adapter position is shifted by the first
        // visible one: position 4 with position 2 at the top is child 2.
        return list().getChildAt(names().indexOf(name) - list().getFirstVisiblePosition());
    }

    void rowMenu(String name, int item) {
        // Always the popup of a single row, picked by name, and its item by the title of the given
        // string resource.
        popup(row(name), R.id.imageDiscountArticleMenu, store.getString(item));
    }

    @Test
    public void rowsShowPriceDiscountAndValidityInSixSortsAndTakeTheNameBackFromTheArticle() throws Exception {
        // Another shopper sends a multi-buy price of the milk at Center Market, valid until mid-2098.
        post("send=3838600100021&price=0.95&store=1&discount=5&discount_date_validity=2098-06-30+23:59:59"
                + "&current_date=2025-06-20+10:00:00&version=1&sn=other&b=other&c=x");
        openCenterMarket(launch());

        assertEquals("Center Market", store.getTitle().toString());
        assertEquals(Arrays.asList("D", CHOCOLATE_NAME, "S", MILK_NAME, YOGHURT_NAME), names());
        TextView price = row(CHOCOLATE_NAME).findViewById(R.id.txtDiscountArticlePrice);
        assertEquals("1,49€", price.getText().toString());
        // Spans over the five characters of "1,49€"; the first one found must colour the price
        // red.
        assertEquals(Color.RED, ((Spanned) price.getText()).getSpans(0, 5, ForegroundColorSpan.class)[0].getForegroundColor());
        // Header rows have an empty description, which keeps this list aligned with names().
        assertEquals(Arrays.asList("", "coupon valid until 31.12.2099", "", "multi-buy offer valid until 30.6.2098",
                "campaign valid until 31.12.2099"), rows(list(), R.id.txtDiscountArticleDescription));

        sort(R.id.discounts_sorting_price_ascending);
        assertEquals(Arrays.asList(YOGHURT_NAME, MILK_NAME, CHOCOLATE_NAME), names());
        sort(R.id.discounts_sorting_price_descending);
        assertEquals(Arrays.asList(CHOCOLATE_NAME, MILK_NAME, YOGHURT_NAME), names());
        sort(R.id.discounts_sorting_date_ascending);
        assertEquals(Arrays.asList("30.6.2098", MILK_NAME, "31.12.2099", CHOCOLATE_NAME, YOGHURT_NAME), names());
        sort(R.id.discounts_sorting_date_descending);
        assertEquals(Arrays.asList("31.12.2099", CHOCOLATE_NAME, YOGHURT_NAME, "30.6.2098", MILK_NAME), names());
        sort(R.id.discounts_sorting_discount_type);
        assertEquals(Arrays.asList("Campaign", YOGHURT_NAME, "Multi-buy offer", MILK_NAME, "Coupon", CHOCOLATE_NAME), names());
        // The chosen sort is kept in the user preferences, and the discount-type sort saves "5".
        assertEquals("5", user().getString("listCampaignsSort", ""));

        // The stored name is out of date; the article screen brings the server's name back to the row.
        change("UPDATE article SET name = ? WHERE barcode = ?", "Milk", MILK);
        // Re-sorting reloads the rows from the database, so the row now shows the stale name
        // "Milk" that the next line looks up.
        sort(R.id.discounts_sorting_price_ascending);
        list().performItemClick(null, names().indexOf("Milk"), 0);
        back(store, opened(store));
        assertEquals(Arrays.asList(YOGHURT_NAME, MILK_NAME, CHOCOLATE_NAME), names());
    }

    @Test
    public void theShownRowsStayWithTheirAdapterUntilTheNewSortIsSwappedIn() throws Exception {
        openCenterMarket(launch());
        // Kept to check that the list still counts the old rows while the new sort is loading.
        ListAdapter before = list().getAdapter();
        shadowOf(store).clickMenuItem(R.id.discounts_sorting_price_ascending);
        // Blocks on the screen's private task until its background work has finished, before its
        // result reaches the list.
        ReflectionHelpers.<AsyncTask<?, ?, ?>>getField(store, "loadListAsyncTask").get();
        // Right after the background work the list still has as many rows as the old adapter, so
        // the old rows stay shown until the swap.
        assertEquals(list().getCount(), before.getCount());
        waitFor(() -> list().getAdapter() != before);
        assertEquals(Arrays.asList(YOGHURT_NAME, CHOCOLATE_NAME), names());
    }

    @Test
    public void addToListFillsTheOnlyListOffersThePickerForSeveralAndSaysWhenNoneIsLeft() throws Exception {
        Main main = loggedIn();
        addList(openLists(main), "Party");
        addList(openLists(main), "Weekly");
        openCenterMarket(main);

        rowMenu(CHOCOLATE_NAME, R.string.DialogAddListItemTitle);
        // With two lists the picker offers both, and choosing index 1 puts the article on Weekly.
        AlertDialog picker = dialog();
        Spinner lists = picker.findViewById(R.id.cbAllList);
        assertEquals(2, lists.getCount());
        lists.setSelection(1);
        confirm(picker);
        assertTrue(says(store, R.string.NoticeListItemAdded));
        assertEquals("Shopping lists: Weekly", row(CHOCOLATE_NAME).<TextView>findViewById(R.id.txtDiscountShoppingLists).getText().toString());

        // Clears the latest dialog so the null check below only sees a dialog shown by the second
        // add.
        ShadowDialog.reset();
        rowMenu(CHOCOLATE_NAME, R.string.DialogAddListItemTitle);
        // With one list left there is no picker; the article goes straight onto Party.
        assertEquals(null, ShadowDialog.getLatestDialog());
        assertTrue(row(CHOCOLATE_NAME).<TextView>findViewById(R.id.txtDiscountShoppingLists).getText().toString().contains("Party"));

        rowMenu(CHOCOLATE_NAME, R.string.DialogAddListItemTitle);
        assertTrue(says(store, R.string.NoticeNoShopingListAdd));
    }

    boolean serverIgnores(String barcode) throws Exception {
        String token = token();
        // Asks the server about the barcode with the user's token and looks for the flag in the
        // raw response text.
        return post("check=" + barcode + "&version=1&sn=x&b=x&c=x&auth=" + token).contains("\"isUserIgnored\":true");
    }

    @Test
    public void ignoreStrikesTheRowThroughOrRemovesItAndTellsTheServer() throws Exception {
        // Set before opening the store so ignoring is also sent to the server, counted by
        // served("ignore").
        settings().putBoolean("cbSendIgnored", true).commit();
        openCenterMarket(loggedIn());

        rowMenu(YOGHURT_NAME, R.string.DiscountsIgnore);
        TextView name = row(YOGHURT_NAME).findViewById(R.id.txtDiscountArticleName);
        // The strike-through bit is tested alone, since the name's paint may carry other flags.
        assertTrue((name.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        waitFor(() -> server.served("ignore") == 1);
        assertTrue(serverIgnores(YOGHURT));

        rowMenu(YOGHURT_NAME, R.string.DiscountsUnIgnore);
        name = row(YOGHURT_NAME).findViewById(R.id.txtDiscountArticleName);
        assertEquals(0, name.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG);
        waitFor(() -> server.served("ignore") == 2);
        assertFalse(serverIgnores(YOGHURT));

        // With ignored rows hidden, ignoring removes the yoghurt row and leaves only the headers
        // and the chocolate row.
        settings().putBoolean("cbShowIgnored", false).commit();
        rowMenu(YOGHURT_NAME, R.string.DiscountsIgnore);
        assertEquals(Arrays.asList("D", CHOCOLATE_NAME, "S"), names());
        waitFor(() -> server.served("ignore") == 3);
    }

    @Test
    public void popupOpensTheArticleAndSendsAReport() throws Exception {
        openCenterMarket(loggedIn());

        rowMenu(CHOCOLATE_NAME, R.string.menu_popup_discounts_open);
        // The open item starts ArticleView with the chocolate barcode as EAN_CODE.
        Intent article = shadowOf(store).getNextStartedActivity();
        assertEquals(ArticleView.class.getName(), article.getComponent().getClassName());
        assertEquals(CHOCOLATE, article.getStringExtra("EAN_CODE"));

        rowMenu(CHOCOLATE_NAME, R.string.menu_popup_discounts_extra_report);
        waitFor(() -> says(store, R.string.NoticeReportSendSuccessful));
        assertEquals(1, server.served("report"));
    }
}
