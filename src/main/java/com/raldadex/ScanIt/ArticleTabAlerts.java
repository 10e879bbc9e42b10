/*
 * List fragment that shows the current article's alerts. ListViewLoad takes the alert list from
 * the hosting ArticleView activity and binds it through AlertListAdapter. For each row the adapter
 * inflates a view, stripes the background by position, shows the date in bold and shows the text
 * plain or in bold red depending on the alert type. ListViewLoad casts getActivity() to
 * ArticleView and calls getListView(), so it must run only after the fragment is attached to an
 * ArticleView and its view exists.
 */
package com.raldadex.ScanIt;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

public class ArticleTabAlerts extends ListFragment
{

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Inflate the layout for this fragment
		return inflater.inflate(R.layout.article_tab_alerts, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
	}

	protected List<AlertJSON> mAlerts = null;

	public void ListViewLoad()
	{
		mAlerts = ((ArticleView) getActivity()).GetArticleAlerts();
		ListView listView = getListView();
		registerForContextMenu(listView);

		// When the activity returns null, no adapter is set and the list keeps whatever adapter it
		// had.
		if (mAlerts != null)
		{
			listView.setAdapter(new AlertListAdapter(listView.getContext(), mAlerts));
		}
	}

	@SuppressWarnings("unused")
	private class AlertListAdapter extends ArrayAdapter<AlertJSON>
	{

		private List<AlertJSON> mObjects;

		public AlertListAdapter(Context context, List<AlertJSON> objects)
		{
			super(context, R.layout.article_tab_alerts_item, android.R.id.text1, objects);

			mObjects = objects;
		}

		@Override
		public int getItemViewType(int position)
		{
			// -1 equals AdapterView.ITEM_VIEW_TYPE_IGNORE, so the list does not recycle these rows
			// into convertView.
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

					view = layoutInflater.inflate(R.layout.article_tab_alerts_item, parent, false);
				}
				else
					view = convertView;

				AlertJSON articleContent = mObjects.get(position);

				// Even positions (0, 2, 4...) get the light2 background and odd ones get light0,
				// which gives striped rows.
				if (position % 2 == 0)
					view.setBackgroundResource(R.drawable.alternate_background_light2);
				else
					view.setBackgroundResource(R.drawable.alternate_background_light0);

				TextView alertDate = (TextView) view.findViewById(R.id.alertDate);
				TextView alertText = (TextView) view.findViewById(R.id.alertDescription);

				alertDate.setText(Html.fromHtml(CommonClass.applyBold(articleContent.created)));

				String text = articleContent.alert;

				// Only alertType 1 and 2 set the text, and any other value leaves alertDescription
				// untouched.
				if (articleContent.alertType == 1)
					alertText.setText(text);
				else if (articleContent.alertType == 2)
					alertText.setText(Html.fromHtml(CommonClass.applyBoldRedFormat(text)));
			}

			catch (Exception e)
			{
				// Failures are logged with the method name from the first stack frame, and
				// whatever view was built so far, possibly null, is still returned.
				CommonClass.LogFunction(CommonClass.LogLevelCustom.Error, e.getStackTrace()[0].getMethodName(), e.getMessage());
			}

			return view;
		}
	}
}
