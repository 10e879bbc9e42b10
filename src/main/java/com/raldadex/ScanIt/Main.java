/*
 * Runs the start screen: it loads stored preferences into shared static fields of CommonClass,
 * prepares the user and system databases, and builds a navigation drawer and a tappable home list
 * whose entries depend on whether an auth token or a three-character statistics string is stored.
 * At most once per 24 hours, and only when the network is available, it posts a `##`-joined
 * key/value form with a checksum to CommonClass.AppURL in a background task. From the reply it
 * adds or updates store and member-card rows and records the update time. The drawer's login entry
 * either opens the login screen or posts a logout request whose reply clears the stored
 * credentials and restarts the activity. The search action saves each submitted query and can
 * restore it the next time the search icon is tapped.
 */
package com.raldadex.ScanIt;

import android.Manifest;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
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
import android.widget.TextView;

import com.google.android.gms.ads.MobileAds;
import com.google.gson.Gson;
import com.google.zxing.client.android.CaptureActivity;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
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

/**
 * Main activity; setSettings must run before the content view is built because later steps read
 * the CommonClass fields it fills.
 */
public class Main extends AppCompatActivity
    implements NavigationView.OnNavigationItemSelectedListener {

  /**
   * Menu captured in onCreateOptionsMenu so onOptionsItemSelected can find the search item again;
   * it is null until the options menu has been created.
   */
  private Menu menu;
  View mainView;
  ListView listView;
  FloatingActionButton floatingActionButton;
  SearchView searchView;
  /**
   * Whether tapping the search icon restores the last submitted query; it is read in onCreate and
   * kept current by settingsListener.
   */
  private Boolean isLastSearchEnabled = true;

  /**
   * Preference key in settingsUserCustom under which each submitted search query is saved.
   */
  private final String settingLastSearchText = "settingLastSearchText";
  /**
   * Preference key in settingsUserCustom holding the time of the last successful system update, in
   * the format produced by getCurrentDateTime with SQLFormat.
   */
  private final String systemLastUpdated = "systemLastUpdated";

  /**
   * Trimmed copy of the stored last-update time; empty means no successful update has been
   * recorded, which forces an update attempt in ReceiveData.
   */
  private String lastUpdatedDate = "" ;

  /**
   * Mirrors preference changes into the matching static CommonClass fields, or into
   * isLastSearchEnabled, so running code sees them without a restart; any key not listed here is
   * ignored.
   */
  SharedPreferences.OnSharedPreferenceChangeListener settingsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
      // Integer.valueOf throws on a non-numeric stored string; the catch only logs it, so the
      // previous value stays in effect.
      try {
        if(key.equals("cbMobileData"))
          CommonClass.networkTransferSetting = Integer.valueOf(CommonClass.settings.getString(key, "2"));
        else if(key.equals("cbMobilePictureData"))
          CommonClass.networkTransferPictureSetting = Integer.valueOf(CommonClass.settings.getString(key, "2"));
        else if(key.equals("cbOfflineWarning"))
          CommonClass.isOfflineWarningOn = CommonClass.settings.getBoolean(key, true);
        else if(key.equals("cbFullscreen"))
          CommonClass.isFullscreen = CommonClass.settings.getBoolean(key, false);
        else if(key.equals("cbLastSearch"))
              isLastSearchEnabled = CommonClass.settings.getBoolean("cbLastSearch", true);
      }
      catch (Exception ex) { CommonClass.LogFunction(CommonClass.LogLevelCustom.Error, ex.getStackTrace()[0].getMethodName(), ex.getMessage()); }
    }
  };


  /**
   * Loads preferences into CommonClass, requests missing permissions and prepares both databases;
   * it is called before super.onCreate so the fullscreen window flag is applied before any layout
   * is set.
   */
  public void setSettings()
  {
    try {
      CommonClass.runningVirtual();

      // Collects only the permissions not yet granted so the system dialog is shown just for
      // those, and not at all when the list stays empty.
      List<String> permissions = new ArrayList<>();
      // Check if we need user to approve any permissions
      if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
        permissions.add(Manifest.permission.CAMERA);
      }
      if (ActivityCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
        permissions.add(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
      }
      if (ActivityCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.WRITE_SETTINGS) != PackageManager.PERMISSION_GRANTED) {
        permissions.add(Manifest.permission.WRITE_SETTINGS);
      }

      // Request code 0; the request is asynchronous, so the code below runs whether or not the
      // user has answered yet.
      if (permissions.size() > 0)
        ActivityCompat.requestPermissions(this, permissions.toArray(new String[permissions.size()]), 0);

      // The listener is registered only after CommonClass.settings is assigned, because the
      // listener reads from that same object.
      CommonClass.settings = PreferenceManager.getDefaultSharedPreferences(this);
      CommonClass.settings.registerOnSharedPreferenceChangeListener(settingsListener);

      // A separate private preference file holds user data such as the login name, auth token,
      // last search and last-update time, apart from the default settings screen preferences.
      CommonClass.settingsUserCustom = getSharedPreferences("settingsUserCustom", MODE_PRIVATE);

      // Numeric settings are stored as strings (for example "0" or "2") and parsed here; a
      // non-numeric value throws and skips every step below through the outer catch.
      CommonClass.themeSet = Integer.valueOf(CommonClass.settings.getString("cbTheme", "0"));
      CommonClass.isFullscreen = CommonClass.settings.getBoolean("cbFullscreen", false);
      CommonClass.isRememberLastSelectedShoppingList = CommonClass.settings.getBoolean("cbLastShoppingList", true);
      CommonClass.isOfflineWarningOn = CommonClass.settings.getBoolean("cbOfflineWarning", true);

      CommonClass.isDebugMode = CommonClass.settings.getBoolean("cbDebugMode", false);
      CommonClass.isLogWrite = CommonClass.settings.getBoolean("cbLogWrite", false);

      if (CommonClass.isFullscreen) {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
      }

      //Settings
      CommonClass.networkTransferSetting = Integer.valueOf(CommonClass.settings.getString("cbMobileData", "2"));
      CommonClass.networkTransferPictureSetting = Integer.valueOf(CommonClass.settings.getString("cbMobilePictureData", "2"));

      // Both paths end with a slash so callers can append a file name directly.
      CommonClass.externalCardPath = getApplicationContext().getExternalFilesDir("").getAbsolutePath() + "/";
      CommonClass.databasePath = getFilesDir().getParent() + "/databases/";

      //Save device serial number
      CommonClass.deviceSerialNumber = CommonClass.getSerialNumber(this);

      //Save device Wi-Fi BSSID
      CommonClass.deviceWiFiBSSID = CommonClass.getWiFiBSSID(this);

      //Server URLs
      CommonClass.ServerURL = CommonClass.GetServerURL();
      // Serial number, BSSID and the application URL must be set here because ReceiveData and
      // LogoutUser put them into every request and checksum.
      CommonClass.AppURL = CommonClass.GetApplicationURL();

      //Create user database
      DatabaseUserClass dbUser = new DatabaseUserClass(this);

      // Exceptions from createDataBase are discarded without logging; the open attempt that
      // follows is the step that logs a failure.
      try {
        dbUser.createDataBase();
      } catch (Exception ex) {
      }

      // Opens the database and closes it again in finally, so no connection is held once setup is
      // done.
      try {
        dbUser.openDataBase();
      } catch (Exception ex) {
        CommonClass.LogFunction(CommonClass.LogLevelCustom.Error, ex.getStackTrace()[0].getMethodName(), ex.getMessage());
      } finally {
        dbUser.close();
      }

      //Create system database
      DatabaseSystemClass dbSystem = new DatabaseSystemClass(this);

      try {
        dbSystem.createDataBase();
      } catch (Exception ex) {
      }

      try {
        dbSystem.openDataBase();
      } catch (Exception ex) {
        CommonClass.LogFunction(CommonClass.LogLevelCustom.Error, ex.getStackTrace()[0].getMethodName(), ex.getMessage());
      } finally {
        dbSystem.close();
      }
    }
    catch (Exception ex) { CommonClass.LogFunction(CommonClass.LogLevelCustom.Error, ex.getStackTrace()[0].getMethodName(), ex.getMessage()); }
  }

  /**
   * When CommonClass.isLogin is set, the flag is cleared first and the activity restarts, so the
   * drawer and home list are rebuilt for the new login state without restarting in a loop.
   */
  @Override
  public void onResume() {
    super.onResume();

    if(CommonClass.isLogin){
        CommonClass.isLogin = false;
        finish();
        startActivity(getIntent());
    }
  }

  /**
   * Back first closes an open drawer; only when it is already closed does the default back
   * handling run.
   */
  @Override
  public void onBackPressed() {
    DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
    if (drawer.isDrawerOpen(GravityCompat.START)) {
      drawer.closeDrawer(GravityCompat.START);
    } else {
      super.onBackPressed();
    }
  }

  /**
   * Builds the screen once settings are loaded, then ends by calling ReceiveData, which may start
   * a background system update.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    setSettings();

    super.onCreate(savedInstanceState);

    MobileAds.initialize(this, getString(R.string.app_ad_unit_id));

    setContentView(R.layout.side_menu_main);

    mainView = findViewById(R.id.mainView);
    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    toolbar.setBackgroundResource(R.color.colorPrimary);
    DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
    setSupportActionBar(toolbar);

    // The toggle links the toolbar's menu icon to the drawer, and syncState sets the icon to match
    // the drawer's current open or closed state.
    ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
        this, drawer, toolbar, R.string.NavigationDrawerOpen, R.string.NavigationDrawerClose);
    drawer.setDrawerListener(toggle);
    toggle.syncState();

    NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
    View navigationHeaderView = navigationView.getHeaderView(0);
    TextView userTitle = (TextView) navigationHeaderView.findViewById(R.id.userTitle);

    Menu navigationMenu = navigationView.getMenu();
    MenuItem navLogin = navigationMenu.findItem(R.id.nav_login);
    MenuItem navSent = navigationMenu.findItem(R.id.nav_sent);
    MenuItem navNewArticles = navigationMenu.findItem(R.id.nav_new_articles);
    MenuItem navScannedPrices = navigationMenu.findItem(R.id.nav_received_prices);
    MenuItem navIgnored = navigationMenu.findItem(R.id.nav_ignored);

    // An empty token means no user is logged in; the token and statistics string together decide
    // which drawer items and home entries appear.
    String authToken = CommonClass.settingsUserCustom.getString("settingsUserAuthToken", "");
    String userName = CommonClass.settingsUserCustom.getString("settingsUserName", "");
    String currentStatistics = CommonClass.settings.getString("txtStatistics", "");

    // Either a token or a statistics string of exactly three characters shows the Ignored item,
    // but only a token shows the user name, the Logout title and the sent, new-article and
    // received-price items.
    if (authToken.length() > 0 || currentStatistics.length() == 3) {
      navIgnored.setVisible(true);

      if (authToken.length() > 0) {
        userTitle.setText(userName);
        navLogin.setTitle(getString(R.string.Logout));
        navSent.setVisible(true);
        navNewArticles.setVisible(true);
        navScannedPrices.setVisible(true);
      } else {
        userTitle.setText("");
        navLogin.setTitle(getString(R.string.Login));
        navSent.setVisible(false);
        navNewArticles.setVisible(false);
        navScannedPrices.setVisible(false);
      }
    } else {
      userTitle.setText("");
      navLogin.setTitle(getString(R.string.Login));
      navSent.setVisible(false);
      navNewArticles.setVisible(false);
      navScannedPrices.setVisible(false);
      navIgnored.setVisible(false);
    }

    navigationView.setNavigationItemSelectedListener(this);

    listView = (ListView) findViewById(R.id.listViewMain);

    // The shopping list entry is added only under the same condition, so every later entry shifts
    // down by one when it is absent; the click handler and the adapter icons use the same test to
    // stay aligned.
    List<String> items = new ArrayList<>();
    if (authToken.length() > 0 || currentStatistics.length() == 3)
      items.add(getString(R.string.ShoppingListShortTitle));
    items.add(getString(R.string.MemberCardsShortTitle));
    items.add(getString(R.string.DiscountsShortTitle));
    items.add(getString(R.string.HistoryShortTitle));
    MainContentListAdapter mainContentListAdapter = new MainContentListAdapter(getApplicationContext(), items);
    listView.setAdapter(mainContentListAdapter);
    // Maps list positions to screens; the condition is re-read at tap time and must give the same
    // result used to build the list, otherwise a tap would open the neighbouring screen.
    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> adapter, View v, int position,
                              long arg) {
        try {

          String authToken = CommonClass.settingsUserCustom.getString("settingsUserAuthToken", "");
          String currentStatistics = CommonClass.settings.getString("txtStatistics", "");

          if (authToken.length() > 0 || currentStatistics.length() == 3) {
            if (position == 0) {
              Intent shoppingListIntent = new Intent(getApplicationContext(), ShoppingList.class);
              startActivity(shoppingListIntent);
            } else if (position == 1) {
              Intent membersIntent = new Intent(getApplicationContext(), MemberCards.class);
              startActivity(membersIntent);
            } else if (position == 2) {
              Intent discountsIntent = new Intent(getApplicationContext(), Discounts.class);
              startActivity(discountsIntent);
            } else if (position == 3) {
              Intent historyIntent = new Intent(getApplicationContext(), History.class);
              startActivity(historyIntent);
            }
          } else {
            // Without the shopping list entry, position 0 is member cards, 1 is discounts and 2 is
            // history.
            if (position == 0) {
              Intent membersIntent = new Intent(getApplicationContext(), MemberCards.class);
              startActivity(membersIntent);
            } else if (position == 1) {
              Intent discountsIntent = new Intent(getApplicationContext(), Discounts.class);
              startActivity(discountsIntent);
            } else if (position == 2) {
              Intent historyIntent = new Intent(getApplicationContext(), History.class);
              startActivity(historyIntent);
            }
          }
        } catch (Exception ex) {
          CommonClass.LogFunction(CommonClass.LogLevelCustom.Error, ex.getStackTrace()[0].getMethodName(), ex.getMessage());
        }
      }
    });

    // Starts the barcode scanner only when camera permission is already granted; otherwise it
    // shows a notice without asking for permission again.
    floatingActionButton = (FloatingActionButton) findViewById(R.id.fab);
    floatingActionButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {

        // decodeAlsoQRCodes is cleared before each launch, and the scan result is requested with
        // code 0.
        if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
          CommonClass.decodeAlsoQRCodes = false;
          Intent intent = new Intent(getApplicationContext(), CaptureActivity.class);
          startActivityForResult(intent, 0);
        } else {
          Snackbar.make(view, getText(R.string.NoticeNoPermissions), Snackbar.LENGTH_LONG).setAction("Action", null).show();
        }
      }
    });
    floatingActionButton.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary)));

    //Get settings
    isLastSearchEnabled = CommonClass.settings.getBoolean("cbLastSearch", true);

    //Receive data
    lastUpdatedDate = CommonClass.settingsUserCustom.getString(systemLastUpdated, "").trim();

    // Needs lastUpdatedDate, set just above, to decide whether an update is due.
    ReceiveData();
  }

  /**
   * Decides whether a system update is due and, if so, builds the request and hands it to
   * URLReceive; the request is sent only when the network is available.
   */
  public void ReceiveData() {
      try {

          //Send data
          Boolean update = false;
          // An update is due when none has been recorded or more than 24 hours have passed, for
          // example a stored 08:00 time allows the next update only after 08:00 the following day.
          if(lastUpdatedDate.length() > 0) {
            Date now = Calendar.getInstance().getTime();
            // parseDateTime with an empty format must return a valid Date; a failure is thrown to
            // the catch below, which logs it and sends nothing.
            Date lastUpdateTime = CommonClass.parseDateTime(lastUpdatedDate, "");

            Calendar cal = Calendar.getInstance();
            cal.setTime(lastUpdateTime);
            cal.add(Calendar.HOUR_OF_DAY, 24);

            if (now.after(cal.getTime()))
              update = true;
          }else 
            update = true;

          if (CommonClass.isNetworkAvailable(getApplicationContext()) && update) {
            // The system database version is sent as sys_version and is also part of the checksum.
            String currentVersion = String.valueOf(DatabaseSystemClass.DATABASE_VERSION);

            // The highest store and member-card IDs already stored are sent, so the server can
            // work out what the device is missing.
            DatabaseSystemClass dbSystem = new DatabaseSystemClass(getApplicationContext());
            String lastStoreID = String.valueOf(dbSystem.GetLastStoreID());
            String lastMemberCardID = String.valueOf(dbSystem.GetLastMemberCardID());
            dbSystem.close();

            // Keys and values are kept in two parallel `##`-joined strings; the `!= ""` test
            // compares references and is false only for the initial literal, so no separator is
            // added before the first pair.
            String TransferKeys = "";
            String TransferData = "";

            TransferKeys += (TransferKeys != "" ? "##" : "") + "system_update" + "##" + "version";
            TransferData += (TransferData != "" ? "##" : "") + "1" + "##" + "1";

            // The checksum input is the sent values concatenated in send order (1, 1, version,
            // store, member card, serial, BSSID); stat and auth are left out of it.
            String sha1 = "11" + currentVersion;
            TransferKeys += (TransferKeys != "" ? "##" : "") + "sys_version";
            TransferData += (TransferData != "" ? "##" : "") + currentVersion;

            sha1 += lastStoreID;
            TransferKeys += (TransferKeys != "" ? "##" : "") + "store";
            TransferData += (TransferData != "" ? "##" : "") + lastStoreID;

            sha1 += lastMemberCardID;
            TransferKeys += (TransferKeys != "" ? "##" : "") + "member_card";
            TransferData += (TransferData != "" ? "##" : "") + lastMemberCardID;

            sha1 += CommonClass.deviceSerialNumber;
            TransferKeys += (TransferKeys != "" ? "##" : "") + "sn";
            TransferData += (TransferData != "" ? "##" : "") + CommonClass.deviceSerialNumber;

            sha1 += CommonClass.deviceWiFiBSSID;
            TransferKeys += (TransferKeys != "" ? "##" : "") + "b";
            TransferData += (TransferData != "" ? "##" : "") + CommonClass.deviceWiFiBSSID;

            // Only an eight-character value is sent as `c`, made of four two-character slices of
            // the hash; the hash string must be at least 33 characters long or substring throws
            // and nothing is sent.
            sha1 = CommonClass.sha1(sha1, CommonClass.LastPricesSeed);
            sha1 = sha1.substring(13, 15) + sha1.substring(5, 7) + sha1.substring(19, 21) + sha1.substring(31, 33);

            TransferKeys += (TransferKeys != "" ? "##" : "") + "c";
            TransferData += (TransferData != "" ? "##" : "") + sha1;

            // Statistics and the auth token are added only when non-empty, so the server receives
            // them only when present.
            String currentStatistics = CommonClass.settings.getString("txtStatistics", "");
            if (currentStatistics.length() > 0) {
              TransferKeys += (TransferKeys != "" ? "##" : "") + "stat";
              TransferData += (TransferData != "" ? "##" : "") + currentStatistics;
            }

            String authToken = CommonClass.settingsUserCustom.getString("settingsUserAuthToken", "");
            if (authToken.length() > 0) {
              TransferKeys += (TransferKeys != "" ? "##" : "") + "auth";
              TransferData += (TransferData != "" ? "##" : "") + authToken;
            }

            // The two strings are parsed back into pairs in doInBackground; every value must be
            // non-empty and free of `##` for the two arrays to line up.
            new URLReceive().execute(TransferKeys, TransferData);
          }

      } catch (Exception ex) {
          CommonClass.LogFunction(CommonClass.LogLevelCustom.Error, ex.getStackTrace()[0].getMethodName(), ex.getMessage());
      }
  }

  /**
   * Posts the update request off the UI thread and writes the reply straight into the system
   * database; it reports nothing back to the screen.
   */
  private class URLReceive extends AsyncTask<String, String, Void> {
    /**
     * Holds the raw reply body, "Server" for a non-200 status or an exception, or just the success
     * marker once a reply has been processed.
     */
    String resultResponse = "";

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

      // An empty key string skips the network call entirely.
      if (params[0].length() > 0) {
        // split drops trailing empty strings, so an empty last value would leave data shorter than
        // keys; the loop below would then throw and the inner catch sets "Server".
        String[] keys = params[0].split("##");
        String[] data = params[1].split("##");

        try {
          HttpParams httpParams = new BasicHttpParams();
          // Both the connect and read timeouts are 30 seconds.
          int timeoutConnection = 30000;
          HttpConnectionParams.setConnectionTimeout(httpParams, timeoutConnection);
          int timeoutSocket = 30000;
          HttpConnectionParams.setSoTimeout(httpParams, timeoutSocket);

          HttpClient httpclient = new DefaultHttpClient(httpParams);
          HttpPost httppost = new HttpPost(CommonClass.AppURL);

          try {
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);

            for (int i = 0; i < keys.length; i++)
              nameValuePairs.add(new BasicNameValuePair(keys[i], data[i]));

            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));

            HttpResponse httpResponse = httpclient.execute(httppost);

            // The body is read only for HTTP 200; any other status is recorded as "Server".
            if (httpResponse != null) {
              HttpEntity entity = httpResponse.getEntity();
              if (httpResponse.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_OK)
                resultResponse = EntityUtils.toString(entity, HTTP.UTF_8);
              else
                resultResponse = "Server";
            }

            // Only replies that begin with the success marker are processed; the marker is
            // removed, and what remains must be JSON matching SystemUpdateJSON.
            if (resultResponse.indexOf("\u00d7OK") == 0) {

              String serverResponse = resultResponse.replace("\u00d7OK", "");

              if (serverResponse.trim().length() > 0) {

                SystemUpdateJSON systemUpdateResponse = new Gson().fromJson(serverResponse, SystemUpdateJSON.class);

                if (systemUpdateResponse != null) {

                  // Reads the local maximum IDs again at reply time and uses them to tell new rows
                  // from existing ones.
                  DatabaseSystemClass dbSystem = new DatabaseSystemClass(getApplicationContext());

                  int lastStoreID = dbSystem.GetLastStoreID();
                  int lastMemberCardID = dbSystem.GetLastMemberCardID();

                  if (systemUpdateResponse.stores != null) {
                    for (StoreJSON storeJSON : systemUpdateResponse.stores) {

                      // Rows with IDs above the local maximum are inserted and then updated with
                      // the same values; others are only updated. For example, with a local
                      // maximum of 10, store 12 is added and updated while store 9 is only
                      // updated.
                      if(storeJSON.storeID > lastStoreID) 
                          dbSystem.AddStore(storeJSON.storeID, storeJSON.storeName, storeJSON.storeKeyName, storeJSON.disabled, storeJSON.frequency);

                      dbSystem.UpdateStore(storeJSON.storeID, storeJSON.storeName, storeJSON.storeKeyName, storeJSON.disabled, storeJSON.frequency);
                    }
                  }

                  // Member cards follow the same rule, compared against the highest local
                  // member-card ID.
                  if (systemUpdateResponse.memberCards != null) {
                    for (MemberCardJSON memberCardJSON : systemUpdateResponse.memberCards) {

                      if(memberCardJSON.memberCardID > lastMemberCardID)
                          dbSystem.AddMemberCard(memberCardJSON.memberCardID, memberCardJSON.memberCardName, memberCardJSON.memberCardKeyName, memberCardJSON.cardType, memberCardJSON.disabled);

                      dbSystem.UpdateMemberCard(memberCardJSON.memberCardID, memberCardJSON.memberCardName, memberCardJSON.memberCardKeyName, memberCardJSON.cardType, memberCardJSON.disabled);
                    }
                  }

                  // The update time is saved only after a non-null parsed reply, so a failed or
                  // empty reply leaves it unchanged and the next launch tries again.
                  lastUpdatedDate = CommonClass.getCurrentDateTime(CommonClass.DateTimeFormat.SQLFormat);
                  SharedPreferences.Editor editor = CommonClass.settingsUserCustom.edit();
                  editor.putString(systemLastUpdated, lastUpdatedDate);
                  editor.commit();

                  dbSystem.close();
                }
              }

              resultResponse = "\u00d7OK";
            }

          } catch (Exception ex) {
            // Any failure while building, sending or parsing ends in "Server", which is not read
            // afterwards because onPostExecute does nothing.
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
    }
  }

  /**
   * Builds a logout request in the same `##` format as ReceiveData, with the `logout` key and
   * LoginSeed for the checksum, and sends it with URLLogout.
   */
  private void LogoutUser(){
      try
      {
          String TransferKeys = "";
          String TransferData = "";

          TransferKeys += (TransferKeys != "" ? "##" : "") + "logout" + "##" + "version";
          TransferData += (TransferData != "" ? "##" : "") + "1" + "##" + "1";

          // The checksum covers 1, 1, serial and BSSID in send order; stat and auth are sent but
          // left out of it.
          String sha1 = "11" + CommonClass.deviceSerialNumber;
          TransferKeys += (TransferKeys != "" ? "##" : "") + "sn";
          TransferData += (TransferData != "" ? "##" : "") + CommonClass.deviceSerialNumber;

          sha1 += CommonClass.deviceWiFiBSSID;
          TransferKeys += (TransferKeys != "" ? "##" : "") + "b";
          TransferData += (TransferData != "" ? "##" : "") + CommonClass.deviceWiFiBSSID;

          sha1 = CommonClass.sha1(sha1, CommonClass.LoginSeed);
          // The same four two-character slices as in ReceiveData make the eight-character `c`
          // value, so the hash must again be at least 33 characters long.
          sha1 = sha1.substring(13, 15) + sha1.substring(5, 7) + sha1.substring(19, 21) + sha1.substring(31, 33);

          TransferKeys += (TransferKeys != "" ? "##" : "") + "c";
          TransferData += (TransferData != "" ? "##" : "") + sha1;

          String currentStatistics = CommonClass.settings.getString("txtStatistics", "");
          if(currentStatistics.length() > 0){
            TransferKeys += (TransferKeys != "" ? "##" : "") + "stat";
            TransferData += (TransferData != "" ? "##" : "") + currentStatistics;
          }

          String authToken = CommonClass.settingsUserCustom.getString("settingsUserAuthToken", "");
          if(authToken.length() > 0){
            TransferKeys += (TransferKeys != "" ? "##" : "") + "auth";
            TransferData += (TransferData != "" ? "##" : "") + authToken;
          }

          // The request is sent without checking network availability; a failure comes back as
          // "Server" and is shown in onPostExecute.
          new URLLogout().execute(TransferKeys, TransferData);

      } catch (Exception ex) {
          CommonClass.LogFunction(CommonClass.LogLevelCustom.Error, ex.getStackTrace()[0].getMethodName(), ex.getMessage());
      }
  }

  /**
   * Posts the logout request in the background; the UI is updated in onPostExecute on the main
   * thread.
   */
  private class URLLogout extends AsyncTask<String, String, Void> {
      String resultResponse = "";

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

          // With an empty key string nothing is sent and the result stays empty, so onPostExecute
          // matches no branch and shows nothing.
          if (params[0].length() > 0) {
              String[] keys = params[0].split("##");
              String[] data = params[1].split("##");

              try {
                  HttpParams httpParams = new BasicHttpParams();
                  int timeoutConnection = 30000;
                  HttpConnectionParams.setConnectionTimeout(httpParams, timeoutConnection);
                  int timeoutSocket = 30000;
                  HttpConnectionParams.setSoTimeout(httpParams, timeoutSocket);

                  HttpClient httpclient = new DefaultHttpClient(httpParams);
                  HttpPost httppost = new HttpPost(CommonClass.AppURL);

                  try {
                      List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);

                      for (int i = 0; i < keys.length; i++)
                          nameValuePairs.add(new BasicNameValuePair(keys[i], data[i]));

                      httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));

                      HttpResponse httpResponse = httpclient.execute(httppost);

                      // Non-200 replies and exceptions both end as "Server", which shows the
                      // bad-server notice.
                      if (httpResponse != null) {
                          HttpEntity entity = httpResponse.getEntity();
                          if (httpResponse.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_OK)
                              resultResponse = EntityUtils.toString(entity, HTTP.UTF_8);
                          else
                              resultResponse = "Server";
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
      protected void onPostExecute(Void result) {
          super.onPostExecute(result);

          try {

              // The tests are checked in order, so a reply containing both "Error" and "Server"
              // shows only the logout-failed notice, and a reply matching none of them shows
              // nothing.
              if (resultResponse.indexOf("\u00d7OK") == 0) {
                  resultResponse = resultResponse.replace("\u00d7OK", "");

                  // Clearing the name and token makes the rebuilt screen show the logged-out
                  // drawer and list.
                  SharedPreferences.Editor updatePreferences = CommonClass.settingsUserCustom.edit();
                  updatePreferences.putString("settingsUserName", "");
                  updatePreferences.putString("settingsUserAuthToken", "");
                  updatePreferences.commit();

                  // Restarting the activity rebuilds the drawer and home list for the logged-out
                  // state.
                  finish();
                  startActivity(getIntent());
              } else if (resultResponse.contains("Version")) {

                  // The old-version notice uses the overload that also takes a context, with -1 as
                  // its numeric argument.
                  CommonClass.showSnackbarMessage(getApplicationContext(), mainView, getString(R.string.NoticeOldVersion), getString(R.string.button_ok), -1, CommonClass.MessageSeverity.Warning);

              } else if (resultResponse.contains("Error")) {
                  CommonClass.showSnackbarMessage(mainView, getString(R.string.NoticeLogoutFailed), getString(R.string.button_ok), 1, CommonClass.MessageSeverity.Error);
              } else if (resultResponse.contains("Server")) {
                  CommonClass.showSnackbarMessage(mainView, getString(R.string.NoticeBadServer), getString(R.string.button_ok), 1, CommonClass.MessageSeverity.Error);
              } else if (resultResponse.contains("Info")) {
                  // Everything except the word "Info" is shown as the message; a reply containing
                  // only that word shows nothing.
                  String info = resultResponse.replace("Info", "").trim();
                  if (info.length() > 0)
                      CommonClass.showSnackbarMessage(mainView, info, getString(R.string.button_ok), -1, CommonClass.MessageSeverity.Info);
              }
          } catch (Exception ex) {
              CommonClass.LogFunction(CommonClass.LogLevelCustom.Error, ex.getStackTrace()[0].getMethodName(), ex.getMessage());
          }

      }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {

    // Stored for onOptionsItemSelected, which looks up the search item again from this menu.
    this.menu = menu;

    getMenuInflater().inflate(R.menu.menu_main, menu);

    MenuItem item = menu.findItem(R.id.action_search);
    // The search field is the action view of the menu's search item; its searchable configuration
    // comes from this activity's component.
    searchView = (SearchView) MenuItemCompat.getActionView(item);

    SearchManager searchManager = (SearchManager)getSystemService(Context.SEARCH_SERVICE);
    searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
    searchView.setQueryHint(getString(R.string.SearchHint));
    searchView.setIconifiedByDefault(true);
    // The view is iconified by default but expanded right away, and clearFocus below then removes
    // focus from the field.
    searchView.setIconified(false);

    // Submitting saves the query before opening Search, so it can be restored later; text changes
    // are accepted without any action.
    SearchView.OnQueryTextListener queryTextListener = new SearchView.OnQueryTextListener() {
      @Override
      public boolean onQueryTextSubmit(String query) {

        SharedPreferences.Editor updatePreferences = CommonClass.settingsUserCustom.edit();
        updatePreferences.putString(settingLastSearchText, query);
        updatePreferences.commit();

        // Search receives the query both as an ACTION_SEARCH intent and as the "query" extra.
        Intent searchIntent = new Intent(getApplicationContext(), Search.class);
        searchIntent.setAction(Intent.ACTION_SEARCH);
        searchIntent.putExtra("query", query);
        startActivity(searchIntent);
        return true;
      }

      @Override
      public boolean onQueryTextChange(String newText) {
        return true;
      }
    };
    searchView.setOnQueryTextListener(queryTextListener);

    searchView.clearFocus();

    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {

    // Only the search item has custom handling; every item still goes on to the default handling.
    switch (item.getItemId()) {
      case R.id.action_search:

        // The saved query is restored only when one exists and the last-search setting is on;
        // setQuery with false fills the field without submitting it.
        String lastSearchText = CommonClass.settingsUserCustom.getString(settingLastSearchText, "");
        if(lastSearchText.length() > 0 && isLastSearchEnabled) {
          // Uses the stored menu, which exists here because the item being handled came from that
          // menu.
          searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.action_search));
          searchView.onActionViewExpanded();
          searchView.setQuery(lastSearchText, false);
        }
    }

    return super.onOptionsItemSelected(item);
  }

  @SuppressWarnings("StatementWithEmptyBody")
  @Override
  public boolean onNavigationItemSelected(MenuItem item) {
    // Handle navigation view item clicks here.
    int id = item.getItemId();

    // Opens the screen for the chosen drawer item; the login item logs out when a token is stored
    // and opens the login screen otherwise.
    if (id == R.id.nav_sent) {
      Intent intent = new Intent(this, HistorySent.class);
      startActivity(intent);
    } else if (id == R.id.nav_ignored) {
      Intent intent = new Intent(this, Ignored.class);
      startActivity(intent);
    } else if (id == R.id.nav_received_prices) {
      Intent intent = new Intent(this, LastPrices.class);
      startActivity(intent);
    } else if (id == R.id.nav_new_articles) {
      Intent intent = new Intent(this, LastArticles.class);
      startActivity(intent);
    } else if (id == R.id.nav_settings) {
      Intent intent = new Intent(this, Settings.class);
      startActivity(intent);
    } else if (id == R.id.nav_login) {
      String authToken = CommonClass.settingsUserCustom.getString("settingsUserAuthToken", "");
      if(authToken.length() > 0)
        LogoutUser();
      else {
        Intent intent = new Intent(this, Login.class);
        startActivity(intent);
      }
    }

    // The drawer closes after every selection, and returning true marks the item as handled.
    DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
    drawer.closeDrawer(GravityCompat.START);
    return true;
  }

  /**
   * Renders the home list rows as text plus an icon; the icon is chosen by position, using the
   * same access test that decides whether the shopping list row exists.
   */
  private class MainContentListAdapter extends ArrayAdapter<String> {

    /**
     * Kept so getView can read row text by position.
     */
    private List<String> mObjects;

    /**
     * Passes the row layout and text id to ArrayAdapter, although getView below inflates and fills
     * the rows itself.
     */
    public MainContentListAdapter (Context context, List<String> objects) {
      super(context, R.layout.content_main_item, android.R.id.text1, objects);

      this.mObjects = objects;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      View view = null;
      try {
        // Reuses a recycled row view when one is given and inflates a new one only when there is
        // none.
        if (convertView == null) {
          LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
          view = inflater.inflate(R.layout.content_main_item, parent, false);
        }
        else
          view = convertView;

        String item = mObjects.get(position);

        TextView textViewMainContent = (TextView) view.findViewById(R.id.textMainContent);
        ImageView imageViewMainContent = (ImageView) view.findViewById(R.id.imageMainContent);
        
        textViewMainContent.setText(item);
        textViewMainContent.setTextColor(Color.BLACK);

        // Re-reads the token and statistics at draw time; the result must match the one used to
        // build the list, or icons shift by one row.
        String authToken = CommonClass.settingsUserCustom.getString("settingsUserAuthToken", "");
        String currentStatistics = CommonClass.settings.getString("txtStatistics", "");
        if(authToken.length() > 0 || currentStatistics.length() == 3) {
          if(position == 0)
            imageViewMainContent.setImageResource(R.drawable.color_shopping_cart);
          else if(position == 1)
            imageViewMainContent.setImageResource(R.drawable.color_cards);
          else if(position == 2)
            imageViewMainContent.setImageResource(R.drawable.color_discount);
          else if(position == 3)
            imageViewMainContent.setImageResource(R.drawable.color_history);
        } else {
          // Without the shopping list row, each icon moves up one position, starting with cards at
          // position 0.
          if (position == 0)
            imageViewMainContent.setImageResource(R.drawable.color_cards);
          else if (position == 1)
            imageViewMainContent.setImageResource(R.drawable.color_discount);
          else if (position == 2)
            imageViewMainContent.setImageResource(R.drawable.color_history);
        }

      } catch (Exception ex) {
        CommonClass.LogFunction(CommonClass.LogLevelCustom.Error, ex.getStackTrace()[0].getMethodName(), ex.getMessage());
      }
      // If an exception occurs before a view is assigned, the method returns null after logging.
      return view;
    }
  }
}
