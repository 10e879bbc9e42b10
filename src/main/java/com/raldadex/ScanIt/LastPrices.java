/*
 * Shows a list of recently priced articles fetched from the app server. onCreate sets up the
 * toolbar, refresh spinner and list, then calls ReceiveData. ReceiveData builds a '##'-joined key
 * string and a matching value string (device serial, Wi-Fi BSSID, a check code cut from a SHA-1,
 * and optional statistics and auth token) and hands both to the URLReceive task. That task posts
 * the pairs and, on the background thread, parses the JSON after the '×OK' marker into mItems. Its
 * onPostExecute then binds mItems through LastPricesListAdapter or shows the empty text or a
 * snackbar. Tapping a row opens ArticleView for a result, and a returned name is written back into
 * the same mItems entry.
 */
package com.raldadex.ScanIt;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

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
import org.apache.http.util.EntityUtils;

public class LastPrices extends AppCompatActivity {

    ListView listView;
    TextView txtEmptyLastPrices;
    /**
     * Shared by the background parse, the adapter and onActivityResult. Row positions index
     * straight into this list, so its order must stay the same while a result from ArticleView is
     * pending.
     */
    protected ArrayList<ArticleObject> mItems;
    View mainView;

    SwipeRefreshLayout swipeLayout;

    String today = "";
    String yesterday = "";
    String tomorrow = "";
    String lastYear = "";
    String thisYear = "";

    /**
     * Handles the reply from the ArticleView started with request code 1 by the row click handler.
     * UPDATE_INDEX is the row position sent there, and a non-empty UPDATE_NAME replaces that
     * article's name. invalidateViews redraws the visible rows so the new name shows without a new
     * adapter. A missing index (default -1) or a null or empty name leaves the list unchanged.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            if (requestCode == 1) {
                int index = data.getIntExtra("UPDATE_INDEX", -1);
                if (index != -1) {
                    ArticleObject articleObject = mItems.get(index);

                    String name = data.getStringExtra("UPDATE_NAME");
                    if (name != null) {
                        if (name.length() > 0) {
                            articleObject.name = name;
                            listView.invalidateViews();
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // All setup steps share this one try. An exception is logged with the method name from the
        // top stack frame, and the steps after it are skipped.
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.last_prices);

            mainView = findViewById(R.id.lastPricesViewLayout);

            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_last_prices);
            setSupportActionBar(toolbar);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });

            swipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipeLastPrices);
            swipeLayout.setColorSchemeResources(android.R.color.holo_red_dark, android.R.color.holo_green_dark, android.R.color.holo_orange_dark, android.R.color.holo_blue_dark);
            // A pull gesture only clears the spinner. The list is fetched once, from onCreate.
            swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    swipeLayout.setRefreshing(false);
                }
            });
            // The spinner runs from here until URLReceive's onPostExecute clears it, or until
            // ReceiveData's no-network branch does.
            swipeLayout.setRefreshing(true);

            txtEmptyLastPrices = (TextView) findViewById(R.id.txtEmptyLastPrices);

            listView = (ListView) findViewById(R.id.lastPricesListView);
            // position indexes mItems because the adapter is built over that list. The extras are
            // the barcode, module value 9, a true UPDATE_NAME flag and the position, which comes
            // back as UPDATE_INDEX. Request code 1 matches the check in onActivityResult.
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    try {
                        ArticleObject objectClicked = mItems.get(position);

                        Intent intent = new Intent(getApplicationContext(), ArticleView.class);
                        intent.putExtra("EAN_CODE", objectClicked.barcode);
                        intent.putExtra("EAN_APP_MODULE", 9);
                        intent.putExtra("UPDATE_NAME", true);
                        intent.putExtra("UPDATE_INDEX", position);
                        startActivityForResult(intent, 1);

                        return;
                    } catch (Exception ex) {
                        CommonClass.LogFunction(CommonClass.LogLevelCustom.Error, ex.getStackTrace()[0].getMethodName(), ex.getMessage());
                    }
                }
            });

            // Created before ReceiveData so the task has a list to clear and fill.
            mItems = new ArrayList<>();

            if (CommonClass.isFullscreen)
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

            today = CommonClass.GetToday("");
            yesterday = CommonClass.GetYesterday("");
            tomorrow = CommonClass.GetTomorrow("");
            lastYear = CommonClass.GetLastYear();
            thisYear = CommonClass.GetYear();

            ReceiveData();
        } catch (Exception ex) {
            CommonClass.LogFunction(CommonClass.LogLevelCustom.Error, ex.getStackTrace()[0].getMethodName(), ex.getMessage());
        }
    }

    /**
     * Builds two parallel strings joined by '##': keys and values in the same order. URLReceive
     * splits them and pairs them by index, so each added key needs exactly one added value.
     * Example without stat and auth: the keys are 'last_prices##version##sn##b##c' and the values
     * are '1##1##serial##bssid##code'. With no network it clears the spinner and shows a warning
     * snackbar instead of starting the task.
     */
    public void ReceiveData() {
        try {
            if (CommonClass.isNetworkAvailable(getApplicationContext())) {
                String strKeys = "";
                String strValues = "";
                String strHash = "";
                strKeys = strKeys + "last_prices" + "##" + "version";
                strValues = strValues + "1" + "##" + "1";
                // The hash input is the two '1' values, then the serial, then the BSSID, in that
                // order.
                strHash = strHash + "11" + CommonClass.deviceSerialNumber;

                strKeys = strKeys + "##" + "sn";
                strValues = strValues + "##" + CommonClass.deviceSerialNumber;
                strHash = strHash + CommonClass.deviceWiFiBSSID;

                strKeys = strKeys + "##" + "b";
                strValues = strValues + "##" + CommonClass.deviceWiFiBSSID;

                String sha1 = CommonClass.sha1(strHash, CommonClass.LastPricesSeed);
                // Keeps eight characters, the pairs at indexes 13–14, 5–6, 19–20 and 31–32. The
                // digest string therefore needs at least 33 characters, or substring throws and
                // the exception is logged without a request being sent.
                sha1 = sha1.substring(13, 15) + sha1.substring(5, 7) + sha1.substring(19, 21) + sha1.substring(31, 33);
                strKeys = strKeys + "##" + "c";
                strValues = strValues + "##" + sha1;

                // Optional fields are appended last and only when non-empty, so the server
                // receives them absent rather than blank.
                String strStatistics = CommonClass.settings.getString("txtStatistics", "");
                if (strStatistics.length() > 0) {
                    strKeys = strKeys + "##" + "stat";
                    strValues = strValues + "##" + strStatistics;
                }

                String strAuthToken = CommonClass.settingsUserCustom.getString("settingsUserAuthToken", "");
                if (strAuthToken.length() > 0) {
                    strKeys = strKeys + "##" + "auth";
                    strValues = strValues + "##" + strAuthToken;
                }

                URLReceive urlReceive = new URLReceive();
                urlReceive.execute(strKeys, strValues);
            } else {
                swipeLayout.setRefreshing(false);

                CommonClass.showSnackbarMessage(mainView, getString(R.string.NoticeNoInternetConnection), getString(R.string.button_ok), 1, CommonClass.MessageSeverity.Warning);
            }
        } catch (Exception ex) {
            CommonClass.LogFunction(CommonClass.LogLevelCustom.Error, ex.getStackTrace()[0].getMethodName(), ex.getMessage());
        }
    }

    /**
     * Binds ArticleObject rows into last_prices_item views. It holds the same list as mItems, so
     * name changes made in onActivityResult show after invalidateViews.
     */
    private class LastPricesListAdapter extends ArrayAdapter<ArticleObject> {

        private List<ArticleObject> mObjects;

        public LastPricesListAdapter(Context context, List<ArticleObject> objects) {
            super(context, R.layout.last_prices_item, android.R.id.text1, objects);
            mObjects = objects;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = null;

            try {
                if (convertView == null) {
                    //if null, create a new row, otherwise use it
                    LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    rowView = li.inflate(R.layout.last_prices_item, parent, false);
                } else
                    rowView = convertView;

                ArticleObject obj = mObjects.get(position);
                String barcode = obj.barcode;

                ImageView img = (ImageView) rowView.findViewById(R.id.imageLastPricesItem);
                ImageView imgVerified = (ImageView) rowView.findViewById(R.id.imageLastPricesItemVerified);
                TextView name = (TextView) rowView.findViewById(R.id.rowLastPricesName);

                if (obj.isVerified)
                    imgVerified.setVisibility(View.VISIBLE);
                else
                    imgVerified.setVisibility(View.GONE);

                // Even positions use light2 and odd ones light0, giving alternating shading. It is
                // set on every call because a recycled row keeps its previous background.
                if (position % 2 == 0)
                    rowView.setBackgroundResource(R.drawable.alternate_background_light2);
                else
                    rowView.setBackgroundResource(R.drawable.alternate_background_light0);

                name.setText(obj.name);
                name.setTextColor(Color.BLACK);

                // Tries the cached barcode + ".jpg" image first. Only when that returns false, a
                // network is available and networkTransferPictureSetting is at least the value
                // NetworkConnectionType returns does it start URLImage to fill this ImageView.
                if (!CommonClass.GetImageFileBitmap(getApplicationContext(), img, CommonClass.imageType.article, barcode + ".jpg", -365, false)) {
                    if (CommonClass.isNetworkAvailable(getContext())) {
                        if (CommonClass.networkTransferPictureSetting >= CommonClass.NetworkConnectionType(getContext())) {
                            CustomImageClass cImg = new CustomImageClass();
                            cImg.img = img;
                            cImg.keyName = String.valueOf(obj.barcode);
                            cImg.imageType_2 = CommonClass.imageType.article;
                            new CommonClass.URLImage().execute(cImg);
                        }
                    }
                }

                return rowView;
            } catch (Exception ex) {
                CommonClass.LogFunction(CommonClass.LogLevelCustom.Error, ex.getStackTrace()[0].getMethodName(), ex.getMessage());
            }

            // Reached only after a logged exception. Returns the row view as far as it got, or
            // null if inflation failed.
            return rowView;
        }
    }

    /**
     * Runs the POST off the UI thread. resultResponse carries the outcome to onPostExecute: '×OK'
     * after a marker-led reply, the raw body for other 200 replies, or 'Server' on a non-200
     * status or any exception.
     */
    private class URLReceive extends AsyncTask<String, String, Void> {
        String resultResponse = "";
        Boolean isChange = false;

        public URLReceive() {
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            super.onProgressUpdate(progress);
        }

        @Override
        protected Void doInBackground(String... params) {
            int i = 0;

            // An empty key string skips the request and leaves resultResponse empty, so
            // onPostExecute falls to its last branch and shows the bad-server notice.
            if (params[0].length() > 0) {
                String[] keys = params[0].split("##");
                String[] values = params[1].split("##");

                try {
                    BasicHttpParams httpParameters = new BasicHttpParams();
                    HttpConnectionParams.setConnectionTimeout(httpParameters, 30000);
                    HttpConnectionParams.setSoTimeout(httpParameters, 30000);
                    HttpClient httpClient = new DefaultHttpClient(httpParameters);
                    HttpPost httpPost = new HttpPost(CommonClass.AppURL);

                    try {
                        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                        // Pairs keys[i] with values[i], so both arrays must be the same length. An
                        // index past the end of values throws, and the catch reports 'Server'.
                        for (i = 0; i < keys.length; i++) {
                            nameValuePairs.add(new BasicNameValuePair(keys[i], values[i]));
                        }
                        httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

                        HttpResponse response = httpClient.execute(httpPost);

                        // A null response leaves resultResponse empty, which onPostExecute treats
                        // as a bad server.
                        if (response != null) {
                            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                                resultResponse = EntityUtils.toString(response.getEntity(), "UTF-8");
                            } else
                                resultResponse = "Server";
                        }

                        // Success needs the marker at index 0, and replace then removes every
                        // occurrence of it. Example: '×OK{"articles":[...]}' leaves the JSON text
                        // for Gson.
                        if (resultResponse.indexOf("×OK") == 0) {
                            String strJSON = resultResponse.replace("×OK", "");

                            if (strJSON.trim().length() > 0) {
                                Gson gson = new Gson();
                                LastPricesJSON jObj = gson.fromJson(strJSON, LastPricesJSON.class);

                                if (jObj != null) {
                                    int recordsCount = 0;

                                    if (jObj.articles != null) {
                                        recordsCount = jObj.articles.size();

                                        // The list is cleared only when the reply has an articles
                                        // array, so a reply without one keeps any earlier items.
                                        mItems.clear();
                                        for (LastPriceJSON priceJSON : jObj.articles) {
                                            ArticleObject article = new ArticleObject();

                                            article.barcode = priceJSON.barcode;
                                            article.name = priceJSON.name;
                                            // The price is shown with a comma decimal separator,
                                            // so a price printed as 12.5 becomes '12,5'.
                                            article.price = String.valueOf(priceJSON.price).replace(".", ",");
                                            article.discount = priceJSON.discount;
                                            article.date = priceJSON.date;
                                            article.store_id = String.valueOf(priceJSON.storeID);
                                            article.store_key_name = priceJSON.storeKeyName;
                                            article.store_name = priceJSON.storeName;
                                            article.isVerified = priceJSON.isVerified;
                                            mItems.add(article);
                                        }
                                    }

                                    if (recordsCount > 0)
                                        isChange = true;
                                }
                            }

                            // Set to the bare marker so onPostExecute takes the success branch
                            // even when the JSON was blank or held no articles.
                            resultResponse = "×OK";
                        }
                    } catch (Exception ex) {
                        resultResponse = "Server";
                    }
                } catch (Exception ex) {
                    resultResponse = "Server";
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            super.onPostExecute(v);

            try {
                // On success, a non-empty list gets a new adapter over mItems, and an empty one
                // shows the empty-list text instead.
                if (resultResponse.indexOf("×OK") == 0) {
                    if (mItems.size() > 0) {
                        listView.setVisibility(View.VISIBLE);
                        txtEmptyLastPrices.setVisibility(TextView.GONE);

                        listView.setAdapter(new LastPricesListAdapter(getApplicationContext(), mItems));
                        registerForContextMenu(listView);
                    } else {
                        txtEmptyLastPrices.setVisibility(TextView.VISIBLE);
                        listView.setVisibility(View.GONE);
                    }
                } else {
                    // Other replies are matched by substring in this order, so a body containing
                    // both 'Error' and 'Server' shows the data-receive notice. The Version and
                    // Unauthorized notices pass -1 where the others pass 1.
                    if (resultResponse.contains("Error")) {
                        CommonClass.showSnackbarMessage(mainView, getString(R.string.NoticeDataRecieveFailed), getString(R.string.button_ok), 1, CommonClass.MessageSeverity.Info);
                    } else if (resultResponse.contains("Version")) {
                        CommonClass.showSnackbarMessage(getApplicationContext(), mainView, getString(R.string.NoticeOldVersion), getString(R.string.button_ok), -1, CommonClass.MessageSeverity.Warning);
                    } else if (resultResponse.contains("Server")) {
                        CommonClass.showSnackbarMessage(mainView, getString(R.string.NoticeBadServer), getString(R.string.button_ok), 1, CommonClass.MessageSeverity.Error);
                    } else if (resultResponse.contains("Unauthorized")) {
                        CommonClass.showSnackbarMessage(mainView, getString(R.string.NoticeUnauthorized), getString(R.string.button_ok), -1, CommonClass.MessageSeverity.Error);
                    } else if (resultResponse.contains("Info")) {
                        // Whatever text follows the word 'Info' is shown as the message, and an
                        // empty remainder shows nothing.
                        String strInfo = resultResponse.replace("Info", "").trim();
                        if (strInfo.length() > 0)
                            CommonClass.showSnackbarMessage(mainView, strInfo, getString(R.string.button_ok), -1, CommonClass.MessageSeverity.Warning);
                    } else if (resultResponse.indexOf("×OK") != 0) {
                        CommonClass.showSnackbarMessage(mainView, getString(R.string.NoticeBadServer), getString(R.string.button_ok), 1, CommonClass.MessageSeverity.Error);
                    }
                }
            } catch (Exception ex) {
                CommonClass.LogFunction(CommonClass.LogLevelCustom.Error, ex.getStackTrace()[0].getMethodName(), ex.getMessage());
            } finally {
                // In finally so the spinner stops even if binding the list throws.
                swipeLayout.setRefreshing(false);
            }
        }
    }

}
