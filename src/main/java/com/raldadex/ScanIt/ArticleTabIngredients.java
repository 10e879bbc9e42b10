/*
 * Shows a product's ingredients tab: a free-text ingredient line and, when available, a structured
 * list of additives and chemicals. onCreateView inflates the main layout and a separate list
 * header and keeps references to their text and scroll views. ListViewLoad, which
 * onActivityCreated does not call, pulls the list and text from the hosting ArticleView activity.
 * With text but no list, the text is shown in a standalone scroll view and the ListView is hidden;
 * otherwise the header holds the text and an IngredientsListAdapter fills the rows. The adapter
 * styles each row by header status, level and type, and adds property icons loaded locally or
 * downloaded.
 */
package com.raldadex.ScanIt;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.List;

/**
 * Both the ingredient list and the text come from the host, which must be an ArticleView.
 */
public class ArticleTabIngredients extends ListFragment {

    /**
     * Filled by ListViewLoad; null means no structured ingredients, which switches the tab to
     * text-only mode when text exists.
     */
    protected List<AdditiveChemicalJSON> mIngredients = null;
    /**
     * Belongs to the list header view, not to the fragment's own layout.
     */
    private TextView ingredientsText;
    /**
     * Text-only fallback, shown inside ingredientsScroll when there is text but no list.
     */
    private TextView ingredientsTextEmpty;
    private ScrollView ingredientsScroll;
    /**
     * Inflated once per view creation; ListViewLoad re-attaches it to the ListView on each call.
     */
    private LinearLayout listHeaderView;

    /**
     * Builds one row per AdditiveChemicalJSON; the row's look depends on isHeaderArticle,
     * isHeader, level and type.
     */
    private class IngredientsListAdapter extends ArrayAdapter<AdditiveChemicalJSON> {
        private List<AdditiveChemicalJSON> mObjects;

        /**
         * The same list goes to ArrayAdapter, which reports the row count, and to mObjects, which
         * getView indexes by position.
         */
        public IngredientsListAdapter(Context context, List<AdditiveChemicalJSON> objects) {
            super(context, R.layout.article_tab_ingredients_item, android.R.id.text1, objects);
            mObjects = objects;
        }

        /**
         * -1 is ListView's ITEM_VIEW_TYPE_IGNORE, so rows are not kept for reuse and convertView
         * normally arrives null; each row therefore starts from the layout's defaults, and
         * backgrounds, gravity and icon visibility set below do not carry over from another item.
         */
        @Override
        public int getItemViewType(int position) {
            return -1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Stays null if inflation throws; null is then returned after logging.
            View row = null;
            try
            {
                if (convertView == null)
                {
                    LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    // для элемента списка назначение лейаута
                    row = inflater.inflate(R.layout.article_tab_ingredients_item, parent, false);
                }
                else
                {
                    row = convertView;
                }

                // Position indexes mObjects directly, so the list must not change size while the
                // adapter is shown.
                final AdditiveChemicalJSON item = mObjects.get(position);

                // текстовое значение ингредиента
                TextView textTitle = (TextView) row.findViewById(R.id.ingredientName);
                ImageView imageAditiveBanned = row.findViewById(R.id.imageAditiveBanned);
                ImageView imageAditiveNature = row.findViewById(R.id.imageAditiveNature);
                ImageView imageAditiveAnimal = row.findViewById(R.id.imageAditiveAnimal);
                ImageView imageAditiveSynthetic = row.findViewById(R.id.imageAditiveSynthetic);
                ImageView imageChemicalHormoneDisruptor = row.findViewById(R.id.imageChemicalHormoneDisruptor);
                ImageView imageChemicalEnvironment = row.findViewById(R.id.imageChemicalEnvironment);
                // Both icon groups keep their layout visibility unless a matching flag below makes
                // them visible.
                LinearLayout aditiveLayout = row.findViewById(R.id.aditiveLayout);
                LinearLayout chemicalLayout = row.findViewById(R.id.chemicalLayout);

                // если ингредиент это заголовок в таблице (п.п. основные)
                if (item.isHeaderArticle) { // если это заголовок таблицы
                    // Table header: light blue, bold, centred at 18sp, with no level colour and no
                    // icons.
                    row.setBackgroundResource(R.color.blue_light); // устанавливаем свойства для строки

                    textTitle.setText(Html.fromHtml(CommonClass.applyBold(item.name)));
                    textTitle.setGravity(Gravity.CENTER_HORIZONTAL);
                    textTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                }
                else {
                    // если значение это заголовок
                    if (item.isHeader) { // если это заголовок группы
                        // устанавливаем цвет для строки (в зависимости от уровня)
                        if (item.level == 1)
                            row.setBackgroundResource(R.color.level1);
                        else if (item.level == 2)
                            row.setBackgroundResource(R.color.level2);
                        else if (item.level == 3)
                            row.setBackgroundResource(R.color.level3);
                        else if (item.level == 4) // разные цвета для добавок и химикатов
                        {
                            // At level 4 an additive group takes the level5 colour and a chemical
                            // group level4; a null type throws here, and the row is returned
                            // styled only up to this point.
                            if (item.type.equals("aditive")) {
                                row.setBackgroundResource(R.color.level5);
                            } else {
                                row.setBackgroundResource(R.color.level4);
                            }
                        }
                        else if (item.level == 5) // разные цвета для добавок и химикатов
                        {
                            // level_danger is used only for level-5 additive groups; level-5
                            // chemicals take level5. Levels outside 1 to 5 set no background at
                            // all.
                            if (item.type.equals("aditive")) {
                                row.setBackgroundResource(R.color.level_danger);
                            } else {
                                row.setBackgroundResource(R.color.level5);
                            }
                        }

                        // для заголовков название ингредиента выделено жирным
                        textTitle.setText(Html.fromHtml(CommonClass.applyBold(item.name)));
                        // Group headers are centred but keep the layout's text size, unlike the
                        // table header.
                        textTitle.setGravity(Gravity.CENTER_HORIZONTAL);
                    }
                    else { // это обычный ингредиент
                        // устанавливаем более светлый цвет для строки (в зависимости от уровня)
                        if (item.level == 1)
                            row.setBackgroundResource(R.color.level1_item);
                        else if (item.level == 2)
                            row.setBackgroundResource(R.color.level2_item);
                        else if (item.level == 3)
                            row.setBackgroundResource(R.color.level3_item);
                        else if (item.level == 4) // разные цвета для добавок и химикатов
                        {
                            if (item.type.equals("aditive")) {
                                // Item rows mirror the header mapping with the _item colour
                                // variants: a level-5 additive gets level_danger_item, a level-5
                                // chemical level5_item.
                                row.setBackgroundResource(R.color.level5_item);
                            } else {
                                row.setBackgroundResource(R.color.level4_item);
                            }
                        }
                        else if (item.level == 5) // разные цвета для добавок и химикатов
                        {
                            if (item.type.equals("aditive")) {
                                row.setBackgroundResource(R.color.level_danger_item);
                            } else {
                                row.setBackgroundResource(R.color.level5_item);
                            }
                        }

                        // записываем название ингредиента
                        if (item.type.equals("aditive"))
                        {
                            // если имеется аббревиатура
                            if (item.acronym != null && item.acronym.length() > 0) {
                                // The acronym is appended in parentheses only when it is non-null
                                // and non-empty, e.g. name followed by a space and the acronym in
                                // brackets.
                                textTitle.setText(item.name + " (" + item.acronym + ")");
                            } else {
                                textTitle.setText(item.name);
                            }
                        }
                        else {
                            // Chemicals show the name alone even when an acronym is set.
                            textTitle.setText(item.name);
                        }

                        // показываем значки свойств ингредиента
                        if (item.type.equals("aditive"))
                        {
                            // если забанен
                            if (item.banned == 1)
                            {
                                // Any of the four additive flags equal to 1 reveals the additive
                                // icon row; only the exact value 1 counts.
                                aditiveLayout.setVisibility(View.VISIBLE);
                                // Each icon first tries a local symbol file; on false it is
                                // downloaded only when a network is up and the picture setting is
                                // at least the current connection type value.
                                if (!CommonClass.GetImageFileBitmap(getActivity().getApplicationContext(),imageAditiveBanned, CommonClass.imageType.symbol, "symbol_banned.png", -30,false)) {
                                    if (CommonClass.isNetworkAvailable(getContext()) && CommonClass.networkTransferPictureSetting >= CommonClass.NetworkConnectionType(getContext())) {
                                        CustomImageClass cic = new CustomImageClass();
                                        cic.img = imageAditiveBanned;
                                        // The key matches the local file name without the symbol_
                                        // prefix and the .png suffix; the other icons follow the
                                        // same pattern.
                                        cic.keyName = "banned";
                                        cic.imageType_2 = CommonClass.imageType.symbol;
                                        // The download runs in the background; getView returns the
                                        // row before the icon arrives.
                                        new CommonClass.URLImage().execute(cic);
                                    }
                                }
                            }
                            // если животного происхождения
                            if (item.animal == 1)
                            {
                                aditiveLayout.setVisibility(View.VISIBLE);
                                if (!CommonClass.GetImageFileBitmap(getActivity().getApplicationContext(), imageAditiveAnimal, CommonClass.imageType.symbol, "symbol_origin_animal.png", -30,false)) {
                                    if (CommonClass.isNetworkAvailable(getContext()) && CommonClass.networkTransferPictureSetting >= CommonClass.NetworkConnectionType(getContext())) {
                                        CustomImageClass cic = new CustomImageClass();
                                        cic.img = imageAditiveAnimal;
                                        cic.keyName = "origin_animal";
                                        cic.imageType_2 = CommonClass.imageType.symbol;
                                        new CommonClass.URLImage().execute(cic);
                                    }
                                }
                            }
                            // если натурального происхождения
                            if (item.natural == 1)
                            {
                                aditiveLayout.setVisibility(View.VISIBLE);
                                if (!CommonClass.GetImageFileBitmap(getActivity().getApplicationContext(), imageAditiveNature, CommonClass.imageType.symbol, "symbol_origin_natural.png", -30,false)) {
                                    if (CommonClass.isNetworkAvailable(getContext()) && CommonClass.networkTransferPictureSetting >= CommonClass.NetworkConnectionType(getContext())) {
                                        CustomImageClass cic = new CustomImageClass();
                                        cic.img = imageAditiveNature;
                                        cic.keyName = "origin_natural";
                                        cic.imageType_2 = CommonClass.imageType.symbol;
                                        new CommonClass.URLImage().execute(cic);
                                    }
                                }
                            }
                            // если синтетического происхождения
                            if (item.synthetic == 1)
                            {
                                aditiveLayout.setVisibility(View.VISIBLE);
                                if (!CommonClass.GetImageFileBitmap(getActivity().getApplicationContext(), imageAditiveSynthetic, CommonClass.imageType.symbol, "symbol_origin_synthetic.png", -30,false)) {
                                    if (CommonClass.isNetworkAvailable(getContext()) && CommonClass.networkTransferPictureSetting >= CommonClass.NetworkConnectionType(getContext())) {
                                        CustomImageClass cic = new CustomImageClass();
                                        cic.img = imageAditiveSynthetic;
                                        cic.keyName = "origin_synthetic";
                                        cic.imageType_2 = CommonClass.imageType.symbol;
                                        new CommonClass.URLImage().execute(cic);
                                    }
                                }
                            }
                        }
                        else // если это химикат
                        {
                            // если вредит окружающей среде
                            if (item.environment == 1)
                            {
                                // Chemical rows use their own icon layout, shown when the
                                // environment or hormone flag is 1.
                                chemicalLayout.setVisibility(View.VISIBLE);
                                if (!CommonClass.GetImageFileBitmap(getActivity().getApplicationContext(), imageChemicalEnvironment, CommonClass.imageType.symbol, "symbol_earth.png", -30,false)) {
                                    if (CommonClass.isNetworkAvailable(getContext()) && CommonClass.networkTransferPictureSetting >= CommonClass.NetworkConnectionType(getContext())) {
                                        CustomImageClass cic = new CustomImageClass();
                                        cic.img = imageChemicalEnvironment;
                                        cic.keyName = "earth";
                                        cic.imageType_2 = CommonClass.imageType.symbol;
                                        new CommonClass.URLImage().execute(cic);
                                    }
                                }
                            }
                            // если вредит гормональному фону
                            if (item.hormone == 1)
                            {
                                chemicalLayout.setVisibility(View.VISIBLE);
                                if (!CommonClass.GetImageFileBitmap(getActivity().getApplicationContext(), imageChemicalHormoneDisruptor, CommonClass.imageType.symbol, "symbol_hormone_disruptor.png", -30,false)) {
                                    if (CommonClass.isNetworkAvailable(getContext()) && CommonClass.networkTransferPictureSetting >= CommonClass.NetworkConnectionType(getContext())) {
                                        CustomImageClass cic = new CustomImageClass();
                                        cic.img = imageChemicalHormoneDisruptor;
                                        cic.keyName = "hormone_disruptor";
                                        cic.imageType_2 = CommonClass.imageType.symbol;
                                        new CommonClass.URLImage().execute(cic);
                                    }
                                }
                            }
                        }
                    }
                }
            }
            catch (Exception e)
            {
                // Catches anything thrown while styling, such as a null type or a missing view,
                // logs the top stack frame's method name and still returns the row.
                CommonClass.LogFunction(CommonClass.LogLevelCustom.Error, e.getStackTrace()[0].getMethodName(), e.getMessage());
            }
            return row;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // инфлейт layout
        View v = inflater.inflate(R.layout.article_tab_ingredients, container, false);

        // инфлейт header для списка
        listHeaderView = (LinearLayout) inflater.inflate(R.layout.article_tab_ingredients_header, null);

        // The header is inflated with a null parent, so its root layout params from XML are not
        // applied; ingredientsText is looked up in the header, not in v.
        ingredientsText = (TextView)listHeaderView.findViewById(R.id.ingredientsText);

        // The empty-text view and the scroll view belong to the fragment's own layout.
        ingredientsTextEmpty = (TextView)v.findViewById(R.id.ingredientsTextEmpty);
        ingredientsScroll = (ScrollView)v.findViewById(R.id.ingredientsScroll);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // No data is loaded here; ListViewLoad has to be called separately once the view exists.
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Must run after onCreateView: getListView throws IllegalStateException before the content
     * view exists, and the header and text views are cached there.
     */
    public void ListViewLoad(){
        // получаем ListView для данного фрагмента
        final ListView lv = getListView();

        // Overwritten below; a null from the activity is covered by the null check that follows.
        String ingredientsStringLocal = "";
        // посмотреть, доступные ингредиенты
        mIngredients = ((ArticleView) getActivity()).GetArticleIngredients();
        // посмотреть, доступное поле
        ingredientsStringLocal = ((ArticleView) getActivity()).GetArticleIngredientsText();

            // With null or empty text nothing in this block runs, so visibility stays as the
            // layout or an earlier call left it.
            if (ingredientsStringLocal != null && ingredientsStringLocal.length() > 0) {
                // устанавливаем значение текстового поля на главном activity в ингридиентах
                ingredientsText.setText(Html.fromHtml(ingredientsStringLocal));
                // The same HTML goes to both views; which one is seen depends on whether a list
                // exists.
                ingredientsTextEmpty.setText(Html.fromHtml(ingredientsStringLocal));

                if (mIngredients != null) {
                    // List present: the text is shown only in the list header, so the standalone
                    // scroll copy is hidden.
                    ingredientsScroll.setVisibility(View.GONE);
                    ingredientsTextEmpty.setVisibility(View.GONE);
                } else {
                    // No list: the scroll view carries the text, and the ListView with its default
                    // empty view is hidden so only the text remains.
                    ingredientsScroll.setVisibility(View.VISIBLE);
                    ingredientsTextEmpty.setVisibility(View.VISIBLE);

                    // The cast requires the fragment layout's empty view to be a TextView.
                    TextView emptyTextView = (TextView) this.getListView().getEmptyView();
                    emptyTextView.setText("");
                    emptyTextView.setVisibility(View.GONE);
                    lv.setVisibility(View.GONE);
                }

            }

        // для того, чтобы при нажатии и удержании элемента ListView появлялось контекстное меню:
        registerForContextMenu(lv);

        // listHeaderView is set in onCreateView, so this normally passes; removing it first keeps
        // repeated calls from stacking duplicate headers.
        if (listHeaderView != null) {
            lv.removeHeaderView(listHeaderView);
        }

        // Added on every call, including when mIngredients is null and no adapter is set below.
        lv.addHeaderView(listHeaderView);

        // Without a list no adapter is set, so an adapter from an earlier call stays in place.
        if (mIngredients != null)
        {
            // создаем адаптер, который будет вставлять в наш список объекты коллекции
            IngredientsListAdapter adapter = new IngredientsListAdapter(lv.getContext(), mIngredients);
            // устанавливаем для списка адаптер
            lv.setAdapter(adapter);
        }
    }
}
