/*
 * Shows the user's saved member cards from the user database as a list, and lets the user add,
 * edit, delete, scan, sort, export and import them. onCreate first loads three reference tables
 * from the system database: stores, store records keyed by id, and card types. GetResultList then
 * queries the user database in the current sort order and binds MemberCardListAdapter over mItems.
 * The add/edit dialog fills its two spinners from those tables and stores its widgets in activity
 * fields, so onActivityResult can write a scanned code into them. Menu handlers persist the sort
 * mode in preferences, and import runs in ImportFileAsync before reloading the list.
 */
package com.raldadex.ScanIt;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.view.menu.MenuPopupHelper;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.zxing.client.android.CaptureActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MemberCards extends AppCompatActivity {

    /**
     * Preference key for the sort mode, which is stored as a string from "0" to "3" and parsed
     * back to an int in onCreate.
     */
    private static final String listSort = "listMemberCardsSort";
    /**
     * Set to the card title when the edit dialog opens and cleared by the first store-spinner
     * callback, so that callback keeps the loaded title instead of blanking it; empty means
     * nothing is pending.
     */
    private static String selectedCardTitle = "";
    /**
     * Card type of the card being edited, used once by the store-spinner callback and then reset;
     * -1 means no pending type and lets the store's own default type apply.
     */
    private static int selectedCardType = -1;

    FloatingActionButton fabAddMemberCard, btnDialogMemberScan;
    /**
     * Rows of the current list, including group header rows flagged isHeader; list positions index
     * straight into it. GetResultList replaces it on every reload, and it is null only between
     * "delete all" and the reload that follows.
     */
    protected ArrayList<MemberCardObject> mItems = null;
    ListView listView;
    View mainView;
    private Spinner cbDialogCardStores, cbDialogCardCodeType;
    private TextView txtEmptyMemberCards;
    /**
     * Reused by both spinner loaders, which each build and assign a fresh adapter; after a call it
     * refers to whichever spinner was filled last.
     */
    private ArrayAdapter<String> dataAdapter;
    /**
     * Stores in database order; a store spinner position p above 0 corresponds to element p-1. It
     * stays null if loadSystemDB fails, and name/id lookups then throw inside their own try and
     * return their defaults.
     */
    private ArrayList<MemberCardStoreObject> dbMemberCardStores = null;
    /**
     * Keyed by member_card_id; the row adapter reads key_name from it to build the card image file
     * name.
     */
    private HashMap<Integer, MemberCardStoreObject> dbMemberCards = null;
    private HashMap<Integer, String> dbCardTypes = null;
    private EditText txtDialogCardCode, txtDialogCardHolder, txtDialogCardTitle, txtDialogCardDescription, txtDialogCardShowText;
    /**
     * Sort mode passed to GetAllMemberCards and matched to menu items: 0 title, 1 title/holder, 2
     * date, 3 frequency. Mode 3 also makes opening a card reload the list, and mode 1 puts
     * card_holder on header rows.
     */
    private int sorting = 0;

    /**
     * Writes only when write-storage permission is already granted and shows a notice otherwise,
     * without requesting the permission. Cards are read fresh from the database in order 0 rather
     * than taken from mItems, then mapped to MemberCardJSONObject and written asynchronously.
     */
    private void exportMemberCards() {

        int permissionCheck = ActivityCompat.checkSelfPermission(this.getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {

            // The current date-time in the file-save format is part of the name, so exports made
            // at different times get different files.
            String fileDir = CommonClass.externalStorage + "/PreveriCeno/izvoz_kartice-" + CommonClass.getCurrentDateTime(CommonClass.DateTimeFormat.FileSaveFormat) + ".json";

            Gson gson = new Gson();
            ArrayList<MemberCardJSONObject> objects = new ArrayList<>();
            DatabaseUserClass dbUser = new DatabaseUserClass(this.getApplicationContext());
            // The list includes header rows, which carry no card data and are skipped below.
            ArrayList<MemberCardObject> cardList = dbUser.GetAllMemberCards(0);
            dbUser.close();

            MemberCardJSONObject jsonObj;
            for (MemberCardObject obj : cardList) {

                if (obj.isHeader)
                    continue;

                jsonObj = new MemberCardJSONObject();
                jsonObj.CardCode = obj.card_code;
                jsonObj.CardHolder = obj.card_holder;
                jsonObj.CardTitle = obj.card_title;
                // MemberCardID carries the store id, which import uses together with the code for
                // its duplicate check.
                jsonObj.MemberCardID = obj.member_card_id;
                jsonObj.CardTypeID = obj.card_type_id;
                jsonObj.Description = obj.description;
                jsonObj.ShowText = obj.show_text;
                jsonObj.Frequency = obj.frequency;

                objects.add(jsonObj);
            }

            String jsonString = gson.toJson(objects);
            // Arguments are target path, file content and the message shown after writing; the
            // message ends with the path.
            new CommonClass.WriteToFileAsync(getApplicationContext()).execute(fileDir, jsonString, getString(R.string.NoticeExported) + fileDir);

        } else {
            Snackbar.make(mainView, getText(R.string.NoticeNoPermissions), Snackbar.LENGTH_LONG).setAction("Action", null).show();
        }
    }


    /**
     * Reads from one fixed file name, which differs from the timestamped export names, so an
     * export file is only picked up after it is saved under this name.
     */
    private void importMemberCards() {

        String fileDir = CommonClass.externalStorage + "/PreveriCeno/uvoz_kartice.json";
        File file = new File(fileDir);
        if (file.exists()) {
            // Reading, parsing and inserting happen off the UI thread; the list is refreshed in
            // onPostExecute.
            new ImportFileAsync().execute(file.getAbsolutePath());
        } else {
            CommonClass.showSnackbarMessage(mainView, getString(R.string.NoticeImportFileMissing) + file.getAbsolutePath(),
                    getString(R.string.button_ok),1,CommonClass.MessageSeverity.Warning);
        }
    }


    /**
     * Request code 1 is the scanner started from the dialog's scan button, so the dialog fields
     * are already bound when this runs. Other request codes and non-OK results are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        if (resultCode == Activity.RESULT_OK) {

            // Setting the code also fires the code field's TextWatcher, which copies it into the
            // show-text field as well.
            if (requestCode == 1) {
                String code;
                if (intent.hasExtra("EAN_CODE")) {
                    code = intent.getStringExtra("EAN_CODE");
                    txtDialogCardCode.setText(code);
                    txtDialogCardShowText.setText(code);
                }
                if (intent.hasExtra("CODE_FORMAT")) {
                    code = intent.getStringExtra("CODE_FORMAT");
                    // The scanner reports a format name; it is turned into a card type id and
                    // preselected in the type spinner. For example, a format mapping to id 5
                    // selects the entry named dbCardTypes.get(5).
                    loadCardTypes(CommonClass.getBarcodeFormatID(code));
                }
            }
        }
    }

    /**
     * loadSystemDB must run before the list is bound, because row rendering reads dbMemberCards and
     * dbMemberCardStores. Any exception here is logged and the rest of setup is skipped.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        try {

            super.onCreate(savedInstanceState);
            setContentView(R.layout.member_cards);

            mainView = findViewById(R.id.memberCardsViewLayout);

            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_member_cards);
            setSupportActionBar(toolbar);

            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });

            txtEmptyMemberCards = (TextView) findViewById(R.id.txtEmptyMemberCards);
            listView = (ListView) findViewById(R.id.memberCardsListView);
            // Header rows ignore clicks. For a card row, the stored frequency is incremented (-1
            // means "add one") and the viewer opens with MEMBER_ID set to the row id.
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {

                    try {
                        MemberCardObject mObject = mItems.get(position);

                        if (!mObject.isHeader) {

                            UpdateMemberCardFrequency(mObject.id, -1);

                            Intent intent = new Intent(getApplicationContext(), MemberCardsView.class);
                            intent.putExtra("MEMBER_ID", mObject.id);
                            startActivity(intent);

                            //if sorted, re-sort
                            if (sorting == 3) {
                                // In frequency order the click changes the card's position, so the
                                // list is queried again.
                                GetResultList(sorting);
                            }
                        }
                    } catch (Exception e) {
                        CommonClass.LogFunction(CommonClass.LogLevelCustom.Error, e.getStackTrace()[0].getMethodName(), e.getMessage());
                    }
                }
            });

            fabAddMemberCard = (FloatingActionButton) findViewById(R.id.fabAddMemberCard);
            fabAddMemberCard.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this.getApplicationContext(), R.color.fab_add)));
            fabAddMemberCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Id 0 puts the dialog in add mode.
                    showEditNewDialog(0);
                }
            });

            // Assigned before GetResultList so the list exists even when no rows load.
            mItems = new ArrayList<>();
            // Stored as a string; a non-numeric value throws here, and the outer catch then skips
            // the whole remaining setup, including the database load.
            sorting = Integer.valueOf(CommonClass.settingsUserCustom.getString(listSort, "0").trim());

            if (CommonClass.isFullscreen)
                this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

            // Must come before GetResultList: row rendering uses dbMemberCards and
            // dbMemberCardStores.
            loadSystemDB();
            GetResultList(sorting);

            String authToken = CommonClass.settingsUserCustom.getString("settingsUserAuthToken", "");
            String statistics = CommonClass.settings.getString("txtStatistics", "");

            // Ads are hidden when an auth token is stored or the statistics setting is exactly
            // three characters long; otherwise they are placed.
            if (authToken.length() > 0 || statistics.length() == 3) {
                CommonClass.hideAds(this.getWindow().getDecorView(), R.id.adViewMemberCards);
            } else {
                CommonClass.putAds(this.getWindow().getDecorView(), R.id.adViewMemberCards);
            }

        } catch (Exception e) {
            CommonClass.LogFunction(CommonClass.LogLevelCustom.Error, e.getStackTrace()[0].getMethodName(), e.getMessage());
        }
    }

    /**
     * Opens the system database once, fills the three lookup fields and closes it. If a call
     * throws, the field being loaded and those after it keep their previous value, null on first
     * use.
     */
    private void loadSystemDB() {

        try {

            DatabaseSystemClass dbSystem = new DatabaseSystemClass(this.getApplicationContext());
            dbMemberCardStores = dbSystem.GetAllMemberCardsStore();
            dbMemberCards = dbSystem.GetAllMemberCards();
            dbCardTypes = dbSystem.GetAllCardTypes();
            dbSystem.close();

        } catch (Exception e) {
            CommonClass.LogFunction(CommonClass.LogLevelCustom.Error, e.getStackTrace()[0].getMethodName(), e.getMessage());
        }
    }

    /**
     * A frequency of -1 or less increments the stored value, so a stored 4 becomes 5. Any other
     * value is written as is, for example 0 from the popup's reset entry.
     */
    private void UpdateMemberCardFrequency(int cardID, int frequency){

        try{
            DatabaseUserClass dbUser = new DatabaseUserClass(this.getApplicationContext());
            if (frequency <= -1) {
                frequency = dbUser.GetMemberCardFrequency(cardID);
                dbUser.UpdateMemberCardFrequency(cardID, frequency + 1);
            } else
                dbUser.UpdateMemberCardFrequency(cardID, frequency);

            dbUser.close();
        }
        catch (Exception e) {
            CommonClass.LogFunction(CommonClass.LogLevelCustom.Error, e.getStackTrace()[0].getMethodName(), e.getMessage());
        }
    }

    /**
     * Case-sensitive exact match on the store name, first hit wins. Returns -1 when nothing
     * matches or the store list is unavailable; the save handler turns -1 into store id 1.
     */
    private int getMemberCardStoreByName(String name) {

        int res = -1;
        try {

            for (MemberCardStoreObject o : dbMemberCardStores) {
                if (o.name.compareTo(name) == 0) {
                    res = o.id;
                    break;
                }
            }

        } catch (Exception e) {
            CommonClass.LogFunction(CommonClass.LogLevelCustom.Error, e.getStackTrace()[0].getMethodName(), e.getMessage());
        }
        return res;
    }

    /**
     * Gives the default card type of the named store, or 0 when no store matches; the store
     * spinner passes it to loadCardTypes.
     */
    private int getMemberCardTypeByStoreName(String name) {

        int res = 0;
        try {

            for (MemberCardStoreObject o : dbMemberCardStores) {
                if (o.name.compareTo(name) == 0) {
                    res = o.card_type_id;
                    break;
                }
            }

        } catch (Exception e) {
            CommonClass.LogFunction(CommonClass.LogLevelCustom.Error, e.getStackTrace()[0].getMethodName(), e.getMessage());
        }
        return res;
    }

    /**
     * Reverse lookup used for row titles; returns an empty string when no store has this id.
     */
    private String getMemberCardStoreByID(int memberCardID) {

        String res = "";
        try {

            for (MemberCardStoreObject o : dbMemberCardStores) {
                if (o.id == memberCardID) {
                    res = o.name;
                    break;
                }
            }
        } catch (Exception e) {
            CommonClass.LogFunction(CommonClass.LogLevelCustom.Error, e.getStackTrace()[0].getMethodName(), e.getMessage());
        }
        return res;
    }

    /**
     * Linear scan over the type map's values; returns the matching key parsed as an int, or -1 if
     * no name matches.
     */
    private int getCardTypeByName(String name) {

        int res = -1;
        try {

            Iterator iter = dbCardTypes.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry pair = (Map.Entry) iter.next();

                if (pair.getValue().toString().compareTo(name) == 0) {
                    res = Integer.parseInt(pair.getKey().toString());
                    break;
                }
            }

        } catch (Exception e) {
            CommonClass.LogFunction(CommonClass.LogLevelCustom.Error, e.getStackTrace()[0].getMethodName(), e.getMessage());
        }
        return res;
    }

    /**
     * Fills the store spinner with a placeholder at index 0 followed by all store names. When a
     * name is given and found, that entry is selected; getPosition returns -1 for a name not in
     * the list.
     */
    private void loadMemberCardStores(String loadSelectedItem) {

        try {

            if (dbMemberCardStores != null) {
                List<String> stores = new ArrayList<>();
                for (MemberCardStoreObject obj : dbMemberCardStores) {
                    stores.add(obj.name);
                }
                // Inserting at 0 after the loop shifts every store name down one position, which
                // the save handler relies on when it treats position 0 as "no store".
                stores.add(0, getString(R.string.MemberCardsUnknownStore));

                dataAdapter = new ArrayAdapter<>(this, R.layout.custom_spinner_left, stores);
                dataAdapter.setDropDownViewResource
                        (android.R.layout.simple_spinner_dropdown_item);
                cbDialogCardStores.setAdapter(dataAdapter);

                if (loadSelectedItem != null && loadSelectedItem.length() > 0) {
                    int selectedIndex = dataAdapter.getPosition(loadSelectedItem);
                    cbDialogCardStores.setSelection(selectedIndex);

                    if (selectedIndex > 1)
                        txtDialogCardTitle.setVisibility(View.GONE);
                }
                // Clears the view's selected state only; the chosen position set above is kept.
                cbDialogCardStores.setSelected(false);
            }
        } catch (Exception e) {
            CommonClass.LogFunction(CommonClass.LogLevelCustom.Error, e.getStackTrace()[0].getMethodName(), e.getMessage());
        }
    }

    /**
     * Fills the type spinner with a default placeholder at index 0 followed by the type names.
     * HashMap values come out in no guaranteed order, so a name's position is always found with
     * getPosition rather than derived from its id.
     */
    private void loadCardTypes(int loadSelectedItemID) {

        try {

            if (dbCardTypes != null) {
                List<String> types = new ArrayList<>();

                Iterator iter = dbCardTypes.values().iterator();
                while (iter.hasNext()) {
                    types.add((String) iter.next());
                }

                types.add(0, getString(R.string.MemberCardTypeDefault));

                dataAdapter = new ArrayAdapter<>(this, R.layout.custom_spinner_left, types);
                dataAdapter.setDropDownViewResource
                        (android.R.layout.simple_spinner_dropdown_item);
                cbDialogCardCodeType.setAdapter(dataAdapter);

                // -1 leaves the placeholder selected; any other id is looked up to its name and
                // that name's position is selected.
                if (loadSelectedItemID != -1) {
                    int selectedIndex = dataAdapter.getPosition(dbCardTypes.get(loadSelectedItemID));
                    cbDialogCardCodeType.setSelection(selectedIndex);
                }
                cbDialogCardCodeType.setSelected(false);
            }
        } catch (Exception e) {
            CommonClass.LogFunction(CommonClass.LogLevelCustom.Error, e.getStackTrace()[0].getMethodName(), e.getMessage());
        }
    }

    /**
     * memberCardID 0 opens an empty add dialog; a positive id loads that card for editing. Widget
     * references go into activity fields so onActivityResult and the spinner callbacks can reach
     * them. In add mode the type spinner is first filled by the store spinner's selection callback
     * rather than here.
     */
    private void showEditNewDialog(final int memberCardID) {

        try {

            Context styledContext = new ContextThemeWrapper(this, R.style.MyDialog);
            AlertDialog.Builder builder = new AlertDialog.Builder(styledContext);
            LayoutInflater inflater = getLayoutInflater();
            final View dialogLayout = inflater.inflate(R.layout.dialog_member_card, null);

            final DatabaseUserClass dbUser = new DatabaseUserClass(getApplicationContext());

            builder.setView(dialogLayout);
            // Left empty on purpose: the real handler is attached to the button after show(), so a
            // failed validation does not close the dialog.
            builder.setPositiveButton(R.string.DialogSendAccept, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });

            builder.setNegativeButton(R.string.DialogCancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });

            //controls
            txtDialogCardCode = (EditText) dialogLayout.findViewById(R.id.txtDialogMemberCardCode);
            cbDialogCardCodeType = (Spinner) dialogLayout.findViewById(R.id.cbDialogMemberCardCodeType);
            txtDialogCardHolder = (EditText) dialogLayout.findViewById(R.id.txtDialogMemberCardHolder);
            cbDialogCardStores = (Spinner) dialogLayout.findViewById(R.id.cbDialogMemberCardStore);
            txtDialogCardTitle = (EditText) dialogLayout.findViewById(R.id.txtDialogMemberCardTitle);
            txtDialogCardDescription = (EditText) dialogLayout.findViewById(R.id.txtDialogMemberCardDescription);
            txtDialogCardShowText = (EditText) dialogLayout.findViewById(R.id.txtDialogMemberCardShowText);
            btnDialogMemberScan = (FloatingActionButton) dialogLayout.findViewById(R.id.btnDialogMemberScan);

            // Visible by default; the store spinner callback hides it whenever a named store is
            // chosen, since the store name then serves as the title.
            txtDialogCardTitle.setVisibility(View.VISIBLE);

            if (memberCardID == 0) {
                builder.setTitle(getResources().getString(R.string.MemberCardsDialogTitleAdd));
                loadMemberCardStores("");
            } else {
                builder.setTitle(getResources().getString(R.string.MemberCardsDialogTitleEdit));

                // A missing card leaves the form empty and the spinners unfilled until the store
                // spinner reports a selection.
                MemberCardObject cardObject = dbUser.GetMemberCardByID(memberCardID);
                if (cardObject != null) {
                    txtDialogCardCode.setText(cardObject.card_code);
                    txtDialogCardHolder.setText(cardObject.card_holder);
                    txtDialogCardTitle.setText(cardObject.card_title);
                    txtDialogCardDescription.setText(cardObject.description);
                    txtDialogCardShowText.setText(cardObject.show_text);

                    loadMemberCardStores(cardObject.card_title);
                    loadCardTypes(cardObject.card_type_id);

                    // Saved so the store spinner's first callback, fired for the preselected
                    // entry, restores this card's type and title instead of replacing them with
                    // the store default and an empty title.
                    selectedCardType = cardObject.card_type_id;
                    selectedCardTitle = cardObject.card_title;
                }
            }

            // Every change to the code is mirrored into the show-text field, so a custom show text
            // is overwritten by any later edit of the code.
            txtDialogCardCode.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    txtDialogCardShowText.setText(s);
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable editable) {
                }
            });

            // Position 0 (placeholder) shows the free-text title and loads the pending edit type
            // or type 0. A named store hides the title and loads the pending edit type or that
            // store's default type. The pending type is consumed on first use.
            cbDialogCardStores.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {

                    //title set
                    if (cbDialogCardStores.getSelectedItemPosition() == 0) {

                        txtDialogCardTitle.setVisibility(View.VISIBLE);
                        if (selectedCardType >= 0) {
                            loadCardTypes(selectedCardType);
                            selectedCardType = -1;
                        } else {
                            loadCardTypes(0);
                        }
                    } else {
                        if (cbDialogCardStores.getSelectedItem() != null) {
                            txtDialogCardTitle.setVisibility(View.GONE);
                            if (selectedCardType >= 0) {
                                loadCardTypes(selectedCardType);
                                selectedCardType = -1;
                            } else {
                                loadCardTypes(getMemberCardTypeByStoreName(cbDialogCardStores.getSelectedItem().toString()));
                            }
                        }
                    }
                    // On the first callback after opening an edit, the title text is kept and the
                    // pending marker cleared; every later store change empties the title field.
                    if (selectedCardTitle.length() > 0)
                        selectedCardTitle = "";
                    else
                        txtDialogCardTitle.setText("");
                }

                @Override
                public void onNothingSelected(AdapterView<?> arg0) {
                }
            });

            // Needs the camera permission and only shows a notice otherwise. It turns on QR
            // decoding through a shared CommonClass flag and starts the scanner with request code
            // 1, whose result arrives in onActivityResult.
            btnDialogMemberScan.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View clickView) {

                    int permissionCheck = ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA);
                    if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                        CommonClass.decodeAlsoQRCodes = true;
                        Intent i = new Intent(clickView.getContext(), CaptureActivity.class);
                        i.putExtra("CARDS_SCAN", "");
                        startActivityForResult(i, 1);
                    } else {
                        Snackbar.make(clickView, getText(R.string.NoticeNoPermissions), Snackbar.LENGTH_LONG).setAction("Action", null).show();
                    }
                }
            });

            final AlertDialog dialog = builder.create();
            dialog.show();
            // Buttons exist only after show(), so the listener is replaced here. This handler
            // decides when to dismiss, and returns early without closing on invalid input.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    String cardCode = txtDialogCardCode.getText().toString();
                    String cardHolder = txtDialogCardHolder.getText().toString();
                    String cardDesc = txtDialogCardDescription.getText().toString();
                    String cardTitle = txtDialogCardTitle.getText().toString();
                    String cardShowCode = txtDialogCardShowText.getText().toString();
                    int cardStoreID = 0;
                    // Defaults used when a spinner has no selection: store 0 and type 1.
                    int cardTypeID = 1; //default card type

                    if (cbDialogCardStores.getSelectedItem() != null) {

                        // With the placeholder chosen, the typed title is matched against store
                        // names. An exact match uses that store's id and reselects it in the
                        // spinner; no match stores the card under store id 1 with the typed title.
                        if (cbDialogCardStores.getSelectedItemPosition() == 0) {
                            cardStoreID = getMemberCardStoreByName(cardTitle);
                            if (cardStoreID == -1) {
                                cardStoreID = 1;
                            } else {
                                loadMemberCardStores(cardTitle);
                            }
                        } else {
                            // For a named store the store name becomes the title, ignoring any
                            // text in the hidden title field.
                            cardTitle = cbDialogCardStores.getSelectedItem().toString();
                            cardStoreID = getMemberCardStoreByName(cardTitle);
                        }
                    } else {
                        // No selection at all empties the title, so validation then reports the
                        // missing title.
                        cardTitle = "";
                    }

                    if (cbDialogCardCodeType.getSelectedItem() != null) {

                        // The placeholder maps to type 1; otherwise the name is looked up, giving
                        // -1 when it has no entry.
                        if (cbDialogCardCodeType.getSelectedItemPosition() == 0) {
                            cardTypeID = 1;
                        } else {
                            String cardType = cbDialogCardCodeType.getSelectedItem().toString();
                            cardTypeID = getCardTypeByName(cardType);
                        }
                    }

                    Boolean cardExists = false;
                    DatabaseUserClass dbUserUpdate = new DatabaseUserClass(getApplicationContext());

                    // Duplicates are checked only when adding, by the pair of code and store id;
                    // edits are never blocked by this check.
                    if (memberCardID == 0) {
                        cardExists = dbUserUpdate.MemberCardExists(cardCode, cardStoreID);
                    }

                    // Code, holder and title must all be non-empty and the pair must be new. Edits
                    // update in place, and new cards start with frequency 0.
                    if (cardCode.length() > 0 && cardHolder.length() > 0 && cardTitle.length() > 0 && !cardExists) {

                        if (memberCardID > 0)
                            dbUserUpdate.UpdateMemberCard(memberCardID, cardCode, cardHolder, cardTitle, cardStoreID, cardTypeID, cardDesc, cardShowCode);
                        else
                            dbUserUpdate.AddMemberCard(cardCode, cardHolder, cardTitle, cardStoreID, cardTypeID, cardDesc, cardShowCode, 0);

                        // The list is reloaded before the dialog closes so the saved card appears
                        // in the current sort order.
                        GetResultList(sorting);
                        dbUserUpdate.close();
                        dialog.dismiss();

                    } else {
                        dbUserUpdate.close();

                        // Only the first failing rule is reported, checked in the order code,
                        // holder, title, duplicate.
                        if (cardCode.length() == 0) {
                            CommonClass.showSnackbarMessage(v, getString(R.string.NoticeMemberCardNoCode), getString(R.string.button_ok), 0, CommonClass.MessageSeverity.Info);
                        } else if (cardHolder.length() == 0) {
                            CommonClass.showSnackbarMessage(v, getString(R.string.NoticeMemberCardHolder), getString(R.string.button_ok), 0, CommonClass.MessageSeverity.Info);
                        } else if (cardTitle.length() == 0) {
                            CommonClass.showSnackbarMessage(v, getString(R.string.NoticeMemberCardTitle), getString(R.string.button_ok), 0, CommonClass.MessageSeverity.Info);
                        } else if (cardExists) {
                            CommonClass.showSnackbarMessage(v, getString(R.string.NoticeMemberCardExists), getString(R.string.button_ok), 0, CommonClass.MessageSeverity.Info);
                        }
                    }

                }
            });
            dialog.show();
            dbUser.close();

        } catch (Exception e) {
            CommonClass.LogFunction(CommonClass.LogLevelCustom.Error, e.getStackTrace()[0].getMethodName(), e.getMessage());
        }
    }

    /**
     * Replaces mItems with a fresh query in the given order and binds a new adapter each time. An
     * empty result hides the list and shows the "no member cards" text instead. Exceptions are
     * logged and leave the current views as they were.
     */
    private void GetResultList(int orderBy) {

        try {

            // Skipped when mItems is null, which happens right after "delete all".
            if (mItems != null)
                mItems.clear();

            DatabaseUserClass dbUser = new DatabaseUserClass(getApplicationContext());
            mItems = dbUser.GetAllMemberCards(orderBy);
            dbUser.close();

            if (mItems.size() > 0) {
                txtEmptyMemberCards.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
                listView.setAdapter(new MemberCardListAdapter(getApplicationContext(), mItems));
                registerForContextMenu(listView);
            } else {
                listView.setVisibility(View.GONE);
                txtEmptyMemberCards.setVisibility(View.VISIBLE);
                txtEmptyMemberCards.setText(getString(R.string.NoMemberCards));
            }
        } catch (Exception e) {
            CommonClass.LogFunction(CommonClass.LogLevelCustom.Error, e.getStackTrace()[0].getMethodName(), e.getMessage());
        }
    }

    /**
     * Checks the sort item matching the current mode; a mode outside 0 to 3 leaves none checked.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        try {

            getMenuInflater().inflate(R.menu.menu_member_cards, menu);

            MenuItem item = null;
            if (sorting == 0) {
                item = menu.findItem(R.id.groupMemberCardsTitle);
            } else if (sorting == 1) {
                item = menu.findItem(R.id.groupMemberCardsTitleHolder);
            } else if (sorting == 2) {
                item = menu.findItem(R.id.groupMemberCardsDate);
            } else if (sorting == 3) {
                item = menu.findItem(R.id.groupMemberCardsFrequency);
            }
            if (item != null) {
                item.setChecked(true);
            }

        } catch (Exception e) {
            CommonClass.LogFunction(CommonClass.LogLevelCustom.Error, e.getStackTrace()[0].getMethodName(), e.getMessage());
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Export and "delete all" act only when mItems has rows, and header rows count. Import is
     * always attempted. Any other item is treated as a sort choice. The method returns false in
     * every case.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        try {

            if (item.getItemId() == R.id.MemberCardsExport) {
                if (mItems.size() > 0)
                    exportMemberCards();
                else
                    CommonClass.showSnackbarMessage(mainView, getString(R.string.NoticeNoMemberCards),
                            getString(R.string.button_ok), 1, CommonClass.MessageSeverity.Warning);
            } else if (item.getItemId() == R.id.MemberCardsImport) {
                importMemberCards();
            } else if (item.getItemId() == R.id.MemberCardsDeleteAll) {

                if (mItems.size() > 0) {

                    new AlertDialog.Builder(this)
                            .setTitle(getString(R.string.DialogDeleteTitle))
                            .setMessage(getString(R.string.DialogDeleteAllMemberCards))
                            .setPositiveButton(getString(R.string.DialogDeleteConfirm), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {

                                    DatabaseUserClass dbUser = new DatabaseUserClass(getApplicationContext());
                                    dbUser.DeleteAllMemberCards();
                                    dbUser.close();
                                    // Set to null so the reload skips clearing a list that is
                                    // about to be replaced.
                                    mItems = null;

                                    GetResultList(sorting);

                                }
                            })
                            .setNeutralButton(getString(R.string.DialogCancel), null).create().show();
                } else {
                    CommonClass.showSnackbarMessage(mainView, getString(R.string.NoticeNoMemberCards),
                            getString(R.string.button_ok), 1, CommonClass.MessageSeverity.Warning);
                }

            } else { //sorting

                // Each sort choice checks its item, commits the mode string synchronously and
                // reloads the list in the new order.
                SharedPreferences.Editor listEditor = CommonClass.settingsUserCustom.edit();

                if (item.getItemId() == R.id.groupMemberCardsTitle) {
                    item.setChecked(true);
                    listEditor.putString(listSort, "0");
                    listEditor.commit();
                    sorting = 0;
                    GetResultList(sorting);
                } else if (item.getItemId() == R.id.groupMemberCardsTitleHolder) {
                    item.setChecked(true);
                    listEditor.putString(listSort, "1");
                    listEditor.commit();
                    sorting = 1;
                    GetResultList(sorting);
                } else if (item.getItemId() == R.id.groupMemberCardsDate) {
                    item.setChecked(true);
                    listEditor.putString(listSort, "2");
                    listEditor.commit();
                    sorting = 2;
                    GetResultList(sorting);
                } else if (item.getItemId() == R.id.groupMemberCardsFrequency) {
                    item.setChecked(true);
                    listEditor.putString(listSort, "3");
                    listEditor.commit();
                    sorting = 3;
                    GetResultList(sorting);
                }
            }
        } catch (Exception e) {
            CommonClass.LogFunction(CommonClass.LogLevelCustom.Error, e.getStackTrace()[0].getMethodName(), e.getMessage());
        }
        return false;
    }

    /**
     * Renders header and card rows from the list it was built with, which is mItems at the time
     * GetResultList bound it.
     */
    private class MemberCardListAdapter extends ArrayAdapter<MemberCardObject> {

        private List<MemberCardObject> mObjects = null;

        public MemberCardListAdapter(Context context, List<MemberCardObject> objects) {
            super(context, R.layout.member_cards_item, android.R.id.text1, objects);
            mObjects = objects;
        }

        @Override
        public int getItemViewType(int position) {
            // ListView does not recycle views of this type, so header and card styling set on one
            // row does not carry over to another.
            return AdapterView.ITEM_VIEW_TYPE_IGNORE;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            View view = null;
            try {
                if (convertView == null) {
                    LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    view = inflater.inflate(R.layout.member_cards_item, parent, false);
                } else {
                    view = convertView;
                }

                MemberCardObject itemObject = mObjects.get(position);
                ImageView imageCard = (ImageView) view.findViewById(R.id.imageCardItem);
                TextView textCardTitle = (TextView) view.findViewById(R.id.txtMemberCardTitle);
                TextView textCardHolder = (TextView) view.findViewById(R.id.txtMemberCardSubTitle);
                TextView textCardDescription = (TextView) view.findViewById(R.id.txtMemberCardDescription);
                ImageView imgCardMenu = (ImageView) view.findViewById(R.id.imageMemberCardsMenu);

                // Header rows get a dark background and a large, centered white title, and their
                // other widgets are hidden. Only sort mode 1 sets the header text here, from
                // card_holder.
                if (itemObject.isHeader) {
                    view.setBackgroundResource(R.color.colorPrimaryDark);
                    textCardTitle.setTextColor(Color.WHITE);
                    textCardTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
                    textCardTitle.setGravity(Gravity.CENTER);
                    textCardTitle.setPadding(5, 5, 5, 5);

                    if (sorting == 1) {
                        textCardTitle.setText(itemObject.card_holder);
                    }

                    textCardHolder.setVisibility(View.GONE);
                    imageCard.setVisibility(View.GONE);
                    imgCardMenu.setVisibility(View.GONE);
                    textCardDescription.setVisibility(View.GONE);

                } else {

                    // Backgrounds alternate by list position, and header rows count toward that
                    // position.
                    if (position % 2 == 0) {
                        view.setBackgroundResource(R.drawable.alternate_background_light2);
                    } else {
                        view.setBackgroundResource(R.drawable.alternate_background_light0);
                    }
                    textCardHolder.setText(itemObject.card_holder);
                    textCardDescription.setText(itemObject.description);

                    // Ids below 2 (0 when saved with no store selection, 1 for a typed title not
                    // matching a store) show the user's own title. Other ids show the store name
                    // and try to load the store's image through its key_name.
                    if (itemObject.member_card_id < 2) {
                        textCardTitle.setText(itemObject.card_title);
                    } else {

                        //set title
                        textCardTitle.setText(getMemberCardStoreByID(itemObject.member_card_id));
                        String imageName = dbMemberCards.get(itemObject.member_card_id).key_name;

                        //fetch image
                        if (!CommonClass.GetImageFileBitmap(getApplicationContext(), imageCard, CommonClass.imageType.memberCard, "member_card_" + imageName + ".png", -30, false)) {

                            // When no local image is available, a download starts only if a
                            // network is available and the picture-transfer setting is at least
                            // the current connection type's value.
                            if (CommonClass.isNetworkAvailable(this.getContext())) {
                                if (CommonClass.networkTransferPictureSetting >= CommonClass.NetworkConnectionType(this.getContext())) {

                                    CustomImageClass imageObj = new CustomImageClass();
                                    imageObj.img = imageCard;
                                    imageObj.keyName = imageName;
                                    imageObj.imageType_2 = CommonClass.imageType.memberCard;
                                    new CommonClass.URLImage().execute(imageObj);
                                }
                            }
                        }
                    }

                    textCardTitle.setTextColor(Color.BLACK);
                    textCardHolder.setTextColor(Color.BLACK);
                    textCardDescription.setTextColor(Color.BLACK);

                    // Each card row gets its own popup. position is captured, and the card id is
                    // read from mItems when an entry is clicked.
                    imgCardMenu.setOnClickListener(new View.OnClickListener() {
                        public void onClick(final View v) {
                            if (v.getId() == R.id.imageMemberCardsMenu) {

                                //Creating the instance of PopupMenu
                                Context styledContext = new ContextThemeWrapper(MemberCards.this, R.style.MyPopupMenu);
                                PopupMenu popup = new PopupMenu(styledContext, v);
                                //Inflating the Popup using xml file
                                popup.getMenuInflater().inflate(R.menu.menu_popup_member_cards, popup.getMenu());

                                //registering popup with OnMenuItemClickListener
                                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                    public boolean onMenuItemClick(MenuItem item) {

                                        Context styledContext = new ContextThemeWrapper(MemberCards.this, R.style.MyDialog);
                                        final int idCard = mItems.get(position).id;

                                        switch (item.getItemId()) {
                                            case R.id.MemberCardsDelete:

                                                new AlertDialog.Builder(styledContext)
                                                        .setTitle(getString(R.string.DialogDeleteTitle))
                                                        .setMessage(getString(R.string.DialogDeleteMessage))
                                                        .setPositiveButton(getString(R.string.DialogDeleteConfirm), new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog, int whichButton) {

                                                                DatabaseUserClass dbUser = new DatabaseUserClass(getApplicationContext());
                                                                dbUser.DeleteMemberCard(idCard);
                                                                dbUser.close();
                                                                // The card is removed from the database and from
                                                                // mItems, and the list is redrawn from mItems
                                                                // without a new query.
                                                                mItems.remove(position);
                                                                listView.invalidateViews();
                                                            }
                                                        })
                                                        .setNeutralButton(getString(R.string.DialogCancel), null).create().show();

                                                break;
                                            case R.id.MemberCardsEdit:

                                                showEditNewDialog(idCard);

                                                break;
                                            case R.id.MemberCardsReset:

                                                // Sets the usage count back to 0 and reloads so the
                                                // new count and order show.
                                                UpdateMemberCardFrequency(idCard, 0);
                                                GetResultList(sorting);

                                                break;
                                            case R.id.MemberCardsSelect:
                                                // Same as a row click: increment, open the viewer,
                                                // and re-sort when in frequency order.
                                                UpdateMemberCardFrequency(idCard, -1);

                                                Intent intent = new Intent(getApplicationContext(), MemberCardsView.class);
                                                intent.putExtra("MEMBER_ID", idCard);
                                                startActivity(intent);

                                                if (sorting == 3) {
                                                    GetResultList(sorting);
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                        return true;
                                    }
                                });

                                //adding icons to menu
                                try {
                                    // Reflection reaches PopupMenu's internal helper to force
                                    // icons. Any failure is ignored, and the menu then shows
                                    // without icons.
                                    Field field = popup.getClass().getDeclaredField("mPopup");
                                    field.setAccessible(true);
                                    ((MenuPopupHelper) field.get(popup)).setForceShowIcon(true);
                                } catch (Exception e) {
                                }

                                //displaying the popup
                                popup.show(); //showing popup menu
                            }
                        }
                    });
                }
            } catch (Exception e) {
                CommonClass.LogFunction(CommonClass.LogLevelCustom.Error, e.getStackTrace()[0].getMethodName(), e.getMessage());
            }

            return view;
        }
    }

    /**
     * Parses the import file in the background and inserts each card whose code and store id pair
     * is not already stored. It returns 1 only when the whole pass completes. On any exception it
     * returns 0, and cards inserted before the failure remain.
     */
    private class ImportFileAsync extends AsyncTask<String, Void, Integer> {

        public ImportFileAsync() {
        }

        @Override
        protected Integer doInBackground(String... fileUrl) {

            Integer res = 0;
            DatabaseUserClass dbUser = null;
            try {

                String text = CommonClass.getStringFromFile(fileUrl[0]);
                Gson gson = new Gson();
                // The TypeToken keeps the element type for Gson at runtime. If parsing yields
                // null, the loop below throws and the result stays 0.
                List<MemberCardJSONObject> items = gson.fromJson(text, new TypeToken<ArrayList<MemberCardJSONObject>>() {
                }.getType());
                dbUser = new DatabaseUserClass(getApplicationContext());

                for (MemberCardJSONObject obj : items) {
                    // Duplicates are skipped with the same code and store check the dialog uses;
                    // frequency is imported along with the other fields.
                    if (!dbUser.MemberCardExists(obj.CardCode, obj.MemberCardID)) {
                        dbUser.AddMemberCard(obj.CardCode, obj.CardHolder, obj.CardTitle, obj.MemberCardID, obj.CardTypeID, obj.Description, obj.ShowText, obj.Frequency);
                    }
                }
                dbUser.close();
                res = 1;

            } catch (Exception e) {
                CommonClass.LogFunction(CommonClass.LogLevelCustom.Error, e.getStackTrace()[0].getMethodName(), e.getMessage());
                if (dbUser != null) dbUser.close();
            }
            return res;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);

            try {

                // Runs on the UI thread. Only a full success reloads the list and shows a notice;
                // a failure shows nothing beyond the log entry.
                if (result > 0) {
                    GetResultList(sorting);
                    CommonClass.showSnackbarMessage(mainView, getString(R.string.NoticeImportSuccessfulMemberCards), getString(R.string.button_ok), 0, CommonClass.MessageSeverity.Info);
                }
            } catch (Exception e) {
                CommonClass.LogFunction(CommonClass.LogLevelCustom.Error, e.getStackTrace()[0].getMethodName(), e.getMessage());
            }
        }
    }
}
