/*
 * Runs a product search screen. It takes a query from a shared text or a search intent, looks it
 * up on the server or in the local user database, and lists the matches. onCreate loads the
 * process-wide settings on first start, wires up the toolbar and list, and then calls receiveData.
 * receiveData takes the online path (URLReceive) when the network and the transfer setting allow
 * it, and otherwise calls searchOfflineDataBase. Both paths fill the shared mArticles list and
 * bind a ProductListAdapter to it. Both also open ArticleView directly when there is exactly one
 * hit, or when an all-digit query finds nothing. When ArticleView returns, onActivityResult writes
 * a changed name back into mArticles.
 */
package com.raldadex.ScanIt;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.MobileAds;
import com.google.gson.Gson;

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

public class Search extends AppCompatActivity
{
    /**
     * Spinner shown while an online search runs. It is created in onCreate, configured by the
     * URLReceive constructor, and dismissed in onPostExecute, onPause and onBackPressed.
     */
    private ProgressDialog progressBar;
    TextView txtSeachWarning;
    TextView txtEmptySearch;
    ListView listView;
    /**
     * Current results, shared by both search paths, the adapter, the row click handler and
     * onActivityResult, which all index into it by list position. It stays null until the first
     * search.
     */
    protected List<SearchArticleJSON> mArticles = null;
    View mainView;
    /**
     * Query taken from the incoming intent. onPostExecute reads this field, not the parameter of
     * receiveData, to decide whether the query was a numeric barcode. It stays empty when the
     * intent carried no query.
     */
    String searchString = "";

    /**
     * One-time process setup, called from onCreate only while CommonClass.settings is null. It
     * asks for missing permissions, copies preferences into CommonClass static fields, resolves
     * paths, device identifiers and URLs, then creates and opens both databases. Any failure is
     * logged and swallowed so the activity still starts.
     */
    public void setSettings()
    {
        try
        {
            CommonClass.runningVirtual();

            // Only permissions not yet granted are collected, so nothing already granted is asked
            // again. Request code 0 has no result handling in this class.
            List<String> permissionsList = new ArrayList<String>();
            if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
            {
                permissionsList.add(Manifest.permission.CAMERA);
            }
            if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            {
                permissionsList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_SETTINGS) != PackageManager.PERMISSION_GRANTED)
            {
                permissionsList.add(Manifest.permission.WRITE_SETTINGS);
            }
            if (permissionsList.size() > 0)
            {
                // The array is presized to the list length, for example String[2] when camera and
                // storage are both missing.
                String[] permissions = new String[permissionsList.size()];
                ActivityCompat.requestPermissions(this, permissionsList.toArray(permissions), 0);
            }

            // Assigning settings here makes later onCreate calls in the same process skip
            // setSettings.
            CommonClass.settings = PreferenceManager.getDefaultSharedPreferences(this);
            CommonClass.settingsUserCustom = getSharedPreferences("settingsUserCustom", 0);

            // List preferences keep numbers as strings, so they are parsed here. A non-numeric
            // stored value throws, and the outer catch logs it and skips the rest of the setup.
            CommonClass.themeSet = Integer.valueOf(CommonClass.settings.getString("cbTheme", "0"));
            CommonClass.isFullscreen = CommonClass.settings.getBoolean("cbFullscreen", false);
            CommonClass.isRememberLastSelectedShoppingList = CommonClass.settings.getBoolean("cbLastShoppingList", true);
            CommonClass.isOfflineWarningOn = CommonClass.settings.getBoolean("cbOfflineWarning", true);
            CommonClass.isDebugMode = CommonClass.settings.getBoolean("cbDebugMode", false);
            CommonClass.isLogWrite = CommonClass.settings.getBoolean("cbLogWrite", false);

            if (CommonClass.isFullscreen)
            {
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
            // These thresholds are compared with NetworkConnectionType in receiveData and in
            // getView before any download. Both default to "2".
            CommonClass.networkTransferSetting = Integer.valueOf(CommonClass.settings.getString("cbMobileData", "2"));
            CommonClass.networkTransferPictureSetting = Integer.valueOf(CommonClass.settings.getString("cbMobilePictureData", "2"));

            // The trailing slash lets callers append file names directly.
            CommonClass.externalCardPath = getApplicationContext().getExternalFilesDir("").getAbsolutePath() + "/";
            CommonClass.databasePath = getFilesDir().getParent() + "/databases/";
            CommonClass.deviceSerialNumber = CommonClass.getSerialNumber(this);
            CommonClass.deviceWiFiBSSID = CommonClass.getWiFiBSSID(this);

            CommonClass.ServerURL = CommonClass.GetServerURL();
            CommonClass.AppURL = CommonClass.GetApplicationURL();

            // A failed create is ignored, while a failed open is logged. The helper is closed in
            // finally either way, since this step only prepares the database for later use.
            DatabaseUserClass myDbDevice = new DatabaseUserClass(this);
            try
            {
                myDbDevice.createDataBase();
            }
            catch (Exception ex)
            {
            }
            try
            {
                myDbDevice.openDataBase();
            }
            catch (Exception ex)
            {
                CommonClass.LogFunction(CommonClass.LogLevelCustom.Error, ex.getStackTrace()[0].getMethodName(), ex.getMessage());
            }
            finally
            {
                myDbDevice.close();
            }

            // Same create, open and close sequence for the system database, with the same error
            // handling.
            DatabaseSystemClass myDbDevice2 = new DatabaseSystemClass(this);
            try
            {
                myDbDevice2.createDataBase();
            }
            catch (Exception ex)
            {
            }
            try
            {
                myDbDevice2.openDataBase();
            }
            catch (Exception ex)
            {
                CommonClass.LogFunction(CommonClass.LogLevelCustom.Error, ex.getStackTrace()[0].getMethodName(), ex.getMessage());
            }
            finally
            {
                myDbDevice2.close();
            }
        }
        catch (Exception ex)
        {
            CommonClass.LogFunction(CommonClass.LogLevelCustom.Error, ex.getStackTrace()[0].getMethodName(), ex.getMessage());
        }
    }

    /**
     * Handles ArticleView returning with request code 3, which is used by the row click and by the
     * single-hit jumps. It writes a changed name into mArticles at the returned index, and
     * invalidateViews redraws the rows without building a new adapter.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (resultCode == RESULT_OK)
        {
            if (requestCode == 3)
            {
                // -1 means no index came back. Any other value must still be a valid position in
                // the current mArticles.
                Integer arrayIndex = data.getIntExtra("UPDATE_INDEX", -1);
                if (arrayIndex != -1)
                {
                    SearchArticleJSON article = mArticles.get(arrayIndex);
                    String updateName = data.getStringExtra("UPDATE_NAME");
                    // A null or empty name keeps the old one, but the list is redrawn anyway.
                    if (updateName != null && updateName.length() > 0)
                    {
                        article.name = updateName;
                    }
                    listView.invalidateViews();
                }
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        // The spinner is dismissed before finishing so no dialog is left attached to the closing
        // window.
        if (progressBar != null)
        {
            progressBar.dismiss();
        }
        finish();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // A search still running when the screen leaves the foreground loses its spinner here.
        // onPostExecute still fills the list when it finishes.
        if (progressBar != null)
        {
            progressBar.dismiss();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The whole setup is wrapped so a failure is logged instead of crashing. A failure partway
        // through leaves later views unassigned.
        try
        {
            // Settings and ad initialisation run before super.onCreate and setContentView, and
            // only once per process.
            if (CommonClass.settings == null)
            {
                setSettings();
                MobileAds.initialize(this, getString(R.string.app_ad_unit_id));
            }
            super.onCreate(savedInstanceState);

            setContentView(R.layout.search);
            mainView = findViewById(R.id.searchViewLayout);

            Toolbar searchToolbar = (Toolbar) findViewById(R.id.toolbar_search);
            setSupportActionBar(searchToolbar);
            searchToolbar.setNavigationOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Search.this.onBackPressed();
                }
            });

            // The dialog must exist before receiveData below, because the URLReceive constructor
            // configures it.
            progressBar = new ProgressDialog(this);

            this.txtSeachWarning = (TextView) findViewById(R.id.txtSeachWarning);
            this.txtEmptySearch = (TextView) findViewById(R.id.txtEmptySearch);
            listView = (ListView) findViewById(R.id.seachListView);

            // Tapping a row opens ArticleView for that barcode. It passes the row position as
            // UPDATE_INDEX so onActivityResult can rename that exact row.
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> parent, final View view, int position, long id)
                {
                    try
                    {
                        String eanCode = mArticles.get(position).barcode;
                        Intent myIntent = new Intent(getApplication().getApplicationContext(), ArticleView.class);
                        myIntent.putExtra("EAN_CODE", eanCode);
                        myIntent.putExtra("EAN_APP_MODULE", 3);
                        myIntent.putExtra("UPDATE_NAME", true);
                        myIntent.putExtra("UPDATE_INDEX", position);
                        startActivityForResult(myIntent, 3);
                    }
                    catch (Exception ex)
                    {
                        CommonClass.LogFunction(CommonClass.LogLevelCustom.Error, ex.getStackTrace()[0].getMethodName(), ex.getMessage());
                    }
                }
            });

            // Repeated here because setSettings runs only on the first creation, while each new
            // window needs the flag.
            if (CommonClass.isFullscreen)
            {
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }

            // Only ACTION_SEND with EXTRA_TEXT, or ACTION_SEARCH with a "query" extra, starts a
            // search. Any other intent leaves the list empty.
            Intent myIntent = getIntent();
            if (myIntent != null)
            {
                if (Intent.ACTION_SEND.equals(myIntent.getAction()))
                {
                    if (myIntent.getExtras().get(Intent.EXTRA_TEXT) != null)
                    {
                        searchString = myIntent.getExtras().get(Intent.EXTRA_TEXT).toString();
                        receiveData(searchString);
                    }
                }
                else if (Intent.ACTION_SEARCH.equals(myIntent.getAction()))
                {
                    if (myIntent.getExtras().get("query") != null)
                    {
                        searchString = myIntent.getExtras().get("query").toString();
                        receiveData(searchString);
                    }
                }
            }

            // Ads show only when there is no auth token and the statistics text is not exactly
            // three characters long. For example, an empty token and an empty statistics text
            // (length 0) show ads, while either a token or a three-character statistics text hides
            // them.
            String mAuthToken  = CommonClass.settingsUserCustom.getString("settingsUserAuthToken", "");
            String txtStatistics  = CommonClass.settings.getString("txtStatistics", "");

            if (mAuthToken.length() <= 0 && txtStatistics.length() != 3)
            {
                CommonClass.putAds(this.getWindow().getDecorView(), R.id.adViewSearch);
            }
            else
            {
                CommonClass.hideAds(this.getWindow().getDecorView(), R.id.adViewSearch);
            }
        }
        catch (Exception ex)
        {
            CommonClass.LogFunction(CommonClass.LogLevelCustom.Error, ex.getStackTrace()[0].getMethodName(), ex.getMessage());
        }
    }

    /**
     * Local lookup used when the online path is not allowed. The database result replaces
     * mArticles, and the screen state is derived from the number of hits.
     */
    private void searchOfflineDataBase(String searchString)
    {
        try
        {
            if (mArticles == null)
                mArticles = new ArrayList<SearchArticleJSON>();
            else
                mArticles.clear();

            // The list returned by GetOfflineArticles becomes mArticles, and the helper is closed
            // straight away.
            DatabaseUserClass myDbDevice = new DatabaseUserClass(this.getApplicationContext());
            mArticles = myDbDevice.GetOfflineArticles(searchString);
            myDbDevice.close();

            // An all-digit query with no hits is treated as an unknown barcode. A placeholder row
            // is added, and ArticleView is opened with startActivity and UPDATE_NAME false, so no
            // rename comes back. For example, "12345" with no rows gives one placeholder row.
            if (mArticles.size() == 0 && CommonClass.isNumericInt(searchString))
            {
                SearchArticleJSON item = new SearchArticleJSON();
                item.name = getString(R.string.NoticeUnknownProduct);
                item.barcode = searchString;
                mArticles.add(item);

                Intent myIntent = new Intent(this.getApplicationContext(), ArticleView.class);
                myIntent.putExtra("EAN_CODE", searchString);
                myIntent.putExtra("EAN_APP_MODULE", 3);
                myIntent.putExtra("UPDATE_NAME", false);

                startActivity(myIntent);
            }
            else if (mArticles.size() == 1)
            {
                // Exactly one hit jumps straight to its details with index 0, so a rename updates
                // that single row.
                String eanCode = mArticles.get(0).barcode;

                Intent myIntent = new Intent(this.getApplicationContext(), ArticleView.class);
                myIntent.putExtra("EAN_CODE", eanCode);
                myIntent.putExtra("EAN_APP_MODULE", 3);
                myIntent.putExtra("UPDATE_NAME", true);
                myIntent.putExtra("UPDATE_INDEX", 0);

                startActivityForResult(myIntent, 3);
            }

            // This is checked after the placeholder is added, so a numeric miss shows its
            // placeholder row rather than the empty-result text.
            if (mArticles.size() == 0)
            {
                txtEmptySearch.setVisibility(View.VISIBLE);
                txtEmptySearch.setText(R.string.NoProductInformation);
            }
            else
            {
                // Any non-empty offline result shows the offline notice in bold red and
                // underlined, rendered as HTML.
                String noticeOfflineSearch = getString(R.string.NoticeOfflineSearch);

                noticeOfflineSearch = CommonClass.applyBoldRedFormat(noticeOfflineSearch);
                noticeOfflineSearch = CommonClass.applyUnderline(noticeOfflineSearch);

                txtSeachWarning.setVisibility(View.VISIBLE);
                txtSeachWarning.setText(Html.fromHtml(noticeOfflineSearch));
            }

            // A new adapter is bound on each search, and the list is registered for a context
            // menu.
            ProductListAdapter adapter = new ProductListAdapter(this.getApplicationContext(), mArticles);
            listView.setAdapter(adapter);
            this.registerForContextMenu(listView);
        }
        catch (Exception ex)
        {
            CommonClass.LogFunction(CommonClass.LogLevelCustom.Error, ex.getStackTrace()[0].getMethodName(), ex.getMessage());
        }
    }

    /**
     * Builds the online request as two "##"-joined strings, keys and values, appended in the same
     * order. URLReceive splits both and pairs them by index, so every key added needs exactly one
     * value.
     */
    public void receiveData(String searchString)
    {
        try
        {
            // Clears any warning left from an earlier search before the new results arrive.
            txtSeachWarning.setVisibility(View.GONE);

            // The online path needs a connection and a transfer setting at least as high as the
            // current connection type. For example, setting 2 allows types up to 2, and anything
            // else falls back to the local database.
            if (CommonClass.isNetworkAvailable(this.getApplicationContext()) && CommonClass.networkTransferSetting >= CommonClass.NetworkConnectionType(this.getApplicationContext()))
            {
                String searchKeys = "search" + "##" + "version";
                // A typed '#' travels as \0 until the pairs are built, so "##" parts the values only.
                String searchValues = searchString.trim().replace("#", "\0") + "##" + "1";

                searchKeys += "##" + "sn";
                searchValues += "##" + CommonClass.deviceSerialNumber;

                // The hash input joins the trimmed search text, the version "1", the serial number
                // and the BSSID in that order. The serial number and BSSID are also sent as
                // separate fields.
                String mixedPart = searchString.trim() + "1" + CommonClass.deviceSerialNumber + CommonClass.deviceWiFiBSSID;
                searchKeys += "##" + "b";
                searchValues += "##" + CommonClass.deviceWiFiBSSID;

                // entry code: selected characters of the seeded hash over search text, serial number and BSSID
                searchKeys += "##" + "c";
                String encryptedPart = CommonClass.sha1(mixedPart, CommonClass.SearchSeed);
                // Takes four two-character slices at offsets 13, 5, 19 and 31, giving eight
                // characters. The hash string must be at least 33 characters long, or substring
                // throws, the outer catch logs it, and no request is sent.
                String entryCode = encryptedPart.substring(13, 15) + encryptedPart.substring(5, 7) + encryptedPart.substring(19, 21) + encryptedPart.substring(31, 33);
                searchValues += "##" + entryCode;

                // Optional fields are added only when set. Prices are requested by default unless
                // the preference is switched off.
                if (CommonClass.settings.getBoolean("cbSearchPrices", true))
                {
                    searchKeys += "##" + "wprices";
                    searchValues += "##" + "1";
                }

                // Statistics and auth fields are sent only when non-empty, so the server sees them
                // only when the user has them.
                String txtStatistics = CommonClass.settings.getString("txtStatistics", "");
                if (txtStatistics.length() > 0)
                {
                    searchKeys += "##" + "stat";
                    searchValues += "##" + txtStatistics;
                }

                String mAuthToken = CommonClass.settingsUserCustom.getString("settingsUserAuthToken", "");

                if (mAuthToken.length() > 0)
                {
                    searchKeys += "##" + "auth";
                    searchValues += "##" + mAuthToken;
                }

                // A new task is created for each search, since an AsyncTask instance can execute
                // only once.
                new URLReceive().execute(searchKeys, searchValues);
            }
            else
            {
                searchOfflineDataBase(searchString);
            }
        }
        catch (Exception ex)
        {
            CommonClass.LogFunction(CommonClass.LogLevelCustom.Error, ex.getStackTrace()[0].getMethodName(), ex.getMessage());
        }
    }

    /**
     * Renders one result row, combining the server or database fields with local user data:
     * shopping list, ignored flag and comment grade.
     */
    private class ProductListAdapter extends ArrayAdapter<SearchArticleJSON>
    {
        private List<SearchArticleJSON> mObjects;

        public ProductListAdapter(Context context, List<SearchArticleJSON> objects)
        {
            // The text1 id given to super is unused for display, because getView inflates and
            // fills search_item itself.
            super(context, R.layout.search_item, android.R.id.text1, objects);
            mObjects = objects;
        }

        @Override
        public int getItemViewType(int position)
        {
            return -1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View view = null;
            try
            {
                // A recycled row is reused when one is given. For that reason, every indicator
                // below is set to visible or gone on both branches, since a recycled row keeps the
                // previous row's state.
                if (convertView == null)
                {
                    LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    view = vi.inflate(R.layout.search_item, parent, false);
                }
                else
                {
                    view = convertView;
                }

                SearchArticleJSON item = mObjects.get(position);
                String eanCode = item.barcode;

                TextView txtName = (TextView) view.findViewById(R.id.nameSearch);
                ImageView imageArticle = (ImageView) view.findViewById(R.id.imageSearch);
                ImageView imageVerified = (ImageView) view.findViewById(R.id.imageSearchVerified);
                ImageView imageShoppingList = (ImageView) view.findViewById(R.id.searchImageShoppingList);
                ImageView imageUserGrade = (ImageView) view.findViewById(R.id.searchImageUserGrade);
                ImageView imageCampaign = (ImageView) view.findViewById(R.id.searchImageCampaign);
                ImageView imageIgnored = (ImageView) view.findViewById(R.id.searchImageIgnore);

                // Opens the user database once per row to check shopping list 0, the ignored state
                // and any comment. The helper is closed before the views are updated.
                DatabaseUserClass userDb = new DatabaseUserClass(getContext());
                Boolean hasShoppingList = userDb.IsBarcodeInShoppingListExists(item.barcode, 0);
                Boolean isIgnored = userDb.IgnoredExists(item.barcode);
                ArticleUserCommentObject myUserComment = userDb.ArticleHasComment(item.barcode);
                userDb.close();

                txtName.setText(item.name);
                // A discount, shopping-list entry, ignored flag or comment highlights the row. The
                // verified mark alone does not.
                Boolean hasBackground = false;

                if (item.isVerified)
                {
                    imageVerified.setVisibility(View.VISIBLE);
                }
                else
                {
                    imageVerified.setVisibility(View.GONE);
                }
                if (item.isDiscount)
                {
                    imageCampaign.setVisibility(View.VISIBLE);
                    hasBackground = true;
                }
                else
                {
                    imageCampaign.setVisibility(View.GONE);
                }
                if (hasShoppingList)
                {
                    imageShoppingList.setVisibility(View.VISIBLE);
                    hasBackground = true;
                }
                else
                {
                    imageShoppingList.setVisibility(View.GONE);
                }
                if (isIgnored)
                {
                    imageIgnored.setVisibility(View.VISIBLE);
                    hasBackground = true;
                }
                else
                {
                    imageIgnored.setVisibility(View.GONE);
                }
                if (myUserComment != null)
                {
                    imageUserGrade.setVisibility(View.VISIBLE);
                    hasBackground = true;

                    // Grades 0 to 5 each pick an icon. Any other value leaves whatever image the
                    // view held before.
                    if (myUserComment.user_grade == 0)
                    {
                        imageUserGrade.setImageResource(R.drawable.ic_sentiment_neutral_black);
                    }
                    else if (myUserComment.user_grade == 1)
                    {
                        imageUserGrade.setImageResource(R.drawable.mi_sentiment_very_dissatisfied);
                    }
                    else if (myUserComment.user_grade == 2)
                    {
                        imageUserGrade.setImageResource(R.drawable.mi_sentiment_dissatisfied);
                    }
                    else if (myUserComment.user_grade == 3)
                    {
                        imageUserGrade.setImageResource(R.drawable.mi_sentiment_neutral);
                    }
                    else if (myUserComment.user_grade == 4)
                    {
                        imageUserGrade.setImageResource(R.drawable.mi_sentiment_satisfied);
                    }
                    else if (myUserComment.user_grade == 5)
                    {
                        imageUserGrade.setImageResource(R.drawable.mi_sentiment_very_satisfied);
                    }
                }
                else
                {
                    imageUserGrade.setVisibility(View.GONE);
                }

                // Rows without markers alternate backgrounds: position 4 gets light2 and position
                // 5 gets light0.
                if (hasBackground)
                {
                    view.setBackgroundResource(R.drawable.alternate_background_highlight);
                }
                else if (position % 2 == 0)
                {
                    view.setBackgroundResource(R.drawable.alternate_background_light2);
                }
                else
                {
                    view.setBackgroundResource(R.drawable.alternate_background_light0);
                }

                // Looks for the cached "<barcode>.jpg" image first. Only when it is missing, and
                // the picture transfer setting allows the current connection type, is a background
                // download started for this ImageView.
                boolean fileExists = CommonClass.GetImageFileBitmap(getApplicationContext(), imageArticle, CommonClass.imageType.article, eanCode + ".jpg", -365, false);
                if (!fileExists && CommonClass.isNetworkAvailable(this.getContext()) && CommonClass.networkTransferPictureSetting >= CommonClass.NetworkConnectionType(this.getContext()))
                {
                    CustomImageClass packed = new CustomImageClass();
                    packed.img = imageArticle;
                    packed.keyName = String.valueOf(item.barcode);
                    packed.imageType_2 = CommonClass.imageType.article;

                    new CommonClass.URLImage().execute(packed);
                }
            }
            catch (Exception ex)
            {
                CommonClass.LogFunction(CommonClass.LogLevelCustom.Error, ex.getStackTrace()[0].getMethodName(), ex.getMessage());
            }
            return view;
        }
    }

    /**
     * Posts the request fields to AppURL off the UI thread and leaves a status in resultResponse
     * for onPostExecute. A success starts with the "×OK" marker. A non-200 reply or any exception
     * gives "Server". Otherwise the raw server text is kept.
     */
    private class URLReceive extends AsyncTask<String,Void,Void>
    {
        String resultResponse = "";
        Boolean isInexactSearch = false;

        public URLReceive()
        {
            // Runs on the UI thread when receiveData creates the task. It sets up the shared
            // dialog as a non-cancellable spinner with the loading message.
            progressBar.setCancelable(false);
            progressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);//use ProgressDialog.STYLE_HORIZONTAL if you want to completely control the style of the progress bar
            progressBar.setCanceledOnTouchOutside(false);
            progressBar.setMessage(getString(R.string.NoticeGettingData));
            progressBar.setProgress(0);//initially progress is 0
            progressBar.setMax(100);//sets the maximum value 100
        }
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            progressBar.show();//show dialog
        }
        @Override
        protected Void doInBackground(String... values)
        {
            // Empty keys mean nothing is sent. resultResponse stays "", which onPostExecute
            // reports as a bad server reply.
            if (values[0].length() > 0)
            {
                String[] keys = values[0].split("##");
                String[] data = values[1].split("##");

                try
                {
                    HttpParams httpParameters = new BasicHttpParams();
                    // Connect and read timeouts are both 30 seconds. A timeout throws, and the
                    // catch turns it into "Server".
                    int timeoutConnection = 30000;
                    HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
                    int timeoutSocket = 30000;
                    HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

                    HttpClient httpClient = new DefaultHttpClient(httpParameters);
                    HttpPost postRequest = new HttpPost(CommonClass.AppURL);

                    try
                    {
                        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                        for (int i=0; i<keys.length; i++)
                        {
                            // Restores any typed '#' that travelled as \0, now that the "##" split
                            // is done.
                            nameValuePairs.add(new BasicNameValuePair(keys[i], data[i].replace("\0", "#")));
                        }

                        postRequest.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));

                        HttpResponse response = httpClient.execute(postRequest);
                        // A null response leaves resultResponse as "", which falls through to the
                        // bad-server message.
                        if (response != null)
                        {
                            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
                            {
                                resultResponse = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
                            }
                            else
                            {
                                resultResponse = "Server";
                            }
                        }

                        // Success only when the body begins with the marker, for example
                        // "×OK{...}". The marker is removed and the rest is parsed by Gson into
                        // SearchJSON.
                        if (resultResponse.indexOf("\u00d7OK") == 0)
                        {
                            resultResponse = resultResponse.replace("\u00d7OK", "");

                            // mArticles is replaced from the background thread. The list only
                            // reads it again once onPostExecute binds a new adapter.
                            if (mArticles == null)
                                mArticles = new ArrayList<SearchArticleJSON>();
                            else
                                mArticles.clear();

                            String articlesText = resultResponse.replace("\u00d7OK", "");
                            Gson gson = new Gson();
                            SearchJSON searchResult = gson.fromJson(articlesText, SearchJSON.class);

                            // If the reply has no articles, mArticles stays the empty list, so
                            // onPostExecute sees zero hits.
                            if (searchResult.articles != null)
                                mArticles = searchResult.articles;
                            if (searchResult.inexact_search != null)
                                isInexactSearch = searchResult.inexact_search;

                            // Reduced back to the bare marker so onPostExecute only has to check
                            // the prefix.
                            resultResponse = "\u00d7OK";
                        }
                    }
                    catch (Exception ex)
                    {
                        // A parse failure after the marker also ends as "Server".
                        resultResponse = "Server";
                    }
                }
                catch (Exception ex)
                {
                    resultResponse = "Server";
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void v)
        {
            super.onPostExecute(v);

            try
            {
                // On success, the hit count decides between the unknown-barcode placeholder, the
                // direct jump for a single hit, and the list alone.
                if (resultResponse.indexOf("\u00d7OK") == 0)
                {
                    txtEmptySearch.setVisibility(View.GONE);
                    if (isInexactSearch)
                    {
                        txtSeachWarning.setVisibility(View.VISIBLE);
                        String noticeTemp = getString(R.string.NoticeSearchInexactResults);
                        noticeTemp = CommonClass.applyBoldRedFormat(noticeTemp);
                        noticeTemp = CommonClass.applyUnderline(noticeTemp);
                        txtSeachWarning.setText(Html.fromHtml(noticeTemp));
                    }

                    // Uses the searchString field set in onCreate, not the text sent to the
                    // server.
                    Boolean hasNumericSearch = CommonClass.isNumericInt(searchString);
                    //If the scanned barcode is not found, show the result screen with the information that this barcode is not known
                    if (mArticles.size() == 0)
                    {
                        if (hasNumericSearch)
                        {
                            SearchArticleJSON item = new SearchArticleJSON();
                            item.name = getString(R.string.NoticeUnknownProduct);
                            item.barcode = searchString;
                            mArticles.add(item);

                            Intent myIntent = new Intent(getApplicationContext(), ArticleView.class);
                            myIntent.putExtra("EAN_CODE", searchString);
                            myIntent.putExtra("EAN_APP_MODULE", 3);
                            myIntent.putExtra("UPDATE_NAME", false);

                            startActivity(myIntent);
                        }
                        else
                        {
                            txtEmptySearch.setVisibility(View.VISIBLE);
                        }
                    }
                    else if (mArticles.size() == 1)
                    {
                        Intent myIntent = new Intent(getApplicationContext(), ArticleView.class);
                        myIntent.putExtra("EAN_CODE", mArticles.get(0).barcode);
                        myIntent.putExtra("EAN_APP_MODULE", 3);
                        myIntent.putExtra("UPDATE_NAME", true);
                        myIntent.putExtra("UPDATE_INDEX", 0);

                        startActivityForResult(myIntent, 3);
                    }

                    // The adapter is bound even for a single hit or a placeholder, so the row is
                    // there when the user comes back from ArticleView.
                    ProductListAdapter adapter = new ProductListAdapter(getApplicationContext(), mArticles);
                    listView.setAdapter(adapter);
                    registerForContextMenu(listView);
                }
                else
                {
                    // Failure texts are matched by substring in this order: Error, Version,
                    // Server, Info, and the first match wins. For example, "Info Try later" loses
                    // every "Info" and shows "Try later". A lone "Info" shows nothing.
                    if (resultResponse.contains("Error"))
                    {
                        CommonClass.showSnackbarMessage(mainView, getString(R.string.NoticeDataRecieveFailed), getString(R.string.button_ok), 1, CommonClass.MessageSeverity.Error);
                    }
                    else if (resultResponse.contains("Version"))
                    {
                        CommonClass.showSnackbarMessage(getApplicationContext(), mainView, getString(R.string.NoticeOldVersion), getString(R.string.button_ok), -1, CommonClass.MessageSeverity.Warning);
                    }
                    else if (resultResponse.contains("Server"))
                    {
                        CommonClass.showSnackbarMessage(mainView, getString(R.string.NoticeBadServer), getString(R.string.button_ok), 1, CommonClass.MessageSeverity.Error);
                    }
                    else if (resultResponse.contains("Info"))
                    {
                        String infoText = resultResponse.replace("Info", "").trim();
                        if (infoText.length() > 0)
                        {
                            CommonClass.showSnackbarMessage(mainView, infoText, getString(R.string.button_ok), -1, CommonClass.MessageSeverity.Info);
                        }
                    }
                    else if (resultResponse.indexOf("\u00d7OK") != 0)
                    {
                        CommonClass.showSnackbarMessage(mainView, getString(R.string.NoticeBadServer), getString(R.string.button_ok), 1, CommonClass.MessageSeverity.Error);
                    }
                    // The empty-result text appears after every failed search, whatever message
                    // was shown.
                    txtEmptySearch.setVisibility(View.VISIBLE);
                }
            }
            catch (Exception ex)
            {
                CommonClass.LogFunction(CommonClass.LogLevelCustom.Error, ex.getStackTrace()[0].getMethodName(), ex.getMessage());
            }
            finally
            {
                // Dismissed in finally so the spinner goes away even when updating the views
                // throws.
                if (progressBar.isShowing())
                {
                    progressBar.dismiss();
                }
            }
        }
    }
}
