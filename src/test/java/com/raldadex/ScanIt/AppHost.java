package com.raldadex.ScanIt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.inputmethod.EditorInfo;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.zxing.client.android.CaptureActivity;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import scanitserver.ScanItServer;

/**
 * What the tests share: the server stand-in started in-process on a free port, the address setting
 * pointed at it, the runtime permissions granted, and waiting for the app's background tasks; and the
 * taps and readings that tests of several screens make.
 */
abstract class AppHost {
    /** Articles of the seed data: barcodes and names. */
    static final String YOGHURT = "3838600100014", MILK = "3838600100021", CHOCOLATE = "3838600100038";
    static final String YOGHURT_NAME = "Strawberry fruit yoghurt 150 g", MILK_NAME = "Semi-skimmed milk 1.5% 1 l",
            CHOCOLATE_NAME = "Dark chocolate 70% 100 g";

    ScanItServer server;
    Application app;
    NetworkInfo network;

    @Before
    public void startServer() throws Exception {
        server = seededServer();
        app = RuntimeEnvironment.getApplication();
        settings().putString("txtServerURL", address(server.port())).commit();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Each test gets a new data folder, but the database helpers keep the folder they first
        // saw in a static; point them at this test's folder.
        String databases = app.getFilesDir().getParent() + "/databases/";
        ReflectionHelpers.setStaticField(DatabaseSystemClass.class, "DB_PATH", databases);
        ReflectionHelpers.setStaticField(DatabaseUserClass.class, "DB_PATH", databases);
        CommonClass.isLogin = false;
    }

    /** Starts a server stand-in with the seed data on a free port. */
    static ScanItServer seededServer() throws IOException {
        return ScanItServer.start(0, Paths.get("stubs/server/seed.json"));
    }

    /** The server address setting that points at a port of this machine. */
    static String address(int port) {
        return "http://localhost:" + port + "/";
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** The app's own settings (the user's token, list sorts, update times). */
    SharedPreferences user() {
        return app.getSharedPreferences("settingsUserCustom", 0);
    }

    /** An editor of the settings the Settings screen shows. */
    SharedPreferences.Editor settings() {
        return PreferenceManager.getDefaultSharedPreferences(app).edit();
    }

    /** Changes the user database as time passing or another part of the app would. */
    void change(String sql, Object... values) {
        DatabaseUserClass user = new DatabaseUserClass(app);
        user.getWritableDatabase().execSQL(sql, values);
        user.close();
    }

    /** The text the view with this id shows. */
    static String text(Activity screen, int id) {
        return screen.<TextView>findViewById(id).getText().toString();
    }

    /** The file an import of this kind reads: uvoz_<name>.json in the app's folder. */
    static File importFile(String name) {
        return new File(CommonClass.externalStorage + "/PreveriCeno/uvoz_" + name + ".json");
    }

    /** Puts the import file of this kind on the device, as a user does. */
    static void writeImport(String name, String json) throws IOException {
        importFile(name).getParentFile().mkdirs();
        Files.writeString(importFile(name).toPath(), json);
    }

    /** Waits for the notice of a finished export and returns the path of the file it names. */
    static String exported() throws InterruptedException {
        String notice = RuntimeEnvironment.getApplication().getString(R.string.NoticeExported);
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(notice));
        return ShadowToast.getTextOfLatestToast().substring(notice.length());
    }

    /** The token the server gave the logged-in user ("" when logged out). */
    String token() {
        return user().getString("settingsUserAuthToken", "");
    }

    /** Cuts the network off (true) or brings back the one there was. */
    void offline(boolean off) {
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        if (off) network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(off ? null : network);
    }

    /** Puts the device on mobile data. */
    void mobileData() {
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Posts a form to the server stand-in, as another device does, and returns the reply. */
    String post(String form) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create(address(server.port()) + "api"))
                .POST(HttpRequest.BodyPublishers.ofString(form)).build();
        HttpResponse<String> reply = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
        assertEquals(200, reply.statusCode());
        return reply.body();
    }

    /** Runs the main looper while background tasks work, until the condition holds. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 800 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            idle();
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Launches the app as the launcher does: SplashScreen, which opens Main. */
    static Main launch() {
        return launchMain().get();
    }

    static ActivityController<Main> launchMain() {
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        return Robolectric.buildActivity(Main.class, shadowOf(splash).getNextStartedActivity()).setup();
    }

    static <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Whether a visible view under root shows the text. */
    static boolean shows(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) return false;
        if (root instanceof TextView && ((TextView) root).getText().toString().contains(text)) return true;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
                if (shows(((ViewGroup) root).getChildAt(i), text)) return true;
        return false;
    }

    /** Whether the screen shows the notice (a snackbar or a text). */
    static boolean says(Activity screen, int notice) {
        return shows(screen.getWindow().getDecorView(), screen.getString(notice));
    }

    /** Whether the dialog shows the notice. */
    static boolean says(Dialog dialog, int notice) {
        return shows(dialog.getWindow().getDecorView(), dialog.getContext().getString(notice));
    }

    /** Types the query into Main's toolbar search and submits it. */
    static void submitSearch(Main main, String query) {
        SearchView.SearchAutoComplete box = search(main);
        box.setText(query);
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    /** Taps the toolbar's search icon and returns the search box. */
    static SearchView.SearchAutoComplete search(Main main) {
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(R.id.action_search, 0);
        return toolbar.getMenu().findItem(R.id.action_search).getActionView().findViewById(android.support.v7.appcompat.R.id.search_src_text);
    }

    /** The menu of Main's drawer. */
    static Menu drawer(Main main) {
        return main.<NavigationView>findViewById(R.id.nav_view).getMenu();
    }

    /** Taps the entry of Main's drawer. */
    static void drawer(Main main, int item) {
        drawer(main).performIdentifierAction(item, 0);
    }

    /** Opens Login from Main's drawer and sends the user and password typed there. */
    static Login logIn(Main main, String name, String password) throws InterruptedException {
        drawer(main, R.id.nav_login);
        Login login = start(Login.class, shadowOf(main).getNextStartedActivity());
        login.<TextView>findViewById(R.id.txtLoginUser).setText(name);
        login.<TextView>findViewById(R.id.txtLoginPassword).setText(password);
        login.findViewById(R.id.btnLogin).performClick();
        waitFor(() -> login.isFinishing() || says(login, R.string.NoticeLoginFailed));
        return login;
    }

    /** Launches the app and logs in as the seed user; Main restarts when it is shown again. */
    static Main loggedIn() throws InterruptedException {
        return loggedIn("demo", "demo123");
    }

    /** Launches the app and logs in as this user of the server stand-in; Main restarts when it is shown again. */
    static Main loggedIn(String name, String password) throws InterruptedException {
        ActivityController<Main> first = launchMain();
        assertTrue(logIn(first.get(), name, password).isFinishing());
        first.pause().resume();
        assertTrue(first.get().isFinishing());
        return start(Main.class, shadowOf(first.get()).getNextStartedActivity());
    }

    /** Taps the row of Main's list with this title and starts the screen it opens. */
    static <T extends Activity> T open(Main main, int title, Class<T> type) {
        ListView list = main.findViewById(R.id.listViewMain);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (main.getString(title).equals(list.getAdapter().getItem(i)))
                list.performItemClick(null, i, i);
        return start(type, shadowOf(main).getNextStartedActivity());
    }

    /** Opens the Shopping lists screen from Main's home list (there once logged in). */
    static ShoppingList openLists(Main main) {
        return open(main, R.string.ShoppingListShortTitle, ShoppingList.class);
    }

    /** Taps the Shopping lists screen's add button, types the name into the dialog and confirms it. */
    static void addList(ShoppingList lists, String name) {
        lists.findViewById(R.id.fabAddShopping).performClick();
        ShadowDialog.getLatestDialog().<EditText>findViewById(R.id.txtEdit).setText(name);
        confirm();
    }

    /** Scans a code as a user does (Main's scan button, the code typed into the scanner stand-in); the intent it opens ArticleView with. */
    static Intent scanner(Main main, String code) {
        main.findViewById(R.id.fab).performClick();
        CaptureActivity capture = start(CaptureActivity.class, shadowOf(main).getNextStartedActivityForResult().intent);
        capture.<EditText>findViewById(R.id.captureCode).setText(code);
        capture.findViewById(R.id.captureButton).performClick();
        return shadowOf(capture).getNextStartedActivity();
    }

    /** Scans a code as a user does and waits until ArticleView loaded the article. */
    static ArticleView scan(Main main, String code) throws InterruptedException {
        return open(scanner(main, code));
    }

    /** Starts ArticleView with the intent another screen made, and waits until the article loaded. */
    static ArticleView open(Intent intent) throws InterruptedException {
        ArticleView article = start(ArticleView.class, intent);
        waitFor(() -> ReflectionHelpers.<Boolean>getField(article, "articleLoaded"));
        return article;
    }

    /** The barcode of the ArticleView the screen started for a result. */
    static String openedBarcode(Activity screen) {
        return shadowOf(screen).getNextStartedActivityForResult().intent.getStringExtra("EAN_CODE");
    }

    /** The ArticleView the screen started for a result, loaded. */
    static ArticleView opened(Activity opener) throws InterruptedException {
        return open(shadowOf(opener).getNextStartedActivityForResult().intent);
    }

    /**
     * Pulls the screen's list down, as a swipe does, and waits until the refresh has ended. Robolectric never
     * ends the spinner's animation, so the SwipeRefreshLayout's own listener is called.
     */
    static void pull(Activity screen, int swipe) throws InterruptedException {
        SwipeRefreshLayout layout = screen.findViewById(swipe);
        layout.setRefreshing(true);
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(layout, "mListener").onRefresh();
        idle();
        refreshed(screen, swipe);
    }

    /** Waits until the screen's pull-to-refresh spinner has stopped. */
    static void refreshed(Activity screen, int swipe) throws InterruptedException {
        waitFor(() -> !screen.<SwipeRefreshLayout>findViewById(swipe).isRefreshing());
    }

    /** The text each row of the list shows in the view with this id. */
    static List<String> rows(ListView list, int text) {
        List<String> shown = new ArrayList<>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
            shown.add(list.getAdapter().getView(i, null, list).<TextView>findViewById(text).getText().toString());
        return shown;
    }

    /** Comes back from the opened screen as the back button does, handing its result to the opener. */
    static void back(Activity opener, Activity opened) {
        opened.onBackPressed();
        returned(opener, opened);
    }

    /** Hands the result the opened screen set to the screen that started it. */
    static void returned(Activity opener, Activity opened) {
        shadowOf(opener).receiveResult(opened.getIntent(), shadowOf(opened).getResultCode(), shadowOf(opened).getResultIntent());
    }

    /** The newest dialog, a support library AlertDialog. */
    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Presses a button of the dialog, a support library or an android.app AlertDialog. */
    static void press(Dialog dialog, int button) {
        tap(dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(button) : ((android.app.AlertDialog) dialog).getButton(button));
    }

    /** Confirms the dialog with its positive button. */
    static void confirm(Dialog dialog) {
        press(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    /** Confirms the newest dialog with its positive button. */
    static void confirm() {
        confirm(ShadowDialog.getLatestDialog());
    }

    /** Taps the add-price button of the article's prices tab; returns its dialog. */
    static AlertDialog priceDialog(ArticleView article) {
        article.findViewById(R.id.fabAddPrice).performClick();
        return dialog();
    }

    /** Fills the price dialog (the name only where it is asked for) and taps Send. */
    @SuppressWarnings("unchecked")
    static void sendPrice(AlertDialog dialog, String name, String price, String store) {
        if (name != null) dialog.<EditText>findViewById(R.id.txtProductNameDialog).setText(name);
        dialog.<EditText>findViewById(R.id.txtPriceDialog).setText(price);
        Spinner stores = dialog.findViewById(R.id.cbStoreDialog);
        stores.setSelection(((ArrayAdapter<String>) stores.getAdapter()).getPosition(store));
        confirm(dialog);
    }

    /** Taps an entry of the screen's own options menu. */
    static void menu(Activity screen, int item) {
        shadowOf(screen).clickMenuItem(item);
        idle();
    }

    /** Taps the view and lets the main looper run what the tap posted. */
    static void tap(View view) {
        view.performClick();
        idle();
    }

    /** Runs what is due on the main looper. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main looper's clock run on for the milliseconds (animations, layout passes). */
    static void idle(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Taps the row's "⋮" view and the entry with this title in the popup menu it opens. */
    static void popup(View row, int menu, String entry) {
        row.findViewById(menu).performClick();
        clickPopupItem(entry);
    }

    /** Taps the entry with this title in the newest popup menu shown (a row's "⋮" menu). */
    static void clickPopupItem(String title) {
        List<View> roots = ReflectionHelpers.getField(ReflectionHelpers.callStaticMethod(
                android.view.WindowManagerGlobal.class, "getInstance"), "mViews");
        for (int r = roots.size() - 1; r >= 0; r--) {
            ListView list = find(roots.get(r), ListView.class, menu -> menu.getAdapter() != null
                    && menu.getAdapter().getCount() > 0 && menu.getAdapter().getItem(0) instanceof MenuItem);
            if (list == null) continue;
            ListAdapter adapter = list.getAdapter();
            for (int i = 0; i < adapter.getCount(); i++)
                if (title.contentEquals(((MenuItem) adapter.getItem(i)).getTitle())) {
                    list.performItemClick(null, i, adapter.getItemId(i));
                    idle();
                    return;
                }
        }
        fail("no popup entry " + title);
    }

    /** The first view under root of this type for which the test holds. */
    static <T extends View> T find(View root, Class<T> type, Predicate<T> which) {
        if (type.isInstance(root) && which.test(type.cast(root))) return type.cast(root);
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type, which);
                if (found != null) return found;
            }
        return null;
    }
}
