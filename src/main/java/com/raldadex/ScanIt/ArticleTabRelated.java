/*
 * Lists articles related to the one shown and opens a tapped one in a new ArticleView.
 * ListViewLoad reads the current barcode, the related articles and a comma-separated string of
 * seen barcodes from the host activity, flags the seen articles, then attaches a
 * RelationListAdapter. Each row queries the local user database for shopping-list membership and a
 * user grade, shows matching icons and highlight, and loads the article picture from cache or
 * network. onListItemClick passes the barcode and seen string on to the next ArticleView and
 * finishes the current one.
 */
package com.raldadex.ScanIt;

import android.content.Context;
import android.content.Intent;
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

public class ArticleTabRelated extends ListFragment {
    /**
     * Shared by the adapter and onListItemClick; clicks index it by list position, so it must be
     * the same list the adapter was built from.
     */
    protected List<RelationJSON> mRelations = null;
    /**
     * Both are refreshed in ListViewLoad and forwarded unchanged as extras on every click.
     */
    String referrer = "", seenBarcodes = "";

    public ArticleTabRelated() {
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.article_tab_related, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    public void ListViewLoad() {
        referrer = ((ArticleView)getActivity()).GetArticleBarcode();

        mRelations = ((ArticleView)getActivity()).GetArticleRelations();
        seenBarcodes = ((ArticleView)getActivity()).GetSeenRelatedBarcodes();

        //Mark items already seen
        if(mRelations != null) {
            // Wrapping both sides in commas makes the match exact per entry. With seenBarcodes
            // 111,222 the text ,111,222, contains ,222,, so barcode 222 is flagged, while barcode
            // 22 is not because ,22, does not occur. Flags are only ever set here, never cleared.
            for (int i = mRelations.size() - 1; i >= 0; i--) {
                RelationJSON o = mRelations.get(i);

                // A barcode counts as seen if it is one of the comma-separated entries of the
                // seen string. The flag is set on the activity's own objects.
                if(("," + seenBarcodes + ",").indexOf("," + o.barcode + ",") != -1)
                    o.hasSeen = true;
            }
        }

        ListView lv = getListView();
        registerForContextMenu(lv);

        if(mRelations != null)
            lv.setAdapter(new RelationListAdapter(lv.getContext(), mRelations));
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        try {
            // If no list was loaded this throws; the exception is caught and logged below, and
            // nothing opens.
            RelationJSON o = mRelations.get(position);

            Intent newArticle = new Intent(getContext(), ArticleView.class);

            //Input Article data
            newArticle.putExtra("EAN_CODE", o.barcode);
            // The current article's barcode goes as the referrer, and the seen string is passed on
            // exactly as read, without adding the tapped barcode.
            newArticle.putExtra("EAN_CODE_REFERRER", referrer);
            newArticle.putExtra("EAN_CODE_SEEN", seenBarcodes);
            newArticle.putExtra("EAN_APP_MODULE", 2);
            newArticle.putExtra("UPDATE_NAME", false);

            startActivity(newArticle);
            // Finishing after startActivity lets the related article replace the current screen
            // instead of stacking another ArticleView on top.
            getActivity().finish();

            super.onListItemClick(l, v, position, id);
        } catch (Exception e) {
            CommonClass.LogFunction(CommonClass.LogLevelCustom.Error, e.getStackTrace()[0].getMethodName(), e.getMessage());
        }
    }

    private class RelationListAdapter extends ArrayAdapter<RelationJSON> {
        private List<RelationJSON> mObjects;

        public RelationListAdapter(Context context, List<RelationJSON> values) {
            super(context, R.layout.article_tab_related_item, android.R.id.text1, values);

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
                    v = vi.inflate(R.layout.article_tab_related_item, parent, false);
                }

                //Objects
                RelationJSON o = mObjects.get(position);

                ImageView relatedImage = (ImageView) v.findViewById(R.id.relatedImage);
                ImageView relatedImageSeen = (ImageView) v.findViewById(R.id.relatedImageSeen);
                TextView relatedName = (TextView) v.findViewById(R.id.relatedName);
                ImageView relatedImageShoppingList = (ImageView) v.findViewById(R.id.relatedImageShoppingList);
                ImageView relatedImageUserGrade = (ImageView) v.findViewById(R.id.relatedImageUserGrade);

                // A database connection is opened and closed for each row drawn, and both lookups
                // finish before any view is changed.
                DatabaseUserClass userDatabase = new DatabaseUserClass(getContext());
                Boolean isInShoppingList = userDatabase.IsBarcodeInShoppingListExists(o.barcode, 0);
                ArticleUserCommentObject userComment = userDatabase.ArticleHasComment(o.barcode);
                userDatabase.close();

                // Set when the article is on the shopping list or has a user comment; it overrides
                // the position-based striping below.
                Boolean isItemHighlighted = false;

                if(isInShoppingList) {
                    relatedImageShoppingList.setVisibility(View.VISIBLE);
                    isItemHighlighted = true;
                }
                else
                    relatedImageShoppingList.setVisibility(View.GONE);

                if(userComment != null) {
                    relatedImageUserGrade.setVisibility(View.VISIBLE);
                    isItemHighlighted = true;

                    // Grades 0 to 5 map to six icons, with grade 0 using a neutral icon separate
                    // from the one for grade 3; any other grade leaves the icon as it was.
                    if(userComment.user_grade == 0)
                        relatedImageUserGrade.setImageResource(R.drawable.ic_sentiment_neutral_black);
                    else if(userComment.user_grade == 1)
                        relatedImageUserGrade.setImageResource(R.drawable.mi_sentiment_very_dissatisfied);
                    else if(userComment.user_grade == 2)
                        relatedImageUserGrade.setImageResource(R.drawable.mi_sentiment_dissatisfied);
                    else if(userComment.user_grade == 3)
                        relatedImageUserGrade.setImageResource(R.drawable.mi_sentiment_neutral);
                    else if(userComment.user_grade == 4)
                        relatedImageUserGrade.setImageResource(R.drawable.mi_sentiment_satisfied);
                    else if(userComment.user_grade == 5)
                        relatedImageUserGrade.setImageResource(R.drawable.mi_sentiment_very_satisfied);
                }
                else
                    relatedImageUserGrade.setVisibility(View.GONE);

                //Alternate row
                if(isItemHighlighted)
                    v.setBackgroundResource(R.drawable.alternate_background_highlight);
                else if (position % 2 == 0)
                    v.setBackgroundResource(R.drawable.alternate_background_light2);
                else
                    v.setBackgroundResource(R.drawable.alternate_background_light0);

                relatedName.setText(o.name);

                //Check in cache and set image
                boolean res = CommonClass.GetImageFileBitmap(getActivity().getApplicationContext(), relatedImage, CommonClass.imageType.article, o.barcode + ".jpg", -365, false);

                // Article pictures are cached under the barcode plus .jpg. A download starts only
                // when that lookup failed, a network is available and the picture-transfer setting
                // is at least NetworkConnectionType's value for the current connection.
                if (!res && CommonClass.isNetworkAvailable(getContext()) && CommonClass.networkTransferPictureSetting >= CommonClass.NetworkConnectionType(getContext())){
                    CustomImageClass customImage = new CustomImageClass();
                    customImage.img = relatedImage;
                    // The download key is the bare barcode, without the .jpg extension used for
                    // the cache file.
                    customImage.keyName = String.valueOf(o.barcode);
                    customImage.imageType_2 = CommonClass.imageType.article;

                    CommonClass.URLImage task = new CommonClass.URLImage();
                    task.execute(customImage);
                }

                // The seen marker is shown only for rows flagged in ListViewLoad.
                if(o.hasSeen)
                    relatedImageSeen.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                // Logs the top stack frame's method name and the message; the row view is still
                // returned.
                CommonClass.LogFunction(CommonClass.LogLevelCustom.Error, e.getStackTrace()[0].getMethodName(), e.getMessage());
            }

            return v;
        }

        @Override
        public int getItemViewType(int position) {
            // AdapterView.ITEM_VIEW_TYPE_IGNORE keeps rows out of recycling, so icons made visible
            // for one article are not carried onto another.
            return -1;
        }
    }

}
