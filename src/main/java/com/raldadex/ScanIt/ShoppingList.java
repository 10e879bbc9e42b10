/*
 * Shows the user's shopping lists from the local database and lets the user open, add, rename,
 * delete, sort, export and import them. GetResultList is the one reload path: it queries the lists
 * in the current sort order into mItems and binds a new ShoppingListListAdapter, and every change
 * made through this screen ends by calling it or by editing mItems in place. The sort order lives
 * in the sorting field, is saved under listSortCart in settingsUserCustom, and is restored in
 * onCreate. Opening a list raises its frequency and starts ShoppingArticles with request code 4,
 * and onActivityResult reloads when that activity returns OK. Import runs in the ImportFileAsync
 * background task, and its onPostExecute reloads on the UI thread.
 */
package com.raldadex.ScanIt;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.view.menu.MenuPopupHelper;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.raldadex.ScanIt.CommonClass.DateTimeFormat;
import com.raldadex.ScanIt.CommonClass.LogLevelCustom;
import com.raldadex.ScanIt.CommonClass.MessageSeverity;
import com.raldadex.ScanIt.CommonClass.WriteToFileAsync;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import static com.raldadex.ScanIt.CommonClass.LogFunction;
import static com.raldadex.ScanIt.CommonClass.externalStorage;
import static com.raldadex.ScanIt.CommonClass.getCurrentDateTime;
import static com.raldadex.ScanIt.CommonClass.getStringFromFile;
import static com.raldadex.ScanIt.CommonClass.isFullscreen;
import static com.raldadex.ScanIt.CommonClass.isNumeric;
import static com.raldadex.ScanIt.CommonClass.settingsUserCustom;
import static com.raldadex.ScanIt.CommonClass.showSnackbarMessage;

/*
List with all shopping lists
 */
public class ShoppingList extends AppCompatActivity {
    /**
     * Sort order passed to GetAllShoppingLists and used to pick the checked menu item: 0 by title,
     * 1 by date, 2 by frequency, following the menu ids handled in onCreateOptionsMenu and
     * onOptionsItemSelected.
     */
    int sorting = 0;
    /**
     * Preference key for the sort order. The value is stored as the string "0", "1" or "2" and
     * parsed back with Integer.valueOf in onCreate.
     */
    private static final String listSortCart = "listSortCart";

    private TextView txtEmptyShopping;
    ListView listView;
    FloatingActionButton fabAddShopping;
    View mainView;
    /**
     * Lists currently on screen. The row click, the popup menu and the options menu all index or
     * size-check this list, so it must hold the same rows as the adapter, which GetResultList
     * ensures by giving the adapter this very list.
     */
    protected ArrayList<ShoppingListObject> mItems = null;

    /*
    Export all shopping list to JSON file
     */
    private void exportShoppingLists() {
        // Export needs the write-storage permission. Without it only a notice is shown and no file
        // is written.
        if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            // The current date-time in FileSaveFormat goes into the name, so each export makes a
            // new file instead of overwriting an earlier one.
            String path = externalStorage + "/PreveriCeno/" + "izvoz_seznami-" + getCurrentDateTime(DateTimeFormat.FileSaveFormat) + ".json";
            Gson gson = new Gson();

            List<ShoppingListJSONObject> lists = new ArrayList<>();
            DatabaseUserClass deluc = new DatabaseUserClass(getApplicationContext());
            // Reads the lists with sort order 0, so the order of entries in the file does not
            // depend on the sort order chosen on screen.
            ArrayList<ShoppingListObject> shoppingListObjectList = deluc.GetAllShoppingLists(0, "", false);
            deluc.close();

            // Each list becomes one ShoppingListJSONObject holding its fields and the barcodes of
            // its articles. The database id is not exported, so import matches lists by name.
            for (ShoppingListObject shoppingListObject : shoppingListObjectList) {
                ShoppingListJSONObject shoppingListJSONObject = new ShoppingListJSONObject();
                shoppingListJSONObject.Name = shoppingListObject.name;
                shoppingListJSONObject.ArticleNumber = shoppingListObject.article_number;
                shoppingListJSONObject.ListSorting = shoppingListObject.list_sorting;
                shoppingListJSONObject.SelectedStoreID = shoppingListObject.selected_store_id;
                shoppingListJSONObject.Frequency = shoppingListObject.frequency;
                shoppingListJSONObject.Created = shoppingListObject.created;
                shoppingListJSONObject.Updated = shoppingListObject.updated;

                List<String> barcodes = deluc.GetAllListsBarcodes(shoppingListObject.id);

                shoppingListJSONObject.Articles = barcodes;
                lists.add(shoppingListJSONObject);
            }

            // Gson writes a JSON array with one object per list, keyed by the field names of
            // ShoppingListJSONObject, such as Name and Articles.
            String jsonString = gson.toJson(lists);

            WriteToFileAsync writeToFileAsync = new WriteToFileAsync(getApplicationContext());
            // The task gets three strings: the target path, the JSON text, and the exported notice
            // with the path appended.
            writeToFileAsync.execute(new String[]{path, jsonString, getString(R.string.NoticeExported) + path});
        } else {
            Snackbar.make(mainView, getText(R.string.NoticeNoPermissions), Snackbar.LENGTH_LONG)
                    .setAction("Action", null).show();
        }
    }

    /*
    Import all shopping list from JSON file
     */
    private void importShoppingLists() {
        // Import always reads this one fixed file name in the folder export writes to. Export
        // files carry a timestamp in their name, so an exported file must be copied to this name
        // before it can be imported.
        String path = externalStorage + "/PreveriCeno/" + "uvoz_seznami.json";
        File file = new File(path);
        if (file.exists()) {
            // The parsing and database writes run off the UI thread. The screen is reloaded only
            // afterwards, in onPostExecute.
            ImportFileAsync importFileAsync = new ImportFileAsync();
            importFileAsync.execute(file.getAbsolutePath());
        } else {
            // The notice includes the full path, so the user can see where the file is expected.
            showSnackbarMessage(mainView, getString(R.string.NoticeImportFileMissing) + file.getAbsolutePath(), getString(R.string.button_ok),
                    1, MessageSeverity.Warning);
        }
    }

    /**
     * Imports lists and articles from the JSON path given as its only parameter. It returns 1 if
     * any article was added, 2 if articles were found but none added, and 0 if no article was
     * found or the import failed before any list finished.
     */
    private class ImportFileAsync extends AsyncTask<String, Void, Integer> {

        public ImportFileAsync() {
            super();
        }

        @Override
        protected Integer doInBackground(String... strings) {
            int result = 0;
            // One connection serves the whole import and is closed in finally, so it is released
            // even when parsing or a query throws.
            DatabaseUserClass deluc = new DatabaseUserClass(getApplicationContext());
            try {
                String json = getStringFromFile(strings[0]);
                Boolean shoppingListsImported = false;
                Boolean articlesImported = false;

                Gson gson = new Gson();
                Type listType = new TypeToken<ArrayList<ShoppingListJSONObject>>() {
                }.getType();
                // The TypeToken keeps the generic element type, which Gson needs in order to build
                // ShoppingListJSONObject elements. Malformed JSON throws here and ends in the
                // catch block with result 0.
                List<ShoppingListJSONObject> shoppingLists = gson.fromJson(json, listType);

                // These counters run over every list in the file and are never reset per list, so
                // the final result reflects the whole file.
                int importedArticles = 0;
                int foundArticles = 0;

                for (ShoppingListJSONObject shoppingListJSONObject : shoppingLists) {
                    // Both flags tell of this list alone.
                    shoppingListsImported = false;
                    articlesImported = false;
                    // Looks up an existing list by name. A negative id with a non-empty name
                    // creates the list and reads its new id back. An id of 1 is mapped to -1, so
                    // that list gets no articles. An entry without a Name throws on length() and
                    // stops the import in the catch block.
                    int shoppingListID = deluc.IsShoppingListNameExistsID(shoppingListJSONObject.Name);
                    if (shoppingListID == 1) {
                        shoppingListID = -1;
                    } else if (shoppingListID < 0 && shoppingListJSONObject.Name.length() > 0) {
                        deluc.AddShoppingList(shoppingListJSONObject.Name);
                        shoppingListsImported = true;
                        shoppingListID = deluc.IsShoppingListNameExistsID(shoppingListJSONObject.Name);
                    }

                    // A shopping list holds at most 200 articles
                    int countArticles = -1;
                    // A list created by this import gets the full cap of 200. Otherwise the
                    // room left is 200 minus the current item count; for example, 180 items
                    // leave 20.
                    if (shoppingListsImported) {
                        countArticles = 200;
                    } else if (shoppingListID > 1) {
                        countArticles = 200 - deluc.ShoppingListItemCount(shoppingListID, 0);
                    }

                    // Articles are added only to a list with an id above 1 that has room left. A
                    // list that was neither found nor created keeps countArticles at -1 and is
                    // skipped.
                    if (shoppingListID > 1 && countArticles > 0) {
                        List<String> barcodes = shoppingListJSONObject.Articles;
                        for (String barcode : barcodes) {
                            // A barcode is added only when it is numeric, not already in this
                            // list, and room remains. Every barcode seen counts as found whether
                            // or not it is added, so a file whose barcodes are all present already
                            // yields result 2.
                            if (!deluc.IsBarcodeInShoppingListExists(barcode, shoppingListID)
                                    && countArticles > 0 && isNumeric(barcode)) {
                                deluc.AddToList(shoppingListID, barcode);
                                countArticles--;
                                articlesImported = true;
                                importedArticles++;
                            }
                            foundArticles++;
                        }
                    }

                    // The list's date is touched only when this list actually received at least
                    // one article.
                    if (articlesImported && shoppingListID > 1) {
                        deluc.UpdateShoppingListDate(shoppingListID, true);
                    }

                    // Checked after each list using the running totals, so once any article is
                    // added the result stays 1. For example, list A adds 3 of 3 and list B adds 0
                    // of 5: importedArticles is 3, so the result is 1.
                    if (importedArticles > 0) {
                        result = 1;
                    } else if (foundArticles > 0) {
                        result = 2;
                    }
                }
            } catch (Exception ex) {
                // Lists and articles written before the failure stay in the database. The result
                // keeps whatever value the last finished list set.
                LogFunction(LogLevelCustom.Error, ex.getStackTrace()[0].getMethodName(), ex.getMessage());
            } finally {
                deluc.close();
            }
            return result;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            try {
                // Result 2 also reloads and shows the success notice. Result 0 shows nothing at
                // all.
                if (result > 0) {
                    GetResultList();
                    showSnackbarMessage(mainView, getString(R.string.NoticeImportSuccessfulShoppingList), getString(R.string.button_ok), 0, MessageSeverity.Info);
                }
            } catch (Exception ex) {
                LogFunction(LogLevelCustom.Error, ex.getStackTrace()[0].getMethodName(), ex.getMessage());
            }
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 4 is the code used when ShoppingArticles is opened from a row or from the
        // popup menu. Reloading refreshes the article counts shown beside the list names.
        if (resultCode == RESULT_OK && requestCode == 4) {
            GetResultList();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.shopping);

            // Anchor view for every snackbar on this screen.
            mainView = findViewById(R.id.shoppingViewLayout);

            Toolbar toolbar = findViewById(R.id.toolbar_shopping);
            setSupportActionBar(toolbar);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The toolbar's navigation icon behaves like the back button.
                    onBackPressed();
                }
            });
            txtEmptyShopping = findViewById(R.id.txtEmptyShopping);
            listView = findViewById(R.id.shoppingListView);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    try {
                        // The position indexes mItems, which is the same list object the adapter
                        // displays.
                        ShoppingListObject shoppingListObject = mItems.get(position);
                        // The frequency is raised before the list is opened. It feeds sort order
                        // 2.
                        UpdateShoppingListFrequency(shoppingListObject.id);
                        Intent intent = new Intent(getApplicationContext(), ShoppingArticles.class);
                        intent.putExtra("CART_LIST_ID", shoppingListObject.id);
                        intent.putExtra("CART_LIST_NAME", shoppingListObject.name);
                        startActivityForResult(intent, 4);

                        // Under frequency sorting the higher count can move this row, so the list
                        // is reloaded at once.
                        if (sorting == 2) {
                            GetResultList();
                        }
                    } catch (Exception ex) {
                        LogFunction(LogLevelCustom.Error, ex.getStackTrace()[0].getMethodName(), ex.getMessage());
                    }
                }
            });
            fabAddShopping = findViewById(R.id.fabAddShopping);
            fabAddShopping.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getApplicationContext(), R.color.fab_add)));
            fabAddShopping.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Context wrapper = new ContextThemeWrapper(ShoppingList.this, R.style.MyDialog);
                    AlertDialog.Builder mBuilder = new AlertDialog.Builder(wrapper);

                    LayoutInflater inflater = getLayoutInflater();
                    final View dialogLayout = inflater.inflate(R.layout.dialog_edit, null);

                    mBuilder.setTitle(R.string.DialogAddNewListTitle)
                            .setView(dialogLayout)
                            .setPositiveButton(R.string.DialogAddNewList, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                    // The name is trimmed. An empty or blank name makes the dialog
                                    // close with no change and no reload.
                                    final String listName = ((EditText) dialogLayout.findViewById(R.id.txtEdit)).getText().toString().trim();
                                    if (listName.length() > 0) {

                                        DatabaseUserClass deluc = new DatabaseUserClass(getApplicationContext());
                                        mItems = deluc.GetAllShoppingLists(0, "", false);
                                        // List names must be unique. A duplicate only shows a
                                        // warning, and the list is reloaded either way.
                                        if (!deluc.IsShoppingListNameExists(listName)) {

                                            deluc.AddShoppingList(listName);

                                        } else {
                                            //Shopping list with the same name already exists
                                            showSnackbarMessage(mainView, getString(R.string.NoticeListNameAlreadyExists), getString(R.string.button_ok),
                                                    1, MessageSeverity.Warning);
                                        }
                                        deluc.close();

                                        GetResultList();
                                    }
                                }
                            })
                            .setNegativeButton(R.string.DialogCancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            });

                    AlertDialog dialog = mBuilder.create();
                    dialog.show();
                }
            });

            // A non-numeric stored value throws here, and the outer catch then skips the rest of
            // the setup, including the first load.
            sorting = Integer.valueOf(settingsUserCustom.getString(listSortCart, "0").trim());

            // Starts empty so GetResultList has a list to clear on the first load.
            mItems = new ArrayList<ShoppingListObject>();

            // Full-screen mode follows the shared isFullscreen flag.
            if (isFullscreen) {
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }

            GetResultList();
        } catch (Exception ex) {
            LogFunction(LogLevelCustom.Error, ex.getStackTrace()[0].getMethodName(), ex.getMessage());
        }
    }

    /**
     * Clearing the old list first also empties any adapter still bound to it, because the adapter
     * holds that same list object. The fresh query result then becomes mItems and gets a new
     * adapter. When there are no lists, the empty-state text is shown instead.
     */
    private void GetResultList() {
        try {

            if (mItems != null)
                mItems.clear();

            DatabaseUserClass deluc = new DatabaseUserClass(getApplicationContext());
            mItems = deluc.GetAllShoppingLists(sorting, "", false);

            deluc.close();

            if (mItems.size() > 0) {
                txtEmptyShopping.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);

                final ShoppingListListAdapter mAdapter;

                mAdapter = new ShoppingListListAdapter(getApplicationContext(), mItems);

                listView.setAdapter(mAdapter);

                // Called on every reload that has rows, so the ListView stays registered for a
                // long-press context menu.
                registerForContextMenu(listView);

            } else {
                // With no lists, the ListView is hidden and the text explains that there are no
                // lists.
                listView.setVisibility(View.GONE);
                txtEmptyShopping.setVisibility(View.VISIBLE);
                txtEmptyShopping.setText(getString(R.string.NoShoppingCarts));
            }

        } catch (Exception ex) {
            LogFunction(LogLevelCustom.Error, ex.getStackTrace()[0].getMethodName(), ex.getMessage());
        }
    }

    /**
     * Reads the stored frequency and writes it back plus one. A failure is only logged, so the
     * caller still opens the list.
     */
    private void UpdateShoppingListFrequency(final int shoppingListID) {
        try {
            DatabaseUserClass deluc = new DatabaseUserClass(getApplicationContext());
            int frequency = deluc.GetShoppingListFrequency(shoppingListID);
            deluc.UpdateShoppingListFrequency(shoppingListID, frequency + 1);
            deluc.close();
        } catch (Exception ex) {
            LogFunction(LogLevelCustom.Error, ex.getStackTrace()[0].getMethodName(), ex.getMessage());
        }
    }


    /**
     * Draws each list row: the name with its article count, an alternating background, and a menu
     * icon whose popup opens, renames or deletes that list.
     */
    private class ShoppingListListAdapter extends ArrayAdapter<ShoppingListObject> {
        /**
         * The same list object handed to the superclass, which is mItems as of the last
         * GetResultList.
         */
        private List<ShoppingListObject> mObjects;

        public ShoppingListListAdapter(Context context, List<ShoppingListObject> objects) {
            super(context, R.layout.shopping_item, android.R.id.text1, objects);
            mObjects = objects;
        }

        @Override
        public int getItemViewType(int position) {
            // Rows of the ignore type are not put in the recycler for reuse.
            return AdapterView.ITEM_VIEW_TYPE_IGNORE;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Check if an existing view is being reused, otherwise inflate the view
            View view = null;

            try {

                // A null convertView means a new row must be inflated. Otherwise the given view is
                // rebound.
                if (convertView == null) {
                    LayoutInflater vi;
                    vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    view = vi.inflate(R.layout.shopping_item, parent, false);
                } else {
                    view = convertView;
                }

                final ShoppingListObject shoppingListObject = mObjects.get(position);
                TextView textName = view.findViewById(R.id.txtShoppingListName);
                ImageView imageShoppingMenu = view.findViewById(R.id.imageShoppingMenu);

                String articleNumbers = "";
                // The count is appended only when it is positive. For example, "Weekly" with 3
                // articles shows "Weekly (3)", and with 0 articles shows just "Weekly".
                if (shoppingListObject.article_number > 0) {
                    articleNumbers = " (" + shoppingListObject.article_number + ")";
                }

                // Even positions get the light background and odd positions the dark one, giving
                // striped rows.
                if (position % 2 == 0)
                    view.setBackgroundResource(R.drawable.alt_price_background_light);
                else
                    view.setBackgroundResource(R.drawable.alt_price_background_dark);

                textName.setText(shoppingListObject.name + articleNumbers);

                textName.setTextColor(Color.BLACK);

                // The listener is set again on each bind because it captures this row's position,
                // replacing whatever listener a reused view had.
                imageShoppingMenu.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (view.getId() == R.id.imageShoppingMenu) {
                            final Context wrapper = new ContextThemeWrapper(ShoppingList.this, R.style.MyPopupMenu);
                            PopupMenu popup = new PopupMenu(wrapper, view);
                            MenuInflater inflater = popup.getMenuInflater();
                            inflater.inflate(R.menu.menu_popup_shopping, popup.getMenu());
                            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                public boolean onMenuItemClick(MenuItem item) {
                                    // The list is read from mItems by the position captured when
                                    // the row was bound.
                                    final ShoppingListObject shoppingListObj = mItems.get(position);
                                    switch (item.getItemId()) {

                                        case R.id.ShoppingListSelect:

                                            // Does the same as a row click: raise the frequency,
                                            // open with request code 4, and reload under frequency
                                            // sorting.
                                            UpdateShoppingListFrequency(shoppingListObj.id);
                                            Intent intent = new Intent(getApplicationContext(), ShoppingArticles.class);
                                            intent.putExtra("CART_LIST_ID", shoppingListObj.id);
                                            intent.putExtra("CART_LIST_NAME", shoppingListObj.name);
                                            startActivityForResult(intent, 4);

                                            if (sorting == 2) {
                                                GetResultList();
                                            }
                                            break;

                                        case R.id.ShoppingListRename:
                                            AlertDialog.Builder mBuilder = new AlertDialog.Builder(wrapper);

                                            LayoutInflater inflater = getLayoutInflater();
                                            final View dialogLayout = inflater.inflate(R.layout.dialog_edit, null);
                                            ((EditText) dialogLayout.findViewById(R.id.txtEdit)).setText(shoppingListObj.name);
                                            // The dialog opens with the current name. Confirming
                                            // that same name, or a blank one, changes nothing.
                                            final String previousName = shoppingListObj.name;
                                            mBuilder.setTitle(R.string.DialogRenameListTitle)
                                                    .setView(dialogLayout)
                                                    .setPositiveButton(R.string.DialogRenameList, new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int id) {

                                                            final String listName = ((EditText) dialogLayout.findViewById(R.id.txtEdit)).getText().toString().trim();
                                                            if (!previousName.equals(listName) && listName.length() > 0) {

                                                                DatabaseUserClass deluc = new DatabaseUserClass(getApplicationContext());
                                                                mItems = deluc.GetAllShoppingLists(0, "", false);
                                                                // Same uniqueness rule as for adding: a name taken
                                                                // by another list only shows a warning.
                                                                if (!deluc.IsShoppingListNameExists(listName)) {
                                                                    deluc.UpdateShoppingList(shoppingListObj.id, listName);
                                                                } else {
                                                                    //Shopping list with the same name already exists
                                                                    showSnackbarMessage(mainView, getString(R.string.NoticeListNameAlreadyExists), getString(R.string.button_ok),
                                                                            1, MessageSeverity.Warning);
                                                                }
                                                                deluc.close();
                                                                GetResultList();
                                                            }
                                                        }
                                                    })
                                                    .setNegativeButton(R.string.DialogCancel, new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int id) {
                                                        }
                                                    });

                                            AlertDialog dialog = mBuilder.create();
                                            dialog.show();
                                            break;

                                        case R.id.ShoppingListDelete:
                                            new AlertDialog.Builder(wrapper)
                                                    .setTitle(getString(R.string.DialogDeleteTitle))
                                                    .setMessage(getString(R.string.DialogDeleteList))
                                                    .setPositiveButton(getString(R.string.DialogDeleteConfirm), new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            DatabaseUserClass deluc = new DatabaseUserClass(getApplicationContext());
                                                            // The row is deleted by the position captured at
                                                            // bind time, read from mItems at the moment of
                                                            // confirmation.
                                                            deluc.DeleteShoppingList(mItems.get(position).id);
                                                            deluc.close();

                                                            // Removing the row from mItems changes the adapter's
                                                            // list in place, so the row disappears without
                                                            // reloading; with the last list gone, the reload
                                                            // shows the empty-state text.
                                                            mItems.remove(position);
                                                            notifyDataSetChanged();
                                                            if (mItems.size() == 0) {
                                                                GetResultList();
                                                            }
                                                        }
                                                    })
                                                    .setNeutralButton(getString(R.string.DialogCancel), null).create().show();
                                            break;
                                    }
                                    return true;
                                }
                            });
                            // Reads the private mPopup field of the support PopupMenu through
                            // reflection to force icons to show. If the field is missing or not
                            // accessible, the error is swallowed and the popup shows without
                            // icons.
                            try {
                                //noinspection JavaReflection
                                Field field = popup.getClass().getDeclaredField("mPopup");
                                field.setAccessible(true);
                                MenuPopupHelper popupHelper = (MenuPopupHelper) field.get(popup);
                                popupHelper.setForceShowIcon(true);
                            } catch (Exception ignored) {
                            }
                            popup.show();
                        }
                    }
                });
            } catch (Exception ex) {
                LogFunction(LogLevelCustom.Error, ex.getStackTrace()[0].getMethodName(), ex.getMessage());
            }
            // Errors while binding are only logged, and the row is returned in whatever state it
            // reached.
            return view;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        try {
            // Inflate the menu; this adds items to the action bar if it is present.
            getMenuInflater().inflate(R.menu.menu_shopping, menu);

            // Marks the menu item for the stored sort order. A value outside 0 to 2 leaves no item
            // checked.
            MenuItem menuItemSorting = null;
            switch (sorting) {
                case 0:
                    menuItemSorting = menu.findItem(R.id.ShoppingListSortTitle);
                    break;
                case 1:
                    menuItemSorting = menu.findItem(R.id.ShoppingListSortDate);
                    break;
                case 2:
                    menuItemSorting = menu.findItem(R.id.ShoppingListSortFrequency);
                    break;
            }

            if (menuItemSorting != null) {
                menuItemSorting.setChecked(true);
            }
        } catch (Exception ex) {
            LogFunction(LogLevelCustom.Error, ex.getStackTrace()[0].getMethodName(), ex.getMessage());
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        try {
            // Export, like delete-all below, runs only when more than one list is loaded.
            // Otherwise a warning is shown.
            if (item.getItemId() == R.id.ShoppingListExport) {
                if (mItems.size() > 1) {
                    exportShoppingLists();
                } else {
                    showSnackbarMessage(mainView, getString(R.string.NoticeNoShopingList), getString(R.string.button_ok),
                            1, MessageSeverity.Warning);
                }
            } else if (item.getItemId() == R.id.ShoppingListImport) {
                importShoppingLists();
            } else if (item.getItemId() == R.id.ShoppingListDeleteAll) {
                if (mItems.size() > 1) {
                    new AlertDialog.Builder(this)
                            .setTitle(getString(R.string.DialogDeleteTitle))
                            .setMessage(getString(R.string.DialogDeleteAllLists))
                            .setPositiveButton(getString(R.string.DialogDeleteConfirm), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    DatabaseUserClass deluc = new DatabaseUserClass(getApplicationContext());
                                    deluc.DeleteAllShoppingLists(false);
                                    deluc.close();

                                    // Setting mItems to null makes GetResultList skip the clear
                                    // and load the now-empty result fresh.
                                    mItems = null;
                                    GetResultList();
                                }
                            })
                            .setNeutralButton(getString(R.string.DialogCancel), null).create().show();
                } else {
                    showSnackbarMessage(mainView, getString(R.string.NoticeNoShopingList), getString(R.string.button_ok),
                            1, MessageSeverity.Warning);
                }
            } else {
                // The remaining items are the three sort choices. Each one checks its item, saves
                // the value synchronously with commit, sets sorting and reloads. Any other item id
                // saves nothing.
                SharedPreferences.Editor editor = settingsUserCustom.edit();
                if (item.getItemId() == R.id.ShoppingListSortTitle) {
                    item.setChecked(true);
                    editor.putString(listSortCart, "0");
                    editor.commit();
                    sorting = 0;
                    GetResultList();
                } else if (item.getItemId() == R.id.ShoppingListSortDate) {
                    item.setChecked(true);
                    editor.putString(listSortCart, "1");
                    editor.commit();
                    sorting = 1;
                    GetResultList();
                } else if (item.getItemId() == R.id.ShoppingListSortFrequency) {
                    item.setChecked(true);
                    editor.putString(listSortCart, "2");
                    editor.commit();
                    sorting = 2;
                    GetResultList();
                }
            }
        } catch (Exception ex) {
            LogFunction(LogLevelCustom.Error, ex.getStackTrace()[0].getMethodName(), ex.getMessage());
        }
        // Returns false for every item, including those handled above.
        return false;
    }
}
