/*
 * Shows the ignored articles stored in the user database and lets the user open, remove,
 * bulk-delete, export and import them. LoadList reads the rows on a background thread, then either
 * binds them through a fresh IgnoredListAdapter or shows the empty-state text. mItems is the one
 * list shared by the adapter, the click handlers and the menu. Opening an article starts
 * ArticleView with request code 1 and the row index, and onActivityResult writes any returned name
 * back into that row. Export writes every barcode as JSON to a timestamped file, while import
 * replaces the whole table from a fixed file and reloads.
 */
package com.raldadex.ScanIt;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.view.menu.MenuPopupHelper;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class Ignored extends AppCompatActivity {
    ListView listView;
    /**
     * Backing list for the adapter and every click handler; starts empty in onCreate and is
     * replaced by each finished LoadList, so indexes into it are adapter positions.
     */
    protected ArrayList<SimpleArticleObject> mItems;
    /**
     * Created once in onCreate and reused by every LoadList, whose constructor configures it, so
     * it must exist before the first load starts.
     */
    private ProgressDialog progressBar;
    TextView txtEmptyIgnored;

    /**
     * Holds the load in progress; onPostExecute clears it when it dismisses the spinner.
     */
    private LoadList loadListAsyncTask = null;

    String today = "", yesterday = "", tomorrow = "", lastYear = "", thisYear = "";

    View mainView;

    private static final String  listIgnored          = "listSortIgnored";

    /**
     * Builds each row: name, alternating background, a thumbnail loaded from file or fetched, and
     * a popup menu to delete or open the article.
     */
    private class IgnoredListAdapter extends ArrayAdapter<SimpleArticleObject> {

        /**
         * Same list object that is passed in, which onPostExecute always sets to mItems, so
         * removals from mItems show here.
         */
        private List<SimpleArticleObject> mObjects;

        public IgnoredListAdapter(Context context, List<SimpleArticleObject> objects) {
            // getView inflates and binds the whole row itself, so ArrayAdapter's default binding
            // to this text view id is not used.
            super(context, R.layout.ignored_item, android.R.id.text1, objects);
            this.mObjects = objects;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = null;

            try {
                // Reuses a recycled row when the ListView hands one back, otherwise inflates a new
                // one without attaching it to the parent.
                if (convertView == null) {
                    LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    rowView = inflater.inflate(R.layout.ignored_item, parent, false);
                } else {
                    rowView = convertView;
                }

                final SimpleArticleObject mObject = mObjects.get(position);
                // Read from mItems, which is the same list as mObjects, so both give the same
                // article for this position.
                final String articleBarcode = mItems.get(position).barcode;

                ImageView itemAvatar = (ImageView) rowView.findViewById(R.id.imageIgnoredItem);
                TextView itemName = (TextView) rowView.findViewById(R.id.txtIgnoredName);

                ImageView imageIgnoredArticleMenu = (ImageView) rowView.findViewById(R.id.imageIgnoredArticleMenu);

                // Stripes the rows: even positions such as 0 and 2 get light2, odd ones such as 3
                // get light0, set every time because recycled rows keep the old background.
                if(position % 2 == 0) {
                    rowView.setBackgroundResource(R.drawable.alternate_background_light2);
                } else {
                    rowView.setBackgroundResource(R.drawable.alternate_background_light0);
                }

                itemName.setText(mObject.name);
                itemName.setTextColor(Color.BLACK);

                // Fetches from the network only when the local image file could not be shown, a
                // network is available and the picture-transfer setting allows the current
                // connection type; otherwise the row keeps whatever the local load produced.
                if (!CommonClass.GetImageFileBitmap(getApplicationContext(), itemAvatar, CommonClass.imageType.article, articleBarcode + ".jpg", -365, false) && CommonClass.isNetworkAvailable(getContext()) && CommonClass.networkTransferPictureSetting >= CommonClass.NetworkConnectionType(getContext())) {
                    CustomImageClass obj = new CustomImageClass();
                    obj.img = itemAvatar;
                    obj.keyName = String.valueOf(mObject.barcode);
                    obj.imageType_2 = CommonClass.imageType.article;

                    // Downloads asynchronously into this row's ImageView, keyed by the article
                    // barcode.
                    new CommonClass.URLImage().execute(obj);
                }

                // Each bind attaches a new listener, so on a recycled row the popup always acts on
                // the current position.
                imageIgnoredArticleMenu.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        if (v.getId() == R.id.imageIgnoredArticleMenu) {
                            Context wrapper = new ContextThemeWrapper(Ignored.this, R.style.MyPopupMenu);
                            PopupMenu popup = new PopupMenu(wrapper, v);
                            popup.getMenuInflater().inflate(R.menu.menu_popup_ignored, popup.getMenu());

                            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(MenuItem item) {
                                    // Looks the barcode up again when the menu item is picked, not
                                    // when the row was bound.
                                    final String articleBarcode = mItems.get(position).barcode;

                                    Context wrapper = new ContextThemeWrapper(Ignored.this, R.style.MyDialog);

                                    switch (item.getItemId()) {
                                        case R.id.ignored_delete:
                                            AlertDialog.Builder alertDialogConfirm = new AlertDialog.Builder(wrapper);

                                            alertDialogConfirm.setTitle(getString(R.string.DialogIgnoreDeleteTitle));
                                            alertDialogConfirm.setMessage(getString(R.string.DialogIgnoreDeleteMessage));

                                            alertDialogConfirm.setPositiveButton(getString(R.string.DialogIgnoreDeleteConfirm), new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // The delete runs on the UI thread, opening and
                                                    // closing its own database handle inside the confirm
                                                    // callback.
                                                    DatabaseUserClass db = new DatabaseUserClass(getApplicationContext());

                                                    int iResult = db.DeleteIgnore(articleBarcode);

                                                    db.close();

                                                    // Only a result of exactly 1 counts as success; any
                                                    // other count leaves the list untouched and shows
                                                    // the error notice.
                                                    if(iResult == 1) {
                                                        // Passes the removal on through
                                                        // CommonClass.SendIgnore before the row is taken out
                                                        // of the list.
                                                        CommonClass.SendIgnore(getApplicationContext(), mainView, articleBarcode, 0);

                                                        // Removing from mItems also shrinks the adapter,
                                                        // because it holds this same list, so the adapter
                                                        // is told of the change.
                                                        mItems.remove(position);

                                                        notifyDataSetChanged();

                                                        // When the last row goes, switches to the
                                                        // empty-state text, matching what LoadList shows for
                                                        // an empty result.
                                                        if (mItems.size() == 0) {
                                                            txtEmptyIgnored.setVisibility(View.VISIBLE);
                                                            listView.setVisibility(View.GONE);
                                                        }

                                                        CommonClass.showSnackbarMessage(mainView, getString(R.string.NoticeIgnoredRemove), getString(R.string.button_ok), 0, CommonClass.MessageSeverity.Info);
                                                    } else {
                                                        CommonClass.showSnackbarMessage(mainView, getString(R.string.NoticeIgnoredRemoveFailed), getString(R.string.button_ok), 1, CommonClass.MessageSeverity.Error);
                                                    }
                                                }
                                            });

                                            // A null listener makes Cancel only close the dialog.
                                            alertDialogConfirm.setNeutralButton(getString(R.string.DialogCancel), null);

                                            alertDialogConfirm.create().show();

                                            break;
                                        // Same launch as a plain row tap, so both paths come back
                                        // through onActivityResult with the row index.
                                        case R.id.ignored_open:
                                            Intent intentSearch = new Intent(getApplicationContext(), ArticleView.class);

                                            intentSearch.putExtra("EAN_CODE", articleBarcode);
                                            intentSearch.putExtra("EAN_APP_MODULE", 11);
                                            intentSearch.putExtra("UPDATE_NAME", true);
                                            intentSearch.putExtra("UPDATE_INDEX", position);
                                            // Request code 1 is the only code onActivityResult
                                            // handles.
                                            startActivityForResult(intentSearch, 1);

                                            break;
                                        default:
                                            break;
                                    }
                                    return true;
                                }
                            });

                            //Show icons ...
                            try {
                                // Reads PopupMenu's private mPopup field to force icons on; if the
                                // field cannot be read, the exception is swallowed and the menu
                                // opens without icons.
                                Field field = popup.getClass().getDeclaredField("mPopup");
                                field.setAccessible(true);
                                ((MenuPopupHelper) field.get(popup)).setForceShowIcon(true);
                            } catch (Exception e) {

                            }

                            popup.show();
                        }
                    }
                });
            } catch (Exception err) {
                // Logs the method name taken from the first stack frame together with the message,
                // and returns whatever row view had been set before the failure.
                CommonClass.LogFunction(CommonClass.LogLevelCustom.Error, err.getStackTrace()[0].getMethodName(), err.getMessage());
            }

            return rowView;
        }
    }

    /**
     * Only results with RESULT_OK and request code 1 are used; ArticleView is expected to return
     * UPDATE_INDEX and the new name as a string in UPDATE_NAME.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intentData) {
        if (resultCode == Activity.RESULT_OK) {
            if(requestCode == 1) {
                int iIndex = intentData.getIntExtra("UPDATE_INDEX", -1);

                // A missing index reads as -1 and is ignored, so no row is touched.
                if(iIndex != -1) {
                    SimpleArticleObject checkArticle = mItems.get(iIndex);

                    String itemName = intentData.getStringExtra("UPDATE_NAME");

                    // A null or empty name leaves the stored name as it was.
                    if(itemName != null && itemName.length() > 0) {
                        checkArticle.name = itemName;

                        // The name is changed in place inside mItems, so redrawing the visible
                        // rows is enough to show it without rebuilding the adapter.
                        listView.invalidateViews();
                    }
                }
            }
        }
    }

    @Override
    protected void onPause() {
        // Dismisses the spinner so it is not left attached to a window the user has left.
        super.onPause();
        if(progressBar != null)
            progressBar.dismiss();
    }

    /**
     * Sets up the toolbar, the views and the row-click handler, then starts the first load once
     * mItems and progressBar exist.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);

            setContentView(R.layout.ignored);

            mainView = findViewById(R.id.ignoredViewLayout);

            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_ignored);

            setSupportActionBar(toolbar);

            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Ignored.this.onBackPressed();
                }
            });

            txtEmptyIgnored = (TextView) findViewById(R.id.txtEmptyIgnored);

            listView = (ListView) findViewById(R.id.ignoredListView);

            // Tapping a row opens the article the same way as the popup's open item, carrying the
            // position so the result can update that row.
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long arg3) {
                    try {
                        SimpleArticleObject checkArticle = mItems.get(position);

                        Intent intentSearch = new Intent(getApplicationContext(), ArticleView.class);
                        intentSearch.putExtra("EAN_CODE", checkArticle.barcode);
                        intentSearch.putExtra("EAN_APP_MODULE", 11);
                        intentSearch.putExtra("UPDATE_NAME", true);
                        intentSearch.putExtra("UPDATE_INDEX", position);
                        startActivityForResult(intentSearch, 1);

                    } catch (Exception err) {
                        CommonClass.LogFunction(CommonClass.LogLevelCustom.Error, err.getStackTrace()[0].getMethodName(), err.getMessage());
                    }
                }
            });

            // Starts empty so the menu checks on mItems.size() work before the first load
            // finishes.
            mItems = new ArrayList<SimpleArticleObject>();

            // Must be created before GetResultList, because the LoadList constructor configures
            // this dialog.
            progressBar = new ProgressDialog(this);

            // Follows the app-wide fullscreen flag kept in CommonClass.
            if(CommonClass.isFullscreen) {
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }

            today = CommonClass.GetToday("");
            yesterday = CommonClass.GetYesterday("");
            tomorrow = CommonClass.GetTomorrow("");

            lastYear = CommonClass.GetLastYear();
            thisYear = CommonClass.GetYear();

            GetResultList();
        } catch (Exception err) {
            CommonClass.LogFunction(CommonClass.LogLevelCustom.Error, err.getStackTrace()[0].getMethodName(), err.getMessage());
        }
    }

    /**
     * Starts a new LoadList each time; it is called on first create, after delete-all and after a
     * successful import.
     */
    private void GetResultList() {
        try {
            loadListAsyncTask = new LoadList();
            loadListAsyncTask.execute();
        } catch (Exception err) {
            CommonClass.LogFunction(CommonClass.LogLevelCustom.Error, err.getStackTrace()[0].getMethodName(), err.getMessage());
        }
    }

    /**
     * Loads all ignored articles: shows the spinner on the UI thread, queries the database in the
     * background, then binds the result or shows the empty state.
     */
    private class LoadList extends AsyncTask<Integer, Void, ArrayList<SimpleArticleObject>> {
        /**
         * Runs on the thread that creates the task, configuring the shared dialog as a
         * non-cancellable spinner with the loading message.
         */
        public LoadList() {
            progressBar.setCancelable(false);
            progressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressBar.setCanceledOnTouchOutside(false);
            progressBar.setMessage(getString(R.string.NoticeLoadingListArticles));
            progressBar.setProgress(0);
            progressBar.setMax(100);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Shown before doInBackground starts, so the user cannot act on the list while it
            // loads.
            progressBar.show();
        }

        @Override
        protected ArrayList<SimpleArticleObject> doInBackground(Integer... values) {
            // Runs off the UI thread with its own database handle, closed once the rows are read.
            DatabaseUserClass db = new DatabaseUserClass(getApplicationContext());

            ArrayList<SimpleArticleObject> items = db.GetAllIgnored();

            db.close();

            return items;
        }

        @Override
        protected void onPostExecute(ArrayList<SimpleArticleObject> result) {
            super.onPostExecute(result);

            try {
                // Empties the old list before mItems is pointed at the fresh one from the database,
                // both here on the UI thread.
                if(mItems != null)
                    mItems.clear();

                // From here on mItems is the fresh list, which the new adapter below wraps
                // directly.
                mItems = result;

                if (mItems.size() > 0) {
                    listView.setVisibility(View.VISIBLE);
                    txtEmptyIgnored.setVisibility(View.GONE);

                    // A new adapter is built on every load rather than refreshing the old one, so
                    // it always wraps the current mItems.
                    listView.setAdapter(new IgnoredListAdapter(Ignored.this.getApplicationContext(), mItems));

                    registerForContextMenu(listView);
                } else {
                    // An empty result hides the list and shows the empty-state text instead.
                    txtEmptyIgnored.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.GONE);
                }
            } catch(Exception err) {
                CommonClass.LogFunction(CommonClass.LogLevelCustom.Error, err.getStackTrace()[0].getMethodName(), err.getMessage());
            } finally {
                // Dismisses the spinner and forgets the task whether binding worked or not, but
                // only when the spinner is still showing.
                if(progressBar.isShowing()) {
                    progressBar.dismiss();
                    loadListAsyncTask = null;
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        try {
            getMenuInflater().inflate(R.menu.menu_ignored, menu);
        } catch(Exception err) {
            CommonClass.LogFunction(CommonClass.LogLevelCustom.Error, err.getStackTrace()[0].getMethodName(), err.getMessage());
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Handles three items: export, import and delete all; export and delete all first require a
     * non-empty list.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            if (item.getItemId() == R.id.IgnoredExport) {
                // Checks the list on screen, although the export itself reads the database again.
                if(mItems.size() > 0)
                    exportIgnored();
                else
                    CommonClass.showSnackbarMessage(mainView, getString(R.string.NoticeNoIgnored), getString(R.string.button_ok), 1, CommonClass.MessageSeverity.Warning);
            } else if(item.getItemId() == R.id.IgnoredImport) {
                importIgnored();
            } else if(item.getItemId() == R.id.IgnoredDeleteAll) {
                if(mItems.size() > 0) {
                    Context wrapper = new ContextThemeWrapper(this, R.style.MyPopupMenu);

                    AlertDialog.Builder alertDialogConfirm = new AlertDialog.Builder(wrapper);

                    alertDialogConfirm.setTitle(getString(R.string.DialogDeleteTitle));
                    alertDialogConfirm.setMessage(getString(R.string.DialogDeleteAllIgnoredMessage));

                    alertDialogConfirm.setPositiveButton(getString(R.string.DialogDeleteConfirm), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            DatabaseUserClass db = new DatabaseUserClass(getApplicationContext());

                            // Empties the table on the UI thread, then reloads so the screen
                            // switches to the empty state.
                            db.DeleteAllIgnored();

                            db.close();

                            GetResultList();
                        }
                    });

                    alertDialogConfirm.setNeutralButton(getString(R.string.DialogCancel), null);

                    alertDialogConfirm.create().show();
                } else {
                    CommonClass.showSnackbarMessage(mainView, getString(R.string.NoticeNoArticlesInList), getString(R.string.button_ok), 0, CommonClass.MessageSeverity.Info);
                }
            }
        } catch(Exception err) {
            CommonClass.LogFunction(CommonClass.LogLevelCustom.Error, err.getStackTrace()[0].getMethodName(), err.getMessage());
        }

        // Always returns false, whichever item was chosen.
        return false;
    }

    /**
     * Needs write access to external storage; without it, only a notice is shown and no permission
     * is requested.
     */
    private void exportIgnored() {
        final int result = ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (result == PackageManager.PERMISSION_GRANTED) {
            // The file name carries the current date and time, so each export writes a new file in
            // the same folder.
            final String path = CommonClass.externalStorage + "/PreveriCeno/izvoz_ignorirani-" + CommonClass.getCurrentDateTime(CommonClass.DateTimeFormat.FileSaveFormat) + ".json";

            Gson gson = new Gson();

            List<IgnoredJSONObject> ignoredList = new ArrayList<IgnoredJSONObject>();

            DatabaseUserClass db = new DatabaseUserClass(getApplicationContext());

            // Exports the database contents, not mItems, so rows added since the last load are
            // included.
            List<SimpleArticleObject> ignoredArticles = db.GetAllIgnored();

            db.close();

            IgnoredJSONObject ignoredJSON;

            // Keeps only the barcode of each article, giving one IgnoredJSONObject per row.
            for(SimpleArticleObject article : ignoredArticles) {
                ignoredJSON = new IgnoredJSONObject();

                ignoredJSON.Barcode = article.barcode;

                ignoredList.add(ignoredJSON);
            }

            // Gson turns the list into a JSON array of objects whose single key is Barcode.
            String data = gson.toJson(ignoredList);

            CommonClass.WriteToFileAsync writeFile = new CommonClass.WriteToFileAsync(getApplicationContext());

            // The write runs asynchronously; the last argument is the message with the file path
            // appended.
            writeFile.execute(path, data, getString(R.string.NoticeExported) + path);
        } else {
            Snackbar.make(mainView, getText(R.string.NoticeNoPermissions), Snackbar.LENGTH_LONG).setAction("Action", null).show();
        }
    }

    /**
     * Imports only from one fixed file name in the app folder and warns with the full path when
     * that file is not there.
     */
    private void importIgnored() {
        File checkFile = new File(CommonClass.externalStorage + "/PreveriCeno/uvoz_ignorirani.json");

        if(checkFile.exists()) {
            IgnoredFileAsync readFile = new IgnoredFileAsync();

            readFile.execute(checkFile.getAbsolutePath());
        } else {
            CommonClass.showSnackbarMessage(mainView, getString(R.string.NoticeImportFileMissing) + checkFile.getAbsolutePath(), getString(R.string.button_ok), 1, CommonClass.MessageSeverity.Warning);
        }
    }

    /**
     * Reads the import file in the background, replaces the ignored table with its barcodes and
     * reports 1 on success or 0 on any exception.
     */
    private class IgnoredFileAsync extends AsyncTask<String, Void, Integer> {
        public IgnoredFileAsync() {

        }

        @Override
        protected Integer doInBackground(String... inputFile) {
            // Stays 0 unless every step up to the bulk insert finishes without throwing.
            int result = 0;
            DatabaseUserClass db = new DatabaseUserClass(getApplicationContext());

            try {
                String jsonString = CommonClass.getStringFromFile(inputFile[0]);

                Gson gson = new Gson();

                // The TypeToken keeps the generic element type so Gson builds IgnoredJSONObject
                // entries instead of untyped maps.
                List<IgnoredJSONObject> arrayList = gson.fromJson(jsonString,
                        new TypeToken<ArrayList<IgnoredJSONObject>>() {
                        }.getType());

                // Runs only after parsing has succeeded, so a file that throws while parsing
                // leaves the existing table as it was.
                db.DeleteAllIgnored();

                db.InsertIgnoredBulk(arrayList);

                result = 1;
            } catch(Exception err) {
                CommonClass.LogFunction(CommonClass.LogLevelCustom.Error, err.getStackTrace()[0].getMethodName(), err.getMessage());
            } finally {
                // Closes the database handle whether the import worked or not.
                db.close();
            }

            return result;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);

            try {
                // On success, reloads the list from the database and confirms; a failure shows
                // nothing beyond the log entry.
                if(result > 0) {
                    GetResultList();

                    CommonClass.showSnackbarMessage(mainView, getString(R.string.NoticeImportSuccessfulIgnoredList), getString(R.string.button_ok), 0, CommonClass.MessageSeverity.Info);
                }
            } catch (Exception err) {
                CommonClass.LogFunction(CommonClass.LogLevelCustom.Error, err.getStackTrace()[0].getMethodName(), err.getMessage());
            }
        }
    }
}
