/*
 * Shows the user's history of sent prices, read from the local user database, lets the user sort,
 * open or delete records, and uploads unsent records to the server. LoadList reads the rows off
 * the UI thread, then replaces mItems and attaches a new HistorySentListAdapter, which formats
 * price, date and store for each row and wires a per-row popup menu. URLSendPrices posts each
 * unsent record as its own form request with a checksum and writes back each record's upload
 * status. The sort mode lives in a preference and in the sorting field, and every reload reads it.
 * Row positions index straight into mItems, so row handlers and onActivityResult rely on the list
 * the adapter was built on.
 */
package com.raldadex.ScanIt;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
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
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

import static com.raldadex.ScanIt.CommonClass.*;

public class HistorySent extends AppCompatActivity {

    /**
     * Preference key holding the sort mode as a string, "0", "1" or "2"; onCreate parses it and
     * onOptionsItemSelected writes it.
     */
    private static final String listHistorySent = "listSortHistorySent";
    /**
     * One dialog shared by every LoadList: onCreate creates it, each LoadList constructor sets it
     * up, onPreExecute shows it and onPostExecute or onPause dismisses it.
     */
    private ProgressDialog progressBar;
    /**
     * Holds the load task that is running; onPostExecute clears it only when it also dismisses the
     * dialog.
     */
    private LoadList loadListAsyncTask = null;
    ListView listView = null;
    TextView txtEmptyHistorySent = null;
    /**
     * Rows on screen, in the order the database returned them; list positions, the UPDATE_INDEX
     * extra and popup handlers all index into this list.
     */
    protected ArrayList<ArticleObject> mItems;
    View mainView = null;
    /**
     * 0 sorts by title, 1 by date and 2 by price, matching the three sort menu items; it is passed
     * as is to GetAllSentHistory.
     */
    int sorting = 0;
    /**
     * These date strings are computed once in onCreate and compared by getView against each
     * formatted row date to choose a relative label or a shorter format.
     */
    String thisYear = "";
    String lastYear = "";
    String today = "";
    String yesterday = "";
    String tomorrow = "";

    /**
     * Uploads only when a network is available and the connection type value is at or below
     * networkTransferSetting. Otherwise it warns, with one message for no connection and another
     * when a connection exists but the setting rules it out.
     */
    private void sendHistoryPrices() {
        if (isNetworkAvailable(getApplicationContext()) &&
                (CommonClass.NetworkConnectionType(getApplicationContext()) <= networkTransferSetting)) {
            URLSendPrices send = new URLSendPrices();
            send.execute();
        } else if (!isNetworkAvailable(getApplicationContext())){
            CommonClass.showSnackbarMessage(mainView, getString(R.string.NoticeNoInternetConnection), getString(R.string.button_ok), -1, CommonClass.MessageSeverity.Warning);
        } else {
            CommonClass.showSnackbarMessage(mainView, getString(R.string.NoticeDataConnectionNotEnabled), getString(R.string.button_ok), -1, CommonClass.MessageSeverity.Warning);
        }
    }

    /**
     * Request code 1 comes from both the row click and the popup's open item, and both pass the
     * row position as UPDATE_INDEX.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if ((resultCode == RESULT_OK) && (requestCode == 1)) {

            // A missing extra gives -1 and nothing changes; otherwise the index is the row
            // position at launch, so it names the right record only while mItems keeps that order.
            int index = data.getIntExtra("UPDATE_INDEX", -1);
            if (index != -1) {
                ArticleObject articleObj = mItems.get(index);
                String name = data.getStringExtra("UPDATE_NAME");
                // A null or empty name keeps the old one; the new name changes only the in-memory
                // object, and invalidateViews redraws the rows to show it.
                if ((name != null) &&
                    (name.length() > 0)) {
                    articleObj.name = name;
                    listView.invalidateViews();
                }
            }
        }
    }

    /**
     * Dismissing here means a LoadList finishing later finds the dialog not showing, so its
     * finally block leaves loadListAsyncTask set.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if(progressBar != null)
            progressBar.dismiss();
    }

    /**
     * Order matters: views are bound, sorting is read and progressBar is created before
     * GetResultList, because LoadList's constructor configures progressBar and its onPostExecute
     * uses listView and txtEmptyHistorySent. Any exception is logged and ends setup at that point.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.history_sent);

            mainView = findViewById(R.id.historySentViewLayout);

            Toolbar toolBar = (Toolbar) findViewById(R.id.toolbar_history_sent);
            setSupportActionBar(toolBar);
            toolBar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });

            txtEmptyHistorySent = (TextView) findViewById(R.id.txtEmptyHistorySent);
            listView = (ListView) findViewById(R.id.historySentListView);

            // Tapping a row opens ArticleView for its barcode with module 8, asks for name updates
            // and passes the position so onActivityResult can patch the matching mItems entry.
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                    try {
                        ArticleObject articleObj = mItems.get(position);
                        Intent articleIntent = new Intent(getApplicationContext(), ArticleView.class);
                        articleIntent.putExtra("EAN_CODE", articleObj.barcode);
                        articleIntent.putExtra("EAN_APP_MODULE", 8);
                        articleIntent.putExtra("UPDATE_NAME", true);
                        articleIntent.putExtra("UPDATE_INDEX", position);

                        startActivityForResult(articleIntent, 1);

                    } catch (Exception e) {
                        // Logs the method name from the top stack frame together with the message.
                        LogFunction(LogLevelCustom.Error, e.getStackTrace()[0].getMethodName(), e.getMessage());
                    }
                }
            });


            // A stored value that is not a number throws here, and the outer catch logs it and
            // skips the rest of setup.
            sorting = Integer.valueOf(settingsUserCustom.getString(listHistorySent, "0").trim());

            mItems = new ArrayList<>();
            progressBar = new ProgressDialog(HistorySent.this);

            if (isFullscreen) {
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }

            // These must be set before the first rows are drawn, since getView uses them on every
            // bind.
            today = GetToday("");
            yesterday = GetYesterday("");
            tomorrow = GetTomorrow("");
            lastYear = GetLastYear();
            thisYear = GetYear();

            GetResultList();

        } catch (Exception e) {
            LogFunction(LogLevelCustom.Error, e.getStackTrace()[0].getMethodName(), e.getMessage());
        }
    }

    /**
     * Starts a fresh LoadList on each call; onCreate, delete-all and each sort change call it, so
     * the list is always read again from the database.
     */
    private void GetResultList() {
        try {
            loadListAsyncTask = new LoadList();
            loadListAsyncTask.execute();
        } catch (Exception e) {
            LogFunction(LogLevelCustom.Error, e.getStackTrace()[0].getMethodName(), e.getMessage());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        try {
            MenuItem mi = null;
            getMenuInflater().inflate(R.menu.menu_history_sent, menu);

            // Checks the sort item that matches the stored mode; a value outside 0 to 2 leaves
            // every item unchecked.
            if (sorting == 0)
                mi = menu.findItem(R.id.HistorySentSortTitle);
            else if (sorting == 1)
                mi = menu.findItem(R.id.HistorySentSortDate);
            else if (sorting == 2)
                mi  = menu.findItem(R.id.HistorySentSortPrice);


            if (mi != null)
                mi.setChecked(true);

        } catch (Exception e) {
            LogFunction(LogLevelCustom.Error, e.getStackTrace()[0].getMethodName(), e.getMessage());
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Delete-all and send act only when rows are loaded, otherwise they show an info notice. Any
     * other item goes to the sort branch, which stores the mode with commit, updates sorting and
     * reloads. It returns false for every item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        try {
            if (item.getItemId() == R.id.HistorySentDeleteAll) {
                if(mItems.size() > 0) {
                    // Wraps the activity in the popup style so the dialog uses that theme.
                    Context ctx = new ContextThemeWrapper(this, R.style.MyPopupMenu);
                    AlertDialog.Builder dialogAlert = new AlertDialog.Builder(ctx);

                    dialogAlert.setTitle(getString(R.string.DialogDeleteTitle));
                    dialogAlert.setMessage(getString(R.string.DialogDeleteAllHistoryMessage));
                    dialogAlert.setPositiveButton(getString(R.string.DialogDeleteConfirm), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Deletes every sent-history row, then reloads so the screen shows the
                            // empty state from the database.
                            DatabaseUserClass db = new DatabaseUserClass(getApplicationContext());
                            db.DeleteAllSentHistory();
                            db.close();
                            GetResultList();
                        }
                    });

                    dialogAlert.setNeutralButton(getString(R.string.DialogCancel), null);

                    dialogAlert.create().show();

                } else
                    CommonClass.showSnackbarMessage(mainView, getString(R.string.NoticeNoArticlesInList), getString(R.string.button_ok), 0, CommonClass.MessageSeverity.Info);
            }
            else if (item.getItemId() == R.id.HistorySentSend) {
                if(mItems.size() > 0)
                    sendHistoryPrices();
                else
                    CommonClass.showSnackbarMessage(mainView, getString(R.string.NoticeNoArticlesInList), getString(R.string.button_ok), 0, CommonClass.MessageSeverity.Info);
            } else {
                // An editor is made for any other item, but only the three sort ids write to it;
                // commit saves at once, before the reload reads the sort mode.
                SharedPreferences.Editor editor = settingsUserCustom.edit();
                if (item.getItemId() == R.id.HistorySentSortTitle) {
                    item.setChecked(true);
                    editor.putString(listHistorySent, "0");
                    editor.commit();
                    sorting = 0;
                    GetResultList();
                } else if (item.getItemId() == R.id.HistorySentSortDate) {
                    item.setChecked(true);
                    editor.putString(listHistorySent, "1");
                    editor.commit();
                    sorting = 1;
                    GetResultList();
                } else if (item.getItemId() == R.id.HistorySentSortPrice) {
                    item.setChecked(true);
                    editor.putString(listHistorySent, "2");
                    editor.commit();
                    sorting = 2;
                    GetResultList();
                }
            }
        } catch (Exception e) {
            LogFunction(LogLevelCustom.Error, e.getStackTrace()[0].getMethodName(), e.getMessage());
        }
        return false;
    }

    /**
     * Draws history rows in its own getView, so the text1 id handed to the superclass is never
     * filled by it. mObjects is the same list object as mItems when LoadList builds the adapter.
     */
    private class HistorySentListAdapter extends ArrayAdapter<ArticleObject> {

        // The objects this adapter wraps ....
        private List<ArticleObject> mObjects;


        public HistorySentListAdapter(Context context, List<ArticleObject> objects) {
            super(context, R.layout.history_sent_item, android.R.id.text1, objects);
            this.mObjects = objects;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = null;
            try {

                // Reuses a recycled row when the ListView offers one, and inflates a new one only
                // otherwise.
                if (convertView == null) {
                    // Inflate a new layout
                    LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    view = li.inflate(R.layout.history_sent_item, parent, false);

                } else {

                    view = convertView;
                }

                final ArticleObject model = mObjects.get(position);
                final int index = position;
                // Read from mItems rather than model, which gives the same barcode while this
                // adapter wraps mItems.
                final String article_code = mItems.get(position).barcode;

                // Even and odd positions get alternating backgrounds, reset on every bind because
                // views are recycled.
                if (position % 2 == 0)
                    view.setBackgroundResource(R.drawable.alternate_background_light2);
                else
                    view.setBackgroundResource(R.drawable.alternate_background_light0);


                final ImageView imgItem = (ImageView) view.findViewById(R.id.imageHistorySentItem);
                final TextView txtName = (TextView) view.findViewById(R.id.txtHistorySentName);
                final TextView txtPrice = (TextView) view.findViewById(R.id.txtHistorySentPrice);
                final TextView txtDate = (TextView) view.findViewById(R.id.txtHistorySentDate);
                final ImageView imgMenu = (ImageView) view.findViewById(R.id.imageHistorySentArticleMenu);

                txtName.setText(model.name);
                // Dots become commas, and a value with exactly one digit after the comma gets a
                // trailing zero: "2.5" becomes "2,5", the comma is at index 1 and the length is 3,
                // so it shows "2,50". "2.50" and "3" are left as they are, and ",5" is unchanged
                // because the comma is at index 0.
                String strPrice = model.price.replace(".", ",");

                if (strPrice.indexOf(",") > 0)
                    if (strPrice.indexOf(",") == (strPrice.length() - 2))
                        strPrice = strPrice + "0";

                // With a discount the price, euro sign and discount text pass through
                // applyRedFormat and are rendered as HTML; otherwise the plain price with a euro
                // sign is shown.
                if(model.discount > 0)
                    txtPrice.setText(Html.fromHtml(applyRedFormat(strPrice + "\u20AC" + CommonClass.discountText(model.discount))));
                else
                    txtPrice.setText(strPrice + "\u20AC");

                // Converts the stored timestamp to day.month.year form with unpadded time fields,
                // so the startsWith checks below can match the date strings computed in onCreate.
                String strDate = formatDate(model.date, "yyyy-MM-dd HH:mm:ss", "dd.MM.yyyy H:m:s");

                // The first matching case wins: today, yesterday or tomorrow replace the date
                // prefix with a word. A date in last year is re-formatted with unpadded day and
                // month and its year in italics, and a date in this year drops the year and uses a
                // short month name. Any other date keeps the full format.
                if(strDate.startsWith(today))
                    strDate = strDate.replace(today, getString(R.string.Today));
                else if(strDate.startsWith(yesterday))
                    strDate = strDate.replace(yesterday, getString(R.string.Yesterday));
                else if(strDate.startsWith(tomorrow))
                    strDate = strDate.replace(tomorrow, getString(R.string.Tomorrow));
                else if(strDate.contains(lastYear))
                    strDate = formatDate(model.date, "yyyy-MM-dd HH:mm:ss", "d.M.yyyy H:m:s").replace(lastYear, "<i>" + lastYear + "</i>");
                else if(strDate.contains(thisYear))
                    strDate = formatDate(model.date, "yyyy-MM-dd HH:mm:ss", "d. MMM H:m:s");

                // The store name is appended in bold brackets, and the whole string goes through
                // Html.fromHtml so the italic year tag also renders.
                if((model.store_name != null) && (model.store_name.length() > 0)) {
                    txtDate.setText(Html.fromHtml(strDate + " [<b>" + model.store_name + "</b>]"));
                } else
                    txtDate.setText(Html.fromHtml(strDate));

                txtName.setTextColor(Color.BLACK);
                txtPrice.setTextColor(Color.BLACK);
                txtDate.setTextColor(Color.BLACK);

                // When the cached barcode.jpg image cannot be loaded, a download is started only
                // if the connection type is within networkTransferPictureSetting. URLImage then
                // fetches it by barcode into this row's ImageView.
                if (!CommonClass.GetImageFileBitmap(HistorySent.this.getApplicationContext(), imgItem, CommonClass.imageType.article, article_code + ".jpg", -365, false)) {
                    if (isNetworkAvailable(getContext()) && (CommonClass.NetworkConnectionType(getContext()) <= networkTransferPictureSetting)) {
                        CustomImageClass img = new CustomImageClass();
                        img.img = imgItem;
                        img.keyName = String.valueOf(model.barcode);
                        img.imageType_2 = CommonClass.imageType.article;
                        new URLImage().execute(img);
                    }
                }

                // The listener captures the row's position at bind time as index, so its actions
                // refer to mItems at that position.
                imgMenu.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if(v.getId() == R.id.imageHistorySentArticleMenu) {
                            Context ctx = new ContextThemeWrapper(HistorySent.this, R.style.MyPopupMenu);
                            PopupMenu popup = new PopupMenu(ctx, v);
                            MenuInflater inflater = popup.getMenuInflater();
                            inflater.inflate(R.menu.menu_popup_history_sent, popup.getMenu());
                            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                                @Override
                                public boolean onMenuItemClick(MenuItem item) {

                                    // Read when the menu item is clicked, so it reflects mItems at
                                    // that moment rather than at bind time.
                                    final String barcode = mItems.get(index).barcode;

                                    Context contextPopupDeleteCustom = new ContextThemeWrapper(HistorySent.this, R.style.MyDialog);
                                    AlertDialog.Builder EditDialogDeleteCustom;

                                    switch(item.getItemId())
                                    {
                                        case R.id.history_sent_delete:

                                            EditDialogDeleteCustom = new AlertDialog.Builder(contextPopupDeleteCustom);
                                            EditDialogDeleteCustom.setTitle(getString(R.string.DialogDeleteTitle));
                                            EditDialogDeleteCustom.setMessage(getString(R.string.DialogDeleteMessage));
                                            EditDialogDeleteCustom.setPositiveButton(getString(R.string.DialogDeleteConfirm), new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    DatabaseUserClass db = new DatabaseUserClass(getApplicationContext());
                                                    // Deletes by record id; only a return of 1 counts as
                                                    // success. The row is then removed from mItems,
                                                    // which is the list this adapter wraps, and the
                                                    // empty text replaces the list when no rows remain.
                                                    int ret = db.DeleteSentHistory(String.valueOf(mItems.get(index).id));
                                                    db.close();

                                                    if(ret == 1) {
                                                        mItems.remove(index);
                                                        notifyDataSetChanged();
                                                        if (mItems.size() == 0) {
                                                            txtEmptyHistorySent.setVisibility(View.VISIBLE);
                                                            listView.setVisibility(View.GONE);
                                                        }
                                                        CommonClass.showSnackbarMessage(mainView, getString(R.string.NoticeHistoryRemove), getString(R.string.button_ok), 0, CommonClass.MessageSeverity.Info);
                                                    } else
                                                        CommonClass.showSnackbarMessage(mainView, getString(R.string.NoticeHistoryRemoveFailed), getString(R.string.button_ok), 1, CommonClass.MessageSeverity.Error);

                                                }
                                            });

                                            EditDialogDeleteCustom.setNeutralButton(getString(R.string.DialogCancel), null);
                                            EditDialogDeleteCustom.create().show();
                                            break;

                                        // Opens the article the same way a row tap does, so the
                                        // result returns to onActivityResult with the same index.
                                        case R.id.history_sent_open:

                                            Intent articleIntent = new Intent(getApplicationContext(), ArticleView.class);
                                            articleIntent.putExtra("EAN_CODE", barcode);
                                            articleIntent.putExtra("EAN_APP_MODULE", 8);
                                            articleIntent.putExtra("UPDATE_NAME", true);
                                            articleIntent.putExtra("UPDATE_INDEX", index);

                                            startActivityForResult(articleIntent, 1);
                                            break;
                                    }

                                    // Reports every click as handled, including ids the switch
                                    // does not cover.
                                    return true;
                                }
                            });

                            // Force the popup menu to show item icons
                            try {
                                // If the field is missing or is not a MenuPopupHelper, the
                                // exception is swallowed and the menu shows without forced icons.
                                Field field = popup.getClass().getDeclaredField("mPopup");
                                field.setAccessible(true);
                                ((MenuPopupHelper) field.get(popup)).setForceShowIcon(true);
                            } catch (Exception ignore) {

                            }

                            popup.show();//showing popup menu
                        }
                    }
                });
            } catch (Exception e) {
                LogFunction(LogLevelCustom.Error, e.getStackTrace()[0].getMethodName(), e.getMessage());
            }

            return view;
        }
    }

    /**
     * Loads sent history off the UI thread and rebuilds the list. It must be created after
     * progressBar exists, because the constructor configures it.
     */
    private class LoadList extends AsyncTask<Integer, Void, ArrayList<ArticleObject>> {

        public LoadList() {

            // Configures a spinner that cannot be cancelled by back or by touch outside, so the
            // user waits for the load to finish.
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
            progressBar.show();
        }

        @Override
        protected ArrayList<ArticleObject> doInBackground(Integer... params) {
            // Reads with the sorting value current when the task runs, so a sort change followed
            // by a reload shows the new order.
            DatabaseUserClass db = new DatabaseUserClass(getApplicationContext());
            ArrayList<ArticleObject> items = db.GetAllSentHistory(sorting);
            db.close();

            return items;
        }

        @Override
        protected void onPostExecute(ArrayList<ArticleObject> result) {
            super.onPostExecute(result);

            try {
                // Clearing empties the previous list, which the old adapter still wraps, before
                // the new result takes its place.
                if(mItems != null)
                    mItems.clear();

                // mItems is replaced by the list read from the database, here on the UI thread.
                // The adapter created below wraps this new list.
                mItems = result;

                // Each non-empty load gets a new adapter over the new list; an empty result hides
                // the list and shows the empty text.
                if (mItems.size() > 0) {
                    listView.setVisibility(View.VISIBLE);
                    txtEmptyHistorySent.setVisibility(View.GONE);
                    listView.setAdapter(new HistorySentListAdapter(getApplicationContext(), mItems));
                    registerForContextMenu(listView);
                } else {
                    txtEmptyHistorySent.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                LogFunction(LogLevelCustom.Error, e.getStackTrace()[0].getMethodName(), e.getMessage());
            } finally {
                // Runs even when the block above throws, so the spinner does not stay up after a
                // failed load.
                if(progressBar.isShowing()) {
                    progressBar.dismiss();
                    loadListAsyncTask = null;
                }
            }
        }
    }

    /**
     * Uploads each unsent record in turn, one HTTP POST per record, and updates that record's
     * status before moving to the next.
     */
    private class URLSendPrices extends AsyncTask<String, Void, Void> {

        /**
         * Holds the last response body, or the marker "Server" when the request failed or the
         * status was not 200.
         */
        String resultResponse = "";
        /**
         * Count of unsent records at the start, compared in onPostExecute with the count left
         * afterwards.
         */
        int sizeOfUnsentPrices = 0;

        @Override
        protected Void doInBackground(String... urls) {

            try {
                DatabaseUserClass db = new DatabaseUserClass(getApplicationContext());
                ArrayList<HistoryObject> temp = db.GetAllUnsentHistory();

                sizeOfUnsentPrices = temp.size();

                String strSHA1 = "";

                if(sizeOfUnsentPrices > 0) {
                    for (int i = 0; i < sizeOfUnsentPrices; i++) {
                        HistoryObject tempObj = temp.get(i);

                        // strSHA1 collects the same values as strValue in the same order, with no
                        // separators: barcode, "1", price, then the optional fields, serial number
                        // and BSSID.
                        strSHA1 = tempObj.barcode + "1" + tempObj.price;
                        // Keys and values are built as two parallel "##"-joined strings and split
                        // later, so the j-th key pairs with the j-th value; these start with send,
                        // version and price.
                        String strKey = "";
                        strKey += "send" + "##";
                        strKey += "version" + "##";
                        strKey += "price";

                        String strValue = "";
                        strValue += tempObj.barcode + "##";
                        strValue += "1" + "##";
                        strValue += tempObj.price;

                        // Each optional field follows one rule: its value when non-null and
                        // non-empty, otherwise "0" in both the hash input and the form value. A
                        // record with no store id sends store=0 and adds "0" to the hash input.
                        if ((tempObj.store_id != null) && (tempObj.store_id.length() > 0)) {
                            strSHA1 += tempObj.store_id;

                            strKey += "##" + "store";
                            strValue += "##" + tempObj.store_id;
                        } else {
                            strSHA1 += "0";

                            strKey += "##" + "store";
                            strValue += "##" + "0";
                        }

                        // The country id is always added, with no empty check.
                        strSHA1 += tempObj.country_id;
                        strKey += "##" + "country";
                        strValue += "##" + tempObj.country_id;

                        if ((tempObj.discount != null) && (tempObj.discount.length() > 0)) {
                            strSHA1 += tempObj.discount;

                            strKey += "##" + "discount";
                            strValue += "##" + tempObj.discount;
                        } else {
                            strSHA1 += "0";

                            strKey += "##" + "discount";
                            strValue += "##" + "0";
                        }

                        if ((tempObj.discount_date_validity != null) && (tempObj.discount_date_validity.length() > 0)) {
                            strSHA1 += tempObj.discount_date_validity;

                            strKey += "##" + "discount_date_validity";
                            strValue += "##" + tempObj.discount_date_validity;
                        } else {
                            strSHA1 += "0";

                            strKey += "##" + "discount_date_validity";
                            strValue += "##" + "0";
                        }

                        if ((tempObj.name != null) && (tempObj.name.length() > 0)) {
                            strSHA1 += tempObj.name;

                            strKey += "##" + "note";
                            strValue += "##" + tempObj.name;
                        } else {
                            strSHA1 += "0";

                            strKey += "##" + "note";
                            strValue += "##" + "0";
                        }

                        if ((tempObj.receipt_record != null) && (tempObj.receipt_record.length() > 0)) {
                            strSHA1 += tempObj.receipt_record;

                            strKey += "##" + "receipt";
                            strValue += "##" + tempObj.receipt_record;
                        } else {
                            strSHA1 += "0";

                            strKey += "##" + "receipt";
                            strValue += "##" + "0";
                        }

                        if ((tempObj.store_name != null) && (tempObj.store_name.length() > 0)) {
                            strSHA1 += tempObj.store_name;

                            strKey += "##" + "store_name";
                            strValue += "##" + tempObj.store_name;
                        } else {
                            strSHA1 += "0";

                            strKey += "##" + "store_name";
                            strValue += "##" + "0";
                        }

                        if ((tempObj.date != null) && (tempObj.date.length() > 0)) {
                            strSHA1 += tempObj.date;

                            strKey += "##" + "current_date";
                            strValue += "##" + tempObj.date;
                        } else {
                            strSHA1 += "0";

                            strKey += "##" + "current_date";
                            strValue += "##" + "0";
                        }

                        strSHA1 += deviceSerialNumber;
                        strKey += "##" + "sn";
                        strValue += "##" + deviceSerialNumber;

                        strSHA1 += deviceWiFiBSSID;
                        strKey += "##" + "b";
                        strValue += "##" + deviceWiFiBSSID;

                        // Hashes the collected string with SendPriceSeed; the result feeds only
                        // the checksum below.
                        strSHA1 = sha1(strSHA1, SendPriceSeed);

                        // Checksum built from selected parts of the hash
                        strKey += "##" + "c";
                        // Takes four two-character slices starting at 23, 7, 0 and 17, giving an
                        // eight-character value, so the hash string must be at least 25 characters
                        // long.
                        strValue += "##" + strSHA1.substring(23, 25) + strSHA1.substring(7, 9) + strSHA1.substring(0, 2) + strSHA1.substring(17, 19);

                        // Statistics and the auth token are added only when non-empty, and they
                        // come after hashing, so neither is part of the checksum.
                        String strStat = settings.getString("txtStatistics", "");

                        if(strStat.length() > 0) {
                            strKey += "##" + "stat";
                            strValue += "##" + strStat;
                        }

                        String strAuth = settingsUserCustom.getString("settingsUserAuthToken", "");

                        if(strAuth.length() > 0) {
                            strKey += "##" + "auth";
                            strValue += "##" + strAuth;
                        }

                        String[] strKeyArray = strKey.split("##");
                        String[] strValueArray = strValue.split("##");

                        try {
                            // Both the connection and the socket read time out after 30000 ms,
                            // that is 30 seconds.
                            HttpParams timeoutParams = new BasicHttpParams ();
                            HttpConnectionParams.setConnectionTimeout (timeoutParams, 30000);
                            HttpConnectionParams.setSoTimeout (timeoutParams, 30000);

                            HttpClient client = new DefaultHttpClient(timeoutParams);
                            HttpPost post = new HttpPost(AppURL);

                            try {
                                // The capacity is only an initial size; the list grows to hold
                                // every key and value pair.
                                List<NameValuePair> nameValuePairs = new ArrayList<>(2);
                                for(int j = 0; j < strKeyArray.length; j++)
                                    nameValuePairs.add(new BasicNameValuePair(strKeyArray[j], strValueArray[j]));

                                // Sends the pairs as a UTF-8 URL-encoded form body to AppURL.
                                post.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
                                HttpResponse response = client.execute(post);

                                if (response != null) {

                                    // Only status 200 keeps the body; any other status, and any
                                    // exception in either try, sets "Server", which the checks
                                    // below treat as a failed send.
                                    if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                                        resultResponse = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
                                    } else
                                        resultResponse = "Server";
                                }
                            } catch (Exception e) {
                                resultResponse = "Server";
                            }
                        } catch (Exception e) {
                            resultResponse = "Server";
                        }

                        String isUploaded = "";
                        Boolean canUpdateRecord = false;

                        // The response is matched with contains() in this order, so a body holding
                        // several keywords takes the first match. "Version" leaves canUpdateRecord
                        // false, so the record is not updated and stays unsent for the next
                        // attempt. Error, Server, Unauthorized and Info mark it "0". Any other
                        // body, including an empty one, counts as success and marks it "1".
                        if(resultResponse.contains("Version")) {
                            CommonClass.showSnackbarMessage(getApplicationContext(), mainView, getString(R.string.NoticeOldVersion), getString(R.string.button_ok), -1, CommonClass.MessageSeverity.Warning);
                        } else if(resultResponse.contains("Error")) {
                            canUpdateRecord = true;
                            CommonClass.showSnackbarMessage(mainView, getString(R.string.NoticeDataSendFailed), getString(R.string.button_ok), 1, CommonClass.MessageSeverity.Error);
                            isUploaded = "0";
                        } else if(resultResponse.contains("Server")) {
                            canUpdateRecord = true;
                            CommonClass.showSnackbarMessage(mainView, getString(R.string.NoticeBadServer), getString(R.string.button_ok), 1, CommonClass.MessageSeverity.Error);
                            isUploaded = "0";
                        } else if(resultResponse.contains("Unauthorized")) {
                            canUpdateRecord = true;
                            isUploaded = "0";
                            CommonClass.showSnackbarMessage(mainView, getString(R.string.NoticeUnauthorized), getString(R.string.button_ok), -1, CommonClass.MessageSeverity.Error);
                        } else if(resultResponse.contains("Info")) {
                            canUpdateRecord = true;
                            isUploaded = "0";
                            String strTemp = resultResponse.replace("Info", "").trim();
                            if(strTemp.length() > 0)
                                CommonClass.showSnackbarMessage(mainView, strTemp, getString(R.string.button_ok), -1, CommonClass.MessageSeverity.Info);
                        } else {
                            canUpdateRecord = true;
                            isUploaded = "1";
                            CommonClass.showSnackbarMessage(mainView, getString(R.string.NoticeDataSendSuccessful), getString(R.string.button_ok), 0, CommonClass.MessageSeverity.Info);
                        }

                        // Writes the status only when a branch above allowed it, so a "Version"
                        // reply leaves the record as it was.
                        if((tempObj != null) && (canUpdateRecord))
                            db.UpdateSentHistory(tempObj.id, isUploaded);
                    }
                }

                // Closed only after the loop has handled every record.
                db.close();
                temp.clear();

            } catch (Exception e) {
                LogFunction(LogLevelCustom.Error, e.getStackTrace()[0].getMethodName(), e.getMessage());
            }

            return null;
        }

        /**
         * Counts unsent records again after the uploads. If some existed and none remain, it shows
         * the history-sent notice; if none existed, it says there was nothing to send. When
         * records remain, the notices shown per record are all the user sees.
         */
        @Override
        protected void onPostExecute(Void input) {
            super.onPostExecute(input);

            DatabaseUserClass db = new DatabaseUserClass(getApplicationContext());
            ArrayList<HistoryObject> temp = db.GetAllUnsentHistory();
            int size = temp.size();

            if((sizeOfUnsentPrices > 0) && (size == 0)) {
                CommonClass.showSnackbarMessage(mainView, getString(R.string.NoticeDataSendHistory), getString(R.string.button_ok), 0, CommonClass.MessageSeverity.Info);
            }
            else if (sizeOfUnsentPrices == 0)
                CommonClass.showSnackbarMessage(mainView, getString(R.string.NoticeDataNoHistoryToSend), getString(R.string.button_ok), 0, CommonClass.MessageSeverity.Info);

            db.close();
        }
    }
}
