/*
 * Shows one scanned article in a ten-page tabbed pager and lets the user submit a price, report
 * the article, rate and comment on it, add it to a shopping list, or rescale the shown prices.
 * Every server call follows the same path: a method builds a "##"-joined key string, a matching
 * value string and a checksum, then an AsyncTask splits them into form fields, posts them and
 * reports the outcome on the UI thread. URLReceive parses a successful article reply into
 * checkPrice and mirrors it into the local user database; the tab pages read that data through the
 * Get and Is methods, which fall back to defaults until it arrives. onCreate must run first,
 * because it sets the static globalBarcode and loads the store and discount maps that every
 * request and dialog uses. The ten Fragment fields are filled by getItem or onAttachFragment, and
 * the tab listener and dialogs cast them directly.
 */
package com.raldadex.ScanIt;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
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
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class ArticleView extends AppCompatActivity
{
    /**
     * Input field of the factor dialog; DialogChangeFactor assigns it each time it opens, and that
     * dialog's Send listener reads it back.
     */
    TextView changeFactorText;
    /**
     * The price dialog's views are reassigned on every DialogAddPrice call, and sendData reads
     * them without checks, so sendData only works after DialogAddPrice has built a dialog.
     */
    EditText priceSendProductNameText;
    TextView priceSendProductNameExampleText;
    EditText priceSendPriceText;
    EditText priceSendDiscountDateText;
    EditText priceSendProductStoreRecordText;
    EditText priceSendStoreNameText;
    Spinner priceSendDiscountSpinner;
    Spinner priceSendStoreSpinner;
    Button priceSendDeleteDateButton;
    /**
     * Report dialog views, assigned in DialogReport and read only by that dialog's Send listener.
     */
    Spinner reportTypeSpinner;
    TextView reportCommentText;

    /**
     * Each method that fills a spinner (LoadDiscounts, LoadStores, DialogAddToList, DialogReport)
     * replaces this with a new adapter, so it refers only to the most recently built list.
     */
    ArrayAdapter<String> dataAdapter;
    /**
     * Maps of discount id to display name, loaded in onCreate. sendData finds a discount id again
     * by exact name match against these values.
     */
    HashMap<Integer, String> dbDiscounts;
    /**
     * Store id to name, in the order GetAllStores returns, which depends on the showAllStores and
     * sortStoresByFrequency settings. LoadStores keeps this order and does not sort it, so the
     * spinner shows stores in the same sequence.
     */
    LinkedHashMap<Integer, String> dbStores;
    HashMap<Integer, String> dbCountries;
    /**
     * Set from the UPDATE_NAME intent extra. When true, onBackPressed sends the loaded article
     * name back to the caller.
     */
    Boolean updateNameInLocalDB = false;
    /**
     * Becomes true after the first URLReceive result has been handled, including an error result.
     * From then on receiveData(false) redraws the prices page without going to the network.
     */
    Boolean articleLoaded = false;
    /**
     * When true, DialogAddPrice preselects the store remembered under settingLastSelectedStore if
     * the caller passes no store.
     */
    Boolean isLastStoreEnabled = true;
    Boolean sortStoresByFrequency = false;
    Boolean showAllStores = false;
    /**
     * True while the discount date field is shown. Send then requires a non-empty date; both the
     * date picker and the clear button set it to true.
     */
    Boolean isDiscountDateVisible = false;
    /**
     * True when the prices page shows a fresh server reply or a redraw of an already loaded
     * article. receiveData resets it on each call.
     */
    Boolean isCurrentPrice = false;
    /**
     * Both values come from intent extras and go back unchanged in the result, so the caller can
     * tell which list row to rename.
     */
    int updateIndex = -1;
    int listType = -1;
    int currentFragmentIndex = 0;
    /**
     * Exclusive bounds for the factor dialog: 0 and 50 are both rejected, while 0.5 and 49.9 are
     * accepted.
     */
    double minFactor = 0;
    double maxFactor = 50;
    /**
     * Sent as the "module" field of every article request; it defaults to 1 when the intent does
     * not carry EAN_APP_MODULE.
     */
    int appModule = 1;
    /**
     * Comma-separated barcodes passed in by the caller. GetSeenRelatedBarcodes appends the current
     * barcode to it.
     */
    String seenBarcodes = "";
    /**
     * Sent as the "referrer" field and included in the article checksum. onCreate normalizes null
     * to "", because string concatenation would otherwise insert the text "null".
     */
    String referrer = "";

    /**
     * Preference key under which sendData saves the displayed label of the chosen store and
     * DialogAddPrice reads it back.
     */
    final String settingLastSelectedStore = "settingLastSelectedStore";
    /**
     * Static, so all instances of this activity share it. An onCreate with an EAN_CODE extra
     * overwrites it; an instance started without that extra keeps whatever barcode an earlier
     * instance set.
     */
    static String globalBarcode = "";
    final int statisticsIDDefault = 5;
    /**
     * Null until URLReceive parses a successful reply. It is written from the background thread
     * and read by the getters on the UI thread.
     */
    CheckPriceJSON checkPrice = null;
    /**
     * Root layout used as the anchor for every snackbar this activity shows, except validation
     * notices, which anchor on the button that was pressed.
     */
    View mainView;

    /**
     * Each holds the last instance attached for its position, whether getItem created it or the
     * pager restored it. The tab listener and the dialogs cast these directly, so each is null
     * until the pager has created that page.
     */
    Fragment fragmentPrice;
    Fragment fragmentPriceHistory;
    Fragment fragmentInfo;
    Fragment fragmentComment;
    Fragment fragmentIngredient;
    Fragment fragmentNutrient;
    Fragment fragmentAllergen;
    Fragment fragmentSymbol;
    Fragment fragmentAlert;
    Fragment fragmentRelated;

    //tabs
    final int tabPricesID = 0;
    /**
     * Each id is both a tab's index in the TabLayout and its page position in the pager. The order
     * of addTab calls in onCreate and the cases in getItem must keep this numbering, or getTabAt
     * and the tab listener will reach the wrong page.
     */
    final int tabPriceHistoryID = 1;
    final int tabInfoID = 2;
    final int tabCommentsID = 3;
    final int tabIngredientsID = 4;
    final int tabNutrientsID = 5;
    final int tabAllergensID = 6;
    final int tabSymbolsID = 7;
    final int tabAlertsID = 8;
    final int tabRelatedID = 9;

    @Override
    public void onBackPressed()
    {
        // Without this flag no result is set, so the caller receives the default canceled result.
        // The name is "" if no article data ever arrived.
        if (updateNameInLocalDB)
        {
            Intent returnIntent = new Intent();
            returnIntent.putExtra("UPDATE_INDEX", updateIndex);
            returnIntent.putExtra("UPDATE_TYPE", listType);
            returnIntent.putExtra("UPDATE_NAME", GetArticleName());
            setResult(Activity.RESULT_OK, returnIntent);
        }

        finish();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    /**
     * Keeps each page field on the page as it attaches. After the activity is recreated, the
     * pager gets back the pages it saved without calling getItem, so only this sets their fields.
     */
    @Override
    public void onAttachFragment(Fragment fragment)
    {
        super.onAttachFragment(fragment);

        if (fragment instanceof ArticleTabPrices)
        {
            fragmentPrice = fragment;
        }
        else if (fragment instanceof ArticleTabPriceHistory)
        {
            fragmentPriceHistory = fragment;
        }
        else if (fragment instanceof ArticleTabInfo)
        {
            fragmentInfo = fragment;
        }
        else if (fragment instanceof ArticleTabComments)
        {
            fragmentComment = fragment;
        }
        else if (fragment instanceof ArticleTabIngredients)
        {
            fragmentIngredient = fragment;
        }
        else if (fragment instanceof ArticleTabNutrients)
        {
            fragmentNutrient = fragment;
        }
        else if (fragment instanceof ArticleTabAllergens)
        {
            fragmentAllergen = fragment;
        }
        else if (fragment instanceof ArticleTabSymbols)
        {
            fragmentSymbol = fragment;
        }
        else if (fragment instanceof ArticleTabAlerts)
        {
            fragmentAlert = fragment;
        }
        else if (fragment instanceof ArticleTabRelated)
        {
            fragmentRelated = fragment;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.article_view);
        currentFragmentIndex = 0;

        mainView = findViewById(R.id.articleViewLayout);

        // The fullscreen window flag is applied only when the shared setting is on.
        if (CommonClass.isFullscreen)
        {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        Toolbar toolBar = (Toolbar) findViewById(R.id.toolbar_article);
        setSupportActionBar(toolBar);
        toolBar.setNavigationOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The toolbar's up arrow goes through onBackPressed, so both exits return the same
                // result to the caller.
                onBackPressed();
            }
        });

        final TabLayout tabLayout = (TabLayout) findViewById(R.id.article_tab_layout);
        // getTabAt is called right after each addTab with that tab's id constant, which works only
        // while tabs are added in id order.
        tabLayout.addTab(tabLayout.newTab().setText(R.string.ArticleTabPrices));
        tabLayout.getTabAt(tabPricesID).setIcon(R.drawable.fa_euro_gray);
        tabLayout.addTab(tabLayout.newTab().setText(R.string.ArticleTabPriceHistory));
        tabLayout.getTabAt(tabPriceHistoryID).setIcon(R.drawable.fa_line_chart_gray);
        tabLayout.addTab(tabLayout.newTab().setText(R.string.ArticleTabInfo));
        tabLayout.getTabAt(tabInfoID).setIcon(R.drawable.fa_info_circle_gray);
        tabLayout.addTab(tabLayout.newTab().setText(R.string.ArticleTabComments));
        tabLayout.getTabAt(tabCommentsID).setIcon(R.drawable.fa_comments_o_gray);
        tabLayout.addTab(tabLayout.newTab().setText(R.string.ArticleTabIngredients));
        tabLayout.getTabAt(tabIngredientsID).setIcon(R.drawable.fa_cutlery_gray);
        tabLayout.addTab(tabLayout.newTab().setText(R.string.ArticleTabNutrition));
        tabLayout.getTabAt(tabNutrientsID).setIcon(R.drawable.fa_heartbeat_gray);
        tabLayout.addTab(tabLayout.newTab().setText(R.string.ArticleTabAllergens));
        tabLayout.getTabAt(tabAllergensID).setIcon(R.drawable.fa_exclamation_circle_gray);
        tabLayout.addTab(tabLayout.newTab().setText(R.string.ArticleTabSymbols));
        tabLayout.getTabAt(tabSymbolsID).setIcon(R.drawable.fa_tags_gray);
        tabLayout.addTab(tabLayout.newTab().setText(R.string.ArticleTabAlerts));
        tabLayout.getTabAt(tabAlertsID).setIcon(R.drawable.fa_exclamation_triangle_gray);
        tabLayout.addTab(tabLayout.newTab().setText(R.string.ArticleTabRelated));
        tabLayout.getTabAt(tabRelatedID).setIcon(R.drawable.fa_connectdevelop_gray);

        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        // Ten tabs do not fit across a phone screen, so the strip scrolls; GRAVITY_FILL takes
        // effect only when all tabs fit.
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);

        final ViewPager viewPager = (ViewPager) findViewById(R.id.article_pager);
        // The page count comes from the tab count (ten), so tabs and pages map one to one and
        // getItem never receives a position outside 0 to 9.
        final ArticleViewAdapter adapter = new ArticleViewAdapter(getSupportFragmentManager(), tabLayout.getTabCount());
        viewPager.setAdapter(adapter);
        // Swiping a page selects the matching tab, which fires onTabSelected below. A tab can
        // therefore be loaded by a swipe as well as by a tap.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener()
        {
            @Override
            public void onTabSelected(TabLayout.Tab tab)
            {
                // The pager moves first, then the newly selected page is asked to reload its
                // content. This happens on every selection, so data that arrived after the first
                // visit is shown again.
                viewPager.setCurrentItem(tab.getPosition());

                // The prices page is skipped here; receiveData and URLReceive drive its loading
                // instead.
                if (tab.getPosition() != tabPricesID)
                {
                    if(tab.getPosition() == tabAllergensID)
                    {
                        ((ArticleTabAllergens)fragmentAllergen).ListViewLoad();
                    }
                    else if(tab.getPosition() == tabIngredientsID)
                    {
                        ((ArticleTabIngredients)fragmentIngredient).ListViewLoad();
                    }
                    else if(tab.getPosition() == tabNutrientsID)
                    {
                        ((ArticleTabNutrients)fragmentNutrient).ListViewLoad();
                    }
                    else if(tab.getPosition() == tabInfoID)
                    {
                        ((ArticleTabInfo)fragmentInfo).ViewLoad();
                    }
                    else if(tab.getPosition() == tabCommentsID)
                    {
                        ((ArticleTabComments)fragmentComment).ListViewLoad();
                    }
                    else if(tab.getPosition() == tabSymbolsID)
                    {
                        ((ArticleTabSymbols)fragmentSymbol).ListViewLoad();
                    }
                    else if(tab.getPosition() == tabRelatedID)
                    {
                        ((ArticleTabRelated)fragmentRelated).ListViewLoad();
                    }
                    else if(tab.getPosition() == tabPriceHistoryID)
                    {
                        ((ArticleTabPriceHistory)fragmentPriceHistory).ListViewLoad();
                    }
                    else if(tab.getPosition() == tabAlertsID)
                    {
                        ((ArticleTabAlerts)fragmentAlert).ListViewLoad();
                    }
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab)
            {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab)
            {
            }
        });

        //load settings
        isLastStoreEnabled = CommonClass.settings.getBoolean("cbLastStore", true);
        sortStoresByFrequency = CommonClass.settings.getBoolean("cbSortStoresFreq", false);
        showAllStores = CommonClass.settings.getBoolean("cbAllStores", false);

        if (dbStores != null)
        {
            dbStores.clear();
        }

        if (dbDiscounts != null)
        {
            dbDiscounts.clear();
        }

        if (dbCountries != null)
        {
            dbCountries.clear();
        }

        // Lookup maps are loaded once per activity and the database is closed right after. Only
        // sendData reloads dbStores, after it inserts a newly typed store.
        DatabaseSystemClass dbSystem = new DatabaseSystemClass(getApplicationContext());
        dbStores = dbSystem.GetAllStores(showAllStores, sortStoresByFrequency);
        dbDiscounts = dbSystem.GetAllDiscounts();
        dbCountries = dbSystem.GetAllCountries();
        dbSystem.close();

        // Defaults are reset before the extras are read, so an intent without EAN_CODE leaves
        // referrer empty and the module at 1.
        referrer = "";
        appModule = 1;

        //read intent extras
        if (getIntent().hasExtra("EAN_CODE"))
        {
            String barcode = getIntent().getStringExtra("EAN_CODE");
            // May be null when the caller passes no seen list; GetSeenRelatedBarcodes handles
            // that.
            seenBarcodes = getIntent().getStringExtra("EAN_CODE_SEEN");
            referrer = getIntent().getStringExtra("EAN_CODE_REFERRER");
            if(referrer == null)
            {
                referrer = "";
            }
            appModule = getIntent().getIntExtra("EAN_APP_MODULE", 1);

            // Strips leading zeros but keeps at least one digit, because (?!$) stops the match
            // from eating the whole string: "000123" becomes "123" and "0000" becomes "0".
            String strippedBarcode = barcode.replaceFirst("^0+(?!$)", "");
            // The three update extras default to false and -1, so a caller that does not supply
            // them gets no result from onBackPressed.
            updateNameInLocalDB = getIntent().getBooleanExtra("UPDATE_NAME", false);
            listType = getIntent().getIntExtra("UPDATE_TYPE", -1);
            updateIndex = getIntent().getIntExtra("UPDATE_INDEX", -1);

            // Every request and dialog in this activity reads the barcode from here, not from the
            // intent.
            globalBarcode = strippedBarcode;
        }
    }

    /**
     * True after a fresh server reply or a redraw of a loaded article; receiveData sets it to
     * false before each load.
     */
    public Boolean IsCurrent()
    {
        return isCurrentPrice;
    }

    /**
     * Any bio value above zero counts as organic, so for example 2 gives true, while 0 or missing
     * data gives false.
     */
    public Boolean IsArticleBio()
    {
        Boolean result = false;

        if (checkPrice != null)
        {
            if(checkPrice.bio > 0)
            {
                result = true;
            }
        }

        return result;
    }

    public Boolean IsSloveneOrigin()
    {
        Boolean result = false;

        if (checkPrice != null)
        {
            result = checkPrice.isSloveneOrigin;
        }

        return result;
    }

    /**
     * Unlike the other flags, this defaults to true, so before data arrives the article is treated
     * as unknown.
     */
    public Boolean IsUnknownArticle()
    {
        Boolean result = true;

        if (checkPrice != null)
        {
            result = checkPrice.isUnknownArticle;
        }

        return result;
    }

    public Boolean IsForceRefresh()
    {
        Boolean result = false;

        if (checkPrice != null)
        {
            result = checkPrice.isForceRefresh;
        }

        return result;
    }

    public Boolean IsVerified()
    {
        Boolean result = false;

        if (checkPrice != null)
        {
            result = checkPrice.isVerified;
        }

        return result;
    }

    public Boolean IsUserIgnored()
    {
        Boolean result = false;

        if (checkPrice != null)
        {
            result = checkPrice.isUserIgnored;
        }

        return result;
    }

    public Boolean IsVariableNutrition()
    {
        Boolean result = false;

        if (checkPrice != null)
        {
            result = checkPrice.variableNutrition;
        }

        return result;
    }

    /**
     * With seen "111,222" and barcode "333" the result is "111,222,333". With null it is just
     * "333". With an empty seen string it is ",333".
     */
    public String GetSeenRelatedBarcodes()
    {
        String result = globalBarcode;

        if (seenBarcodes != null)
        {
            result = seenBarcodes + "," + globalBarcode;
        }

        return result;
    }

    public String GetGlobalBarcode()
    {
        return globalBarcode;
    }

    /**
     * The barcode as the server returned it, as opposed to globalBarcode, which is the stripped
     * form from the intent; "" before data arrives.
     */
    public String GetArticleBarcode()
    {
        String result = "";

        if (checkPrice != null)
        {
            result = checkPrice.barcode;
        }

        return result;
    }

    public String GetArticleName()
    {
        String result = "";

        if (checkPrice != null)
        {
            result = checkPrice.name;
        }

        return result;
    }

    /**
     * Copies the descriptive fields into a new object, so reassigning its fields leaves checkPrice
     * untouched, though any objects they refer to are shared. Returns null until data has loaded.
     */
    public ProductDerivativeJSON GetArticleInfo()
    {
        ProductDerivativeJSON result = null;

        if (checkPrice != null)
        {
            result = new ProductDerivativeJSON();
            result.multipleProducts = checkPrice.multipleProducts;
            result.bio = checkPrice.bio;
            result.barcode = checkPrice.barcode;
            result.name = checkPrice.name;
            result.amountsText = checkPrice.amountsText;
            result.receiptText = checkPrice.receiptText;
            result.brandName = checkPrice.brandName;
            result.originalProducer = checkPrice.originalProducer;
            result.origin = checkPrice.origin;
            result.originKey = checkPrice.originKey;
            result.manufactured = checkPrice.manufactured;
            result.manufacturedKey = checkPrice.manufacturedKey;
            result.imported = checkPrice.imported;
            result.importedKey = checkPrice.importedKey;
            result.pao = checkPrice.pao;
            result.description = checkPrice.description;
            result.instructions = checkPrice.instructions;
            result.other = checkPrice.other;
            result.taste = checkPrice.taste;
            result.smell = checkPrice.smell;
            result.color = checkPrice.color;
            result.skinType = checkPrice.skinType;
            result.hairType = checkPrice.hairType;
            result.wineArea = checkPrice.wineArea;
            result.alcoholContent = checkPrice.alcoholContent;
        }

        return result;
    }

    /**
     * Like the other list getters, this returns null both before loading and when the server list
     * is missing or empty, so callers need only a null test. The list returned is the one held in
     * checkPrice, not a copy.
     */
    public List<PriceHistoryJSON> GetArticlePriceHistory()
    {
        List<PriceHistoryJSON> result = null;

        if (checkPrice != null)
        {
            if (checkPrice.priceHistory != null)
            {
                if(!checkPrice.priceHistory.isEmpty())
                {
                    result = checkPrice.priceHistory;
                }
            }
        }

        return result;
    }

    /**
     * Returns null before loading or when the allergen list is missing or empty; otherwise returns
     * the list inside checkPrice itself.
     */
    public List<SymbolJSON> GetArticleAllergens()
    {
        List<SymbolJSON> result = null;

        if (checkPrice != null)
        {
            if (checkPrice.allergens != null)
            {
                if(!checkPrice.allergens.isEmpty())
                {
                    result = checkPrice.allergens;
                }
            }
        }

        return result;
    }

    /**
     * Returns the raw ingredients text as received; "" only while checkPrice is null.
     */
    public String GetArticleIngredientsText()
    {
        String result = "";

        if (checkPrice != null)
        {
            result = checkPrice.ingredientText;
        }

        return result;
    }

    /**
     * Returns null when there is no ingredient list or it is empty, so the ingredients page can
     * handle both cases the same way.
     */
    public List<AdditiveChemicalJSON> GetArticleIngredients()
    {
        List<AdditiveChemicalJSON> result = null;

        if (checkPrice != null)
        {
            if (checkPrice.ingredients != null)
            {
                if(!checkPrice.ingredients.isEmpty())
                {
                    result = checkPrice.ingredients;
                }
            }
        }

        return result;
    }

    /**
     * Nutrition rows as received, or null before loading or when there are none.
     */
    public List<NutritionJSON> GetArticleNutrition()
    {
        List<NutritionJSON> result = null;

        if (checkPrice != null)
        {
            if (checkPrice.nutrition != null)
            {
                if(!checkPrice.nutrition.isEmpty())
                {
                    result = checkPrice.nutrition;
                }
            }
        }

        return result;
    }

    /**
     * Alerts list held by checkPrice, or null when absent or empty.
     */
    public List<AlertJSON> GetArticleAlerts()
    {
        List<AlertJSON> result = null;

        if (checkPrice != null)
        {
            if (checkPrice.alerts != null)
            {
                if(!checkPrice.alerts.isEmpty())
                {
                    result = checkPrice.alerts;
                }
            }
        }

        return result;
    }

    /**
     * Symbols list held by checkPrice, or null when absent or empty.
     */
    public List<SymbolJSON> GetArticleSymbols()
    {
        List<SymbolJSON> result = null;

        if (checkPrice != null)
        {
            if(checkPrice.symbols != null)
            {
                if(!checkPrice.symbols.isEmpty())
                {
                    result = checkPrice.symbols;
                }
            }
        }

        return result;
    }

    /**
     * Other users' comments from the reply, or null when absent or empty. The user's own comment
     * is held separately in checkPrice.myComment.
     */
    public List<CommentJSON> GetArticleComments()
    {
        List<CommentJSON> result = null;

        if (checkPrice != null)
        {
            if (checkPrice.userComments != null)
            {
                if(!checkPrice.userComments.isEmpty())
                {
                    result = checkPrice.userComments;
                }
            }
        }

        return result;
    }

    /**
     * Related articles from the reply, or null when absent or empty.
     */
    public List<RelationJSON> GetArticleRelations()
    {
        List<RelationJSON> result = null;

        if (checkPrice != null)
        {
            if (checkPrice.relatedArticles != null)
            {
                if(!checkPrice.relatedArticles.isEmpty())
                {
                    result = checkPrice.relatedArticles;
                }
            }
        }

        return result;
    }

    /**
     * Public wrapper so other code can show a message anchored on this activity's root view with
     * the standard OK action.
     */
    public void ShowSnackBarMessage(String message, int toastTime, CommonClass.MessageSeverity type)
    {
        CommonClass.showSnackbarMessage(mainView, message, getString(R.string.button_ok), toastTime, type);
    }

    /**
     * Builds the discount spinner: names sorted case-insensitively, then the "no discount" label
     * put at position 0. The discount listener treats position 0 as no discount, so that label
     * must stay first.
     */
    private void LoadDiscounts(String defaultItem)
    {
        try
        {
            List<String> list = new ArrayList<String>();
            for (String value : dbDiscounts.values())
            {
                list.add(value);
            }

            Collections.sort(list, String.CASE_INSENSITIVE_ORDER);
            list.add(0, getString(R.string.SendDialogSelectNoDiscount));

            dataAdapter = new ArrayAdapter<String>(this, R.layout.custom_spinner_left, list);
            dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            priceSendDiscountSpinner.setAdapter(dataAdapter);

            // The default is matched by exact display name. A null name, which happens when the
            // discount id is not in dbDiscounts, leaves the spinner on the no-discount entry.
            if (defaultItem != null && defaultItem.length() > 0)
            {
                int spinnerPosition = dataAdapter.getPosition(defaultItem);
                priceSendDiscountSpinner.setSelection(spinnerPosition);
            }

            priceSendDiscountSpinner.setSelected(false);
        }
        catch (Exception ex)
        {
            CommonClass.LogFunction(CommonClass.LogLevelCustom.Error, ex.getStackTrace()[0].getMethodName(), ex.getMessage());
        }
    }

    /**
     * Positions 0 and 1 are fixed: the "select store" placeholder and the "unknown store" entry.
     * sendData, the store listener and the Send check all rely on these two positions, so real
     * stores always start at position 2.
     */
    private void LoadStores(String defaultItem)
    {
        try
        {
            List<String> list = new ArrayList<String>();
            list.add(0, getString(R.string.SendDialogSelectStore));
            list.add(1, getString(R.string.SendDialogSelectUnknownStore));

            // Store names keep dbStores' order, so the frequency sorting chosen in settings shows
            // up in the spinner unchanged.
            for (String value : dbStores.values())
            {
                list.add(value);
            }

            dataAdapter = new ArrayAdapter<String>(this, R.layout.custom_spinner_left, list);
            dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            priceSendStoreSpinner.setAdapter(dataAdapter);

            // The default is matched by exact name, so a remembered label such as the
            // unknown-store entry reselects position 1.
            if (defaultItem != null && defaultItem.length() > 0)
            {
                int spinnerPosition = dataAdapter.getPosition(defaultItem);
                priceSendStoreSpinner.setSelection(spinnerPosition);
            }

            priceSendStoreSpinner.setSelected(false);
        }
        catch (Exception ex)
        {
            CommonClass.LogFunction(CommonClass.LogLevelCustom.Error, ex.getStackTrace()[0].getMethodName(), ex.getMessage());
        }
    }

    /**
     * Loads the current article. With forceNetwork false and data already loaded it only redraws
     * the prices page. Otherwise it posts a request when the network is allowed, or falls back to
     * local data. The reply is handled in URLReceive.
     */
    public void receiveData(boolean forceNetwork)
    {
        try
        {
            isCurrentPrice = false;

            // An empty barcode means no article was passed in, so nothing is loaded and the prices
            // page stays as it is.
            if (globalBarcode.length() > 0)
            {
                // The second argument to ListViewLoad is false here and true in the offline
                // branch, matching the dataError flag URLReceive passes after a failed reply.
                if (!forceNetwork && articleLoaded)
                {
                    isCurrentPrice = true;
                    ((ArticleTabPrices)fragmentPrice).ListViewLoad(globalBarcode, false);
                }
                else
                {
                    // A request is sent only when a network is up and the current connection type
                    // does not exceed the allowed transfer setting; otherwise the offline branch
                    // runs.
                    if (CommonClass.isNetworkAvailable(getApplicationContext()) && (CommonClass.networkTransferSetting >= CommonClass.NetworkConnectionType(getApplicationContext())))
                    {
                        //hashString feeds the checksum, keyString and valueString hold the POST fields
                        String hashString = "";
                        String keyString = "";
                        String valueString = "";

                        // The first key is the action name, and it pairs with the barcode value.
                        // For example, keys "check##version##referrer" line up with values
                        // "123##1##" plus the referrer, and the two strings are split in step in
                        // URLReceive.
                        hashString = globalBarcode + "1";
                        keyString = "check" + "##" + "version";
                        valueString = globalBarcode + "##1";

                        // An empty referrer leaves an empty middle value ("1####...").
                        // String.split keeps empty strings in the middle, so the pairs stay
                        // aligned.
                        hashString += referrer;
                        keyString += "##" + "referrer";
                        valueString += "##" + referrer;

                        hashString += CommonClass.deviceSerialNumber;
                        keyString += "##" + "sn";
                        valueString += "##" + CommonClass.deviceSerialNumber;

                        hashString += CommonClass.deviceWiFiBSSID;
                        keyString += "##" + "b";
                        valueString += "##" + CommonClass.deviceWiFiBSSID;

                        // The hash input is each value joined in field order, with the seed passed
                        // separately. Changing the order or content of any appended part changes
                        // the checksum.
                        String shaKey = CommonClass.sha1(hashString, CommonClass.PriceCheckSeed);
                        // Takes four two-character slices of the digest, at offsets 13, 5, 19 and
                        // 31, which gives an eight-character code.
                        String checksum = shaKey.substring(13, 15) + shaKey.substring(5, 7) + shaKey.substring(19, 21) + shaKey.substring(31, 33);

                        keyString += "##" + "c";
                        valueString += "##" + checksum;

                        // Fields added after "c" (prices, stat, auth and module) are not part of
                        // hashString, so the checksum does not cover them.
                        if (CommonClass.settings.getBoolean("cbAllPrices", false))
                        {
                            keyString += "##" + "prices";
                            valueString += "##1";
                        }

                        // The statistics id and auth token are sent only when present; an empty
                        // setting adds no key, so the key and value counts stay equal.
                        String statisticsID = CommonClass.settings.getString("txtStatistics", "");
                        if (statisticsID.length() > 0)
                        {
                            keyString += "##" + "stat";
                            valueString += "##" + statisticsID;
                        }

                        String authToken = CommonClass.settingsUserCustom.getString("settingsUserAuthToken", "");
                        if (authToken.length() > 0)
                        {
                            keyString += "##" + "auth";
                            valueString += "##" + authToken;
                        }

                        keyString += "##" + "module";
                        valueString += "##" + appModule;

                        // Returns at once; the reply is parsed on a background thread, and the
                        // prices page is loaded in onPostExecute.
                        new URLReceive().execute(keyString, valueString);
                    }
                    else
                    {
                        // Offline warnings tell apart no network at all from a network that the
                        // transfer setting does not allow.
                        if (CommonClass.isOfflineWarningOn)
                        {
                            if (!CommonClass.isNetworkAvailable(getApplicationContext()))
                            {
                                CommonClass.showSnackbarMessage(mainView, getString(R.string.NoticeNoInternetConnection), getString(R.string.button_ok), Toast.LENGTH_LONG, CommonClass.MessageSeverity.Warning);
                            }
                            else
                            {
                                CommonClass.showSnackbarMessage(mainView, getString(R.string.NoticeDataConnectionNotEnabled), getString(R.string.button_ok), Toast.LENGTH_LONG, CommonClass.MessageSeverity.Warning);
                            }
                        }

                        ((ArticleTabPrices)fragmentPrice).ListViewLoad(globalBarcode, true);
                    }
                }
            }
        }
        catch (Exception ex)
        {
            CommonClass.LogFunction(CommonClass.LogLevelCustom.Error, ex.getStackTrace()[0].getMethodName(), ex.getMessage());
        }
    }

    /**
     * Sends a problem report for the barcode. When offline it only warns; the report is not stored
     * for later the way sendData stores a price.
     */
    public void sendReport(final Dialog dialog, String barcode, String text, long id)
    {
        try
        {
            if (CommonClass.isNetworkAvailable(getApplicationContext()) && (CommonClass.networkTransferSetting >= CommonClass.NetworkConnectionType(getApplicationContext())))
            {
                //hashString feeds the checksum, keyString and valueString hold the POST fields
                String hashString = "";
                String keyString = "";
                String valueString = "";

                // Same layout as the other requests: an action key paired with the barcode, then
                // version, text and type.
                hashString = barcode + "1";
                keyString = "report" + "##" + "version";
                valueString = barcode + "##1";

                // The hash takes the text as typed, while the posted value has each "#" replaced
                // by a NUL character. URLReportSend turns NUL back into "#", so the posted text
                // matches the hashed text.
                hashString += text;
                keyString += "##" + "text";
                // Escaping "#" stops a "##" in user text from splitting into extra fields, which
                // would push every later key out of line with its value.
                valueString += "##" + text.replace("#", "\0");

                // The report type is the spinner item id chosen in DialogReport, or 5 when the
                // statistics rule applies there.
                hashString += String.valueOf(id);
                keyString += "##" + "type";
                valueString += "##" + String.valueOf(id);

                hashString += CommonClass.deviceSerialNumber;
                keyString += "##" + "sn";
                valueString += "##" + CommonClass.deviceSerialNumber;

                hashString += CommonClass.deviceWiFiBSSID;
                keyString += "##" + "b";
                valueString += "##" + CommonClass.deviceWiFiBSSID;

                String shaKey = CommonClass.sha1(hashString, CommonClass.ReportSeed);
                // Uses offsets 23, 7, 0 and 17 with the report seed; sendData and sendComment use
                // the same offsets with their own seeds.
                String checksum = shaKey.substring(23, 25) + shaKey.substring(7, 9) + shaKey.substring(0, 2) + shaKey.substring(17, 19);

                keyString += "##" + "c";
                valueString += "##" + checksum;

                String statisticsID = CommonClass.settings.getString("txtStatistics", "");
                if (statisticsID.length() > 0)
                {
                    keyString += "##" + "stat";
                    valueString += "##" + statisticsID;
                }

                String authToken = CommonClass.settingsUserCustom.getString("settingsUserAuthToken", "");
                if (authToken.length() > 0)
                {
                    keyString += "##" + "auth";
                    valueString += "##" + authToken;
                }

                new URLReportSend().execute(keyString, valueString);

                // This notice appears as soon as the task starts; URLReportSend shows the final
                // outcome later.
                CommonClass.showSnackbarMessage(mainView, getString(R.string.NoticeSendingData), getString(R.string.button_ok), Toast.LENGTH_SHORT, CommonClass.MessageSeverity.Info);
            }
            else
            {
                if (CommonClass.isOfflineWarningOn)
                {
                    if (!CommonClass.isNetworkAvailable(getApplicationContext()))
                    {
                        CommonClass.showSnackbarMessage(mainView, getString(R.string.NoticeNoInternetConnection), getString(R.string.button_ok), Toast.LENGTH_LONG, CommonClass.MessageSeverity.Warning);
                    }
                    else
                    {
                        CommonClass.showSnackbarMessage(mainView, getString(R.string.NoticeDataConnectionNotEnabled), getString(R.string.button_ok), Toast.LENGTH_LONG, CommonClass.MessageSeverity.Warning);
                    }
                }
            }

            // The dialog closes whether the report went out or the offline warning was shown. An
            // exception thrown earlier leaves it open.
            dialog.dismiss();
        }
        catch (Exception ex)
        {
            CommonClass.LogFunction(CommonClass.LogLevelCustom.Error, ex.getStackTrace()[0].getMethodName(), ex.getMessage());
        }
    }

    /**
     * Saves a price locally and submits it. The steps are: check the network, read the dialog
     * fields, resolve store and discount ids, remember the store, build the fields and checksum,
     * update the article and price tables, then post, or store the entry in sent history when
     * offline.
     */
    public void sendData(DialogInterface dialog, String barcode, String price, String nameOfArticle, Boolean isUnknownArticle)
    {
        try
        {
            Boolean send = true;

            // Going offline does not stop the method; the local save below still happens, and send
            // only decides between posting and storing the history row now.
            if (!CommonClass.isNetworkAvailable(getApplicationContext()) || (CommonClass.networkTransferSetting < CommonClass.NetworkConnectionType(getApplicationContext())))
            {
                send = false;

                if (CommonClass.isOfflineWarningOn)
                {
                    if (!CommonClass.isNetworkAvailable(getApplicationContext()))
                    {
                        CommonClass.showSnackbarMessage(mainView, getString(R.string.NoticeNoInternetConnection), getString(R.string.button_ok), Toast.LENGTH_LONG, CommonClass.MessageSeverity.Warning);
                    }
                    else
                    {
                        CommonClass.showSnackbarMessage(mainView, getString(R.string.NoticeDataConnectionNotEnabled), getString(R.string.button_ok), Toast.LENGTH_LONG, CommonClass.MessageSeverity.Warning);
                    }
                }
            }

            String storeName = priceSendStoreSpinner.getSelectedItem().toString();
            String productName = priceSendProductNameText.getText().toString();
            String sentStoreName = "";
            // The typed store name counts only while its field is visible, which happens when the
            // unknown-store entry at position 1 is selected.
            if (priceSendStoreNameText != null && priceSendStoreNameText.getVisibility() == View.VISIBLE)
            {
                sentStoreName = priceSendStoreNameText.getText().toString();
            }

            String discountType = priceSendDiscountSpinner.getSelectedItem().toString();
            String discountDate = "";
            // A chosen date is stored as the end of that day, for example "YYYY-MM-DD" becomes
            // "YYYY-MM-DD 23:59:59". With no discount the field is hidden and the date stays "".
            if (priceSendDiscountDateText != null && priceSendDiscountDateText.getVisibility() == View.VISIBLE)
            {
                discountDate = priceSendDiscountDateText.getText().toString();
                if (discountDate.length() > 0)
                {
                    discountDate = discountDate + " 23:59:59";
                }
            }

            String productStoreRecord = priceSendProductStoreRecordText.getText().toString();

            int storeID = -1;
            int discountID = -1;

            // Unknown store: an existing store with the typed name reuses its id. A new name is
            // inserted under the id from GetMaxIDStore and the store map is reloaded, but storeID
            // stays -1, so the request sends store 0 together with the typed store_name.
            if (priceSendStoreSpinner.getSelectedItemPosition() == 1)
            {
                //look up the store or insert it into local database with next free id
                DatabaseSystemClass dbSystem = new DatabaseSystemClass(getApplicationContext());

                int storeExists = dbSystem.StoreExists(sentStoreName);
                if (storeExists > 0)
                {
                    storeID = storeExists;
                }
                else
                {
                    int nextFreeID = dbSystem.GetMaxIDStore();
                    dbSystem.AddStore(nextFreeID, sentStoreName, "", 0, 1);

                    dbStores.clear();
                    dbStores = dbSystem.GetAllStores(showAllStores, sortStoresByFrequency);
                }

                dbSystem.close();
            }
            else if (priceSendStoreSpinner.getSelectedItemPosition() > 1)
            {
                sentStoreName = "";
                for (Map.Entry<Integer, String> entry : dbStores.entrySet())
                {
                    if (entry.getValue().compareTo(storeName) == 0)
                    {
                        storeID = entry.getKey();
                        if (storeID >= 10000)
                        {
                            sentStoreName = entry.getValue();
                        }
                        break;
                    }
                }
            }

            // Discounts are matched by name. The "no discount" label is not in the map, so it
            // leaves -1, which the next check turns into 0.
            for (Map.Entry<Integer, String> entry : dbDiscounts.entrySet())
            {
                if (entry.getValue().compareTo(discountType) == 0)
                {
                    discountID = entry.getKey();
                    break;
                }
            }

            if (discountID == -1)
            {
                discountID = 0;
            }

            // The displayed label is saved, not the id, so LoadStores can later reselect it by
            // name. That includes the unknown-store entry.
            SharedPreferences.Editor editor = CommonClass.settingsUserCustom.edit();
            editor.putString(settingLastSelectedStore, storeName);
            editor.commit();

            //hashString feeds the checksum, keyString and valueString hold the POST fields
            String hashString = "";
            String keyString = "";
            String valueString = "";

            // Field order for send: the action key with the barcode, then version, price, store,
            // country, discount, date, note, receipt, store_name and current_date, followed by sn,
            // b, c and the optional stat and auth.
            hashString = barcode + "1";
            hashString += price;
            keyString = "send";
            keyString += "##" + "version";
            keyString += "##" + "price";
            valueString = barcode + "##1";
            valueString += "##" + price;

            // Ids outside the local range (-1, or 10000 and above) are sent as 0, and the store is
            // then identified by store_name.
            if (storeID != -1 && storeID < 10000)
            {
                hashString += String.valueOf(storeID);
                keyString += "##" + "store";
                valueString += "##" + String.valueOf(storeID);
            }
            else
            {
                hashString += "0";
                keyString += "##" + "store";
                valueString += "##0";
            }

            // The same fixed country id goes into the request, the history row and the local price
            // row.
            int countryID = 204;
            hashString += String.valueOf(countryID);
            keyString += "##" + "country";
            valueString += "##" + String.valueOf(countryID);

            if (discountID != -1)
            {
                hashString += String.valueOf(discountID);
                keyString += "##" + "discount";
                valueString += "##" + String.valueOf(discountID);
            }
            else
            {
                hashString += "0";
                keyString += "##" + "discount";
                valueString += "##0";
            }

            // An empty optional field is sent as "0" rather than "", so every key has a non-empty
            // value and the hash input has a part for each field.
            if (discountDate.length() > 0)
            {
                hashString += discountDate;
                keyString += "##" + "discount_date_validity";
                valueString += "##" + discountDate;
            }
            else
            {
                hashString += "0";
                keyString += "##" + "discount_date_validity";
                valueString += "##0";
            }

            // The note carries the name typed for an unknown article; its "#" characters are
            // escaped as in the other text fields.
            if (productName.length() > 0)
            {
                hashString += productName;
                keyString += "##" + "note";
                valueString += "##" + productName.replace("#", "\0");
            }
            else
            {
                hashString += "0";
                keyString += "##" + "note";
                valueString += "##0";
            }

            if (productStoreRecord.length() > 0)
            {
                hashString += productStoreRecord;
                keyString += "##" + "receipt";
                valueString += "##" + productStoreRecord.replace("#", "\0");
            }
            else
            {
                hashString += "0";
                keyString += "##" + "receipt";
                valueString += "##0";
            }

            if (sentStoreName.length() > 0)
            {
                hashString += sentStoreName;
                keyString += "##" + "store_name";
                valueString += "##" + sentStoreName.replace("#", "\0");
            }
            else
            {
                hashString += "0";
                keyString += "##" + "store_name";
                valueString += "##0";
            }

            // current_date is always sent as "0", in the hash as well as in the fields.
            hashString += "0";
            keyString += "##" + "current_date";
            valueString += "##0";

            hashString += CommonClass.deviceSerialNumber;
            keyString += "##" + "sn";
            valueString += "##" + CommonClass.deviceSerialNumber;

            hashString += CommonClass.deviceWiFiBSSID;
            keyString += "##" + "b";
            valueString += "##" + CommonClass.deviceWiFiBSSID;

            String shaKey = CommonClass.sha1(hashString, CommonClass.SendPriceSeed);
            String checksum = shaKey.substring(23, 25) + shaKey.substring(7, 9) + shaKey.substring(0, 2) + shaKey.substring(17, 19);

            keyString += "##" + "c";
            valueString += "##" + checksum;

            String statisticsID = CommonClass.settings.getString("txtStatistics", "");
            if (statisticsID.length() > 0)
            {
                keyString += "##" + "stat";
                valueString += "##" + statisticsID;
            }

            String authToken = CommonClass.settingsUserCustom.getString("settingsUserAuthToken", "");
            if (authToken.length() > 0)
            {
                keyString += "##" + "auth";
                valueString += "##" + authToken;
            }

            //add article first
            DatabaseUserClass dbUser = new DatabaseUserClass(getApplicationContext());
            // globalBarcode is the same value the dialog passed in as barcode.
            String barcodeTemp = globalBarcode;
            // For an unknown article the typed name is stored with flag 1; otherwise the name
            // passed in from the loaded data is stored with flag 0. Existing rows are updated, and
            // new barcodes are added.
            if (dbUser.IsInArticles(barcodeTemp))
            {
                if (isUnknownArticle)
                {
                    dbUser.UpdateArticle(barcodeTemp, productName, 1);
                }
                else
                {
                    dbUser.UpdateArticle(barcodeTemp, nameOfArticle, 0);
                }
            }
            else
            {
                if (isUnknownArticle)
                {
                    dbUser.AddArticle(barcodeTemp, productName, 1);
                }
                else
                {
                    dbUser.AddArticle(barcodeTemp, nameOfArticle, 0);
                }
            }
            //record for the sent history
            HistoryObject historyObj = new HistoryObject();
            historyObj.barcode = barcode;
            historyObj.name = productName;
            historyObj.price = price;
            historyObj.store_id = String.valueOf(storeID);
            historyObj.store_branch_id = String.valueOf(0);
            historyObj.country_id = String.valueOf(204);
            historyObj.discount = String.valueOf(discountID);
            historyObj.discount_date_validity = discountDate;
            historyObj.store_name = sentStoreName;
            historyObj.receipt_record = productStoreRecord;
            historyObj.location_x = "";
            historyObj.location_y = "";
            historyObj.date = CommonClass.getCurrentDateTime(CommonClass.DateTimeFormat.SQLFormat);

            //add to local db
            dbUser.DeletePricesDiscountStore(barcode, String.valueOf(storeID), String.valueOf(discountID));
            int addPriceResult = dbUser.AddPrices(barcode, String.valueOf(storeID), String.valueOf(0), String.valueOf(204), price, CommonClass.getCurrentDateTime(CommonClass.DateTimeFormat.SQLFormat), String.valueOf(discountID), discountDate);

            // Online, the history row is written by URLSend after the reply. Offline, it is
            // written now with status "0".
            if(send)
            {
                new URLSend(historyObj).execute(keyString, valueString);
                CommonClass.showSnackbarMessage(mainView, getString(R.string.NoticeSendingData), getString(R.string.button_ok), Toast.LENGTH_SHORT, CommonClass.MessageSeverity.Info);
            }
            else
            {
                //add to history table with status 0
                int historyResult = dbUser.AddToSentHistory(historyObj.barcode,
                        historyObj.price,
                        historyObj.store_id,
                        historyObj.store_branch_id,
                        historyObj.country_id,
                        historyObj.discount,
                        historyObj.discount_date_validity,
                        historyObj.store_name,
                        historyObj.receipt_record,
                        historyObj.name,
                        historyObj.location_x,
                        historyObj.location_y,
                        historyObj.manual,
                        historyObj.date,
                        "0"
                );

                if (historyResult == 1)
                {
                    CommonClass.showSnackbarMessage(mainView, getString(R.string.NoticeSendingDataHistory), getString(R.string.button_ok), Toast.LENGTH_LONG, CommonClass.MessageSeverity.Warning);
                }
                else
                {
                    CommonClass.showSnackbarMessage(mainView, getString(R.string.NoticeDataSendFailed), getString(R.string.button_ok), Toast.LENGTH_LONG, CommonClass.MessageSeverity.Warning);
                }

                // receiveData(true) runs into the same offline condition as above, so it redraws
                // the prices page from local data, which now includes the price just saved.
                if (addPriceResult == 1)
                {
                    //refresh data from network
                    receiveData(true);
                }
            }

            // The dialog is dismissed only after every step has run; an exception leaves it open,
            // with its input still in place.
            dbUser.close();
            dialog.dismiss();
        }
        catch (Exception ex)
        {
            CommonClass.LogFunction(CommonClass.LogLevelCustom.Error, ex.getStackTrace()[0].getMethodName(), ex.getMessage());
        }
    }

    /**
     * Posts the user's comment and grade. It does nothing unless an auth token exists and comment
     * sending is enabled, and it does nothing when offline. Callers still update the local
     * database either way.
     */
    public void sendComment(String barcode, final String comment, final int grade)
    {
        try
        {
            String authToken = CommonClass.settingsUserCustom.getString("settingsUserAuthToken", "");
            Boolean enabledComments = CommonClass.settings.getBoolean("cbSendComment", false);

            if(authToken.length() > 0 && enabledComments)
            {
                if (CommonClass.isNetworkAvailable(getApplicationContext()) && (CommonClass.networkTransferSetting >= CommonClass.NetworkConnectionType(getApplicationContext())))
                {
                    //hashString feeds the checksum, keyString and valueString hold the POST fields
                    String hashString = "";
                    String keyString = "";
                    String valueString = "";

                    // Field order: comment action with the barcode, version, note, grade, then sn
                    // and b before the checksum.
                    hashString = barcode + "1";
                    keyString = "comment" + "##" + "version";
                    valueString = barcode + "##1";

                    // As in sendReport, the raw comment is hashed while the posted value has "#"
                    // escaped; URLCommentSend restores it before posting.
                    hashString += comment;
                    keyString += "##" + "note";
                    valueString += "##" + comment.replace("#", "\0");

                    // A grade of 0 together with an empty comment is how DialogUserComment asks
                    // for the comment to be cleared.
                    hashString += String.valueOf(grade);
                    keyString += "##" + "grade";
                    valueString += "##" + String.valueOf(grade);

                    hashString += CommonClass.deviceSerialNumber;
                    keyString += "##" + "sn";
                    valueString += "##" + CommonClass.deviceSerialNumber;

                    hashString += CommonClass.deviceWiFiBSSID;
                    keyString += "##" + "b";
                    valueString += "##" + CommonClass.deviceWiFiBSSID;

                    // Comment checksum: same digest slices as sendData, but a different seed.
                    String shaKey = CommonClass.sha1(hashString, CommonClass.CommentSeed);
                    String checksum = shaKey.substring(23, 25) + shaKey.substring(7, 9) + shaKey.substring(0, 2) + shaKey.substring(17, 19);

                    keyString += "##" + "c";
                    valueString += "##" + checksum;

                    String statisticsID = CommonClass.settings.getString("txtStatistics", "");
                    if (statisticsID.length() > 0)
                    {
                        keyString += "##" + "stat";
                        valueString += "##" + statisticsID;
                    }

                    if (authToken.length() > 0)
                    {
                        keyString += "##" + "auth";
                        valueString += "##" + authToken;
                    }

                    new URLCommentSend().execute(keyString, valueString);
                }
            }
        }
        catch (Exception ex)
        {
            CommonClass.LogFunction(CommonClass.LogLevelCustom.Error, ex.getStackTrace()[0].getMethodName(), ex.getMessage());
        }
    }

    /**
     * Opens the price dialog, prefilled from the arguments. price, storeName, discountID,
     * discountDate and nameOfArticle fill the matching fields. errorText and countryID are not
     * read here.
     */
    public void DialogAddPrice(String price, String storeName, int discountID, String errorText, String discountDate, String nameOfArticle, String countryID, Boolean isUnknownArticle)
    {
        try
        {
            ContextThemeWrapper contextStyle = new ContextThemeWrapper(this, R.style.MyDialog);
            final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(contextStyle);
            final View dialogView = getLayoutInflater().inflate(R.layout.dialog_send, null);

            // For unknown articles the title asks for both price and name, and the name field is
            // shown further down.
            if (isUnknownArticle)
            {
                dialogBuilder.setTitle(getResources().getString(R.string.DialogSendPriceAndNameTitle));
            }
            else
            {
                dialogBuilder.setTitle(getResources().getString(R.string.DialogSendPriceTitle));
            }

            dialogBuilder.setView(dialogView);
            // Send is replaced with a view listener after show, so pressing it does not close the
            // dialog when validation fails; sendData dismisses the dialog itself.
            dialogBuilder.setPositiveButton(R.string.DialogSend, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int whichButton)
                {
                    // handled by the button listener set after the dialog is shown
                }
            });

            dialogBuilder.setNegativeButton(R.string.DialogCancel, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    // no action - default behavior
                }
            });

            // These activity fields are reassigned for each new dialog, so sendData always reads
            // the views of the dialog that is open.
            priceSendDeleteDateButton = (Button) dialogView.findViewById(R.id.btnDeleteDate);
            priceSendDiscountSpinner = (Spinner) dialogView.findViewById(R.id.cbDiscountDialog);
            priceSendStoreSpinner = (Spinner) dialogView.findViewById(R.id.cbStoreDialog);
            priceSendPriceText = (EditText) dialogView.findViewById(R.id.txtPriceDialog);
            priceSendProductNameText = (EditText) dialogView.findViewById(R.id.txtProductNameDialog);
            priceSendProductNameExampleText = (TextView) dialogView.findViewById(R.id.txtProductNameExampleDialog);
            priceSendProductStoreRecordText = (EditText) dialogView.findViewById(R.id.txtProductStoreRecord);
            priceSendDiscountDateText = (EditText) dialogView.findViewById(R.id.txtDiscountDate);
            priceSendStoreNameText = (EditText) dialogView.findViewById(R.id.txtStoreNameDialog);
            // The store-name field starts hidden and appears only when the unknown-store entry is
            // chosen.
            priceSendStoreNameText.setVisibility(View.GONE);

            priceSendDiscountDateText.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(final View v)
                {
                    Calendar date = Calendar.getInstance();
                    // The picker opens on today's date.
                    DatePickerDialog dialog = new DatePickerDialog(dialogBuilder.getContext(), new DatePickerDialog.OnDateSetListener()
                    {
                        @Override
                        public void onDateSet(DatePicker view, int year, int month, int dayOfMonth)
                        {
                            // DatePicker months are 0-based, so picking March gives 2, which
                            // becomes "03"; day 7 becomes "07". The result takes the form
                            // "YYYY-03-07".
                            month = month + 1;
                            String day = String.valueOf(dayOfMonth);
                            String monthVal = String.valueOf(month);

                            if (monthVal.length() == 1)
                            {
                                monthVal = "0" + monthVal;
                            }

                            if (day.length() == 1)
                            {
                                day = "0" + day;
                            }

                            String date = String.valueOf(view.getYear()) + "-" + monthVal + "-" + day;
                            priceSendDiscountDateText.setText(date);
                            // Marks the date as required, so Send now checks that a date exists.
                            isDiscountDateVisible = true;
                        }
                    }, date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));

                    dialog.setTitle(getString(R.string.SendDialogDiscountDateSelect));
                    dialog.show();
                }
            });

            // Clearing the date keeps isDiscountDateVisible true, so Send shows the discount-date
            // notice until a new date is picked or no discount is chosen.
            priceSendDeleteDateButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    priceSendDiscountDateText.setText("");
                    isDiscountDateVisible = true;
                }
            });

            priceSendStoreSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
            {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l)
                {
                    // The field is hidden first, so switching away from the unknown-store entry
                    // hides it again.
                    priceSendStoreNameText.setVisibility(View.GONE);
                    if (priceSendStoreSpinner.getSelectedItemPosition() == 0)
                    {
                        //do nothing
                    }
                    else if (priceSendStoreSpinner.getSelectedItemPosition() == 1)
                    {
                        priceSendStoreNameText.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        int storeID = 0;
                        if (priceSendStoreSpinner.getSelectedItem() != null)
                        {
                            String storeName = priceSendStoreSpinner.getSelectedItem().toString();
                            for (Map.Entry<Integer, String> entry : dbStores.entrySet())
                            {
                                if (entry.getValue().compareTo(storeName) == 0)
                                {
                                    storeID = entry.getKey();
                                    break;
                                }
                            }
                        }
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView)
                {

                }
            });

            // Position 0 (no discount) hides and clears the date. Any other discount shows the
            // field and refills it from the discountDate argument, so changing the discount
            // replaces a date that was picked.
            priceSendDiscountSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
            {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l)
                {
                    if (priceSendDiscountSpinner.getSelectedItemPosition() == 0)
                    {
                        priceSendDiscountDateText.setText("");
                        priceSendDiscountDateText.setVisibility(View.GONE);
                        priceSendDeleteDateButton.setVisibility(View.GONE);
                        isDiscountDateVisible = false;
                    }
                    else
                    {
                        if (priceSendDiscountSpinner.getSelectedItem() != null)
                        {
                            priceSendDiscountDateText.setText("");
                            priceSendDiscountDateText.setVisibility(View.VISIBLE);
                            priceSendDeleteDateButton.setVisibility(View.VISIBLE);
                            isDiscountDateVisible = true;

                            // The stored form carries " 23:59:59", which is removed for display;
                            // sendData adds it back when sending.
                            if(discountDate != null)
                            {
                                if (discountDate.length() > 0)
                                {
                                    String cleanDateText = discountDate.replace(" 23:59:59", "");
                                    priceSendDiscountDateText.setText(cleanDateText);
                                }
                            }
                        }
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView)
                {

                }
            });

            // The listeners are attached before the adapters, so the spinners' initial selection
            // also goes through them and fills the date field from the argument.
            LoadDiscounts(dbDiscounts.get(discountID));

            String lastUsedSelectedStore = "";

            // Store preselection order: the storeName argument, then the remembered store if that
            // setting is on, else none, which leaves the placeholder at position 0.
            if(storeName != null && storeName.length() > 0)
            {
                lastUsedSelectedStore = storeName;
                LoadStores(lastUsedSelectedStore);
            }
            else
            {
                lastUsedSelectedStore = CommonClass.settingsUserCustom.getString(settingLastSelectedStore, "");

                if(lastUsedSelectedStore != null && lastUsedSelectedStore.length() > 0 && isLastStoreEnabled)
                {
                    LoadStores(lastUsedSelectedStore);
                }
                else
                {
                    lastUsedSelectedStore = "";
                    LoadStores(lastUsedSelectedStore);
                }
            }

            // Commas become dots, for example "1,49" becomes "1.49", to match the dot format that
            // the Send check parses.
            if(price != null)
            {
                if(price.length() > 0)
                {
                    priceSendPriceText.setText(price.replace(",", "."));
                }
            }

            // The name field and its example are shown only for unknown articles, since known ones
            // already carry a server name.
            if (isUnknownArticle)
            {
                priceSendProductNameText.setVisibility(View.VISIBLE);
                priceSendProductNameExampleText.setVisibility(View.VISIBLE);
            }
            else
            {
                priceSendProductNameText.setVisibility(View.GONE);
                priceSendProductNameExampleText.setVisibility(View.GONE);
            }

            // A name is prefilled only for an unknown article and only when one was passed in.
            if (isUnknownArticle && nameOfArticle != null && nameOfArticle.length() > 0)
            {
                priceSendProductNameText.setText(nameOfArticle);
            }

            final AlertDialog dialog = dialogBuilder.create();
            dialog.show();

            // The button exists only after show(), so the listener has to be attached here, after
            // the dialog is displayed.
            Button sendDataBtn = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            sendDataBtn.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    String barcodeTemp = globalBarcode;
                    // Commas are turned into dots before parsing, so "2,5" is read as 2.5.
                    String priceTemp = priceSendPriceText.getText().toString().replace(",", ".");
                    String discountDate = priceSendDiscountDateText.getText().toString();
                    // ArrayAdapter item ids equal positions, so 0 means the "select store"
                    // placeholder; the unknown-store entry (1) is allowed.
                    long storeID = priceSendStoreSpinner.getSelectedItemId();
                    Double priceTempDouble = 0.0;
                    Boolean priceCheck = true;

                    // An empty field, or one that does not parse such as "1.4.9", leaves the price
                    // at 0.0, which the next check turns into "".
                    if (priceTemp.length() > 0)
                    {
                        priceTemp = priceTemp.trim().replace(",", ".");
                        try
                        {
                            priceTempDouble = Double.valueOf(priceTemp);
                        }
                        catch (NumberFormatException ex)
                        {
                            priceTempDouble = 0.0;
                        }
                    }

                    // A visible but empty date blocks sending; a hidden date field is not checked.
                    if (isDiscountDateVisible && discountDate.length() == 0)
                    {
                        priceCheck = false;
                    }

                    // Zero or unparsable input empties the price, for example "0" or "abc" gives
                    // "", and the price check below then fails.
                    if (priceTempDouble == 0)
                    {
                        priceTemp = "";
                    }

                    if (isUnknownArticle)
                    {
                        String articleName = priceSendProductNameText.getText().toString();
                        // For unknown articles a three-character statistics id removes the need
                        // for a typed name; the other checks still apply.
                        String statisticsID = CommonClass.settings.getString("txtStatistics", "");

                        if (barcodeTemp.length() > 0 && priceTemp.length() > 0 && storeID != 0 && (articleName.length() > 0 || statisticsID.length() == 3) && priceCheck)
                        {
                            sendData(dialog, barcodeTemp, priceTemp, nameOfArticle, isUnknownArticle);
                        }
                        else
                        {
                            // Only the first failing check is reported, in this order: name,
                            // price, store, date.
                            if (articleName.length() < 1)
                            {
                                CommonClass.showSnackbarMessage(view, getString(R.string.NoticeEnterName), getString(R.string.button_ok), Toast.LENGTH_SHORT, CommonClass.MessageSeverity.Info);
                            }
                            else if (priceTemp.length() < 1)
                            {
                                CommonClass.showSnackbarMessage(view, getString(R.string.NoticeEnterPrice), getString(R.string.button_ok), Toast.LENGTH_SHORT, CommonClass.MessageSeverity.Info);
                            }
                            else if (storeID == 0)
                            {
                                CommonClass.showSnackbarMessage(view, getString(R.string.NoticeEnterStore), getString(R.string.button_ok), Toast.LENGTH_SHORT, CommonClass.MessageSeverity.Info);
                            }
                            else if (!priceCheck)
                            {
                                CommonClass.showSnackbarMessage(view, getString(R.string.NoticeDiscountDate), getString(R.string.button_ok), Toast.LENGTH_SHORT, CommonClass.MessageSeverity.Info);
                            }
                        }
                    }
                    else
                    {
                        // Known articles need a barcode, a non-zero price, a store other than the
                        // placeholder, and a date whenever the date field is shown.
                        if (barcodeTemp.length() > 0 && priceTemp.length() > 0 && storeID != 0 && priceCheck)
                        {
                            sendData(dialog, barcodeTemp, priceTemp, nameOfArticle, isUnknownArticle);
                        }
                        else
                        {
                            if (priceTemp.length() < 1)
                            {
                                CommonClass.showSnackbarMessage(view, getString(R.string.NoticeEnterPrice), getString(R.string.button_ok), Toast.LENGTH_SHORT, CommonClass.MessageSeverity.Info);
                            }
                            else if (storeID == 0)
                            {
                                CommonClass.showSnackbarMessage(view, getString(R.string.NoticeEnterStore), getString(R.string.button_ok), Toast.LENGTH_SHORT, CommonClass.MessageSeverity.Info);
                            }
                            else if (!priceCheck)
                            {
                                CommonClass.showSnackbarMessage(view, getString(R.string.NoticeDiscountDate), getString(R.string.button_ok), Toast.LENGTH_SHORT, CommonClass.MessageSeverity.Info);
                            }
                        }
                    }
                }
            });
        }
        catch (Exception ex)
        {
            CommonClass.LogFunction(CommonClass.LogLevelCustom.Error, ex.getStackTrace()[0].getMethodName(), ex.getMessage());
        }
    }

    /**
     * Sends the user's ignore status for the current barcode through the shared helper.
     */
    public void IgnoreStatusUpdate(int status)
    {
        //send status
        CommonClass.SendIgnore(getApplicationContext(), mainView, globalBarcode, status);
    }

    /**
     * Adds the current article to a shopping list. With exactly one list it adds straight away,
     * with several it asks which one, and with none it creates a default list and adds there.
     */
    public void DialogAddToList()
    {
        final String barcodeTemp = globalBarcode;
        View viewDialog = getLayoutInflater().inflate(R.layout.dialog_dropdown, null);
        final Spinner cbAllList = (Spinner) viewDialog.findViewById(R.id.cbAllList);

        // This instance is closed at the end of the method. The chooser's listener runs later, so
        // it opens its own instance.
        final DatabaseUserClass dbUser = new DatabaseUserClass(getApplicationContext());
        final ArrayList<ShoppingListObject> shoppingListsCopy = dbUser.GetAllShoppingLists(0, barcodeTemp, true);

        //check number of shopping lists
        if (shoppingListsCopy.size() == 1)
        {
            //add item to only list
            int cnt = dbUser.AddToList(shoppingListsCopy.get(0).id, barcodeTemp);
            if (cnt > 0)
            {
                CommonClass.showSnackbarMessage(mainView, getString(R.string.NoticeAddedToShoppingList), getString(R.string.button_ok), Toast.LENGTH_SHORT, CommonClass.MessageSeverity.Info);
                ((ArticleTabPrices)fragmentPrice).MarkAddToList(barcodeTemp);
            }
        }
        else if (shoppingListsCopy.size() > 1)
        {
            List<String> list = new ArrayList<String>();
            for (ShoppingListObject value : shoppingListsCopy)
            {
                list.add(value.name);
            }

            String settingSelectedList = CommonClass.settingsUserCustom.getString("settingSelectedShoppingList", "");

            dataAdapter = new ArrayAdapter<String>(this, R.layout.custom_spinner_left, list);
            dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            cbAllList.setAdapter(dataAdapter);

            // The remembered list is matched by name; this happens only when the
            // remember-last-list setting is on and a name was saved.
            if (CommonClass.isRememberLastSelectedShoppingList && settingSelectedList != null && settingSelectedList.length() > 0)
            {
                int spinnerPosition = dataAdapter.getPosition(settingSelectedList);
                if(spinnerPosition == -1)
                {
                    spinnerPosition = dataAdapter.getPosition(settingSelectedList);
                }

                cbAllList.setSelection(spinnerPosition);
            }

            cbAllList.setSelected(false);

            ContextThemeWrapper contextStyle = new ContextThemeWrapper(this, R.style.MyDialog);
            AlertDialog.Builder builder = new AlertDialog.Builder(contextStyle);
            builder.setTitle(R.string.DialogAddListItemTitle);
            builder.setView(viewDialog).setPositiveButton(R.string.DialogAddListItem, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // The chosen name is saved even when nothing matched, so the next chooser
                    // opens on the same entry.
                    String selectedListName = "";
                    int listID = 0;

                    if (cbAllList.getSelectedItem() != null)
                    {
                        selectedListName = cbAllList.getSelectedItem().toString();
                        // Lists are matched by exact name; listID stays 0 when nothing is
                        // selected, which produces the no-list notice.
                        for (ShoppingListObject shoppingListTemp : shoppingListsCopy)
                        {
                            if (shoppingListTemp.name.compareTo(selectedListName) == 0)
                            {
                                listID = shoppingListTemp.id;
                                break;
                            }
                        }
                    }

                    SharedPreferences.Editor editor = CommonClass.settingsUserCustom.edit();
                    editor.putString("settingSelectedShoppingList", selectedListName);
                    editor.commit();

                    if (listID != 0)
                    {
                        DatabaseUserClass dbUser = new DatabaseUserClass(getApplicationContext());
                        // A list already holding 200 items takes no more; at 199 one more is still
                        // added.
                        final int maxListItemsSetting = 200;

                        if(dbUser.ShoppingListItemCount(listID, 0) < maxListItemsSetting)
                        {
                            // An article that is already on the chosen list gets a warning instead
                            // of a second copy.
                            if (!dbUser.IsBarcodeInShoppingListExists(barcodeTemp, listID))
                            {
                                //copy item to selected list
                                int cnt = dbUser.CopyToOtherList(barcodeTemp, listID, false);

                                if (cnt > 0)
                                {
                                    CommonClass.showSnackbarMessage(mainView, getString(R.string.NoticeListItemAdded), getString(R.string.button_ok), Toast.LENGTH_SHORT, CommonClass.MessageSeverity.Info);
                                    ((ArticleTabPrices)fragmentPrice).MarkAddToList(barcodeTemp);
                                }
                                else {
                                    CommonClass.showSnackbarMessage(mainView, getString(R.string.NoticeListItemNotAdded), getString(R.string.button_ok), Toast.LENGTH_LONG, CommonClass.MessageSeverity.Error);
                                }
                            }
                            else
                            {
                                CommonClass.showSnackbarMessage(mainView, getString(R.string.NoticeListItemAlreadyExits), getString(R.string.button_ok), Toast.LENGTH_LONG, CommonClass.MessageSeverity.Warning);
                            }
                        }
                        else
                        {
                            CommonClass.showSnackbarMessage(mainView, getString(R.string.NoticeMaxListItemReached) + " (" + String.valueOf(maxListItemsSetting) + ")", getString(R.string.button_ok), Toast.LENGTH_LONG, CommonClass.MessageSeverity.Warning);
                        }

                        dbUser.close();
                    }
                    else
                    {
                        CommonClass.showSnackbarMessage(mainView, getString(R.string.NoticeNoListSelected), getString(R.string.button_ok), Toast.LENGTH_LONG, CommonClass.MessageSeverity.Warning);
                    }
                }
            }).setNegativeButton(R.string.DialogCancel, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                }
            });

            builder.create().show();
        }
        else
        {
            //no lists, create default list and add current item
            if (!dbUser.IsBarcodeInShoppingListExists(barcodeTemp, 0))
            {
                //create default
                dbUser.AddTempShoppingList();
                // The item goes into list id 1.
                int newListID = 1;

                //add item to new list
                int cnt = dbUser.AddToList(newListID, barcodeTemp);
                if (cnt > 0)
                {
                    CommonClass.showSnackbarMessage(mainView, getString(R.string.NoticeListItemAdded), getString(R.string.button_ok), Toast.LENGTH_SHORT, CommonClass.MessageSeverity.Info);
                    ((ArticleTabPrices)fragmentPrice).MarkAddToList(barcodeTemp);
                }
                else
                {
                    CommonClass.showSnackbarMessage(mainView, getString(R.string.NoticeListItemNotAdded), getString(R.string.button_ok), Toast.LENGTH_LONG, CommonClass.MessageSeverity.Error);
                }
            }
            else
            {
                CommonClass.showSnackbarMessage(mainView, getString(R.string.NoticeNoShopingListAdd), getString(R.string.button_ok), Toast.LENGTH_LONG, CommonClass.MessageSeverity.Info);
            }
        }

        dbUser.close();
    }

    /**
     * Opens the report dialog. Report types come from a string array whose first entry, item id 0,
     * means nothing chosen. Send is overridden after show so the dialog stays open until a type is
     * picked.
     */
    public void DialogReport()
    {
        try
        {
            ContextThemeWrapper contextStyle = new ContextThemeWrapper(this, R.style.MyDialog);
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(contextStyle);
            final View dialogView = getLayoutInflater().inflate(R.layout.dialog_report, null);

            dialogBuilder.setTitle(getResources().getString(R.string.DialogReportTitle));
            dialogBuilder.setView(dialogView);
            dialogBuilder.setPositiveButton(R.string.DialogSend, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int whichButton)
                {
                    // handled by the button listener set after the dialog is shown
                }
            });

            dialogBuilder.setNegativeButton(R.string.DialogCancel, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    // no action - default behavior
                }
            });

            reportCommentText = (EditText) dialogView.findViewById(R.id.txtDialogReportComment);
            reportTypeSpinner = (Spinner) dialogView.findViewById(R.id.cbDialogReportType);

            String[] reportItems = getResources().getStringArray(R.array.listReportItems);
            dataAdapter = new ArrayAdapter<String>(this, R.layout.custom_spinner, reportItems);
            dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            reportTypeSpinner.setAdapter(dataAdapter);
            reportTypeSpinner.setSelected(false);

            // The barcode is captured when the dialog opens, and the Send listener uses that
            // captured value.
            final String barcodeParam = globalBarcode;
            final AlertDialog dialog = dialogBuilder.create();
            dialog.show();

            Button sendDataBtn = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            sendDataBtn.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    long selectedItemId = reportTypeSpinner.getSelectedItemId();
                    String reportText = reportCommentText.getText().toString();
                    String statisticsID = CommonClass.settings.getString("txtStatistics", "");

                    // With no type chosen, a three-character statistics id sends type 5 instead of
                    // asking for a type.
                    if (selectedItemId == 0 && statisticsID.length() == 3)
                    {
                        selectedItemId = 5;
                    }

                    if (selectedItemId != 0)
                    {
                        sendReport(dialog, barcodeParam, reportText, selectedItemId);
                    }
                    else
                    {
                        CommonClass.showSnackbarMessage(view, getString(R.string.NoticeReportTypeSelect), getString(R.string.button_ok), Toast.LENGTH_LONG, CommonClass.MessageSeverity.Info);
                    }
                }
            });
        }
        catch (Exception ex)
        {
            CommonClass.LogFunction(CommonClass.LogLevelCustom.Error, ex.getStackTrace()[0].getMethodName(), ex.getMessage());
        }
    }

    /**
     * Opens the comment dialog, prefilled with the user's saved comment and grade. On accept it
     * sends the comment and updates the local copy. It uses the standard theme and a default
     * positive button, so the dialog closes on accept.
     */
    public void DialogUserComment()
    {
        try
        {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);

            LayoutInflater inflater = this.getLayoutInflater();
            final View dialogView = inflater.inflate(R.layout.dialog_comment, null);

            final String barcodeParam = globalBarcode;

            // The saved comment is read once, when the dialog opens; the accept handler decides
            // between update and insert from this snapshot.
            DatabaseUserClass dbUser = new DatabaseUserClass(getApplicationContext());
            final ArticleUserCommentObject dbComment = dbUser.ArticleHasComment(globalBarcode);
            dbUser.close();

            final EditText commentText = (EditText) dialogView.findViewById(R.id.txtDialogComment);
            final RatingBar ratingBar = (RatingBar) dialogView.findViewById(R.id.ratingBarComment);

            // Empty saved text and a grade of 0 leave the fields at their defaults.
            if (dbComment != null && dbComment.user_comment != null && dbComment.user_comment.length() > 0)
            {
                commentText.setText(dbComment.user_comment);
            }

            if (dbComment != null && dbComment.user_grade > 0)
            {
                ratingBar.setRating(dbComment.user_grade);
            }

            dialogBuilder.setTitle(R.string.DialogCommentTitle);
            dialogBuilder.setView(dialogView).setPositiveButton(R.string.DialogSendAccept, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    EditText commentText = (EditText) dialogView.findViewById(R.id.txtDialogComment);
                    RatingBar ratingBar = (RatingBar) dialogView.findViewById(R.id.ratingBarComment);

                    // Text is trimmed, and the rating is rounded with Math.round, so 3.5 stars
                    // send grade 4.
                    String userComment = commentText.getText().toString().trim();
                    DatabaseUserClass dbUser = new DatabaseUserClass(getApplicationContext());

                    // Existing comment: text or a rating updates it; an empty text with no rating
                    // sends an empty comment and deletes the local row.
                    if (dbComment != null)
                    {
                        //update
                        if (userComment.length() > 0 || ratingBar.getRating() > 0)
                        {
                            //send
                            sendComment(barcodeParam, userComment, Math.round(ratingBar.getRating()));

                            //update db
                            dbUser.UpdateArticleComment(barcodeParam, userComment, Math.round(ratingBar.getRating()), null, null);
                        }
                        else
                        {
                            //send
                            sendComment(barcodeParam, "", 0);

                            //delete
                            dbUser.DeleteArticleComment(barcodeParam);
                        }
                    }
                    else
                    {
                        //insert
                        if (userComment.length() > 0 || ratingBar.getRating() > 0)
                        {
                            //send
                            sendComment(barcodeParam, userComment, Math.round(ratingBar.getRating()));

                            //insert
                            dbUser.AddArticleComment(barcodeParam, userComment, Math.round(ratingBar.getRating()), null, null);
                        }
                        else
                        {
                            //send blank
                            sendComment(barcodeParam, "", 0);
                        }
                    }

                    // The database is closed before the comments page reloads, so the reload sees
                    // the committed change.
                    dbUser.close();

                    //reload
                    ((ArticleTabComments)fragmentComment).ListViewLoad();
                }
            }).setNegativeButton(R.string.DialogCancel, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    // no action - default behavior
                }
            });

            AlertDialog dialog = dialogBuilder.create();
            dialog.show();
        }
        catch (Exception ex)
        {
            CommonClass.LogFunction(CommonClass.LogLevelCustom.Error, ex.getStackTrace()[0].getMethodName(), ex.getMessage());
        }
    }

    /**
     * Asks for a multiplication (type 0) or division (type 1) factor and applies it to the prices
     * tab; currentFactor prefills the field.
     */
    public void DialogChangeFactor(Double currentFactor, final int type)
    {
        try
        {
            ContextThemeWrapper contextStyle = new ContextThemeWrapper(this, R.style.MyDialog);
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(contextStyle);
            final View dialogView = getLayoutInflater().inflate(R.layout.dialog_price_factor, null);

            if (type == 0)
            {
                dialogBuilder.setTitle(getResources().getString(R.string.DialogChangeMultiplicationFactorTitle));
            }
            else if (type == 1)
            {
                dialogBuilder.setTitle(getResources().getString(R.string.DialogChangeDivisionFactorTitle));
            }

            dialogBuilder.setView(dialogView);
            dialogBuilder.setPositiveButton(R.string.DialogSendAccept, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int whichButton)
                {
                    // handled by the button listener set after the dialog is shown
                }
            });

            dialogBuilder.setNegativeButton(R.string.DialogCancel, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    // no action - default behavior
                }
            });

            changeFactorText = (EditText) dialogView.findViewById(R.id.txtDialogPriceFactor);
            if (type == 0)
            {
                changeFactorText.setHint(R.string.DialogChangeMultiplicationFactorHint);
            }
            else if (type == 1)
            {
                changeFactorText.setHint(R.string.DialogChangeDivisionFactorHint);
            }

            // String.valueOf(2.0) gives "2.0", which is shown as "2"; 2.5 stays "2.5".
            String factorText = String.valueOf(currentFactor);
            if (factorText.endsWith(".0"))
            {
                factorText = factorText.replace(".0", "");
            }

            changeFactorText.setText(factorText);

            final AlertDialog dialog = dialogBuilder.create();
            dialog.show();

            Button sendDataBtn = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            sendDataBtn.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // Text that does not parse becomes 1.0, which is inside the allowed range, so
                    // "abc" applies a factor of 1.
                    String typedFactor = changeFactorText.getText().toString();
                    Double factorValue = 1.0;
                    try
                    {
                        factorValue = Double.parseDouble(typedFactor);
                    }
                    catch (Exception ex)
                    {
                        factorValue = 1.0;
                    }

                    // Bounds are exclusive, so 0 and 50 are rejected. An accepted factor goes to
                    // the prices page together with the type, and the dialog closes.
                    if (factorValue > minFactor && factorValue < maxFactor)
                    {
                        ((ArticleTabPrices)fragmentPrice).RefreshList(factorValue, type);
                        dialog.dismiss();
                    }
                    else
                    {
                        CommonClass.showSnackbarMessage(view, getString(R.string.NoticeWrongFactorMultiplier), getString(R.string.button_ok), Toast.LENGTH_SHORT, CommonClass.MessageSeverity.Info);
                    }
                }
            });
        }
        catch (Exception ex)
        {
            CommonClass.LogFunction(CommonClass.LogLevelCustom.Error, ex.getStackTrace()[0].getMethodName(), ex.getMessage());
        }
    }

    //view pager adapter
    public class ArticleViewAdapter extends FragmentStatePagerAdapter
    {
        /**
         * Fixed page count taken from the tab count at construction.
         */
        int mNumOfTabs;

        public ArticleViewAdapter(FragmentManager fm, int NumOfTabs)
        {
            super(fm);
            this.mNumOfTabs = NumOfTabs;
        }

        /**
         * Creates a fresh fragment and stores it in the matching field. The pager calls this only
         * when it needs a new page; a page it restores reaches its field through onAttachFragment.
         */
        @Override
        public Fragment getItem(int position)
        {
            switch (position)
            {
                case tabPricesID:
                    ArticleTabPrices tab1 = new ArticleTabPrices();
                    fragmentPrice = tab1;
                    return tab1;
                case tabPriceHistoryID:
                    ArticleTabPriceHistory tab2 = new ArticleTabPriceHistory();
                    fragmentPriceHistory = tab2;
                    return tab2;
                case tabInfoID:
                    ArticleTabInfo tab3 = new ArticleTabInfo();
                    fragmentInfo = tab3;
                    return tab3;
                case tabCommentsID:
                    ArticleTabComments tab4 = new ArticleTabComments();
                    fragmentComment = tab4;
                    return tab4;
                case tabIngredientsID:
                    ArticleTabIngredients tab5 = new ArticleTabIngredients();
                    fragmentIngredient = tab5;
                    return tab5;
                case tabNutrientsID:
                    ArticleTabNutrients tab6 = new ArticleTabNutrients();
                    fragmentNutrient = tab6;
                    return tab6;
                case tabAllergensID:
                    ArticleTabAllergens tab7 = new ArticleTabAllergens();
                    fragmentAllergen = tab7;
                    return tab7;
                case tabSymbolsID:
                    ArticleTabSymbols tab8 = new ArticleTabSymbols();
                    fragmentSymbol = tab8;
                    return tab8;
                case tabAlertsID:
                    ArticleTabAlerts tab9 = new ArticleTabAlerts();
                    fragmentAlert = tab9;
                    return tab9;
                case tabRelatedID:
                    ArticleTabRelated tab10 = new ArticleTabRelated();
                    fragmentRelated = tab10;
                    return tab10;
                // Positions outside the ten ids are never requested, because getCount matches the
                // tab count.
                default:
                    return null;
            }
        }
        @Override
        public int getCount()
        {
            // Always the number of tabs passed to the constructor.
            return mNumOfTabs;
        }
    }


    /**
     * Fetches the article in the background. A reply that starts with the "×OK" marker is parsed
     * as JSON into checkPrice and mirrored into the local user database. onPostExecute then turns
     * the reply into notices and loads the prices page.
     */
    private class URLReceive extends AsyncTask<String, Void, Void>
    {
        /**
         * Holds "" when nothing was sent or the response was null, "Server" after a failure, and
         * the body otherwise; onPostExecute reads it after doInBackground finishes.
         */
        String resultResponse = "";

        public URLReceive()
        {
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(String... params)
        {
            // An empty key string skips the request, leaving "" here, so onPostExecute loads the
            // prices page with no error flag.
            if (params[0].length() > 0)
            {
                String keyString = params[0];
                String valueString = params[1];

                // Keys and values must split into the same count. String.split drops trailing
                // empty strings, so an empty last value would make values shorter; the resulting
                // index error is caught below and reported as "Server".
                String[] keys = keyString.split("##");
                String[] values = valueString.split("##");

                try
                {
                    // Instantiates an HTTP client.
                    HttpParams httpParameters = new BasicHttpParams();

                    // Sets the timeout in milliseconds until a connection is established.
                    int timeoutConnection = 30000;
                    // Both timeouts are 30 seconds, so a dead server is reported about half a
                    // minute after the request starts.
                    HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
                    // Sets the default socket timeout (SO_TIMEOUT) in milliseconds.
                    int timeoutSocket = 30000;
                    HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

                    // Launches the POST request.
                    HttpClient httpClient = new DefaultHttpClient(httpParameters);
                    HttpPost httpPost = new HttpPost(CommonClass.AppURL);

                    try
                    {
                        // Sets the additional values.
                        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                        for (int i = 0; i < keys.length; i++)
                        {
                            nameValuePairs.add(new BasicNameValuePair(keys[i], values[i]));
                        }

                        // Fields are form-encoded as UTF-8, and the response body is read back in
                        // the same charset.
                        httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));

                        HttpResponse httpResponse = httpClient.execute(httpPost);
                        if (httpResponse != null)
                        {
                            int statusCode = httpResponse.getStatusLine().getStatusCode();
                            if (statusCode == HttpStatus.SC_OK)
                            {
                                resultResponse = EntityUtils.toString(httpResponse.getEntity(), HTTP.UTF_8);
                                // Only a body that starts with the marker is parsed; the marker is
                                // removed so Gson sees plain JSON.
                                if (resultResponse.indexOf("×OK") == 0)
                                {
                                    String json = resultResponse.replace("×OK", "");
                                    Gson gson = new Gson();
                                    checkPrice = gson.fromJson(json, CheckPriceJSON.class);

                                    //add or update product to db
                                    if(checkPrice.isUnknownArticle == false)
                                    {
                                        DatabaseUserClass dbUser = new DatabaseUserClass(getApplicationContext());
                                        int currentFrequency = 0;

                                        if (dbUser.IsInArticles(checkPrice.barcode))
                                        {
                                            // Updating a known article: with cbSendIgnored on, the
                                            // server's ignore flag is used; otherwise the local
                                            // ignore list decides. Either way it is stored as 1 or
                                            // 0.
                                            dbUser.UpdateArticleFull(checkPrice.barcode, checkPrice.name, checkPrice.amounts, (CommonClass.settings.getBoolean("cbSendIgnored", false) ? checkPrice.isUserIgnored : dbUser.IgnoredExists(checkPrice.barcode)) ? 1 : 0);
                                            // Each successful load raises the article's stored
                                            // frequency by one, for example 4 becomes 5.
                                            currentFrequency = Integer.valueOf(dbUser.GetArticleFrequency(checkPrice.barcode));
                                            currentFrequency++;
                                            dbUser.UpdateArticleFrequency(checkPrice.barcode, currentFrequency);
                                        }
                                        else
                                        {
                                            // A new article row always takes the server's ignore
                                            // flag, whatever cbSendIgnored is set to.
                                            dbUser.AddArticleFull(checkPrice.barcode, checkPrice.name, checkPrice.amounts, 1, checkPrice.isUserIgnored ? 1 : 0);
                                        }

                                        // Local prices for the barcode are replaced wholesale by
                                        // the server list.
                                        dbUser.DeletePrices(checkPrice.barcode, false);
                                        dbUser.AddPricesDBulk(checkPrice.barcode, checkPrice.prices);

                                        // The server's copy of the user's comment overwrites the
                                        // local one only when its date is newer; with no local row
                                        // it is added.
                                        if (checkPrice.myComment != null)
                                        {
                                            ArticleUserCommentObject dbComment = dbUser.ArticleHasComment(checkPrice.barcode);
                                            if (dbComment != null)
                                            {
                                                if (CommonClass.isDateNewer(checkPrice.myComment.date, dbComment.updated, ""))
                                                {
                                                    dbUser.UpdateArticleComment(checkPrice.barcode, checkPrice.myComment.comment, checkPrice.myComment.grade, checkPrice.myComment.date, null);
                                                }
                                            }
                                            else
                                            {
                                                dbUser.AddArticleComment(checkPrice.barcode, checkPrice.myComment.comment, checkPrice.myComment.grade, null, checkPrice.myComment.date);
                                            }
                                        }

                                        dbUser.close();
                                    }

                                    // Set only on the parsed-reply path, so error replies leave
                                    // the data marked as not current.
                                    isCurrentPrice = true;
                                }
                            }
                            else
                            {
                                // Any non-200 status is reported the same way as a connection
                                // failure.
                                resultResponse = "Server";
                            }
                        }
                    }
                    catch (Exception ex)
                    {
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
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);

            try
            {
                try
                {
                    Boolean dataError = false;

                    // The marker is checked first, so JSON text that happens to contain words like
                    // "Error" is not misread. The remaining checks run in order and the first
                    // match wins, so "Version Error" shows the old-version notice.
                    if (resultResponse.indexOf("×OK") == 0)
                    {
                        resultResponse = resultResponse.replace("×OK", "");
                    }
                    else if (resultResponse.contains("Version"))
                    {
                        CommonClass.showSnackbarMessage(mainView, getString(R.string.NoticeOldVersion), getString(R.string.button_ok), Snackbar.LENGTH_SHORT, CommonClass.MessageSeverity.Warning);
                        dataError = true;
                    }
                    else if (resultResponse.contains("Error"))
                    {
                        CommonClass.showSnackbarMessage(mainView, getString(R.string.NoticeDataRecieveFailed), getString(R.string.button_ok), Toast.LENGTH_LONG, CommonClass.MessageSeverity.Error);
                        dataError = true;
                    }
                    else if (resultResponse.contains("Server"))
                    {
                        CommonClass.showSnackbarMessage(mainView, getString(R.string.NoticeBadServer), getString(R.string.button_ok), Toast.LENGTH_LONG, CommonClass.MessageSeverity.Error);
                        dataError = true;
                    }
                    else if (resultResponse.contains("Info"))
                    {
                        // An "Info" reply shows the rest of its text as the message, and only if
                        // that text is non-empty.
                        resultResponse = resultResponse.replace("Info", "");
                        resultResponse = resultResponse.trim();
                        if (resultResponse.length() > 0)
                        {
                            CommonClass.showSnackbarMessage(mainView, resultResponse, getString(R.string.button_ok), Snackbar.LENGTH_SHORT, CommonClass.MessageSeverity.Info);
                        }
                        dataError = true;
                    }

                    ((ArticleTabPrices)fragmentPrice).ListViewLoad(globalBarcode, dataError);
                    // Set even after an error, so later receiveData(false) calls redraw from local
                    // data until a forced reload.
                    articleLoaded = true;
                }
                catch (Exception ex)
                {
                    CommonClass.LogFunction(CommonClass.LogLevelCustom.Error, ex.getStackTrace()[0].getMethodName(), ex.getMessage());
                }
            }
            catch (Throwable ex)
            {
                throw ex;
            }
        }
    }

    //send price
    private class URLSend extends AsyncTask<String, Void, Void>
    {
        /**
         * Reply body, "" when the request was skipped, or "Server" after a failure. onPostExecute
         * reads it to choose the message and the history status.
         */
        String resultResponse = "";
        /**
         * The entry that sendData built; onPostExecute writes it to sent history according to the
         * reply.
         */
        HistoryObject historyObject = null;

        public URLSend(HistoryObject historyObjectValue)
        {
            this.historyObject = historyObjectValue;
        }

        @Override
        protected Void doInBackground(String... params)
        {
            if (params[0].length() > 0)
            {
                String keyString = params[0];
                String valueString = params[1];

                String[] keys = keyString.split("##");
                String[] values = valueString.split("##");

                try
                {
                    // Instantiates an HTTP client.
                    HttpParams httpParameters = new BasicHttpParams();
                    // Sets the timeout in milliseconds until a connection is established.
                    int timeoutConnection = 30000;
                    HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
                    // Sets the default socket timeout (SO_TIMEOUT) in milliseconds.
                    int timeoutSocket = 30000;
                    HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

                    // Launches the POST request.
                    HttpClient httpClient = new DefaultHttpClient(httpParameters);
                    HttpPost httpPost = new HttpPost(CommonClass.AppURL);

                    try
                    {
                        // Sets the additional values.
                        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                        for (int i = 0; i < keys.length; i++)
                        {
                            // NUL characters that sendData put in place of "#" are turned back
                            // before posting, so the server receives the text as typed.
                            nameValuePairs.add(new BasicNameValuePair(keys[i], values[i].replace("\0", "#")));
                        }

                        httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));

                        HttpResponse httpResponse = httpClient.execute(httpPost);
                        if (httpResponse != null)
                        {
                            int statusCode = httpResponse.getStatusLine().getStatusCode();
                            // Any non-200 status is recorded as "Server", which stores the entry
                            // with status "0".
                            if (statusCode == HttpStatus.SC_OK)
                            {
                                resultResponse = EntityUtils.toString(httpResponse.getEntity(), HTTP.UTF_8);
                            }
                            else
                            {
                                resultResponse = "Server";
                            }
                        }
                    }
                    catch (Exception ex)
                    {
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
        protected void onPostExecute(Void result)
        {
            // writeHistory decides whether the history entry is written; Version and Unauthorized
            // answers leave it unwritten.
            Boolean writeHistory = false;
            // Status "1" marks a price the server accepted; "0" marks one kept for a later
            // attempt.
            String historyStatus = "";

            super.onPostExecute(result);

            if (resultResponse.contains("Version"))
            {
                CommonClass.showSnackbarMessage(mainView, getString(R.string.NoticeOldVersion), getString(R.string.button_ok), Snackbar.LENGTH_SHORT, CommonClass.MessageSeverity.Warning);
            }
            else if (resultResponse.contains("Error"))
            {
                writeHistory = true;
                historyStatus = "0";
                CommonClass.showSnackbarMessage(mainView, getString(R.string.NoticeDataSendFailed), getString(R.string.button_ok), Toast.LENGTH_LONG, CommonClass.MessageSeverity.Error);
            }
            else if (resultResponse.contains("Server"))
            {
                writeHistory = true;
                historyStatus = "0";
                CommonClass.showSnackbarMessage(mainView, getString(R.string.NoticeBadServer), getString(R.string.button_ok), Toast.LENGTH_LONG, CommonClass.MessageSeverity.Error);
            }
            else if (resultResponse.contains("Unauthorized"))
            {
                CommonClass.showSnackbarMessage(mainView, getString(R.string.NoticeUnauthorized), getString(R.string.button_ok), Snackbar.LENGTH_SHORT, CommonClass.MessageSeverity.Error);
            }
            else if (resultResponse.contains("Info"))
            {
                writeHistory = true;
                historyStatus = "0";
                resultResponse = resultResponse.replace("Info", "");
                resultResponse = resultResponse.trim();
                if (resultResponse.length() > 0)
                {
                    CommonClass.showSnackbarMessage(mainView, resultResponse, getString(R.string.button_ok), Snackbar.LENGTH_SHORT, CommonClass.MessageSeverity.Info);
                }
            }
            else
            {
                // Any reply that matches none of the keywords counts as success, including an
                // empty body.
                writeHistory = true;
                historyStatus = "1";
                //update store (used times +1)
                DatabaseSystemClass dbSystem = new DatabaseSystemClass(getApplicationContext());
                // The store's use count rises by one on each accepted price, and it feeds the
                // store ordering when sorting by frequency is on.
                int frequency = dbSystem.GetStoreFrequency(Integer.valueOf(historyObject.store_id));
                frequency++;

                dbSystem.UpdateStoreFrequency(Integer.valueOf(historyObject.store_id), frequency);
                dbSystem.close();

                CommonClass.showSnackbarMessage(mainView, getString(R.string.NoticeDataSendSuccessful), getString(R.string.button_ok), Toast.LENGTH_SHORT, CommonClass.MessageSeverity.Info);

                // A successful send reloads the article from the network, so the new price shows
                // up in the list.
                if (historyObject.barcode.length() > 0)
                {
                    receiveData(true);
                }
            }

            //update status
            if (historyObject != null && writeHistory)
            {
                DatabaseUserClass dbUser = new DatabaseUserClass(getApplicationContext());

                dbUser.AddToSentHistory(historyObject.barcode,
                        historyObject.price,
                        historyObject.store_id,
                        historyObject.store_branch_id,
                        historyObject.country_id,
                        historyObject.discount,
                        historyObject.discount_date_validity,
                        historyObject.store_name,
                        historyObject.receipt_record,
                        historyObject.name,
                        historyObject.location_x,
                        historyObject.location_y,
                        historyObject.manual,
                        historyObject.date,
                        historyStatus);

                dbUser.close();

                // Cleared after writing, so this task writes the row at most once.
                historyObject = null;
            }
        }
    }

    /**
     * Sends a report in the background and only shows the outcome; nothing is stored locally.
     */
    private class URLReportSend extends AsyncTask<String, Void, Void>
    {
        /**
         * Reply body, or "Server" after a failure; "" leads to the success notice.
         */
        String resultResponse = "";

        public URLReportSend()
        {
        }

        @Override
        protected Void doInBackground(String... params)
        {
            if (params[0].length() > 0)
            {
                String keyString = params[0];
                String valueString = params[1];

                String[] keys = keyString.split("##");
                String[] values = valueString.split("##");

                try
                {
                    // Instantiates an HTTP client.
                    HttpParams httpParameters = new BasicHttpParams();
                    // Sets the timeout in milliseconds until a connection is established.
                    int timeoutConnection = 30000;
                    HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
                    // Sets the default socket timeout (SO_TIMEOUT) in milliseconds.
                    int timeoutSocket = 30000;
                    HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

                    // Launches the POST request.
                    HttpClient httpClient = new DefaultHttpClient(httpParameters);
                    HttpPost httpPost = new HttpPost(CommonClass.AppURL);

                    try
                    {
                        // Sets the additional values.
                        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                        for (int i = 0; i < keys.length; i++)
                        {
                            // Restores "#" from the NUL placeholder that sendReport used, so the
                            // text arrives as typed.
                            nameValuePairs.add(new BasicNameValuePair(keys[i], values[i].replace("\0", "#")));
                        }

                        httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));

                        HttpResponse httpResponse = httpClient.execute(httpPost);
                        if (httpResponse != null)
                        {
                            int statusCode = httpResponse.getStatusLine().getStatusCode();
                            if (statusCode == HttpStatus.SC_OK)
                            {
                                resultResponse = EntityUtils.toString(httpResponse.getEntity(), HTTP.UTF_8);
                            }
                            else
                            {
                                resultResponse = "Server";
                            }
                        }
                    }
                    catch (Exception ex)
                    {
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
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);

            // Same keyword order as the other senders; a reply without any keyword is shown as a
            // successful report.
            if (resultResponse.contains("Version"))
            {
                CommonClass.showSnackbarMessage(mainView, getString(R.string.NoticeOldVersion), getString(R.string.button_ok), Snackbar.LENGTH_SHORT, CommonClass.MessageSeverity.Warning);
            }
            else if (resultResponse.contains("Error"))
            {
                CommonClass.showSnackbarMessage(mainView, getString(R.string.NoticeDataSendFailed), getString(R.string.button_ok), Snackbar.LENGTH_SHORT, CommonClass.MessageSeverity.Error);
            }
            else if (resultResponse.contains("Server"))
            {
                CommonClass.showSnackbarMessage(mainView, getString(R.string.NoticeBadServer), getString(R.string.button_ok), Snackbar.LENGTH_SHORT, CommonClass.MessageSeverity.Error);
            }
            else if (resultResponse.contains("Unauthorized"))
            {
                CommonClass.showSnackbarMessage(mainView, getString(R.string.NoticeUnauthorized), getString(R.string.button_ok), Snackbar.LENGTH_SHORT, CommonClass.MessageSeverity.Error);
            }
            else if (resultResponse.contains("Info"))
            {
                resultResponse = resultResponse.replace("Info", "");
                resultResponse = resultResponse.trim();
                if (resultResponse.length() > 0)
                {
                    CommonClass.showSnackbarMessage(mainView, resultResponse, getString(R.string.button_ok), Snackbar.LENGTH_SHORT, CommonClass.MessageSeverity.Info);
                }
            }
            else
            {
                CommonClass.showSnackbarMessage(mainView, getString(R.string.NoticeReportSendSuccessful), getString(R.string.button_ok), Toast.LENGTH_SHORT, CommonClass.MessageSeverity.Info);
            }
        }
    }

    /**
     * Posts a comment in the background and only shows the outcome; DialogUserComment has already
     * updated the local database.
     */
    private class URLCommentSend extends AsyncTask<String, Void, Void>
    {
        /**
         * Reply body, or "Server" after a failure.
         */
        String resultResponse = "";

        public URLCommentSend()
        {
        }

        @Override
        protected Void doInBackground(String... params)
        {
            if (params[0].length() > 0)
            {
                String keyString = params[0];
                String valueString = params[1];

                String[] keys = keyString.split("##");
                String[] values = valueString.split("##");

                try
                {
                    // Instantiates an HTTP client.
                    HttpParams httpParameters = new BasicHttpParams();
                    // Sets the timeout in milliseconds until a connection is established.
                    int timeoutConnection = 30000;
                    HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
                    // Sets the default socket timeout (SO_TIMEOUT) in milliseconds.
                    int timeoutSocket = 30000;
                    HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

                    // Launches the POST request.
                    HttpClient httpClient = new DefaultHttpClient(httpParameters);
                    HttpPost httpPost = new HttpPost(CommonClass.AppURL);

                    try
                    {
                        // Sets the additional values.
                        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                        for (int i = 0; i < keys.length; i++)
                        {
                            // Restores "#" in the comment text before posting, reversing the
                            // escape done in sendComment.
                            nameValuePairs.add(new BasicNameValuePair(keys[i], values[i].replace("\0", "#")));
                        }

                        httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));

                        HttpResponse httpResponse = httpClient.execute(httpPost);
                        if (httpResponse != null)
                        {
                            int statusCode = httpResponse.getStatusLine().getStatusCode();
                            if (statusCode == HttpStatus.SC_OK)
                            {
                                resultResponse = EntityUtils.toString(httpResponse.getEntity(), HTTP.UTF_8);
                            }
                            else
                            {
                                resultResponse = "Server";
                            }
                        }
                    }
                    catch (Exception ex)
                    {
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
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);

            // Keywords are checked in a fixed order; an "Info" reply shows its remaining text, and
            // any other reply counts as success.
            if (resultResponse.contains("Version"))
            {
                CommonClass.showSnackbarMessage(mainView, getString(R.string.NoticeOldVersion), getString(R.string.button_ok), Snackbar.LENGTH_SHORT, CommonClass.MessageSeverity.Warning);
            }
            else if (resultResponse.contains("Error"))
            {
                CommonClass.showSnackbarMessage(mainView, getString(R.string.NoticeDataSendFailed), getString(R.string.button_ok), Snackbar.LENGTH_SHORT, CommonClass.MessageSeverity.Error);
            }
            else if (resultResponse.contains("Server"))
            {
                CommonClass.showSnackbarMessage(mainView, getString(R.string.NoticeBadServer), getString(R.string.button_ok), Snackbar.LENGTH_SHORT, CommonClass.MessageSeverity.Error);
            }
            else if (resultResponse.contains("Unauthorized"))
            {
                CommonClass.showSnackbarMessage(mainView, getString(R.string.NoticeUnauthorized), getString(R.string.button_ok), Snackbar.LENGTH_SHORT, CommonClass.MessageSeverity.Error);
            }
            else if (resultResponse.contains("Info"))
            {
                resultResponse = resultResponse.replace("Info", "");
                resultResponse = resultResponse.trim();
                if (resultResponse.length() > 0)
                {
                    CommonClass.showSnackbarMessage(mainView, resultResponse, getString(R.string.button_ok), Snackbar.LENGTH_SHORT, CommonClass.MessageSeverity.Info);
                }
            }
            else
            {
                CommonClass.showSnackbarMessage(mainView, getString(R.string.NoticeCommentSendSuccessful), getString(R.string.button_ok), Toast.LENGTH_SHORT, CommonClass.MessageSeverity.Info);
            }
        }
    }
}
