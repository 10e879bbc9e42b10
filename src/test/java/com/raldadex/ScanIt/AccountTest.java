package com.raldadex.ScanIt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.design.widget.NavigationView;
import android.view.Menu;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import scanitserver.ScanItServer;

/** Log in and out from the drawer, and the server address switch in Settings. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest extends AppHost {

    @Test
    public void loginShowsTheUserAndTheLoggedInParts() throws Exception {
        // loggedIn hands back the Main started after the first one finished, which is the one that
        // shows the logged-in state.
        Main main = loggedIn();

        assertFalse(token().isEmpty());
        NavigationView nav = main.findViewById(R.id.nav_view);
        assertEquals("demo", nav.getHeaderView(0).<TextView>findViewById(R.id.userTitle).getText().toString());
        Menu drawer = nav.getMenu();
        assertEquals(main.getString(R.string.Logout), drawer.findItem(R.id.nav_login).getTitle());
        for (int item : new int[] {R.id.nav_sent, R.id.nav_new_articles, R.id.nav_received_prices, R.id.nav_ignored})
            assertTrue(drawer.findItem(item).isVisible());
        ListView list = main.findViewById(R.id.listViewMain);
        // Once logged in, the home list holds four rows, with the shopping lists first.
        assertEquals(4, list.getAdapter().getCount());
        assertEquals(main.getString(R.string.ShoppingListShortTitle), list.getAdapter().getItem(0));
    }

    @Test
    public void wrongPasswordShowsLoginFailedAndStoresNothing() throws Exception {
        Login login = logIn(launch(), "demo", "wrong");

        assertFalse(login.isFinishing());
        assertTrue(says(login, R.string.NoticeLoginFailed));
        // A failed login writes neither a token nor the user name.
        assertEquals("", token());
        assertEquals("", user().getString("settingsUserName", ""));
    }

    @Test
    public void logoutDropsTheTokenOnBothSides() throws Exception {
        Main main = loggedIn();
        String token = token();

        drawer(main, R.id.nav_login);
        // Logout ends Main only after background work, so the looper is run until it finishes.
        waitFor(main::isFinishing);

        assertEquals("", token());
        Main again = start(Main.class, shadowOf(main).getNextStartedActivity());
        assertEquals(again.getString(R.string.Login),
                drawer(again).findItem(R.id.nav_login).getTitle());
        // The old token, sent as another device would send it, is refused, so the server dropped
        // it too.
        assertEquals("Unauthorized", post("last_articles=1&version=1&sn=x&b=x&c=x&auth=" + token));
    }

    @Test
    public void alternativeServerSettingSwitchesTheAddress() throws Exception {
        ScanItServer alternative = seededServer();
        try {
            settings().putString("txtServerURLAlternative", address(alternative.port())).commit();
            Main main = launch();
            ActivityController<Settings> settings = Robolectric.buildActivity(Settings.class).setup();
            // The box is ticked while Settings is open and Settings is then closed; the next line
            // expects AppURL to follow it.
            settings().putBoolean("cbAlternativeServer", true).commit();
            settings.pause().stop().destroy();

            assertEquals(address(alternative.port()) + "api", CommonClass.AppURL);
            assertTrue(logIn(main, "demo", "demo123").isFinishing());
            // The login count on each server shows the request went only to the alternative.
            assertEquals(1, alternative.served("login"));
            assertEquals(0, server.served("login"));
        } finally {
            // AppHost's @After stops only its own server, so this one is stopped here even when an
            // assertion fails.
            alternative.stop();
        }
    }
}
