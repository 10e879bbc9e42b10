/*
 * Tests the full-screen card and its control of the system brightness. showing taps a card's row
 * on Member cards and builds MemberCardsView from the intent that tap started, already set up, and
 * returns its controller so a test can drive pause, stop, restart, recreate and destroy itself.
 * oneCardAtBrightness100 sets the system to manual brightness 100 before the card opens; the
 * lifecycle tests expect 255 while the card is in front and 100 again once it leaves. Without the
 * write-settings grant the level stays at 100 and the app turns its own brightness preference off.
 */
package com.raldadex.ScanIt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.ContentResolver;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppOpsManager;

/** The full-screen card: barcode, text and holder, and the screen brightness while it shows. */
@RunWith(RobolectricTestRunner.class)
public class MemberCardsViewTest extends DiscountsMemberCardsHost {

    /**
     * Returns the card screen itself when a test needs no lifecycle steps beyond the setup.
     */
    MemberCardsView show(MemberCards cards, String title) {
        return showing(cards, title).get();
    }

    /** Taps the card's row and starts the card screen it opens, to be driven through its lifecycle. */
    ActivityController<MemberCardsView> showing(MemberCards cards, String title) {
        ListView list = cards.findViewById(R.id.memberCardsListView);
        List<String> titles = rows(list, R.id.txtMemberCardTitle);
        // The row is clicked with no view, at the index of its title among the visible rows, and
        // the intent that click starts is used to build the card screen.
        list.performItemClick(null, titles.indexOf(title), 0);
        return Robolectric.buildActivity(MemberCardsView.class, shadowOf(cards).getNextStartedActivity()).setup();
    }

    @Test
    public void catalogueAndTypedTitleCardsShowBarcodeTextAndHolder() throws Exception {
        MemberCards cards = open(launch(), R.string.MemberCardsShortTitle, MemberCards.class);
        addCard(cards, "Sever Bonus", "SEV-1001", "Ana Novak", "");
        addCard(cards, null, "GYM-4471", "Maja Kos", "Fit Gym");
        // The catalogue card's logo is written to the app's external files folder in the
        // background, so the test waits for the file before showing the card.
        File logo = new File(app.getExternalFilesDir(""), "member_card_sever.png");
        waitFor(logo::exists);

        MemberCardsView sever = show(cards, "Sever Bonus");
        assertNotNull(sever.<ImageView>findViewById(R.id.imgMemberCardViewCode).getDrawable());
        assertEquals("SEV-1001", text(sever, R.id.txtMemberCardViewCode));
        assertEquals("Ana Novak", text(sever, R.id.txtMemberCardViewHolder));
        // The catalogue card shows its logo as a bitmap background; the card with a typed title
        // has none.
        assertTrue(sever.findViewById(R.id.layoutMemberCard).getBackground() instanceof BitmapDrawable);

        MemberCardsView gym = show(cards, "Fit Gym");
        assertNotNull(gym.<ImageView>findViewById(R.id.imgMemberCardViewCode).getDrawable());
        assertEquals("GYM-4471", text(gym, R.id.txtMemberCardViewCode));
        assertEquals("Maja Kos", text(gym, R.id.txtMemberCardViewHolder));
        assertFalse(gym.findViewById(R.id.layoutMemberCard).getBackground() instanceof BitmapDrawable);
    }

    /** Opens Member cards with one card, the screen in manual brightness 100, as a device might be. */
    MemberCards oneCardAtBrightness100() {
        ContentResolver resolver = app.getContentResolver();
        // Manual mode and level 100 are set before the card opens, so 100 is the level the card
        // screen must restore.
        Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
        Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, 100);
        MemberCards cards = open(launch(), R.string.MemberCardsShortTitle, MemberCards.class);
        addCard(cards, null, "GYM-4471", "Maja Kos", "Fit Gym");
        return cards;
    }

    int brightness() throws Exception {
        return Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
    }

    @Test
    public void brightnessIsRaisedWhileTheCardShowsAndRestoredOnBack() throws Exception {
        ActivityController<MemberCardsView> controller = showing(oneCardAtBrightness100(), "Fit Gym");
        MemberCardsView view = controller.get();
        // While the card shows, both the system setting and the window's own screenBrightness read
        // 255.
        assertEquals(255, brightness());
        assertEquals(255f, view.getWindow().getAttributes().screenBrightness, 0f);

        // Back finishes the screen; the lifecycle is then run to destroy, and both the level and
        // the manual mode must be restored.
        view.onBackPressed();
        controller.pause().stop().destroy();
        assertEquals(100, brightness());
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL,
                Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE));
        assertTrue(view.isFinishing());
    }

    @Test
    public void leavingWithHomeRestoresTheLevelAndComingBackRaisesItAgain() throws Exception {
        ActivityController<MemberCardsView> view = showing(oneCardAtBrightness100(), "Fit Gym");
        // Pausing and stopping without finishing, as the Home button does, restores 100, and
        // restarting raises it to 255 again.
        view.pause().stop();
        assertEquals(100, brightness());

        view.restart().resume();
        assertEquals(255, brightness());
        // Finishing before the final pause, stop and destroy still restores the level once more.
        view.get().finish();
        view.pause().stop().destroy();
        assertEquals(100, brightness());
    }

    @Test
    public void aRecreatedCardScreenStillRestoresTheLevelFromBeforeTheCard() throws Exception {
        // The recreated screen must still restore 100, the level from before the card, not the 255
        // in effect when it was rebuilt.
        ActivityController<MemberCardsView> view = showing(oneCardAtBrightness100(), "Fit Gym").recreate();
        assertEquals(255, brightness());

        view.get().onBackPressed();
        view.pause().stop().destroy();
        assertEquals(100, brightness());
    }

    @Test
    public void withoutTheWriteSettingsGrantTheBrightnessSettingIsSwitchedOff() throws Exception {
        MemberCards cards = oneCardAtBrightness100();
        ShadowAppOpsManager appOps = shadowOf(app.getSystemService(AppOpsManager.class));
        // OP_WRITE_SETTINGS is set to MODE_ERRORED for the app's uid and package, which takes away
        // the write-settings grant.
        appOps.setMode(AppOpsManager.OP_WRITE_SETTINGS, app.getApplicationInfo().uid, app.getPackageName(), AppOpsManager.MODE_ERRORED);

        show(cards, "Fit Gym").onBackPressed();
        assertEquals(100, brightness());
        // The default passed to getBoolean is true, so the assertion passes only if
        // cbMemberCardsBrightness was actually stored as false.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("cbMemberCardsBrightness", true));
    }
}
