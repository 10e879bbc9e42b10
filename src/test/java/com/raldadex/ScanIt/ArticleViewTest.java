/*
 * Checks the prices tab of ArticleView under Robolectric against server, with the h1000dp
 * qualifier so every price row is laid out as a ListView child. Tests open the screen through
 * AppHost's scan, or through scanWithoutRequest when no request is expected, and read it back
 * through notes and rows. Server data is seeded by otherDeviceSends, which posts a send request as
 * another sender. Device state is read back through DatabaseUserClass, DatabaseSystemClass and the
 * external files directory.
 */
package com.raldadex.ScanIt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.net.URLEncoder;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The article screen's prices tab against the server stand-in: opening a known and an unknown
 * article, offline, pull-to-refresh, unit prices and factors, sending a price, and the images.
 * The screen is tall enough to show every price row.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class ArticleViewTest extends AppHost {

    /**
     * The server has no article for this code until a test sends a price with a name.
     */
    static final String UNKNOWN = "4006381333931";

    @Test
    public void scanningAnArticleShowsItsHeaderAndTheServersPrices() throws Exception {
        ArticleView article = scan(launch(), YOGHURT);

        assertEquals(YOGHURT_NAME, text(article, R.id.headerName));
        // The 13 digits are shown grouped as 1, 6 and 6.
        assertEquals("3 838600 100014", text(article, R.id.headerBarcode));
        assertTrue(article.findViewById(R.id.headerImageVerified).isShown());
        assertTrue(article.findViewById(R.id.headerImageOrigin).isShown());
        assertEquals("", notes(article));
        List<String[]> rows = rows(article);
        assertEquals(4, rows.size());
        // The first two rows are discounts, so each shows its end date and kind where other rows
        // show a date.
        assertArrayEquals(new String[] {"0,59€", "Discount until 31.12.2099 (campaign)", "Center Market"}, rows.get(0));
        assertArrayEquals(new String[] {"0,65€", "Discount until 31.12.2099 (member card)", "Hipermarket Sever"}, rows.get(1));
        assertEquals("Diskont Plus", rows.get(2)[2]);
        // The pattern accepts both 20.5.2025 and 20.05.2025, so the check does not depend on how
        // the month is padded.
        assertTrue(rows.get(2)[1], rows.get(2)[1].matches("20\\.0?5\\.2025"));
        assertEquals("0,85€", rows.get(3)[0]);
        // Logged out: no price can be sent, and the ad shows.
        assertFalse(article.findViewById(R.id.fabAddPrice).isShown());
        assertTrue(article.findViewById(R.id.adViewArticle).isShown());
        // The scan is answered with a single check request.
        assertEquals(1, server.served("check"));
    }

    @Test
    public void unknownBarcodeShowsTheNoticeAndAPriceSentWithANameAddsTheArticle() throws Exception {
        // For an unknown code there are no rows and no factor button. Sending a price with a name
        // triggers a second check, after which the notice clears and the name and a row dated
        // today show.
        ArticleView article = scan(loggedIn(), UNKNOWN);
        assertEquals(article.getString(R.string.NoticeUnknownProduct), notes(article));
        assertFalse(article.findViewById(R.id.btnChangeMultiplicationFactor).isShown());
        assertTrue(rows(article).isEmpty());

        sendPrice(priceDialog(article), "Apple juice 1 l", "1,49", "Center Market");
        waitFor(() -> server.served("check") == 2 && notes(article).isEmpty());

        assertEquals("Apple juice 1 l", text(article, R.id.headerName));
        assertArrayEquals(new String[] {"1,49€", "today", "Center Market"}, rows(article).get(0));
    }

    @Test
    public void offlineOrOnADisallowedConnectionTheStoredPricesShowWithoutARequest() throws Exception {
        Main main = launch();
        // The first, online scan stores the prices on the device for the later scans without a
        // request.
        scan(main, YOGHURT).finish();

        // Setting cbMobileData to "1" on a mobile connection makes the app refuse the request. The
        // four stored rows then show with the offline notice.
        settings().putString("cbMobileData", "1").commit();
        mobileData();
        ArticleView article = scanWithoutRequest(main, YOGHURT);
        assertTrue(says(article, R.string.NoticeDataConnectionNotEnabled));
        assertEquals(article.getString(R.string.NoticeOfflinePriceInformation), notes(article));
        assertEquals(4, rows(article).size());
        article.finish();

        offline(true);
        article = scanWithoutRequest(main, YOGHURT);
        assertTrue(says(article, R.string.NoticeNoInternetConnection));
        assertEquals(article.getString(R.string.NoticeOfflinePriceInformation), notes(article));
        assertEquals("0,59€", rows(article).get(0)[0]);
        // Only the first scan reached the server.
        assertEquals(1, server.served("check"));
    }

    @Test
    public void pullToRefreshShowsAPriceAnotherDeviceSent() throws Exception {
        ArticleView article = scan(launch(), YOGHURT);
        // Store 2 is Diskont Plus, so the new price replaces that row rather than adding one, and
        // the count stays 4.
        otherDeviceSends(YOGHURT, "0", 2, "0.69", 0, "0", "0");

        pull(article, R.id.swipePrices);
        waitFor(() -> server.served("check") == 2);

        assertArrayEquals(new String[] {"0,69€", "today", "Diskont Plus"}, rows(article).get(2));
        assertEquals(4, rows(article).size());
    }

    @Test
    public void unitPricesAndFactorsRedrawThePricesAndAFactorOfZeroOrFiftyIsRefused() throws Exception {
        ArticleView article = scan(launch(), YOGHURT);
        Spinner units = article.findViewById(R.id.headerAmountList);
        assertEquals("Price per kg", units.getItemAtPosition(1));
        assertEquals("Price per piece", units.getItemAtPosition(2));

        // Per kg of the 150 g cup: 0.59 / 0.15 = 3.933, shown as 3,93€.
        units.setSelection(1);
        assertEquals("3,93€", rows(article).get(0)[0]);
        units.setSelection(0);
        assertEquals("0,59€", rows(article).get(0)[0]);

        // A factor of 3 turns 0.59 into 1.77, and the accepted dialog closes.
        assertFalse(setFactor(article, R.id.btnChangeMultiplicationFactor, "3").isShowing());
        assertEquals("1,77€", rows(article).get(0)[0]);
        // Row 2 is read after both the multiplication and the division factor apply.
        setFactor(article, R.id.btnChangeDivisionFactor, "2");
        assertEquals("0,38€", rows(article).get(2)[0]);

        // Zero and fifty are both refused: the dialog stays open with NoticeWrongFactorMultiplier,
        // and row 2 keeps 0,38€, so a refused factor changes nothing.
        for (String factor : new String[] {"0", "50"}) {
            AlertDialog dialog = setFactor(article, R.id.btnChangeMultiplicationFactor, factor);
            assertTrue(dialog.isShowing());
            assertTrue(says(dialog, R.string.NoticeWrongFactorMultiplier));
            dialog.dismiss();
            assertEquals("0,38€", rows(article).get(2)[0]);
        }
    }

    @Test
    public void aSentPriceReachesTheServerAndShowsAfterTheRecheck() throws Exception {
        ArticleView article = scan(loggedIn(), YOGHURT);
        // Logged in, the ad is not shown.
        assertFalse(article.findViewById(R.id.adViewArticle).isShown());

        sendPrice(priceDialog(article), null, "0,55", "Kašča");
        // The sent price appears as a fifth row once the recheck is answered.
        waitFor(() -> server.served("check") == 2 && rows(article).size() == 5);

        assertEquals(1, server.served("send"));
        assertArrayEquals(new String[] {"0,55€", "today", "Kašča"}, rows(article).get(0));
        // uploaded is 1 here, against 0 for the price kept offline in the test below.
        assertEquals(List.of("0.55 1"), sentHistory());
    }

    @Test
    public void aStoreTypedInThePriceDialogIsAddedOnceAlsoWhenItsNameStartsWithAnAccentedCapital() throws Exception {
        ArticleView article = scan(loggedIn(), YOGHURT);
        for (int sent = 1; sent <= 2; sent++) {
            AlertDialog dialog = priceDialog(article);
            // The second store entry is the one that takes a typed store name.
            dialog.<Spinner>findViewById(R.id.cbStoreDialog).setSelection(1);
            idle();
            dialog.<EditText>findViewById(R.id.txtStoreNameDialog).setText("Čebelica");
            sendPrice(dialog, null, "0,55", article.getString(R.string.SendDialogSelectUnknownStore));
            // checks is an effectively final copy of the expected count, so the lambda can capture
            // it.
            int checks = sent + 1;
            waitFor(() -> server.served("check") == checks);
        }

        DatabaseSystemClass system = new DatabaseSystemClass(app);
        // An exact-name query must find one store row after the same accented name was sent twice.
        assertEquals(1, DatabaseUtils.queryNumEntries(system.getReadableDatabase(), "store", "name = ?", new String[] {"Čebelica"}));
        system.close();
    }

    @Test
    public void offlineThePriceDialogRefusesMissingFieldsAndAnUnreadablePriceThenKeepsThePriceInTheSentHistory() throws Exception {
        Main main = loggedIn();
        offline(true);
        ArticleView article = scanWithoutRequest(main, UNKNOWN);
        AlertDialog dialog = priceDialog(article);

        // Each refusal keeps the dialog open with its own notice: a missing name, a missing price,
        // no store chosen, the unreadable "1,4,9", and a discount without a date.
        sendPrice(dialog, "", "1,49", "Center Market");
        assertTrue(says(dialog, R.string.NoticeEnterName));
        sendPrice(dialog, "Apple juice 1 l", "", "Center Market");
        assertTrue(says(dialog, R.string.NoticeEnterPrice));
        sendPrice(dialog, "Apple juice 1 l", "1,49", article.getString(R.string.SendDialogSelectStore));
        assertTrue(says(dialog, R.string.NoticeEnterStore));
        sendPrice(dialog, "Apple juice 1 l", "1,4,9", "Center Market");
        assertTrue(says(dialog, R.string.NoticeEnterPrice));
        Spinner discounts = dialog.findViewById(R.id.cbDiscountDialog);
        discounts.setSelection(1);
        idle();
        sendPrice(dialog, "Apple juice 1 l", "1,49", "Center Market");
        assertTrue(says(dialog, R.string.NoticeDiscountDate));
        assertTrue(dialog.isShowing());
        // No refused attempt wrote a history row.
        assertTrue(sentHistory().isEmpty());

        discounts.setSelection(0);
        idle();
        // With the discount turned off, the same fields are accepted offline. The price is kept
        // with uploaded 0, shown as today's row under the offline notice, and never sent.
        sendPrice(dialog, "Apple juice 1 l", "1,49", "Center Market");
        assertFalse(dialog.isShowing());
        assertEquals(List.of("1.49 0"), sentHistory());
        assertEquals(article.getString(R.string.NoticeOfflinePriceUnknownProductInformation), notes(article));
        assertArrayEquals(new String[] {"1,49€", "today", "Center Market"}, rows(article).get(0));
        assertEquals(0, server.served("send"));
    }

    @Test
    public void rowDatesReadYesterdayLastYearAndADiscountUntilTomorrow() throws Exception {
        // Dates are computed from today, so the expected "yesterday", last year's date and
        // "tomorrow" hold on any day. Stores 4 to 6 add rows after the four existing ones, at
        // indexes 4 to 6.
        LocalDate today = LocalDate.now();
        otherDeviceSends(YOGHURT, "0", 4, "1.01", 0, "0", today.minusDays(1) + " 10:00:00");
        otherDeviceSends(YOGHURT, "0", 5, "1.02", 0, "0", (today.getYear() - 1) + "-03-05 10:00:00");
        otherDeviceSends(YOGHURT, "0", 6, "1.03", 1, today.plusDays(1) + " 23:59:59", "0");

        List<String[]> rows = rows(scan(launch(), YOGHURT));

        assertEquals("yesterday", rows.get(4)[1]);
        // A date from a past year shows as day.month.year without leading zeros.
        assertEquals("5.3." + (today.getYear() - 1), rows.get(5)[1]);
        assertEquals("Discount until tomorrow (campaign)", rows.get(6)[1]);
    }

    @Test
    public void storeCodesBadCodesAndArticlesWithoutPricesShowOnlyTheirNotice() throws Exception {
        // Another device adds an article whose only price is a discount that has ended.
        otherDeviceSends(UNKNOWN, "Apple juice 1 l", 1, "1.49", 1, "2020-01-31 23:59:59", "0");
        Main main = launch();

        ArticleView article = scan(main, UNKNOWN);
        // The only price is a discount that has ended, so NoPriceInformation replaces the rows and
        // the unit spinner is hidden.
        assertEquals(article.getString(R.string.NoPriceInformation), notes(article));
        assertFalse(article.findViewById(R.id.headerAmountList).isShown());
        assertTrue(rows(article).isEmpty());

        // The first code starts with 20, which NoticeStoreBarcode covers. The second is the
        // yoghurt's code with a different last digit, 5 instead of 4.
        String[] codes = {"2012345678905", "3838600100015"};
        int[] notices = {R.string.NoticeStoreBarcode, R.string.NoticeBadBarcode};
        for (int i = 0; i < codes.length; i++) {
            article = scan(main, codes[i]);
            TextView empty = article.findViewById(R.id.txtEmptyPrices);
            // For either code only txtEmptyPrices shows; the list and the add-price button are
            // hidden.
            assertTrue(empty.isShown());
            assertEquals(article.getString(notices[i]), empty.getText().toString());
            assertFalse(article.findViewById(R.id.swipePrices).findViewById(android.R.id.list).isShown());
            assertFalse(article.findViewById(R.id.fabAddPrice).isShown());
        }
    }

    @Test
    public void imagesAreDownloadedIntoTheCacheShownAndReusedOffline() throws Exception {
        Main main = launch();
        ArticleView online = scan(main, YOGHURT);
        File cache = app.getExternalFilesDir("");
        String[] files = {YOGHURT + ".jpg", "country_si.png", "store_center.png", "store_sever.png", "store_diskontplus.png"};
        // Waits until all five files (the article image named by its code, a country image and
        // three store images) exist in the external files directory, and the header shows a
        // bitmap.
        waitFor(() -> {
            for (String file : files) if (!new File(cache, file).exists()) return false;
            return bitmap(online.findViewById(R.id.headerImage)) != null;
        });
        online.finish();

        offline(true);
        ArticleView article = scanWithoutRequest(main, YOGHURT);
        // rows is called for its idle, so the list is laid out before its children are read.
        rows(article);
        assertNotNull(bitmap(article.findViewById(R.id.headerImage)));
        ListView list = article.findViewById(R.id.swipePrices).findViewById(android.R.id.list);
        // Children: the header, the title row, then the first price row.
        assertNotNull(bitmap(list.getChildAt(2).findViewById(R.id.store_image)));
    }

    // ---------------------------------------------------------------- helpers

    /** The notice under the article's name, or "" when none is shown. */
    static String notes(ArticleView article) {
        TextView notes = article.findViewById(R.id.headerNotes);
        return notes.getVisibility() == View.VISIBLE ? notes.getText().toString() : "";
    }

    /** Price, date and store of each price row on screen, the title row left out. */
    static List<String[]> rows(ArticleView article) {
        // Runs pending work first so the list reflects the latest answer before its children are
        // read.
        idle();
        ListView list = article.findViewById(R.id.swipePrices).findViewById(android.R.id.list);
        List<String[]> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Children map to adapter positions offset by the first visible one. Only PriceObject
            // items count, and the title row is skipped because its price holds the PriceTabPrice
            // label.
            Object item = list.getItemAtPosition(list.getFirstVisiblePosition() + i);
            View row = list.getChildAt(i);
            if (item instanceof PriceObject && !((PriceObject) item).price.equals(article.getString(R.string.PriceTabPrice)))
                rows.add(new String[] {row.<TextView>findViewById(R.id.price).getText().toString(),
                        row.<TextView>findViewById(R.id.date).getText().toString(), ((PriceObject) item).store});
        }
        return rows;
    }

    static Object bitmap(ImageView image) {
        // Returns null unless the drawable is a BitmapDrawable, so a drawable of any other type
        // counts as no image.
        return image.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) image.getDrawable()).getBitmap() : null;
    }

    /** Taps a factor button and saves the value typed; returns the dialog. */
    static AlertDialog setFactor(ArticleView article, int button, String value) {
        // The dialog is returned whether it closed or not, so callers use isShowing to tell a
        // refused value.
        article.findViewById(button).performClick();
        AlertDialog dialog = dialog();
        dialog.<EditText>findViewById(R.id.txtDialogPriceFactor).setText(value);
        confirm(dialog);
        return dialog;
    }

    /** The sent prices stored on the device, as "price uploaded". */
    List<String> sentHistory() {
        List<String> rows = new ArrayList<>();
        DatabaseUserClass user = new DatabaseUserClass(app);
        // uploaded is read as text: the tests expect 1 after the server accepted a price and 0 for
        // a price kept offline.
        try (Cursor c = user.getReadableDatabase().rawQuery("SELECT price, uploaded FROM history", null)) {
            while (c.moveToNext()) rows.add(c.getString(0) + " " + c.getString(1));
        }
        user.close();
        return rows;
    }

    /** Scans a code as AppHost.scan does, where no request is made and so nothing is waited for. */
    static ArticleView scanWithoutRequest(Main main, String code) {
        // Unlike scan, nothing waits for a check request; idle runs the queued work so stored
        // prices and notices are drawn.
        ArticleView article = start(ArticleView.class, scanner(main, code));
        idle();
        return article;
    }

    /** A price sent to the server by another device; "0" leaves out the name, the validity or the date. */
    void otherDeviceSends(String barcode, String name, int store, String price, int discount, String validity, String date) throws Exception {
        // Validity, name and date may hold spaces and colons, so they are URL-encoded, and sn
        // names a sender other than this device.
        post("send=" + barcode + "&version=1&price=" + price + "&store=" + store + "&country=204&discount=" + discount
                + "&discount_date_validity=" + URLEncoder.encode(validity, "UTF-8") + "&note=" + URLEncoder.encode(name, "UTF-8")
                + "&receipt=0&store_name=0&current_date=" + URLEncoder.encode(date, "UTF-8") + "&sn=other-device&b=x&c=x");
    }
}
