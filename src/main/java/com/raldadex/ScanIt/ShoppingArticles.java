/*
 * Shows the items of one shopping list in a ListView, in one of three modes kept in the sorting
 * field. In mode 1 each article is listed with all of its known prices. In mode 2 priced rows are
 * grouped under one header per store, with a sum for each store. In mode 3 the rows of one chosen
 * store come first, then the list's articles that store does not have. GetResultList rebuilds the
 * row lists from the local database and attaches one of two adapters, and most menu actions,
 * dialogs and the server refresh end by calling it again or by editing the row lists in place. The
 * row lists, counts, sums, sorting, selectedStore and ShoppingListID are shared between the
 * activity, its two adapters and their callbacks, so GetResultList must have filled them before an
 * adapter draws a row.
 */
package com.raldadex.ScanIt;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.SwipeRefreshLayout;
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

import com.google.gson.Gson;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

public class ShoppingArticles extends AppCompatActivity {

    /**
     * Shown in place of the list when a rebuild finds no rows. In mode 3 its text is replaced by
     * the empty-store notice followed by the store name.
     */
    TextView txtEmptyShoppingArticles;
    /**
     * Spinner of whichever dropdown dialog was inflated last. Every dialog reassigns it, and the
     * positive-button callbacks read it when they are clicked, so they see the spinner of the
     * dialog that was built most recently.
     */
    private Spinner cbAllList;
    /**
     * Replaced each time a dropdown dialog is built; it holds the names shown in cbAllList.
     */
    private ArrayAdapter<String> dataAdapter;
    /**
     * One ListView serves all three modes. GetResultList gives it the article adapter in mode 1
     * and the store adapter in modes 2 and 3.
     */
    ListView listView;
    /**
     * Static, so the value is shared by every instance of this activity and survives between
     * launches in the same process. onCreate overwrites it only when the intent carries
     * CART_LIST_ID; otherwise the last list id stays in use.
     */
    private static int ShoppingListID;
    /**
     * Rows for mode 1. After a non-empty rebuild, index 0 holds the title row and the real items
     * start at index 1. Delete All sets this field to null, which is why GetResultList checks for
     * null before clearing it.
     */
    protected ArrayList<ShoppingListItemObject> mItemsArticles = null;
    /**
     * Rows for modes 2 and 3, with header rows placed between the article rows. In mode 1 it is
     * cleared and stays empty. Delete All also sets it to null.
     */
    protected ArrayList<ShoppingListItemStoreObject> mItemsStores = null;
    /**
     * Sum of prices per store id, rebuilt in modes 2 and 3. Header rows read it when they are
     * drawn, and a single move lowers one entry in place. Mode 1 does not create it.
     */
    protected HashMap<Integer, Double> sumPricesByStore = null;
    /**
     * A new detector is made on each rebuild and set as the list's touch listener; onItemClick
     * asks it whether the last touch was a swipe.
     */
    SwipeDetector swipeDetector;
    /**
     * Adapters for mode 1 and for modes 2 and 3. Delete All clears whichever of them exists.
     */
    private ShoppingListItemsListAdapter listAdapterArticles;
    private ShoppingListItemsStoreListAdapter listAdapterStores;

    private int sorting = 1; // 1 price for all article, 2 sort by stores, 3 sort by one store
    private int selectedStore = 0; // selected only store - only if sorting = 3

    /**
     * Item count of the whole list as read from the database. The mode 1 title row displays it,
     * and in mode 3 it is compared with currentArticlesCount. A delete or move lowers it by one so
     * the displayed count stays right without a rebuild.
     */
    private int allArticlesCount = 0;
    /**
     * Row count before any header rows are added. In mode 3 it counts only the chosen store's
     * rows. With 12 items in the list and 9 rows for the store, the first header shows 12 - 9 = 3
     * missing articles.
     */
    private int currentArticlesCount = 0;

    /**
     * Root view that every snackbar in this activity is anchored to.
     */
    View mainView;
    /**
     * Pull-to-refresh container. Every refresh path must end with setRefreshing(false): onRefresh
     * does it for an empty list, ReceiveData for a local rebuild, and URLReceive in its finally
     * block.
     */
    SwipeRefreshLayout swipeLayout;

    /**
     * Key in CommonClass.settingsUserCustom under which mode 1 rebuilds store the store id.
     */
    private static final String listSelectedStore = "listSelectedStore";

    /**
     * Passed to UpdateShoppingListSorting in modes 1 and 2 (mode 3 passes false). When it is true,
     * the mode 1 and mode 2 menu items also keep selectedStore as it is. Nothing in this class
     * changes its value.
     */
    private Boolean isIgnoreUpdateStoreID = true;

    /**
     * Set after any copy, move or delete. onBackPressed returns RESULT_OK only when this is true.
     */
    private Boolean updateShoppingList = false;

    /**
     * Today, yesterday, tomorrow, last year and this year as text, computed once in onCreate.
     * getView compares formatted price dates against them to show Today, Yesterday or Tomorrow, or
     * to change how the year is shown.
     */
    String today = "";
    String yesterday = "";
    String tomorrow = "";
    String lastYear = "";
    String thisYear = "";

    /**
     * Handles the return from ArticleView, which row taps and the popup "prices" item start with
     * request code 1. UPDATE_INDEX is the row position that was sent and UPDATE_TYPE is the
     * sorting mode at that time. Only the row's name is changed in memory; nothing is rebuilt. For
     * example, type 2, index 4 and name "Milk" set mItemsStores.get(4).article_name to "Milk".
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if ( resultCode == RESULT_OK && requestCode == 1 ) {
            int updateIndex = data.getIntExtra("UPDATE_INDEX", -1);
            if ( updateIndex != -1 ) {
                String updateName = data.getStringExtra("UPDATE_NAME");
                int updateType = data.getIntExtra("UPDATE_TYPE", -1);
                // A missing UPDATE_TYPE (-1) changes nothing. Type 0 or 1 addresses
                // mItemsArticles; any other value addresses mItemsStores.
                if (updateType != -1) {
                    if (updateType == 0 || updateType == 1) {
                        ShoppingListItemObject tempObjectPart = mItemsArticles.get(updateIndex);
                        // An empty or missing name keeps the current one, so a return without a
                        // rename leaves the row as it was.
                        if ( updateName != null && updateName.length() > 0 ) {
                            tempObjectPart.name = updateName;
                        }
                    } else {
                        ShoppingListItemStoreObject tempObjectPart = mItemsStores.get(updateIndex);
                        if ( updateName != null && updateName.length() > 0 ) {
                            tempObjectPart.article_name = updateName;
                        }
                    }
                    // Redraws the visible rows with the new name and attaches the current swipe
                    // detector to the list again.
                    listView.invalidateViews();
                    listView.setOnTouchListener(swipeDetector);
                }
            }
        }
    }

    //CHECKING FOR RETURN PRESS
    @Override
    public void onBackPressed() {
        // Finishes the activity in both cases. The caller gets RESULT_OK with an empty intent only
        // when something was copied, moved or deleted; otherwise no result is set, so the Activity
        // default of RESULT_CANCELED is returned.
        if ( updateShoppingList ) {
            Intent returnIntent = new Intent();
            setResult(RESULT_OK, returnIntent);
        }
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Builds the screen: the refresh handler, the toolbar, the row click handler, the list id and
     * title from the intent, and the sort mode and store saved for this list. It ends with the
     * first GetResultList. Any exception is logged and the screen stays as far as it was built.
     */
    @Override
    @SuppressLint("InlinedApi")
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);

            setContentView(R.layout.shopping_articles);

            mainView = findViewById(R.id.shoppingArticlesViewLayout);

            swipeLayout = findViewById(R.id.swipeShoppingArticles);
            swipeLayout.setColorSchemeResources(android.R.color.holo_red_dark,
                    android.R.color.holo_green_dark,
                    android.R.color.holo_orange_dark,
                    android.R.color.holo_blue_dark);
            swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                // Before contacting the server, checks that the list has items and that their
                // barcodes can be joined. Either empty case stops the spinner here and shows the
                // no-articles notice; otherwise ReceiveData stops the spinner itself.
                @Override
                public void onRefresh() {
                    int listCount;

                    DatabaseUserClass ds = new DatabaseUserClass(getApplicationContext());
                    listCount = ds.ShoppingListItemCount(ShoppingListID, 0);
                    ds.close();
                    if (listCount > 0) {
                        DatabaseUserClass duc = new DatabaseUserClass(getApplicationContext());
                        // The barcodes are joined with commas and sent as the first form value by
                        // ReceiveData.
                        String barcodes = duc.GetAllListsBarcodesCommaDelimited(ShoppingListID);
                        duc.close();
                        if (barcodes.length() > 0) {
                            ReceiveData(barcodes);
                        } else {
                            swipeLayout.setRefreshing(false);
                            CommonClass.showSnackbarMessage(mainView, getString(R.string.NoticeNoArticlesInList), getString(R.string.button_ok), 0, CommonClass.MessageSeverity.Info);
                        }
                    } else {
                        swipeLayout.setRefreshing(false);
                        CommonClass.showSnackbarMessage(mainView, getString(R.string.NoticeNoArticlesInList), getString(R.string.button_ok), 0, CommonClass.MessageSeverity.Info);
                    }
                }
            });

            Toolbar myToolbar = findViewById(R.id.toolbar_shopping_articles);
            setSupportActionBar(myToolbar);
            myToolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });

            txtEmptyShoppingArticles = findViewById(R.id.txtEmptyShoppingArticles);

            listView = findViewById(R.id.shoppingArticlesListView);
            // A tap on a row either toggles its checked state, when the touch was a swipe, or
            // opens the article. position indexes the current mode's row list, and that index
            // includes the title or header rows.
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    try {
                        // SwipeDetector is the list's touch listener, so it has already seen this
                        // gesture before the click arrives here.
                        if ( swipeDetector.swipeDetected() ) {
                            // Mode 1 rows carry an item id and are toggled by id. Store rows are
                            // toggled by barcode within this list. The in-memory flag is changed
                            // first so that the redraw shows the new state without a rebuild.
                            if (sorting == 1) {
                                DatabaseUserClass duc;
                                ShoppingListItemObject tempObjectPart = mItemsArticles.get(position);
                                duc = new DatabaseUserClass(getApplicationContext());
                                if (tempObjectPart.checked == 1) {
                                    tempObjectPart.checked = 0;
                                    duc.CheckOutListItem(tempObjectPart.id, 0);
                                } else {
                                    tempObjectPart.checked = 1;
                                    duc.CheckOutListItem(tempObjectPart.id, 1);
                                }
                                duc.close();
                                listView.invalidateViews();
                            } else {
                                DatabaseUserClass duc;
                                ShoppingListItemStoreObject tempObjectPart = mItemsStores.get(position);
                                duc = new DatabaseUserClass(getApplicationContext());
                                if (tempObjectPart.checked == 1) {
                                    tempObjectPart.checked = 0;
                                    duc.CheckOutListItem(tempObjectPart.article_barcode, ShoppingListID, 0);
                                } else {
                                    tempObjectPart.checked = 1;
                                    duc.CheckOutListItem(tempObjectPart.article_barcode, ShoppingListID, 1);
                                }
                                duc.close();
                                listView.invalidateViews();
                            }
                        } else {
                            if ( sorting == 1 ) {
                                ShoppingListItemObject tempObjectPart = mItemsArticles.get(position);
                                // Only rows whose barcode is longer than one character open the
                                // article view.
                                if (tempObjectPart.barcode.length() > 1) {
                                    // opens this article
                                    Intent intent = new Intent(getApplicationContext(), ArticleView.class);
                                    intent.putExtra("EAN_CODE", tempObjectPart.barcode);
                                    intent.putExtra("EAN_APP_MODULE", 5);
                                    intent.putExtra("UPDATE_NAME", true);
                                    intent.putExtra("UPDATE_PRICES", true);
                                    // onActivityResult reads UPDATE_TYPE and UPDATE_INDEX back to
                                    // find the row to rename, so they must match the list this
                                    // position came from.
                                    intent.putExtra("UPDATE_TYPE", sorting);
                                    intent.putExtra("UPDATE_INDEX", position);
                                    startActivityForResult(intent, 1);
                                }
                            } else {
                                ShoppingListItemStoreObject tempObjectPart = mItemsStores.get(position);
                                if (tempObjectPart.article_barcode.length() > 1) {
                                    // opens this article
                                    Intent intent = new Intent(getApplicationContext(), ArticleView.class);
                                    intent.putExtra("EAN_CODE", tempObjectPart.article_barcode);
                                    intent.putExtra("EAN_APP_MODULE", 5);
                                    intent.putExtra("UPDATE_NAME", true);
                                    intent.putExtra("UPDATE_PRICES", true);
                                    intent.putExtra("UPDATE_TYPE", sorting);
                                    intent.putExtra("UPDATE_INDEX", position);
                                    startActivityForResult(intent, 1);
                                }
                            }
                        }
                    } catch (Exception e) {
                        // Logs the method name of the innermost stack frame and the message. The
                        // exception is not rethrown, so a failed click has no further effect.
                        CommonClass.LogFunction(CommonClass.LogLevelCustom.Error, e.getStackTrace()[0].getMethodName(), e.getMessage());
                    }
                }
            });

            if (CommonClass.isFullscreen) {
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }

            // gets a message
            if (getIntent().hasExtra("CART_LIST_ID")) {
                ShoppingListID = getIntent().getIntExtra("CART_LIST_ID", 0);
                this.setTitle(getIntent().getStringExtra("CART_LIST_NAME"));
            }

            // Reads the sort mode and store saved for this list, so the list opens in the mode
            // last used for it.
            DatabaseUserClass ds = new DatabaseUserClass(getApplicationContext());
            sorting = ds.GetShoppingListSorting(ShoppingListID);
            selectedStore = ds.GetShoppingListSelectedStore(ShoppingListID);
            ds.close();

            // Non-null starting lists. GetResultList clears them and then replaces them with the
            // lists built from the database.
            mItemsArticles = new ArrayList<>();
            mItemsStores = new ArrayList<>();

            // Computed once here and read by both adapters' getView for date labels.
            today = CommonClass.GetToday("");
            yesterday = CommonClass.GetYesterday("");
            tomorrow = CommonClass.GetTomorrow("");
            lastYear = CommonClass.GetLastYear();
            thisYear = CommonClass.GetYear();

            // First build. The database queries and the view setup run on the UI thread.
            GetResultList(ShoppingListID, sorting, selectedStore);
        } catch (Exception e) {
            CommonClass.LogFunction(CommonClass.LogLevelCustom.Error, e.getStackTrace()[0].getMethodName(), e.getMessage());
        }
    }

    /**
     * Rebuilds the rows for sortType from the database and attaches a fresh adapter. Mode 1 loads
     * articles with their prices and adds a title row at index 0. Modes 2 and 3 load rows per
     * store, sort them by store name and insert a header row before each store's group. Mode 3
     * then adds the articles the chosen store lacks. Every path saves the mode for the list
     * through UpdateShoppingListSorting, resets both counters and ends with a new SwipeDetector
     * and adapter. Callers must update sorting and selectedStore first if they want the same
     * values used by the adapters.
     */
    private void GetResultList(int listID, int sortType, int storeID) {
        try {
            // Delete All leaves both lists null, so they are cleared only when they exist.
            if ( mItemsArticles != null ) {
                mItemsArticles.clear();
            }
            if ( mItemsStores != null ) {
                mItemsStores.clear();
            }

            allArticlesCount = 0;
            currentArticlesCount = 0;

            DatabaseUserClass duc;
            DatabaseSystemClass dsc;
            // The editor is only committed in mode 1.
            SharedPreferences.Editor editor = CommonClass.settingsUserCustom.edit();
            duc = new DatabaseUserClass(getApplicationContext());
            dsc = new DatabaseSystemClass(getApplicationContext());
            if ( sortType == 1 ) {
                mItemsArticles = duc.GetAllShoppingListItems(listID, sortType);
                allArticlesCount = duc.ShoppingListItemCount(listID, 0);
                duc.UpdateShoppingListSorting(listID, sortType, storeID, isIgnoreUpdateStoreID);

                // Only mode 1 stores the store id under listSelectedStore.
                editor.putInt(listSelectedStore, storeID);
                editor.commit();

                // The title row is added only to a non-empty list. The mode 1 adapter draws
                // position 0 as the title whatever object it holds, and the copy and move loops
                // start at index 1 for the same reason.
                if ( mItemsArticles.size() > 0 ) {
                    txtEmptyShoppingArticles.setVisibility(View.GONE);
                    listView.setVisibility(View.VISIBLE);
                    final ShoppingListItemObject objFirst = new ShoppingListItemObject();
                    objFirst.isTitle = true;
                    mItemsArticles.add(0, objFirst);
                } else {
                    txtEmptyShoppingArticles.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.GONE);
                }
            } else {

                // Modes 2 and 3 both load the all-store rows with mode 2 arguments. Mode 2 shows
                // them; mode 3 uses them as the set to compare the chosen store against.
                mItemsStores = duc.GetAllShoppingListItemsStore(listID, 2, storeID, "", 204);
                // A new map on every rebuild, so sums from an earlier mode or store do not remain.
                sumPricesByStore = new HashMap<Integer, Double>();

                if ( sortType == 2 ) {
                    duc.UpdateShoppingListSorting(listID, sortType, storeID, isIgnoreUpdateStoreID);

                    allArticlesCount = duc.ShoppingListItemCount(listID, 0);
                    // Counted before any header rows are inserted, so it is the number of article
                    // rows only.
                    currentArticlesCount = mItemsStores.size();
                    if (mItemsStores.size() > 0) {
                        txtEmptyShoppingArticles.setVisibility(View.GONE);
                        listView.setVisibility(View.VISIBLE);
                        // calculates sum of prices
                        Collections.sort(mItemsStores, new StoreComparator());
                        // Walk through sorted rows [A1, A2, B1]. At i=0 a header for A goes to
                        // index 0, giving [hA, A1, A2, B1]. A1 has shifted to index 1, so it is
                        // visited again and its barcode appended, then A2. At i=3 the name B
                        // differs, so A's sum is taken over "A1,A2" and a header for B is inserted
                        // at index 3. B1 shifts to index 4 and is appended. Because each group's
                        // first row is visited again after its header is inserted, the barcode
                        // string is never empty when its trailing comma is cut off.
                        String storeName = "";
                        String concatenatedString = "";
                        int currentStore = 0;
                        ShoppingListItemStoreObject tempObjectPart;
                        // the list grows while headers are inserted, so the size is read on every pass
                        for (int i = 0; i < mItemsStores.size(); i++) {
                            // obtains object
                            tempObjectPart = mItemsStores.get(i);
                            if (i == 0) {
                                // first category
                                final ShoppingListItemStoreObject objIsHeaderValue = new ShoppingListItemStoreObject();
                                objIsHeaderValue.isHeader = true;
                                // Only the first group checks for this literal name; later groups
                                // are labelled by store_id -1 instead. The row's own store_name is
                                // replaced too, so the first row and its header show the same
                                // label.
                                if (tempObjectPart.store_name.equals("zzzzzzzzz")) {
                                    tempObjectPart.store_name = getString(R.string.ShoppingListNoPriceArticle);
                                }
                                objIsHeaderValue.store_name = tempObjectPart.store_name;
                                objIsHeaderValue.store_id = tempObjectPart.store_id;
                                mItemsStores.add(0, objIsHeaderValue);

                                storeName = tempObjectPart.store_name;
                                currentStore = tempObjectPart.store_id;
                            } else {
                                // Names are compared exactly, while StoreComparator ignores case.
                                // Two names that differ only in case are sorted together but still
                                // get separate headers.
                                if (!storeName.equals(tempObjectPart.store_name)) {
                                    // calculates sum
                                    if (currentStore > 0) {
                                        // The group's barcodes go to the sum query without the
                                        // trailing comma, for example "A1,A2".
                                        Double tempSum = duc.ShoppingListItemSum(listID, currentStore, 204, concatenatedString.substring(0, concatenatedString.length() - 1));
                                        sumPricesByStore.put(currentStore, tempSum);
                                    }
                                    // other category
                                    final ShoppingListItemStoreObject objIsHeaderValueRest = new ShoppingListItemStoreObject();
                                    objIsHeaderValueRest.isHeader = true;
                                    // A store id of -1 gets the no-price label instead of its
                                    // store name.
                                    if (tempObjectPart.store_id == -1) {
                                        objIsHeaderValueRest.store_name = getString(R.string.ShoppingListNoPriceArticle);
                                        objIsHeaderValueRest.store_id = -1;
                                    } else {
                                        objIsHeaderValueRest.store_name = tempObjectPart.store_name;
                                        objIsHeaderValueRest.store_id = tempObjectPart.store_id;
                                    }
                                    // Inserting at i moves the current row to i+1, where the next
                                    // pass reads it as the first member of the new group.
                                    mItemsStores.add(i, objIsHeaderValueRest);

                                    storeName = tempObjectPart.store_name;
                                    currentStore = tempObjectPart.store_id;
                                    // Starts the new group's barcode list empty; its first barcode
                                    // is added on the next pass.
                                    concatenatedString = "";
                                } else {
                                    concatenatedString += tempObjectPart.article_barcode + ",";
                                }
                            }
                        }
                        // calculates sum
                        if (currentStore > 0) {
                            Double tempSum = duc.ShoppingListItemSum(listID, currentStore, 204, concatenatedString.substring(0, concatenatedString.length() - 1));
                            sumPricesByStore.put(currentStore, tempSum);
                        }
                    } else {
                        txtEmptyShoppingArticles.setVisibility(View.VISIBLE);
                        listView.setVisibility(View.GONE);
                    }
                } else if ( sortType == 3 ) {
                    // Mode 3 passes false where modes 1 and 2 pass isIgnoreUpdateStoreID.
                    duc.UpdateShoppingListSorting(listID, sortType, storeID, false);

                    allArticlesCount = duc.ShoppingListItemCount(listID, 0);

                    // get this stores
                    ArrayList<ShoppingListItemStoreObject> mOneStore = duc.GetAllShoppingListItemsStore(listID, sortType, storeID, "", 204);
                    // Number of rows for the chosen store, before headers and missing rows are
                    // added. The first header subtracts it from allArticlesCount.
                    currentArticlesCount = mOneStore.size();
                    // calculates sum
                    Double tempSum = duc.ShoppingListItemSum(listID, storeID, 204, "");
                    sumPricesByStore.put(storeID, tempSum);
                    // gets the store name
                    String storeName = dsc.GetStoreNameByID(storeID);

                    if ( mOneStore.size() > 0 ) {
                        txtEmptyShoppingArticles.setVisibility(View.GONE);
                        listView.setVisibility(View.VISIBLE);
                        // calculates sum of prices
                        Collections.sort(mOneStore, new StoreComparator());
                        ShoppingListItemStoreObject tempObjectPart = null;
                        String localStoreName = "";
                        // the list grows while headers are inserted, so the size is read on every pass
                        for (int i = 0; i < mOneStore.size(); i++) {
                            // obtains object
                            tempObjectPart = mOneStore.get(i);
                            if (i == 0) {
                                // first category
                                final ShoppingListItemStoreObject objIsHeaderValue = new ShoppingListItemStoreObject();
                                objIsHeaderValue.isHeader = true;
                                objIsHeaderValue.store_name = tempObjectPart.store_name;
                                objIsHeaderValue.store_id = tempObjectPart.store_id;
                                mOneStore.add(0, objIsHeaderValue);
                                localStoreName = tempObjectPart.store_name;
                            } else {
                                if (!localStoreName.equals(tempObjectPart.store_name)) {
                                    // other category
                                    final ShoppingListItemStoreObject objIsHeaderValueRest = new ShoppingListItemStoreObject();
                                    objIsHeaderValueRest.isHeader = true;
                                    if (tempObjectPart.store_id == -1) {
                                        objIsHeaderValueRest.store_name = getString(R.string.ShoppingListNoPriceArticle);
                                        objIsHeaderValueRest.store_id = -1;
                                    } else {
                                        objIsHeaderValueRest.store_name = tempObjectPart.store_name;
                                        objIsHeaderValueRest.store_id = tempObjectPart.store_id;
                                    }
                                    mOneStore.add(i, objIsHeaderValueRest);
                                    localStoreName = tempObjectPart.store_name;
                                }
                            }
                        }
                    }
                    // compares two stores
                    Boolean itemFound;
                    // Each row of the all-store list whose article_name does not appear among the
                    // chosen store's rows is copied to the end, under one extra header with id -1.
                    // Matching is by name, not barcode. missingArticlesCount only makes sure that header
                    // is added once, before the first copied row. The copies get store_id -1, and
                    // article_price is not copied.
                    int missingArticlesCount = 0;
                    for (Iterator<ShoppingListItemStoreObject> iterator = mItemsStores.iterator(); iterator.hasNext(); ) {
                        ShoppingListItemStoreObject value = iterator.next();
                        itemFound = false;
                        for (ShoppingListItemStoreObject value2: mOneStore) {
                            if (value.article_name.equals(value2.article_name)) {
                                itemFound = true;
                                break;
                            }
                        }
                        if (!itemFound) {
                            if (missingArticlesCount == 0) {
                                final ShoppingListItemStoreObject objIsHeaderValue2 = new ShoppingListItemStoreObject();
                                objIsHeaderValue2.store_name = getString(R.string.ShoppingListNoPriceStoreArticle);
                                objIsHeaderValue2.store_id = -1;
                                objIsHeaderValue2.isHeader = true;
                                mOneStore.add(objIsHeaderValue2);
                            }
                            missingArticlesCount = missingArticlesCount + 1;
                            ShoppingListItemStoreObject objValue = new ShoppingListItemStoreObject();
                            objValue.store_id = -1;
                            objValue.checked = value.checked;
                            objValue.article_barcode = value.article_barcode;
                            objValue.article_name = value.article_name;
                            objValue.article_country_id = value.article_country_id;
                            objValue.article_discount = value.article_discount;
                            objValue.article_date = value.article_date;
                            objValue.article_discount_date_validity = value.article_discount_date_validity;
                            objValue.isHeader = false;
                            mOneStore.add(objValue);
                        }
                    }
                    // The all-store rows are dropped and the mode 3 list takes their place, so the
                    // adapter below gets mOneStore through mItemsStores.
                    mItemsStores.clear();
                    mItemsStores = mOneStore;

                    // checks if mItems is emtpy and prepares empty message
                    if (mItemsStores.size() == 0) {
                        txtEmptyShoppingArticles.setVisibility(View.VISIBLE);
                        listView.setVisibility(View.GONE);
                        txtEmptyShoppingArticles.setText(getString(R.string.NoCartItemsStore) + " " + storeName);
                    }
                }
            }
            // Both databases are closed before the adapters are created; getView opens its own
            // connection per row.
            duc.close();
            dsc.close();
            // Each rebuild gets a fresh swipe detector, attached again below.
            swipeDetector = new SwipeDetector();
            // The adapter follows sortType, not the sorting field. Callers pass sorting, so the
            // two agree.
            if ( sortType == 1 ) {
                listAdapterArticles = new ShoppingListItemsListAdapter(getApplicationContext(), mItemsArticles);
                listView.setAdapter(listAdapterArticles);
            } else {
                listAdapterStores = new ShoppingListItemsStoreListAdapter(getApplicationContext(), mItemsStores);
                listView.setAdapter(listAdapterStores);
            }
            listView.setOnTouchListener(swipeDetector);
            // Registers the ListView for a context menu.
            registerForContextMenu(listView);
        } catch (Exception e) {
            CommonClass.LogFunction(CommonClass.LogLevelCustom.Error, e.getStackTrace()[0].getMethodName(), e.getMessage());
        }
    }

    /**
     * Refreshes the list from the server when the conditions below allow it, otherwise from the
     * local database. barcodes receives the comma-delimited barcodes of the current list
     * from onRefresh.
     */
    public void ReceiveData(String barcodes) {
        try {
            // Decides between the server and a local rebuild. It is set to true when the hour has
            // passed or the hour check does not apply.
            Boolean result = false;

            DatabaseUserClass duc = new DatabaseUserClass(getApplicationContext());
            String lastupdate = duc.GetShoppingListLastUpdate(ShoppingListID);
            String txtStatistics = CommonClass.settings.getString("txtStatistics", "");
            // The server is contacted only when there is no stored last-update time, when the
            // statistics text is exactly three characters long, or when more than one hour has
            // passed since the last update. With a last update at 10:20, a refresh at 11:05
            // rebuilds locally, because 11:05 is not after 11:20; a refresh at 11:30 goes to the
            // server.
            if ((lastupdate.length() > 0) && (txtStatistics.length() != 3)) {
                Date d = Calendar.getInstance().getTime(); //current date
                Date lastupdateDate = CommonClass.parseDateTime(lastupdate, "");
                Calendar c = Calendar.getInstance();
                c.setTime(lastupdateDate);
                c.add(Calendar.HOUR_OF_DAY, 1);
                if (d.after(c.getTime())) {
                    result = true;
                }
            } else {
                result = true;
            }
            duc.close();

            // Both network and result are required. Otherwise the list is rebuilt from the
            // database and the spinner is stopped here, because no background task will stop it.
            if (CommonClass.isNetworkAvailable(getApplicationContext()) && (result)) {
                // hashInput is a separate concatenation without separators: the list barcodes, "1",
                // the serial number and the BSSID. It is only the input to the hash. values
                // carries the same values as separate form fields.
                String hashInput = barcodes + "1";
                // Every request starts with these two names and the barcodes and "1" as their
                // values.
                String name = "";
                name = name + "multi";
                name = name + "##version";
                // name and values are two parallel lists joined by "##": URLReceive pairs the
                // n-th name with the n-th value. Every name appended below must get exactly one
                // value appended in the same step, and no value may itself contain "##". With no
                // optional parts the result is name "multi##version##sn##b##c" and values
                // "<barcodes>##1##<serial>##<bssid>##<xc>".
                String values = barcodes + "##1";
                hashInput = hashInput + CommonClass.deviceSerialNumber;
                name += "##sn";
                values += "##" + CommonClass.deviceSerialNumber;
                hashInput = hashInput + CommonClass.deviceWiFiBSSID;
                name += "##b";
                values += "##" + CommonClass.deviceWiFiBSSID;
                // The input is hashed with CommonClass.MultiSeed. The full hash is not sent; only
                // the slices in xc are.
                String hash = CommonClass.sha1(hashInput, CommonClass.MultiSeed);
                // Computation
                String xc = hash.substring(13, 15) + hash.substring(5, 7) + hash.substring(19, 21) + hash.substring(31, 33);
                name += "##c";
                values += "##" + xc;
                // The prices field is sent only when the cbAllPrices setting is on.
                if (CommonClass.settings.getBoolean("cbAllPrices", false)) {
                    name += "##prices";
                    values += "##1";
                }
                // A non-empty statistics text is sent as well. Its length also decides the hour
                // check above.
                if (txtStatistics.length() > 0) {
                    name += "##stat";
                    values += "##" + txtStatistics;
                }

                // The auth field is added only when a token is stored, so requests without a token
                // have one pair fewer.
                String userAuth = CommonClass.settingsUserCustom.getString("settingsUserAuthToken","");
                if ( userAuth.length() > 0 ) {
                    name += "##auth";
                    values += "##" + userAuth;
                }

                // The two joined strings are the only arguments. URLReceive splits both on "##"
                // and pairs them by index.
                new URLReceive().execute(name, values);
            } else {
                GetResultList(ShoppingListID, sorting, selectedStore);
                swipeLayout.setRefreshing(false);
            }
        } catch (Exception e) {
            CommonClass.LogFunction(CommonClass.LogLevelCustom.Error, e.getStackTrace()[0].getMethodName(), e.getMessage());
        }
    }

    /**
     * Checks the menu item that matches the current sort mode. A value other than 1, 2 or 3 checks
     * none.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        try {
            getMenuInflater().inflate(R.menu.menu_shopping_articles, menu);

            MenuItem item = null;
            if ( sorting == 1 ) {
                item = menu.findItem(R.id.ShoppingListItemSortAllPrices);
            } else if ( sorting == 2 ) {
                item = menu.findItem(R.id.ShoppingListItemSortPriceStores);
            } else if ( sorting == 3 ) {
                item = menu.findItem(R.id.ShoppingListItemSortPriceByStore);
            }
            if ( item != null ) {
                item.setChecked(true);
            }
        } catch (Exception e) {
            CommonClass.LogFunction(CommonClass.LogLevelCustom.Error, e.getStackTrace()[0].getMethodName(), e.getMessage());
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Handles the options menu. The five list actions need the list to have items and show a
     * notice otherwise. The three sort items change sorting and rebuild the list. The list actions
     * return true; the sort items fall through to return false.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem itemTemp) {
        try {
            final DatabaseUserClass duc = new DatabaseUserClass(getApplicationContext());
            // Read once, before any dialog is shown. The dialog callbacks do not count again.
            int listItemCount = duc.ShoppingListItemCount(ShoppingListID, 0);
            duc.close();

            if (itemTemp.getItemId() == R.id.ShoppingListItemUnCheckAll) {
                if ( listItemCount > 0 ) {
                    // Only after confirmation are all items unchecked in the database; the list is
                    // then rebuilt in the current mode to show it.
                    new AlertDialog.Builder(this)
                            .setTitle(getString(R.string.DialogUnCheckAllListItemTitle))
                            .setMessage(getString(R.string.DialogUnCheckAllListItem))
                            .setPositiveButton(getString(R.string.DialogUnCheckAllListItemConfirm), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    DatabaseUserClass duc = new DatabaseUserClass(getApplicationContext());
                                    duc.UnCheckAllListItem(ShoppingListID);
                                    duc.close();

                                    GetResultList(ShoppingListID, sorting, selectedStore);
                                }
                            })
                            .setNeutralButton(getString(R.string.DialogCancel), null)
                            .create()
                            .show();
                } else {
                    CommonClass.showSnackbarMessage(mainView, getString(R.string.NoticeNoArticlesInList), getString(R.string.button_ok), 0, CommonClass.MessageSeverity.Info);
                }
                return true;
            } else if (itemTemp.getItemId() == R.id.ShoppingListItemCopyChecked) {
                if ( listItemCount > 0 ) {
                    LayoutInflater adbInflater = getLayoutInflater();
                    @SuppressLint("InflateParams") View dropdownLayout = adbInflater.inflate(R.layout.dialog_dropdown, null);
                    cbAllList = dropdownLayout.findViewById(R.id.cbAllList);

                    DatabaseUserClass duc1 = new DatabaseUserClass(getApplicationContext());
                    // The names of the candidate lists fill the spinner; the confirm callback maps
                    // the chosen name back to its id.
                    final ArrayList<ShoppingListObject> shoppingList = duc1.GetAllShoppingLists(0, "", false);
                    duc1.close();
                    if (shoppingList.size() > 0) {
                        List<String> list = new ArrayList<String>();
                        for (ShoppingListObject value : shoppingList) {
                            list.add(value.name);
                        }

                        dataAdapter = new ArrayAdapter<String>(this, R.layout.custom_spinner_left, list);
                        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        cbAllList.setAdapter(dataAdapter);

                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setTitle(R.string.DialogCopyAllListItemTitle);
                        builder.setView(dropdownLayout).setPositiveButton(R.string.DialogCopyListItem, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                String tempText;
                                int tempID = 0;
                                if (cbAllList.getSelectedItem() != null) {
                                    tempText = cbAllList.getSelectedItem().toString();
                                    // Matching is by exact name, and the first list with that name
                                    // wins, so two lists with the same name always resolve to the
                                    // first one.
                                    for (ShoppingListObject value : shoppingList) {
                                        if (value.name.compareTo(tempText) == 0) {
                                            tempID = value.id;
                                            break;
                                        }
                                    }
                                }

                                // An id of 0 means nothing was selected or no list matched, so
                                // nothing is copied.
                                if ( tempID != 0 ) {
                                    final DatabaseUserClass duc = new DatabaseUserClass(getApplicationContext());
                                    ShoppingListItemObject tempObject;
                                    // Reads mItemsArticles, which holds rows only after a mode 1
                                    // rebuild, and starts at 1 to skip the title row; modes 2 and 3
                                    // keep their rows in mItemsStores, whose headers are never
                                    // checked. The target count is read again for each item, so
                                    // copying stops once the target list holds 200 items. Barcodes
                                    // already in the target are skipped.
                                    int max = mItemsArticles.size();
                                    for (int i = 1; i < max; i++) {
                                        tempObject = mItemsArticles.get(i);
                                        if ((duc.ShoppingListItemCount(tempID, 0) < 200) && (tempObject.checked == 1)) {
                                            if (!duc.IsBarcodeInShoppingListExists(tempObject.barcode, tempID)) {
                                                duc.CopyToOtherList(tempObject.barcode, tempID, false);
                                            }
                                        } else if (tempObject.checked == 1) {
                                            // Shown for each checked item once the target has
                                            // reached 200 items.
                                            CommonClass.showSnackbarMessage(mainView, getString(R.string.NoticeMaxListItemReached) + " (" + String.valueOf(200) + ")", getString(R.string.button_ok), 1, CommonClass.MessageSeverity.Warning);
                                        }
                                    }
                                    // In mode 1, mItemsStores was cleared by the last rebuild, so
                                    // this loop only copies in modes 2 and 3. Each checked store
                                    // row is copied by barcode, skipping barcodes the target
                                    // already has.
                                    for (ShoppingListItemStoreObject storeObject : mItemsStores) {
                                        if ((duc.ShoppingListItemCount(tempID, 0) < 200) && (storeObject.checked == 1)) {
                                            if (!duc.IsBarcodeInShoppingListExists(storeObject.article_barcode, tempID)) {
                                                duc.CopyToOtherList(storeObject.article_barcode, tempID, false);
                                            }
                                        } else if (storeObject.checked == 1) {
                                            CommonClass.showSnackbarMessage(mainView, getString(R.string.NoticeMaxListItemReached) + " (" + String.valueOf(200) + ")", getString(R.string.button_ok), 1, CommonClass.MessageSeverity.Warning);
                                        }
                                    }
                                    duc.close();

                                    // Copying does not change this list, so there is no rebuild;
                                    // only the result flag for the caller is set.
                                    updateShoppingList = true;

                                    CommonClass.showSnackbarMessage(mainView, getString(R.string.NoticeListItemsCopied), getString(R.string.button_ok), 0, CommonClass.MessageSeverity.Info);
                                } else {
                                    CommonClass.showSnackbarMessage(mainView, getString(R.string.NoticeNoListSelected), getString(R.string.button_ok), 0, CommonClass.MessageSeverity.Info);
                                }
                            }
                        }).setNegativeButton(R.string.DialogCancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });
                        builder.create().show();
                    } else {
                        CommonClass.showSnackbarMessage(mainView, getString(R.string.NoticeNoShopingList), getString(R.string.button_ok), 0, CommonClass.MessageSeverity.Info);
                    }
                } else {
                    CommonClass.showSnackbarMessage(mainView, getString(R.string.NoticeNoArticlesInList), getString(R.string.button_ok), 0, CommonClass.MessageSeverity.Info);
                }
                return true;
            } else if (itemTemp.getItemId() == R.id.ShoppingListItemMoveChecked) {
                if ( listItemCount > 0 ) {
                    LayoutInflater adbInflater = getLayoutInflater();
                    @SuppressLint("InflateParams") View dropdownLayout = adbInflater.inflate(R.layout.dialog_dropdown, null);
                    cbAllList = dropdownLayout.findViewById(R.id.cbAllList);

                    DatabaseUserClass duc1 = new DatabaseUserClass(getApplicationContext());
                    final ArrayList<ShoppingListObject> shoppingList = duc1.GetAllShoppingLists(0, "", false);
                    duc1.close();
                    if (shoppingList.size() > 0) {
                        List<String> list = new ArrayList<String>();
                        for (ShoppingListObject value : shoppingList) {
                            list.add(value.name);
                        }

                        dataAdapter = new ArrayAdapter<String>(this, R.layout.custom_spinner_left, list);
                        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        cbAllList.setAdapter(dataAdapter);

                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setTitle(R.string.DialogMoveAllListItemTitle);
                        builder.setView(dropdownLayout).setPositiveButton(R.string.DialogMoveListItem, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                String tempText;
                                int tempID = 0;
                                if (cbAllList.getSelectedItem() != null) {
                                    tempText = cbAllList.getSelectedItem().toString();
                                    for (ShoppingListObject value : shoppingList) {
                                        if (value.name.compareTo(tempText) == 0) {
                                            tempID = value.id;
                                            break;
                                        }
                                    }
                                }

                                if ( tempID != 0 ) {
                                    final DatabaseUserClass duc = new DatabaseUserClass(getApplicationContext());
                                    ShoppingListItemObject tempObject;
                                    // As in the copy above; store rows carry no item id, so they
                                    // are copied and then deleted from this list by barcode.
                                    int max = mItemsArticles.size();
                                    for (int i = 1; i < max; i++) {
                                        tempObject = mItemsArticles.get(i);
                                        if ((duc.ShoppingListItemCount(tempID, 0) < 200) && (tempObject.checked == 1)) {
                                            if (!duc.IsBarcodeInShoppingListExists(tempObject.barcode, tempID)) {
                                                // Rows of mode 1 are moved by item id in one call.
                                                duc.MoveToOtherList(tempObject.id, tempID,false);
                                            }
                                        } else if (tempObject.checked == 1) {
                                            CommonClass.showSnackbarMessage(mainView, getString(R.string.NoticeMaxListItemReached) + " (" + String.valueOf(200) + ")", getString(R.string.button_ok), 1, CommonClass.MessageSeverity.Warning);
                                        }
                                    }
                                    for (ShoppingListItemStoreObject storeObject : mItemsStores) {
                                        if ((duc.ShoppingListItemCount(tempID, 0) < 200) && (storeObject.checked == 1)) {
                                            if (!duc.IsBarcodeInShoppingListExists(storeObject.article_barcode, tempID)) {
                                                duc.CopyToOtherList(storeObject.article_barcode, tempID, false);
                                                duc.DeleteListItem(storeObject.article_barcode, ShoppingListID);
                                            }
                                        } else if (storeObject.checked == 1) {
                                            CommonClass.showSnackbarMessage(mainView, getString(R.string.NoticeMaxListItemReached) + " (" + String.valueOf(200) + ")", getString(R.string.button_ok), 1, CommonClass.MessageSeverity.Warning);
                                        }
                                    }
                                    duc.close();

                                    // Rebuilds afterwards because the moved rows have left this
                                    // list, then marks the change for the caller.
                                    GetResultList(ShoppingListID, sorting, selectedStore);
                                    updateShoppingList = true;

                                    CommonClass.showSnackbarMessage(mainView, getString(R.string.NoticeListItemsMoved), getString(R.string.button_ok), 0, CommonClass.MessageSeverity.Info);
                                } else {
                                    CommonClass.showSnackbarMessage(mainView, getString(R.string.NoticeNoListSelected), getString(R.string.button_ok), 0, CommonClass.MessageSeverity.Info);
                                }
                            }
                        }).setNegativeButton(R.string.DialogCancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });
                        builder.create().show();
                    } else {
                        CommonClass.showSnackbarMessage(mainView, getString(R.string.NoticeNoShopingList), getString(R.string.button_ok), 0, CommonClass.MessageSeverity.Info);
                    }
                } else {
                    CommonClass.showSnackbarMessage(mainView, getString(R.string.NoticeNoArticlesInList), getString(R.string.button_ok), 0, CommonClass.MessageSeverity.Info);
                }
                return true;
            } else if (itemTemp.getItemId() == R.id.ShoppingListItemDeleteAllChecked) {
                if ( listItemCount > 0 ) {
                    new AlertDialog.Builder(this)
                            .setTitle(getString(R.string.DialogDeleteTitle))
                            .setMessage(getString(R.string.DialogDeleteAllCheckedListItem))
                            .setPositiveButton(getString(R.string.DialogDeleteConfirm), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    DatabaseUserClass duc = new DatabaseUserClass(getApplicationContext());
                                    // Only after confirmation are the checked items deleted; the
                                    // rebuild then shows what remains.
                                    duc.DeleteAllCheckedListItem(ShoppingListID);
                                    duc.close();

                                    updateShoppingList = true;

                                    GetResultList(ShoppingListID, sorting, selectedStore);
                                }
                            })
                            .setNeutralButton(getString(R.string.DialogCancel), null)
                            .create()
                            .show();
                } else {
                    CommonClass.showSnackbarMessage(mainView, getString(R.string.NoticeNoArticlesInList), getString(R.string.button_ok), 0, CommonClass.MessageSeverity.Info);
                }
                return true;
            } else if (itemTemp.getItemId() == R.id.ShoppingListItemDeleteAll) {
                if ( listItemCount > 0 ) {
                    new AlertDialog.Builder(this)
                            .setTitle(getString(R.string.DialogDeleteTitle))
                            .setMessage(getString(R.string.DialogDeleteAllListItem))
                            .setPositiveButton(getString(R.string.DialogDeleteConfirm), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    DatabaseUserClass duc = new DatabaseUserClass(getApplicationContext());
                                    duc.DeleteAllListItem(ShoppingListID);
                                    duc.close();

                                    updateShoppingList = true;

                                    // Instead of a rebuild, both lists are dropped and the
                                    // adapters are emptied. The next GetResultList copes with the
                                    // nulls through its checks.
                                    mItemsArticles = null;
                                    mItemsStores = null;
                                    if ( listAdapterArticles != null ) { listAdapterArticles.clear(); }
                                    if ( listAdapterStores != null ) { listAdapterStores.clear(); }
                                    listView.invalidateViews();
                                }
                            })
                            .setNeutralButton(getString(R.string.DialogCancel), null)
                            .create()
                            .show();
                } else {
                    CommonClass.showSnackbarMessage(mainView, getString(R.string.NoticeNoArticlesInList), getString(R.string.button_ok), 0, CommonClass.MessageSeverity.Info);
                }
                return true;
            } else if (itemTemp.getItemId() == R.id.ShoppingListItemSortAllPrices) {
                // The new mode is set before the rebuild, so the adapters read the same mode that
                // GetResultList used.
                itemTemp.setChecked(true);
                sorting = 1;
                // While isIgnoreUpdateStoreID is true the previous store id is kept, and mode 3
                // can reuse it later.
                if ( !isIgnoreUpdateStoreID ) {
                    selectedStore = 0;
                }
                GetResultList(ShoppingListID, sorting, selectedStore);
            } else if (itemTemp.getItemId() == R.id.ShoppingListItemSortPriceStores) {
                itemTemp.setChecked(true);
                sorting = 2;
                if ( !isIgnoreUpdateStoreID ) {
                    selectedStore = 0;
                }
                GetResultList(ShoppingListID, sorting, selectedStore);
            } else if (itemTemp.getItemId() == R.id.ShoppingListItemSortPriceByStore) {
                // sorting becomes 3, the list is rebuilt and the menu item checked only after a
                // store with an id above 0 is confirmed; Cancel leaves the mode and the list.

                LayoutInflater adbInflater = getLayoutInflater();
                @SuppressLint("InflateParams") View dropdownLayout = adbInflater.inflate(R.layout.dialog_dropdown, null);
                cbAllList = dropdownLayout.findViewById(R.id.cbAllList);

                DatabaseSystemClass dsc = new DatabaseSystemClass(getApplicationContext());
                // Map from store id to store name; the cbAllStores setting is passed through to
                // the query.
                final HashMap<Integer, String> storeList = dsc.GetAllStores(CommonClass.settings.getBoolean("cbAllStores", false), false);
                dsc.close();

                List<String> list = new ArrayList<String>();
                for (String value : storeList.values()) {
                    list.add(value);
                }
                // Names are sorted with the collator returned by CommonClass.getSloveneCollator,
                // not by their order in the map.
                Collections.sort(list, CommonClass.getSloveneCollator());

                dataAdapter = new ArrayAdapter<String>(this, R.layout.custom_spinner_left, list);
                dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                cbAllList.setAdapter(dataAdapter);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.DialogSelectStoreTitle);
                builder.setView(dropdownLayout).setPositiveButton(R.string.DialogSelectStoreTitleConfirm, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        String tempText;
                        int tempID = 0;
                        if (cbAllList.getSelectedItem() != null) {
                            tempText = cbAllList.getSelectedItem().toString();
                            // Reverse lookup by name in HashMap order. If two stores have the same
                            // name, either id can be chosen.
                            for (Map.Entry<Integer, String> entry : storeList.entrySet()) {
                                if (entry.getValue().compareTo(tempText) == 0) {
                                    tempID = entry.getKey();
                                    break;
                                }
                            }
                        }

                        // Only a store id above 0 switches to mode 3. selectedStore is set before
                        // the rebuild, which both queries and the header sum depend on.
                        if ( tempID > 0 ) {
                            itemTemp.setChecked(true);
                            sorting = 3;
                            selectedStore = tempID;
                            GetResultList(ShoppingListID, sorting, selectedStore);
                        }
                    }
                }).setNegativeButton(R.string.DialogCancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
                builder.create().show();
            }
        } catch (Exception e) {
            CommonClass.LogFunction(CommonClass.LogLevelCustom.Error, e.getStackTrace()[0].getMethodName(), e.getMessage());
        }
        // Reached by the sort items, by items not handled here and by any exception, so the call
        // is not reported as consumed.
        return false;
    }

    /**
     * Draws the rows of modes 2 and 3. Header rows show a store name and, for stores other than
     * -1, the store's price sum; article rows show image, name, check mark, grade, price line and
     * a popup menu. It reads the activity's sorting, sums, counts and date strings at draw time,
     * so those must match the list it was given.
     */
    private class ShoppingListItemsStoreListAdapter extends ArrayAdapter<ShoppingListItemStoreObject> {
        /**
         * GetResultList passes mItemsStores, so this and the activity field are the same list
         * until the field is assigned a new list.
         */
        private List<ShoppingListItemStoreObject> mObjects;

        public ShoppingListItemsStoreListAdapter(Context context, List<ShoppingListItemStoreObject> mObjects) {
            super(context, R.layout.shopping_articles_item, android.R.id.text1, mObjects);
            this.mObjects = mObjects;
        }

        /**
         * Fills one row. The try covers the whole row, so an error leaves the row partly filled
         * and returns it anyway.
         */
        @SuppressLint("SetTextI18n")
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View row = null;
            try {
                if ( convertView == null ) {
                    LayoutInflater inflater = (LayoutInflater) getContext()
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    row = inflater.inflate(R.layout.shopping_articles_item, parent, false);
                } else {
                    row = convertView;
                }

                final ShoppingListItemStoreObject tempObjectShopping = mObjects.get(position);
                // Read from the activity's list, which is the same list as mObjects while the
                // field has not been replaced.
                String barcode = mItemsStores.get(position).article_barcode;

                TextView lblName = row.findViewById(R.id.rowShoppingArticlesName);
                TextView lblPrice = row.findViewById(R.id.rowShoppingArticlesPrice);
                ImageView imageView = row.findViewById(R.id.imageShoppingArticlesItem);
                ImageView imageCheck = row.findViewById(R.id.imageShoppingArticlesCheck);
                ImageView imageMenu = row.findViewById(R.id.imageShoppingArticlesMenu);
                ImageView userGrade = row.findViewById(R.id.imageShoppingArticleUserGrade);

                // searches for user comments
                final DatabaseUserClass duc = new DatabaseUserClass(getContext());
                ArticleUserCommentObject auc = duc.ArticleHasComment(tempObjectShopping.article_barcode);
                duc.close();

                // Hidden by default; only a checked article row shows the check image.
                imageCheck.setVisibility(View.INVISIBLE);

                // Header rows are styled in full each time. Because rows are not recycled, these
                // colours, size and gravity never carry over to an article row.
                if (tempObjectShopping.isHeader) {
                    imageView.setVisibility(View.GONE);
                    imageCheck.setVisibility(View.GONE);
                    userGrade.setVisibility(View.GONE);
                    row.setBackgroundResource(R.color.colorPrimaryDark);
                    lblName.setTextColor(Color.WHITE);
                    lblName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
                    lblName.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

                    lblName.setText(tempObjectShopping.store_name);
                    lblName.setPadding(15, 5, 15, 5);
                    // Headers with store id -1 have no entry in the sum map, so no sum line is
                    // shown for them.
                    if ( tempObjectShopping.store_id != -1 ) {
                        Double tempSum = sumPricesByStore.get(tempObjectShopping.store_id);
                        // A store with no entry in the map shows a sum of 0.
                        if (tempSum == null) {
                            tempSum = 0.0;
                        }
                        // Rounds to cents and uses a decimal comma. 12.345 becomes 1234.5 after
                        // multiplying by 100, rounds to 1235, divides back to 12.35 and is shown
                        // as "12,35". 12.3 gives "12,3", where the comma is second from the end,
                        // so a zero is appended: "12,30".
                        String tPrice = String.valueOf(Double.valueOf(Math.round(tempSum * 100)) / 100);
                        tPrice = tPrice.replace(".", ",");
                        if ((tPrice.indexOf(",") > 0) && (tPrice.indexOf(",") == tPrice.length() - 2)) {
                            tPrice = tPrice + "0";
                        }
                        // Only the first header in mode 3, the chosen store, also shows how many
                        // list items are missing from that store. With 12 items and 9 store rows
                        // the line adds 3.
                        if (sorting == 3 && position == 0) {
                            int tempDiff = allArticlesCount - currentArticlesCount;
                            // shows missing items
                            if ( tempDiff > 0 ) {
                                lblPrice.setText(Html.fromHtml(getString(R.string.PriceByStoreSum) + " " + CommonClass.applyBoldUnderscore(tPrice + "\u20AC") + "<br>" + getString(R.string.MissingArticlesInStore) + " " + CommonClass.applyBold(String.valueOf(tempDiff))));
                            } else {
                                lblPrice.setText(Html.fromHtml(getString(R.string.PriceByStoreSum) + " " + CommonClass.applyBoldUnderscore(tPrice + "\u20AC")));
                            }
                        } else {
                            lblPrice.setText(Html.fromHtml(getString(R.string.PriceByStoreSum) + " " + CommonClass.applyBoldUnderscore(tPrice + "\u20AC")));
                        }

                        lblPrice.setTextColor(Color.WHITE);
                        lblPrice.setPadding(15, 0, 0, 10);
                    }
                    // Headers have no per-row menu.
                    imageMenu.setVisibility(View.GONE);
                } else {
                    // loads the cached image, otherwise downloads it
                    if ( !CommonClass.GetImageFileBitmap(getApplicationContext(), imageView, CommonClass.imageType.article, barcode + ".jpg", -365, false) ) {
                        if ( CommonClass.isNetworkAvailable(getContext()) ) {
                            if (CommonClass.networkTransferPictureSetting >= CommonClass.NetworkConnectionType(getContext())) {
                                CustomImageClass oImg = new CustomImageClass();
                                oImg.img = imageView;
                                oImg.keyName = barcode;
                                oImg.imageType_2 = CommonClass.imageType.article;
                                new CommonClass.URLImage().execute(oImg);
                            }
                        }
                    }
                    // Light and dark backgrounds alternate by position, and header positions are
                    // counted too.
                    if (position % 2 == 0) {
                        row.setBackgroundResource(R.drawable.alt_price_background_light);
                    } else {
                        row.setBackgroundResource(R.drawable.alt_price_background_dark);
                    }
                    // An empty name is shown as the unknown-product text.
                    if (tempObjectShopping.article_name.length() > 0) {
                        lblName.setText(tempObjectShopping.article_name);
                    } else {
                        lblName.setText(getString(R.string.NoticeUnknownProduct));
                    }
                    if (tempObjectShopping.checked == 1) {
                        imageCheck.setVisibility(View.VISIBLE);
                        // & binds tighter than |, so this clears the fake-bold flag and then sets
                        // strike-through; the unchecked branch does the reverse.
                        lblName.setPaintFlags(lblName.getPaintFlags() & (~Paint.FAKE_BOLD_TEXT_FLAG) | Paint.STRIKE_THRU_TEXT_FLAG);
                    } else {
                        imageCheck.setVisibility(View.INVISIBLE);
                        lblName.setPaintFlags(lblName.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG) | Paint.FAKE_BOLD_TEXT_FLAG);
                    }
                    lblName.setTextColor(Color.BLACK);

                    // Grades 0 to 5 each select an icon. Any other grade makes the view visible
                    // without setting an image.
                    if (auc != null) {
                        userGrade.setVisibility(View.VISIBLE);
                        if ( auc.user_grade == 0 ) {
                            userGrade.setImageResource(R.drawable.ic_sentiment_neutral_black);
                        } else if ( auc.user_grade == 1 ) {
                            userGrade.setImageResource(R.drawable.mi_sentiment_very_dissatisfied);
                        } else if ( auc.user_grade == 2 ) {
                            userGrade.setImageResource(R.drawable.mi_sentiment_dissatisfied);
                        } else if ( auc.user_grade == 3 ) {
                            userGrade.setImageResource(R.drawable.mi_sentiment_neutral);
                        } else if ( auc.user_grade == 4 ) {
                            userGrade.setImageResource(R.drawable.mi_sentiment_satisfied);
                        } else if ( auc.user_grade == 5 ) {
                            userGrade.setImageResource(R.drawable.mi_sentiment_very_satisfied);
                        }
                    } else {
                        userGrade.setVisibility(View.GONE);
                    }

                    // The listener captures this row's position and object. Each redraw replaces
                    // it, so after a removal and invalidateViews it refers to the new position.
                    imageMenu.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            if ( v.getId() == R.id.imageShoppingArticlesMenu ) {
                                Context wrapper = new ContextThemeWrapper(ShoppingArticles.this, R.style.MyPopupMenu);
                                final PopupMenu popupMenu = new PopupMenu(wrapper, v);
                                popupMenu.getMenuInflater().inflate(R.menu.menu_popup_shopping_articles, popupMenu.getMenu());
                                MenuItem tempMenuItem = popupMenu.getMenu().findItem(R.id.ShoppingListItemCheck);
                                if (tempObjectShopping.checked == 1) {
                                    tempMenuItem.setTitle(getString(R.string.ShoppingListItemUnCheck));
                                } else {
                                    tempMenuItem.setTitle(getString(R.string.ShoppingListItemCheck));
                                }
                                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                    public boolean onMenuItemClick(MenuItem item) {
                                        // Reads the row from the activity's list at click time, by
                                        // the position captured when the row was drawn.
                                        final ShoppingListItemStoreObject listItem = mItemsStores.get(position);
                                        DatabaseUserClass duc;
                                        Context wrapper = new ContextThemeWrapper(ShoppingArticles.this, R.style.MyDialog);
                                        switch ( item.getItemId() ) {
                                            case R.id.ShoppingListItemCheck:
                                                duc = new DatabaseUserClass(getApplicationContext());
                                                // Toggled by barcode within this list, matching how
                                                // the swipe toggle handles store rows.
                                                if ( listItem.checked == 1 ) {
                                                    listItem.checked = 0;
                                                    duc.CheckOutListItem(listItem.article_barcode, ShoppingListID, 0);
                                                } else {
                                                    listItem.checked = 1;
                                                    duc.CheckOutListItem(listItem.article_barcode, ShoppingListID, 1);
                                                }
                                                duc.close();
                                                listView.invalidateViews();
                                                break;
                                            case R.id.ShoppingListItemPrices:
                                                Intent intent = new Intent(getApplicationContext(), ArticleView.class);
                                                intent.putExtra("EAN_CODE", listItem.article_barcode);
                                                intent.putExtra("EAN_APP_MODULE", 5);
                                                intent.putExtra("UPDATE_NAME", true);
                                                intent.putExtra("UPDATE_PRICES", true);
                                                // sorting is 2 or 3 here, so onActivityResult
                                                // applies the returned name to mItemsStores.
                                                intent.putExtra("UPDATE_TYPE", sorting);
                                                intent.putExtra("UPDATE_INDEX", position);
                                                startActivityForResult(intent, 1);
                                                break;
                                            case R.id.ShoppingListItemCopy:
                                                LayoutInflater adbInflater = getLayoutInflater();
                                                @SuppressLint("InflateParams") View dropdownLayout = adbInflater.inflate(R.layout.dialog_dropdown, null);
                                                cbAllList = dropdownLayout.findViewById(R.id.cbAllList);

                                                duc = new DatabaseUserClass(getApplicationContext());
                                                // The barcode and true are passed to the list query,
                                                // which supplies the names offered for the copy.
                                                final ArrayList<ShoppingListObject> shoppingList2 = duc.GetAllShoppingLists(0, listItem.article_barcode, true);
                                                duc.close();
                                                if (shoppingList2.size() > 0) {
                                                    List<String> list = new ArrayList<String>();
                                                    for (ShoppingListObject value : shoppingList2) {
                                                        list.add(value.name);
                                                    }

                                                    String lastSelectedList = CommonClass.settingsUserCustom.getString("settingSelectedShoppingList","");

                                                    dataAdapter = new ArrayAdapter<String>(getContext(), R.layout.custom_spinner_left, list);
                                                    dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                                    cbAllList.setAdapter(dataAdapter);
                                                    // When the setting is on, the remembered list name
                                                    // is preselected if it is stored.
                                                    if ( CommonClass.isRememberLastSelectedShoppingList && lastSelectedList != null && lastSelectedList.length() > 0) {
                                                        int spinnerPosition = dataAdapter.getPosition(lastSelectedList);
                                                        if (spinnerPosition == -1) {
                                                            spinnerPosition = dataAdapter.getPosition(lastSelectedList);
                                                        }
                                                        cbAllList.setSelection(spinnerPosition);
                                                    }
                                                    cbAllList.setSelected(false);

                                                    AlertDialog.Builder builder = new AlertDialog.Builder(wrapper);
                                                    builder.setTitle(R.string.DialogCopyListItemTitle);
                                                    builder.setView(dropdownLayout).setPositiveButton(R.string.DialogCopyListItem, new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int id) {
                                                            String tempText = "";
                                                            int tempID = 0;
                                                            if (cbAllList.getSelectedItem() != null) {
                                                                tempText = cbAllList.getSelectedItem().toString();
                                                                for (ShoppingListObject value : shoppingList2) {
                                                                    if (value.name.compareTo(tempText) == 0) {
                                                                        tempID = value.id;
                                                                        break;
                                                                    }
                                                                }
                                                            }

                                                            // The chosen name is stored even when it matched no
                                                            // list; an empty selection stores an empty string.
                                                            SharedPreferences.Editor editor = CommonClass.settingsUserCustom.edit();
                                                            editor.putString("settingSelectedShoppingList", tempText);
                                                            editor.commit();

                                                            if ( tempID != 0 ) {
                                                                final DatabaseUserClass duc = new DatabaseUserClass(getApplicationContext());
                                                                // The target's item count must be under 200 and the
                                                                // barcode must not be in it yet. Each failure gets
                                                                // its own warning, and nothing is copied.
                                                                if ( duc.ShoppingListItemCount(tempID, 0) < 200 ) {
                                                                    if (!duc.IsBarcodeInShoppingListExists(listItem.article_barcode, tempID)) {
                                                                        // A result above 0 is treated as success; only then
                                                                        // is the change flag set and the notice shown.
                                                                        if ( duc.CopyToOtherList(listItem.article_barcode, tempID,false) > 0 ) {
                                                                            updateShoppingList = true;

                                                                            CommonClass.showSnackbarMessage(mainView, getString(R.string.NoticeListItemCopied), getString(R.string.button_ok), 0, CommonClass.MessageSeverity.Info);
                                                                        }
                                                                    } else {
                                                                        CommonClass.showSnackbarMessage(mainView,getString(R.string.NoticeListItemAlreadyExits),getString(R.string.button_ok),1, CommonClass.MessageSeverity.Warning);
                                                                    }
                                                                } else {
                                                                    CommonClass.showSnackbarMessage(mainView, getString(R.string.NoticeMaxListItemReached) + " (" + String.valueOf(200) + ")", getString(R.string.button_ok), 1, CommonClass.MessageSeverity.Warning);
                                                                }
                                                                duc.close();
                                                            } else {
                                                                CommonClass.showSnackbarMessage(mainView, getString(R.string.NoticeNoListSelected), getString(R.string.button_ok), 0, CommonClass.MessageSeverity.Info);
                                                            }
                                                        }
                                                    }).setNegativeButton(R.string.DialogCancel, new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int id) {
                                                        }
                                                    });
                                                    builder.create().show();
                                                } else {
                                                    CommonClass.showSnackbarMessage(mainView, getString(R.string.NoticeNoShopingListCopy), getString(R.string.button_ok), 0, CommonClass.MessageSeverity.Info);
                                                }
                                                break;
                                            case R.id.ShoppingListItemMove:
                                                LayoutInflater adbInflater2 = getLayoutInflater();
                                                @SuppressLint("InflateParams") View moveLayout = adbInflater2.inflate(R.layout.dialog_dropdown, null);
                                                cbAllList = moveLayout.findViewById(R.id.cbAllList);

                                                duc = new DatabaseUserClass(getApplicationContext());
                                                final ArrayList<ShoppingListObject> shoppingList3 = duc.GetAllShoppingLists(0, listItem.article_barcode, true);
                                                duc.close();
                                                if (shoppingList3.size() > 0) {
                                                    List<String> list2 = new ArrayList<String>();
                                                    for (ShoppingListObject value : shoppingList3) {
                                                        list2.add(value.name);
                                                    }

                                                    String lastSelectedList = CommonClass.settingsUserCustom.getString("settingSelectedShoppingList","");

                                                    dataAdapter = new ArrayAdapter<String>(getContext(), R.layout.custom_spinner_left, list2);
                                                    dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                                    cbAllList.setAdapter(dataAdapter);

                                                    if ( CommonClass.isRememberLastSelectedShoppingList && lastSelectedList != null && lastSelectedList.length() > 0) {
                                                        int spinnerPosition = dataAdapter.getPosition(lastSelectedList);
                                                        if (spinnerPosition == -1) {
                                                            spinnerPosition = dataAdapter.getPosition(lastSelectedList);
                                                        }
                                                        cbAllList.setSelection(spinnerPosition);
                                                    }
                                                    cbAllList.setSelected(false);

                                                    AlertDialog.Builder builder2 = new AlertDialog.Builder(wrapper);
                                                    builder2.setTitle(R.string.DialogMoveListItemTitle);
                                                    builder2.setView(moveLayout).setPositiveButton(R.string.DialogMoveListItem, new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int id) {
                                                            String tempText = "";
                                                            int tempID = 0;
                                                            if (cbAllList.getSelectedItem() != null) {
                                                                tempText = cbAllList.getSelectedItem().toString();
                                                                for (ShoppingListObject value : shoppingList3) {
                                                                    if (value.name.compareTo(tempText) == 0) {
                                                                        tempID = value.id;
                                                                        break;
                                                                    }
                                                                }
                                                            }

                                                            SharedPreferences.Editor editor2 = CommonClass.settingsUserCustom.edit();
                                                            editor2.putString("settingSelectedShoppingList", tempText);
                                                            editor2.commit();

                                                            if ( tempID != 0 ) {
                                                                final DatabaseUserClass duc = new DatabaseUserClass(getApplicationContext());
                                                                if ( duc.ShoppingListItemCount(tempID, 0) < 200 ) {
                                                                    if (!duc.IsBarcodeInShoppingListExists(listItem.article_barcode, tempID)) {
                                                                        // The move is a copy with true followed by deleting
                                                                        // the barcode from this list. The delete runs only
                                                                        // when the copy returned a result above 0.
                                                                        if ( duc.CopyToOtherList(listItem.article_barcode, tempID, true) > 0 ) {
                                                                            updateShoppingList = true;

                                                                            duc.DeleteListItem(listItem.article_barcode, ShoppingListID);
                                                                            CommonClass.showSnackbarMessage(mainView, getString(R.string.NoticeListItemMoved), getString(R.string.button_ok), 0, CommonClass.MessageSeverity.Info);
                                                                            // After a successful move, the store's header sum is
                                                                            // lowered by the moved price without a new database
                                                                            // query. Rows with store id -1 (no price, or missing
                                                                            // in the chosen store) have no sum.
                                                                            if ( listItem.store_id != -1 ) {
                                                                                // Example: a store sum of 10.50 and a moved price of
                                                                                // 2.30 leave 8.20 on the header.
                                                                                Double tempSum = sumPricesByStore.get(listItem.store_id) - listItem.article_price;
                                                                                sumPricesByStore.put(listItem.store_id, tempSum);
                                                                            }
                                                                            // The row is removed once the item is moved.
                                                                            // allArticlesCount drops by one to keep the header
                                                                            // count in step.
                                                                            mItemsStores.remove(position);
                                                                            allArticlesCount--;
                                                                            listView.invalidateViews();
                                                                        }
                                                                    } else {
                                                                        CommonClass.showSnackbarMessage(mainView,getString(R.string.NoticeListItemAlreadyExits),getString(R.string.button_ok),1, CommonClass.MessageSeverity.Warning);
                                                                    }
                                                                } else {
                                                                    CommonClass.showSnackbarMessage(mainView, getString(R.string.NoticeMaxListItemReached) + " (" + String.valueOf(200) + ")", getString(R.string.button_ok), 1, CommonClass.MessageSeverity.Warning);
                                                                }
                                                                duc.close();
                                                            } else {
                                                                CommonClass.showSnackbarMessage(mainView, getString(R.string.NoticeNoListSelected), getString(R.string.button_ok), 0, CommonClass.MessageSeverity.Info);
                                                            }
                                                        }
                                                    }).setNegativeButton(R.string.DialogCancel, new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int id) {
                                                        }
                                                    });
                                                    builder2.create().show();
                                                } else {
                                                    CommonClass.showSnackbarMessage(mainView, getString(R.string.NoticeNoShopingListMove), getString(R.string.button_ok), 0, CommonClass.MessageSeverity.Info);
                                                }
                                                break;
                                            case R.id.ShoppingListItemDelete:
                                                new AlertDialog.Builder(wrapper)
                                                        .setTitle(getString(R.string.DialogDeleteTitle))
                                                        .setMessage(getString(R.string.DialogDeleteListItem))
                                                        .setPositiveButton(getString(R.string.DialogDeleteConfirm), new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                                DatabaseUserClass duc = new DatabaseUserClass(getApplicationContext());
                                                                // Deleted by barcode within this list, since store
                                                                // rows carry no item id.
                                                                duc.DeleteListItem(listItem.article_barcode, ShoppingListID);
                                                                duc.close();

                                                                updateShoppingList = true;

                                                                // Only the row is removed; its header and the
                                                                // header's sum stay as they are until the next
                                                                // rebuild.
                                                                mItemsStores.remove(position);
                                                                allArticlesCount--;
                                                                listView.invalidateViews();
                                                            }
                                                        })
                                                        .setNeutralButton(getString(R.string.DialogCancel), null)
                                                        .create()
                                                        .show();
                                                break;
                                        }
                                        return true;
                                    }
                                });

                                try {
                                    // Reads the private mPopup field of the support PopupMenu by
                                    // reflection to turn on menu icons. If the field cannot be
                                    // read, the exception is ignored and the menu opens without
                                    // icons.
                                    Field mFieldPopup = popupMenu.getClass().getDeclaredField("mPopup");
                                    mFieldPopup.setAccessible(true);
                                    MenuPopupHelper mPopup = (MenuPopupHelper) mFieldPopup.get(popupMenu);
                                    mPopup.setForceShowIcon(true);
                                } catch (Exception ex) {
                                    ex.getMessage();
                                }
                                popupMenu.show();
                            }
                        }
                    });
                }
                // The price line is set only for a non-zero price; a zero price leaves lblPrice as
                // set earlier in this call.
                if (tempObjectShopping.article_price != 0) {
                    String tempText = "";
                    // Unlike the header sum, the price is not rounded. 2.5 becomes "2,5" and then
                    // "2,50".
                    String tempPrice = String.valueOf(tempObjectShopping.article_price);
                    tempPrice = tempPrice.replace(".", ",");
                    if ((tempPrice.indexOf(",") > 0) && (tempPrice.indexOf(",") == tempPrice.length() - 2)) {
                        tempPrice = tempPrice + "0";
                    }
                    if (tempObjectShopping.article_discount > 0) {
                        // The validity date is compared as text with the strings made in onCreate.
                        // A match becomes Today, Yesterday or Tomorrow.
                        String discountValidity = CommonClass.formatDate(tempObjectShopping.article_discount_date_validity, "yyyy-MM-dd","");
                        if ( discountValidity.equals(today) ) {
                            discountValidity = getString(R.string.Today);
                        } else if ( discountValidity.equals(yesterday) ) {
                            discountValidity = getString(R.string.Yesterday);
                        } else if ( discountValidity.equals(tomorrow) ) {
                            discountValidity = getString(R.string.Tomorrow);
                        } else {
                            // A last-year date is shown as d.M.yyyy with its year in italics. A
                            // date from this year becomes "d. MMM". Any other date keeps its first
                            // formatting.
                            if ( discountValidity.contains(lastYear) ) {
                                discountValidity = CommonClass.formatDate(tempObjectShopping.article_discount_date_validity, "yyyy-MM-dd", "d.M.yyyy");
                                String replaceLastYear = "<i>" + lastYear + "</i>";
                                discountValidity = discountValidity.replace(lastYear, replaceLastYear);
                            } else if ( discountValidity.contains(thisYear) ) {
                                discountValidity = CommonClass.formatDate(tempObjectShopping.article_discount_date_validity, "yyyy-MM-dd", "d. MMM");
                            }
                        }
                        // The discount line is the translated discount, the validity label and
                        // date, non-breaking spaces around a dash, and the price in bold red, all
                        // wrapped in red.
                        tempText = CommonClass.discountTextTranslate(tempObjectShopping.article_discount, getApplicationContext()) + " " + getString(R.string.DiscountValidity) + " " + discountValidity;
                        tempText += "&nbsp;&nbsp;-&nbsp;&nbsp;";
                        tempText += CommonClass.applyBoldRedFormat(tempPrice + "\u20AC");
                        tempText = CommonClass.applyRedFormat(tempText);
                    } else {
                        String dateValidity = CommonClass.formatDate(tempObjectShopping.article_date, "yyyy-MM-dd","");
                        if ( dateValidity.equals(today) ) {
                            dateValidity = getString(R.string.Today);
                        } else if ( dateValidity.equals(yesterday) ) {
                            dateValidity = getString(R.string.Yesterday);
                        } else if ( dateValidity.equals(tomorrow) ) {
                            dateValidity = getString(R.string.Tomorrow);
                        } else {
                            if ( dateValidity.contains(lastYear) ) {
                                dateValidity = CommonClass.formatDate(tempObjectShopping.article_date, "yyyy-MM-dd", "d.M.yyyy");
                                String replaceLastYear = "<i>" + lastYear + "</i>";
                                dateValidity = dateValidity.replace(lastYear, replaceLastYear);
                            } else if ( dateValidity.contains(thisYear) ) {
                                dateValidity = CommonClass.formatDate(tempObjectShopping.article_date, "yyyy-MM-dd", "d. MMM");
                            }
                        }
                        // Rows without a discount show the price date and the price in bold,
                        // without red.
                        tempText += dateValidity;
                        tempText += "&nbsp;&nbsp;-&nbsp;&nbsp;";
                        tempText += CommonClass.applyBold(tempPrice + "\u20AC");
                    }
                    // The text is parsed as HTML so that the bold, red and italic tags take
                    // effect.
                    lblPrice.setText(Html.fromHtml(tempText));

                    lblPrice.setGravity(Gravity.RIGHT);
                    lblPrice.setPadding(2, 0, 10, 0);
                    lblPrice.setTextColor(Color.BLACK);
                }
            } catch (Exception ex) {
                CommonClass.LogFunction(CommonClass.LogLevelCustom.Error, ex.getStackTrace()[0].getMethodName(), ex.getMessage());
            }
            return row;
        }

        /**
         * ListView does not recycle rows of the ignore type, so getView gets no reused row, and
         * header styling cannot carry over into an article row.
         */
        @Override
        public int getItemViewType(int position) {
            // Every row is of the ignore type, so ListView hands getView no recycled row.
            return AdapterView.ITEM_VIEW_TYPE_IGNORE;
        }
    }

    /**
     * Draws the rows of mode 1. Position 0 is a title with the list's item count; every other row
     * shows an article with all of its prices, one per line, unless the item is checked. The popup
     * menu works like the store adapter's but addresses items by their id.
     */
    private class ShoppingListItemsListAdapter extends ArrayAdapter<ShoppingListItemObject> {
        /**
         * The same list object as mItemsArticles while the field has not been replaced.
         */
        private List<ShoppingListItemObject> mObjects;

        public ShoppingListItemsListAdapter(Context context, List<ShoppingListItemObject> mObjects) {
            super(context, R.layout.shopping_articles_item, android.R.id.text1, mObjects);
            this.mObjects = mObjects;
        }

        @SuppressLint("SetTextI18n")
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View row = null;
            try {
                if ( convertView == null ) {
                    LayoutInflater inflater = (LayoutInflater) getContext()
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    row = inflater.inflate(R.layout.shopping_articles_item, parent, false);
                } else {
                    row = convertView;
                }

                final ShoppingListItemObject tempObjectShopping = mObjects.get(position);
                String barcode = mItemsArticles.get(position).barcode;

                TextView lblName = row.findViewById(R.id.rowShoppingArticlesName);
                TextView lblPrice = row.findViewById(R.id.rowShoppingArticlesPrice);
                ImageView imageView = row.findViewById(R.id.imageShoppingArticlesItem);
                ImageView imageCheck = row.findViewById(R.id.imageShoppingArticlesCheck);
                ImageView imageMenu = row.findViewById(R.id.imageShoppingArticlesMenu);
                ImageView userGrade = row.findViewById(R.id.imageShoppingArticleUserGrade);

                // searches for user comments
                final DatabaseUserClass duc = new DatabaseUserClass(getContext());
                // Opens the database for every row drawn, including the title row.
                ArticleUserCommentObject auc = duc.ArticleHasComment(tempObjectShopping.barcode);
                duc.close();

                imageCheck.setVisibility(View.INVISIBLE);
                // Position 0 is styled as the title whatever object it holds, which relies on
                // GetResultList inserting the title row there.
                if (position == 0) {
                    imageView.setVisibility(View.GONE);
                    imageCheck.setVisibility(View.GONE);
                    userGrade.setVisibility(View.GONE);
                    row.setBackgroundResource(R.color.colorPrimaryDark);
                    lblName.setTextColor(Color.WHITE);
                    lblName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
                    // Shows allArticlesCount, which delete and move lower by one, so the title
                    // stays correct without a rebuild.
                    lblName.setText(getString(R.string.NumberOfArticlesInList) + " " + String.valueOf(allArticlesCount));
                    lblName.setPadding(15, 15, 0, 15);
                    lblPrice.setVisibility(View.GONE);
                    imageMenu.setVisibility(View.GONE);
                } else {
                    if ( !CommonClass.GetImageFileBitmap(getApplicationContext(), imageView, CommonClass.imageType.article, barcode + ".jpg", -365, false) ) {
                        if (CommonClass.isNetworkAvailable(getContext())) {
                            if (CommonClass.networkTransferPictureSetting >= CommonClass.NetworkConnectionType(getContext())) {
                                CustomImageClass oImg = new CustomImageClass();
                                oImg.img = imageView;
                                oImg.keyName = barcode;
                                oImg.imageType_2 = CommonClass.imageType.article;
                                new CommonClass.URLImage().execute(oImg);
                            }
                        }
                    }
                    if (position % 2 == 0) {
                        row.setBackgroundResource(R.drawable.alt_price_background_light);
                    } else {
                        row.setBackgroundResource(R.drawable.alt_price_background_dark);
                    }
                    String priceText = "";
                    if (tempObjectShopping.name.length() > 0) {
                        lblName.setText(tempObjectShopping.name);
                    } else {
                        lblName.setText(getString(R.string.NoticeUnknownProduct));
                    }
                    if (tempObjectShopping.checked == 1) {
                        imageCheck.setVisibility(View.VISIBLE);
                        lblName.setPaintFlags(lblName.getPaintFlags() & (~Paint.FAKE_BOLD_TEXT_FLAG) | Paint.STRIKE_THRU_TEXT_FLAG);
                    } else {
                        imageCheck.setVisibility(View.INVISIBLE);
                        lblName.setPaintFlags(lblName.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG) | Paint.FAKE_BOLD_TEXT_FLAG);
                    }
                    // Theme 1 uses white names; any other theme uses black.
                    if (CommonClass.themeSet == 1) {
                        lblName.setTextColor(Color.WHITE);
                    } else {
                        lblName.setTextColor(Color.BLACK);
                    }
                    // Prices are listed only for unchecked items. A checked item with prices gets
                    // an empty price line, and an item with no prices gets the no-price text.
                    if ((tempObjectShopping.prices.size() > 0) && (tempObjectShopping.checked == 0)) {
                        int counter;
                        StringBuilder result = new StringBuilder();
                        counter = tempObjectShopping.prices.size();
                        String discountValidity;
                        for (PriceObjectD value : tempObjectShopping.prices) {
                            // Each price becomes one line ending in <br>. As in the store adapter,
                            // the comma is padded but the value is not rounded.
                            priceText = String.valueOf(value.price);
                            priceText = priceText.replace(".", ",");
                            if ((priceText.indexOf(",") > 0) && (priceText.indexOf(",") == priceText.length() - 2)) {
                                priceText = priceText + "0";
                            }
                            String storeName = value.store_name;
                            // A discounted price line is the price in bold red, the validity label
                            // and date, the store name, and the translated discount in red
                            // brackets.
                            if ( value.discount > 0 ) {
                                discountValidity = CommonClass.formatDate(value.discount_date_validity,"yyyy-MM-dd","");
                                if ( discountValidity.equals(today) ) {
                                    discountValidity = getString(R.string.Today);
                                } else if ( discountValidity.equals(yesterday) ) {
                                    discountValidity = getString(R.string.Yesterday);
                                } else if ( discountValidity.equals(tomorrow) ) {
                                    discountValidity = getString(R.string.Tomorrow);
                                } else {
                                    // Here a last-year date keeps its first formatting with the
                                    // year in italics, a date from this year becomes "d. MMM", and
                                    // any other date becomes d.M.yyyy.
                                    if ( discountValidity.contains(lastYear) ) {
                                        discountValidity = discountValidity.replace(lastYear, "<i>" + lastYear + "</i>");
                                    } else if ( discountValidity.contains(thisYear) ) {
                                        discountValidity = CommonClass.formatDate(value.discount_date_validity, "yyyy-MM-dd", "d. MMM");
                                    } else {
                                        discountValidity = CommonClass.formatDate(value.discount_date_validity, "yyyy-MM-dd", "d.M.yyyy");
                                    }
                                }
                                discountValidity = getString(R.string.DiscountValidity) + " " + discountValidity;
                                priceText = CommonClass.applyBoldRedFormat(priceText + "\u20AC") + " - " + discountValidity + " - " + storeName + CommonClass.applyRedFormat(" [" + CommonClass.discountTextTranslate(value.discount, getApplicationContext()) + "]") + "<br>";
                            } else {
                                String pricesValidity = CommonClass.formatDate(value.date, "yyyy-MM-dd","");
                                if ( pricesValidity.equals(today) ) {
                                    pricesValidity = getString(R.string.Today);
                                } else if ( pricesValidity.equals(yesterday) ) {
                                    pricesValidity = getString(R.string.Yesterday);
                                } else if ( pricesValidity.equals(tomorrow) ) {
                                    pricesValidity = getString(R.string.Tomorrow);
                                } else {
                                    // Regular prices have no final branch, so a date from neither
                                    // year keeps its first formatting.
                                    if ( pricesValidity.contains(lastYear) ) {
                                        pricesValidity = pricesValidity.replace(lastYear, "<i>" + lastYear + "</i>");
                                    } else if ( pricesValidity.contains(thisYear) ) {
                                        pricesValidity = CommonClass.formatDate(value.date, "yyyy-MM-dd", "d. MMM");
                                    }
                                }
                                priceText = priceText + "\u20AC - " + pricesValidity + " - " + storeName + "<br>";
                            }
                            result.append(priceText);
                        }
                        String tempText = result.toString();
                        // Every line ends in <br>, so with at least one price the last one is
                        // found and removed: "a<br>b<br>" becomes "a<br>b".
                        int lastIndexBreak = tempText.lastIndexOf("<br>");
                        StringBuilder builder = new StringBuilder(tempText).replace(lastIndexBreak, lastIndexBreak + "<br>".length(), "");
                        lblPrice.setText(Html.fromHtml(builder.toString()));

                        lblPrice.setVisibility(View.VISIBLE);
                        lblPrice.setTextColor(Color.BLACK);
                    } else {
                        if ( tempObjectShopping.prices.size() == 0 ) {
                            lblPrice.setText(getString(R.string.NoPriceInformation));
                        } else {
                            lblPrice.setText("");
                        }
                    }
                    if (auc != null) {
                        userGrade.setVisibility(View.VISIBLE);
                        if ( auc.user_grade == 0 ) {
                            userGrade.setImageResource(R.drawable.ic_sentiment_neutral_black);
                        } else if ( auc.user_grade == 1 ) {
                            userGrade.setImageResource(R.drawable.mi_sentiment_very_dissatisfied);
                        } else if ( auc.user_grade == 2 ) {
                            userGrade.setImageResource(R.drawable.mi_sentiment_dissatisfied);
                        } else if ( auc.user_grade == 3 ) {
                            userGrade.setImageResource(R.drawable.mi_sentiment_neutral);
                        } else if ( auc.user_grade == 4 ) {
                            userGrade.setImageResource(R.drawable.mi_sentiment_satisfied);
                        } else if ( auc.user_grade == 5 ) {
                            userGrade.setImageResource(R.drawable.mi_sentiment_very_satisfied);
                        }
                    } else {
                        userGrade.setVisibility(View.GONE);
                    }

                    imageMenu.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (v.getId() == R.id.imageShoppingArticlesMenu) {
                                Context wrapper = new ContextThemeWrapper(ShoppingArticles.this, R.style.MyPopupMenu);
                                final PopupMenu popupMenu = new PopupMenu(wrapper, v);
                                popupMenu.getMenuInflater().inflate(R.menu.menu_popup_shopping_articles, popupMenu.getMenu());
                                MenuItem tempMenuItem = popupMenu.getMenu().findItem(R.id.ShoppingListItemCheck);
                                if (tempObjectShopping.checked == 1) {
                                    tempMenuItem.setTitle(getString(R.string.ShoppingListItemUnCheck));
                                } else {
                                    tempMenuItem.setTitle(getString(R.string.ShoppingListItemCheck));
                                }
                                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                    public boolean onMenuItemClick(MenuItem item) {
                                        DatabaseUserClass duc;

                                        // Read at click time by the position captured when the row
                                        // was drawn; index 0 is the title row.
                                        final ShoppingListItemObject listItem = mItemsArticles.get(position);
                                        Context wrapper = new ContextThemeWrapper(ShoppingArticles.this, R.style.MyDialog);
                                        switch ( item.getItemId() ) {
                                            case R.id.ShoppingListItemCheck:
                                                duc = new DatabaseUserClass(getApplicationContext());
                                                // Checked state is toggled by item id, like the
                                                // swipe toggle in mode 1.
                                                if (listItem.checked == 1) {
                                                    listItem.checked = 0;
                                                    duc.CheckOutListItem(listItem.id, 0);
                                                } else {
                                                    listItem.checked = 1;
                                                    duc.CheckOutListItem(listItem.id, 1);
                                                }
                                                duc.close();
                                                listView.invalidateViews();
                                                break;
                                            case R.id.ShoppingListItemPrices:
                                                Intent intent = new Intent(getApplicationContext(), ArticleView.class);
                                                intent.putExtra("EAN_CODE", listItem.barcode);
                                                intent.putExtra("EAN_APP_MODULE", 5);
                                                intent.putExtra("UPDATE_NAME", true);
                                                intent.putExtra("UPDATE_PRICES", true);
                                                // sorting is 1 here, so onActivityResult applies the
                                                // returned name to mItemsArticles.
                                                intent.putExtra("UPDATE_TYPE", sorting);
                                                intent.putExtra("UPDATE_INDEX", position);
                                                startActivityForResult(intent, 1);
                                                break;
                                            case R.id.ShoppingListItemCopy:
                                                LayoutInflater adbInflater = getLayoutInflater();
                                                @SuppressLint("InflateParams") View dropdownLayout = adbInflater.inflate(R.layout.dialog_dropdown, null);
                                                cbAllList = dropdownLayout.findViewById(R.id.cbAllList);

                                                duc = new DatabaseUserClass(getApplicationContext());
                                                final ArrayList<ShoppingListObject> shoppingList2 = duc.GetAllShoppingLists(0, listItem.barcode, true);
                                                duc.close();
                                                if (shoppingList2.size() > 0) {
                                                    List<String> list = new ArrayList<String>();
                                                    for (ShoppingListObject value : shoppingList2) {
                                                        list.add(value.name);
                                                    }

                                                    String lastSelectedList = CommonClass.settingsUserCustom.getString("settingSelectedShoppingList","");

                                                    dataAdapter = new ArrayAdapter<String>(getContext(), R.layout.custom_spinner_left, list);
                                                    dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                                    cbAllList.setAdapter(dataAdapter);
                                                    if ( CommonClass.isRememberLastSelectedShoppingList && lastSelectedList != null && lastSelectedList.length() > 0) {
                                                        int spinnerPosition = dataAdapter.getPosition(lastSelectedList);
                                                        if (spinnerPosition == -1) {
                                                            spinnerPosition = dataAdapter.getPosition(lastSelectedList);
                                                        }
                                                        cbAllList.setSelection(spinnerPosition);
                                                    }
                                                    cbAllList.setSelected(false);

                                                    AlertDialog.Builder builder = new AlertDialog.Builder(wrapper);
                                                    builder.setTitle(R.string.DialogCopyListItemTitle);
                                                    builder.setView(dropdownLayout).setPositiveButton(R.string.DialogCopyListItem, new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int id) {
                                                            String tempText = "";
                                                            int tempID = 0;
                                                            if (cbAllList.getSelectedItem() != null) {
                                                                tempText = cbAllList.getSelectedItem().toString();
                                                                for (ShoppingListObject value : shoppingList2) {
                                                                    if (value.name.compareTo(tempText) == 0) {
                                                                        tempID = value.id;
                                                                        break;
                                                                    }
                                                                }
                                                            }

                                                            SharedPreferences.Editor editor = CommonClass.settingsUserCustom.edit();
                                                            editor.putString("settingSelectedShoppingList", tempText);
                                                            editor.commit();

                                                            if ( tempID != 0 ) {
                                                                final DatabaseUserClass duc = new DatabaseUserClass(getApplicationContext());
                                                                // Same limits as the store adapter: fewer than 200
                                                                // items in the target, and a barcode not already in
                                                                // it.
                                                                if ( duc.ShoppingListItemCount(tempID, 0) < 200 ) {
                                                                    if (!duc.IsBarcodeInShoppingListExists(listItem.barcode, tempID)) {
                                                                        if ( duc.CopyToOtherList(listItem.barcode, tempID,false) > 0 ) {
                                                                            updateShoppingList = true;

                                                                            CommonClass.showSnackbarMessage(mainView, getString(R.string.NoticeListItemCopied), getString(R.string.button_ok), 0, CommonClass.MessageSeverity.Info);
                                                                        }
                                                                    } else {
                                                                        CommonClass.showSnackbarMessage(mainView,getString(R.string.NoticeListItemAlreadyExits),getString(R.string.button_ok),1, CommonClass.MessageSeverity.Warning);
                                                                    }
                                                                } else {
                                                                    CommonClass.showSnackbarMessage(mainView, getString(R.string.NoticeMaxListItemReached) + " (" + String.valueOf(200) + ")", getString(R.string.button_ok), 1, CommonClass.MessageSeverity.Warning);
                                                                }
                                                                duc.close();
                                                            } else {
                                                                CommonClass.showSnackbarMessage(mainView, getString(R.string.NoticeNoListSelected), getString(R.string.button_ok), 0, CommonClass.MessageSeverity.Info);
                                                            }
                                                        }
                                                    }).setNegativeButton(R.string.DialogCancel, new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int id) {
                                                        }
                                                    });
                                                    builder.create().show();
                                                } else {
                                                    CommonClass.showSnackbarMessage(mainView, getString(R.string.NoticeNoShopingListCopy), getString(R.string.button_ok), 0, CommonClass.MessageSeverity.Info);
                                                }
                                                break;
                                            case R.id.ShoppingListItemMove:
                                                LayoutInflater adbInflater2 = getLayoutInflater();
                                                @SuppressLint("InflateParams") View moveLayout = adbInflater2.inflate(R.layout.dialog_dropdown, null);
                                                cbAllList = moveLayout.findViewById(R.id.cbAllList);

                                                duc = new DatabaseUserClass(getApplicationContext());
                                                final ArrayList<ShoppingListObject> shoppingList3 = duc.GetAllShoppingLists(0, listItem.barcode, true);
                                                duc.close();
                                                if (shoppingList3.size() > 0) {
                                                    List<String> list2 = new ArrayList<String>();
                                                    for (ShoppingListObject value : shoppingList3) {
                                                        list2.add(value.name);
                                                    }

                                                    String lastSelectedList = CommonClass.settingsUserCustom.getString("settingSelectedShoppingList","");

                                                    dataAdapter = new ArrayAdapter<String>(getContext(), R.layout.custom_spinner_left, list2);
                                                    dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                                    cbAllList.setAdapter(dataAdapter);
                                                    if ( CommonClass.isRememberLastSelectedShoppingList && lastSelectedList != null && lastSelectedList.length() > 0) {
                                                        int spinnerPosition = dataAdapter.getPosition(lastSelectedList);
                                                        if (spinnerPosition == -1) {
                                                            spinnerPosition = dataAdapter.getPosition(lastSelectedList);
                                                        }
                                                        cbAllList.setSelection(spinnerPosition);
                                                    }
                                                    cbAllList.setSelected(false);

                                                    AlertDialog.Builder builder2 = new AlertDialog.Builder(wrapper);
                                                    builder2.setTitle(R.string.DialogMoveListItemTitle);
                                                    builder2.setView(moveLayout).setPositiveButton(R.string.DialogMoveListItem, new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int id) {
                                                            String tempText = "";
                                                            int tempID = 0;
                                                            if (cbAllList.getSelectedItem() != null) {
                                                                tempText = cbAllList.getSelectedItem().toString();
                                                                for (ShoppingListObject value : shoppingList3) {
                                                                    if (value.name.compareTo(tempText) == 0) {
                                                                        tempID = value.id;
                                                                        break;
                                                                    }
                                                                }
                                                            }

                                                            SharedPreferences.Editor editor2 = CommonClass.settingsUserCustom.edit();
                                                            editor2.putString("settingSelectedShoppingList", tempText);
                                                            editor2.commit();

                                                            if ( tempID != 0 ) {
                                                                final DatabaseUserClass duc = new DatabaseUserClass(getApplicationContext());
                                                                if ( duc.ShoppingListItemCount(tempID, 0) < 200 ) {
                                                                    if (!duc.IsBarcodeInShoppingListExists(listItem.barcode, tempID)) {
                                                                        // Moved by item id in a single call. Only when it
                                                                        // returns more than 0 are the row and one count
                                                                        // removed here.
                                                                        if ( duc.MoveToOtherList(listItem.id, tempID, true) > 0 ) {
                                                                            updateShoppingList = true;

                                                                            CommonClass.showSnackbarMessage(mainView, getString(R.string.NoticeListItemMoved), getString(R.string.button_ok), 0, CommonClass.MessageSeverity.Info);
                                                                            mItemsArticles.remove(position);
                                                                            allArticlesCount--;
                                                                            listView.invalidateViews();
                                                                        }
                                                                    } else {
                                                                        CommonClass.showSnackbarMessage(mainView,getString(R.string.NoticeListItemAlreadyExits),getString(R.string.button_ok),1, CommonClass.MessageSeverity.Warning);
                                                                    }
                                                                } else {
                                                                    CommonClass.showSnackbarMessage(mainView, getString(R.string.NoticeMaxListItemReached) + " (" + String.valueOf(200) + ")", getString(R.string.button_ok), 1, CommonClass.MessageSeverity.Warning);
                                                                }
                                                                duc.close();
                                                            } else {
                                                                CommonClass.showSnackbarMessage(mainView, getString(R.string.NoticeNoListSelected), getString(R.string.button_ok), 0, CommonClass.MessageSeverity.Info);
                                                            }
                                                        }
                                                    }).setNegativeButton(R.string.DialogCancel, new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int id) {
                                                        }
                                                    });
                                                    builder2.create().show();
                                                } else {
                                                    CommonClass.showSnackbarMessage(mainView, getString(R.string.NoticeNoShopingListMove), getString(R.string.button_ok), 0, CommonClass.MessageSeverity.Info);
                                                }
                                                break;
                                            case R.id.ShoppingListItemDelete:
                                                new AlertDialog.Builder(wrapper)
                                                        .setTitle(getString(R.string.DialogDeleteTitle))
                                                        .setMessage(getString(R.string.DialogDeleteListItem))
                                                        .setPositiveButton(getString(R.string.DialogDeleteConfirm), new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog, int whichButton) {

                                                                // The item is read again inside the confirm
                                                                // callback, by the same captured position.
                                                                final ShoppingListItemObject listItem = mItemsArticles.get(position);

                                                                DatabaseUserClass duc = new DatabaseUserClass(getApplicationContext());
                                                                // Deleted by item id, then removed from the rows and
                                                                // the title count without a rebuild.
                                                                duc.DeleteListItem(listItem.id);
                                                                duc.close();

                                                                updateShoppingList = true;

                                                                mItemsArticles.remove(position);
                                                                allArticlesCount--;
                                                                listView.invalidateViews();
                                                            }
                                                        })
                                                        .setNeutralButton(getString(R.string.DialogCancel), null)
                                                        .create()
                                                        .show();
                                                break;
                                        }
                                        return true;
                                    }
                                });

                                try {
                                    Field mFieldPopup = popupMenu.getClass().getDeclaredField("mPopup");
                                    mFieldPopup.setAccessible(true);
                                    MenuPopupHelper mPopup = (MenuPopupHelper) mFieldPopup.get(popupMenu);
                                    mPopup.setForceShowIcon(true);
                                } catch (Exception ex) {
                                    ex.getMessage();
                                }
                                popupMenu.show();
                            }
                        }
                    });
                }
            } catch (Exception ex) {
                CommonClass.LogFunction(CommonClass.LogLevelCustom.Error, ex.getStackTrace()[0].getMethodName(), ex.getMessage());
            }
            return row;
        }

        @Override
        public int getItemViewType(int position) {
            // Same reason as in the store adapter: the title row is never recycled into an article
            // row.
            return AdapterView.ITEM_VIEW_TYPE_IGNORE;
        }
    }

    /**
     * Sends the refresh request off the UI thread, stores the reply's articles in the database and
     * then, on the UI thread, rebuilds the list or shows a message. Whatever happens,
     * onPostExecute stops the refresh spinner in its finally block.
     */
    private class URLReceive extends AsyncTask<String, Void, Void> {

        /**
         * Written in doInBackground and read in onPostExecute; AsyncTask makes the background
         * writes visible there. It starts empty.
         */
        String resultResponse = "";

        public URLReceive() {
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(String... param) {
            // An empty first argument sends nothing. The reply stays empty, and onPostExecute then
            // reaches its last branch and shows the bad-server notice.
            if ( param[0].length() > 0) {

                String stringName = param[0];
                String stringValue = param[1];

                // sends data to server
                String[] itemsName = stringName.split("##");
                String[] itemsValue = stringValue.split("##");

                try {
                    BasicHttpParams httpParameters = new BasicHttpParams();
                    // Set the timeout in milliseconds until a connection is
                    // established.
                    int timeoutConnection = 90 * 1000; // 90 sec
                    HttpConnectionParams.setConnectionTimeout(httpParameters,
                            timeoutConnection);
                    // Set the default socket timeout (SO_TIMEOUT)
                    // in milliseconds which is the timeout for waiting for data.
                    int timeoutSocket = 90 * 1000; // 90 sec
                    HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

                    DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);

                    HttpPost httppost = new HttpPost(CommonClass.AppURL);

                    try {
                        // 2 is only the starting capacity; the loop adds one pair per name.
                        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                        for ( int i = 0; i < itemsName.length; i++ ) {
                            nameValuePairs.add(new BasicNameValuePair(itemsName[i], itemsValue[i]));
                        }
                        // The pairs are sent as a UTF-8 URL-encoded form body.
                        httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

                        HttpResponse response = httpclient.execute(httppost);

                        if ( response != null ) {
                            // gets status code
                            if (response.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_OK) {
                                this.resultResponse = EntityUtils.toString(response.getEntity(), "UTF-8");
                            } else {
                                resultResponse = "Server";
                            }
                        }
                        // Only a reply that starts with the marker counts as success. replace
                        // removes every occurrence of the marker, and what remains is parsed as
                        // JSON.
                        if ( this.resultResponse.indexOf("×OK") == 0 ) {
                            String jsonString = this.resultResponse.replace("×OK", "");
                            // A reply with nothing after the marker changes no data but still
                            // counts as success and triggers a rebuild.
                            if ( jsonString.trim().length() > 0 ) {
                                Gson gson = new Gson();
                                MultiJSON tempJSON = gson.fromJson(jsonString, MultiJSON.class);
                                DatabaseUserClass duc = new DatabaseUserClass(getApplicationContext());

                                boolean mapExists;
                                Map<String, String> tempMapExists = new HashMap<String, String>();
                                // Marks each article for AddMultiBulk: the first occurrence of a
                                // barcode gets 2 if it is already in the articles table and 1 if
                                // not, and later duplicates get 0. For barcodes [A, B, A] with
                                // only A stored, the marks are 2, 1 and 0.
                                for (MultiArticleJSON value : tempJSON.articles) {
                                    mapExists = tempMapExists.containsKey(value.barcode);
                                    if (!mapExists) {
                                        if (duc.IsInArticles(value.barcode)) {
                                            // updates
                                            value.updateType = 2;
                                        } else {
                                            // inserts
                                            value.updateType = 1;
                                        }
                                        tempMapExists.put(value.barcode, "");
                                    } else {
                                        value.updateType = 0;
                                    }
                                }

                                // - puts data into database
                                duc.AddMultiBulk(tempJSON.articles);

                                // updates shopping list datetime received data for list
                                duc.UpdateShoppingListDate(ShoppingListID, false);
                                duc.close();
                            }
                            // Reduced to the bare marker, so onPostExecute sees success without
                            // the JSON.
                            resultResponse = "×OK";
                        }
                    } catch (Exception e) {
                        // Failures in the request, the JSON parse or the database writes are all
                        // reported as "Server".
                        this.resultResponse = "Server";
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
                // On success the list is rebuilt with the current mode and store.
                if ( this.resultResponse.indexOf("×OK") == 0 ) {
                    // updates screen over cart activity
                    GetResultList(ShoppingListID, sorting, selectedStore);
                } else {
                    // else show error
                    if ( this.resultResponse.contains("Error") ) {
                        CommonClass.showSnackbarMessage(mainView, getString(R.string.NoticeDataRecieveFailed), getString(R.string.button_ok), 1, CommonClass.MessageSeverity.Error);
                    } else if ( this.resultResponse.contains("Version") ) {
                        CommonClass.showSnackbarMessage(getApplicationContext(), mainView, getString(R.string.NoticeOldVersion), getString(R.string.button_ok), Snackbar.LENGTH_SHORT, CommonClass.MessageSeverity.Warning);
                    } else if ( this.resultResponse.contains("Server") ) {
                        CommonClass.showSnackbarMessage(mainView, getString(R.string.NoticeBadServer), getString(R.string.button_ok), 1, CommonClass.MessageSeverity.Error);
                    } else if ( this.resultResponse.contains("Unauthorized") ) {
                        CommonClass.showSnackbarMessage(mainView, getString(R.string.NoticeUnauthorized), getString(R.string.button_ok), Snackbar.LENGTH_SHORT, CommonClass.MessageSeverity.Error);
                    } else if ( this.resultResponse.contains("Info") ) {
                        // For "Info" replies, the reply text with "Info" removed is shown as the
                        // message itself; nothing is shown if no text remains.
                        String mMessage = this.resultResponse.replace("Info","").trim();
                        if ( mMessage.length() > 0 ) {
                            CommonClass.showSnackbarMessage(mainView, mMessage, getString(R.string.button_ok), Snackbar.LENGTH_SHORT, CommonClass.MessageSeverity.Info);
                        }
                    } else if ( !(this.resultResponse.indexOf("×OK")==0) ) {
                        CommonClass.showSnackbarMessage(mainView, getString(R.string.NoticeBadServer), getString(R.string.button_ok), 1, CommonClass.MessageSeverity.Error);
                    }
                }
            } catch (Exception ex) {
                CommonClass.LogFunction(CommonClass.LogLevelCustom.Error, ex.getStackTrace()[0].getMethodName(), ex.getMessage());
            } finally {
                // Runs after success, after any error message and after an exception, so the
                // spinner stops every time.
                swipeLayout.setRefreshing(false);
            }
        }
    }

    /**
     * Orders store rows by store name without regard to case. Collections.sort is stable, so rows
     * of one store keep the order the database returned them in, and the header loops rely on
     * equal names being adjacent.
     */
    private class StoreComparator implements Comparator<ShoppingListItemStoreObject> {
        @Override
        public int compare(ShoppingListItemStoreObject left, ShoppingListItemStoreObject right) {
            return left.store_name.compareToIgnoreCase(right.store_name);
        }
    }
}
