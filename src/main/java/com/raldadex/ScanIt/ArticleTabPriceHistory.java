/*
 * Shows an article's price history per store as a list. ListViewLoad takes the rows from the
 * hosting ArticleView, keeps them in mPriceHistory and attaches a PriceHistoryListAdapter. Its
 * getView renders either a bold column-header row or a store row with discount, minimum price,
 * maximum price and a store logo. The logo comes from a local image cache; when it is missing, a
 * download task is started, subject to network state and the picture-transfer setting.
 */
package com.raldadex.ScanIt;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

public class ArticleTabPriceHistory extends ListFragment {
    /**
     * Stays null until ListViewLoad runs, and stays null when the activity returns null, in which
     * case no adapter is attached.
     */
    protected List<PriceHistoryJSON> mPriceHistory = null;

    public ArticleTabPriceHistory() {
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.article_tab_price_history, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Needs the list view to exist because getListView is called, and needs the host to be an
     * ArticleView because of the cast.
     */
    public void ListViewLoad() {
        mPriceHistory = ((ArticleView)getActivity()).GetArticlePriceHistory();

        ListView lv = getListView();
        registerForContextMenu(lv);

        if(mPriceHistory != null)
            lv.setAdapter(new PriceHistoryListAdapter(lv.getContext(), mPriceHistory));
    }

    private class PriceHistoryListAdapter extends ArrayAdapter<PriceHistoryJSON> {
        private List<PriceHistoryJSON> mObjects;

        public PriceHistoryListAdapter(Context context, List<PriceHistoryJSON> values) {
            super(context, R.layout.article_tab_price_history_item, android.R.id.text1, values);

            this.mObjects = values;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = null;
            try {
                if(convertView != null) {
                    v = convertView;
                }
                else    {
                    LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    v = vi.inflate(R.layout.article_tab_price_history_item, parent, false);
                }

                //Objects
                PriceHistoryJSON o = mObjects.get(position);

                ImageView image = (ImageView) v.findViewById(R.id.imagePriceHistoryStore);
                TextView priceHistoryStore = (TextView) v.findViewById(R.id.priceHistoryStore);
                TextView priceHistoryDiscount = (TextView) v.findViewById(R.id.priceHistoryDiscount);
                TextView priceHistoryMin = (TextView) v.findViewById(R.id.priceHistoryMin);
                TextView priceHistoryMax = (TextView) v.findViewById(R.id.priceHistoryMax);

                // Header rows hide the store logo and fill the four columns with bold labels from
                // string resources.
                if(o.isHeader) {
                    v.setBackgroundResource(R.color.yellow_light);
                    image.setVisibility(View.GONE);
                    priceHistoryStore.setText(Html.fromHtml(CommonClass.applyBold(getString(R.string.PriceHistoryTabHeaderStore))));
                    priceHistoryDiscount.setText(Html.fromHtml(CommonClass.applyBold(getString(R.string.PriceHistoryTabHeaderDiscount))));
                    priceHistoryMin.setText(Html.fromHtml(CommonClass.applyBold(getString(R.string.PriceHistoryTabHeaderMin))));
                    priceHistoryMax.setText(Html.fromHtml(CommonClass.applyBold(getString(R.string.PriceHistoryTabHeaderMax))));

                    priceHistoryStore.setTextColor(Color.BLACK);
                    priceHistoryDiscount.setTextColor(Color.BLACK);
                    priceHistoryMin.setTextColor(Color.BLACK);
                    priceHistoryMax.setTextColor(Color.BLACK);
                }
                else {
                    // Data rows alternate two backgrounds by position parity: even positions get
                    // light2, odd ones light0.
                    if (position % 2 == 0)
                        v.setBackgroundResource(R.drawable.alternate_background_light2);
                    else
                        v.setBackgroundResource(R.drawable.alternate_background_light0);

                    priceHistoryStore.setText(o.storeName);

                    // A one-character discount is set as plain text; anything longer is wrapped by
                    // applyBoldRedFormat and parsed as HTML.
                    if (o.priceDiscount.length() == 1)
                        priceHistoryDiscount.setText(o.priceDiscount);
                    else
                        priceHistoryDiscount.setText(Html.fromHtml(CommonClass.applyBoldRedFormat(o.priceDiscount)));

                    priceHistoryMin.setText(o.priceMin);
                    priceHistoryMax.setText(o.priceMax);

                    //Check in cache
                    if(o.storeKeyName.length() > 0) {
                        // Logos are looked up only for a non-empty storeKeyName, under store_ plus
                        // the key plus .png, so key abc gives store_abc.png; a false result leads
                        // to the download check below.
                        boolean res = CommonClass.GetImageFileBitmap(getContext(), image, CommonClass.imageType.store, "store_" + o.storeKeyName + ".png", -30, false);

                        // Downloads only when the cache lookup failed, a network is available, and
                        // the picture-transfer setting is at least the value NetworkConnectionType
                        // reports for the current connection.
                        if (!res && CommonClass.isNetworkAvailable(getContext()) && CommonClass.networkTransferPictureSetting >= CommonClass.NetworkConnectionType(getContext())){
                            // Bundles the target ImageView, the bare store key without prefix or
                            // extension, and the store image type for the URLImage task.
                            CustomImageClass customImage = new CustomImageClass();
                            customImage.img = image;
                            customImage.keyName = o.storeKeyName;
                            customImage.imageType_2 = CommonClass.imageType.store;

                            CommonClass.URLImage task = new CommonClass.URLImage();
                            task.execute(customImage);
                        }
                    }
                }
            } catch (Exception e) {
                // Errors, such as a null field on the row object, are logged with the top stack
                // frame's method name, and the row view is still returned.
                CommonClass.LogFunction(CommonClass.LogLevelCustom.Error, e.getStackTrace()[0].getMethodName(), e.getMessage());
            }

            return v;
        }

        @Override
        public int getItemViewType(int position) {
            // Returning AdapterView.ITEM_VIEW_TYPE_IGNORE keeps row views out of recycling, so a
            // header row's hidden logo is not carried onto a store row.
            return -1;
        }
    }

}
