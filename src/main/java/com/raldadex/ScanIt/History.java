/*
 * Shows the user's scan history as a list, with a sort order kept in user settings and a popup
 * menu on each row. GetResultList starts a LoadList task that reads the history on a background
 * thread; its onPostExecute swaps the result into mItems and binds a new HistoryListAdapter to it.
 * HistoryListAdapter draws each row and handles the row's popup menu: adding the article to a
 * shopping list, opening it in ArticleView, or deleting it from the history. Sort changes,
 * delete-all and returns from ArticleView all go back through GetResultList or redraw the rows in
 * place. The shared progress dialog must exist before GetResultList is first called.
 */
package com.raldadex.ScanIt;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.view.menu.MenuPopupHelper;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class History extends AppCompatActivity
{
    /**
     * Shown while mItems holds at least one article and hidden when it is empty; txtEmptyHistory
     * takes its place then.
     */
    ListView listView;
    TextView txtEmptyHistory;

    /**
     * Root layout passed to every snackbar message on this screen, so messages attach to it rather
     * than to the list.
     */
    View mainView;

    /**
     * Sort order code passed to the database query: 0 title, 1 date ascending, 2 date descending,
     * 3 frequency, matching the menu items checked in onCreateOptionsMenu.
     */
    int sorting = 0;
    /**
     * List of rows on screen; the adapter built in LoadList.onPostExecute holds this same
     * instance, so removing from it and notifying the adapter redraws the list without a reload.
     */
    protected ArrayList<SimpleArticleObject> mItems;
    /**
     * Settings key for the sort order, stored as the string form of sorting.
     */
    private final static String listHistory = "listSortHistory";

    /**
     * Holds the latest LoadList; a new one replaces it on each GetResultList call and it is
     * cleared in onPostExecute after the dialog is dismissed.
     */
    private LoadList loadListAsyncTask = null;

    /**
     * Single loading dialog shared by every LoadList; its constructor dereferences this field, so
     * onCreate creates it before the first GetResultList.
     */
    private ProgressDialog progressBar;

    /**
     * Date strings fetched once in onCreate and used by getView to relabel row dates, so a screen
     * left open across midnight keeps comparing against the day it was opened.
     */
    String today = "", yesterday = "", tomorrow = "", lastYear = "", thisYear = "";

    /**
     * Handles the result from ArticleView started with request code 1. UPDATE_INDEX of -1 means no
     * row. A null or empty name is ignored. A valid name is written into the in-memory item and
     * the rows are redrawn without a database reload. In frequency order the list was reloaded
     * after opening, so the index may point at another article; the list is reloaded again instead.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            if (requestCode == 1) {
                int index = data.getIntExtra("UPDATE_INDEX", -1);

                if (index != -1 && sorting == 3) {
                    GetResultList();
                } else if (index != -1) {
                    SimpleArticleObject article = mItems.get(index);

                    String updatedName = data.getStringExtra("UPDATE_NAME");
                    if (updatedName != null && updatedName.length() > 0) {
                        article.name = updatedName;
                        listView.invalidateViews();
                    }
                }
            }
        }
    }

    /**
     * Dismisses the loading dialog so it does not stay up while the screen is paused;
     * LoadList.onPostExecute later clears loadListAsyncTask only if the dialog is still showing.
     */
    @Override
    protected void onPause() {
        super.onPause();

        if(progressBar != null) {
            progressBar.dismiss();
        }
    }

    /**
     * Builds the screen, restores the saved sort order, caches the date labels and starts the
     * first history load; any exception is logged and ends setup early.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.history);

            mainView = findViewById(R.id.historyViewLayout);

            Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar_history);
            setSupportActionBar(myToolbar);

            // The toolbar's navigation arrow behaves like the device back button.
            myToolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });

            txtEmptyHistory = (TextView) findViewById(R.id.txtEmptyHistory);

            listView = (ListView) findViewById(R.id.historyListView);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                    // Opens the tapped article in ArticleView with request code 1, passing the row
                    // position so onActivityResult can update that row's name afterwards.
                    try {
                        SimpleArticleObject object = mItems.get(position);

                        Intent intent = new Intent(getApplicationContext(), ArticleView.class);

                        intent.putExtra("EAN_CODE", object.barcode);
                        intent.putExtra("EAN_APP_MODULE", 7);
                        intent.putExtra("UPDATE_NAME", true);
                        intent.putExtra("UPDATE_INDEX", position);

                        startActivityForResult(intent, 1);

                        // In frequency order, opening an article changes the order, so the list is
                        // reloaded at once rather than waiting for the result.
                        if (sorting == 3) {
                            GetResultList();
                        }
                    }
                    catch (Exception ex) {
                        // Logs the method name of the first stack frame of the exception together
                        // with its message; the same pattern is used by every catch block here.
                        CommonClass.LogFunction(CommonClass.LogLevelCustom.Error, ex.getStackTrace()[0].getMethodName(), ex.getMessage());
                    }
                }
            });

            // The sort order is saved as a string by onOptionsItemSelected, so it is parsed back
            // here, with trim removing surrounding whitespace; a missing key gives "0", the title
            // order.
            sorting = Integer.valueOf(CommonClass.settingsUserCustom.getString(listHistory, "0").trim());

            // Initialised before GetResultList so the click handler and LoadList.onPostExecute
            // never see it as null.
            mItems = new ArrayList<>();

            // Must be created before GetResultList below, because the LoadList constructor
            // configures this dialog.
            progressBar = new ProgressDialog(this);

            if (CommonClass.isFullscreen) {
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }

            // Cached once for getView, which checks each formatted row date against these strings.
            today = CommonClass.GetToday("");
            yesterday = CommonClass.GetYesterday("");
            tomorrow = CommonClass.GetTomorrow("");
            lastYear = CommonClass.GetLastYear();
            thisYear = CommonClass.GetYear();

            //prepare list, get data from database
            GetResultList();

            String authToken = CommonClass.settingsUserCustom.getString("settingsUserAuthToken", "");
            String txtStatistics = CommonClass.settings.getString("txtStatistics", "");

            // Ads are hidden when a stored auth token exists or the stored statistics text is
            // exactly three characters long; the same test controls the shopping-list menu item in
            // the row popup.
            if (authToken.length() > 0 || txtStatistics.length() == 3) { //user is logged in - so no ads
                CommonClass.hideAds(getWindow().getDecorView(), R.id.adViewHistory);
            }
            else {
                CommonClass.putAds(getWindow().getDecorView(), R.id.adViewHistory);
            }
        }
        catch (Exception ex) {
            CommonClass.LogFunction(CommonClass.LogLevelCustom.Error, ex.getStackTrace()[0].getMethodName(), ex.getMessage());
        }
    }

    /**
     * Creates and starts a fresh LoadList on every call, since an AsyncTask instance can be
     * executed only once; the result arrives later in onPostExecute, not on return.
     */
    private void GetResultList()
    {
        try {
            loadListAsyncTask = new LoadList();
            loadListAsyncTask.execute();
        }
        catch (Exception ex) {
            CommonClass.LogFunction(CommonClass.LogLevelCustom.Error, ex.getStackTrace()[0].getMethodName(), ex.getMessage());
        }
    }

    /**
     * Inflates the history menu and checks the item matching the current sort order; a value
     * outside 0 to 3 leaves no item checked.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        try {
            getMenuInflater().inflate(R.menu.menu_history, menu);

            MenuItem miActivated = null;

            if (sorting == 0) {
                miActivated = menu.findItem(R.id.HistorySortTitle);
            }
            else if (sorting == 1) {
                miActivated = menu.findItem(R.id.HistorySortDateAsc);
            }
            else if (sorting == 2) {
                miActivated = menu.findItem(R.id.HistorySortDateDesc);
            }
            else if (sorting == 3) {
                miActivated = menu.findItem(R.id.HistorySortFrequency);
            }

            if (miActivated != null) {
                miActivated.setChecked(true);
            }
        }
        catch (Exception ex) {
            CommonClass.LogFunction(CommonClass.LogLevelCustom.Error, ex.getStackTrace()[0].getMethodName(), ex.getMessage());
        }

        // Returns the superclass result so the menu is shown.
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Handles delete-all and the four sort choices; the method returns false in every case.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            if (item.getItemId() == R.id.HistoryDeleteAll) {
                // With an empty list no confirmation is shown, only an info snackbar.
                if (mItems.size() > 0) {
                    ContextThemeWrapper ctw = new ContextThemeWrapper( this, R.style.MyPopupMenu );

                    new AlertDialog.Builder(ctw)
                            .setTitle(getString(R.string.DialogDeleteTitle))
                            .setMessage(getString(R.string.DialogDeleteAllHistoryMessage))
                            .setPositiveButton(getString(R.string.DialogDeleteConfirm), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // After the database rows are deleted the list is reloaded so
                                    // the empty-history text appears.
                                    DatabaseUserClass db = new DatabaseUserClass(getApplicationContext());
                                    db.DeleteAllHistory();
                                    db.close();

                                    GetResultList();
                                }
                            })
                            .setNeutralButton(getString(R.string.DialogCancel), null)
                            .create().show();
                } else {
                    CommonClass.showSnackbarMessage(mainView, getString(R.string.NoticeNoArticlesInList), getString(R.string.button_ok), 0, CommonClass.MessageSeverity.Info);
                }
            } else {
                // Each sort choice saves its code as a string, updates sorting and reloads; commit
                // writes synchronously, so the saved value is in place before the new query
                // starts.
                SharedPreferences.Editor editor = CommonClass.settingsUserCustom.edit();

                if (item.getItemId() == R.id.HistorySortTitle) {
                    item.setChecked(true);
                    editor.putString(listHistory, "0");
                    editor.commit();
                    sorting = 0;
                    GetResultList();
                }
                else if (item.getItemId() == R.id.HistorySortDateAsc) {
                    item.setChecked(true);
                    editor.putString(listHistory, "1");
                    editor.commit();
                    sorting = 1;
                    GetResultList();
                }
                else if (item.getItemId() == R.id.HistorySortDateDesc) {
                    item.setChecked(true);
                    editor.putString(listHistory, "2");
                    editor.commit();
                    sorting = 2;
                    GetResultList();
                }
                else if (item.getItemId() == R.id.HistorySortFrequency) {
                    item.setChecked(true);
                    editor.putString(listHistory, "3");
                    editor.commit();
                    sorting = 3;
                    GetResultList();
                }
            }
        }
        catch (Exception ex) {
            CommonClass.LogFunction(CommonClass.LogLevelCustom.Error, ex.getStackTrace()[0].getMethodName(), ex.getMessage());
        }

        return false;
    }

    /**
     * Draws one history row per article: name, formatted date, image, highlight for articles that
     * are in a shopping list or have a user comment, and a popup menu button with add-to-list,
     * open and delete actions.
     */
    private class HistoryListAdapter extends ArrayAdapter<SimpleArticleObject> {

        /**
         * Same list instance the adapter was built with, which LoadList passes as mItems.
         */
        private List<SimpleArticleObject> mObjects;

        public HistoryListAdapter(Context context, List<SimpleArticleObject> objects) {
            // The text view id is given to satisfy ArrayAdapter; getView below fills the row
            // itself and does not use it.
            super(context, R.layout.history_item, android.R.id.text1, objects);

            mObjects = objects;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View v = null;

            try {
                // Reuses a recycled row view when given one, so every visible element below is set
                // or hidden on each call to clear state from the row it showed before.
                if (convertView == null) {
                    LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    v = inflater.inflate(R.layout.history_item, parent, false);
                } else {
                    v = convertView;
                }

                SimpleArticleObject object = mObjects.get(position);
                final String barcode = mItems.get(position).barcode;

                ImageView arImg = (ImageView) v.findViewById(R.id.imageHistoryItem);
                TextView arName = (TextView) v.findViewById(R.id.txtHistoryName);
                TextView arDescription = (TextView) v.findViewById(R.id.txtHistoryDate);
                ImageView arMenu = (ImageView) v.findViewById(R.id.imageHistoryArticleMenu);

                ImageView arShoppingList = (ImageView) v.findViewById(R.id.historyImageShoppingList);
                ImageView arGrade = (ImageView) v.findViewById(R.id.historyImageUserGrade);

                // Two database lookups per drawn row: whether the barcode is in a shopping list,
                // and the user's comment for it, if any.
                DatabaseUserClass db = new DatabaseUserClass(getContext());
                Boolean existsInList = db.IsBarcodeInShoppingListExists(object.barcode, 0);
                ArticleUserCommentObject auco = db.ArticleHasComment(object.barcode);
                db.close();

                // Set when either indicator is shown, so the row then gets the highlight
                // background instead of the alternating one.
                Boolean isChecked = false;

                if (existsInList) {
                    arShoppingList.setVisibility(View.VISIBLE);
                    isChecked = true;
                } else {
                    arShoppingList.setVisibility(View.GONE);
                }

                if (auco != null) {
                    arGrade.setVisibility(View.VISIBLE);
                    isChecked = true;
                    // Grades 0 to 5 each pick an icon; any other grade leaves the icon that the
                    // recycled view already had.
                    if (auco.user_grade == 0) {
                        arGrade.setImageResource(R.drawable.ic_sentiment_neutral_black);
                    } else if (auco.user_grade == 1) {
                        arGrade.setImageResource(R.drawable.mi_sentiment_very_dissatisfied);
                    } else if (auco.user_grade == 2) {
                        arGrade.setImageResource(R.drawable.mi_sentiment_dissatisfied);
                    } else if (auco.user_grade == 3) {
                        arGrade.setImageResource(R.drawable.mi_sentiment_neutral);
                    } else if (auco.user_grade == 4) {
                        arGrade.setImageResource(R.drawable.mi_sentiment_satisfied);
                    } else if (auco.user_grade == 5) {
                        arGrade.setImageResource(R.drawable.mi_sentiment_very_satisfied);
                    }
                }
                else {
                    arGrade.setVisibility(View.GONE);
                }

                if (isChecked) {
                    v.setBackgroundResource(R.drawable.alternate_background_highlight);
                }
                else {
                    // Rows without highlight alternate backgrounds by position parity: position 0
                    // gets light2, position 1 gets light0, position 2 light2 again.
                    if (position % 2 == 0) {
                        v.setBackgroundResource(R.drawable.alternate_background_light2);
                    }
                    else {
                        v.setBackgroundResource(R.drawable.alternate_background_light0);
                    }
                }

                arName.setText(object.name);
                // Fully opaque black in ARGB.
                arName.setTextColor(0xFF000000);

                // Converts the stored date from the yyyy-MM-dd HH:mm:ss pattern to dd.MM.yyyy
                // H:m:s, so a time of 09:05:03 becomes 9:5:3.
                String dateFormat = CommonClass.formatDate(object.date, "yyyy-MM-dd HH:mm:ss", "dd.MM.yyyy H:m:s");

                // The branches are tried in order and only the first match applies: today,
                // yesterday or tomorrow replace the date prefix with a word; otherwise a date
                // containing last year is reformatted with that year wrapped in italic tags;
                // otherwise one containing this year drops the year and shows the month name.
                // Other dates keep the dd.MM.yyyy form.
                if (dateFormat.startsWith(today)) {
                    dateFormat = dateFormat.replace(today, getString(R.string.Today));
                }
                else if (dateFormat.startsWith(yesterday)) {
                    dateFormat = dateFormat.replace(yesterday, getString(R.string.Yesterday));
                }
                else if (dateFormat.startsWith(tomorrow)) {
                    dateFormat = dateFormat.replace(tomorrow, getString(R.string.Tomorrow));
                }
                else if (dateFormat.contains(lastYear)) {
                    dateFormat = CommonClass.formatDate(object.date, "yyyy-MM-dd HH:mm:ss", "d.M.yyyy H:m:s").replace(lastYear, "<i>" + lastYear + "</i>");
                }
                else if (dateFormat.contains(thisYear)) {
                    dateFormat = CommonClass.formatDate(object.date, "yyyy-MM-dd HH:mm:ss", "d. MMM H:m:s");
                }

                // Parsed as HTML so the italic tags added for last year's dates are rendered
                // rather than shown as text.
                arDescription.setText(Html.fromHtml(dateFormat));
                arDescription.setTextColor(0xFF000000);

                //get image from local storage or download it from server
                if (!CommonClass.GetImageFileBitmap(getApplicationContext(), arImg, CommonClass.imageType.article, barcode + ".jpg", -365, false)) {
                    // When no local image file is used, the image is downloaded asynchronously
                    // into this row's ImageView, but only with a network connection and when the
                    // picture transfer setting is at least the value returned for the current
                    // connection type.
                    if (CommonClass.isNetworkAvailable(getContext()) && CommonClass.networkTransferPictureSetting >= CommonClass.NetworkConnectionType(getContext())) {
                        CustomImageClass imgClass = new CustomImageClass();
                        imgClass.img = arImg;
                        imgClass.keyName = String.valueOf(object.barcode);
                        imgClass.imageType_2 = CommonClass.imageType.article;

                        new CommonClass.URLImage().execute(imgClass);
                    }
                }

                // A new listener is set on each getView call, so the popup always acts on the
                // position this row currently shows.
                arMenu.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {

                        if (v.getId() == R.id.imageHistoryArticleMenu) {
                            ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(History.this, R.style.MyPopupMenu);
                            PopupMenu popup = new PopupMenu(contextThemeWrapper, v);

                            Menu menu = popup.getMenu();

                            popup.getMenuInflater().inflate(R.menu.menu_popup_history, menu);

                            String txtStatistics = CommonClass.settings.getString("txtStatistics", "");
                            String authToken = CommonClass.settingsUserCustom.getString("settingsUserAuthToken", "");

                            // Without a stored auth token and without a three-character statistics
                            // text, the add-to-list item is hidden; this matches the ad test in
                            // onCreate.
                            if (txtStatistics.length() != 3 && authToken.length() <= 0) { //user is not logged in - so no shopping lists
                                menu.findItem(R.id.history_add_to_list).setVisible(false);
                            }

                            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                public boolean onMenuItemClick(MenuItem item) {
                                    // The barcode is read again when a menu item is chosen, from
                                    // whatever list mItems refers to at that moment.
                                    final String barcode = mItems.get(position).barcode;

                                    ContextThemeWrapper ctw = new ContextThemeWrapper( History.this, R.style.MyDialog );

                                    switch (item.getItemId()) {
                                        case R.id.history_add_to_list: {
                                            // The dropdown view is inflated up front but only used
                                            // when more than one shopping list is returned.
                                            View view = getLayoutInflater().inflate(R.layout.dialog_dropdown, null);
                                            final Spinner cbAllList = (Spinner) view.findViewById(R.id.cbAllList);

                                            DatabaseUserClass db = new DatabaseUserClass(getApplicationContext());
                                            final ArrayList<ShoppingListObject> shoppingLists = db.GetAllShoppingLists(0, barcode, true);
                                            db.close();

                                            // The number of lists returned picks the path: exactly
                                            // one adds the article directly, more than one asks
                                            // the user to choose, none shows a notice.
                                            if (shoppingLists.size() == 1) {
                                                ShoppingListObject slObject = shoppingLists.get(0);

                                                DatabaseUserClass dbu = new DatabaseUserClass(getApplicationContext());
                                                int countList = dbu.ShoppingListItemCount(slObject.id, 0);

                                                // A list may hold at most 200 items: at 199 one more
                                                // is added, at 200 the add is refused with a warning
                                                // that shows the limit.
                                                if (countList < 200) {
                                                    int cnt = dbu.AddToList(slObject.id, barcode);

                                                    // A count above zero from AddToList means the item
                                                    // was stored; the rows are then redrawn so this
                                                    // row's shopping-list icon and highlight appear.
                                                    if (cnt > 0) {
                                                        CommonClass.showSnackbarMessage(mainView, getString(R.string.NoticeListItemAdded), getString(R.string.button_ok), 0, CommonClass.MessageSeverity.Info);
                                                        listView.invalidateViews();
                                                    } else {
                                                        CommonClass.showSnackbarMessage(mainView, getString(R.string.NoticeListItemNotAdded), getString(R.string.button_ok), 1, CommonClass.MessageSeverity.Error);
                                                    }
                                                }
                                                else {
                                                    CommonClass.showSnackbarMessage(mainView, getString(R.string.NoticeMaxListItemReached) + " (" + String.valueOf(200) + ")", getString(R.string.button_ok), 1, CommonClass.MessageSeverity.Warning);
                                                }

                                                dbu.close();
                                            } else if (shoppingLists.size() > 1) {
                                                // The spinner shows list names only; the chosen name
                                                // is mapped back to a list id when the dialog is
                                                // confirmed.
                                                List<String> list = new ArrayList<>();

                                                for (ShoppingListObject sl : shoppingLists) {
                                                    list.add(sl.name);
                                                }

                                                String slName = CommonClass.settingsUserCustom.getString("settingSelectedShoppingList", "");

                                                ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getContext(), R.layout.custom_spinner_left, list);
                                                dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                                                cbAllList.setAdapter(dataAdapter);

                                                // When remembering is enabled, the spinner
                                                // preselects the last list name saved by the confirm
                                                // handler below.
                                                if (CommonClass.isRememberLastSelectedShoppingList && slName != null && slName.length() > 0) {
                                                    int index = dataAdapter.getPosition(slName);

                                                    if (index == -1) {
                                                        index = dataAdapter.getPosition(slName);
                                                    }

                                                    cbAllList.setSelection(index);
                                                }

                                                // Clears the spinner view's selected state; the
                                                // preselected item set above is kept.
                                                cbAllList.setSelected(false);

                                                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ctw);
                                                alertDialogBuilder.setTitle(R.string.DialogAddListItemTitle);
                                                alertDialogBuilder.setView(view)
                                                        .setPositiveButton(R.string.DialogAddListItem, new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                // With nothing selected, the name stays empty and
                                                                // the id stays 0, which leads to the
                                                                // no-list-selected notice below.
                                                                String slName = "";
                                                                int slId = 0;

                                                                if (cbAllList.getSelectedItem() != null) {
                                                                    slName = cbAllList.getSelectedItem().toString();

                                                                    // The first list whose name exactly equals the
                                                                    // selected text supplies the id, so with duplicate
                                                                    // names the earliest list in shoppingLists wins.
                                                                    for (ShoppingListObject sl : shoppingLists) {
                                                                        if (sl.name.compareTo(slName) == 0) {
                                                                            slId = sl.id;
                                                                            break;
                                                                        }
                                                                    }
                                                                }

                                                                // The chosen name is saved even when it is empty,
                                                                // which clears the remembered selection.
                                                                SharedPreferences.Editor editor = CommonClass.settingsUserCustom.edit();
                                                                editor.putString("settingSelectedShoppingList", slName);
                                                                editor.commit();

                                                                if (slId != 0) {
                                                                    DatabaseUserClass db = new DatabaseUserClass(getApplicationContext());
                                                                    int countList = db.ShoppingListItemCount(slId, 0);

                                                                    // Same 200 item limit as the single-list path,
                                                                    // followed by a duplicate check so the article is
                                                                    // never copied into a list that already holds its
                                                                    // barcode.
                                                                    if (countList < 200) {
                                                                        if (!db.IsBarcodeInShoppingListExists(barcode, slId)) {
                                                                            int cnt = db.CopyToOtherList(barcode, slId, false);

                                                                            if (cnt > 0) {
                                                                                CommonClass.showSnackbarMessage(mainView, getString(R.string.NoticeListItemAdded), getString(R.string.button_ok), 0, CommonClass.MessageSeverity.Info);
                                                                                listView.invalidateViews();
                                                                            } else {
                                                                                CommonClass.showSnackbarMessage(mainView, getString(R.string.NoticeListItemNotAdded), getString(R.string.button_ok), 1, CommonClass.MessageSeverity.Error);
                                                                            }
                                                                        } else {
                                                                            CommonClass.showSnackbarMessage(mainView, getString(R.string.NoticeListItemAlreadyExits), getString(R.string.button_ok), 1, CommonClass.MessageSeverity.Warning);
                                                                        }
                                                                    }
                                                                    else {
                                                                        CommonClass.showSnackbarMessage(mainView, getString(R.string.NoticeMaxListItemReached) + " (" + String.valueOf(200) + ")", getString(R.string.button_ok), 1, CommonClass.MessageSeverity.Warning);
                                                                    }

                                                                    db.close();
                                                                } else {
                                                                    CommonClass.showSnackbarMessage(mainView, getString(R.string.NoticeNoListSelected), getString(R.string.button_ok), 0, CommonClass.MessageSeverity.Info);
                                                                }
                                                            }
                                                        })
                                                        .setNegativeButton(R.string.DialogCancel, new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int id) {
                                                            }
                                                        });

                                                AlertDialog alertDialog = alertDialogBuilder.create();
                                                alertDialog.show();
                                            } else {
                                                // Reached when the query returns no shopping lists.
                                                CommonClass.showSnackbarMessage(mainView, getString(R.string.NoticeNoShopingListAdd), getString(R.string.button_ok), 0, CommonClass.MessageSeverity.Info);
                                            }
                                        }
                                        break;
                                        // Same as tapping the row: opens ArticleView for a result,
                                        // and reloads at once in frequency order.
                                        case R.id.history_open: {
                                            Intent intent = new Intent(getApplicationContext(), ArticleView.class);
                                            intent.putExtra("EAN_CODE", barcode);
                                            intent.putExtra("EAN_APP_MODULE", 7);
                                            intent.putExtra("UPDATE_NAME", true);
                                            intent.putExtra("UPDATE_INDEX", position);

                                            startActivityForResult(intent, 1);

                                            if (sorting == 3) {
                                                GetResultList();
                                            }
                                        }
                                        break;
                                        case R.id.history_delete: {
                                            new AlertDialog.Builder(ctw)
                                                    .setTitle(getString(R.string.DialogDeleteTitle))
                                                    .setMessage(getString(R.string.DialogDeleteMessage))
                                                    .setPositiveButton(getString(R.string.DialogDeleteConfirm), new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int whichButton) {

                                                            DatabaseUserClass db = new DatabaseUserClass(getApplicationContext());
                                                            // A return value of 1 is treated as success; any
                                                            // other value leaves the list unchanged and shows an
                                                            // error.
                                                            int retVal = db.DeleteHistory(barcode);
                                                            db.close();

                                                            if (retVal == 1) {
                                                                // Removes the row by the position captured when this
                                                                // row was drawn; mItems is the adapter's own list,
                                                                // so notifyDataSetChanged then redraws the rows.
                                                                mItems.remove(position);

                                                                notifyDataSetChanged();

                                                                // Deleting the last row switches to the
                                                                // empty-history text, as LoadList.onPostExecute does
                                                                // for an empty result.
                                                                if (mItems.size() == 0) {
                                                                    txtEmptyHistory.setVisibility(View.VISIBLE);
                                                                    listView.setVisibility(View.GONE);
                                                                }

                                                                CommonClass.showSnackbarMessage(mainView, getString(R.string.NoticeHistoryRemove), getString(R.string.button_ok), 0, CommonClass.MessageSeverity.Info);
                                                            } else {
                                                                CommonClass.showSnackbarMessage(mainView, getString(R.string.NoticeHistoryRemoveFailed), getString(R.string.button_ok), 1, CommonClass.MessageSeverity.Error);
                                                            }
                                                        }
                                                    })
                                                    .setNeutralButton(getString(R.string.DialogCancel), null)
                                                    .create().show();
                                        }
                                        break;
                                    }
                                    return true;
                                }
                            });

                            // Reads PopupMenu's private mPopup field by reflection to turn on menu
                            // icons; if the field is absent or of another type, the exception is
                            // ignored and the popup is shown without icons.
                            try {
                                Field field = popup.getClass().getDeclaredField("mPopup");
                                field.setAccessible(true);
                                MenuPopupHelper menuPopupHelper = (MenuPopupHelper) field.get(popup);
                                menuPopupHelper.setForceShowIcon(true);
                            }
                            catch (Exception ignored) {}

                            popup.show();
                        }
                    }
                });
            }
            catch (Exception ex) {
                CommonClass.LogFunction(CommonClass.LogLevelCustom.Error, ex.getStackTrace()[0].getMethodName(), ex.getMessage());
            }

            // Returns null if inflation failed before v was assigned.
            return v;
        }
    }

    /**
     * Loads the history in the current sort order on a background thread, showing the shared
     * progress dialog from onPreExecute until onPostExecute.
     */
    private class LoadList extends AsyncTask<Integer, Void, ArrayList<SimpleArticleObject>> {

        /**
         * Runs on the thread that calls GetResultList and configures the shared dialog as
         * non-cancelable, so the user cannot dismiss it by back or an outside touch while the load
         * runs.
         */
        public LoadList(){
            progressBar.setCancelable(false);
            progressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressBar.setCanceledOnTouchOutside(false);
            progressBar.setMessage(getString(R.string.NoticeLoadingListArticles));
            progressBar.setProgress(0);
            progressBar.setMax(100);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shown on the UI thread before doInBackground starts.
            progressBar.show();
        }

        /**
         * Runs off the UI thread and only reads the list from the database. The list the adapter
         * holds is left alone here, and onPostExecute swaps the new one in.
         */
        @Override
        protected ArrayList<SimpleArticleObject> doInBackground(Integer... integer) {
            // Reads sorting at the moment the task runs, so a sort change saved just before
            // GetResultList is the one used.
            DatabaseUserClass db = new DatabaseUserClass(getApplicationContext());
            //get all history
            ArrayList<SimpleArticleObject> items = db.GetAllHistory(sorting);
            db.close();

            return items;
        }

        @Override
        protected void onPostExecute(final ArrayList<SimpleArticleObject> result) {
            // If the query returned null, size() below throws and the catch logs it; the finally
            // block still runs.
            super.onPostExecute(result);

            try {
                // The current list is emptied and mItems is pointed at the new one, so an adapter
                // built earlier still holds the old list object.
                if (mItems != null) {
                    mItems.clear();
                }

                mItems = result;

                // A non-empty result shows the list and binds the adapter; an empty one shows only
                // the empty-history text.
                if (mItems.size() > 0) {
                    listView.setVisibility(View.VISIBLE);
                    txtEmptyHistory.setVisibility(View.GONE);
                    // A new adapter is bound on every load because mItems was replaced above
                    // with a different list instance.
                    listView.setAdapter(new HistoryListAdapter(getApplicationContext(), mItems));
                    // Registers the list for a context menu on long press.
                    registerForContextMenu(listView);
                } else {
                    txtEmptyHistory.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.GONE);
                }
            }
            catch (Exception ex) {
                CommonClass.LogFunction(CommonClass.LogLevelCustom.Error, ex.getStackTrace()[0].getMethodName(), ex.getMessage());
            }
            finally {
                // Dismisses the dialog only if it is still showing; loadListAsyncTask is cleared
                // only in that case, so after onPause has already dismissed the dialog it keeps
                // its reference.
                if(progressBar.isShowing()) {
                    progressBar.dismiss();

                    loadListAsyncTask = null;
                }
            }
        }
    }
}
