/*
 * Shows the general information tab for one scanned product. onCreateView caches every image and
 * text view of the layout, then onActivityCreated calls ViewLoad, which asks the hosting
 * ArticleView activity for the product and keeps it in productObject. ViewLoad draws the barcode
 * and passes each text field through HandleInfo, which hides a row whose value is null or empty
 * and otherwise renders a formatted label followed by the value as HTML. For origin, manufacture
 * and import, a non-empty key adds a flag image, read from a local file or, failing that, fetched
 * in the background when the network setting allows. Without a barcode only the empty-information
 * message is made visible.
 */
package com.raldadex.ScanIt;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

public class ArticleTabInfo extends Fragment{
    /**
     * Barcode and country flag images; the three flag images are filled only when the matching key
     * is non-empty.
     */
    ImageView imageInfoBarcode;
    ImageView imageInfoOrigin;
    ImageView imageInfoImported;
    ImageView imageInfoManufactured;

    /**
     * One TextView per product field; all but textInfoBarcode and txtEmptyInfo are shown or hidden
     * by HandleInfo according to whether their value is empty.
     */
    TextView textInfoBarcode;
    TextView textInfoReceipts;
    TextView textInfoAmounts;
    TextView textInfoBrandName;
    TextView textInfoOriginalProducer;
    TextView textInfoOrigin;
    TextView textInfoOriginText;
    TextView textInfoManufactured;
    TextView textInfoManufacturedText;
    TextView textInfoImported;
    TextView textInfoImportedText;
    TextView textInfoPAO;
    TextView textInfoDescription;
    TextView textInfoInstructions;
    TextView textInfoOther;
    TextView textInfoTaste;
    TextView textInfoSmell;
    TextView textInfoColor;
    TextView textInfoSkinType;
    TextView textInfoHairType;
    TextView textInfoWineArea;
    TextView textInfoAlcoholContent;
    /**
     * Made visible when there is no product or its barcode is null or empty, and hidden once the
     * fields have been filled.
     */
    TextView txtEmptyInfo;
    /**
     * Set by ViewLoad; HandleInfo reads its multipleProducts flag, so it must be assigned before
     * any HandleInfo call.
     */
    ProductDerivativeJSON productObject;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // инфлейт layout
        View v = inflater.inflate(R.layout.article_tab_info, container, false);

        // These fields stay null until this runs, so ViewLoad must run afterwards, which
        // onActivityCreated ensures.
        imageInfoBarcode = v.findViewById(R.id.imageInfoBarcode);
        imageInfoOrigin = v.findViewById(R.id.imageInfoOrigin);
        imageInfoImported = v.findViewById(R.id.imageInfoImported);
        imageInfoManufactured = v.findViewById(R.id.imageInfoManufactured);
        textInfoBarcode = v.findViewById(R.id.textInfoBarcode);
        textInfoReceipts = v.findViewById(R.id.textInfoReceipts);
        textInfoAmounts = v.findViewById(R.id.textInfoAmounts);
        textInfoBrandName = v.findViewById(R.id.textInfoBrandName);
        textInfoOriginalProducer = v.findViewById(R.id.textInfoOriginalProducer);
        textInfoOrigin = v.findViewById(R.id.textInfoOrigin);
        textInfoOriginText = v.findViewById(R.id.textInfoOriginText);
        textInfoManufactured = v.findViewById(R.id.textInfoManufactured);
        textInfoManufacturedText = v.findViewById(R.id.textInfoManufacturedText);
        textInfoImported = v.findViewById(R.id.textInfoImported);
        textInfoImportedText = v.findViewById(R.id.textInfoImportedText);
        textInfoPAO = v.findViewById(R.id.textInfoPAO);
        textInfoDescription = v.findViewById(R.id.textInfoDescription);
        textInfoInstructions = v.findViewById(R.id.textInfoInstructions);
        textInfoOther = v.findViewById(R.id.textInfoOther);
        textInfoTaste = v.findViewById(R.id.textInfoTaste);
        textInfoSmell = v.findViewById(R.id.textInfoSmell);
        textInfoColor = v.findViewById(R.id.textInfoColor);
        textInfoSkinType = v.findViewById(R.id.textInfoSkinType);
        textInfoHairType = v.findViewById(R.id.textInfoHairType);
        textInfoWineArea = v.findViewById(R.id.textInfoWineArea);
        textInfoAlcoholContent = v.findViewById(R.id.textInfoAlcoholContent);
        txtEmptyInfo = v.findViewById(R.id.txtEmptyInfo);

        return v;
    }

    /**
     * The label is sProperty plus fmt, with one more <br> only when multipleProducts is true, fmt
     * is not <br> and only_multiple is true. Example: label Taste, fmt ': ', only_multiple true
     * and multipleProducts true give 'Taste: <br>', so the value starts on the next line; with fmt
     * <br> the label is 'Taste<br>' in every case.
     */
    private void HandleInfo(TextView textInfo, String sProperty, String sValue, String fmt, Boolean only_multiple) {

        // показываем поле только если есть значение
        if (sValue != null && sValue.length() > 0) {
            textInfo.setVisibility(View.VISIBLE);



            // Only the label goes through applyBoldUnderscore; sValue is appended afterwards, but
            // the whole string is still parsed as HTML.
            textInfo.setText(Html.fromHtml(CommonClass.applyBoldUnderscore(sProperty + ((productObject.multipleProducts && !fmt.equals("<br>") && only_multiple) ? fmt + "<br>" : fmt)) + sValue));
        }
        else {
            // GONE rather than INVISIBLE, so an empty field leaves no gap in the layout.
            textInfo.setVisibility(View.GONE);
        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // загружаем данные
        ViewLoad();
    }

    public void ViewLoad() {
        try {

            // The cast requires the host to be ArticleView; any other host throws
            // ClassCastException, which the catch below logs.
            productObject = ((ArticleView) getActivity()).GetArticleInfo();

            // An empty barcode counts as no product at all, so none of the fields below are
            // touched.
            if (productObject != null && productObject.barcode != null && productObject.barcode.length() > 0) {


                CommonClass.generateBarcode(productObject.barcode, imageInfoBarcode, getActivity().getApplicationContext(), 0);

                textInfoBarcode.setText(CommonClass.FormatBarcodeSpaces(productObject.barcode));

                imageInfoBarcode.setVisibility(View.VISIBLE);
                textInfoBarcode.setVisibility(View.VISIBLE);

                // These three use <br> so the value always starts below its label; only_multiple
                // has no effect when fmt is <br>.
                HandleInfo(textInfoDescription,getString(R.string.InfoTabDescription), productObject.description, "<br>", true);
                HandleInfo(textInfoInstructions, getString(R.string.InfoTabInstructions), productObject.instructions, "<br>", true);
                HandleInfo(textInfoOther, getString(R.string.InfoTabOther), productObject.other, "<br>", true);

                // With only_multiple false these labels never get the extra line break, whatever
                // multipleProducts is.
                HandleInfo(textInfoAmounts, getString(R.string.InfoTabAmounts), productObject.amountsText, ": ", false);
                HandleInfo(textInfoReceipts, getString(R.string.InfoTabReceipts), productObject.receiptText, "<br>", false);
                HandleInfo(textInfoBrandName, getString(R.string.InfoTabBrandName), productObject.brandName, ": ", false);
                HandleInfo(textInfoOriginalProducer, getString(R.string.InfoTabOriginalProducer), productObject.originalProducer, ": ", false);
                if (productObject.originKey != null && productObject.originKey.length() > 0) {
                    // A single space as value makes the label row visible without text of its own;
                    // the country name goes into the separate text view next to the flag.
                    HandleInfo(textInfoOrigin, getString(R.string.InfoTabOrigin), " ", ": ", false);
                    // Empty label and separator leave just the parenthesised name; this string is
                    // never empty, so the view is always shown in this branch.
                    HandleInfo(textInfoOriginText, "", " (" + productObject.origin + ")", "", false);
                    // Tries a local image named country_ plus the key plus .png; a false result
                    // means the flag was not set from that file.
                    if (!CommonClass.GetImageFileBitmap(getActivity().getApplicationContext(), imageInfoOrigin, CommonClass.imageType.country, "country_" + productObject.originKey + ".png", -30,false)) {
                        // Downloads only when a network is up and the picture transfer setting is
                        // at least the value returned for the current connection type.
                        if (CommonClass.isNetworkAvailable(getContext()) && CommonClass.networkTransferPictureSetting >= CommonClass.NetworkConnectionType(getContext())) {
                            CustomImageClass cic = new CustomImageClass();
                            cic.img = imageInfoOrigin;
                            cic.keyName = productObject.originKey;
                            cic.imageType_2 = CommonClass.imageType.country;
                            // cic carries the target view, key and image type into the background
                            // task; ViewLoad does not wait for it.
                            new CommonClass.URLImage().execute(cic);
                        }
                    }
                }
                else {
                    // Without a key there is no flag, and the plain origin text is shown in the
                    // label row itself.
                    HandleInfo(textInfoOrigin, getString(R.string.InfoTabOrigin), productObject.origin, ": ", false);
                }


                // Same key-driven flag handling as origin, using the manufacture fields and image.
                if (productObject.manufacturedKey != null && productObject.manufacturedKey.length() > 0) {
                    HandleInfo(textInfoManufactured, getString(R.string.InfoTabManufactured), " ", ": ", false);
                    HandleInfo(textInfoManufacturedText, "", " (" + productObject.manufactured + ")", "", false);

                    if (!CommonClass.GetImageFileBitmap(getActivity().getApplicationContext(), imageInfoManufactured, CommonClass.imageType.country, "country_" + productObject.manufacturedKey + ".png", -30,false)) {
                        if (CommonClass.isNetworkAvailable(getContext()) && CommonClass.networkTransferPictureSetting >= CommonClass.NetworkConnectionType(getContext())) {
                            CustomImageClass cic = new CustomImageClass();
                            cic.img = imageInfoManufactured;
                            cic.keyName = productObject.manufacturedKey;
                            cic.imageType_2 = CommonClass.imageType.country;
                            new CommonClass.URLImage().execute(cic);
                        }
                    }
                }
                else {
                    HandleInfo(textInfoManufactured, getString(R.string.InfoTabManufactured), productObject.manufactured, ": ", false);
                }


                // Same key-driven flag handling as origin, using the import fields and image.
                if (productObject.importedKey != null && productObject.importedKey.length() > 0) {
                    HandleInfo(textInfoImported, getString(R.string.InfoTabImported), " ", ": ", false);
                    HandleInfo(textInfoImportedText, "", " (" + productObject.imported + ")", "", false);

                    if (!CommonClass.GetImageFileBitmap(getActivity().getApplicationContext(), imageInfoImported, CommonClass.imageType.country, "country_" + productObject.importedKey + ".png", -30,false)) {
                        if (CommonClass.isNetworkAvailable(getContext()) && CommonClass.networkTransferPictureSetting >= CommonClass.NetworkConnectionType(getContext())) {
                            CustomImageClass cic = new CustomImageClass();
                            cic.img = imageInfoImported;
                            cic.keyName = productObject.importedKey;
                            cic.imageType_2 = CommonClass.imageType.country;
                            new CommonClass.URLImage().execute(cic);
                        }
                    }
                }
                else {
                    HandleInfo(textInfoImported, getString(R.string.InfoTabImported), productObject.imported, ": ", false);
                }

                HandleInfo(textInfoPAO, getString(R.string.InfoTabPAO), productObject.pao, ": ", false);

                // For these rows, when multipleProducts is true the value moves to a new line
                // under its ': ' label.
                HandleInfo(textInfoTaste, getString(R.string.InfoTabTaste), productObject.taste, ": ", true);
                HandleInfo(textInfoSmell, getString(R.string.InfoTabSmell), productObject.smell, ": ", true);
                HandleInfo(textInfoColor, getString(R.string.InfoTabColor), productObject.color, ": ", true);
                HandleInfo(textInfoSkinType, getString(R.string.InfoTabSkinType), productObject.skinType, ": ", true);
                HandleInfo(textInfoHairType, getString(R.string.InfoTabHairType), productObject.hairType, ": ", true);
                HandleInfo(textInfoWineArea, getString(R.string.InfoTabWineArea), productObject.wineArea, ": ", true);
                HandleInfo(textInfoAlcoholContent,getString(R.string.InfoTabAlcoholContent), productObject.alcoholContent, ": ", true);

                // Reached only after every field is filled; an exception above skips this line and
                // leaves the message as it was.
                txtEmptyInfo.setVisibility(View.GONE);
            }
            else {
                // необходимо показать текст TextView о том, что нет информации о товаре
                txtEmptyInfo.setVisibility(View.VISIBLE);
            }
        }
        catch(Exception e)
        {
            // Logs the method name from the top stack frame and the message; views filled before
            // the failure keep their state.
            CommonClass.LogFunction(CommonClass.LogLevelCustom.Error, e.getStackTrace()[0].getMethodName(), e.getMessage());
        }
    }

}
