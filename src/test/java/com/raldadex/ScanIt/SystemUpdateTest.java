/*
 * Checks that the update Main runs at start merges the stores and member cards the server sends
 * into the system database, and that it asks the server only once per day. The first launch waits
 * until the user preference systemLastUpdated is set. The second launch sleeps so a request would
 * have time to arrive, then checks that the server's count of system_update requests has not
 * changed.
 */
package com.raldadex.ScanIt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The silent system update that Main runs when it starts. */
@RunWith(RobolectricTestRunner.class)
public class SystemUpdateTest extends AppHost {

    @Test
    public void newAndChangedStoresAndCardsAreMergedOncePerDay() throws Exception {
        launch();
        waitFor(() -> !user().getString("systemLastUpdated", "").isEmpty());

        DatabaseSystemClass system = new DatabaseSystemClass(app);
        assertEquals(8, system.GetLastStoreID());
        assertEquals(6, system.GetLastMemberCardID());
        SQLiteDatabase db = system.getReadableDatabase();
        try (Cursor c = db.rawQuery("SELECT name FROM store WHERE id = ?", new String[] {"4"})) {
            c.moveToFirst();
            assertEquals("Trgovina Jug Express", c.getString(0));
        }
        try (Cursor c = db.rawQuery("SELECT name, card_type_id, country_id FROM member_cards WHERE id = ?", new String[] {"6"})) {
            c.moveToFirst();
            assertEquals("Market Zahod Točke", c.getString(0));
            assertEquals(5, c.getInt(1));
            assertEquals(204, c.getInt(2));
        }
        system.close();
        // The server counts each form key it dispatched, so exactly one update request was
        // answered.
        assertEquals(1, server.served("system_update"));

        launch();
        Thread.sleep(300);
        assertEquals(1, server.served("system_update"));
        assertFalse(user().getString("systemLastUpdated", "").isEmpty());
    }
}
