/*
 * Shows one store's discounted articles in a list and lets the user re-sort them, mark them
 * ignored, add them to shopping lists and send a report about them. onCreate reads the store id
 * and the saved sort code, caches date strings and starts LoadList. LoadList reads the articles
 * from the user database off the UI thread and hands them to DiscountArticleAdapter. The adapter
 * builds each row, queries the user database per row, and attaches a popup menu whose actions
 * change the database and the shared mItems list. The report action builds two parallel
 * "##"-joined strings, which URLReportSend splits back into form fields for an HTTP POST before
 * showing the reply as a snackbar.
 */
package com.raldadex.ScanIt;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.view.menu.MenuPopupHelper;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.Toolbar;
import android.text.Html;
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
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
import org.apache.http.util.EntityUtils;

/**
 * Activity whose central state is mItems, which LoadList, the adapter, the row click handler, the
 * popup menu and onActivityResult all share; list view positions are used directly as indexes into
 * it, so header rows count as positions too.
 */
public class DiscountsStore extends AppCompatActivity {

    //region Private Fields
    private static final String listSort = "listCampaignsSort";
    /**
     * Header rows (isHeader true) and article rows in display order; every finished LoadList
     * replaces the whole list, and the ignore action may remove a row from it in place.
     */
    private ArrayList<ShoppingListItemStoreObject> mItems = null;
    private ListView listView;
    /**
     * Rebuilt by each LoadList that returns rows; it stays null until the first non-empty load.
     */
    DiscountArticleAdapter listAdapter;
    private TextView txtEmptyDiscountStore;
    /**
     * Holds the most recently started LoadList; a finished task resets it to null only if the
     * progress dialog was still showing.
     */
    private LoadList loadListAsyncTask = null;
    /**
     * Sort code handed to the database query and used to pick header text: 0 name, 1 price
     * ascending, 2 price descending, 3 date ascending, 4 date descending, 5 discount type.
     */
    private int sorting = 0;
    /**
     * Stays 0 when the starting intent carries no STORE_ID extra.
     */
    private int storeID = 0;
    /**
     * Discount code to display name, loaded once in onCreate and used only for header text when
     * sorting is 5.
     */
    private HashMap<Integer, String> dbDiscounts;
    /**
     * Created once in onCreate and reused by every LoadList, which configures it in its
     * constructor, shows it before the query and dismisses it afterwards.
     */
    private ProgressDialog progressBar;
    /**
     * Anchor view for every snackbar message this activity shows.
     */
    View mainView;

    /**
     * Filled once in onCreate; each row's validity date, formatted as "yyyy-MM-dd" with an empty
     * output format, is compared against these, so a match needs both sides to come out in the
     * same form.
     */
    String today = "";
    String yesterday = "";
    String tomorrow = "";
    String lastYear = "";
    String thisYear = "";
    //endregion

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Request code 1 comes only from the row click handler, which also puts UPDATE_INDEX into
        // the intent it starts; both conditions are evaluated.
        if (resultCode == RESULT_OK & requestCode == 1)
        {
            // -1 means the result carried no row index, and then nothing is changed.
            int index = data.getIntExtra("UPDATE_INDEX",-1);
            if(index != -1) {
                // The returned index is used as a position in the current mItems, and only a
                // non-empty returned name replaces the stored one.
                ShoppingListItemStoreObject article = mItems.get(index);
                String name = data.getStringExtra("UPDATE_NAME");
                if (name != null && name.length() > 0) {
                    article.article_name = name;
                    // Redraws the visible rows from mItems without rebuilding the adapter, so the
                    // edited name appears at once.
                    listView.invalidateViews();
                }
            }
        }
    }

    @Override
    protected void onPause()
    {
        // Dismissing here means that a LoadList still running will find the dialog not showing
        // when it finishes, so it leaves loadListAsyncTask set.
        super.onPause();

        if(progressBar != null)
            progressBar.dismiss();
    }
    //region Methods
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Any exception thrown during setup skips every step after it, including the list load and
        // the ad setup, and is only logged.
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.discounts_store);

            if(CommonClass.isFullscreen)
            {
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN); // For Removing Notification bar
            }

            mainView = findViewById(R.id.discountStoreViewLayout);

            // Must exist before the first LoadList is constructed below, because the LoadList
            // constructor configures this dialog.
            progressBar = new ProgressDialog(this);

            // setting toolbar
            Toolbar myToolbar = findViewById(R.id.toolbar_discounts_store);
            setSupportActionBar(myToolbar);
            myToolbar.setTitle(getString(R.string.DiscountStores));
            // Setting toolbar navigation button
            myToolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });

            // An empty list up front, so a click before the first load finishes just finds nothing
            // at that position.
            mItems = new ArrayList<>();

            listView = (ListView)findViewById(R.id.discountStoreListView);
            // Clicking an article opens it in the article view
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    try
                    {
                        // The clicked position indexes mItems directly; header rows are skipped
                        // here.
                        ShoppingListItemStoreObject article = mItems.get(position);
                        if(!article.isHeader) // Do nothing for header item
                        {
                            // Open article for viewing or editing
                            Intent articleView = new Intent(getApplicationContext(), ArticleView.class);
                            articleView.putExtra("EAN_CODE", article.article_barcode);
                            articleView.putExtra("EAN_APP_MODULE", 4);
                            articleView.putExtra("UPDATE_NAME", true);
                            // Sent so that onActivityResult can find this row again when
                            // ArticleView reports a changed name under request code 1.
                            articleView.putExtra("UPDATE_INDEX", position);
                            startActivityForResult(articleView, 1);
                        }
                    }
                    catch (Exception e)
                    {
                        CommonClass.LogFunction(CommonClass.LogLevelCustom.Error, e.getStackTrace()[0].getMethodName(), e.getMessage());
                    }
                }
            });

            txtEmptyDiscountStore = (TextView)findViewById(R.id.txtEmptyDiscountStore);

            // Get discount codes from database
            DatabaseSystemClass dbSystem = new DatabaseSystemClass(getApplicationContext());
            // Loaded before LoadList starts, so discount-type headers can be resolved when the
            // rows are first drawn.
            dbDiscounts = dbSystem.GetAllDiscounts();

            dbSystem.close();

            // Get store id from intent
            if(getIntent().hasExtra("STORE_ID"))
            {
                // Title comes from STORE_NAME only when STORE_ID is present; otherwise storeID
                // stays 0 and the title set on the toolbar above remains.
                storeID = getIntent().getIntExtra("STORE_ID",0);

                setTitle(getIntent().getStringExtra("STORE_NAME"));
            }

            // Get sorting
            sorting = Integer.valueOf(CommonClass.settingsUserCustom.getString(listSort, "0").trim());

            // Computed once per onCreate and reused by every row the adapter draws.
            today = CommonClass.GetToday("");
            yesterday = CommonClass.GetYesterday("");
            tomorrow = CommonClass.GetTomorrow("");
            lastYear = CommonClass.GetLastYear();
            thisYear = CommonClass.GetYear();

            // First load uses the storeID and sorting just read; LoadList reads both fields on its
            // background thread.
            loadListAsyncTask = new LoadList();
            loadListAsyncTask.execute();

            String userToken = CommonClass.settingsUserCustom.getString("settingsUserAuthToken", "");
            String statistics = CommonClass.settings.getString("txtStatistics", "");

            // Hide ads for authorized users or when statistics are set
            if(userToken.length() > 0 || statistics.length() == 3)
            {
                CommonClass.hideAds(getWindow().getDecorView(), R.id.adViewDiscountsStore);
            }
            else
            {
                //-------------------------------------- Ad controller -----------------------------------------
                CommonClass.putAds(getWindow().getDecorView(), R.id.adViewDiscountsStore);
                //----------------------------------------------------------------------------------------------
            }
        }
        catch (Exception e)
        {
            CommonClass.LogFunction(CommonClass.LogLevelCustom.Error, e.getStackTrace()[0].getMethodName(), e.getMessage());
        }
    } //End of OnCreate

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        try
        {
            // Inflate the menu; this adds items to the action bar if it is present.
            getMenuInflater().inflate(R.menu.menu_discounts_store, menu);

            // Set checked depending on sort set
            MenuItem menuItem = null;
            // Checks the menu entry that matches the stored sort code; a code outside 0–5 leaves
            // every entry unchecked.
            if (sorting == 0)
                menuItem = menu.findItem(R.id.discounts_sorting_name);
            else if (sorting == 1)
                menuItem = menu.findItem(R.id.discounts_sorting_price_ascending);
            else if (sorting == 2)
                menuItem = menu.findItem(R.id.discounts_sorting_price_descending);
            else if (sorting == 3)
                menuItem = menu.findItem(R.id.discounts_sorting_date_ascending);
            else if (sorting == 4)
                menuItem = menu.findItem(R.id.discounts_sorting_date_descending);
            else if (sorting == 5)
                menuItem = menu.findItem(R.id.discounts_sorting_discount_type);
            if (menuItem != null)
                menuItem.setChecked(true);
        }
        catch (Exception e)
        {
            CommonClass.LogFunction(CommonClass.LogLevelCustom.Error, e.getStackTrace()[0].getMethodName(), e.getMessage());
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try
        {
            // Get custom user settings so that we can write into them
            SharedPreferences.Editor editorUserCustom = CommonClass.settingsUserCustom.edit();

            // Handle item selection
            if(item.getItemId() == R.id.discounts_sorting_name)
            {
                item.setChecked(true);
                editorUserCustom.putString(listSort, "0");
                editorUserCustom.commit();

                // Re-sort, re-set adapter and refresh the list view with sorting set to 0 -> name
                sorting = 0;

                loadListAsyncTask = new LoadList();
                loadListAsyncTask.execute();
            }
            else if(item.getItemId() == R.id.discounts_sorting_price_ascending)
            {
                item.setChecked(true);
                editorUserCustom.putString(listSort, "1");
                editorUserCustom.commit();

                // Re-sort, re-set adapter and refresh the list view with sorting set to 1 -> price ascending
                sorting = 1;

                loadListAsyncTask = new LoadList();
                loadListAsyncTask.execute();
            }
            else if(item.getItemId() == R.id.discounts_sorting_price_descending)
            {
                item.setChecked(true);
                editorUserCustom.putString(listSort, "2");
                editorUserCustom.commit();

                // Re-sort, re-set adapter and refresh the list view with sorting set to 2 -> price descending
                sorting = 2;

                loadListAsyncTask = new LoadList();
                loadListAsyncTask.execute();
            }
            else if(item.getItemId() == R.id.discounts_sorting_date_ascending)
            {
                item.setChecked(true);
                editorUserCustom.putString(listSort, "3");
                editorUserCustom.commit();

                // Re-sort, re-set adapter and refresh the list view with sorting set to 3 -> date ascending
                sorting = 3;

                loadListAsyncTask = new LoadList();
                loadListAsyncTask.execute();
            }
            else if(item.getItemId() == R.id.discounts_sorting_date_descending)
            {
                item.setChecked(true);
                editorUserCustom.putString(listSort, "4");
                editorUserCustom.commit();

                // Re-sort, re-set adapter and refresh the list view with sorting set to 4 -> date descending
                sorting = 4;

                loadListAsyncTask = new LoadList();
                loadListAsyncTask.execute();
            }
            else if(item.getItemId() == R.id.discounts_sorting_discount_type)
            {
                item.setChecked(true);
                editorUserCustom.putString(listSort, "5");
                editorUserCustom.commit();

                // Re-sort, re-set adapter and refresh the list view with sorting set to 5 -> discount type
                sorting = 5;

                loadListAsyncTask = new LoadList();
                loadListAsyncTask.execute();
            }
        }
        catch (Exception e)
        {
            CommonClass.LogFunction(CommonClass.LogLevelCustom.Error, e.getStackTrace()[0].getMethodName(), e.getMessage());
        }
        // Returns false for every item, handled or not.
        return false;
    }

    /**
     * Sends a report about one barcode when a network is available and the current connection
     * type's code does not exceed networkTransferSetting; otherwise it may show an offline warning
     * instead.
     */
    public void sendReport(String barcode){
        try
        {
            // Check network first
            if (CommonClass.isNetworkAvailable(getApplicationContext()) && CommonClass.networkTransferSetting >= CommonClass.NetworkConnectionType(getApplicationContext())) {

                // Send report
                // Create unique checksum
                String number = barcode + "1";
                String text = "";
                String text_key = text + "report##version";
                // For barcode "123" the strings start as key "report##version" and value "123##1".
                String text_value = barcode + "##1";

                // If we use text at all in ean report
                text_key = text_key + "##text";
                // The text field is sent empty: the value becomes "123##1##", then "123##1####5"
                // after the type step, which splits into 123, 1, an empty string and 5, matching
                // report, version, text and type.
                text_value = text_value + "##";

                // Report type
                number = number + "5";
                text_key = text_key + "##type";
                text_value = text_value + "##5";

                // Device serial number
                number = number + CommonClass.deviceSerialNumber;
                text_key = text_key + "##sn";
                // The serial number is URL-encoded in the value but added raw to the hashed
                // string.
                text_value = text_value + "##" + URLEncoder.encode(CommonClass.deviceSerialNumber, "UTF-8");

                // Device WiFi BSSID
                number += CommonClass.deviceWiFiBSSID;
                text_key = text_key + "##b";
                text_value = text_value + "##" + URLEncoder.encode(CommonClass.deviceWiFiBSSID, "UTF-8");

                // Hashes every piece gathered in number with CommonClass.ReportSeed as the seed.
                String sha1 = CommonClass.sha1(number, CommonClass.ReportSeed); // Seeded hash of the report data
                // Builds an eight-character checksum from the two-character slices starting at
                // offsets 23, 7, 0 and 17, in that order; a hash string shorter than 25 characters
                // throws and only gets logged.
                String checksum = sha1.substring(23, 25) + sha1.substring(7, 9) + sha1.substring(0, 2) + sha1.substring(17, 19);

                // Checksum
                text_key = text_key + "##c";
                text_value = text_value + "##" + checksum;

                // Statistics
                String statistics = CommonClass.settings.getString("txtStatistics", "");
                // Optional fields add a key and a value together, so the two lists keep the same
                // length; no value may contain "##", or the split pairs would shift.
                if(statistics.length() > 0) {
                    text_key = text_key + "##stat";
                    text_value = text_value + "##" + statistics;
                }

                // Add auth token
                String userToken = CommonClass.settingsUserCustom.getString("settingsUserAuthToken", "");
                if(userToken.length() > 0) {
                    text_key = text_key + "##auth";
                    text_value = text_value + "##" + userToken;
                }

                // Runs the POST on a background thread; the result snackbar comes later from
                // URLReportSend.onPostExecute.
                URLReportSend reportTask = new URLReportSend();
                reportTask.execute(text_key, text_value);


                // Send feedback
                CommonClass.showSnackbarMessage(mainView, getString(R.string.NoticeSendingData), getString(R.string.button_ok), 0, CommonClass.MessageSeverity.Info);

            } else {
                // Inform the user that data connection of a certain type does not exist
                if (CommonClass.isOfflineWarningOn) {
                    // When a network exists but the connection type is above the allowed setting,
                    // the message says data connection is not enabled rather than that there is no
                    // internet.
                    if (!CommonClass.isNetworkAvailable(getApplicationContext())) {

                        // Send feedback
                        CommonClass.showSnackbarMessage(mainView, getString(R.string.NoticeNoInternetConnection), getString(R.string.button_ok), 1, CommonClass.MessageSeverity.Warning);
                    } else {
                        // Send feedback
                        CommonClass.showSnackbarMessage(mainView, getString(R.string.NoticeDataConnectionNotEnabled), getString(R.string.button_ok), 1, CommonClass.MessageSeverity.Warning);
                    }
                }
            }
        }
        catch (Exception e)
        {
            CommonClass.LogFunction(CommonClass.LogLevelCustom.Error, e.getStackTrace()[0].getMethodName(), e.getMessage());
        }
    }

    /**
     * Loads the store's discounted articles for the current storeID and sorting, showing the
     * shared progress dialog while the query runs and then swapping the result into mItems and a
     * new adapter on the UI thread.
     */
    private class LoadList extends AsyncTask<Integer, Void, Void> {
        /**
         * Written on the background thread and read only in onPostExecute, after doInBackground
         * has returned.
         */
        private ArrayList<ShoppingListItemStoreObject> loadedItems;

        /**
         * Runs on the thread that constructs the task, which is the UI thread for every
         * construction in this activity; it resets the shared dialog each time.
         */
        public LoadList() {
            // Set up the progress dialog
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
        protected Void doInBackground(Integer... integers) {

            // Defaults to true, so ignored articles are included unless the user turned the
            // setting off; the popup's ignore action reads the same setting.
            boolean showIgnored = CommonClass.settings.getBoolean("cbShowIgnored", true);

            DatabaseUserClass dbUser = new DatabaseUserClass(getApplicationContext());
            // The database query decides both the order and where header rows go, based on the
            // sort code.
            loadedItems = dbUser.GetDiscountedArticles(storeID, sorting, showIgnored);

            dbUser.close();

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            try
            {
                // mItems is replaced by the list read above here, on the UI thread. The old list is
                // emptied under its adapter, which is told, until the adapter below wraps the new one.
                if (mItems != null) mItems.clear();
                if (listAdapter != null) listAdapter.notifyDataSetChanged();
                // From here on the adapter built below and mItems refer to the same list object.
                mItems = loadedItems;

                // Check for mItems size
                if (mItems.size() > 0)
                {
                    // Hide text message for empty list
                    txtEmptyDiscountStore.setVisibility(View.GONE);

                    listView.setVisibility(View.VISIBLE);

                    listAdapter = new DiscountArticleAdapter(getApplicationContext(), mItems);
                    // A new adapter on every non-empty load; an empty load leaves the old adapter
                    // attached to the hidden list view.
                    listView.setAdapter(listAdapter);
                    registerForContextMenu(listView);
                }
                else
                {
                    // Show text message for empty list
                    txtEmptyDiscountStore.setVisibility(View.VISIBLE);

                    listView.setVisibility(View.GONE);
                }
            }
            catch (Exception e)
            {
                CommonClass.LogFunction(CommonClass.LogLevelCustom.Error, e.getStackTrace()[0].getMethodName(), e.getMessage());
            }
            finally
            {
                // If onPause already dismissed the dialog, this skips the reset, so
                // loadListAsyncTask keeps pointing at the finished task.
                if (progressBar.isShowing())
                {
                    progressBar.dismiss();
                    loadListAsyncTask = null;
                }
            }
        }
    }

    /**
     * Builds each row from the shared article list, styles header and article rows differently,
     * and attaches the per-row popup menu for list, ignore, open and report actions.
     */
    private class DiscountArticleAdapter extends ArrayAdapter<ShoppingListItemStoreObject> {

        /**
         * The same list object that was passed in, which is mItems at creation time, so removals
         * made through mItems show up here.
         */
        private List<ShoppingListItemStoreObject> mObjects;

        public DiscountArticleAdapter(Context context, List<ShoppingListItemStoreObject> objects) {
            super(context, R.layout.discounts_store_item, android.R.id.text1, objects);
            mObjects = objects;
        }

        @Override
        public int getItemViewType(int position) {
            // Views of this type are not kept for recycling by ListView, so convertView is
            // normally null and each row is inflated fresh, which keeps header and article styling
            // from carrying over between rows.
            return AdapterView.ITEM_VIEW_TYPE_IGNORE;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view = null;

            try {
                if (convertView == null) {
                    LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    view = layoutInflater.inflate(R.layout.discounts_store_item, parent, false);
                } else
                    view = convertView;

                // position indexes the shared list directly and counts header rows as well as
                // articles.
                final ShoppingListItemStoreObject storeItem = mObjects.get(position);

                ImageView articleImage = view.findViewById(R.id.imageDiscountArticle);
                TextView articleName = (TextView) view.findViewById(R.id.txtDiscountArticleName);
                TextView articleDescription = (TextView) view.findViewById(R.id.txtDiscountArticleDescription);
                TextView articlePrice = (TextView) view.findViewById(R.id.txtDiscountArticlePrice);
                TextView articleShoppingLists = (TextView) view.findViewById(R.id.txtDiscountShoppingLists);
                ImageView imageViewArticleMenu = (ImageView) view.findViewById(R.id.imageDiscountArticleMenu);

                ImageView imageViewInShoppingList = (ImageView)view.findViewById(R.id.discountImageShoppingList);
                ImageView imageViewUserGrade = (ImageView)view.findViewById(R.id.discountImageUserGrade);
                ImageView imageViewIgnore = (ImageView)view.findViewById(R.id.discountImageIgnore);

                // Get user comment and shopping list membership for the article
                DatabaseUserClass dbUser = new DatabaseUserClass(getApplicationContext());
                ArticleUserCommentObject articleUserComment = dbUser.ArticleHasComment(storeItem.article_barcode);
                Boolean inList = dbUser.IsBarcodeInShoppingListExists(storeItem.article_barcode, 0);

                // Get lists in string comma delimited format
                if(inList)
                {
                    String listsString = dbUser.GetAllListsForBarcodeCommaDelimited(storeItem.article_barcode);

                    // Turn on in shopping list
                    articleShoppingLists.setVisibility(View.VISIBLE);
                    // Prefixes the comma-delimited list names with a bold label; Html.fromHtml
                    // turns the markup into styled text.
                    articleShoppingLists.setText(Html.fromHtml(CommonClass.applyBold(getString(R.string.ShoppingListShortTitle) + ": ") + listsString));
                    articleShoppingLists.setTextColor(Color.BLACK);
                }
                else
                {
                    // Turn off in shopping list
                    articleShoppingLists.setVisibility(View.GONE);
                }

                // Close database
                dbUser.close();

                // Check if any data for highlight color
                Boolean doHighlightBackground = false;

                // See if the article is in a shopping list
                if(inList)
                {
                    imageViewInShoppingList.setVisibility(View.VISIBLE);
                    doHighlightBackground = true;
                }
                else
                    imageViewInShoppingList.setVisibility(View.GONE);

                // See if the article has a comment attached
                if(articleUserComment != null)
                {
                    imageViewUserGrade.setVisibility(View.VISIBLE);
                    doHighlightBackground = true;

                    // Grades 0 to 5 each pick their own icon; any other grade keeps whatever image
                    // the inflated layout already shows.
                    if(articleUserComment.user_grade == 0)
                        imageViewUserGrade.setImageResource(R.drawable.ic_sentiment_neutral_black);
                    else if(articleUserComment.user_grade == 1)
                        imageViewUserGrade.setImageResource(R.drawable.mi_sentiment_very_dissatisfied);
                    else if(articleUserComment.user_grade == 2)
                        imageViewUserGrade.setImageResource(R.drawable.mi_sentiment_dissatisfied);
                    else if(articleUserComment.user_grade == 3)
                        imageViewUserGrade.setImageResource(R.drawable.mi_sentiment_neutral);
                    else if(articleUserComment.user_grade == 4)
                        imageViewUserGrade.setImageResource(R.drawable.mi_sentiment_satisfied);
                    else if(articleUserComment.user_grade == 5)
                        imageViewUserGrade.setImageResource(R.drawable.mi_sentiment_very_satisfied);
                }
                else
                    imageViewUserGrade.setVisibility(View.GONE);

                // Check for header
                if(storeItem.isHeader)
                {
                    // Header rows get large, centred white text on the dark colour and hide every
                    // article-only view.
                    view.setBackgroundResource(R.color.colorPrimaryDark);

                    articleName.setTextColor(Color.WHITE);
                    articleName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
                    articleName.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                    articleName.setPadding(5,5,5,5);

                    // Header text depends on the sort: name for 0, validity date for 3 and 4,
                    // discount name for 5; the price sorts 1 and 2 set no header text.
                    if(sorting == 0) // Name ascending
                        articleName.setText(storeItem.article_name);

                    if(sorting == 3 || sorting == 4) // Date ascending / descending
                        articleName.setText(storeItem.article_discount_date_validity);

                    if(sorting == 5) // Discount type
                        articleName.setText(dbDiscounts.get(storeItem.article_discount));

                    articleDescription.setVisibility(View.GONE);
                    articlePrice.setVisibility(View.GONE);
                    articleImage.setVisibility(View.GONE);
                    imageViewArticleMenu.setVisibility(View.GONE);

                    imageViewIgnore.setVisibility(View.GONE);
                }
                else
                {

                    // Set background highlight if needed
                    if(doHighlightBackground)
                        view.setBackgroundResource(R.drawable.alternate_background_highlight);
                    else
                    {
                        // Alternate backgrounds for price items
                        if (position % 2 == 0) {
                            view.setBackgroundResource(R.drawable.alt_price_background_light);
                        } else {
                            view.setBackgroundResource(R.drawable.alt_price_background_dark);
                        }
                    }

                    // Article name
                    articleName.setText(storeItem.article_name);
                    articleName.setTextColor(Color.BLACK);

                    // Set description for item
                    if (storeItem.ignore == 1) // Ignored item
                    {
                        // Show ignore image
                        imageViewIgnore.setVisibility(View.VISIBLE);

                        // Adds strikethrough and removes fake bold; the else branch does the
                        // opposite, so a row keeps only one of the two flags.
                        articleName.setPaintFlags((articleName.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG) & ~Paint.FAKE_BOLD_TEXT_FLAG);

                        // INVISIBLE, not GONE, so the row keeps its height while the description
                        // and price are hidden.
                        articleDescription.setVisibility(View.INVISIBLE);
                        articlePrice.setVisibility(View.INVISIBLE);

                        view.setBackgroundResource(R.drawable.alternate_background_highlight_red_light);
                    }
                    else
                    {
                        // Hide ignore image
                        imageViewIgnore.setVisibility(View.GONE);

                        articleName.setPaintFlags((articleName.getPaintFlags() | Paint.FAKE_BOLD_TEXT_FLAG) & ~Paint.STRIKE_THRU_TEXT_FLAG);

                        articleDescription.setVisibility(View.VISIBLE);
                        articlePrice.setVisibility(View.VISIBLE);
                    }

                    // Returns false when no local image was put into the view; only then is a
                    // download tried, and only if the connection type is within the picture
                    // transfer setting.
                    if (!CommonClass.GetImageFileBitmap(getApplicationContext(), articleImage,
                            CommonClass.imageType.article, storeItem.article_barcode + ".jpg",
                            -365, false)) {
                        // Get from web if possible
                        if (CommonClass.isNetworkAvailable(getContext()) && CommonClass.networkTransferPictureSetting >= CommonClass.NetworkConnectionType(getContext())) {
                            // Execute async to get an image from web server
                            CustomImageClass img = new CustomImageClass();
                            img.img = articleImage;
                            img.keyName = String.valueOf(storeItem.article_barcode);
                            img.imageType_2 = CommonClass.imageType.article;

                            // The download runs asynchronously and fills articleImage later, using
                            // the barcode as the key.
                            CommonClass.URLImage task = new CommonClass.URLImage();
                            task.execute(img);
                        }
                    }

                    // Set again on every bind, so the listener always holds the position this view
                    // was last bound to.
                    imageViewArticleMenu.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(v.getId() == R.id.imageDiscountArticleMenu) {

                                final ContextThemeWrapper wrapper = new ContextThemeWrapper(DiscountsStore.this, R.style.MyPopupMenu);

                                PopupMenu popup = new PopupMenu(wrapper, v);
                                Menu menu = popup.getMenu();

                                String statistics = CommonClass.settings.getString("txtStatistics", "");
                                String userToken = CommonClass.settingsUserCustom.getString("settingsUserAuthToken", "");

                                // Extended menu for authorized or statistics users
                                if(statistics.length() == 3 || userToken.length() > 0)
                                {
                                    popup.getMenuInflater().inflate(R.menu.menu_popup_discounts_extra, popup.getMenu());

                                    // Get current item in articles collection
                                    ShoppingListItemStoreObject article = mItems.get(position);

                                    // Check authorization
                                    MenuItem item = menu.findItem(R.id.discount_report);
                                    // If not authorized...disable feature
                                    if (userToken.length() > 0)
                                        item.setVisible(true);
                                    else
                                        item.setVisible(false);

                                    // Set title for ignored items
                                    item = menu.findItem(R.id.discount_ignore);
                                    // The entry toggles, so its title follows the article's
                                    // current ignore flag.
                                    if(article.ignore == 1)
                                        item.setTitle(getString(R.string.DiscountsUnIgnore));
                                    else
                                        item.setTitle(getString(R.string.DiscountsIgnore));
                                }
                                else
                                {
                                    popup.getMenuInflater().inflate(R.menu.menu_popup_discounts, popup.getMenu());

                                    // Hide add to shopping list menu item
                                    MenuItem item = menu.findItem(R.id.discount_add_to_list);
                                    // The basic menu still contains the add-to-list entry; it is
                                    // hidden for users who don't qualify.
                                    item.setVisible(false);
                                }

                                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                                    @Override
                                    public boolean onMenuItemClick(MenuItem item) {

                                        // Looked up at click time, so it reflects any change made
                                        // to mItems since the menu opened.
                                        final ShoppingListItemStoreObject article = mItems.get(position);

                                        ContextThemeWrapper themedContext = new ContextThemeWrapper(DiscountsStore.this, R.style.MyDialog);

                                        switch (item.getItemId()) {

                                            case R.id.discount_add_to_list: {

                                                LayoutInflater inflater = getLayoutInflater();
                                                View dialogView = inflater.inflate(R.layout.dialog_dropdown, null);

                                                // From shopping lists
                                                final Spinner cbAllList = (Spinner) dialogView.findViewById(R.id.cbAllList);
                                                final ArrayList<ShoppingListObject> dbLists = new ArrayList<>();
                                                DatabaseUserClass dbUser = new DatabaseUserClass(getApplicationContext());
                                                // Shopping lists fetched for this article's barcode;
                                                // how many come back decides between adding
                                                // directly, asking with a spinner dialog, or showing
                                                // a notice.
                                                dbLists.addAll(dbUser.GetAllShoppingLists(0, mItems.get(position).article_barcode, true));
                                                dbUser.close();

                                                // If 1 list -> add directly
                                                if (dbLists.size() == 1) {
                                                    ShoppingListObject listItem = dbLists.get(0);

                                                    // Check to see if there's too many items in a list
                                                    DatabaseUserClass dbUserList = new DatabaseUserClass(getApplicationContext());

                                                    // Each list is capped at 200 items: a count of 199
                                                    // still allows one more, 200 refuses it.
                                                    int currentItemCount = dbUserList.ShoppingListItemCount(listItem.id, 0);
                                                    if (currentItemCount < 200) {
                                                        // Get barcode of selected item
                                                        String barcode = mItems.get(position).article_barcode;

                                                        // AddToList returns a row id; zero or a negative id
                                                        // is reported as not added.
                                                        long iID = dbUserList.AddToList(listItem.id, barcode);
                                                        // Inform the user that he didn't add item to any list
                                                        if (iID <= 0) {

                                                            // Send feedback
                                                            CommonClass.showSnackbarMessage(mainView, getString(R.string.NoticeListItemNotAdded), getString(R.string.button_ok), 1, CommonClass.MessageSeverity.Error);
                                                        } else {

                                                            // Send feedback
                                                            CommonClass.showSnackbarMessage(mainView, getString(R.string.NoticeListItemAdded), getString(R.string.button_ok), 0, CommonClass.MessageSeverity.Info);

                                                            // Update lists views (fast)
                                                            listView.invalidateViews();
                                                        }
                                                    } else {

                                                        // List item limit reached
                                                        // Send feedback
                                                        CommonClass.showSnackbarMessage(mainView, getString(R.string.NoticeMaxListItemReached) + " (" + String.valueOf(200) + ")", getString(R.string.button_ok), 1, CommonClass.MessageSeverity.Warning);
                                                    }
                                                    dbUserList.close();
                                                } else if (dbLists.size() > 1) {
                                                    // Populate adapter
                                                    final List<String> list = new ArrayList<String>();
                                                    for (ShoppingListObject object : dbLists) {
                                                        list.add(object.name);
                                                    }

                                                    // get saved selected shopping list so that we can use it
                                                    String savedSelectedShoppingList = CommonClass.settingsUserCustom.getString("settingSelectedShoppingList", "");

                                                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(),
                                                            R.layout.custom_spinner_left, list);
                                                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                                    cbAllList.setAdapter(adapter);

                                                    // Select previous
                                                    if (CommonClass.isRememberLastSelectedShoppingList) {
                                                        // Restores the last chosen list by name, only when
                                                        // remembering is enabled and a name was saved.
                                                        if (savedSelectedShoppingList != null && savedSelectedShoppingList.length() > 0) {
                                                            // Select last list
                                                            int spinnerPosition = adapter.getPosition(savedSelectedShoppingList);
                                                            cbAllList.setSelection(spinnerPosition != -1 ? spinnerPosition : adapter.getPosition(savedSelectedShoppingList));
                                                        }
                                                    }

                                                    // Per the inline note, this is done so that
                                                    // OnItemSelected does not fire on start.
                                                    cbAllList.setSelected(false); // Prevent OnItemSelected from firing on start

                                                    // Create alert dialog for the spinner
                                                    AlertDialog.Builder alert = new AlertDialog.Builder(themedContext);
                                                    alert.setTitle(R.string.DialogAddListItemTitle);

                                                    alert.setView(dialogView).setPositiveButton(R.string.DialogAddListItem, new DialogInterface.OnClickListener() {
                                                                @Override
                                                                public void onClick(DialogInterface dialog, int which) {
                                                                    // Add selected list item to the corresponding list
                                                                    // Search through available lists
                                                                    String ShoppingListItemYouSelected = "";
                                                                    int listID = 0;
                                                                    // Maps the chosen name back to a list id by first
                                                                    // exact match; listID stays 0 when nothing is
                                                                    // selected or no name matches.
                                                                    if (cbAllList.getSelectedItem() != null) {
                                                                        ShoppingListItemYouSelected = cbAllList.getSelectedItem().toString();
                                                                        for (ShoppingListObject l : dbLists) {
                                                                            // Find by name
                                                                            if (l.name.compareTo(ShoppingListItemYouSelected) == 0) {
                                                                                listID = l.id;
                                                                                break;
                                                                            }
                                                                        }
                                                                    }

                                                                    // Set last selected shopping list
                                                                    // get editing shared preferences so that we can write into them
                                                                    SharedPreferences.Editor editorUserCustom = CommonClass.settingsUserCustom.edit();
                                                                    // Saves the chosen name even when it is empty,
                                                                    // overwriting the previous choice.
                                                                    editorUserCustom.putString("settingSelectedShoppingList", ShoppingListItemYouSelected);
                                                                    editorUserCustom.commit();


                                                                    // Add to the selected list
                                                                    if (listID != 0) {
                                                                        // Get barcode of selected item
                                                                        String barcode = mItems.get(position).article_barcode;
                                                                        DatabaseUserClass dbUser2 = new DatabaseUserClass(getApplicationContext());

                                                                        // Check to see if there's too many items in a list
                                                                        int currentItemCount = dbUser2.ShoppingListItemCount(listID, 0);
                                                                        // Checks the 200-item cap first, then refuses a
                                                                        // barcode already in that list, and only then copies
                                                                        // it in; an id of zero or less means the copy
                                                                        // failed.
                                                                        if (currentItemCount < 200) {
                                                                            // Add to database
                                                                            if (!dbUser2.IsBarcodeInShoppingListExists(barcode, listID)) {
                                                                                long iID = dbUser2.CopyToOtherList(barcode, listID, false);

                                                                                if (iID <= 0) {
                                                                                    // Send feedback
                                                                                    CommonClass.showSnackbarMessage(mainView, getString(R.string.NoticeListItemNotAdded), getString(R.string.button_ok), 1, CommonClass.MessageSeverity.Error);
                                                                                } else {

                                                                                    // Send feedback
                                                                                    CommonClass.showSnackbarMessage(mainView, getString(R.string.NoticeListItemAdded), getString(R.string.button_ok), 0, CommonClass.MessageSeverity.Info);

                                                                                    // Update lists views
                                                                                    listView.invalidateViews();
                                                                                }
                                                                            } else {
                                                                                // Send feedback
                                                                                CommonClass.showSnackbarMessage(mainView, getString(R.string.NoticeListItemAlreadyExits), getString(R.string.button_ok), 1, CommonClass.MessageSeverity.Warning);
                                                                            }
                                                                        } else {
                                                                            // List item limit reached
                                                                            // Send feedback
                                                                            CommonClass.showSnackbarMessage(mainView, getString(R.string.NoticeMaxListItemReached) + " (" + String.valueOf(200) + ")", getString(R.string.button_ok), 1, CommonClass.MessageSeverity.Warning);
                                                                        }

                                                                        dbUser2.close();
                                                                    } else {
                                                                        // Send feedback
                                                                        CommonClass.showSnackbarMessage(mainView, getString(R.string.NoticeNoListSelected), getString(R.string.button_ok), 0, CommonClass.MessageSeverity.Info);
                                                                    }

                                                                }

                                                            })
                                                            .setNegativeButton(R.string.DialogCancel, new DialogInterface.OnClickListener() {
                                                                @Override
                                                                public void onClick(DialogInterface dialog, int which) {
                                                                /* Do nothing */
                                                                }
                                                            });

                                                    AlertDialog alertDialog = alert.create();
                                                    alertDialog.show();
                                                } else {

                                                    // Send feedback
                                                    CommonClass.showSnackbarMessage(mainView, getString(R.string.NoticeNoShopingListAdd), getString(R.string.button_ok), 0, CommonClass.MessageSeverity.Info);
                                                }
                                                break;
                                            }

                                            // Toggles ignore based on what the database holds, not
                                            // on the in-memory flag, then updates the row's flag
                                            // to match and sends the change through
                                            // CommonClass.SendIgnore.
                                            case R.id.discount_ignore: {
                                                DatabaseUserClass dbUserList = new DatabaseUserClass(getApplicationContext());

                                                boolean showIgnoredAnswer = CommonClass.settings.getBoolean("cbShowIgnored", true);

                                                // Alter ignore bit
                                                if(dbUserList.IgnoredExists(article.article_barcode))
                                                {
                                                    // Restore item in the list
                                                    article.ignore = 0;

                                                    dbUserList.DeleteIgnore(article.article_barcode);
                                                    CommonClass.SendIgnore(getApplicationContext(), mainView, article.article_barcode, 0);
                                                }
                                                else
                                                {
                                                    // If the item gets ignored in normal view -> remove from list
                                                    // When we are browsing ignored items the ignored items will remain on list, so the user can unignore items and continue browsing ignored items
                                                    article.ignore = 1;

                                                    dbUserList.SetIgnore(article.article_barcode);

                                                    // With ignored articles hidden, the row is removed
                                                    // from the shared list, so every later row moves up
                                                    // one position; for example, removing position 4
                                                    // makes the old row 5 the new row 4.
                                                    if (!showIgnoredAnswer) // Don't show ignored,
                                                    {
                                                        mItems.remove(position); // Remove from items list
                                                    }
                                                    CommonClass.SendIgnore(getApplicationContext(), mainView, article.article_barcode, 1);
                                                }

                                                dbUserList.close();

                                                // Redraws the rows from the changed list without
                                                // reloading from the database.
                                                listView.invalidateViews();
                                                break;
                                            }

                                            // Unlike the row click, this starts ArticleView
                                            // without a request code, so a name changed there is
                                            // not copied back into this list.
                                            case R.id.discount_open:
                                            {
                                                // Open article
                                                Intent articleView = new Intent(getApplicationContext(), ArticleView.class);
                                                articleView.putExtra("EAN_CODE", mItems.get(position).article_barcode);
                                                articleView.putExtra("EAN_APP_MODULE", 4);
                                                articleView.putExtra("UPDATE_NAME", true);
                                                startActivity(articleView);
                                                break;
                                            }

                                            case R.id.discount_report:
                                                // Send report
                                                sendReport(mItems.get(position).article_barcode);
                                                break;
                                        }

                                        return true;
                                    }
                                });

                                // Force icons to show in the popup menu
                                try {
                                    // Reads the support PopupMenu's private mPopup field to force
                                    // icons on; if the field or cast is missing, the exception is
                                    // swallowed and the menu shows without icons.
                                    Field field = popup.getClass().getDeclaredField("mPopup");
                                    field.setAccessible(true);
                                    ((MenuPopupHelper) field.get(popup)).setForceShowIcon(true);
                                } catch (Exception e) {}

                                popup.show(); //showing popup menu
                            }
                        }
                    });

                    // Uses a comma as the decimal mark and pads a single decimal digit: "3.5"
                    // becomes "3,5" and then "3,50", while "12.99" becomes "12,99" unchanged.
                    String priceText = String.valueOf(storeItem.article_price).replace(".",",");
                    if(priceText.indexOf(",") > 0 && priceText.indexOf(",") == priceText.length() - 2)
                        priceText += "0";

                    articlePrice.setText(Html.fromHtml(CommonClass.applyBoldRedFormat(priceText + "€")));
                    articlePrice.setTextColor(Color.BLACK);

                    // Date of validity
                    String dateToCheckValidity = CommonClass.formatDate(storeItem.article_discount_date_validity, "yyyy-MM-dd", "");
                    String dateValidityMessage = "";
                    // Checks run in order, so today, yesterday and tomorrow win over the year
                    // rules; for example, a date that is today shows the Today word, not "d. MMM".
                    if(dateToCheckValidity.equals(today))
                        dateValidityMessage = DiscountsStore.this.getString(R.string.Today);
                    else if(dateToCheckValidity.equals(yesterday))
                        dateValidityMessage = DiscountsStore.this.getString(R.string.Yesterday);
                    else if(dateToCheckValidity.equals(tomorrow))
                        dateValidityMessage = DiscountsStore.this.getString(R.string.Tomorrow);
                    else if(dateToCheckValidity.contains(lastYear))
                        dateValidityMessage = CommonClass.formatDate(storeItem.article_discount_date_validity, "yyyy-MM-dd", "d.M.yyyy").replace(lastYear, "<i>" + lastYear + "</i>");
                    else if(dateToCheckValidity.contains(thisYear))
                        dateValidityMessage = CommonClass.formatDate(storeItem.article_discount_date_validity, "yyyy-MM-dd", "d. MMM");
                    else
                        dateValidityMessage = CommonClass.formatDate(storeItem.article_discount_date_validity, "yyyy-MM-dd", "d.M.yyyy");

                    // Validity message
                    String discountTranslated = CommonClass.discountTextTranslate(storeItem.article_discount, DiscountsStore.this.getApplicationContext());

                    // Description reads as discount text, the validity word and the date message,
                    // all wrapped in the red format and rendered as HTML.
                    articleDescription.setText(Html.fromHtml(CommonClass.applyRedFormat(discountTranslated + " " + DiscountsStore.this.getString(R.string.DiscountValidity) + " " + dateValidityMessage)));
                    articleDescription.setTextColor(Color.BLACK);
                }
            }
            catch (Exception e)
            {
                CommonClass.LogFunction(CommonClass.LogLevelCustom.Error, e.getStackTrace()[0].getMethodName(), e.getMessage());
            }

            // On an exception the partly filled view, or null if inflation itself failed, is
            // returned after logging.
            return view;
        }
    }

    /**
     * Posts the "##"-joined keys and values from sendReport as URL-encoded form fields to
     * CommonClass.AppURL, then maps the reply text to a snackbar on the UI thread.
     */
    private class URLReportSend extends AsyncTask<String, Void, Void> {

        /**
         * Holds the server reply, or "Server" when the request failed or answered with a non-200
         * status; onPostExecute reads it after doInBackground returns.
         */
        String resultResponse = "";

        public URLReportSend() {

        }

        protected Void doInBackground(String... strings) {

            // strings[0] is the joined keys and strings[1] the joined values; sendReport always
            // passes a non-empty key string.
            if(strings[0].length() > 0)
            {
                // Both the connect and the read timeout are 30 seconds.
                int timeoutConnection = 30000;
                int timeoutSocket = 30000;
                String joinedKeys = strings[0];
                String joinedValues = strings[1];

                // String.split keeps empty fields between separators but drops trailing ones, so
                // the empty text field survives as long as a later field has a value.
                String[] splitKeys = joinedKeys.split("##");
                String[] splitValues = joinedValues.split("##");

                HttpResponse response = null;

                try
                {
                    BasicHttpParams httpParams = new BasicHttpParams();
                    HttpConnectionParams.setConnectionTimeout(httpParams, timeoutConnection);
                    HttpConnectionParams.setSoTimeout(httpParams, timeoutSocket);
                    HttpClient httpClient = new DefaultHttpClient(httpParams);
                    HttpPost httpPost = new HttpPost(CommonClass.AppURL);

                    try
                    {

                        //specify what UrlEncodedFormEntity to send over the http connection
                        List<NameValuePair> pairs = new ArrayList<NameValuePair>(2);
                        // Pairs keys and values by index; if the values array is shorter than the
                        // keys array, the lookup throws and the catch below records "Server".
                        for(int i = 0; i < splitKeys.length; i++)
                        {
                            pairs.add(new BasicNameValuePair(splitKeys[i], splitValues[i]));
                        }
                        httpPost.setEntity(new UrlEncodedFormEntity(pairs, "UTF-8"));
                        //We just use http post request to get the results of query
                        response = httpClient.execute(httpPost);

                        // Any status other than 200 is treated the same as a failed connection.
                        if (response != null) {
                            if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
                                resultResponse = EntityUtils.toString(response.getEntity(), "UTF-8");
                            else
                                resultResponse = "Server";
                        }
                    }
                    catch (Exception e)
                    {
                        resultResponse = "Server";
                    }
                }
                catch (Exception e) {
                    resultResponse = "Server";
                }
            }
            return null;
        }

        /**
         * Checks the reply for markers in a fixed order, so a reply containing both "Version" and
         * "Error" shows only the old-version notice; a reply with none of the markers counts as
         * success.
         */
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);

            // Let the user know that report has been successful or not
            if(resultResponse.contains("Version")) {
                // Send feedback
                CommonClass.showSnackbarMessage(getApplicationContext(), mainView, getString(R.string.NoticeOldVersion), getString(R.string.button_ok), -1, CommonClass.MessageSeverity.Warning);
            }
            else if(resultResponse.contains("Error")) {
                // Send feedback
                CommonClass.showSnackbarMessage(mainView, getString(R.string.NoticeDataSendFailed), getString(R.string.button_ok), -1, CommonClass.MessageSeverity.Error);
            }
            else if(resultResponse.contains("Server")) {
                // Send feedback
                CommonClass.showSnackbarMessage(mainView, getString(R.string.NoticeBadServer), getString(R.string.button_ok), -1, CommonClass.MessageSeverity.Error);

            }
            else if(resultResponse.contains("Unauthorized")) {
                // Send feedback
                CommonClass.showSnackbarMessage(mainView, getString(R.string.NoticeUnauthorized), getString(R.string.button_ok), -1, CommonClass.MessageSeverity.Error);
            }
            else if(resultResponse.contains("Info")) {
                // Shows the rest of the reply after removing "Info"; if nothing is left, no
                // message is shown.
                String infoMessage = resultResponse.replace("Info","").trim();

                // Send feedback
                if(infoMessage.length() > 0)
                    CommonClass.showSnackbarMessage(mainView, infoMessage, getString(R.string.button_ok), -1, CommonClass.MessageSeverity.Info);
            }
            else
                // Send feedback
                CommonClass.showSnackbarMessage(mainView, getString(R.string.NoticeReportSendSuccessful), getString(R.string.button_ok), 0, CommonClass.MessageSeverity.Info);
        }
    }
    //endregion
}
