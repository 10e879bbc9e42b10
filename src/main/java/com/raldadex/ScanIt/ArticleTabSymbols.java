/*
 * Lists an article's symbols, each as a picture with a description. ListViewLoad takes the symbols
 * from the hosting ArticleView and attaches a SymbolListAdapter. Its getView maps each symbol's
 * type to an image category and file-name prefix, then looks the picture up in the local cache.
 * When the picture is missing and the network rules allow it, a download is started.
 */
package com.raldadex.ScanIt;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

public class ArticleTabSymbols extends ListFragment {
    /**
     * Stays null until ListViewLoad runs, and stays null when the activity returns null.
     */
    protected List<SymbolJSON> mSymbols = null;

    public ArticleTabSymbols() {
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.article_tab_symbols, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Requires an ArticleView host and an existing list view; a null result from the activity
     * leaves the list without an adapter.
     */
    public void ListViewLoad() {
        mSymbols = ((ArticleView)getActivity()).GetArticleSymbols();

        ListView lv = getListView();
        registerForContextMenu(lv);

        if(mSymbols != null)
            lv.setAdapter(new SymbolListAdapter(lv.getContext(), mSymbols));
    }

    private class SymbolListAdapter extends ArrayAdapter<SymbolJSON> {
        private List<SymbolJSON> mObjects;

        public SymbolListAdapter(Context context, List<SymbolJSON> values) {
            super(context, R.layout.article_tab_symbols_item, android.R.id.text1, values);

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
                    v = vi.inflate(R.layout.article_tab_symbols_item, parent, false);
                }

                //Objects
                SymbolJSON o = mObjects.get(position);

                ImageView image = (ImageView) v.findViewById(R.id.symbolImage);
                TextView txt = (TextView) v.findViewById(R.id.symbolDescription);

                //Alternate row
                v.setBackgroundResource(R.drawable.alternate_background_light2);

                txt.setText(o.description);

                // Defaults apply to any type not matched below: category other and no prefix, so
                // the cache file is just the name plus .png. Types other and usage share category
                // symbol and prefix symbol_, so type usage with name x gives symbol_x.png.
                CommonClass.imageType imgType = CommonClass.imageType.other;
                String prefix = "";

                //Check where to save
                if(o.type.equals("hazard")) {
                    imgType = CommonClass.imageType.hazard;
                    prefix = "hazard_";
                }

                else if(o.type.equals("laundry")) {
                    imgType = CommonClass.imageType.laundry;
                    prefix = "laundry_";
                }

                else if(o.type.equals("recycling")) {
                    imgType = CommonClass.imageType.recycling;
                    prefix = "recycling_";
                }

                else if(o.type.equals("other") || o.type.equals("usage")) {
                    imgType = CommonClass.imageType.symbol;
                    prefix = "symbol_";
                }

                //Check in cache
                boolean res = CommonClass.GetImageFileBitmap(getActivity().getApplicationContext(), image, imgType, prefix + o.name + ".png", -30, false);

                // Downloads only when the cache lookup failed, a network is available and the
                // transfer setting is at least the current connection value. The key is the bare
                // name, since the prefix appears only in the cache file name.
                if (!res && CommonClass.isNetworkAvailable(getContext()) && CommonClass.networkTransferPictureSetting >= CommonClass.NetworkConnectionType(getContext())){
                    CustomImageClass customImage = new CustomImageClass();
                    customImage.img = image;
                    customImage.keyName = String.valueOf(o.name);
                    customImage.imageType_2 = imgType;

                    CommonClass.URLImage task = new CommonClass.URLImage();
                    task.execute(customImage);
                }
            } catch (Exception e) {
                // A null type throws at the first equals call and ends up here: it is logged, and
                // the partly filled row is still returned.
                CommonClass.LogFunction(CommonClass.LogLevelCustom.Error, e.getStackTrace()[0].getMethodName(), e.getMessage());
            }

            return v;
        }

        @Override
        public int getItemViewType(int position) {
            // AdapterView.ITEM_VIEW_TYPE_IGNORE keeps row views out of ListView recycling.
            return -1;
        }
    }

}
