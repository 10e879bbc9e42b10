/*
 * Checks Main and what it starts: the home list rows before and after login, the navigation
 * drawer, the scan button, the toolbar search, and the bundled databases on first run and after an
 * upgrade. Most tests launch Main, drain its queue of started intents with clearStarted, act, and
 * then read the next intent it started; opens starts that intent's screen itself and waits with
 * settle until the app's queued background tasks have run. frames draws the decor view repeatedly
 * so the drawer's slide can finish under Robolectric. writeAheadLog changes a global setting, so
 * it is switched back off in a finally block.
 */
package com.raldadex.ScanIt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteCompatibilityWalFlags;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.provider.Settings.Global;
import android.support.design.internal.NavigationMenuItemView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainTest extends AppHost {

    @Test
    public void splashOpensMainWithHomeListDrawerAndScanButton() {
        Main main = launch();

        ListView list = main.findViewById(R.id.listViewMain);
        // Logged out, the home list has three rows in this order; after login rowsOpen expects
        // four.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals(main.getString(R.string.MemberCardsShortTitle), list.getAdapter().getItem(0));
        assertEquals(main.getString(R.string.DiscountsShortTitle), list.getAdapter().getItem(1));
        assertEquals(main.getString(R.string.HistoryShortTitle), list.getAdapter().getItem(2));

        assertNotNull(main.<DrawerLayout>findViewById(R.id.drawer_layout));
        Menu drawer = drawer(main);
        // Logged out, the login entry is visible and titled Login, while the sent-history entry is
        // hidden.
        assertTrue(drawer.findItem(R.id.nav_login).isVisible());
        assertEquals(main.getString(R.string.Login), drawer.findItem(R.id.nav_login).getTitle());
        assertFalse(drawer.findItem(R.id.nav_sent).isVisible());
        assertTrue(main.findViewById(R.id.fab).isShown());
    }

    @Test
    public void homeRowsOpenTheirScreensWithShoppingListsFirstAfterLogin() throws Exception {
        rowsOpen(launch(), MemberCards.class, Discounts.class, History.class);
        // After login the shopping lists take row 0 and move the other three rows down by one.
        rowsOpen(loggedIn(), ShoppingList.class, MemberCards.class, Discounts.class, History.class);
    }

    @Test
    public void scanButtonOpensTheArticleOrWithoutCameraShowsTheNotice() throws Exception {
        Main main = launch();
        // The flag is set before scanning and is expected to be false afterwards, so scanning from
        // Main's button resets it.
        CommonClass.decodeAlsoQRCodes = true;
        ArticleView article = scan(main, YOGHURT);

        assertFalse(CommonClass.decodeAlsoQRCodes);
        assertEquals(YOGHURT, article.getIntent().getStringExtra("EAN_CODE"));
        assertTrue(shows(article.getWindow().getDecorView(), YOGHURT_NAME));

        // With the camera permission denied, the scan button starts nothing and shows the
        // no-permissions notice; clearStarted first drops the intents left from the earlier scan,
        // so the null check sees only this tap.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        clearStarted(main);
        tap(main.findViewById(R.id.fab));
        assertNull(shadowOf(main).getNextStartedActivity());
        assertTrue(says(main, R.string.NoticeNoPermissions));
    }

    @Test
    public void toolbarSearchStartsSearchAndTheIconRefillsTheLastQuery() {
        Main main = launch();
        clearStarted(main);
        submitSearch(main, "milk");

        // The search starts Search with ACTION_SEARCH and the typed text in the "query" extra.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(Search.class.getName(), intent.getComponent().getClassName());
        assertEquals(Intent.ACTION_SEARCH, intent.getAction());
        assertEquals("milk", intent.getStringExtra("query"));

        // A fresh Main finds the last query back in its search field, and filling it in starts no
        // activity.
        Main again = launch();
        clearStarted(again);
        assertEquals("milk", search(again).getText().toString());
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    @Test
    public void drawerOffersLoginAndSettingsClosesOnBackAndOpensTheUserScreensAfterLogin() throws Exception {
        Main main = launch();
        Menu menu = drawer(main);
        // Logged out, an item must be visible if and only if it is login or settings; each item's
        // title is the assertion message, so a failure names the item.
        for (int i = 0; i < menu.size(); i++)
            assertEquals(menu.getItem(i).getTitle().toString(), menu.getItem(i).getItemId() == R.id.nav_login
                    || menu.getItem(i).getItemId() == R.id.nav_settings, menu.getItem(i).isVisible());
        clearStarted(main);
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        // The toolbar's navigation button opens the drawer, and back closes it without finishing
        // Main; each change is awaited with frames because the drawer slides.
        View navigation = navigation(main.findViewById(R.id.toolbar));
        navigation.performClick();
        frames(main, () -> drawer.isDrawerOpen(GravityCompat.START));
        main.onBackPressed();
        frames(main, () -> !drawer.isDrawerVisible(GravityCompat.START));
        assertFalse(main.isFinishing());
        navigation.performClick();
        frames(main, () -> drawer.isDrawerOpen(GravityCompat.START));
        // The settings row is found among the drawer's item views and tapped; the drawer has to
        // close before Settings is started.
        find(main.findViewById(R.id.nav_view), NavigationMenuItemView.class,
                row -> row.getItemData().getItemId() == R.id.nav_settings).performClick();
        frames(main, () -> !drawer.isDrawerVisible(GravityCompat.START));
        assertEquals(Settings.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        Main user = loggedIn();
        // items and screens are paired by index: each drawer entry must start the screen at the
        // same index.
        int[] items = {R.id.nav_sent, R.id.nav_ignored, R.id.nav_received_prices, R.id.nav_new_articles};
        Class<?>[] screens = {HistorySent.class, Ignored.class, LastPrices.class, LastArticles.class};
        for (int i = 0; i < items.length; i++) {
            drawer(user, items[i]);
            opens(user, screens[i]);
        }
    }

    @Test
    public void firstRunAndUpdateReadTheBundledDatabasesWhereSqliteKeepsAWriteAheadLog() {
        // The write-ahead log is turned on before the first launch, so the bundled files are read
        // while SQLite keeps one; finally turns it off again for the other tests.
        writeAheadLog(true);
        try {
            launch();
            assertBundled();
            // The files an older version left: one version lower, each without a table it lacked.
            SQLiteDatabase user = new DatabaseUserClass(app).getWritableDatabase();
            // Dropping a table and lowering the stored version by one makes the next launch meet
            // older files, and assertBundled then needs the table back and each version equal to
            // its helper's DATABASE_VERSION.
            user.execSQL("DROP TABLE user_comment");
            user.setVersion(DatabaseUserClass.DATABASE_VERSION - 1);
            user.close();
            SQLiteDatabase system = new DatabaseSystemClass(app).getWritableDatabase();
            system.execSQL("DROP TABLE member_cards");
            system.setVersion(DatabaseSystemClass.DATABASE_VERSION - 1);
            system.close();
            launch();
            assertBundled();
        } finally {
            writeAheadLog(false);
        }
    }

    /** Both databases hold the bundled tables and carry their helpers' versions. */
    void assertBundled() {
        // queryNumEntries counts the rows with SELECT COUNT(*), which throws if the table is
        // missing; user_comment must exist and be empty, while member_cards must hold the bundled
        // rows.
        SQLiteDatabase user = new DatabaseUserClass(app).getReadableDatabase();
        assertEquals(DatabaseUserClass.DATABASE_VERSION, user.getVersion());
        assertEquals(0, DatabaseUtils.queryNumEntries(user, "user_comment"));
        user.close();
        SQLiteDatabase system = new DatabaseSystemClass(app).getReadableDatabase();
        assertEquals(DatabaseSystemClass.DATABASE_VERSION, system.getVersion());
        assertTrue(DatabaseUtils.queryNumEntries(system, "member_cards") > 0);
        system.close();
        // The store with id 1 must be readable through the helper's own query, not only through
        // raw counts.
        assertEquals("Center Market", new DatabaseSystemClass(app).GetStoreNameByID(1));
    }

    /** Turns on or off the write-ahead log that SQLite keeps by default on Android 9 and 10. */
    void writeAheadLog(boolean on) {
        // Writes the global setting that SQLiteCompatibilityWalFlags reads, then calls its static
        // reset through reflection so the next database open reads the new value instead of the
        // earlier state.
        Global.putString(app.getContentResolver(), "sqlite_compatibility_wal_flags", "legacy_compatibility_wal_enabled=" + on);
        ReflectionHelpers.callStaticMethod(SQLiteCompatibilityWalFlags.class, "reset");
    }

    /** Taps each home row in turn and opens the screen it starts. */
    static void rowsOpen(Main main, Class<?>... screens) throws InterruptedException {
        ListView list = main.findViewById(R.id.listViewMain);
        // The row count must equal the number of expected screens, so a missing or extra row fails
        // before any row is tapped.
        assertEquals(screens.length, list.getAdapter().getCount());
        clearStarted(main);
        for (int i = 0; i < screens.length; i++) {
            // Row i is clicked with its child view and item id, and opens checks what it started
            // before the next row is tapped.
            list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
            opens(main, screens[i]);
        }
    }

    /** The screen the activity started last is of this type; it is opened and its loading awaited. */
    static void opens(Activity from, Class<?> screen) throws InterruptedException {
        // getNextStartedActivity removes the intent it returns, so each call sees the next one;
        // the intent is then used to start its screen so that screen's own loading runs and can be
        // awaited.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        Activity opened = start(screen.asSubclass(Activity.class), intent);
        settle();
        assertFalse(opened.isFinishing());
    }

    /** The toolbar's navigation button (the drawer's, or Settings' back arrow). */
    static View navigation(View root) {
        // The first Toolbar under root keeps its navigation button in the private field
        // mNavButtonView, which is read through reflection.
        return ReflectionHelpers.getField(find(root, Toolbar.class, toolbar -> true), "mNavButtonView");
    }

    /** Lets frames pass, drawing the screen, until the condition holds (the drawer's slide). */
    static void frames(Activity activity, BooleanSupplier condition) {
        View decor = activity.getWindow().getDecorView();
        // The bitmap matches the decor view's size and serves as the canvas for every draw; up to
        // 100 rounds of idle(16) and a draw run while the condition is false, and if it is still
        // false after that the assertion fails with "still sliding".
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            idle(16);
            decor.draw(new Canvas(bitmap));
        }
        assertTrue("still sliding", condition.getAsBoolean());
    }

    /**
     * Pops started intents until none is left, so the next getNextStartedActivity returns only
     * what the following action starts.
     */
    static void clearStarted(Activity activity) {
        while (shadowOf(activity).getNextStartedActivity() != null) ;
    }

    /** Waits until the background tasks queued so far (the app's AsyncTasks run one after another) have ended. */
    static void settle() throws InterruptedException {
        // An empty AsyncTask is queued behind the others; execute uses AsyncTask's default serial
        // executor, so once this one is FINISHED every task queued before it has ended.
        android.os.AsyncTask<Void, Void, Void> last = new android.os.AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... nothing) {
                return null;
            }
        };
        last.execute();
        waitFor(() -> last.getStatus() == android.os.AsyncTask.Status.FINISHED);
    }
}
