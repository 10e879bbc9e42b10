/*
 * Shows one article's locally stored prices in a list, beneath a header with the article's name,
 * barcode, notes, status images, a unit selector and action buttons. The hosting activity, cast to
 * ArticleView, supplies the article flags and opens every dialog; onActivityCreated and the swipe
 * gesture ask it for data through receiveData. ListViewLoad sorts out barcodes that cannot have
 * prices and then calls CheckLocalData. CheckLocalData reads the user database, parses the amount
 * units, computes a price per unit for each row, puts a caption row first and fills the header.
 * PricesListAdapter draws each row when it is bound, reading the shared mPrices,
 * selectedPriceIndex, factorValue and factorType, so the spinner listener and RefreshList only
 * change those fields and redraw. onCreateView must run before any other method, because it looks
 * up every view they use.
 */
package com.raldadex.ScanIt;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ListFragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A list fragment whose header is a separate inflated layout added to the ListView; the view
 * fields below are assigned once in onCreateView and reused on every reload.
 */
public class ArticleTabPrices extends ListFragment {
	
	/**
	 * A pull asks the activity for a forced reload; the spinner is switched on in onCreateView and
	 * switched off at the end of ListViewLoad.
	 */
	SwipeRefreshLayout swipeLayout;

	/**
	 * Inflated once with no parent, so ListViewLoad can detach it and attach it again on each
	 * load.
	 */
	private LinearLayout listHeaderView;
	private ImageView headerImage;
	private ImageView headerImageOrigin;
	private ImageView headerImageVerified;
	private ImageView headerImageUserGrade;
	private ImageView headerImageBio;
	private TextView headerName;
	private TextView headerBarcode;
	private TextView headerNotes;
	private TextView headerShoppingLists;
	private Spinner headerAmountList;

	
	private TextView emptyTextView;
	private Button btnChangeMultiFactor;
	private Button btnChangeDivFactor;
	private FloatingActionButton fabAddToList;
	private FloatingActionButton fabIgnore;
	private FloatingActionButton fabSendReport;
	private FloatingActionButton fabAddPrice;


    /**
     * Every shown price is scaled by this: type 0 multiplies by factorValue, type 1 divides by it,
     * and any other type leaves the price unchanged. For example, value 2 with type 1 turns a 3.00
     * price into 1.50.
     */
    public double factorValue = 1.0;
    public double factorType = 0.0;

	/**
	 * Null until the first CheckLocalData run. When prices exist, index 0 holds a caption row
	 * whose price text equals the PriceTabPrice string, and both the adapter and onListItemClick
	 * rely on that to recognise it.
	 */
	protected List<PriceObject> mPrices = null;
	/**
	 * The order here fixes the spinner entries 1..n and the order of each price's au list, so
	 * index n-1 in one matches n-1 in the other.
	 */
	protected List<AmountUnitObject> mAmountUnit = null;
	/**
	 * Copied from the activity only by an online ListViewLoad; offline loads keep the values from
	 * the previous load, or false. CheckLocalData also rewrites isUnknownArticle.
	 */
	Boolean isUnknownArticle = false;
	Boolean isSloveneOrigin = false;
	Boolean isForceRefresh = false;
	Boolean isVerified = false;
	Boolean isUserIgnored = false;


	ArrayAdapter<String> dataAdapter;
	/**
	 * 0 means the stored price; any n above 0 selects au entry n-1 of each row.
	 */
	int selectedPriceIndex = 0;
	
	/**
	 * Reference dates that the adapter compares formatted price dates against; set in
	 * onCreateView.
	 */
	String today = "";
	String yesterday = "";
	String tomorrow = "";
	String thisYear = "";
	String lastYear = "";

	@Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.article_tab_prices, container, false);
		
		// Swipe to Refresh
		swipeLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipePrices);
		swipeLayout.setColorSchemeResources(android.R.color.holo_red_dark,
				android.R.color.holo_green_dark,
				android.R.color.holo_orange_dark,
				android.R.color.holo_blue_dark);
		swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			public void onRefresh() {

                ((ArticleView) getActivity()).receiveData(true);
			}
		});
		// Shown until ListViewLoad finishes, whichever branch it takes.
		swipeLayout.setRefreshing(true);
		
		fabAddPrice = (FloatingActionButton) rootView.findViewById(R.id.fabAddPrice);
        fabAddPrice.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.fab_add)));
		emptyTextView = (TextView) rootView.findViewById(R.id.txtEmptyPrices);
		
		// headerView is the view that will be the header of all pages. It appears at the top and scrolls
		// off the screen as any ListView it is added to.
		// Create the header view.
		listHeaderView = (LinearLayout) inflater.inflate(R.layout.article_tab_prices_header, null);
		headerImage = (ImageView) listHeaderView.findViewById(R.id.headerImage);
		headerImageOrigin = (ImageView) listHeaderView.findViewById(R.id.headerImageOrigin);
		headerImageVerified = (ImageView) listHeaderView.findViewById(R.id.headerImageVerified);
		headerImageUserGrade = (ImageView) listHeaderView.findViewById(R.id.headerImageUserGrade);
		headerImageBio = (ImageView) listHeaderView.findViewById(R.id.headerImageBio);
		headerName = (TextView) listHeaderView.findViewById(R.id.headerName);
		headerBarcode = (TextView) listHeaderView.findViewById(R.id.headerBarcode);
		headerAmountList = (Spinner) listHeaderView.findViewById(R.id.headerAmountList);
		headerNotes = (TextView) listHeaderView.findViewById(R.id.headerNotes);
		headerShoppingLists = (TextView) listHeaderView.findViewById(R.id.headerShoppingLists);
		fabAddToList = (FloatingActionButton) listHeaderView.findViewById(R.id.fabAddToList);
		fabSendReport = (FloatingActionButton) listHeaderView.findViewById(R.id.fabSendReport);
		fabIgnore = (FloatingActionButton) listHeaderView.findViewById(R.id.fabIgnore);
		btnChangeMultiFactor = (Button) listHeaderView.findViewById(R.id.btnChangeMultiplicationFactor);
		btnChangeDivFactor = (Button) listHeaderView.findViewById(R.id.btnChangeDivisionFactor);

		fabAddToList.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.fab_add)));
		fabSendReport.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.fab_red)));
		fabIgnore.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.fab_default_color)));

		// A recreated view starts with no scaling, even if the fragment object kept older factor
		// values.
		factorValue = 1.0;
		factorType = 0.0;
		// The listeners need the button references found above, so they must be registered after
		// the lookups.
		ButtonListenerAddToList();
		ButtonListenerIgnore();
		ButtonListenerSendReport();
		ButtonListenerNewPrice();
		ButtonListenerChangeMultiplicationFactor();
		ButtonListenerChangeDivisionFactor();

		// On the first creation mAmountUnit is still null, so this hides the unit spinner until
		// CheckLocalData fills the list.
		LoadSpinnerAmountUnit();
		OnChangePriceUnit();
		
		// These are computed once per view, with the same empty pattern argument the adapter later
		// passes to formatDate, so string equality can match them.
		today = CommonClass.GetToday("");
		yesterday = CommonClass.GetYesterday("");
		tomorrow = CommonClass.GetTomorrow("");
		thisYear = CommonClass.GetYear();
		lastYear = CommonClass.GetLastYear();


        return rootView;
    }




	/**
	 * Runs once the activity exists, so the cast is valid; false requests a normal load, whereas
	 * the swipe asks for a forced one.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		((ArticleView)getActivity()).receiveData(false);
		
	}

	/**
	 * Store barcodes, bad barcodes and an empty key hide the list and the add-price button and
	 * show a notice instead. Any other key loads the local data, puts the header back on the list,
	 * binds a fresh adapter and shows or hides ads. The refresh spinner is stopped in both cases.
	 */
	public void ListViewLoad(String keyName, Boolean isOffline) {
		
		Boolean isStoreBarcode = CommonClass.IsStoreBarcode(keyName);
		Boolean isBadBarcode = CommonClass.IsBadBarcode(keyName);
		
		// An empty key takes the bad-barcode notice, because the first branch checks only the
		// store flag.
		if(isStoreBarcode || isBadBarcode || keyName.length() == 0) {
			fabAddPrice.setVisibility(View.GONE);
			emptyTextView.setVisibility(View.VISIBLE);
			getListView().setVisibility(View.GONE);
			if(isStoreBarcode) {
				emptyTextView.setText(getString(R.string.NoticeStoreBarcode));
			}
			else if(isBadBarcode || keyName.length() == 0) {
				emptyTextView.setText(getString(R.string.NoticeBadBarcode));
			}
		
		}
		else {
			
			// Check if we are in offline mode
			if(!((ArticleView)getActivity()).IsCurrent()) {
				// Only the local parameter changes; a stale activity article is treated like
				// offline data, so the activity flags below are not read.
				isOffline = true;
			}
			
			fabAddPrice.setVisibility(View.VISIBLE);
			emptyTextView.setVisibility(View.GONE);
			
			if(!isOffline) {
				isUnknownArticle = ((ArticleView)getActivity()).IsUnknownArticle();
				isSloveneOrigin = ((ArticleView)getActivity()).IsSloveneOrigin();
				isForceRefresh = ((ArticleView)getActivity()).IsForceRefresh();
				isVerified = ((ArticleView)getActivity()).IsVerified();
				isUserIgnored = ((ArticleView)getActivity()).IsUserIgnored();
			}
			
			// Load the local offline data
			CheckLocalData(keyName, isOffline);
	
			// Prepare the ListView
			final ListView listView = getListView();
			// The adapter is rebuilt below after CheckLocalData, because that method replaces the
			// mPrices list object.
			registerForContextMenu(listView);
			
			// Add the header view.
			if(listHeaderView != null) {
				// Removing the header first keeps repeated loads from stacking several copies of
				// it on the ListView.
				listView.removeHeaderView(listHeaderView);
			}
			listView.addHeaderView(listHeaderView);

			listView.setAdapter(new PricesListAdapter(listView.getContext(), mPrices));
			
			
			// A non-empty auth token or a txtStatistics value of exactly three characters counts
			// as premium here and in CheckLocalData, which hides the ads.
			String authToken = CommonClass.settingsUserCustom.getString("settingsUserAuthToken", "");
			String txtStatistics = CommonClass.settings.getString("txtStatistics", "");
			
			// Ads
			if(authToken.length() > 0 || txtStatistics.length() == 3) {		
				// Premium mode
				CommonClass.hideAds((LinearLayout) listHeaderView, R.id.adViewArticle);

			} else {
				CommonClass.putAds((LinearLayout) listHeaderView, R.id.adViewArticle);

			}

		}
		swipeLayout.setRefreshing(false);


		
	}
	
	
	/**
	 * The whole body runs inside one try, so any exception is logged with the method name of its
	 * first stack frame and skips every later header step. The database is closed in finally in
	 * every case.
	 */
	public void CheckLocalData(String barcode, Boolean isOffline) {

		// Get local article data
		DatabaseUserClass user_db = new DatabaseUserClass(getContext());

		try {

		Boolean showNoticeUnknownProduct = false;

		// The factor buttons and spinner are made visible first; the unknown-article branch and
		// the no-price branch hide them again where needed.
		btnChangeMultiFactor.setVisibility(View.VISIBLE);
		btnChangeDivFactor.setVisibility(View.VISIBLE);
		headerAmountList.setVisibility(View.VISIBLE);

		// Both lists are created together, so mAmountUnit exists whenever mPrices does; clearing
		// keeps the same unit list object, while mPrices is replaced further down anyway.
		if (mPrices == null) {
			mPrices = new ArrayList<PriceObject>();
			mAmountUnit = new ArrayList<AmountUnitObject>();
		} else {
			mPrices.clear();
			mAmountUnit.clear();
		}
		
		// Get article name
		String name = user_db.GetArticleName(barcode);
		
		// Get is the product unknown
		String is_unknown = user_db.GetArticleIsUnknown(barcode);
		
		String barcodeFmt = CommonClass.FormatBarcodeSpaces(barcode);
		
		headerBarcode.setText(barcodeFmt);
		headerName.setText(name);
		
    	// Get the settings
    	String authToken = CommonClass.settingsUserCustom.getString("settingsUserAuthToken", "");
    	String txtStatistics = CommonClass.settings.getString("txtStatistics", "");
		
		// A missing name, an unknown marker of "1" or empty, or the flag set earlier by the
		// activity all count as unknown. For example, name "Milk" with marker "0" and the flag
		// false is known.
		if (name.length() == 0 || is_unknown.equals("1")
				|| is_unknown.equals("") || isUnknownArticle) {

			// The click handlers check this flag, so add-to-list, ignore and report do nothing for
			// an unknown article.
			isUnknownArticle = true;

			// Unknown product
			headerNotes.setVisibility(View.VISIBLE);
			headerNotes.setText(Html.fromHtml(CommonClass.applyBoldRedFormat(getString(R.string.NoticeUnknownProduct))));
			headerNotes.setTypeface(null, Typeface.BOLD);
			headerNotes.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

			// Disable all the fabAddToList
			fabAddToList.setVisibility(View.GONE);
			fabIgnore.setVisibility(View.GONE);
			fabSendReport.setVisibility(View.GONE);
			btnChangeMultiFactor.setVisibility(View.GONE);
			btnChangeDivFactor.setVisibility(View.GONE);
			headerAmountList.setVisibility(View.GONE);

			// Remembered so the price-note logic further down does not replace the unknown-product
			// notice.
			showNoticeUnknownProduct = true;

		} else {

			// Resets the flag left over from a previous unknown load of this fragment.
			isUnknownArticle = false;

			btnChangeMultiFactor.setVisibility(View.VISIBLE);
			btnChangeDivFactor.setVisibility(View.VISIBLE);

			// Prikazi fabe
			if(authToken.length() > 0 || txtStatistics.length() == 3) {	
				fabAddToList.setVisibility(View.VISIBLE);
				fabIgnore.setVisibility(View.VISIBLE);
				if(authToken.length() > 0) {
					fabSendReport.setVisibility(View.VISIBLE);
				}
				
			}		
		
		}

		
		// Show add price fab if user is logged in
		if(authToken.length() > 0) {
			fabAddPrice.setVisibility(View.VISIBLE);
		}
		else {
			fabAddPrice.setVisibility(View.GONE);
		}
		
		
		// Get amount unit data for mPrices custom calculation
		String amounts = user_db.GetArticleAmounts(barcode);
		
		if(amounts.length() > 0) {
	
			String[] amountUnit = null;
			
			// Entries are "amount/unit" pairs joined by "$$", e.g. "0.5/2$$1/3" gives amount "0.5"
			// unit 2, then amount "1" unit 3. Each part is trimmed, so spaces around "$$" are
			// allowed. An entry without a slash is skipped.
			String[] q = amounts.split("\\$\\$");
			
			for (int i = 0; i < q.length; i++) {
				
				AmountUnitObject au = new AmountUnitObject();
				String val = q[i].trim();
				
				amountUnit = val.split("/");
				if (amountUnit.length < 2) {
					continue;
				}
				au.amount = amountUnit[0];
				// A unit that is not an integer throws here, and the catch at the end of the
				// method skips the rest of the header update.
				au.unit = Integer.valueOf(amountUnit[1]);
				
				mAmountUnit.add(au);

	
			}
		
		}
		
		// Fills the unit selection, or hides it when the article has no amount units.
		LoadSpinnerAmountUnit();
		
		// An article that is already listed gets the neutral tint and a bold caption followed by
		// the names of its lists; otherwise the add tint is used and the line is hidden.
		if(user_db.IsBarcodeInShoppingListExists(barcode, 0)) {
        	fabAddToList.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.fab_default_color)));
        	String allListsForBarcode = user_db.GetAllListsForBarcodeCommaDelimited(barcode);
			headerShoppingLists.setVisibility(View.VISIBLE);
        	headerShoppingLists.setText(Html.fromHtml(CommonClass.applyBold(getString(R.string.ShoppingListShortTitle) + ": ") + allListsForBarcode));
		}
		else {
        	fabAddToList.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.fab_add)));
			headerShoppingLists.setVisibility(View.GONE);
		}

		boolean isIgnoredUserSendEnabled = CommonClass.settings.getBoolean("cbSendIgnored", false);
		
		// Red means ignored: either stored locally as ignored, or ignored through the activity
		// flag while cbSendIgnored is on. MarkIgnored tests the same condition, so the tint always
		// shows what the next tap will undo.
		if(!user_db.IgnoredExists(barcode) && (!isUserIgnored || !isIgnoredUserSendEnabled)) {
        	fabIgnore.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.fab_default_color)));
		}
		else {
        	fabIgnore.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.fab_red)));
		}
		
		
		// Get prices local
		mPrices = user_db.GetOfflinePrices(barcode);

		if (mPrices.size() > 0) {
			
			// Calculate unit prices
			for (int i = 0; i < mPrices.size(); i++) {

				PriceObject p = mPrices.get(i);

				// Every price gets one copy of each amount unit with its own computed price,
				// appended to p.au in mAmountUnit order, and the adapter indexes it by spinner
				// position minus one.
				for (AmountUnitObject a : mAmountUnit) {

					AmountUnitObject new_a = new AmountUnitObject();

					new_a.amount = a.amount;
					new_a.unit = a.unit;

                    // A decimal comma is converted before parsing, so "1,20" becomes 1.2.
                    Double priceTemp = Double.valueOf(p.price.replace(",", "."));
                    Double amountTemp = Double.valueOf(new_a.amount);

					// The result is rounded to three decimals here and to two later, when the row
					// is shown.
					new_a.price = CommonClass.roundThreeDecimals(CommonClass.amountUnitCalculator(new_a.unit, priceTemp, amountTemp));

					p.au.add(new_a);

				}

			}

			// Add header to mPrices
			PriceObject prHeader = new PriceObject();
			prHeader.price = this.getString(R.string.PriceTabPrice);
			prHeader.date = this.getString(R.string.PriceTabDate);
			prHeader.store = this.getString(R.string.PriceTabStore);
			prHeader.store_id = "";
			prHeader.store_branch_id = "";
			prHeader.country_id = String.valueOf(204);
			prHeader.discount = "0";
			mPrices.add(0, prHeader);
			
			
			// Offline data gets a notice that the prices are local, worded differently for unknown
			// articles. Online, the notes line is hidden unless it carries the unknown-product
			// notice.
			if(isOffline) {
				if(showNoticeUnknownProduct) {
					headerNotes.setVisibility(View.VISIBLE);
					headerNotes.setText(Html.fromHtml(CommonClass.applyBoldRedFormat(getString(R.string.NoticeOfflinePriceUnknownProductInformation))));
				}
				else {
					headerNotes.setVisibility(View.VISIBLE);
					headerNotes.setText(Html.fromHtml(CommonClass.applyBoldRedFormat(getString(R.string.NoticeOfflinePriceInformation))));
				}
			}
			else {
				if(!showNoticeUnknownProduct) {
					headerNotes.setVisibility(View.GONE);
					headerNotes.setText("");
				}
			}
			
		}
		else if(!showNoticeUnknownProduct) {
			// No prices. An unknown article keeps its unknown-product notice (and has its unit
			// selection hidden already).
			headerNotes.setVisibility(View.VISIBLE);
			headerNotes.setText(getString(R.string.NoPriceInformation));
			headerNotes.setTypeface(null, Typeface.BOLD);
			headerNotes.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			headerAmountList.setVisibility(View.GONE);
		}
		
		
		// Load the image

		CommonClass.GetImageFileBitmap(getActivity().getApplicationContext(), headerImage, CommonClass.imageType.article, barcode + ".jpg", -365, isForceRefresh);
		
		// Attempt to get the image from the server
		if(CommonClass.isNetworkAvailable(getContext()) && CommonClass.networkTransferPictureSetting >= CommonClass.NetworkConnectionType(getContext())) {
            CustomImageClass customImage = new CustomImageClass();
            customImage.img = headerImage;
            customImage.keyName = barcode;
            customImage.imageType_2 = CommonClass.imageType.article;
            new CommonClass.URLImage().execute(customImage);
		}

		// Origin image
		if(isSloveneOrigin) {

            // The origin flag is set only by an online load; the country image comes from a local
            // file, and the server is asked only when that file cannot be loaded.
            headerImageOrigin.setVisibility(View.VISIBLE);

			// Get local country image
			if(!CommonClass.GetImageFileBitmap(getActivity().getApplicationContext(), headerImageOrigin, CommonClass.imageType.country, "country_si.png", -30, false)) {

				// Attempt to get the image from the server
				if(CommonClass.isNetworkAvailable(getContext()) && CommonClass.networkTransferPictureSetting >= CommonClass.NetworkConnectionType(getContext())) {
                    CustomImageClass customImage = new CustomImageClass();
                    customImage.img = headerImageOrigin;
                    customImage.keyName = "si";
                    customImage.imageType_2 = CommonClass.imageType.country;
                    new CommonClass.URLImage().execute(customImage);
				}

			}

		}
		
		// User verified
		if(isVerified) {
			// Only ever made visible here; this method never hides it again.
			headerImageVerified.setVisibility(View.VISIBLE);
		}
		
		// Bio image
		if(((ArticleView)getActivity()).IsArticleBio()) {
			headerImageBio.setVisibility(View.VISIBLE);
		}
		else {
			headerImageBio.setVisibility(View.GONE);
		}

		// User comment/grade
		ArticleUserCommentObject userComment = user_db.ArticleHasComment(barcode);


		if(userComment != null) {
			headerImageUserGrade.setVisibility(View.VISIBLE);

			if(userComment.user_grade == 0) {
				headerImageUserGrade.setImageResource(R.drawable.ic_sentiment_neutral_black);
			}
			else if(userComment.user_grade == 1) {
				headerImageUserGrade.setImageResource(R.drawable.mi_sentiment_very_dissatisfied);
			}
			else if(userComment.user_grade == 2) {
				headerImageUserGrade.setImageResource(R.drawable.mi_sentiment_dissatisfied);
			}
			else if(userComment.user_grade == 3) {
				headerImageUserGrade.setImageResource(R.drawable.mi_sentiment_neutral);
			}
			else if(userComment.user_grade == 4) {
				headerImageUserGrade.setImageResource(R.drawable.mi_sentiment_satisfied);
			}
			else if(userComment.user_grade == 5) {
				headerImageUserGrade.setImageResource(R.drawable.mi_sentiment_very_satisfied);
			}
		}
		else {
			headerImageUserGrade.setVisibility(View.GONE);
		}
		
		} catch(Exception ex) {
			CommonClass.LogFunction(CommonClass.LogLevelCustom.Error, ex.getStackTrace()[0].getMethodName(), ex.getMessage());
		} finally {
			// Close local db
			user_db.close();
		}

    }
	
	/**
	 * Position 0 is the original price, followed by one calculated-price entry per amount unit, in
	 * list order. Two units therefore give three entries, and positions 1 and 2 map to au indexes
	 * 0 and 1.
	 */
	private void LoadSpinnerAmountUnit() {
	
		try {
        if(mAmountUnit != null && mAmountUnit.size() > 0) {
            headerAmountList.setVisibility(View.VISIBLE);
    		List<String> list = new ArrayList<String>();
    		list.add(getString(R.string.PriceTabUnitOriginalPrice));
    		
    		for (AmountUnitObject au : mAmountUnit) {
    			
    			String thisUnit = CommonClass.amountUnitLoader(au.unit, getContext());
    			
    			list.add(getString(R.string.PriceTabCalculatedPrice) + " " + thisUnit);
    		}
    		
    		  dataAdapter = new ArrayAdapter<String>(getActivity(), R.layout.custom_spinner, list);
    		  dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    		  headerAmountList.setAdapter(dataAdapter);
        }
        else {
            headerAmountList.setVisibility(View.GONE);
        }

        } catch(Exception ex) {
			CommonClass.LogFunction(CommonClass.LogLevelCustom.Error, ex.getStackTrace()[0].getMethodName(), ex.getMessage());
		}
		   
	}



	   /**
	    * Saves the chosen position and binds a new adapter, so every row is drawn again with the
	    * new price choice.
	    */
	   public void OnChangePriceUnit() {
	        try {
	        
	        	headerAmountList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				    @Override
				    public void onItemSelected(AdapterView<?> parent, View view,
				            int position, long id) {
				    	
				    	// A selection event can arrive with no item selected, and then the
				    	// previous index is kept.
				    	if (headerAmountList.getSelectedItem() != null) {
				    																	
				    		selectedPriceIndex = headerAmountList.getSelectedItemPosition();
				    		
				    		if (mPrices != null && mPrices.size() > 0) {

				    	    	final ListView listView = getListView();				    			
				    		    // A fresh adapter on the same mPrices forces getView to run again
				    		    // for the visible rows.
				    		    listView.setAdapter(new PricesListAdapter(listView.getContext(), mPrices));
				    		}
				    		
				    	} 

				    }
				    
				    @Override
				    public void onNothingSelected(AdapterView<?> arg0) {

				    }

				});
	        	
	        } catch(Exception ex) {
				CommonClass.LogFunction(CommonClass.LogLevelCustom.Error, ex.getStackTrace()[0].getMethodName(), ex.getMessage());
			}
	    }
	
    /**
     * Opens the add-price dialog with empty price fields, a discount of -1, the header name and
     * the unknown flag.
     */
    public void ButtonListenerNewPrice() {
        try
        {
            fabAddPrice.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                				
                	((ArticleView)getActivity()).DialogAddPrice("", "", -1, "", "", headerName.getText().toString(), "", isUnknownArticle);
                	
                }
            });
        } catch (Exception ex) {
			CommonClass.LogFunction(CommonClass.LogLevelCustom.Error, ex.getStackTrace()[0].getMethodName(), ex.getMessage());
		}
    }
    
    /**
     * Updates the add-to-list tint and list names after the activity changes lists. Here the names
     * line is shown only when at least one list name comes back; the database is closed at the
     * end, with no finally.
     */
    public void MarkAddToList(String barcode) {
    	DatabaseUserClass user_db = new DatabaseUserClass(getContext());
    	if(user_db.IsBarcodeInShoppingListExists(barcode, 0)) {
        	fabAddToList.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.fab_default_color)));
    	}
    	else {
        	fabAddToList.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.fab_add)));
    	}

    	String allListsForBarcode = user_db.GetAllListsForBarcodeCommaDelimited(barcode);
		headerShoppingLists.setVisibility(allListsForBarcode.length() > 0 ? View.VISIBLE : View.GONE);
    	headerShoppingLists.setText(Html.fromHtml(CommonClass.applyBold(getString(R.string.ShoppingListShortTitle) + ": ") + allListsForBarcode));

        user_db.close();
    }
    
    /**
     * Toggles the ignore state with the same test CheckLocalData uses for the tint: an article
     * that is not ignored is stored as ignored, turned red and reported to the activity as 1;
     * otherwise the record is deleted, the tint reset and 0 reported.
     */
    public void MarkIgnored(String barcode) {

    	DatabaseUserClass user_db = new DatabaseUserClass(getContext());

    	boolean isIgnoredUserSendEnabled = CommonClass.settings.getBoolean("cbSendIgnored", false);
		
		if(!user_db.IgnoredExists(barcode) && (!isUserIgnored || !isIgnoredUserSendEnabled)) {
			user_db.SetIgnore(barcode);
        	fabIgnore.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.fab_red)));
			((ArticleView)getActivity()).IgnoreStatusUpdate(1);
		}
		else {
			user_db.DeleteIgnore(barcode);
        	fabIgnore.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.fab_default_color)));
			((ArticleView)getActivity()).IgnoreStatusUpdate(0);
		}

        user_db.close();

    }
    
    public void ButtonListenerAddToList() {
        try
        {
            fabAddToList.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                	
                	// The header shows a spaced barcode, so the spaces are removed before the
                	// length check; "123 4567 8" becomes "12345678", eight characters, which
                	// passes.
                	String barcode = headerBarcode.getText().toString().trim().replace(" ", "");
                	
                	// Barcodes of seven characters or fewer, and unknown articles, are ignored
                	// silently.
                	if(barcode.length() > 7 && !isUnknownArticle)
                		((ArticleView)getActivity()).DialogAddToList();
                }
            });
        } catch (Exception ex) {
			CommonClass.LogFunction(CommonClass.LogLevelCustom.Error, ex.getStackTrace()[0].getMethodName(), ex.getMessage());
		}
    }
    
    public void ButtonListenerIgnore() {
        try
        {
            fabIgnore.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                	String barcode = headerBarcode.getText().toString().trim().replace(" ", "");
                	if(barcode.length() > 7 && !isUnknownArticle)
                		MarkIgnored(barcode);


                }
            });
        } catch (Exception ex) {
			CommonClass.LogFunction(CommonClass.LogLevelCustom.Error, ex.getStackTrace()[0].getMethodName(), ex.getMessage());
		}
    }
    
    public void ButtonListenerSendReport() {
        try
        {
            fabSendReport.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                	String barcode = headerBarcode.getText().toString().trim().replace(" ", "");
                	if(barcode.length() > 7 && !isUnknownArticle)
                		((ArticleView)getActivity()).DialogReport();

                }
            });
        } catch (Exception ex) {
			CommonClass.LogFunction(CommonClass.LogLevelCustom.Error, ex.getStackTrace()[0].getMethodName(), ex.getMessage());
		}
    }
    
    /**
     * The int type is stored as a double; the adapter compares it with 0.0 and 1.0 when it binds
     * the rows.
     */
    public void RefreshList(Double factor, int type) {
    	
		factorValue = factor;
		factorType = type;	

		// invalidateViews rebinds the rows, so they show the prices with the new factor.
		getListView().invalidateViews();
    	
    }
    
    
	/**
	 * Type 0 marks the dialog as the multiplication case; the current factor is passed so the
	 * dialog can start from it.
	 */
	public void ButtonListenerChangeMultiplicationFactor() {
		try

		{
			btnChangeMultiFactor.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					((ArticleView)getActivity()).DialogChangeFactor(factorValue, 0);
				}
			});
		} catch (Exception ex) {
			CommonClass.LogFunction(CommonClass.LogLevelCustom.Error, ex.getStackTrace()[0].getMethodName(), ex.getMessage());
		}
	}
	

	/**
	 * Type 1 marks the division case; the adapter then divides prices by the chosen factor.
	 */
	public void ButtonListenerChangeDivisionFactor() {
		try

		{
			btnChangeDivFactor.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					((ArticleView)getActivity()).DialogChangeFactor(factorValue, 1);
				}
			});
		} catch (Exception ex) {
			CommonClass.LogFunction(CommonClass.LogLevelCustom.Error, ex.getStackTrace()[0].getMethodName(), ex.getMessage());
		}
	}
    

	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		try {

		String authToken = CommonClass.settingsUserCustom.getString("settingsUserAuthToken", "");
		
        // Position counts the ListView header view, so position 1 maps to mPrices index 0, the
        // caption row, which the price-text check below skips.
        PriceObject po = mPrices.get(position - 1);
        // Only logged-in users can open the price dialog, prefilled from the tapped row.
        if(!po.price.equals(getString(R.string.PriceTabPrice)) && authToken.length() > 0) {
        	((ArticleView)getActivity()).DialogAddPrice(po.price, po.store, Integer.valueOf(po.discount), "", po.discount_date_validity, headerName.getText().toString(), po.country_id, isUnknownArticle);
        }
        super.onListItemClick(l, v, position, id);

		} catch(Exception e) {

            CommonClass.LogFunction(CommonClass.LogLevelCustom.Error, e.getStackTrace()[0].getMethodName(), e.getMessage());

        }
    }
	
	/**
	 * Wraps the same list object as mPrices, so changes to that object show up on the next redraw.
	 */
	private class PricesListAdapter extends ArrayAdapter<PriceObject> {
		private List<PriceObject> mObjects;
		
		public PricesListAdapter(Context context, List<PriceObject> objects) {
			super(context, R.layout.article_tab_prices_item, android.R.id.text1,
					objects);
			mObjects = objects;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View list_item = null;
			try {
				// Existing row views are reused when the ListView supplies them; otherwise a new
				// one is inflated.
				if (convertView == null) {
					
					LayoutInflater inflater = (LayoutInflater) getContext()
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					list_item = inflater.inflate(R.layout.article_tab_prices_item,
							parent, false);
				} else {
					list_item = convertView;
				}

				final PriceObject object_item = mObjects.get(position);

				ImageView store_image = (ImageView) list_item.findViewById(R.id.store_image);
				TextView mCostView = (TextView) list_item.findViewById(R.id.price);
				TextView mDateView = (TextView) list_item.findViewById(R.id.date);
				
			
				// The first list row is the caption row from CheckLocalData, drawn on a dark
				// background with white text; the other rows alternate two backgrounds by even and
				// odd position.
				if(position == 0) {
					// Header
					list_item.setBackgroundResource(R.color.colorPrimaryDark);
					mCostView.setTextColor(Color.WHITE);
					mDateView.setTextColor(Color.WHITE);
				}
				else {
					if(position % 2 == 0) {
						list_item.setBackgroundResource(R.drawable.alt_price_background_light);
					}
					else {
						list_item.setBackgroundResource(R.drawable.alt_price_background_dark);
					}
					
					mCostView.setTextColor(Color.BLACK);
					mDateView.setTextColor(Color.BLACK);
				}
				
				
				// Recognises the caption row by its price text and prints the column captions in
				// bold, with no store image.
				if(object_item.price.equals(getString(R.string.PriceTabPrice))) {
					store_image.setVisibility(View.INVISIBLE);
					mCostView.setText(Html.fromHtml(CommonClass.applyBold(object_item.price)));
				    mDateView.setText(Html.fromHtml(CommonClass.applyBold(object_item.date)));
				}
				else {
					

					Double priceValue = 0.0;
					
					Double factorMultiplier = 1.0;

					// factorMultiplier stays 1.0 for a type other than 0 or 1. Type 1 with
					// factorValue 4 gives 0.25.
					if(factorType == 0.0)
					{				
						factorMultiplier = factorValue;
					}
					else if(factorType == 1.0)
					{
						factorMultiplier = 1 / factorValue;
					}
					

					String finalPrice = "";
					
					// Price 0 is base price, anything other is unit price
					if(selectedPriceIndex == 0) {						
						
						// For example "1,25" with factor 2 gives 2.5 before two-decimal rounding
						// and the euro sign.
						priceValue = Double.valueOf(object_item.price.replace(",", "."));
						priceValue = priceValue * factorMultiplier;
						
						finalPrice = CommonClass.roundTwoDecimals(priceValue) + "\u20ac";
					}
					else {
						
						// objectItem.au are indexed by 0 in unit price
						priceValue = Double.valueOf(object_item.au.get(selectedPriceIndex - 1).price.replace(",", "."));	
						priceValue = priceValue * factorMultiplier;
						
						finalPrice = CommonClass.roundTwoDecimals(priceValue) + "\u20ac";
					}
					

					String finalDate = "";
					int discountValue = 0;

					// A discounted price is shown in bold red, and the date line shows when the
					// discount ends instead of when the price was recorded.
					if(!object_item.discount.equals("0")) {
						discountValue = Integer.valueOf(object_item.discount);

						mCostView.setText(Html.fromHtml(CommonClass.applyBoldRedFormat(finalPrice)));
						
						// If discount is active show discount end date
						finalDate = CommonClass.formatDate(object_item.discount_date_validity, "yyyy-MM-dd", "");
						
						if(finalDate.equals(today)) {
							finalDate = getString(R.string.DiscountUntil) + " " + getString(R.string.Today);
						}
						else if(finalDate.equals(yesterday)) {
							finalDate = getString(R.string.DiscountUntil) + " " + getString(R.string.Yesterday);
						}
						else if(finalDate.equals(tomorrow)) {
							finalDate = getString(R.string.DiscountUntil) + " " + getString(R.string.Tomorrow);
						}
						else {
							// A date from last year gets the full day.month.year form with the
							// year in italics, a date from this year gets day and short month, and
							// any other year gets the full date.
							if(finalDate.contains(lastYear)) {
								
								finalDate = CommonClass.formatDate(object_item.discount_date_validity, "yyyy-MM-dd", "d.M.yyyy");
								
								finalDate = finalDate.replace(lastYear, "<i>" + lastYear + "</i>");
								finalDate = CommonClass.applyBold(getString(R.string.DiscountUntil) + " " + finalDate);
							}
							else if(finalDate.contains(thisYear)){
								finalDate = CommonClass.formatDate(object_item.discount_date_validity, "yyyy-MM-dd", "d. MMM");
								finalDate = CommonClass.applyBold(getString(R.string.DiscountUntil) + " " + finalDate);
							}
							else {
								finalDate = CommonClass.formatDate(object_item.discount_date_validity, "yyyy-MM-dd", "d.M.yyyy");
								finalDate = CommonClass.applyBold(getString(R.string.DiscountUntil) + " " + finalDate);
							}
							
						}

						// Codes 1, 3, 4, 5, 6 and 8 add a type label in brackets; any other code
						// adds nothing.
						if(discountValue == 1) {
							finalDate += " (" + getString(R.string.DiscountTypeCampaign) + ")";
						}
						else if(discountValue == 3) {
							finalDate += " (" + getString(R.string.DiscountTypeMember) + ")";
						}
						else if(discountValue == 4) {
							finalDate += " (" + getString(R.string.DiscountType1) + ")";
						}
						else if(discountValue == 5) {
							finalDate += " (" + getString(R.string.DiscountType2) + ")";
						}
						else if(discountValue == 6) {
							finalDate += " (" + getString(R.string.DiscountType3) + ")";
						}
						else if(discountValue == 8) {
							finalDate += " (" + getString(R.string.DiscountTypeCoupon) + ")";
						}
						
						mDateView.setText(Html.fromHtml(CommonClass.applyRedFormat(finalDate)));

					}
					else {
						
						mCostView.setText(finalPrice);

						// For an ordinary price, the recording date is shown as Today, Yesterday
						// or Tomorrow when it matches. Otherwise it gets the same year-based
						// formats, but a date outside this year and last year keeps its
						// empty-pattern form.
						finalDate = CommonClass.formatDate(object_item.date, "yyyy-MM-dd", "");
						
						if(finalDate.equals(today)) {
							finalDate = getString(R.string.Today);
						}
						else if(finalDate.equals(yesterday)) {
							finalDate = getString(R.string.Yesterday);
						}
						else if(finalDate.equals(tomorrow)) {
							finalDate = getString(R.string.Tomorrow);
						}
						else {
							if(finalDate.contains(lastYear)) {
									
									finalDate = CommonClass.formatDate(object_item.date, "yyyy-MM-dd", "d.M.yyyy");
									finalDate = finalDate.replace(lastYear, "<i>" + lastYear + "</i>");
							}
							else if(finalDate.contains(thisYear)){
								finalDate = CommonClass.formatDate(object_item.date, "yyyy-MM-dd", "d. MMM");
							}
							
						}
						
					    mDateView.setText(Html.fromHtml(finalDate));

					}


					
					// Check if store image exists

					if(object_item.store_key.length() > 0 && !CommonClass.GetImageFileBitmap(getContext(), store_image, CommonClass.imageType.store, "store_" + object_item.store_key + ".png", -30, false)) {
						if(CommonClass.isNetworkAvailable(getContext()) && CommonClass.networkTransferPictureSetting >= CommonClass.NetworkConnectionType(getContext())) {
                            CustomImageClass customImage = new CustomImageClass();
                            customImage.img = store_image;
                            customImage.keyName = object_item.store_key;
                            customImage.imageType_2 = CommonClass.imageType.store;
                            new CommonClass.URLImage().execute(customImage);
						}
					}

					
				}

			} catch (Exception ex) {
				CommonClass.LogFunction(CommonClass.LogLevelCustom.Error,
						ex.getStackTrace()[0].getMethodName(), ex.getMessage());
			}

			// After a caught exception the row may be only partly filled, or null if inflating
			// failed.
			return list_item;
		}

		/**
		 * Android treats view type -1 as not to be recycled, so rows are usually inflated fresh
		 * rather than reused through convertView.
		 */
		@Override
		public int getItemViewType(int position) {
			return -1;
		}

	}

}
