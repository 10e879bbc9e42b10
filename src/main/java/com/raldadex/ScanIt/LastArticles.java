/*
 * Fetches a list of articles from the app server and shows them in a pull-to-refresh list, each
 * row opening the article's detail screen. onCreate wires the toolbar, the refresh indicator and
 * the list, then calls ReceiveData. ReceiveData builds matching '##'-joined key and value strings
 * and hands them to a URLReceive task. That task posts them as a form and refills the shared
 * mItems list from the JSON reply in the background. Its onPostExecute then binds mItems to the
 * row adapter or shows a notice chosen from the reply text. A row tap starts ArticleView for a
 * result, and onActivityResult writes a changed name back into mItems.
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
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class LastArticles extends AppCompatActivity {
    /**
     * Shared by the background task, which refills it, and by the adapter, click handler and
     * onActivityResult, which read it. All of them use list positions, so a row position indexes
     * straight into this list.
     */
    protected ArrayList<ArticleObject> mItems;
    SwipeRefreshLayout swipeLayout;
    TextView txtEmptyLastArticles;
    View mainView;
    String today = "";
    String yesterday = "";
    String tomorrow = "";
    String lastYear = "";
    String thisYear = "";
    ListView listView;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 1, the one the row click uses, is handled. The callee returns the row
        // position in UPDATE_INDEX and may return a new name in UPDATE_NAME.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1:
                    int index = data.getIntExtra("UPDATE_INDEX", -1);
                    // -1 marks a missing index, so no row is touched.
                    if (index != -1) {
                        ArticleObject item = mItems.get(index);
                        String txt = data.getStringExtra("UPDATE_NAME");
                        // An absent or empty name leaves the row unchanged. Otherwise the shared
                        // object is edited in place, and invalidateViews redraws the visible rows
                        // without building a new adapter.
                        if (txt != null && txt.length() > 0) {
                            item.name = txt;
                            listView.invalidateViews();
                        }
                    }
                    break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The whole setup sits in one try, so any failure is logged with the top stack frame's
        // method name instead of ending the activity.
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.last_articles);
            mainView = findViewById(R.id.lastArticlesViewLayout);
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_last_articles);
            setSupportActionBar(toolbar);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
            swipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipeLastArticles);
            swipeLayout.setColorSchemeResources(android.R.color.holo_red_dark, android.R.color.holo_green_dark, android.R.color.holo_orange_dark, android.R.color.holo_blue_dark);
            // The gesture only clears the indicator. The indicator is switched on just below and
            // turned off by onPostExecute, or by ReceiveData when there is no network.
            swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    swipeLayout.setRefreshing(false);
                }
            });
            swipeLayout.setRefreshing(true);

            txtEmptyLastArticles = (TextView) findViewById(R.id.txtEmptyLastArticles);
            listView = (ListView) findViewById(R.id.lastArticlesListView);
            // Each tap opens ArticleView for that barcode with request code 1. It passes the
            // position so onActivityResult can find the same entry in mItems.
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    try {
                        ArticleObject item = mItems.get(position);
                        Intent intent = new Intent(getApplicationContext(), ArticleView.class);
                        intent.putExtra("EAN_CODE", item.barcode);
                        intent.putExtra("EAN_APP_MODULE", 10);
                        intent.putExtra("UPDATE_NAME", true);
                        intent.putExtra("UPDATE_INDEX", position);
                        startActivityForResult(intent, 1);
                    } catch (Exception ex) {
                        CommonClass.LogFunction(CommonClass.LogLevelCustom.Error, ex.getStackTrace()[0].getMethodName(), ex.getMessage());
                    }
                }
            });

            mItems = new ArrayList<>();

            if (CommonClass.isFullscreen) {
                //Show activity fullscreen and remove the notification bar.
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
            today = CommonClass.GetToday("");
            yesterday = CommonClass.GetYesterday("");
            tomorrow = CommonClass.GetTomorrow("");
            lastYear = CommonClass.GetLastYear();
            thisYear = CommonClass.GetYear();
            // Called last, after swipeLayout and mainView are assigned, because both its offline
            // branch and the task's result handling use them.
            ReceiveData();
        } catch (Exception ex) {
            CommonClass.LogFunction(CommonClass.LogLevelCustom.Error, ex.getStackTrace()[0].getMethodName(), ex.getMessage());
        }
    }

    /**
     * Builds the request as two strings joined with '##', because URLReceive splits both and pairs
     * them by index; every field added to keys must also be added to values. With no statistics
     * and no token, keys is 'last_articles##version##sn##b##c' and values is
     * '1##1##<sn>##<bssid>##<c>', giving five form fields.
     */
    public void ReceiveData() {
        try {
            if (CommonClass.isNetworkAvailable(getApplicationContext())) {
                String keys = "";
                String values = "";
                keys += "last_articles" + "##version";
                values += "1" + "##" + "1";

                String sn = CommonClass.deviceSerialNumber;
                String bssid = CommonClass.deviceWiFiBSSID;
                // The check value starts from the literal prefix '11'. The serial number and then
                // the BSSID are appended before hashing with LastArticlesSeed.
                String key = "11" + sn;
                keys += "##sn";
                values += "##" + sn;

                key += bssid;
                keys += "##b";
                values += "##" + bssid;

                String code = CommonClass.sha1(key, CommonClass.LastArticlesSeed);
                // Keeps four two-character slices of the hash, at offsets 13, 5, 19 and 31, giving
                // an eight-character value. The hash string must be at least 33 characters long,
                // or substring throws, the catch below logs it and no request is sent.
                key = code.substring(13, 15) + code.substring(5, 7) + code.substring(19, 21) + code.substring(31, 33);
                keys += "##c";
                values += "##" + key;

                String statistics = CommonClass.settings.getString("txtStatistics", "");
                // Optional fields are appended only when non-empty, so stat and auth reach the
                // server only when they hold something.
                if (statistics.length() > 0) {
                    keys += "##stat";
                    values += "##" + statistics;
                }

                String authToken = CommonClass.settingsUserCustom.getString("settingsUserAuthToken", "");
                if (authToken.length() > 0) {
                    keys += "##auth";
                    values += "##" + authToken;
                }

                // A new task is built on each call because an AsyncTask instance can execute only
                // once.
                URLReceive urlReceive = new URLReceive();
                urlReceive.execute(new String[]{keys, values});
            } else {
                // With no network no task will run, so the spinner started in onCreate is stopped
                // here.
                swipeLayout.setRefreshing(false);
                CommonClass.showSnackbarMessage(mainView, getString(R.string.NoticeNoInternetConnection), getString(R.string.button_ok), 1, CommonClass.MessageSeverity.Warning);
            }
        } catch (Exception ex) {
            CommonClass.LogFunction(CommonClass.LogLevelCustom.Error, ex.getStackTrace()[0].getMethodName(), ex.getMessage());
        }
    }

    /**
     * Row adapter over the same list object as mItems, so in-place edits to items appear after
     * invalidateViews.
     */
    private class LastArticlessListAdapter extends ArrayAdapter<ArticleObject> {
        private List<ArticleObject> mObjects;

        public LastArticlessListAdapter(Context context, List<ArticleObject> objects) {
            super(context, R.layout.last_articles_item, android.R.id.text1, objects);
            mObjects = objects;
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            View view = null;
            try {
                // Reuses the recycled row when one is given and inflates a new row otherwise.
                if (convertView == null) {
                    LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    view = li.inflate(R.layout.last_articles_item, parent, false);
                } else {
                    view = convertView;
                }

                ArticleObject item = mObjects.get(position);
                String barcode = item.barcode;
                ImageView imgImageLastArticlesItem = (ImageView) view.findViewById(R.id.imageLastArticlesItem);
                TextView txtRowLastArticleName = (TextView) view.findViewById(R.id.rowLastArticlesName);

                // Even positions get one background and odd positions the other, so rows 0, 2 and
                // 4 share a shade.
                if ((position % 2) == 0) {
                    view.setBackgroundResource(R.drawable.alternate_background_light2);
                } else {
                    view.setBackgroundResource(R.drawable.alternate_background_light0);
                }

                txtRowLastArticleName.setText(item.name);
                txtRowLastArticleName.setTextColor(Color.BLACK);

                // Tries the locally stored '<barcode>.jpg' first. A download starts only when that
                // returns false, a network is available and the picture transfer setting is at
                // least the current connection type's value.
                if (!CommonClass.GetImageFileBitmap(getApplicationContext(), imgImageLastArticlesItem, CommonClass.imageType.article, barcode + ".jpg", -365, false)) {
                    if (CommonClass.isNetworkAvailable(getContext()) && (CommonClass.networkTransferPictureSetting >= CommonClass.NetworkConnectionType(getContext()))) {
                        CustomImageClass image = new CustomImageClass();
                        image.img = imgImageLastArticlesItem;
                        image.keyName = String.valueOf(item.barcode);
                        image.imageType_2 = CommonClass.imageType.article;
                        // The download runs on its own task holding this row's ImageView, so the
                        // picture is set when it arrives.
                        new CommonClass.URLImage().execute(image);
                    }
                }
            } catch (Exception ex) {
                CommonClass.LogFunction(CommonClass.LogLevelCustom.Error, ex.getStackTrace()[0].getMethodName(), ex.getMessage());
            }
            return view;
        }

    }

    /**
     * Runs the request off the UI thread. doInBackground leaves its outcome in resultResponse, and
     * onPostExecute reads it on the UI thread to choose between showing the list and a notice.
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
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected Void doInBackground(String... params) {
            int result = 0;
            // An empty key string sends nothing and leaves resultResponse empty, which
            // onPostExecute reports with the bad-server notice.
            if (params[0].length() > 0) {
                String[] arrKey = params[0].split("##");
                String[] arrValue = params[1].split("##");

                //Try connect to server
                boolean isServerConnected = true;
                try {
                    //The time Interval for timeout in server connection
                    int timeoutInterval = (30 * 1000);
                    final HttpParams httpParams = new BasicHttpParams();
                    HttpConnectionParams.setConnectionTimeout(httpParams, timeoutInterval);
                    HttpConnectionParams.setSoTimeout(httpParams, timeoutInterval);
                    HttpClient client = new DefaultHttpClient(httpParams);

                    HttpPost httpPost = new HttpPost(CommonClass.AppURL);
                    try {
                        final List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                        // Pairs keys with values by index. arrValue needs at least as many entries
                        // as arrKey, or this throws and the call counts as a server failure.
                        for (int i = 0; i < arrKey.length; i++) {
                            nameValuePairs.add(new BasicNameValuePair(arrKey[i], arrValue[i]));
                        }

                        httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
                        HttpResponse response = client.execute(httpPost);

                        // A missing reply or any status other than 200 leaves resultResponse empty
                        // and marks the server as failed.
                        if (response != null) {
                            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                                resultResponse = EntityUtils.toString(response.getEntity(), "UTF-8");
                            } else {
                                isServerConnected = false;
                            }
                        } else {
                            isServerConnected = false;
                        }
                        // A reply starting with '×OK' carries JSON after the marker. The marker is
                        // removed, the rest is parsed, and resultResponse is reset to '×OK' so
                        // onPostExecute takes the success branch. For example,
                        // '×OK{"articles":[...]}' passes '{"articles":[...]}' to Gson.
                        if (resultResponse.indexOf("×OK") == 0) {
                            resultResponse = resultResponse.replace("×OK", "");
                            String messageToParse = resultResponse;
                            resultResponse = "×OK";
                            if (messageToParse.trim().length() > 0) {
                                LastArticlesJSON data = new Gson().fromJson(messageToParse, LastArticlesJSON.class);
                                if (data != null) {
                                    if (data.articles != null) {
                                        result = data.articles.size();
                                        // The list is cleared only when the reply has an articles
                                        // array. A success reply with an empty body or no array
                                        // keeps the previous contents, which on first load means
                                        // the empty notice.
                                        mItems.clear();
                                        for (LastArticleJSON lastArticleJSON : data.articles) {
                                            ArticleObject article = new ArticleObject();
                                            article.barcode = lastArticleJSON.barcode;
                                            article.name = lastArticleJSON.name;
                                            article.isVerified = lastArticleJSON.isVerified;
                                            mItems.add(article);
                                        }
                                    }
                                    if (result > 0) {
                                        // Set only when at least one article arrived.
                                        isChange = true;
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        // Any failure while sending or parsing, including malformed JSON, is
                        // reported the same way as an unreachable server.
                        isServerConnected = false;
                    }
                } catch (Exception e) {
                    isServerConnected = false;
                }
                // Overwrites any reply text, including a '×OK' already set, so every failed call
                // ends as 'Server'.
                if (!isServerConnected) {
                    resultResponse = "Server";
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                // On success, a non-empty list gets a fresh adapter over mItems, and an empty one
                // swaps in the empty-text view.
                if (resultResponse.indexOf("×OK") == 0) {
                    if (mItems.size() > 0) {
                        listView.setVisibility(View.VISIBLE);
                        txtEmptyLastArticles.setVisibility(View.GONE);
                        LastArticlessListAdapter adapter = new LastArticlessListAdapter(getApplicationContext(), mItems);
                        listView.setAdapter(adapter);
                        registerForContextMenu(listView);
                    } else {
                        txtEmptyLastArticles.setVisibility(View.VISIBLE);
                        listView.setVisibility(View.GONE);
                    }
                } else if (resultResponse.contains("Error")) {
                    CommonClass.showSnackbarMessage(mainView, getString(R.string.NoticeDataRecieveFailed), getString(R.string.button_ok), 1, CommonClass.MessageSeverity.Info);
                } else if (resultResponse.contains("Version")) {
                    CommonClass.showSnackbarMessage(getApplicationContext(), mainView, getString(R.string.NoticeOldVersion), getString(R.string.button_ok), -1, CommonClass.MessageSeverity.Warning);
                } else if (resultResponse.contains("Server")) {
                    CommonClass.showSnackbarMessage(mainView, getString(R.string.NoticeBadServer), getString(R.string.button_ok), 1, CommonClass.MessageSeverity.Error);
                } else if (resultResponse.contains("Unauthorized")) {
                    CommonClass.showSnackbarMessage(mainView, getString(R.string.NoticeUnauthorized), getString(R.string.button_ok), -1, CommonClass.MessageSeverity.Error);
                } else if (resultResponse.contains("Info")) {
                    String message = resultResponse.replace("Info", "").trim();
                    if (message.length() > 0) {
                        CommonClass.showSnackbarMessage(mainView, message, getString(R.string.button_ok), -1, CommonClass.MessageSeverity.Warning);
                    }
                } else if (resultResponse.indexOf("×OK") != 0) {
                    CommonClass.showSnackbarMessage(mainView, getString(R.string.NoticeBadServer), getString(R.string.button_ok), 1, CommonClass.MessageSeverity.Error);
                }
            } catch (Exception ex) {
                CommonClass.LogFunction(CommonClass.LogLevelCustom.Error, ex.getStackTrace()[0].getMethodName(), ex.getMessage());
            } finally {
                // Runs whatever the outcome, so the spinner started in onCreate always stops once
                // a request finishes.
                swipeLayout.setRefreshing(false);
            }
        }
    }
}
