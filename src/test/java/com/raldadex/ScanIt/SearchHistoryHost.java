package com.raldadex.ScanIt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import java.util.List;
import java.util.function.Supplier;

import org.robolectric.shadows.ShadowDialog;

/** What the tests of Search and the history screens share: reaching the screens, their popups, sorts and delete all. */
abstract class SearchHistoryHost extends AppHost {

    /** Types the text into Main's toolbar search, submits it and opens the Search screen Main starts. */
    static Search search(Main main, String text) {
        submitSearch(main, text);
        return start(Search.class, shadowOf(main).getNextStartedActivity());
    }

    /** Opens a screen from Main's drawer, waiting until its list has loaded. */
    static <T extends Activity> T drawer(Main main, int item, Class<T> type) throws InterruptedException {
        drawer(main, item);
        T screen = start(type, shadowOf(main).getNextStartedActivity());
        settled();
        return screen;
    }

    /** Opens History from Main's list, waiting until its list has loaded. */
    static History history(Main main) throws InterruptedException {
        History screen = open(main, R.string.HistoryShortTitle, History.class);
        settled();
        return screen;
    }

    /** Waits until the newest dialog (a screen's loading spinner) is gone. */
    static void settled() throws InterruptedException {
        waitFor(() -> ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
    }

    /** Taps a row's "⋮" and the popup entry with this title. */
    static void popup(ListView list, int row, int menu, String title) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        popup(list.getChildAt(row), menu, title);
    }

    /** Picks a sort in the screen's options menu and reads the rows once the list has reloaded. */
    static List<String> sortedBy(Activity screen, int item, Supplier<List<String>> rows) throws InterruptedException {
        menu(screen, item);
        settled();
        return rows.get();
    }

    /** Delete all in the options menu, confirmed, empties the list; asked again, it says the list is empty. */
    static void deleteAll(Activity screen, int item, int empty) throws InterruptedException {
        menu(screen, item);
        confirm();
        settled();
        assertEquals(View.VISIBLE, screen.findViewById(empty).getVisibility());
        menu(screen, item);
        assertTrue(says(screen, R.string.NoticeNoArticlesInList));
    }

    /** Taps a list row. */
    static void tap(ListView list, int row) {
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
    }
}
