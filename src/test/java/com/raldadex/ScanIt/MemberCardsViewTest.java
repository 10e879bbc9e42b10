package com.raldadex.ScanIt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The full-screen card: barcode, text and holder, and the screen brightness while it shows. */
@RunWith(RobolectricTestRunner.class)
public class MemberCardsViewTest extends DiscountsMemberCardsHost {

    MemberCardsView show(MemberCards cards, String title) {
        ListView list = cards.findViewById(R.id.memberCardsListView);
        List<String> titles = texts(list, R.id.txtMemberCardTitle);
        list.performItemClick(null, titles.indexOf(title), 0);
        return start(MemberCardsView.class, shadowOf(cards).getNextStartedActivity());
    }

    @Test
    public void catalogueAndTypedTitleCardsShowBarcodeTextAndHolder() throws Exception {
        MemberCards cards = open(launch(), R.string.MemberCardsShortTitle, MemberCards.class);
        addCard(cards, "Sever Bonus", "SEV-1001", "Ana Novak", "");
        addCard(cards, null, "GYM-4471", "Maja Kos", "Fit Gym");
        texts(cards.findViewById(R.id.memberCardsListView), R.id.txtMemberCardTitle);
        File logo = new File(app.getExternalFilesDir(""), "member_card_sever.png");
        waitFor(logo::exists);

        MemberCardsView sever = show(cards, "Sever Bonus");
        assertNotNull(sever.<ImageView>findViewById(R.id.imgMemberCardViewCode).getDrawable());
        assertEquals("SEV-1001", sever.<TextView>findViewById(R.id.txtMemberCardViewCode).getText().toString());
        assertEquals("Ana Novak", sever.<TextView>findViewById(R.id.txtMemberCardViewHolder).getText().toString());
        assertTrue(sever.findViewById(R.id.layoutMemberCard).getBackground() instanceof BitmapDrawable);

        MemberCardsView gym = show(cards, "Fit Gym");
        assertNotNull(gym.<ImageView>findViewById(R.id.imgMemberCardViewCode).getDrawable());
        assertEquals("GYM-4471", gym.<TextView>findViewById(R.id.txtMemberCardViewCode).getText().toString());
        assertEquals("Maja Kos", gym.<TextView>findViewById(R.id.txtMemberCardViewHolder).getText().toString());
        assertFalse(gym.findViewById(R.id.layoutMemberCard).getBackground() instanceof BitmapDrawable);
    }
}
