/*
 * Robolectric tests drive the Search screen against the test server that SearchHistoryHost
 * provides. Each test starts Main or a share intent, waits for the result with done, then checks
 * the hit rows, the warning and empty texts, and which ArticleView the screen started. The helpers
 * opened, openedNothing and warns read Robolectric's record of started activities and the warning
 * view, so a search must settle before they are called. The cases are several hits, one hit, a
 * code without hits, a word without hits, inexact hits, a stopped server, offline search over
 * stored scans, the cbMobileData setting on mobile data, and shared text on a cold and a warm
 * start.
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

/** The Search screen: what it does with a query from Main's toolbar or a text shared from another app. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest extends SearchHistoryHost {

    /** The search as the user sees it once the "Getting data" spinner is gone. */
    static Search done(Search search) throws InterruptedException {
        settled();
        return search;
    }

    static Intent opened(Search search, boolean forResult) {
        // getNextStartedActivity takes the intent off Robolectric's queue, from the for-result
        // queue when forResult is true. The call fails unless that intent targets ArticleView. In
        // the tests below, a tapped row or a single hit starts for result, while a code without
        // hits starts a plain activity.
        Intent intent = forResult ? shadowOf(search).getNextStartedActivityForResult().intent : shadowOf(search).getNextStartedActivity();
        assertEquals(ArticleView.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Whether the screen opened no ArticleView (Main's permission request may be the newest start). */
    static boolean openedNothing(Search search) {
        // Peeking leaves the intent queued, so a later opened call still finds it. An intent
        // without a component also counts as nothing opened.
        Intent newest = shadowOf(search).peekNextStartedActivity();
        return newest == null || newest.getComponent() == null || !newest.getComponent().getClassName().equals(ArticleView.class.getName());
    }

    static boolean warns(Search search, int notice) {
        // Both conditions must hold: a hidden warning view fails even when its text matches the
        // notice.
        return search.findViewById(R.id.txtSeachWarning).getVisibility() == View.VISIBLE
                && text(search, R.id.txtSeachWarning).equals(search.getString(notice));
    }

    @Test
    public void toolbarSearchListsSeveralHitsAndARowOpensItsArticle() throws Exception {
        // A seven-digit code fragment matches four articles, so the screen lists them in the
        // server's order instead of opening one.
        Search search = done(search(launch(), "3838600"));

        ListView list = search.findViewById(R.id.seachListView);
        assertEquals(List.of(CHOCOLATE_NAME, "Lemon dishwashing liquid 500 ml", MILK_NAME,
                YOGHURT_NAME), rows(list, R.id.nameSearch));
        assertTrue(openedNothing(search));
        // Position 2 is the milk row. Its intent carries the milk barcode and that same position
        // as UPDATE_INDEX.
        tap(list, 2);
        Intent article = opened(search, true);
        assertEquals(MILK, article.getStringExtra("EAN_CODE"));
        assertEquals(2, article.getIntExtra("UPDATE_INDEX", -1));
    }

    @Test
    public void oneHitOpensItsArticleAndACodeWithoutHitsOpensTheArticleForTheCode() throws Exception {
        Main main = launch();
        Search one = done(search(main, "chocolate"));
        assertEquals(CHOCOLATE, opened(one, true).getStringExtra("EAN_CODE"));

        // A full 13-digit code with no hits still starts ArticleView for that code, as a plain
        // start, and the list shows a single unknown-product row.
        Search unknown = done(search(main, "9999999999994"));
        assertEquals("9999999999994", opened(unknown, false).getStringExtra("EAN_CODE"));
        assertEquals(List.of(unknown.getString(R.string.NoticeUnknownProduct)),
                rows(unknown.findViewById(R.id.seachListView), R.id.nameSearch));
    }

    @Test
    public void aWordWithoutHitsShowsTheEmptyTextAndInexactHitsTheirNotice() throws Exception {
        Main main = launch();
        // A word with no hits starts nothing and shows the empty text.
        Search none = done(search(main, "xyzzy"));
        assertEquals(View.VISIBLE, none.findViewById(R.id.txtEmptySearch).getVisibility());
        assertTrue(openedNothing(none));

        // A two-word query gives inexact hits: the inexact warning shows, two rows are listed and
        // the empty text is hidden.
        Search inexact = done(search(main, "dark milk"));
        assertTrue(warns(inexact, R.string.NoticeSearchInexactResults));
        assertEquals(List.of(CHOCOLATE_NAME, MILK_NAME),
                rows(inexact.findViewById(R.id.seachListView), R.id.nameSearch));
        assertEquals(View.GONE, inexact.findViewById(R.id.txtEmptySearch).getVisibility());
    }

    @Test
    public void anUnreachableServerShowsItsNoticeAndTheEmptyText() throws Exception {
        Main main = launch();
        // The server stops only after launch, so Main's start is untouched and only the search
        // request meets the stopped server.
        server.stop();
        Search search = done(search(main, "chocolate"));

        assertTrue(says(search, R.string.NoticeBadServer));
        assertEquals(View.VISIBLE, search.findViewById(R.id.txtEmptySearch).getVisibility());
    }

    @Test
    public void offlineSearchFindsTheStoredArticleWithTheOfflineNotice() throws Exception {
        Main main = launch();
        // Scanning first stores the chocolate on the device, and finishing the scan screen returns
        // to Main before the device goes offline.
        scan(main, CHOCOLATE).finish();
        offline(true);
        Search search = done(search(main, "chocolate"));

        assertEquals(CHOCOLATE, opened(search, true).getStringExtra("EAN_CODE"));
        assertTrue(warns(search, R.string.NoticeOfflineSearch));
        assertEquals(List.of(CHOCOLATE_NAME), rows(search.findViewById(R.id.seachListView), R.id.nameSearch));
        // The server counts no search request, so the hit came from the stored article.
        assertEquals(0, server.served("search"));
    }

    @Test
    public void offlineSearchMatchesAnyOfSeveralWordsAndHandlesNoHits() throws Exception {
        Main main = launch();
        scan(main, CHOCOLATE).finish();
        scan(main, YOGHURT).finish();
        offline(true);

        // Offline, matching either word is enough, and both stored articles are listed.
        Search words = done(search(main, "chocolate yoghurt"));
        assertEquals(2, rows(words.findViewById(R.id.seachListView), R.id.nameSearch).size());
        assertTrue(warns(words, R.string.NoticeOfflineSearch));

        // Offline without hits, the empty view shows the no-product text and the warning stays
        // hidden.
        Search none = done(search(main, "xyzzy"));
        assertEquals(none.getString(R.string.NoProductInformation), text(none, R.id.txtEmptySearch));
        assertEquals(View.GONE, none.findViewById(R.id.txtSeachWarning).getVisibility());

        // Offline, a full code still opens ArticleView as a plain start.
        Search code = done(search(main, "9999999999994"));
        assertEquals("9999999999994", opened(code, false).getStringExtra("EAN_CODE"));
    }

    @Test
    public void mobileDataWhileOnlyWiFiIsAllowedSearchesOffline() throws Exception {
        // cbMobileData is stored as "1" and the device is then put on mobile data. The search runs
        // offline: it shows the no-product text and sends nothing to the server.
        settings().putString("cbMobileData", "1").commit();
        Main main = launch();
        mobileData();
        Search search = done(search(main, "chocolate"));

        assertEquals(search.getString(R.string.NoProductInformation), text(search, R.id.txtEmptySearch));
        assertEquals(0, server.served("search"));
    }

    @Test
    public void textSharedFromAnotherAppIsSearchedAlsoOnAColdStart() throws Exception {
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "chocolate");
        // The plain-text share must resolve to Search through the app's declared filters.
        assertEquals(Search.class.getName(), app.getPackageManager().resolveActivity(share, 0).activityInfo.name);
        // Clearing CommonClass's settings and server address imitates a start where Main never
        // ran. The search then succeeds only if Search sets them up itself.
        CommonClass.settings = null;
        CommonClass.AppURL = null;

        Search cold = done(start(Search.class, new Intent(share).setClass(app, Search.class)));
        assertEquals(CHOCOLATE, opened(cold, true).getStringExtra("EAN_CODE"));

        // The same intent, reused with a new text, starts a second Search that lists the four hits
        // of the code fragment. The server has then served two searches in total.
        share.putExtra(Intent.EXTRA_TEXT, "3838600");
        Search warm = done(start(Search.class, share.setClass(app, Search.class)));
        assertEquals(4, rows(warm.findViewById(R.id.seachListView), R.id.nameSearch).size());
        assertEquals(2, server.served("search"));
    }
}
