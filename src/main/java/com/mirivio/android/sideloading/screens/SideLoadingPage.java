/*
 * Searches for items that can be imported, lists them in a checkable grid and imports the ones the
 * user picks. onCreate wires the buttons, shares one lazily created SideLoadingListAdapter between
 * the grid and an ImportSearchTask, and starts the search. Until onFinishLoadingContent runs, the
 * select-all menu item stays disabled. Importing builds an ImportSideLoadedItemsTask that reports
 * through the progress dialog's ProgressHandler. onItemImported and refreshImportList keep the
 * grid, the counts and the import button in step, and onImportFinished either closes the screen or
 * shows an error dialog.
 */
package com.mirivio.android.sideloading.screens;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.ProgressDialog;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garridex.readerlibrary.util.Log;
import com.mirivio.android.dialog.DialogFactory;
import com.mirivio.android.factories.DeviceFactory;
import com.mirivio.android.screens.SlideOutActivity;
import com.mirivio.android.screens.nav.ActionBarController;
import com.mirivio.android.screens.nav.SlideOutActionBarController;
import com.mirivio.android.sideloading.ImportResult;
import com.mirivio.android.sideloading.ImportSearchContext;
import com.mirivio.android.sideloading.ImportSearchResult;
import com.mirivio.android.sideloading.ImportSearchTask;
import com.mirivio.android.sideloading.ImportSideLoadedItemsContext;
import com.mirivio.android.sideloading.ImportSideLoadedItemsTask;
import com.mirivio.android.tw.R;
import com.mirivio.android.ui.UIHelper;
import com.mirivio.android.util.Helper;
import com.mirivio.android.util.ImageHelper;
import com.mirivio.android.util.StringUtil;

public class SideLoadingPage extends SlideOutActivity {

    /**
     * Created on first call to getListAdapter. Several methods read this field directly, so they
     * depend on onCreate having called getListAdapter first.
     */
    private SideLoadingListAdapter defaultListAdapter;
    private View progressLarge;
    private GridView gridView;
    private View stopSearchButton;
    private View stopSearchPrompt;
    private Button stopButton;
    private Button continueButton;
    private ProgressDialog progressDialog;
    private RelativeLayout selectAllImportPrompt;
    private ImportSearchTask importSearchTask;
    private TextView selectAllText;
    private Button importButton;
    /**
     * Stays false until the search finishes, which keeps the select-all menu item disabled and its
     * title unchanged.
     */
    private boolean showOptionsMenu = false;
    private ImportSideLoadedItemsTask importTask;
    /**
     * Recomputed by refreshImportButton and read by onPrepareOptionsMenu to decide whether the
     * menu item selects or deselects.
     */
    private boolean areAllItemsSelected = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This first getListAdapter call creates the adapter, so the search context and the grid
        // below hold the same instance.
        ImportSearchContext context = new ImportSearchContext(this, getListAdapter());
        importSearchTask = new ImportSearchTask(context);

        progressLarge = findViewById(R.id.progress_large);
        Helper.setViewVisibility(progressLarge, View.VISIBLE);
        gridView = (GridView) this.findViewById(R.id.side_loading_list_view);
        gridView.setAdapter(getListAdapter());
        stopSearchButton = findViewById(R.id.side_loading_list_stop_search_button);
        // This button only swaps itself for a confirmation prompt. The search is cancelled only by
        // the prompt's stop button, and the continue button restores the original state.
        stopSearchButton.setOnClickListener(view -> {
            Helper.setViewVisibility(stopSearchButton, View.GONE);
            Helper.setViewVisibility(stopSearchPrompt, View.VISIBLE);
        });

        stopSearchPrompt = findViewById(R.id.side_loading_list_stop_search_prompt);
        stopButton = (Button) findViewById(R.id.side_loading_list_stop_button);
        stopButton.setOnClickListener(view -> stopSearching());

        continueButton = (Button) findViewById(R.id.side_loading_list_continue_button);
        continueButton.setOnClickListener(view -> {
            Helper.setViewVisibility(stopSearchPrompt, View.GONE);
            Helper.setViewVisibility(stopSearchButton, View.VISIBLE);
        });

        selectAllImportPrompt = (RelativeLayout) findViewById(R.id.side_loading_list_select_all_import_prompt);
        selectAllText = (TextView) findViewById(R.id.side_loading_list_select_all_text);

        importButton = (Button) findViewById(R.id.side_loading_list_import_button);
        // When nothing is selected the button just closes the screen; onFinishLoadingContent
        // relabels it "close" when no items are importable. With a selection, KitKat or later
        // imports and keeps the originals, and older versions ask first whether to delete them.
        importButton.setOnClickListener(view -> {
            int numItems = getListAdapter().getItemsSelectedForImport().length;
            if (numItems > 0) {
                if (DeviceFactory.INSTANCE.isAPILevelOrLater(Build.VERSION_CODES.KITKAT)) {
                    importSelectedItems(false);
                } else {
                    showDeleteOriginalFilesDialog();
                }
            } else {
                finish();
            }
        });

        // The search starts only after every view has been looked up, because the callbacks it can
        // trigger touch those views.
        startSearching();

    }


    @Override
    protected int getLayoutId() {
        return R.layout.side_loading_list_phone;
    }


    @Override
    protected ActionBarController initActionBarController(ActionBar actionBar) {
        ActionBarController actionBarController = new SlideOutActionBarController(this, actionBar);
        actionBarController.setTitle(R.string.side_loading_search_title);
        return actionBarController;
    }


    public SideLoadingListAdapter getListAdapter() {
        if (defaultListAdapter == null) {
            defaultListAdapter = new SideLoadingListAdapter(this);
        }
        return defaultListAdapter;
    }

    /**
     * Hides the large spinner as soon as loading begins showing content.
     */
    public void onStartLoadingContent() {
        Helper.setViewVisibility(progressLarge, View.GONE);
    }


    public void onFinishLoadingContent() {
        Helper.setViewVisibility(progressLarge, View.GONE);
        Helper.setViewVisibility(stopSearchButton, View.GONE);
        Helper.setViewVisibility(stopSearchPrompt, View.GONE);
        Helper.setViewVisibility(selectAllImportPrompt, View.VISIBLE);
        // With zero importable items the import button becomes a close button; refreshImportButton
        // leaves it enabled in that case.
        if (getListAdapter().getNumImportableItems() == 0) {
            importButton.setText(R.string.close);
        }
        refreshImportButton();
        showOptionsMenu = true;
        // Invalidating makes the system call onPrepareOptionsMenu again, which now enables the
        // select-all item.
        invalidateOptionsMenu();
        int numItems = getListAdapter().getNumImportableItems();
        selectAllText.setText(String.format(getString(R.string.side_loading_found_items), numItems));
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.side_loading_phone_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem item = menu.findItem(R.id.side_loading_select_all_menu_item);
        item.setEnabled(showOptionsMenu);

        // When there are no importable items, the title keeps whatever the inflated menu defines.
        if (showOptionsMenu) {
            int numItems = (getListAdapter().getNumImportableItems());
            if (numItems > 0) {
                if (areAllItemsSelected) {
                    item.setTitle(R.string.side_loading_deselect_all_menu_text);
                } else {
                    item.setTitle(R.string.side_loading_select_all_menu_text);
                }
            }
        }
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.side_loading_select_all_menu_item: {
                // Toggles the selection: if every item is currently selected, this deselects them
                // all.
                selectAllItems(!areAllItemsSelected);
                break;
            }
        } // switch

        return super.onOptionsItemSelected(item);
    }


    /**
     * Worked cases: 3 importable and 1 selected gives an enabled button; 3 importable and 0
     * selected disables it; 0 importable leaves it enabled so it can act as close.
     */
    public void refreshImportButton() {
        int numItems = getListAdapter().getItemsSelectedForImport().length;
        if (numItems > 0) {
            actionBarController.setTitle(R.string.side_loading_select_items);
            importButton.setEnabled(true);
        } else {
            if (getListAdapter().getNumImportableItems() > 0) {
                importButton.setEnabled(false);
            }
        }

        // Example: 3 importable and 3 selected gives true. 0 importable and 0 selected also gives
        // true.
        areAllItemsSelected = defaultListAdapter.getNumImportableItems() == defaultListAdapter.getItemsSelectedForImport().length;
    }


    private void startSearching() {
        importSearchTask.submit();
    }


    private void stopSearching() {
        importSearchTask.cancelSearch();
    }


    private void selectAllItems(boolean isChecked) {
        getListAdapter().selectAllItems(isChecked);

        // getChildCount covers only the rows currently laid out, so the adapter call above is what
        // records the choice for the remaining rows.
        for (int i = 0; i < gridView.getChildCount(); i++) {
            View checkbox = gridView.getChildAt(i).findViewById(R.id.side_loading_import_checkbox);
            if (checkbox != null && checkbox instanceof CheckBox) {                 // Sanity check
                ((CheckBox) checkbox).setChecked(isChecked);
            }
        }

        refreshImportButton();
    }


    /**
     * The dialog's maximum is the number of selected items, and its handler goes into the task
     * context so the task can advance and close it.
     */
    public void importSelectedItems(boolean deleteImportedFiles) {
        ImportSearchResult[] importVolumes = getListAdapter().getItemsSelectedForImport();
        ImportSideLoadedItemsContext context = new ImportSideLoadedItemsContext(this, deleteImportedFiles, startImportProgressDialog(importVolumes.length));
        importTask = new ImportSideLoadedItemsTask(context);

        importTask.submit(importVolumes);
    }


    public void refreshImportList() {
        // Posted to the UI thread because the list and views must be changed there, letting
        // callers such as onItemImported run on any thread.
        runOnUiThread(() -> {
            defaultListAdapter.notifyDataSetChanged();
            refreshImportButton();
            int numItems = getListAdapter().getNumImportableItems();
            selectAllText.setText(String.format(getString(R.string.side_loading_found_items), numItems));
        });
    }


    public void onItemImported(ImportSearchResult... importedVolume) {
        defaultListAdapter.onItemImported(importedVolume);
        refreshImportList();
    }


    public void importCancelled() {
        // Interrupts the running import task; triggered by the back key while the progress dialog
        // is shown.
        importTask.cancel(true);
    }


    @SuppressLint("InlinedApi")
    protected ProgressHandler startImportProgressDialog(int numItems) {
        // The light theme is chosen by the boolean intent extra "UseLightTheme", which defaults to
        // false.
        progressDialog = (shouldUseLightTheme()) ?
                new ProgressDialog(this, ProgressDialog.THEME_DEVICE_DEFAULT_LIGHT) :
                new ProgressDialog(this);

        progressDialog.setMessage(getResources().getString(R.string.side_loading_import_progress_text));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // Since the dialog is not cancelable, back does not dismiss it. Instead the key listener
        // cancels the import and changes the message, and the dialog stays until the handler
        // dismisses it.
        progressDialog.setCancelable(false);
        progressDialog.setMax(numItems);
        progressDialog.setOnKeyListener((dialog, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                importCancelled();
                progressDialog.setMessage(getResources().getString(R.string.cancel_import_progress_dialog));
                return true;
            }

            return false;
        });
        UIHelper.INSTANCE.showDialogOnUIThread(this, progressDialog);
        // Returns the single shared handler field, so every import drives whichever dialog
        // progressDialog currently holds.
        return handler;
    }


    /**
     * Lets the import task report progress without depending on ProgressDialog itself.
     */
    public abstract static class ProgressHandler {
        public abstract void setProgress(int currentImported);
        public abstract void dismiss();
    }


    /**
     * Closes the dialog once progress reaches the maximum. For example, with a maximum of 4,
     * setProgress(4) dismisses it, while setProgress(3) only moves the bar.
     */
    final ProgressHandler handler = new ProgressHandler() {
        public void setProgress(int currentImported) {
            progressDialog.setProgress(currentImported);
            if (currentImported >= progressDialog.getMax()) {
                dismiss();
            }
        }


        public void dismiss() {
            try {
                progressDialog.dismiss();
            }
            catch (IllegalArgumentException e) {
                Log.d(SideLoadingPage.class.getName(), "Unable to close the import progress dialog.", e);
            }
        }
    };


    /**
     * Any result other than SUCCESS keeps the screen open and shows an error dialog. Closing that
     * dialog refreshes the list, so already-imported items drop out.
     */
    public void onImportFinished(ImportResult resultCode) {
        if (resultCode == ImportResult.SUCCESS) {
            finish();
        } else {
            showErrorDialog(resultCode);
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back cancels the search and clears temporary images before the default handling, which
        // normally finishes the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            importSearchTask.cancel(true);
            ImageHelper.INSTANCE.cleanupTempImages(true);
        }
        return super.onKeyDown(keyCode, event);
    }


    /**
     * Reports the flag as last computed by refreshImportButton.
     */
    public boolean getSelectAll() {
        return areAllItemsSelected;
    }


    @Override
    protected void onDestroy() {
        // Cancels the search task so it stops once the screen is destroyed.
        importSearchTask.cancel(true);
        super.onDestroy();
    }


    protected void showDeleteOriginalFilesDialog() {
        // Yes imports and deletes the original files; No imports and keeps them.
        DialogFactory.getYesNoDialog(this,
                getString(R.string.side_loading_remove_files_dialog_title),
                StringUtil.INSTANCE.getStringWithAppName(R.string.side_loading_import_delete_files_text),
                () -> importSelectedItems(true),
                () -> importSelectedItems(false)).show(this);
    }


    /**
     * Plain message dialog with no action attached to closing it.
     */
    protected void showItemAlreadyExistsDialog() {
        DialogFactory.getMessageDialog(this,
                getString(R.string.side_loading_item_already_exists_title),
                getString(R.string.side_loading_item_already_exists)).show(this);
    }


    protected void showErrorDialog(ImportResult importError) {
        // Message and title text come from resource IDs carried by the import result value.
        String errorMsg = getResources().getString(importError.getMessageID());
        String titleMsg = getResources().getString(importError.getTitleID());
        DialogFactory.getMessageDialog(this,
                titleMsg,
                errorMsg,
                this::refreshImportList,
                false).show(this);
    }


    private boolean shouldUseLightTheme(){
        return getIntent().getBooleanExtra("UseLightTheme", false);
    }


    @Override
    public String getTrackingPageName() {
        // Fixed page name reported for tracking this screen.
        return "/Sideloading";
    }
}
