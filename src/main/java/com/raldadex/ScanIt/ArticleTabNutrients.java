/*
 * Shows an article's nutrition table as a list. ListViewLoad takes the rows from the hosting
 * ArticleView, keeps them in mNutrition and attaches a NutritionListAdapter. The adapter's getView
 * styles each row as an article header, a column header or a data line. The fragment works only
 * inside ArticleView because of the cast. ListViewLoad must run after onCreateView has produced
 * the list layout, since getListView needs it.
 */
package com.raldadex.ScanIt;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

public class ArticleTabNutrients extends ListFragment {
    /**
     * Stays null until ListViewLoad runs, and stays null when the activity returns null, in which
     * case no adapter is attached.
     */
    protected List<NutritionJSON> mNutrition = null;

    public ArticleTabNutrients() {
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.article_tab_nutrition, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Registers the list for a context menu on every call; a null result from the activity leaves
     * the list without a new adapter.
     */
    public void ListViewLoad() {
        mNutrition = ((ArticleView)getActivity()).GetArticleNutrition();

        ListView lv = getListView();
        registerForContextMenu(lv);

        if(mNutrition != null)
            lv.setAdapter(new NutritionListAdapter(lv.getContext(), mNutrition));
    }

    /**
     * Draws rows straight from mObjects, the same list object the activity returned, so changes
     * made to those objects show on the next redraw.
     */
    private class NutritionListAdapter extends ArrayAdapter<NutritionJSON> {
        private List<NutritionJSON> mObjects;

        public NutritionListAdapter(Context context, List<NutritionJSON> values) {
            super(context, R.layout.article_tab_nutrition_item, android.R.id.text1, values);

            this.mObjects = values;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = null;
            // Any exception while filling a row is logged and swallowed, and v is returned as far
            // as it got, which is null if inflation itself failed.
            try {
                if(convertView != null) {
                    v = convertView;
                }
                else    {
                    LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    v = vi.inflate(R.layout.article_tab_nutrition_item, parent, false);
                }

                //Objects
                NutritionJSON o = mObjects.get(position);

                TextView nutritionName = (TextView) v.findViewById(R.id.nutritionName);
                TextView nutritionValue = (TextView) v.findViewById(R.id.nutritionValue);
                TextView nutritionRDI = (TextView) v.findViewById(R.id.nutritionRDI);

                // Row kind is chosen in order: isHeaderArticle wins over isHeader, and only rows
                // with neither flag get the data layout.
                if (o.isHeaderArticle) {
                    v.setBackgroundResource(R.color.blue_light);
                    nutritionName.setText(Html.fromHtml(CommonClass.applyBold(o.description)));
                    nutritionName.setGravity(Gravity.CENTER_HORIZONTAL);
                    nutritionName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18.0F);
                    nutritionValue.setVisibility(View.GONE);
                    nutritionRDI.setVisibility(View.GONE);

                    nutritionName.setTextColor(Color.BLACK);
                } else if (o.isHeader) {
                    v.setBackgroundResource(R.color.yellow_light);
                    nutritionName.setText(Html.fromHtml(CommonClass.applyBold(getString(R.string.NutritionTabHeaderName))));
                    // Joins the header label, a space, then value and unit with no gap, so value
                    // 100 and unit g end in 100g.
                    nutritionValue.setText(Html.fromHtml(CommonClass.applyBold(getString(R.string.NutritionTabHeaderValue) + " " + o.value + o.unit)));
                    nutritionRDI.setText(Html.fromHtml(CommonClass.applyBold(getString(R.string.NutritionTabHeaderRDI))));

                    nutritionName.setTextColor(Color.BLACK);
                    nutritionValue.setTextColor(Color.BLACK);
                    nutritionRDI.setTextColor(Color.BLACK);
                } else {
                    // A non-empty semaphore picks a traffic-light background: red gives level5,
                    // orange level4, green level1, and any other text sets none. An empty
                    // semaphore falls back to striping by position parity.
                    if(o.semaphore.length() > 0) {
                        if(o.semaphore.equals("red"))
                            v.setBackgroundResource(R.color.level5);
                        else if(o.semaphore.equals("orange"))
                            v.setBackgroundResource(R.color.level4);
                        else if(o.semaphore.equals("green"))
                            v.setBackgroundResource(R.color.level1);

                        nutritionName.setTextColor(Color.BLACK);
                        nutritionValue.setTextColor(Color.BLACK);
                        nutritionRDI.setTextColor(Color.BLACK);
                    }
                    else {
                        if (position % 2 == 0)
                            v.setBackgroundResource(R.drawable.alternate_background_light2);
                        else
                            v.setBackgroundResource(R.drawable.alternate_background_light0);
                    }

                    // Level 1 entries get an indented dash so they read as sub-entries; every
                    // other level gets no prefix.
                    String indent = o.level == 1 ? "   - " : "";

                    nutritionName.setText(indent + o.description);

                    // A null unit becomes an empty string so the text does not end in the word
                    // null.
                    String unit = o.unit == null ? "" : o.unit;
                    nutritionValue.setText(o.value + unit);

                    String percent = "";

                    // The percent sign is added only for a non-empty RDI, so rdi 12 shows 12%
                    // while a missing RDI leaves the column blank.
                    if(o.rdi != null && o.rdi.length() > 0)
                        percent = "%";

                    nutritionRDI.setText((o.rdi == null ? "" : o.rdi) + percent);
                }
            } catch (Exception e) {
                CommonClass.LogFunction(CommonClass.LogLevelCustom.Error, e.getStackTrace()[0].getMethodName(), e.getMessage());
            }

            return v;
        }

        @Override
        public int getItemViewType(int position) {
            // -1 is AdapterView.ITEM_VIEW_TYPE_IGNORE, which keeps these row views out of ListView
            // recycling, so columns hidden for a header row are not carried onto a data row.
            return -1;
        }
    }

}
