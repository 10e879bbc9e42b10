package com.raldadex.ScanIt;

import static org.robolectric.Shadows.shadowOf;

import android.support.v7.app.AlertDialog;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.List;

/** What the Discounts and Member cards tests share: opening their screens and adding cards. */
abstract class DiscountsMemberCardsHost extends AppHost {

    /** Opens Discounts from Main and waits until its download (if any) has ended. */
    static Discounts openDiscounts(Main main) throws InterruptedException {
        Discounts discounts = open(main, R.string.DiscountsShortTitle, Discounts.class);
        refreshed(discounts, R.id.swipeDiscounts);
        return discounts;
    }

    /** Taps the row of the store (shown as "Store (N)") in Discounts and waits until its discounts are loaded. */
    static DiscountsStore openStore(Discounts discounts, String store) throws InterruptedException {
        ListView stores = discounts.findViewById(R.id.discountsListView);
        List<String> rows = rows(stores, R.id.txtDiscountStoreName);
        for (int i = 0; i < rows.size(); i++)
            if (rows.get(i).startsWith(store + " (")) stores.performItemClick(null, i, i);
        DiscountsStore opened = start(DiscountsStore.class, shadowOf(discounts).getNextStartedActivity());
        waitFor(() -> opened.<ListView>findViewById(R.id.discountStoreListView).getAdapter() != null);
        return opened;
    }

    /** Opens the add dialog with the "+" button and picks the store (the first entry is the unknown store). */
    @SuppressWarnings("unchecked")
    static AlertDialog addDialog(MemberCards cards, String store) {
        cards.findViewById(R.id.fabAddMemberCard).performClick();
        AlertDialog dialog = dialog();
        idle();
        Spinner stores = dialog.findViewById(R.id.cbDialogMemberCardStore);
        stores.setSelection(store == null ? 0 : ((ArrayAdapter<String>) stores.getAdapter()).getPosition(store));
        idle();
        return dialog;
    }

    /** Types the fields a user fills and taps Save. */
    static void save(AlertDialog dialog, String code, String holder, String title) {
        dialog.<TextView>findViewById(R.id.txtDialogMemberCardCode).setText(code);
        dialog.<TextView>findViewById(R.id.txtDialogMemberCardHolder).setText(holder);
        dialog.<TextView>findViewById(R.id.txtDialogMemberCardTitle).setText(title);
        confirm(dialog);
    }

    /** Adds a card through the dialog: a catalogue store's card, or with store null a card with a typed title. */
    static void addCard(MemberCards cards, String store, String code, String holder, String title) {
        save(addDialog(cards, store), code, holder, title);
    }
}
