package com.raldadex.ScanIt;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.database.Cursor;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** What the shopping-list tests share: the Lists screen opened from Main, lists and articles added as a user adds them. */
abstract class ShoppingHost extends AppHost {

    /** Selects the entry in the newest dialog's spinner and presses its positive button. */
    static void choose(String entry) {
        Spinner spinner = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.cbAllList);
        select(spinner, entry);
        confirm();
    }

    /** Selects the entry of the spinner. */
    static void select(Spinner spinner, String entry) {
        for (int i = 0; i < spinner.getCount(); i++)
            if (entry.equals(spinner.getItemAtPosition(i))) spinner.setSelection(i);
    }

    /** Scans the code and taps ArticleView's add-to-list button, choosing the list when several are offered. */
    static void addArticle(Main main, String code, String list) throws InterruptedException {
        ArticleView article = scan(main, code);
        Dialog before = ShadowDialog.getLatestDialog();
        ReflectionHelpers.<View>getField(ReflectionHelpers.getField(article, "fragmentPrice"), "fabAddToList").performClick();
        if (ShadowDialog.getLatestDialog() != before) {
            select(dialog().findViewById(R.id.cbAllList), list);
            confirm();
        }
    }

    /** Imports the lists of the JSON text from the Lists screen's menu, as a user who put the file there. */
    static void importLists(ShoppingList lists, String json) throws Exception {
        writeImport("seznami", json);
        try {
            menu(lists, R.id.ShoppingListImport);
            waitFor(() -> notice(lists, R.string.NoticeImportSuccessfulShoppingList));
        } finally {
            importFile("seznami").delete();
        }
    }

    /** Opens the list by tapping its row. */
    static ShoppingArticles openList(ShoppingList lists, String name) {
        ListView view = lists.findViewById(R.id.shoppingListView);
        List<String> rows = rows(view);
        for (int i = 0; i < rows.size(); i++)
            if (rows.get(i).equals(name) || rows.get(i).startsWith(name + " (")) view.performItemClick(null, i, 0);
        return start(ShoppingArticles.class, shadowOf(lists).getNextStartedActivityForResult().intent);
    }

    /** Taps the "⋮" of the row at the position and the popup's entry. */
    static void popup(ListView list, int position, int menu, int entry) {
        idle(50);
        popup(list.getChildAt(position - list.getFirstVisiblePosition()), menu, list.getContext().getString(entry));
    }

    /** Swipes across the row at the position with the touch events a finger makes. */
    static void swipe(ListView list, int position) {
        idle(50);
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        float y = row.getTop() + row.getHeight() / 2f;
        long time = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 10, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_MOVE, list.getWidth() / 2f, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_UP, list.getWidth() - 10, y, 0));
        idle(500);
    }

    /** The texts each row of the list shows, joined by " | ". */
    static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            StringBuilder text = new StringBuilder();
            texts(list.getAdapter().getView(i, null, list), text);
            rows.add(text.toString());
        }
        return rows;
    }

    private static void texts(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            text.append(text.length() > 0 ? " | " : "").append(((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), text);
    }

    /** Whether a snackbar on the screen shows the string. */
    static boolean notice(Activity screen, int string) {
        return notice(screen.getWindow().getDecorView(), screen.getString(string));
    }

    static boolean notice(View view, String text) {
        return find(view, TextView.class, shown -> shown.getId() == R.id.snackbar_text && shown.getText().toString().contains(text)) != null;
    }

    /** The first column of the rows the query on the user database returns, joined by ",". */
    String query(String sql, String... args) {
        DatabaseUserClass user = new DatabaseUserClass(app);
        StringBuilder result = new StringBuilder();
        try (Cursor cursor = user.getReadableDatabase().rawQuery(sql, args)) {
            while (cursor.moveToNext()) result.append(result.length() > 0 ? "," : "").append(cursor.getString(0));
        }
        user.close();
        return result.toString();
    }
}
