/*
 * Lists the stores that have discounted prices in the local user database, sorted by name, and
 * refreshes that data from the server. onCreate fills the list from the database through
 * GetStoreList, then calls ReceiveData when the stored timestamp is missing or lies on an earlier
 * calendar day; a swipe calls ReceiveData too. ReceiveData joins request names and values with
 * "##" and hands them to the URLReceive task, which posts them, stores the returned articles and
 * saves the timestamp and last price ID. GetStoreList replaces mItems and builds a new adapter
 * over it, and the click handler reads rows from mItems by position.
 */
package com.raldadex.ScanIt;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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

public class Discounts extends AppCompatActivity {

    ListView listView;
    View mainView;
    private ProgressDialog progressBar;

    TextView txtEmptyDiscounts;
    SwipeRefreshLayout swipeLayout;
    /**
     * Keys in settingsUserCustom: one holds the timestamp of the last parsed server reply, the
     * other holds the latestPriceID saved after the articles were stored.
     */
    private static final String listLastUpdated = "listLastUpdated";
    private static final String listLastID = "listLastID";
    /**
     * In-memory copy of the stored timestamp, read in onCreate and rewritten by URLReceive on its
     * background thread; empty means no update has happened yet, and both onCreate and ReceiveData
     * then request data at once.
     */
    private String lastUpdatedDate="";
    /**
     * Loaded from the "cbCampaignsRefresh" setting, default true; when false, onCreate never
     * starts a download and only the swipe gesture does.
     */
    Boolean isAutomaticRefreshEnabled = true;

    /**
     * Shared by GetStoreList, the adapter it builds and the row click handler, so a row position
     * always indexes into this same list.
     */
    protected ArrayList<StoreObject> mItems = null;

    @Override
    protected void onPause() {
        super.onPause();
        // The dialog is dismissed so the spinner does not stay attached to a window that has left
        // the foreground; onPostExecute checks isShowing before dismissing it again.
        if (progressBar!=null) progressBar.dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.discounts);

            mainView = findViewById(R.id.discountViewLayout);

            // One dialog per activity, shared by every URLReceive instance, which reconfigures it
            // in its constructor.
            progressBar = new ProgressDialog(Discounts.this);

            Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar_discounts);
            setSupportActionBar(myToolbar);
            myToolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });

            swipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipeDiscounts);
            swipeLayout.setColorSchemeResources(android.R.color.holo_red_dark, android.R.color.holo_green_dark, android.R.color.holo_orange_dark, android.R.color.holo_blue_dark);

            // The refresh indicator is turned off either in ReceiveData's offline or too-soon
            // branch or in onPostExecute once the download ends.
            swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    ReceiveData();
                }
            });

            txtEmptyDiscounts = (TextView)findViewById(R.id.txtEmptyDiscounts);

            listView = (ListView)findViewById(R.id.discountsListView);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> arg0, View v, int position, long id)
                {
                    try {
                        // The position indexes mItems directly, which works because GetStoreList
                        // builds the adapter over this same list object.
                        StoreObject rowData = mItems.get(position);

                        Intent intent = new Intent(getApplicationContext(), DiscountsStore.class);
                        // DiscountsStore receives the store id and name under these extra keys.
                        intent.putExtra("STORE_ID", rowData.store_id);
                        intent.putExtra("STORE_NAME", rowData.store_name);
                        startActivity(intent);
                    }
                    catch (Exception ex) { CommonClass.LogFunction(CommonClass.LogLevelCustom.Error,ex.getStackTrace()[0].getMethodName(),ex.getMessage()); }
                }
            });
            // Starts empty so later code can clear and size the list before the database is read.
            mItems = new ArrayList<StoreObject>();

            if (CommonClass.isFullscreen) getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

            // The cached stores are shown first, so the screen is filled even if the download
            // below is refused or fails.
            GetStoreList();

            // The default "" makes an absent key behave like a first run.
            lastUpdatedDate = CommonClass.settingsUserCustom.getString(listLastUpdated,"").trim();
            isAutomaticRefreshEnabled = CommonClass.settings.getBoolean("cbCampaignsRefresh", true);   // get automatic campaign refresh setting
            if (isAutomaticRefreshEnabled) {
                if (lastUpdatedDate.length()>0) {
                    Calendar currentDateTime = Calendar.getInstance();
                    Date lastUpdatedDateTemp = CommonClass.parseDateTime(lastUpdatedDate, "");
                    Calendar lastUpdatedCalendar = Calendar.getInstance();
                    lastUpdatedCalendar.setTime(lastUpdatedDateTemp);
                    // refresh once the last update lies on an earlier day
                    if (currentDateTime.get(Calendar.YEAR) > lastUpdatedCalendar.get(Calendar.YEAR)
                            || (currentDateTime.get(Calendar.YEAR) == lastUpdatedCalendar.get(Calendar.YEAR)
                                && currentDateTime.get(Calendar.DAY_OF_YEAR) > lastUpdatedCalendar.get(Calendar.DAY_OF_YEAR))) {
                        // The year test covers New Year: a last update on day 365 with today on
                        // day 1 of the next year still refreshes. Example: last update at 23:50 on
                        // day 100, now 00:10 on day 101, so a refresh starts, but ReceiveData's
                        // one-hour rule then refuses it unless the statistics value is three
                        // characters long.
                        swipeLayout.setRefreshing(true);
                        ReceiveData();
                    }
                } else {
                    // No stored timestamp, so the first automatic refresh runs unconditionally.
                    swipeLayout.setRefreshing(true);
                    ReceiveData();
                }
            }

            String userAuthToken = CommonClass.settingsUserCustom.getString("settingsUserAuthToken","");
            String statistics = CommonClass.settings.getString("txtStatistics","");
            // Ads are shown only when no auth token is stored and the statistics value is not
            // exactly three characters long; either condition hides them.
            if (userAuthToken.length()<=0 && statistics.length()!=3) {
                CommonClass.putAds(getWindow().getDecorView(), R.id.adViewDiscounts);
            } else
                CommonClass.hideAds(getWindow().getDecorView(), R.id.adViewDiscounts);
        }
        catch (Exception ex) { CommonClass.LogFunction(CommonClass.LogLevelCustom.Error,ex.getStackTrace()[0].getMethodName(),ex.getMessage()); }
    }

    /**
     * Rebuilds the list from the database; called from onCreate, from ReceiveData when no request
     * is sent, after a reset and after a download that stored articles.
     */
    private void GetStoreList() {
        try {
            // The current adapter wraps this list, so clearing it empties the old adapter before a
            // new list and adapter replace it.
            if (mItems!=null) mItems.clear();
            DatabaseUserClass databaseHandler = new DatabaseUserClass(getApplicationContext());
            // Expired prices are removed before the stores are read, so the list is built only
            // from what remains.
            databaseHandler.DeleteExpiredDiscountPrices();
            mItems = databaseHandler.GetDiscountedStores();
            databaseHandler.close();

            // Case-insensitive name order, e.g. "aldi" before "Billa".
            Collections.sort(mItems, new StoreComparator());

            if (mItems.size()>0) {
                listView.setVisibility(View.VISIBLE);
                txtEmptyDiscounts.setVisibility(View.GONE);

                // A new adapter is created on every call rather than notifying the old one,
                // because mItems is a new list object each time.
                DiscountStoresAdapter adapter = new DiscountStoresAdapter(getApplicationContext(), mItems);
                listView.setAdapter(adapter);
                registerForContextMenu(listView);
            }
            else {
                // With no stores, the list is hidden and the empty-state text is shown instead.
                txtEmptyDiscounts.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
            }
        }
        catch (Exception ex) { CommonClass.LogFunction(CommonClass.LogLevelCustom.Error,ex.getStackTrace()[0].getMethodName(),ex.getMessage()); }
    }

    /**
     * Sends a download request only when one is allowed and the network is up; otherwise it
     * reloads the local list and tells the user why nothing was fetched.
     */
    public void ReceiveData(){
        try {
            Boolean isUpdateEnabled = false;
            String statistics = CommonClass.settings.getString("txtStatistics","");
            // The one-hour limit is skipped when there is no timestamp or the statistics value has
            // exactly three characters. Example: last update 10:15 gives a limit of 11:15, so a
            // request is refused at 11:10 and allowed at 11:20.
            if (lastUpdatedDate.length()>0 && statistics.length()!=3) {
                Date currentDateTime = Calendar.getInstance().getTime();
                Date lastUpdatedDateTemp = CommonClass.parseDateTime(lastUpdatedDate, "");
                Calendar lastUpdatedCalendar = Calendar.getInstance();
                lastUpdatedCalendar.setTime(lastUpdatedDateTemp);
                lastUpdatedCalendar.add(Calendar.HOUR_OF_DAY, 1);
                if (currentDateTime.after(lastUpdatedCalendar.getTime())) isUpdateEnabled=true;
            } else
                isUpdateEnabled=true;

            // If both conditions fail, the too-soon message takes precedence over the
            // no-connection message.
            if (CommonClass.isNetworkAvailable(getApplicationContext()) && isUpdateEnabled) {
                // 0 until a download has been stored, and again after a reset.
                int listLastIDValue = CommonClass.settingsUserCustom.getInt(listLastID,0);
                // The signature input is built in the same order as the values: last ID, "1",
                // serial number, BSSID. The sha1 result is cut into four two-character slices at
                // offsets 13, 5, 19 and 31, giving an 8-character code. A hash shorter than 33
                // characters makes substring throw, which the catch below only logs.
                String paramSignature = String.valueOf(listLastIDValue)+"1";
                // Create parameter names and values
                String myParams = "";
                String myValues = "";
                // Names and values are kept in step, "discounts##version##sn##b##c" against
                // "<id>##1##<serial>##<bssid>##<code>", because doInBackground pairs them by index
                // after splitting on "##".
                myParams += "discounts##version";
                myValues += String.valueOf(listLastIDValue)+"##1";
                myParams += "##sn";
                myValues += "##"+CommonClass.deviceSerialNumber;
                paramSignature += CommonClass.deviceSerialNumber;

                myParams += "##b";
                myValues += "##"+CommonClass.deviceWiFiBSSID;
                paramSignature += CommonClass.deviceWiFiBSSID;

                paramSignature = CommonClass.sha1(paramSignature,CommonClass.DiscountSeed);
                paramSignature = paramSignature.substring(13,15)+paramSignature.substring(5,7)+paramSignature.substring(19,21)+paramSignature.substring(31,33);  // extract simple hash

                myParams += "##c";
                myValues += "##"+paramSignature;

                // Append statistics
                if (statistics.length()>0) {
                    // Optional fields are appended only when non-empty, so both strings gain or
                    // skip a field together.
                    myParams += "##stat";
                    myValues += "##"+statistics;
                }

                String userAuthToken = CommonClass.settingsUserCustom.getString("settingsUserAuthToken","");
                // if user authenticated ...
                if (userAuthToken.length()>0) {
                    myParams += "##auth";
                    myValues += "##" + userAuthToken;
                }

                // Run download Async Task
                new URLReceive().execute(myParams, myValues);
            }
            else {
                // The local list is reloaded even without a download, so expired prices are still
                // purged.
                GetStoreList();
                swipeLayout.setRefreshing(false);
                if (!isUpdateEnabled) CommonClass.showSnackbarMessage(mainView, getString(R.string.NoticeUpdateDiscountsTooSoon), getString(R.string.button_ok), -1, CommonClass.MessageSeverity.Warning);
                else
                    CommonClass.showSnackbarMessage(mainView, getString(R.string.NoticeNoInternetConnection), getString(R.string.button_ok), 1, CommonClass.MessageSeverity.Warning);
            }
        }
        catch (Exception ex) { CommonClass.LogFunction(CommonClass.LogLevelCustom.Error,ex.getStackTrace()[0].getMethodName(),ex.getMessage()); }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        try {
            // Menu items declared in menu xml file
            getMenuInflater().inflate(R.menu.menu_discounts, menu);
        }
        catch (Exception ex) { CommonClass.LogFunction(CommonClass.LogLevelCustom.Error,ex.getStackTrace()[0].getMethodName(),ex.getMessage()); }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // listen for menu item clicks
        try {
            int selectedItemID = item.getItemId();
            // Reset deletes every stored price and rebuilds the list, which then shows the empty
            // state.
            if (selectedItemID== R.id.ResetDiscounts) {
                DatabaseUserClass dbHandler = new DatabaseUserClass(getApplicationContext());
                dbHandler.DeleteAllDiscountPrices();
                dbHandler.close();

                GetStoreList();

                SharedPreferences.Editor edt = CommonClass.settingsUserCustom.edit();
                // The in-memory timestamp is written back unchanged, so a reset does not lift the
                // one-hour limit; only the last ID goes back to 0.
                edt.putString(listLastUpdated, lastUpdatedDate);
                edt.putInt(listLastID, 0);
                edt.commit();

                CommonClass.showSnackbarMessage(mainView, getString(R.string.NoticeDiscountReset), getString(R.string.button_ok), 0, CommonClass.MessageSeverity.Info);
            }
        }
        catch (Exception ex) { CommonClass.LogFunction(CommonClass.LogLevelCustom.Error,ex.getStackTrace()[0].getMethodName(),ex.getMessage()); }
        // false is returned for every item, including the handled reset.
        return false;
    }

    /**
     * Downloads discounts on a background thread and stores them; resultResponse carries the
     * outcome marker to onPostExecute, and isChange is true only when the reply held at least one
     * article.
     */
    private class URLReceive extends AsyncTask<String,String,Void> {
        String resultResponse = "";
        Boolean isChange = false;

        /**
         * The constructor runs on the thread that creates the task (the UI thread, from
         * ReceiveData) and resets the shared dialog's text and style before each run.
         */
        URLReceive() {
            progressBar.setCancelable(false);
            progressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressBar.setCanceledOnTouchOutside(false);
            progressBar.setMessage(getString(R.string.NoticeGettingData));
            progressBar.setProgress(0);
            progressBar.setMax(100);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.show();
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            // The final empty value leaves only the heading line of the message.
            progressBar.setMessage(getString(R.string.NoticeProcessingArticles)+"\n"+values[0]);
        }

        @Override
        protected Void doInBackground(String... params) {
            int articleCount=0;

            // With an empty names string, no request is made, resultResponse stays "", and
            // onPostExecute reaches its last branch and shows the bad-server notice.
            if (params[0].length()>0) {
                // Split parameter names and values
                String myParams = params[0];
                String myValues = params[1];
                String [] usedParams = myParams.split("##");
                String [] usedValues = myValues.split("##");

                try {
                    // Both the connect and read timeouts are 90 seconds.
                    int timeoutSocket = 90000, timeoutConnection = 90000;
                    BasicHttpParams httpParameters = new BasicHttpParams();
                    HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
                    HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
                    HttpClient httpClient = new DefaultHttpClient(httpParameters);

                    HttpPost httpPost = new HttpPost(CommonClass.AppURL);
                    DatabaseUserClass databaseHandler = null;

                    try {
                        // add parameters
                        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                        // Pairs names and values by index, so there must be at least as many
                        // values as names; otherwise the index error is caught below and the
                        // result becomes "Server".
                        for (int ii = 0; ii < usedParams.length; ii++)
                            nameValuePairs.add(new BasicNameValuePair(usedParams[ii], usedValues[ii]));
                        httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

                        HttpResponse response = httpClient.execute(httpPost);
                        // A non-200 status becomes "Server"; a null response leaves resultResponse
                        // as "".
                        if (response != null) {
                            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
                                resultResponse = EntityUtils.toString(response.getEntity(), "UTF-8");
                            else
                                resultResponse = "Server";
                        }

                        if (resultResponse.indexOf("\u00d7OK") == 0) {
                            resultResponse = resultResponse.replace("\u00d7OK", "");
                            if (resultResponse.trim().length() > 0) {
                                // Parse the JSON response
                                Gson converter = new Gson();
                                // Malformed JSON makes Gson throw, and the catch below turns this
                                // into "Server".
                                DiscountJSON readDiscounts = converter.fromJson(resultResponse, DiscountJSON.class);
                                if (readDiscounts != null) {
                                    // Update the last time stamp
                                    lastUpdatedDate = CommonClass.getCurrentDateTime(CommonClass.DateTimeFormat.SQLFormat);
                                    SharedPreferences.Editor edt = CommonClass.settingsUserCustom.edit();
                                    edt.putString(listLastUpdated, lastUpdatedDate);
                                    // The timestamp advances on every parsed reply; the last ID
                                    // only once the articles sent are stored, below.
                                    edt.commit();

                                    databaseHandler = new DatabaseUserClass(getApplicationContext());
                                    // save articles in the database
                                    if (readDiscounts.articles != null) {
                                        articleCount = readDiscounts.articles.size();

                                        // Used only as a set of barcodes already seen in this
                                        // reply; the values are null.
                                        Map<String, Object> processedDiscountRows = new HashMap<String, Object>();
                                        int processedCount = 0;
                                        // The first occurrence of a barcode is marked 2 if it is
                                        // already in the articles table, else 1; later repeats in
                                        // the same reply are marked 0. Example: barcodes A, B, A
                                        // with only A known gives 2, 1, 0.
                                        for (DiscountPriceJSON rowDiscountPrice : readDiscounts.articles) {
                                            // check for duplicated item
                                            if (processedDiscountRows.containsKey(rowDiscountPrice.barcode))
                                                rowDiscountPrice.updateType = 0;
                                            else {
                                                if (databaseHandler.IsInArticles(rowDiscountPrice.barcode))
                                                    rowDiscountPrice.updateType = 2;
                                                else
                                                    rowDiscountPrice.updateType = 1;
                                                processedDiscountRows.put(rowDiscountPrice.barcode, null);
                                            }
                                            processedCount++;
                                            // Progress is reported every 500 rows, e.g. 1200
                                            // articles give "500/1200" and "1000/1200".
                                            if (processedCount % 500 == 0) {
                                                publishProgress(String.valueOf(processedCount) + "/" + String.valueOf(articleCount));
                                            }
                                        }
                                        publishProgress("");

                                        // Add discounts to the database; if they cannot be stored
                                        // the last ID stays, so the next update asks for them again
                                        if (databaseHandler.AddDiscountsBulk(readDiscounts.articles) > 0)
                                            CommonClass.settingsUserCustom.edit().putInt(listLastID, readDiscounts.latestPriceID).commit();

                                        // Vacuumed after the bulk insert, while the handler is
                                        // still open.
                                        databaseHandler.VacuumDatabase();
                                    }
                                    // On the failure path the handler is closed in the catch
                                    // instead.
                                    databaseHandler.close();
                                    // An empty articles list leaves isChange false, so the user is
                                    // told there are no new discounts.
                                    if (articleCount > 0) {
                                        isChange = true;
                                    }
                                }
                            }
                            // The marker is restored whether or not a JSON body followed, so
                            // onPostExecute takes the success branch.
                            resultResponse = "\u00d7OK";
                        }
                    } catch (Exception ex) {
                        if (databaseHandler != null) databaseHandler.close();
                        // Any failure during the request, the parsing or the storing is reported
                        // the same way, as "Server".
                        resultResponse = "Server";
                    }
                } catch (Exception ex) {
                    resultResponse = "Server";
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            try {
                // The branches are tested in order, so a reply containing several keywords takes
                // the first match: "Error" before "Version", "Server" and "Info".
                if (resultResponse.indexOf("\u00d7OK")==0) {
                    if (isChange)
                        GetStoreList();
                    else
                        CommonClass.showSnackbarMessage(mainView, getString(R.string.NoticeNoNewDiscounts), getString(R.string.button_ok), 1, CommonClass.MessageSeverity.Info);
                }
                else if (resultResponse.contains("Error")) {
                    // Replies that contain "Error" are shown as a no-data notice.
                    CommonClass.showSnackbarMessage(mainView, getString(R.string.NoticeNoDataFound), getString(R.string.button_ok), 1, CommonClass.MessageSeverity.Info);
                }
                else if (resultResponse.contains("Version")) {
                    CommonClass.showSnackbarMessage(getApplicationContext(), mainView, getString(R.string.NoticeOldVersion), getString(R.string.button_ok), -1, CommonClass.MessageSeverity.Warning);
                }
                else if (resultResponse.contains("Server")) {
                    CommonClass.showSnackbarMessage(mainView, getString(R.string.NoticeBadServer), getString(R.string.button_ok), 1, CommonClass.MessageSeverity.Error);
                }
                else if (resultResponse.contains("Info")) {
                    // The server's own text is shown with the keyword removed; if nothing is left,
                    // no message appears.
                    resultResponse = resultResponse.replace("Info", "").trim();
                    if (resultResponse.length()>0) CommonClass.showSnackbarMessage(mainView, resultResponse, getString(R.string.button_ok), -1, CommonClass.MessageSeverity.Warning);
                }
                else if (resultResponse.indexOf("\u00d7OK") != 0) {
                    CommonClass.showSnackbarMessage(mainView, getString(R.string.NoticeBadServer), getString(R.string.button_ok), 1, CommonClass.MessageSeverity.Error);
                }
            }
            catch (Exception ex) { CommonClass.LogFunction(CommonClass.LogLevelCustom.Error,ex.getStackTrace()[0].getMethodName(),ex.getMessage()); }
            finally {
                // Runs on every outcome; isShowing is checked because onPause may already have
                // dismissed the dialog.
                swipeLayout.setRefreshing(false);
                if (progressBar.isShowing())
                    progressBar.dismiss();
            }
        }
    }

    /**
     * Binds StoreObject rows to the discounts_item layout; mObjects is the same list the activity
     * holds as mItems.
     */
    private class DiscountStoresAdapter extends ArrayAdapter<StoreObject> {
        private List<StoreObject> mObjects;

        DiscountStoresAdapter(final Context context, final List<StoreObject> objects) {
            super(context, R.layout.discounts_item, android.R.id.text1, objects);
            mObjects = objects;
        }

        @Override
        public int getItemViewType(final int position) {
            // With IGNORE_ITEM_VIEW_TYPE, ListView does not recycle these rows, so the reuse
            // branch below rarely runs.
            return Adapter.IGNORE_ITEM_VIEW_TYPE;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = null;
            try {
                if (convertView == null) {
                    final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(LAYOUT_INFLATER_SERVICE);
                    row = inflater.inflate(R.layout.discounts_item, parent, false);
                } else {
                    row = convertView;
                }

                // The caption is built as name plus count, e.g. "Store (12)".
                StoreObject rowData = mObjects.get(position);

                ImageView picture = (ImageView)row.findViewById(R.id.imageDiscountStore);
                TextView caption = (TextView)row.findViewById(R.id.txtDiscountStoreName);

                caption.setText(rowData.store_name+ " ("+ rowData.article_number+ ")");
                caption.setTextColor(Color.BLACK);

                // The image is first looked up locally as "store_<key>.png"; only if that fails
                // and the network is up is a download started. An empty key leaves the image
                // untouched.
                if (rowData.store_key_name.length()>0)
                    if (!CommonClass.GetImageFileBitmap(getApplicationContext(), picture, CommonClass.imageType.store, "store_" + rowData.store_key_name + ".png", -30, false))
                        if (CommonClass.isNetworkAvailable(getContext())) {
                            // The download runs only when the transfer setting is numerically at
                            // least the current connection type value.
                            if (CommonClass.networkTransferPictureSetting>=CommonClass.NetworkConnectionType(getContext())) {
                                CustomImageClass task = new CustomImageClass();
                                task.img = picture;
                                task.keyName = rowData.store_key_name;
                                task.imageType_2 = CommonClass.imageType.store;
                                // The task gets the ImageView itself, so the picture is set on
                                // this row when the download completes.
                                new CommonClass.URLImage().execute(task);
                            }
                        }
            }
            catch (Exception ex) { CommonClass.LogFunction(CommonClass.LogLevelCustom.Error,ex.getStackTrace()[0].getMethodName(),ex.getMessage()); }
            return row;
        }
    }

    private class StoreComparator implements Comparator<StoreObject> {
        @Override
        public int compare(StoreObject object1, StoreObject object2) {
            return object1.store_name.compareToIgnoreCase(object2.store_name);
        }
    }

}
