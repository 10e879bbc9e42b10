/*
 * List fragment that shows other users' comments for the current article, plus the local user's
 * own comment and grade. onCreateView wires both the user's comment text and the floating button
 * to ArticleView.DialogUserComment. ListViewLoad resolves the barcode, using the article barcode
 * and falling back to the global one, and hides the button for store or bad barcodes. Otherwise it
 * reads the local comment through DatabaseUserClass, shows it with a comment icon or hides it with
 * an add icon, and binds the comment list through CommentListAdapter. Every method casts
 * getActivity() to ArticleView.
 */
package com.raldadex.ScanIt;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ListFragment;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class ArticleTabComments extends ListFragment
{
	/**
	 * Both views are looked up in onCreateView, so ButtonListenerAddComment and ListViewLoad can
	 * only work after it has run.
	 */
	private TextView myCommentText;
	private FloatingActionButton fabAddComment;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.article_tab_comments, container, false);

		myCommentText = (TextView) view.findViewById(R.id.myCommentText);
		fabAddComment = (FloatingActionButton) view.findViewById(R.id.fabAddComment);
		// The button starts with the add colour, and ListViewLoad switches it once it knows
		// whether a local comment exists.
		fabAddComment.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.fab_add)));

		// Tapping the displayed comment opens the same comment dialog as the button.
		myCommentText.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				((ArticleView) getActivity()).DialogUserComment();
			}
		});

		ButtonListenerAddComment();

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * Sets the button's click handler. The handler opens the dialog, then re-reads the local
	 * comment for the resolved barcode and sets the icon and tint to comment when one exists or to
	 * add when none does. The check runs right after DialogUserComment returns, so it reflects
	 * what the database holds at that moment.
	 */
	public void ButtonListenerAddComment()
	{
		try
		{
			fabAddComment.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View arg0)
				{
					((ArticleView) getActivity()).DialogUserComment();

					String barcode = ((ArticleView) getActivity()).GetArticleBarcode();
					// A null or empty article barcode falls back to the global barcode, the same
					// rule ListViewLoad uses.
					if (barcode == null || barcode.length() == 0)
						barcode = ((ArticleView) getActivity()).GetGlobalBarcode();

					DatabaseUserClass duc = new DatabaseUserClass(getContext());
					ArticleUserCommentObject articleUserCommentObject = duc.ArticleHasComment(barcode);

					// && binds tighter than ||, so this requires an object that has either
					// non-empty comment text or a grade above 0. For example, empty text with
					// grade 3 counts as a comment, but null text with grade 0 does not.
					if ((articleUserCommentObject != null) && (articleUserCommentObject.user_comment != null && articleUserCommentObject.user_comment.length() > 0 || articleUserCommentObject.user_grade > 0))
					{
						fabAddComment.setImageResource(R.drawable.ic_comment_black);
						fabAddComment.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.fab_default_color)));
					}
					else
					{
						fabAddComment.setImageResource(R.drawable.ic_add_black);
						fabAddComment.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.fab_add)));
					}

					// Each click opens its own DatabaseUserClass and closes it here after the
					// lookup.
					duc.close();
				}
			});
		}

		catch (Exception e)
		{
			// Only exceptions raised while setting the listener are caught here, and errors inside
			// onClick happen later, outside this try.
			CommonClass.LogFunction(CommonClass.LogLevelCustom.Error, e.getStackTrace()[0].getMethodName(), e.getMessage());
		}
	}

	protected List<CommentJSON> mComments = null;

	public void ListViewLoad()
	{
		String article_barcode = ((ArticleView) getActivity()).GetArticleBarcode();
		String article_barcode_global = ((ArticleView) getActivity()).GetGlobalBarcode();
		
		// A null or empty article barcode is replaced by the global barcode before any check.
		if (article_barcode == null || (article_barcode != null && article_barcode.length() == 0))
			article_barcode = article_barcode_global;
		
		if (article_barcode != null && article_barcode.length() > 0)
		{
			Boolean isStoreBarcode = CommonClass.IsStoreBarcode(article_barcode);
			Boolean isBadBarcode = CommonClass.IsBadBarcode(article_barcode);
			
			// Store and bad barcodes get no comment feature: the button is hidden and neither the
			// user comment nor the list is refreshed.
			if (!isStoreBarcode && !isBadBarcode)
			{
				fabAddComment.setVisibility(View.VISIBLE);
				
				mComments = ((ArticleView) getActivity()).GetArticleComments();
	
				DatabaseUserClass duc = new DatabaseUserClass(getContext());
				ArticleUserCommentObject articleUserCommentObject = duc.ArticleHasComment(article_barcode);
	
				if ((articleUserCommentObject != null) && (articleUserCommentObject.user_comment != null && articleUserCommentObject.user_comment.length() > 0 || articleUserCommentObject.user_grade > 0))
				{
					String userComment = "";
					
					if (articleUserCommentObject.user_comment != null)
						userComment = articleUserCommentObject.user_comment.replace("\n", "<br>");
					
					String usrCommentGrade = CommonClass.GetStarGrades(articleUserCommentObject.user_grade);
					// The bold heading, the star grade and the comment go on three HTML lines.
					String usrCommentText = CommonClass.applyBold(getString(R.string.CommentTabUserComment)) + "<br>" + usrCommentGrade + "<br>" + userComment;
					myCommentText.setText(Html.fromHtml(usrCommentText));
					myCommentText.setVisibility(View.VISIBLE);
	
					fabAddComment.setImageResource(R.drawable.ic_comment_black);
					fabAddComment.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.fab_default_color)));
				}
				else
				{
					myCommentText.setVisibility(View.GONE);
	
					fabAddComment.setImageResource(R.drawable.ic_add_black);
					fabAddComment.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.fab_add)));
				}
	
				duc.close();
	
				ListView listView = getListView();
				registerForContextMenu(listView);
	
				// A null or empty result still gets an adapter over a fresh empty list, so any
				// previously shown comments are cleared.
				if ((mComments != null) && (mComments.size() > 0))
					listView.setAdapter(new CommentListAdapter(listView.getContext(), mComments));
				else
				{
					mComments = new ArrayList<CommentJSON>();
					listView.setAdapter(new CommentListAdapter(listView.getContext(), mComments));
				}
			}
			else
				fabAddComment.setVisibility(View.GONE);
		}
		else
			fabAddComment.setVisibility(View.GONE);
	}

	@SuppressWarnings("unused")
	private class CommentListAdapter extends ArrayAdapter<CommentJSON>
	{

		private List<CommentJSON> mObjects;

		public CommentListAdapter(Context context, List<CommentJSON> objects)
		{
			super(context, R.layout.article_tab_comments_item, android.R.id.text1, objects);

			mObjects = objects;
		}

		@Override
		public int getItemViewType(int position)
		{
			// -1 equals AdapterView.ITEM_VIEW_TYPE_IGNORE, so comment rows are not recycled.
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

					view = layoutInflater.inflate(R.layout.article_tab_comments_item, parent, false);
				}
				else
					view = convertView;

				CommentJSON articleContent = mObjects.get(position);

				TextView user = (TextView) view.findViewById(R.id.userCommentDateUser);
				TextView grade = (TextView) view.findViewById(R.id.userCommentGrade);
				TextView comment = (TextView) view.findViewById(R.id.userCommentText);

				if (position % 2 == 0)
					view.setBackgroundResource(R.drawable.alternate_background_light2);
				else
					view.setBackgroundResource(R.drawable.alternate_background_light0);

				// Rows with a null or empty user leave all three text views untouched, so only
				// rows that name a user are filled.
				if (articleContent.user != null && articleContent.user.length() > 0)
				{
					user.setText(Html.fromHtml(CommonClass.applyBold(articleContent.user)));
					
					// The star grade and the date share one HTML line, separated by a space.
					grade.setText(Html.fromHtml(CommonClass.GetStarGrades(articleContent.grade) + " " + articleContent.date));

					comment.setText(articleContent.comment);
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
