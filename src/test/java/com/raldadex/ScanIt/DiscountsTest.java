/*
 * Checks the Discounts screen, which lists stores as "Store (N)", and the ad banner on three
 * screens. Each test opens the screen with openDiscounts from the shared host and compares its
 * rows with STORES. Downloads are counted by the server's served("discounts"). The listLastUpdated
 * user preference shows when the last download happened, and a test moves it back to stand for
 * time passing.
 */
package com.raldadex.ScanIt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.File;
import java.net.ServerSocket;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Discounts screen: the download of discounts by store, its limits and reset; and the ad banner. */
@RunWith(RobolectricTestRunner.class)
public class DiscountsTest extends DiscountsMemberCardsHost {

    /**
     * The row texts in their shown order; openStore picks a row by the part before " (".
     */
    static final List<String> STORES = Arrays.asList("Center Market (2)", "Hipermarket Sever (2)", "Tržnica Vzhod (1)");

    @Test
    public void firstOpenDownloadsStoresWithLogosOncePerDayPullWaitsAnHourAndResetEmpties() throws Exception {
        Main main = launch();
        Discounts discounts = openDiscounts(main);
        ListView stores = discounts.findViewById(R.id.discountsListView);
        assertEquals(STORES, rows(stores, R.id.txtDiscountStoreName));
        waitFor(() -> new File(app.getExternalFilesDir(""), "store_center.png").exists());
        View row = stores.getAdapter().getView(0, null, stores);
        assertTrue(row.<ImageView>findViewById(R.id.imageDiscountStore).getDrawable() instanceof BitmapDrawable);
        // Opening the screen again the same day reads what is stored: the download count stays 1.
        openDiscounts(main);
        assertEquals(1, server.served("discounts"));

        // A pull within the hour only shows the too-soon notice and sends no request.
        pull(discounts, R.id.swipeDiscounts);
        assertTrue(says(discounts, R.string.NoticeUpdateDiscountsTooSoon));
        assertEquals(1, server.served("discounts"));

        menu(discounts, R.id.ResetDiscounts);
        assertTrue(discounts.findViewById(R.id.txtEmptyDiscounts).isShown());
        assertTrue(says(discounts, R.string.NoticeDiscountReset));

        // Two hours pass; reopened, the screen downloads everything again when pulled (or on its
        // own, if those hours crossed midnight).
        user().edit().putString("listLastUpdated", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
                .format(new Date(System.currentTimeMillis() - 2 * 3600_000))).commit();
        Discounts later = openDiscounts(main);
        pull(later, R.id.swipeDiscounts);
        assertEquals(2, server.served("discounts"));
        assertEquals(STORES, rows(later.findViewById(R.id.discountsListView), R.id.txtDiscountStoreName));
    }

    @Test
    public void aServerOutOfReachShowsItsNoticeAndStoresNothing() throws Exception {
        // Port 0 binds a free port; the socket is closed when the block ends, so requests to that
        // port find no listener.
        try (ServerSocket closed = new ServerSocket(0)) {
            settings().putString("txtServerURL", address(closed.getLocalPort())).commit();
        }
        Discounts discounts = openDiscounts(launch());

        assertTrue(says(discounts, R.string.NoticeBadServer));
        assertTrue(discounts.findViewById(R.id.txtEmptyDiscounts).isShown());
        // An empty value shows no download was recorded.
        assertEquals("", user().getString("listLastUpdated", ""));
    }

    @Test
    public void adBannerShowsOnDiscountsStoreAndCardsWhenLoggedOutAndHidesAfterLogin() throws Exception {
        // Logged out the banner is VISIBLE and logged in GONE, on Discounts, a store's discounts
        // and Member cards.
        for (boolean loggedIn : new boolean[] {false, true}) {
            Main main = loggedIn ? loggedIn() : launch();
            int banner = loggedIn ? View.GONE : View.VISIBLE;
            Discounts discounts = openDiscounts(main);
            assertEquals(banner, discounts.findViewById(R.id.adViewDiscounts).getVisibility());
            assertEquals(banner, openStore(discounts, "Center Market").findViewById(R.id.adViewDiscountsStore).getVisibility());
            assertEquals(banner, open(main, R.string.MemberCardsShortTitle, MemberCards.class).findViewById(R.id.adViewMemberCards).getVisibility());
        }
    }
}
