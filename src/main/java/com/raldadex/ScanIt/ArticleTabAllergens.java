/*
 * List fragment that shows the current article's allergens, which ListViewLoad takes from the
 * hosting ArticleView and binds through AllergenListAdapter. Header rows get a centred bold black
 * title on a light blue background, with the image hidden. Other rows show the description and
 * append an underlined traces label when value is "2". They take their allergen image from the
 * local cache, and start a CommonClass.URLImage download when no cached file exists and the
 * network setting allows it. Trace rows also have their image dimmed.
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

public class ArticleTabAllergens extends ListFragment
{

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Inflate the layout for this fragment
		return inflater.inflate(R.layout.article_tab_allergens, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
	}

	protected List<SymbolJSON> mAllergens = null;

	public void ListViewLoad()
	{
		// The list comes from the activity and is not copied here, so the adapter works on that
		// same list.
		mAllergens = ((ArticleView) getActivity()).GetArticleAllergens();
		ListView listView = getListView();
		registerForContextMenu(listView);

		if (mAllergens != null)
		{
			listView.setAdapter(new AllergenListAdapter(listView.getContext(), mAllergens));
		}
	}
	
	@SuppressWarnings("unused")
	private class AllergenListAdapter extends ArrayAdapter<SymbolJSON>
	{

		private List<SymbolJSON> mObjects;

		public AllergenListAdapter(Context context, List<SymbolJSON> objects)
		{
			super(context, R.layout.article_tab_allergens_item, android.R.id.text1, objects);

			mObjects = objects;
		}

		@Override
		public int getItemViewType(int position)
		{
			// -1 equals AdapterView.ITEM_VIEW_TYPE_IGNORE, so these rows are not recycled into
			// convertView.
			return -1;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View view = null;

			try
			{
				if (convertView == null)
				{
					LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

					view = layoutInflater.inflate(R.layout.article_tab_allergens_item, parent, false);
				}
				else
					view = convertView;

				SymbolJSON articleContent = mObjects.get(position);

				ImageView allergenImage = (ImageView) view.findViewById(R.id.allergenImage);
				TextView allergenText = (TextView) view.findViewById(R.id.allergenDescription);

				// isHeaderArticle is a boxed Boolean, so a null value throws while unboxing, and
				// the catch below logs it.
				if (articleContent.isHeaderArticle)
				{
					view.setBackgroundResource(R.color.blue_light);
					allergenText.setText(Html.fromHtml(CommonClass.applyBold(articleContent.description)));
					allergenText.setGravity(Gravity.CENTER_HORIZONTAL);
					allergenText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
					allergenImage.setVisibility(View.GONE);
					allergenText.setTextColor(Color.BLACK);
				}
				else
				{
					view.setBackgroundResource(R.drawable.alternate_background_light2);
					String fullText = articleContent.description;

					// Value "1" shows the bare description, and "2" appends the underlined traces
					// string, rendered as HTML. Any other value leaves the text unset, and a null
					// value throws here.
					if (articleContent.value.equals("1"))
						allergenText.setText(fullText);
					else if (articleContent.value.equals("2")) // traces
					{
						allergenText.setText(Html.fromHtml(fullText + " " + CommonClass.applyUnderline(getString(R.string.AllergenTabTraces))));
					}

					// no cached image: download it when the network setting allows
					if (!CommonClass.GetImageFileBitmap(getActivity().getApplicationContext(), allergenImage, CommonClass.imageType.allergen, "allergen_" + articleContent.name + ".png", -30, false))
					{
						// Downloads only when a network is available and the stored transfer
						// setting is at least the current connection type's value. For example, a
						// setting of 1 allows connection types 0 and 1 but blocks a type of 2.
						if (CommonClass.isNetworkAvailable(getContext()) && CommonClass.networkTransferPictureSetting >= CommonClass.NetworkConnectionType(getContext()))
						{
							// The image view, the allergen name and the image type are packed into
							// one CustomImageClass and handed to the URLImage task.
							CustomImageClass cic = new CustomImageClass();
							cic.img = allergenImage;
							cic.keyName = String.valueOf(articleContent.name);
							cic.imageType_2 = CommonClass.imageType.allergen;

							CommonClass.URLImage urlImage = new CommonClass.URLImage();
							urlImage.execute(cic);
						}
					}

					if (articleContent.value.equals("2")) // traces
					{
						// Trace rows draw their image at 30% opacity.
						allergenImage.setAlpha((float)0.3);
					}
				}
			}

			catch (Exception e)
			{
				CommonClass.LogFunction(CommonClass.LogLevelCustom.Error, e.getStackTrace()[0].getMethodName(), e.getMessage());
			}

			return view;
		}
	}
}
