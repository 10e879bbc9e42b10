package com.raldadex.ScanIt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The drawer's Sent screen: the prices the user sent, their sorts, deleting, opening and resending them. */
@RunWith(RobolectricTestRunner.class)
public class HistorySentTest extends SearchHistoryHost {

    static final String YOGHURT = "3838600100014";

    int sent() {
        return new DatabaseUserClass(app).GetAllSentHistory(0).size();
    }

    @Test
    public void deletingOneOfTwoPricesOfAnArticleRemovesOnlyThatOne() throws Exception {
        Main main = loggedIn();
        ArticleView article = scan(main, YOGHURT);
        sendPrice(article, "Center Market", "0,69");
        waitFor(() -> sent() == 1);
        sendPrice(article, "Diskont Plus", "0,72");
        waitFor(() -> sent() == 2);

        HistorySent screen = drawer(main, R.id.nav_sent, HistorySent.class);
        settled();
        ListView list = screen.findViewById(R.id.historySentListView);
        List<String> prices = rows(list, R.id.txtHistorySentPrice);
        popup(list, 0, R.id.imageHistorySentArticleMenu, screen.getString(R.string.menu_popup_history_sent_delete));
        confirm();

        assertTrue(shows(screen.getWindow().getDecorView(), screen.getString(R.string.NoticeHistoryRemove)));
        assertEquals(List.of(prices.get(1)), rows(list, R.id.txtHistorySentPrice));
        assertEquals(1, sent());
        assertEquals(prices.get(1).replace("€", "").replace(',', '.'), new DatabaseUserClass(app).GetAllSentHistory(0).get(0).price);
    }
}
