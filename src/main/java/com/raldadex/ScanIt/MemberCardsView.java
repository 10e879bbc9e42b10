/*
 * Opens on a MEMBER_ID extra, loads that card from the user database and the card catalogue map
 * from the system database, then shows the code text, holder name, a generated barcode and, if
 * stored, a background image. Brightness handling runs through onCreate, onRestart, onStop and
 * setBrightness, which share lastKnownBrightness and automaticBrightnessEnabled: onCreate and
 * onRestart raise the screen to 255 while setBrightness records the previous state, and onStop
 * writes that recorded state back. The cbMemberCardsBrightness preference gates all of it, and is
 * saved as false when write-settings permission is missing.
 */
package com.raldadex.ScanIt;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.provider.Settings;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;

/**
 * Shows one member card full screen, raising screen brightness while it is shown and restoring the
 * saved level when it stops.
 */
public class MemberCardsView extends Activity {

    private ImageView imgMemberCardViewCode;
    private TextView txtMemberCardViewCode;
    private TextView txtMemberCardViewHolder;
    private LinearLayout linearLayoutMemberCard;

    /**
     * Stays -1 until setBrightness reads a manual level. If the system was in automatic mode,
     * onStop restores automatic mode and no level is written.
     */
    int lastKnownBrightness = -1;
    /**
     * Set by setBrightness when it finds automatic mode, and passed by onStop as the mode to
     * restore.
     */
    Boolean automaticBrightnessEnabled = false;

    /**
     * Overwritten in onCreate from the preference and, on M and later, by the permission check; it
     * gates every brightness write in the lifecycle callbacks.
     */
    Boolean isBrightnessEnabled = true;

    /**
     * Settings.System.canWrite exists only from API 23, which is why onCreate calls this only on M
     * and later; any exception is logged and counts as no permission.
     */
    public Boolean CheckWriteSettings() {

        Boolean retVal = false;
        try {
            if (android.provider.Settings.System.canWrite(getApplicationContext())) {
                retVal = true;
            }
        } catch (Exception exc) {
            CommonClass.LogFunction(CommonClass.LogLevelCustom.Error, exc.getStackTrace()[0].getMethodName(), exc.getMessage());
        }

        return retVal;
    }

    @Override
    public void onBackPressed() {

        MemberCardsView.this.finish();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Whenever the screen goes away (back, Home, recreation), so a new instance reads the
        // saved level again. The arguments are evaluated before setBrightness re-reads the
        // settings, so the saved values are restored, not the current 255.
        if (isBrightnessEnabled) {
            setBrightness(lastKnownBrightness, automaticBrightnessEnabled);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Shown again after onStop restored the level: raise it again, recording the level to restore.
        if (isBrightnessEnabled) {
            setBrightness(255, false);
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);

            setContentView(R.layout.member_cards_view);

            imgMemberCardViewCode = findViewById(R.id.imgMemberCardViewCode);
            txtMemberCardViewCode = findViewById(R.id.txtMemberCardViewCode);
            txtMemberCardViewHolder = findViewById(R.id.txtMemberCardViewHolder);

            linearLayoutMemberCard = findViewById(R.id.layoutMemberCard);

            this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

            // Defaults to true when the preference has never been saved.
            isBrightnessEnabled = CommonClass.settings.getBoolean("cbMemberCardsBrightness", true);

            if (isBrightnessEnabled) {

                Boolean goodToGo = true;
                int currentapiVersion = android.os.Build.VERSION.SDK_INT;

                if (isBrightnessEnabled && currentapiVersion >= android.os.Build.VERSION_CODES.M) {

                    isBrightnessEnabled = CheckWriteSettings();

                    if (!isBrightnessEnabled) {
                        goodToGo = false;

                        // Saving false turns the feature off for later openings too, so the
                        // permission check is not repeated; commit writes synchronously.
                        SharedPreferences.Editor editor = CommonClass.settings.edit();
                        editor.putBoolean("cbMemberCardsBrightness", false);
                        editor.commit();

                    }
                }

                // Without the grant nothing is written here, and because isBrightnessEnabled is
                // now false, onStop and onRestart write nothing either.
                if (goodToGo) {
                    setBrightness(255, false);
                }
            }

            if (getIntent().hasExtra("MEMBER_ID")) {

                // hasExtra already checked presence, so the 0 default applies only if the extra is
                // not an int.
                int member_id = getIntent().getIntExtra("MEMBER_ID", 0);
                getMemberCardByID(member_id);
            }
        } catch (Exception exc) {
            CommonClass.LogFunction(CommonClass.LogLevelCustom.Error, exc.getStackTrace()[0].getMethodName(), exc.getMessage());

        }
    }

    /**
     * Reads the catalogue map and closes that database before the user database is opened; the
     * user database is closed at the end, also when no card is found.
     */
    private void getMemberCardByID(int member_id) {

        DatabaseSystemClass dbsClass = new DatabaseSystemClass(getApplicationContext());
        HashMap<Integer, MemberCardStoreObject> stores = dbsClass.GetAllMemberCards();
        dbsClass.close();

        DatabaseUserClass dbuClass = new DatabaseUserClass(getApplicationContext());
        MemberCardObject memberCard = dbuClass.GetMemberCardByID(member_id);

        if (memberCard != null) {

            // For a card_code of "*" the description is both shown and encoded as the barcode,
            // with no holder text and no background image.
            if (memberCard.card_code.trim().equals("*")) {

                txtMemberCardViewCode.setText(memberCard.description);
                CommonClass.generateBarcode(memberCard.description, imgMemberCardViewCode, getApplicationContext(), memberCard.card_type_id);
            } else {

                txtMemberCardViewHolder.setText(memberCard.card_holder);
                txtMemberCardViewCode.setText(memberCard.show_text);

                // The store map is keyed by member_card_id and holds only catalogue cards (ids
                // above 1). A card with a typed title has no entry and keeps the layout's
                // background.
                MemberCardStoreObject store = stores.get(memberCard.member_card_id);
                String imageKeyName = store == null ? "" : store.key_name;

                // Images are read from the app's external files root as
                // member_card_<key_name>.png; the store check below keeps a card without a store
                // from loading the file named without a key.
                File imgFile = new File(getApplicationContext().getExternalFilesDir("").getAbsolutePath() + "/member_card_" + imageKeyName + ".png");
                if (store != null && imgFile.exists()) {
                    try {
                        // A failure while opening or decoding is logged, and the layout keeps its
                        // own background.
                        InputStream inputStream = new FileInputStream(imgFile);
                        Bitmap image = BitmapFactory.decodeStream(inputStream);
                        inputStream.close();
                        BitmapDrawable background = new BitmapDrawable(getResources(), image);
                        linearLayoutMemberCard.setBackground(background);
                    } catch (Exception exc) {
                        CommonClass.LogFunction(CommonClass.LogLevelCustom.Error, exc.getStackTrace()[0].getMethodName(), exc.getMessage());
                    }
                }

                CommonClass.generateBarcode(memberCard.card_code, imgMemberCardViewCode, getApplicationContext(), memberCard.card_type_id);
            }

            // Applied in both branches, but only when a card was found.
            txtMemberCardViewCode.setTextColor(Color.BLACK);
        }

        dbuClass.close();
    }

    /**
     * Records the current mode or level before writing, so each raise to 255 stores what to restore.
     * automaticBrightnessEnabled is only ever set, never cleared.
     */
    private void setBrightness(int brightness, Boolean automaticMode) {

        try {
            // getInt without a default throws when the setting is absent; the catch then logs it
            // and skips every write below.
            int mode = android.provider.Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE);
            if (mode == Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL) {

                // Only a manual level is recorded, so in automatic mode lastKnownBrightness keeps
                // its earlier value.
                lastKnownBrightness = android.provider.Settings.System.getInt(getContentResolver(),
                        Settings.System.SCREEN_BRIGHTNESS);
            } else {
                automaticBrightnessEnabled = true;
            }

            // Restoring automatic mode writes only the mode, leaving the stored level and this
            // window's brightness override unchanged.
            if (automaticMode) {
                android.provider.Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
            } else {
                android.provider.Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
                android.provider.Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, brightness);

                // Sets this window's brightness override from the same number written to the
                // system setting.
                WindowManager.LayoutParams lp = getWindow().getAttributes();
                lp.screenBrightness = brightness;
                getWindow().setAttributes(lp);
            }
        } catch (Exception exc) {
            CommonClass.LogFunction(CommonClass.LogLevelCustom.Error, exc.getStackTrace()[0].getMethodName(), exc.getMessage());


        }
    }

}
