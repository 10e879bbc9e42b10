package com.raldadex.ScanIt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.view.Menu;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainTest extends AppHost {

    @Test
    public void splashOpensMainWithHomeListDrawerAndScanButton() {
        Main main = launch();

        ListView list = main.findViewById(R.id.listViewMain);
        assertEquals(3, list.getAdapter().getCount());
        assertEquals(main.getString(R.string.MemberCardsShortTitle), list.getAdapter().getItem(0));
        assertEquals(main.getString(R.string.DiscountsShortTitle), list.getAdapter().getItem(1));
        assertEquals(main.getString(R.string.HistoryShortTitle), list.getAdapter().getItem(2));

        assertNotNull(main.<DrawerLayout>findViewById(R.id.drawer_layout));
        Menu drawer = main.<NavigationView>findViewById(R.id.nav_view).getMenu();
        assertTrue(drawer.findItem(R.id.nav_login).isVisible());
        assertEquals(main.getString(R.string.Login), drawer.findItem(R.id.nav_login).getTitle());
        assertFalse(drawer.findItem(R.id.nav_sent).isVisible());
        assertTrue(main.findViewById(R.id.fab).isShown());
    }
}
