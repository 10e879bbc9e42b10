/*
 * Robolectric tests open LastArticles and LastPrices, the two drawer screens that fetch lists from
 * the test server for a logged-in user. fetched opens a screen through Main's drawer and waits on
 * its swipe-refresh layout, so every assertion reads the list after the request has ended. The
 * tests check row order, the verified mark and the barcode a tapped row opens. They also check the
 * notices each screen shows when the device is offline and when the server is stopped.
 */
package com.raldadex.ScanIt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The drawer's New articles and Received prices: lists the server keeps, for logged-in users. */
@RunWith(RobolectricTestRunner.class)
public class ServerListsTest extends SearchHistoryHost {

    /** Opens the screen from the drawer and waits until its request has ended and the spinner stopped. */
    static <T extends Activity> T fetched(Main main, int item, Class<T> type, int swipe) throws InterruptedException {
        T screen = drawer(main, item, type);
        // Each screen has its own refresh layout, so the caller passes its id.
        refreshed(screen, swipe);
        return screen;
    }

    @Test
    public void newArticlesListTheServersNewestAndARowOpensItsArticle() throws Exception {
        LastArticles screen = fetched(loggedIn(), R.id.nav_new_articles, LastArticles.class, R.id.swipeLastArticles);

        ListView list = screen.findViewById(R.id.lastArticlesListView);
        assertEquals(List.of("Extra virgin olive oil 0.75 l", "Lemon dishwashing liquid 500 ml", CHOCOLATE_NAME,
                MILK_NAME, YOGHURT_NAME), rows(list, R.id.rowLastArticlesName));
        // Position 2 is the chocolate, third in the server's order.
        tap(list, 2);
        assertEquals(CHOCOLATE, openedBarcode(screen));
    }

    @Test
    public void receivedPricesListTheServersLatestAndARowOpensItsArticle() throws Exception {
        LastPrices screen = fetched(loggedIn(), R.id.nav_received_prices, LastPrices.class, R.id.swipeLastPrices);

        ListView list = screen.findViewById(R.id.lastPricesListView);
        List<String> names = rows(list, R.id.rowLastPricesName);
        // The list holds 20 rows, and only the first three names are pinned.
        assertEquals(20, names.size());
        assertEquals(List.of("Extra virgin olive oil 0.75 l", "Lemon dishwashing liquid 500 ml", CHOCOLATE_NAME), names.subList(0, 3));
        // Of the two rows checked, only the first shows the verified mark, so the mark follows
        // each row's data.
        assertEquals(View.VISIBLE, list.getAdapter().getView(0, null, list).findViewById(R.id.imageLastPricesItemVerified).getVisibility());
        assertEquals(View.GONE, list.getAdapter().getView(1, null, list).findViewById(R.id.imageLastPricesItemVerified).getVisibility());
        // The second row opens its article by barcode.
        tap(list, 1);
        assertEquals("3838600100045", openedBarcode(screen));
    }

    @Test
    public void withoutNetworkOrServerBothListsShowTheirNotice() throws Exception {
        Main main = loggedIn();
        // Offline, both screens show the no-connection notice as soon as their refresh ends.
        offline(true);
        assertTrue(says(fetched(main, R.id.nav_new_articles, LastArticles.class, R.id.swipeLastArticles), R.string.NoticeNoInternetConnection));
        assertTrue(says(fetched(main, R.id.nav_received_prices, LastPrices.class, R.id.swipeLastPrices), R.string.NoticeNoInternetConnection));

        offline(false);
        // Back online with the server stopped, the failure arrives later. The bad-server notice is
        // therefore awaited rather than asserted at once.
        server.stop();
        LastArticles articles = fetched(main, R.id.nav_new_articles, LastArticles.class, R.id.swipeLastArticles);
        waitFor(() -> says(articles, R.string.NoticeBadServer));
        LastPrices prices = fetched(main, R.id.nav_received_prices, LastPrices.class, R.id.swipeLastPrices);
        waitFor(() -> says(prices, R.string.NoticeBadServer));
    }
}
