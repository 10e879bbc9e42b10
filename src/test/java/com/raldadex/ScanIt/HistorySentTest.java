/*
 * Checks the drawer's Sent screen, the list of prices the user sent or saved. sent() and unsent()
 * count rows straight from the user database, so assertions check what is stored as well as what
 * is shown. send waits for a sent price to be recorded. savedOffline and threeSaved save prices
 * with the network off, and threeSaved moves their creation times so the date sort has distinct
 * times to order. The tests sort, delete one row or all rows, open articles, and resend offline
 * prices through the menu.
 */
package com.raldadex.ScanIt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The drawer's Sent screen: the prices the user sent, their sorts, deleting, opening and resending them. */
@RunWith(RobolectricTestRunner.class)
public class HistorySentTest extends SearchHistoryHost {

    int sent() {
        // Counts the rows the database returns as sent history, which the delete tests also check.
        return new DatabaseUserClass(app).GetAllSentHistory(0).size();
    }

    int unsent() {
        return new DatabaseUserClass(app).GetAllUnsentHistory().size();
    }

    /** Scans the article and sends its price at the store, waiting until the price is recorded. */
    ArticleView send(Main main, String barcode, String store, String price) throws InterruptedException {
        ArticleView article = scan(main, barcode);
        // Taken before sending so the wait compares with the count so far and works when earlier
        // prices exist.
        int before = sent();
        sendPrice(priceDialog(article), null, price, store);
        waitFor(() -> sent() == before + 1);
        return article;
    }

    static HistorySent sentScreen(Main main) throws InterruptedException {
        return drawer(main, R.id.nav_sent, HistorySent.class);
    }

    static List<String> prices(HistorySent screen) {
        return rows(screen.findViewById(R.id.historySentListView), R.id.txtHistorySentPrice);
    }

    /** The Sent screen holding a yoghurt price saved while offline (unsent); the network stays off. */
    HistorySent savedOffline() throws InterruptedException {
        Main main = loggedIn();
        ArticleView article = scan(main, YOGHURT);
        // Switched off only after the scan, so the article is loaded first and just the price is
        // saved unsent.
        offline(true);
        sendPrice(priceDialog(article), null, "0,69", "Center Market");
        // The saved price must be unsent before the screen opens.
        assertEquals(1, unsent());
        return sentScreen(main);
    }

    /** Chocolate 0,99, milk 1,09 and yoghurt 0,69, saved an hour apart in that order (offline, to be quick). */
    Main threeSaved() throws InterruptedException {
        Main main = loggedIn();
        // All three articles are scanned while online.
        ArticleView chocolate = scan(main, CHOCOLATE), milk = scan(main, MILK), yoghurt = scan(main, YOGHURT);
        offline(true);
        sendPrice(priceDialog(chocolate), null, "0,99", "Center Market");
        sendPrice(priceDialog(milk), null, "1,09", "Diskont Plus");
        sendPrice(priceDialog(yoghurt), null, "0,69", "Hipermarket Sever");
        // Shifts each price by (id - 4) hours: if the three rows have ids 1 to 3, they move back
        // 3, 2 and 1 hours, so the later a price was saved, the newer it is.
        change("UPDATE history SET created = datetime(created, (id - 4) || ' hours')");
        return main;
    }

    @Test
    public void sentPricesAreListedWithPriceStoreAndDateAndOpenTheirArticle() throws Exception {
        Main main = loggedIn();
        send(main, CHOCOLATE, "Center Market", "0,99").finish();
        send(main, MILK, "Diskont Plus", "1,5").finish();
        HistorySent screen = sentScreen(main);

        ListView list = screen.findViewById(R.id.historySentListView);
        assertEquals(List.of(CHOCOLATE_NAME, MILK_NAME), rows(list, R.id.txtHistorySentName));
        // Prices are shown with two decimals and a euro sign: the typed "1,5" becomes "1,50€".
        assertEquals(List.of("0,99€", "1,50€"), prices(screen));
        String date = rows(list, R.id.txtHistorySentDate).get(0);
        // A price from today starts with the Today string and ends with the store in brackets.
        assertTrue(date, date.startsWith(screen.getString(R.string.Today)) && date.endsWith(" [Center Market]"));

        tap(list, 1);
        // A tap starts the article for a result, with the barcode as EAN_CODE.
        Intent article = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(MILK, article.getStringExtra("EAN_CODE"));
        popup(list, 0, R.id.imageHistorySentArticleMenu, screen.getString(R.string.menu_popup_history_sent_open));
        assertEquals(CHOCOLATE, openedBarcode(screen));
    }

    @Test
    public void sortsOrderByTitleNewestAndHighestPriceAndAreKept() throws Exception {
        Main main = threeSaved();
        HistorySent screen = sentScreen(main);
        // Default order is by title: chocolate, milk, yoghurt.
        assertEquals(List.of("0,99€", "1,09€", "0,69€"), prices(screen));

        // Newest first puts yoghurt, saved last, on top.
        assertEquals(List.of("0,69€", "1,09€", "0,99€"), sortedBy(screen, R.id.HistorySentSortDate, () -> prices(screen)));
        assertEquals(List.of("1,09€", "0,99€", "0,69€"), sortedBy(screen, R.id.HistorySentSortPrice, () -> prices(screen)));
        // A freshly opened screen keeps the price sort, so the sort is saved.
        assertEquals(List.of("1,09€", "0,99€", "0,69€"), prices(sentScreen(main)));
        assertEquals(List.of("0,99€", "1,09€", "0,69€"), sortedBy(screen, R.id.HistorySentSortTitle, () -> prices(screen)));
    }

    @Test
    public void deletingOneOfTwoPricesOfAnArticleRemovesOnlyThatOneAndTheLastLeavesTheEmptyText() throws Exception {
        Main main = loggedIn();
        ArticleView article = send(main, YOGHURT, "Center Market", "0,69");
        // The same article opened after the first send gets a second price at another store.
        sendPrice(priceDialog(article), null, "0,72", "Diskont Plus");
        waitFor(() -> sent() == 2);
        HistorySent screen = sentScreen(main);
        // Captured before deleting so the remaining row can be compared with the one that was
        // second.
        List<String> prices = prices(screen);

        popup(screen.findViewById(R.id.historySentListView), 0, R.id.imageHistorySentArticleMenu,
                screen.getString(R.string.menu_popup_history_sent_delete));
        confirm();

        assertTrue(says(screen, R.string.NoticeHistoryRemove));
        assertEquals(List.of(prices.get(1)), prices(screen));
        assertEquals(1, sent());
        // The database keeps the price with a dot, so it is changed to the shown form before
        // comparing: "0.72" becomes "0,72€".
        assertEquals(prices.get(1), new DatabaseUserClass(app).GetAllSentHistory(0).get(0).price.replace('.', ',') + "€");
        popup(screen.findViewById(R.id.historySentListView), 0, R.id.imageHistorySentArticleMenu,
                screen.getString(R.string.menu_popup_history_sent_delete));
        confirm();
        // Deleting the last row shows the empty text.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.txtEmptyHistorySent).getVisibility());
    }

    @Test
    public void deleteAllEmptiesTheListAndAnEmptyListSaysSo() throws Exception {
        HistorySent screen = savedOffline();

        deleteAll(screen, R.id.HistorySentDeleteAll, R.id.txtEmptyHistorySent);
        // Delete all also empties the sent history in the database.
        assertEquals(0, sent());
    }

    @Test
    public void pricesSavedOfflineAreSentByTheMenuOnceOnline() throws Exception {
        HistorySent screen = savedOffline();
        offline(false);

        menu(screen, R.id.HistorySentSend);
        waitFor(() -> says(screen, R.string.NoticeDataSendHistory));
        // The one saved price went out as a single send request and is no longer unsent.
        assertEquals(1, server.served("send"));
        assertEquals(0, unsent());

        menu(screen, R.id.HistorySentSend);
        waitFor(() -> says(screen, R.string.NoticeDataNoHistoryToSend));
        // With nothing left unsent, the menu only says so and no further send request is made.
        assertEquals(1, server.served("send"));
    }

    @Test
    public void resendingWithoutNetworkOrServerKeepsThePriceUnsent() throws Exception {
        HistorySent screen = savedOffline();

        menu(screen, R.id.HistorySentSend);
        // The first attempt, still offline, only reports that there is no connection.
        assertTrue(says(screen, R.string.NoticeNoInternetConnection));
        offline(false);
        server.stop();
        menu(screen, R.id.HistorySentSend);
        waitFor(() -> says(screen, R.string.NoticeBadServer));
        // Neither failed attempt marks the price as sent.
        assertEquals(1, unsent());
    }
}
