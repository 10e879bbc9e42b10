/*
 * Drives the article screen under Robolectric through the helpers it inherits from AppHost. Each
 * test scans or opens an article, taps header buttons and tab pages as a user would, and fills
 * whatever dialog opens. It then checks the screen, the device database through DatabaseUserClass,
 * and the per-kind request counts that server.served reports. The static helpers reach private
 * fragments of ArticleView by reflection, so the names in PAGES and in header must match that
 * class's fields. Tests that need a fresh answer call refresh, which selects the prices tab before
 * pulling it. Each DatabaseUserClass opened here is closed after use.
 */
package com.raldadex.ScanIt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** The article screen's shopping-list, ignore, report and comment jobs, its tabs and its Back. */
@RunWith(RobolectricTestRunner.class)
public class ArticleTabsTest extends AppHost {
    /** The page fragments of the ten tabs, as ArticleView keeps them. */
    static final String[] PAGES = {"fragmentPrice", "fragmentPriceHistory", "fragmentInfo", "fragmentComment", "fragmentIngredient",
            "fragmentNutrient", "fragmentAllergen", "fragmentSymbol", "fragmentAlert", "fragmentRelated"};

    /** A view of the prices tab's header, which sits in the price list. */
    static <T extends View> T header(ArticleView article, int id) {
        // The header belongs to the price list, so it is found inside fragmentPrice's
        // listHeaderView rather than on the activity; this only works once that fragment has built
        // its header view.
        return ReflectionHelpers.<View>getField(ReflectionHelpers.getField(article, "fragmentPrice"), "listHeaderView").findViewById(id);
    }

    /** Taps the tab as a user does and returns its page. */
    static View tab(ArticleView article, int position) {
        // Selecting through TabLayout runs the same path as a tap, and idle lets the page draw
        // before its fragment's view is read. The position must be 0 to 9, the order of PAGES.
        article.<TabLayout>findViewById(R.id.article_tab_layout).getTabAt(position).select();
        idle();
        return ReflectionHelpers.<Fragment>getField(article, PAGES[position]).getView();
    }

    /**
     * The explicit type argument fixes header's generic result to TextView so getText can be
     * called.
     */
    static String headerText(ArticleView article, int id) {
        return ArticleTabsTest.<TextView>header(article, id).getText().toString();
    }

    /** Reports a wrong price. */
    static void report(ArticleView article) {
        // The report dialog needs a type before it closes, so the spinner entry at index 2 is
        // chosen before confirming.
        tap(header(article, R.id.fabSendReport));
        dialog().<Spinner>findViewById(R.id.cbDialogReportType).setSelection(2);
        confirm();
    }

    /** Types into the open comment dialog and saves. */
    static void comment(String text, int stars) {
        // Expects a comment dialog that is already open, as after a tap on fabAddComment or
        // myCommentText. An empty text with zero stars is how a test deletes its comment.
        dialog().<EditText>findViewById(R.id.txtDialogComment).setText(text);
        dialog().<RatingBar>findViewById(R.id.ratingBarComment).setRating(stars);
        confirm();
    }

    /** The visible text under view, a list's rows included. */
    static String texts(View view) {
        // Views that are not VISIBLE add nothing, so the string holds only what a user could read.
        // Each TextView ends with a newline, which is why assertions match whole lines such as
        // "Your comment\n".
        if (view.getVisibility() != View.VISIBLE) return "";
        if (view instanceof TextView) return ((TextView) view).getText() + "\n";
        StringBuilder text = new StringBuilder();
        // A ListView's children are only the rows currently laid out, so every row is built fresh
        // from the adapter instead. A null adapter yields no rows.
        if (view instanceof ListView) {
            ListAdapter rows = ((ListView) view).getAdapter();
            for (int i = 0; rows != null && i < rows.getCount(); i++) text.append(texts(rows.getView(i, null, (ListView) view)));
        } else if (view instanceof ViewGroup) {
            // Other groups are walked depth-first in child order, so the text follows the layout's
            // order.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) text.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return text.toString();
    }

    /**
     * Compares the default colour of the FloatingActionButton's tint list with the resource
     * colour. The cast and the call throw if the view is not a FloatingActionButton or has no tint
     * list.
     */
    static boolean tinted(View fab, int color) {
        return ((FloatingActionButton) fab).getBackgroundTintList().getDefaultColor() == ContextCompat.getColor(fab.getContext(), color);
    }

    /** Pull-to-refresh on the prices tab, waiting until the new answer is drawn. */
    static void refresh(ArticleView article) throws InterruptedException {
        // Selecting tab 0 first makes the prices tab's swipe layout the one that is pulled.
        tab(article, 0);
        pull(article, R.id.swipePrices);
    }

    /** Makes the lists Party and Breakfast on the Shopping lists screen. */
    static void makeLists(Main main) {
        // Two lists give the add-to-list button a choice to offer. The tests then expect Breakfast
        // preselected and Party at index 1 of the picker.
        ShoppingList lists = openLists(main);
        for (String name : new String[] {"Party", "Breakfast"}) addList(lists, name);
    }

    /**
     * Reads the ignore flag for YOGHURT from the device database with its own DatabaseUserClass,
     * closed before returning.
     */
    boolean ignored() {
        DatabaseUserClass user = new DatabaseUserClass(app);
        boolean ignored = user.IgnoredExists(YOGHURT);
        user.close();
        return ignored;
    }

    @Test
    public void addToListWithoutListsMakesTheDefaultListOnce() throws Exception {
        // With no shopping list yet, the first tap creates My list and adds the article to it. The
        // second tap finds the article already there and shows NoticeNoShopingListAdd.
        ArticleView article = scan(loggedIn(), YOGHURT);

        tap(header(article, R.id.fabAddToList));

        assertTrue(says(article, R.string.NoticeListItemAdded));
        assertEquals("Shopping lists: My list", headerText(article, R.id.headerShoppingLists));
        assertTrue(tinted(header(article, R.id.fabAddToList), R.color.fab_default_color));
        tap(header(article, R.id.fabAddToList));
        assertTrue(says(article, R.string.NoticeNoShopingListAdd));
        DatabaseUserClass user = new DatabaseUserClass(app);
        // A count of 1 after two taps shows the repeated tap stored no duplicate.
        assertEquals(1, user.ShoppingListItemCount(1, 0));
        user.close();
    }

    @Test
    public void addToListPicksAmongSeveralRemembersThePickAndAddsStraightToTheLastOne() throws Exception {
        Main main = loggedIn();
        makeLists(main);

        ArticleView article = scan(main, YOGHURT);
        tap(header(article, R.id.fabAddToList));
        // The picker preselects Breakfast and lists Party second. Picking Party here is what the
        // next article's dialog must remember.
        Spinner picker = dialog().findViewById(R.id.cbAllList);
        assertEquals("Breakfast", picker.getSelectedItem());
        assertEquals("Party", picker.getItemAtPosition(1));
        picker.setSelection(1);
        confirm();
        assertEquals("Shopping lists: Party", headerText(article, R.id.headerShoppingLists));

        article = scan(main, MILK);
        tap(header(article, R.id.fabAddToList));
        // The milk's dialog opens on Party, so the earlier pick was kept.
        assertEquals("Party", dialog().<Spinner>findViewById(R.id.cbAllList).getSelectedItem());
        confirm();
        // No dialog is confirmed for this tap: with the milk already in Party, it is added
        // straight to Breakfast, and the header then names both lists.
        tap(header(article, R.id.fabAddToList));
        assertTrue(says(article, R.string.NoticeAddedToShoppingList));
        assertEquals("Shopping lists: Breakfast, Party", headerText(article, R.id.headerShoppingLists));
    }

    @Test
    public void aFullListTakesNoMore() throws Exception {
        Main main = loggedIn();
        makeLists(main);
        DatabaseUserClass user = new DatabaseUserClass(app);
        // The first list returned is treated as Breakfast, the list the picker preselects. Filling
        // it with 200 distinct codes, 4000000000000 to 4000000000199, reaches the limit the notice
        // reports as (200).
        int breakfast = user.GetAllShoppingLists(0, "", false).get(0).id;
        for (int item = 0; item < 200; item++) user.AddToList(breakfast, String.valueOf(4000000000000L + item));

        ArticleView article = scan(main, YOGHURT);
        tap(header(article, R.id.fabAddToList));
        confirm();

        assertTrue(shows(article.getWindow().getDecorView(), article.getString(R.string.NoticeMaxListItemReached) + " (200)"));
        // The refused yoghurt must not have been stored in any list.
        assertFalse(user.IsBarcodeInShoppingListExists(YOGHURT, 0));
        user.close();
    }

    @Test
    public void ignoreAndUnignoreStoreTheFlagAndTellTheServer() throws Exception {
        // With cbSendIgnored on, each tap also sends an ignore request. The loop ignores and then
        // unignores, expecting one more request per tap.
        settings().putBoolean("cbSendIgnored", true).commit();
        ArticleView article = scan(loggedIn(), YOGHURT);
        View fab = header(article, R.id.fabIgnore);
        assertTrue(tinted(fab, R.color.fab_default_color));

        int sent = 0;
        for (boolean ignore : new boolean[] {true, false}) {
            tap(fab);
            assertTrue(tinted(fab, ignore ? R.color.fab_red : R.color.fab_default_color));
            assertEquals(ignore, ignored());
            // The lambda cannot capture sent because it changes, so each pass copies the count
            // into the effectively final requests.
            int requests = ++sent;
            waitFor(() -> server.served("ignore") == requests);
            refresh(article);
            // The refreshed answer is expected to carry the flag the server was just sent.
            assertEquals(ignore, article.IsUserIgnored());
        }
        assertFalse(ignored());
    }

    @Test
    public void ignoreWithSendingOffStaysOnTheDevice() throws Exception {
        // Without cbSendIgnored, the flag is stored and the button turns red, but no ignore
        // request is counted and the refreshed answer does not mark the article as ignored.
        ArticleView article = scan(loggedIn(), YOGHURT);

        tap(header(article, R.id.fabIgnore));
        refresh(article);

        assertTrue(ignored());
        assertTrue(tinted(header(article, R.id.fabIgnore), R.color.fab_red));
        assertEquals(0, server.served("ignore"));
        assertFalse(article.IsUserIgnored());
    }

    @Test
    public void reportNeedsATypeAndReachesTheServer() throws Exception {
        ArticleView article = scan(loggedIn(), YOGHURT);
        tap(header(article, R.id.fabSendReport));
        AlertDialog report = dialog();
        report.<EditText>findViewById(R.id.txtDialogReportComment).setText("The price is from last year");
        // Confirming with a comment but no type keeps the dialog open with NoticeReportTypeSelect
        // and sends nothing.
        confirm(report);
        assertTrue(report.isShowing());
        assertTrue(says(report, R.string.NoticeReportTypeSelect));
        assertEquals(0, server.served("report"));

        // Choosing entry 2 passes the check, so the dialog closes and exactly one report request
        // follows.
        report.<Spinner>findViewById(R.id.cbDialogReportType).setSelection(2);
        confirm(report);
        assertFalse(report.isShowing());
        waitFor(() -> says(article, R.string.NoticeReportSendSuccessful));
        assertEquals(1, server.served("report"));
    }

    @Test
    public void reportWithoutNetworkOrServerSaysSo() throws Exception {
        ArticleView article = scan(loggedIn(), YOGHURT);
        // Offline, the report fails before any request, so the notice shows at once. With the
        // network back but the server stopped, the failure only comes from the request, hence the
        // waitFor.
        offline(true);
        report(article);
        assertFalse(dialog().isShowing());
        assertTrue(says(article, R.string.NoticeNoInternetConnection));

        offline(false);
        server.stop();
        report(article);
        waitFor(() -> says(article, R.string.NoticeBadServer));
    }

    @Test
    public void ownCommentIsSavedShownSentEditedAndDeleted() throws Exception {
        settings().putBoolean("cbSendComment", true).commit();
        ArticleView article = scan(loggedIn(), YOGHURT);
        View comments = tab(article, 3);
        // Before any comment exists, the own-comment block is gone.
        assertEquals(View.GONE, comments.findViewById(R.id.myCommentText).getVisibility());

        tap(comments.findViewById(R.id.fabAddComment));
        comment("Creamy", 4);
        // Four filled stars and one empty star render a rating of 4. The comment is drawn on the
        // device before the server replies.
        assertTrue(texts(comments).startsWith("Your comment\n\u2605\u2605\u2605\u2605\u2606\nCreamy\n"));
        waitFor(() -> says(article, R.string.NoticeCommentSendSuccessful));
        refresh(article);
        comments = tab(article, 3);
        // After the refresh, the server's comment list carries the name demo with the same rating.
        assertTrue(texts(comments).contains("demo\n\u2605\u2605\u2605\u2605\u2606"));

        tap(comments.findViewById(R.id.myCommentText));
        // Tapping the own comment reopens the dialog filled with the stored text and rating.
        assertEquals("Creamy", dialog().<EditText>findViewById(R.id.txtDialogComment).getText().toString());
        assertEquals(4, dialog().<RatingBar>findViewById(R.id.ratingBarComment).getRating(), 0);
        comment("Creamy, a bit sweet", 3);
        assertTrue(texts(comments).startsWith("Your comment\n\u2605\u2605\u2605\u2606\u2606\nCreamy, a bit sweet\n"));

        tap(comments.findViewById(R.id.myCommentText));
        // Saving an empty text with 0 stars deletes the comment. The block hides, and a third
        // comment request is awaited, after the add and the edit. Then neither the server nor the
        // database holds the comment.
        comment("", 0);
        assertEquals(View.GONE, comments.findViewById(R.id.myCommentText).getVisibility());
        waitFor(() -> server.served("comment") == 3);
        refresh(article);
        assertFalse(texts(tab(article, 3)).contains("demo"));
        DatabaseUserClass user = new DatabaseUserClass(app);
        assertNull(user.ArticleHasComment(YOGHURT));
        user.close();
    }

    @Test
    public void commentStaysOnTheDeviceWhileSendingIsOff() throws Exception {
        // Without cbSendComment, an empty text with 2 stars is still kept and drawn. Nothing is
        // sent, and the refreshed list has no demo entry.
        ArticleView article = scan(loggedIn(), YOGHURT);
        tap(tab(article, 3).findViewById(R.id.fabAddComment));
        comment("", 2);

        refresh(article);
        View comments = tab(article, 3);
        assertTrue(texts(comments).startsWith("Your comment\n\u2605\u2605\u2606"));
        assertFalse(texts(comments).contains("demo"));
        assertEquals(0, server.served("comment"));
    }

    @Test
    public void ownCommentFromTheServerComesToANewDevice() throws Exception {
        // The ana account already has a comment on the server, so the own-comment block fills on a
        // device that never stored it.
        ArticleView article = scan(loggedIn("ana", "ana123"), YOGHURT);

        assertTrue(texts(tab(article, 3)).startsWith("Your comment\n\u2605\u2605\u2605\u2605\u2606\nTasty and not too sweet."));
    }

    @Test
    public void tabsDrawTheServersDataAndARelatedTapOpensThatArticle() throws Exception {
        ArticleView article = scan(launch(), YOGHURT);
        // shown holds one expected snippet per page index. Index 0 stays null because the loop
        // starts at 1; the prices tab is checked in ArticleViewTest.
        String[] shown = {null, "Center Market\n0,59 \u20ac\n0,79 \u20ac\n0,85 \u20ac", "Creamy yoghurt with strawberry pieces.",
                "ana\n\u2605\u2605\u2605\u2605\u2606 2025-06-02 18:00:00\nTasty and not too sweet.", "Carmine", "Energy\n402 kJ / 96 kcal\n5%",
                "Milk and milk products (incl. lactose)", "Cup: polypropylene (PP 5)", "New recipe with 10% less sugar.", MILK_NAME};
        for (int position = 1; position < PAGES.length; position++) {
            String text = texts(tab(article, position));
            // The failure message gives the page index and its full text, so a failing page can be
            // identified.
            assertTrue(position + ": " + text, text.contains(shown[position]));
        }
        assertNotNull(tab(article, 2).<ImageView>findViewById(R.id.imageInfoBarcode).getDrawable());

        ListView related = tab(article, 9).findViewById(android.R.id.list);
        // Clicking the first related row finishes this screen and starts an ArticleView. The
        // intent carries the milk's code, the yoghurt as referrer, and module value 2.
        related.performItemClick(null, 0, 0);
        assertTrue(article.isFinishing());
        Intent next = shadowOf(article).getNextStartedActivity();
        assertEquals(MILK, next.getStringExtra("EAN_CODE"));
        assertEquals(YOGHURT, next.getStringExtra("EAN_CODE_REFERRER"));
        assertEquals(2, next.getIntExtra("EAN_APP_MODULE", 0));
        ArticleView milk = open(next);
        assertEquals(MILK_NAME, headerText(milk, R.id.headerName));
        ListView back = tab(milk, 9).findViewById(android.R.id.list);
        // The first related row of the newly opened milk screen shows its seen marker.
        assertEquals(View.VISIBLE, back.getAdapter().getView(0, null, back).findViewById(R.id.relatedImageSeen).getVisibility());
    }

    @Test
    public void aRecreatedScreenReloadsThePricesAndItsTabsStillOpen() throws Exception {
        // The screen is built through an ActivityController so that it can be recreated. Waiting
        // on the private articleLoaded flag ensures the first load finished before recreate.
        ActivityController<ArticleView> screen = Robolectric.buildActivity(ArticleView.class, scanner(launch(), YOGHURT)).setup();
        waitFor(() -> ReflectionHelpers.<Boolean>getField(screen.get(), "articleLoaded"));

        ArticleView article = screen.recreate().get();
        // The recreated screen makes a second check request and redraws the name; after that, its
        // price-history tab must still draw.
        waitFor(() -> server.served("check") == 2 && YOGHURT_NAME.equals(text(article, R.id.headerName)));

        assertTrue(texts(tab(article, 1)).contains("Center Market\n0,59 \u20ac"));
    }

    @Test
    public void backReturnsTheCurrentNameOnlyToAScreenThatAsks() throws Exception {
        Main main = launch();
        ArticleView scanned = scan(main, YOGHURT);
        // Opened straight from a scan, Back finishes the screen with RESULT_CANCELED.
        scanned.onBackPressed();
        assertTrue(scanned.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(scanned).getResultCode());
        // The name stored when it was scanned; the server's is newer.
        DatabaseUserClass user = new DatabaseUserClass(app);
        user.UpdateArticle(YOGHURT, "Yoghurt", 0);
        user.close();

        // History first lists the older stored name "Yoghurt".
        History history = open(main, R.string.HistoryShortTitle, History.class);
        ListView rows = history.findViewById(R.id.historyListView);
        waitFor(() -> rows.getAdapter() != null);
        assertTrue(texts(rows).contains("Yoghurt\n"));
        rows.performItemClick(null, 0, 0);
        ArticleView article = opened(history);
        back(history, article);
        // Opened from History, Back returns RESULT_OK with the server's current name and row index
        // 0. History then redraws that row with the new name.
        assertEquals(Activity.RESULT_OK, shadowOf(article).getResultCode());
        Intent result = shadowOf(article).getResultIntent();
        assertEquals(YOGHURT_NAME, result.getStringExtra("UPDATE_NAME"));
        assertEquals(0, result.getIntExtra("UPDATE_INDEX", -1));
        assertTrue(texts(rows).contains("Strawberry fruit yoghurt 150 g\n"));
    }
}
