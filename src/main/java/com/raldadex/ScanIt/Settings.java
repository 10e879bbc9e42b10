/*
 * Hosts the app's settings screen as a header-based PreferenceActivity, plus JSON export and
 * import of four kinds of user data held by DatabaseUserClass: comments, member cards, shopping
 * lists and ignored articles. onBuildHeaders picks which fragments appear, with the login and
 * advanced sections gated by stored preferences, and isValidFragment must accept each of them.
 * Exports read the database and serialize with Gson on the calling thread, then hand the file
 * write to WriteToFileAsync. Imports check for a fixed file name, then parse it and write to the
 * database in an AsyncTask whose onPostExecute shows a toast. While the activity is resumed,
 * preference changes are copied into shared static flags.
 */
package com.raldadex.ScanIt;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static com.raldadex.ScanIt.CommonClass.*;

//region Settings

public class Settings extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Display strings built in onCreate and read by InfoFragment. Being static, they stay null if
	 * InfoFragment is shown before this activity's onCreate has run in the process.
	 */
	private static String model, versionApp, versionAndroid;

	// region Import / Export

	// region User Comments

	private static void exportUserComments(Context context) {
		// Writing to external storage needs WRITE_EXTERNAL_STORAGE. Without it, nothing is read
		// from the database and only a toast is shown.
		if (ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
			try {
				// A timestamp in the name gives each export its own file, so repeated exports do
				// not overwrite each other unless two produce the same FileSaveFormat value.
				final String fileTargetPath = externalStorage + "/PreveriCeno/izvoz_komentarji-" + getCurrentDateTime(DateTimeFormat.FileSaveFormat) + ".json";

				Gson gson = new Gson();
				ArrayList<UserCommentJSONObject> comments = new ArrayList<>();

				// get comments from internal database
				DatabaseUserClass dt = new DatabaseUserClass(context);
				// Each database row is copied field by field into a UserCommentJSONObject, the
				// same class importUserComments parses, so an exported file can be read back by
				// the import.
				ArrayList<ArticleUserCommentObject> al = dt.GetAllUserComments();
				for (ArticleUserCommentObject obj : al) {
					UserCommentJSONObject comment = new UserCommentJSONObject();
					comment.Barcode = obj.barcode;
					comment.Comment = obj.user_comment;
					comment.Grade = obj.user_grade;
					comment.Created = obj.created;
					comment.Updated = obj.updated;
					comments.add(comment);
				}
				// The database is closed before serialization because all the data is already
				// copied into the list.
				dt.close();

				// prepare for export
				String fileContent = gson.toJson(comments);
				String logMessage = context.getString(R.string.NoticeExported) + fileTargetPath;
				WriteToFileAsync write = new WriteToFileAsync(context);
				// WriteToFileAsync receives the target path, the content and the message to
				// report, in that order.
				write.execute(new String[]{fileTargetPath, fileContent, logMessage});
			} catch (Exception ex) {
				// Only the method name of the top stack frame and the exception message are
				// logged.
				LogFunction(LogLevelCustom.Error, ex.getStackTrace()[0].getMethodName(), ex.getMessage());
			}
		} else {
			showToastMessage(context, context.getString(R.string.NoticeNoPermissions));
		}
	}

	/**
	 * Import always reads one fixed file name in the same folder, not a timestamped export name,
	 * so an exported file must be renamed before it can be imported.
	 */
	private static void importUserComments(Context context) {
		final String fileSourcePath = externalStorage + "/PreveriCeno/uvoz_komentarji.json";
		File fi = new File(fileSourcePath);
		if(fi.exists()) {
			// Only the existence check runs here; reading, parsing and all database work happen in
			// the task.
			new ImportCommentFileAsync(context).execute(new String[]{fi.getAbsolutePath()});
		} else {
			String msg = context.getString(R.string.NoticeImportFileMissing) + fi.getAbsolutePath();
			showToastMessage(context, msg);
		}
	}

	/**
	 * Merges comments from the file into the database, keyed by barcode. It returns 1 on success
	 * and 0 if anything throws, and a 0 suppresses the toast.
	 */
	private static class ImportCommentFileAsync extends AsyncTask<String, Void, Integer> {

		Context context = null;
		public ImportCommentFileAsync(Context context) {
			this.context = context;
		}

		@Override
		protected Integer doInBackground(String... strings) {
			Integer result = 0;
			try {
				// get import file content
				String fContent = getStringFromFile(strings[0]);

				// parse content into JSON array
				Gson gson = new Gson();
				// TypeToken keeps the generic element type, so Gson builds UserCommentJSONObject
				// items rather than maps. Gson returns null for an empty file; the loop then
				// throws into the catch and result stays 0.
				List<UserCommentJSONObject> list = gson.fromJson(fContent, new TypeToken<ArrayList<UserCommentJSONObject>>() {}.getType());

				DatabaseUserClass dt = new DatabaseUserClass(context);
				for (UserCommentJSONObject obj : list) {
					// A non-null result means the barcode already has a comment, so that row is
					// overwritten with the file's comment, grade and times; otherwise a new row is
					// added. Both calls pass Updated before Created, and that order must stay in
					// step with the database methods.
					ArticleUserCommentObject ob = dt.ArticleHasComment(obj.Barcode);
					if (ob == null) {
						// insert new comment
						dt.AddArticleComment(obj.Barcode, obj.Comment, obj.Grade, obj.Updated, obj.Created);
					} else {
						// update existing comment
						dt.UpdateArticleComment(obj.Barcode, obj.Comment, obj.Grade, obj.Updated, obj.Created);
					}
				}
				result = 1;
				dt.close();
			} catch (Exception ex) {
				LogFunction(LogLevelCustom.Error, ex.getStackTrace()[0].getMethodName(), ex.getMessage());
			}
			return result;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			try {
				// Only a positive result shows the success toast; a failed import shows the user
				// nothing and is only logged.
				if(result > 0) {
					showToastMessage(context, context.getString(R.string.NoticeImportSuccessfulComments));
				}
			} catch (Exception ex) {
				LogFunction(LogLevelCustom.Error, ex.getStackTrace()[0].getMethodName(), ex.getMessage());
			}
		}
	}

	// endregion

	// region My Cards

	private static void exportMemberCards(Context context) {
		if (ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
			final String fileTargetPath = externalStorage + "/PreveriCeno/izvoz_kartice-" + getCurrentDateTime(DateTimeFormat.FileSaveFormat) + ".json";

			Gson gson = new Gson();
			ArrayList<MemberCardJSONObject> cards = new ArrayList<>();

			// get member cards from internal database
			DatabaseUserClass dt = new DatabaseUserClass(context);
			// Rows with isHeader set are left out below, so only card rows reach the file.
			ArrayList<MemberCardObject> al = dt.GetAllMemberCards(0);
			dt.close();
			for (MemberCardObject obj : al) {
				if (!obj.isHeader) {
					MemberCardJSONObject card = new MemberCardJSONObject();
					card.CardCode = obj.card_code;
					card.CardHolder = obj.card_holder;
					card.CardTitle = obj.card_title;
					card.MemberCardID = obj.member_card_id;
					card.CardTypeID = obj.card_type_id;
					card.Description = obj.description;
					card.ShowText = obj.show_text;
					card.Frequency = obj.frequency;
					cards.add(card);
				}
			}

			// prepare for export
			String fileContent = gson.toJson(cards);
			String logMessage = context.getString(R.string.NoticeExported) + fileTargetPath;
			WriteToFileAsync write = new WriteToFileAsync(context);
			write.execute(new String[]{fileTargetPath, fileContent, logMessage});
		} else {
			showToastMessage(context, context.getString(R.string.NoticeNoPermissions));
		}
	}

	private static void importMemberCards(Context context) {
		final String fileSourcePath = externalStorage + "/PreveriCeno/uvoz_kartice.json";
		File fi = new File(fileSourcePath);
		if(fi.exists()) {
			new ImportMemberCardFileAsync(context).execute(new String[]{fi.getAbsolutePath()});
		} else {
			String msg = context.getString(R.string.NoticeImportFileMissing) + fi.getAbsolutePath();
			showToastMessage(context, msg);
		}
	}

	/**
	 * Adds only the cards from the file that are not yet stored. A card matching on both CardCode
	 * and MemberCardID is left untouched, so this import never changes existing cards.
	 */
	private static class ImportMemberCardFileAsync extends AsyncTask<String, Void, Integer> {

		Context context = null;
		public ImportMemberCardFileAsync(Context context) {
			this.context = context;
		}

		@Override
		protected Integer doInBackground(String... strings) {
			Integer result = 0;
			try {
				// get import file content
				String fContent = getStringFromFile(strings[0]);

				// parse content into JSON array
				Gson gson = new Gson();
				List<MemberCardJSONObject> list = gson.fromJson(fContent, new TypeToken<ArrayList<MemberCardJSONObject>>() {}.getType());

				DatabaseUserClass dt = new DatabaseUserClass(context);
				for (MemberCardJSONObject obj : list) {
					if (!dt.MemberCardExists(obj.CardCode, obj.MemberCardID)) {
						// insert member card
						dt.AddMemberCard(obj.CardCode, obj.CardHolder, obj.CardTitle, obj.MemberCardID, obj.CardTypeID, obj.Description, obj.ShowText, obj.Frequency);
					}
				}
				dt.close();
				result = 1;
			} catch (Exception ex) {
				LogFunction(LogLevelCustom.Error, ex.getStackTrace()[0].getMethodName(), ex.getMessage());
			}
			return result;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			try {
				if(result > 0) {
					showToastMessage(context, context.getString(R.string.NoticeImportSuccessfulMemberCards));
				}
			} catch (Exception ex) {
				LogFunction(LogLevelCustom.Error, ex.getStackTrace()[0].getMethodName(), ex.getMessage());
			}
		}
	}

	// endregion

	// region Shopping Lists

	private static void exportShoppingLists(Context context) {
		if (ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
			final String fileTargetPath = externalStorage + "/PreveriCeno/izvoz_seznami-" + getCurrentDateTime(DateTimeFormat.FileSaveFormat) + ".json";

			Gson gson = new Gson();
			ArrayList<ShoppingListJSONObject> shoppingLists = new ArrayList<>();

			// get shopping lists from internal database
			DatabaseUserClass dt = new DatabaseUserClass(context);
			// The database stays open through the loop because each list's barcodes are fetched
			// with a separate query by its id.
			ArrayList<ShoppingListObject> al = dt.GetAllShoppingLists(0, "", false);

			for (ShoppingListObject obj : al) {
				ShoppingListJSONObject shoppingList = new ShoppingListJSONObject();
				shoppingList.Name = obj.name;
				shoppingList.ArticleNumber = obj.article_number;
				shoppingList.ListSorting = obj.list_sorting;
				shoppingList.SelectedStoreID = obj.selected_store_id;
				shoppingList.Frequency = obj.frequency;
				shoppingList.Created = obj.created;
				shoppingList.Updated = obj.updated;
				// Articles hold only barcodes, and the list id itself is not exported, so the
				// import matches lists by Name.
				shoppingList.Articles = dt.GetAllListsBarcodes(obj.id);

				shoppingLists.add(shoppingList);
			}
			dt.close();

			// prepare for export
			String fileContent = gson.toJson(shoppingLists);
			String logMessage = context.getString(R.string.NoticeExported) + fileTargetPath;
			WriteToFileAsync write = new WriteToFileAsync(context);
			write.execute(new String[]{fileTargetPath, fileContent, logMessage});
		} else {
			showToastMessage(context, context.getString(R.string.NoticeNoPermissions));
		}
	}

	private static void importShoppingLists(Context context) {
		final String fileSourcePath = externalStorage + "/PreveriCeno/uvoz_seznami.json";
		File fi = new File(fileSourcePath);
		if(fi.exists()) {
			new ImportShoppingListFileAsync(context).execute(new String[]{fi.getAbsolutePath()});
		} else {
			String msg = context.getString(R.string.NoticeImportFileMissing) + fi.getAbsolutePath();
			showToastMessage(context, msg);
		}
	}

	/**
	 * Merges lists by name, creating missing ones and appending numeric barcodes not already
	 * present, capped at 200 items per list. It returns 1 if any article was added across the
	 * whole file, 2 if articles were present but none added, and 0 if no articles were counted or
	 * an exception occurred.
	 */
	private static class ImportShoppingListFileAsync extends AsyncTask<String, Void, Integer> {

		Context context = null;
		public ImportShoppingListFileAsync(Context context) {
			this.context = context;
		}

		@Override
		protected Integer doInBackground(String... strings) {
			Integer result = 0;
			try {
				// get import file content
				String fContent = getStringFromFile(strings[0]);

				// parse content into JSON array
				Gson gson = new Gson();

				// listCreated and articleAdded are reset for each list. Both counters run across
				// the whole file and decide the final result.
				boolean listCreated = false;
				boolean articleAdded = false;
				int articleCount = 0, articleAddedCount = 0;

				List<ShoppingListJSONObject> list = gson.fromJson(fContent, new TypeToken<ArrayList<ShoppingListJSONObject>>() {}.getType());
				DatabaseUserClass dt = new DatabaseUserClass(context);

				for (ShoppingListJSONObject obj : list) {
					// flags apply to the current list only
					listCreated = false;
					articleAdded = false;

					// Gives the ID of the list with this name; a negative value means no list has
					// that name.
					int listExists = dt.IsShoppingListNameExistsID(obj.Name);
					int listMax;

					// An ID of 1 is turned into -1, so that list is treated as absent and is
					// neither created nor filled. A negative ID with an empty name also stays
					// negative, so nameless lists are skipped.
					if(listExists == 1) {
						listExists = -1;
					} else if(listExists < 0 && obj.Name.length() > 0) {
						// create new list
						dt.AddShoppingList(obj.Name);
						listCreated = true;
						// The ID is looked up again by name because AddShoppingList is not used
						// for a return value here.
						listExists = dt.IsShoppingListNameExistsID(obj.Name);
					}

					// listMax is how many articles may still be added: the full 200 for a new
					// list, or 200 minus the current item count for an existing one. Example: an
					// existing list with 185 items gives 15.
					if(listCreated) {
						listMax = 200;
					} else {
						if(listExists > 1) {
							// list exists, room left up to 200 items
							listMax = 200 - dt.ShoppingListItemCount(listExists, 0);
						} else {
							listMax = -1;
						}
					}

					// With no usable ID, or no room left (listMax 0 or less), the list's articles
					// are skipped entirely and are not even counted in articleCount.
					if(listExists > 1 && listMax > 0) {
						for(String article : obj.Articles) {
							// add articles to list if they don't exist already
							if(!dt.IsBarcodeInShoppingListExists(article, listExists)) {
								if(listMax > 0) {
									// insert product into shopping list
									if(isNumeric(article)) {
										dt.AddToList(listExists, article);
										articleAdded = true;
										articleAddedCount ++;
										listMax --;
									}
								}
							}
							articleCount ++;
						}
					}

					if(articleAdded) {
						// if article was added, update the list date
						if(listExists > 1) {
							// The list date is updated only when this list actually gained an
							// article.
							dt.UpdateShoppingListDate(listExists, true);
						}
					}

					// check if articles were added (not updated or failed)
					if(articleAddedCount > 0) {
						// articleAddedCount never resets, so once any list gains an article the
						// result stays 1 for the rest of the file. 2 can be set only while nothing
						// has been added yet.
						result = 1;
					} else {
						// are there even any articles?
						if(articleCount > 0) {
							result = 2;
						}
					}
				}
				dt.close();
			} catch (Exception ex) {
				LogFunction(LogLevelCustom.Error, ex.getStackTrace()[0].getMethodName(), ex.getMessage());
			}
			return result;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			try {
				// Results 1 and 2 show the same success toast.
				if(result > 0) {
					showToastMessage(context, context.getString(R.string.NoticeImportSuccessfulShoppingList));
				}
			} catch (Exception ex) {
				LogFunction(LogLevelCustom.Error, ex.getStackTrace()[0].getMethodName(), ex.getMessage());
			}
		}
	}

	// endregion

	// region Ignored

	private static void exportIgnored(Context context) {
		if (ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
			final String fileTargetPath = externalStorage + "/PreveriCeno/izvoz_ignorirani-" + getCurrentDateTime(DateTimeFormat.FileSaveFormat) + ".json";

			Gson gson = new Gson();
			ArrayList<IgnoredJSONObject> articles = new ArrayList<>();

			// get ignored articles from internal database
			DatabaseUserClass dt = new DatabaseUserClass(context);
			ArrayList<SimpleArticleObject> al = dt.GetAllIgnored();
			dt.close();

			// Only each ignored article's barcode goes into the file.
			for (SimpleArticleObject obj : al) {
				IgnoredJSONObject ignored = new IgnoredJSONObject();
				ignored.Barcode = obj.barcode;
				articles.add(ignored);
			}

			// prepare for export
			String fileContent = gson.toJson(articles);
			String logMessage = context.getString(R.string.NoticeExported) + fileTargetPath;
			WriteToFileAsync write = new WriteToFileAsync(context);
			write.execute(new String[]{fileTargetPath, fileContent, logMessage});
		} else {
			showToastMessage(context, context.getString(R.string.NoticeNoPermissions));
		}
	}

	private static void importIgnored(Context context) {
		final String fileSourcePath = externalStorage + "/PreveriCeno/uvoz_ignorirani.json";
		File fi = new File(fileSourcePath);
		if(fi.exists()) {
			new IgnoredFileAsync(context).execute(new String[]{fi.getAbsolutePath()});
		} else {
			String msg = context.getString(R.string.NoticeImportFileMissing) + fi.getAbsolutePath();
			showToastMessage(context, msg);
		}
	}

	/**
	 * Replaces the whole ignored set with the file's contents rather than merging with it.
	 */
	private static class IgnoredFileAsync extends AsyncTask<String, Void, Integer> {

		Context context;
		public IgnoredFileAsync(Context context) {
			this.context = context;
		}

		@Override
		protected Integer doInBackground(String... strings) {
			Integer result = 0;
			try {
				// get import file content
				String fContent = getStringFromFile(strings[0]);

				// parse content into JSON array
				Gson gson = new Gson();
				List<IgnoredJSONObject> list = gson.fromJson(fContent, new TypeToken<ArrayList<IgnoredJSONObject>>() {}.getType());

				// delete all previous ignored
				DatabaseUserClass dt = new DatabaseUserClass(context);
				// Deletion runs before the bulk insert, so if the insert throws, the previous
				// ignored articles are already gone and result stays 0.
				dt.DeleteAllIgnored();

				// insert new list of ignored
				dt.InsertIgnoredBulk(list);
				dt.close();
				result = 1;
			} catch (Exception ex) {
				LogFunction(LogLevelCustom.Error, ex.getStackTrace()[0].getMethodName(), ex.getMessage());
			}
			return result;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			try {
				if(result > 0) {
					showToastMessage(context, context.getString(R.string.NoticeImportSuccessfulIgnoredList));
				}
			} catch (Exception ex) {
				LogFunction(LogLevelCustom.Error, ex.getStackTrace()[0].getMethodName(), ex.getMessage());
			}
		}
	}

	// endregion

	// endregion

    @Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Walks three parents up from the framework's list view to reach the LinearLayout holding
		// the whole screen; this relies on how PreferenceActivity nests its layout.
		LinearLayout root = (LinearLayout)findViewById(android.R.id.list).getParent().getParent().getParent();
		Toolbar bar = (Toolbar) LayoutInflater.from(this).inflate(R.layout.settings_toolbar, root, false);
		// Index 0 places the toolbar above the header or preference list.
		root.addView(bar, 0);
		bar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The toolbar's navigation icon closes the settings screen.
				finish();
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
            // Example: a MODEL of M and a MANUFACTURER of F give "M (F)". The Android string
            // likewise pairs the release name with the SDK level in parentheses.
            model = android.os.Build.MODEL + " (" + android.os.Build.MANUFACTURER + ")";
            versionAndroid = android.os.Build.VERSION.RELEASE + " (" + String.valueOf(android.os.Build.VERSION.SDK_INT) + ")";
			// getPackageInfo can throw NameNotFoundException; the catch then logs it and
			// versionApp stays unset.
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			versionApp = pInfo.versionName.toString() + " (" + String.valueOf(pInfo.versionCode) + ")";

			// The fullscreen flag is applied only here, when the activity is created. Toggling
			// cbFullscreen on this screen updates isFullscreen but does not change the current
			// window.
			if(isFullscreen) {
				getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			}
		} catch (Exception ex) {
			LogFunction(LogLevelCustom.Error, ex.getStackTrace()[0].getMethodName(), ex.getMessage());
		}
	}

	@Override
	public void onBuildHeaders(List<Header> target) {
		try {
			// general settings
			Header generalHeader = new Header(); generalHeader.title = getString(R.string.SettingsGeneralTitle); generalHeader.fragment = GeneralFragment.class.getName();
			target.add(generalHeader);

			// login
			String token = settingsUserCustom.getString("settingsUserAuthToken", "");
			String showLogin = settings.getString("txtStatistics", "");
			// The login header appears when an auth token is stored or when the txtStatistics
			// setting is exactly three characters long. ImportExportFragment applies the same test
			// to its list and ignored options.
			if(token.length() > 0 || showLogin.length() == 3) {
				Header loginHeader = new Header(); loginHeader.title = getString(R.string.SettingsLoginTitle); loginHeader.fragment = LoginFragment.class.getName();
				target.add(loginHeader);
			}

			// import export
			Header importExportHeader = new Header(); importExportHeader.title = getString(R.string.SettingsImportExportTitle); importExportHeader.fragment = ImportExportFragment.class.getName();
			target.add(importExportHeader);

			// camera settings
			Header cameraHeader = new Header(); cameraHeader.title = getString(R.string.SettingsCameraTitle); cameraHeader.fragment = CameraFragment.class.getName();
			target.add(cameraHeader);

			// advanced settings
			int activations = settingsUserCustom.getInt("settingsStatActivate", 0);
			// The advanced header needs at least 20 taps counted by InfoFragment. Because the
			// count is read here, the header shows only once the headers are built again.
			if(activations >= 20) {
				Header advancedHeader = new Header(); advancedHeader.title = getString(R.string.SettingsAdvancedTitle); advancedHeader.fragment = AdvancedFragment.class.getName();
				target.add(advancedHeader);
			}

			// info settings
			Header infoHeader = new Header(); infoHeader.title = getString(R.string.SettingsInformationTitle); infoHeader.fragment = InfoFragment.class.getName();
			target.add(infoHeader);
		} catch (Exception ex) {
			LogFunction(LogLevelCustom.Error, ex.getStackTrace()[0].getMethodName(), ex.getMessage());
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Listening only between onResume and onPause keeps the static flags in step with changes
		// made while this screen is in front.
		PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
		// A pending language change closes this screen as soon as it returns to the foreground.
		if(languageChanged) {
			this.finish();
		}
	}

	@Override
	protected void onPause() {
		PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
		super.onPause();
	}

	@Override
	protected boolean isValidFragment(String fragmentName) {
		// PreferenceActivity loads a header's fragment only if this returns true, so every
		// fragment class added in onBuildHeaders must also be named here.
		return GeneralFragment.class.getName().equals(fragmentName)
				|| LoginFragment.class.getName().equals(fragmentName)
				|| ImportExportFragment.class.getName().equals(fragmentName)
				|| CameraFragment.class.getName().equals(fragmentName)
				|| AdvancedFragment.class.getName().equals(fragmentName)
				|| InfoFragment.class.getName().equals(fragmentName);
	}

	public void CheckWriteSettings() {
		try {
			// Settings.System.canWrite exists only from API 23, which is why the call in
			// onSharedPreferenceChanged checks the SDK level first.
			if (!android.provider.Settings.System.canWrite(getApplicationContext())) {
                // without the WRITE_SETTINGS permission, send the user to the system settings screen for this app
				Intent i = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
				// The package: URI opens the write-settings screen for this app only.
				i.setData(Uri.parse("package:" + getPackageName()));
				startActivity(i);
			}
		} catch (Exception ex) {
			LogFunction(LogLevelCustom.Error, ex.getStackTrace()[0].getMethodName(), ex.getMessage());
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		try {
			// Each branch copies the new value into a shared static flag, so other code sees it
			// without reading the preferences again.
			if (key.equals("cbOfflineWarning")) {
				isOfflineWarningOn = sharedPreferences.getBoolean(key, true);
			} else if(key.equals("cbFullscreen")) {
				isFullscreen = sharedPreferences.getBoolean(key, false);
			} else if(key.equals("cbLastShoppingList")) {
				isRememberLastSelectedShoppingList = sharedPreferences.getBoolean(key, true);
			} else if(key.equals("cbDebugMode")) {
				isDebugMode = sharedPreferences.getBoolean(key, false);
			} else if(key.equals("cbLogWrite")) {
				isLogWrite = sharedPreferences.getBoolean(key, false);
			} else if(key.equals("cbMemberCardsBrightness")) {
				// This branch reads the value from settings rather than the passed
				// sharedPreferences, and asks for write-settings access only when the option is
				// switched on.
				if(settings.getBoolean(key, false) && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
					// overriding settings is only allowed for api >= 23 (Marshmallow)
					CheckWriteSettings();
				}
			} else if(key.equals("cbAlternativeServer")) {
				// Both URLs are recomputed whenever the alternative-server option changes, in
				// either direction.
				ServerURL = GetServerURL();
				AppURL = GetApplicationURL();
			}
		} catch (Exception ex) {
			LogFunction(LogLevelCustom.Error, ex.getStackTrace()[0].getMethodName(), ex.getMessage());
		}
	}

    //region Settings Fragments

	public static class GeneralFragment extends PreferenceFragment {
		@Override
		public void onCreate(final Bundle savedInstanceState) {
			try {
				super.onCreate(savedInstanceState);
				// Only inflates the XML; its values reach the app through
				// onSharedPreferenceChanged in the activity.
				addPreferencesFromResource(R.xml.settings_general);
			} catch (Exception ex) {
				LogFunction(LogLevelCustom.Error, ex.getStackTrace()[0].getMethodName(), ex.getMessage());
			}
		}
	}

	public static class LoginFragment extends PreferenceFragment {
		@Override
		public void onCreate(final Bundle savedInstanceState) {
			try {
				super.onCreate(savedInstanceState);
				addPreferencesFromResource(R.xml.settings_login);
			} catch (Exception ex) {
				LogFunction(LogLevelCustom.Error, ex.getStackTrace()[0].getMethodName(), ex.getMessage());
			}
		}
	}

	public static class ImportExportFragment extends PreferenceFragment {
		@Override
		public void onCreate(final Bundle savedInstanceState) {
			try {
				super.onCreate(savedInstanceState);
				// Every key looked up below must exist in settings_import_export. A missing one
				// makes its setOnPreferenceClickListener call throw, and the catch then leaves the
				// later listeners unset.
				addPreferencesFromResource(R.xml.settings_import_export);

				Preference exportCommentsPreference = findPreference("lblExportComments");
				Preference importCommentsPreference = findPreference("lblImportComments");
				Preference exportCardsPreference = findPreference("lblExportMemberCards");
				Preference importCardsPreference = findPreference("lblImportMemberCards");
				Preference exportListsPreference = findPreference("lblExportShoppingLists");
				Preference importListsPreference = findPreference("lblImportShoppingLists");
				Preference exportIgnoredPreference = findPreference("lblExportIgnored");
				Preference importIgnoredPreference = findPreference("lblImportIgnored");

				exportCommentsPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					public boolean onPreferenceClick(Preference preference) {
						// Each handler passes the application context and returns true to mark the
						// click as handled.
						exportUserComments(getActivity().getApplicationContext());
						return true;
					}
				});
				importCommentsPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					public boolean onPreferenceClick(Preference preference) {
						importUserComments(getActivity().getApplicationContext());
						return true;
					}
				});
				exportCardsPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					public boolean onPreferenceClick(Preference preference) {
						exportMemberCards(getActivity().getApplicationContext());
						return true;
					}
				});
				importCardsPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					public boolean onPreferenceClick(Preference preference) {
						importMemberCards(getActivity().getApplicationContext());
						return true;
					}
				});
				exportListsPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					public boolean onPreferenceClick(Preference preference) {
						exportShoppingLists(getActivity().getApplicationContext());
						return true;
					}
				});
				importListsPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					public boolean onPreferenceClick(Preference preference) {
						importShoppingLists(getActivity().getApplicationContext());
						return true;
					}
				});
				exportIgnoredPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					public boolean onPreferenceClick(Preference preference) {
						exportIgnored(getActivity().getApplicationContext());
						return true;
					}
				});
				importIgnoredPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					public boolean onPreferenceClick(Preference preference) {
						importIgnored(getActivity().getApplicationContext());
						return true;
					}
				});

				String token = settingsUserCustom.getString("settingsUserAuthToken", "");
				String showLogin = settings.getString("txtStatistics", "");
				// This is the same test as the login header in onBuildHeaders. If it passes, the
				// list and ignored options stay; otherwise they are removed from both categories,
				// leaving only comments and member cards.
				if(token.length() > 0 || showLogin.length() == 3) {
					exportListsPreference.setEnabled(true);
					importListsPreference.setEnabled(true);
					exportIgnoredPreference.setEnabled(true);
					importIgnoredPreference.setEnabled(true);
				} else {
					PreferenceCategory pcImport = (PreferenceCategory)findPreference("categoryImport");
					PreferenceCategory pcExport = (PreferenceCategory)findPreference("categoryExport");
					pcImport.removePreference(importListsPreference);
					pcImport.removePreference(importIgnoredPreference);
					pcExport.removePreference(exportListsPreference);
					pcExport.removePreference(exportIgnoredPreference);
				}
			} catch (Exception ex) {
				LogFunction(LogLevelCustom.Error, ex.getStackTrace()[0].getMethodName(), ex.getMessage());
			}
		}
	}

	public static class CameraFragment extends PreferenceFragment {
		@Override
		public void onCreate(final Bundle savedInstanceState) {
			try {
				super.onCreate(savedInstanceState);
				addPreferencesFromResource(R.xml.settings_camera);
			} catch (Exception ex) {
				LogFunction(LogLevelCustom.Error, ex.getStackTrace()[0].getMethodName(), ex.getMessage());
			}
		}
	}

	public static class AdvancedFragment extends PreferenceFragment {
		@Override
		public void onCreate(final Bundle savedInstanceState) {
			try {
				super.onCreate(savedInstanceState);
				// Shown as a header only after the activation count reaches 20, though
				// isValidFragment accepts it at any time.
				addPreferencesFromResource(R.xml.settings_advanced);
			} catch (Exception ex) {
				LogFunction(LogLevelCustom.Error, ex.getStackTrace()[0].getMethodName(), ex.getMessage());
			}
		}
	}

	// tapping the model number counts toward unlocking the advanced settings
	public static class InfoFragment extends PreferenceFragment {
		/**
		 * Fills the summaries from the static strings set in Settings.onCreate, and the device
		 * entry from getSerialNumber.
		 */
		@Override
		public void onCreate(final Bundle savedInstanceState) {
			try {
				super.onCreate(savedInstanceState);
				addPreferencesFromResource(R.xml.settings_info);
				Preference versionPreference = findPreference("lblVersionNumber");
				Preference modelPreference = findPreference("lblModelNumber");
				Preference androidVersionPreference = findPreference("lblAndroidVersion");
				Preference deviceIdPreference = findPreference("lblDeviceID");

				versionPreference.setSummary(versionApp);
				modelPreference.setSummary(model);
				androidVersionPreference.setSummary(versionAndroid);
				deviceIdPreference.setSummary(getSerialNumber(getActivity().getApplicationContext()));

				modelPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					public boolean onPreferenceClick(Preference preference) {
						// Each tap reads, increments and commits the counter. commit writes
						// synchronously, so the new count is stored before the click returns.
						// Example: after the 20th tap the stored value is 20, which meets the
						// threshold in onBuildHeaders.
						int activations = settingsUserCustom.getInt("settingsStatActivate", 0);
						activations ++;
						SharedPreferences.Editor editor = settingsUserCustom.edit();
						editor.putInt("settingsStatActivate", activations);
						editor.commit();
						return true;
					}
				});
			} catch (Exception ex) {
				LogFunction(LogLevelCustom.Error, ex.getStackTrace()[0].getMethodName(), ex.getMessage());
			}
		}
	}

	//endregion
}

//endregion
