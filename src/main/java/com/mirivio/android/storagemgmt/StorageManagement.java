/*
 * Screen that lists downloaded volumes with their file sizes and lets the user select some and
 * remove them. onCreate starts a background load (doLoad fills tempVolumes and tempItems), and the
 * task's post-execute step (doShow) merges these into the adapter and starts size calculation.
 * Size callbacks fill totalSizes. Download-status and openable callbacks add new content or
 * refresh the sizes of listed items. Selection is mirrored in selectedVolumeIds, which drives the
 * total text and whether the remove button is enabled.
 */
package com.mirivio.android.storagemgmt;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.garridex.readerlibrary.content.DownloadProgress;
import com.garridex.readerlibrary.content.DownloadStatus;
import com.garridex.readerlibrary.tasks.AsyncResultTask;
import com.garridex.readerlibrary.tasks.StatelessAsyncTask;
import com.garridex.readerlibrary.util.DownloadListenerManager;
import com.garridex.readerlibrary.util.DownloadStatusListener;
import com.mirivio.android.content.Content;
import com.mirivio.android.content.ListItem;
import com.mirivio.android.providers.ContentProviderException;
import com.mirivio.android.providers.content.SaxLiveContentProvider;
import com.mirivio.android.screens.SlideOutActivity;
import com.mirivio.android.screens.nav.ActionBarController;
import com.mirivio.android.screens.nav.SlideOutActionBarController;
import com.mirivio.android.tw.R;
import com.mirivio.android.util.Helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class StorageManagement extends SlideOutActivity implements DownloadStatusListener,
        StorageManagementAdapter.StorageManagementSelectionListener,
        StorageManagementHelper.StorageManagementHelperListener {

    private StorageManagementAdapter adapter;
    private View removeButton;
    private TextView totalView;
    private ListView list;
    private View empty;
    /**
     * Bytes per volume id, filled by onVolumeSizeCalculated and cleared for removed items; the sum
     * is the total shown when nothing is selected.
     */
    private Map<String, Long> totalSizes = new HashMap<String, Long>();
    /**
     * Ids of the selected items; when it is empty the total covers every volume and the remove
     * button is disabled.
     */
    private Set<String> selectedVolumeIds = new HashSet<String>();
    /**
     * Handed from doLoad to doShow for size calculation, then set to null.
     */
    private Set<Content> tempVolumes;
    /**
     * Insertion order keeps the loaded items in their load order, and keying by id drops
     * duplicates; doShow sets it to null once it has been used.
     */
    private Map<String, StorageManagementItem> tempItems = new LinkedHashMap<String, StorageManagementItem>();
    private View progressLarge;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loading runs off the UI thread; the post-execute step shows the results and hides the
        // spinner that setupView made visible.
        new StatelessAsyncTask() {

            @Override
            protected void doTask() {
                doLoad();
            }

            @Override
            protected void onPostExecute() {
                doShow();
                Helper.setViewVisibility(progressLarge, View.GONE);
            };
        }.submit();
        // doShow uses adapter, list and totalView, all of which are assigned in setupView.
        setupView();
    }

    protected void setupView() {
        progressLarge = findViewById(R.id.progress_large);
        Helper.setViewVisibility(progressLarge, View.VISIBLE);
        list = (ListView) findViewById(R.id.storage_mgmt_list);
        empty = findViewById(R.id.storage_mgmt_empty);
        // Paired with the removal in onDestroy, so callbacks stop once the screen is gone.
        DownloadListenerManager.getInstance().addDownloadStatusListener(this);
        adapter = new StorageManagementAdapter(this, this);
        adapter.setNotifyOnChange(true);
        list.setAdapter(adapter);
        removeButton = findViewById(R.id.storage_mgmt_remove);
        removeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                removeItems();
            }
        });
        View cancelButton = findViewById(R.id.storage_mgmt_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                finish();
            }
        });
        totalView = (TextView) findViewById(R.id.storage_mgmt_size_total);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        DownloadListenerManager.getInstance().removeDownloadStatusListener(this);
    }

    /**
     * A later item with the same id replaces an earlier one in tempItems.
     */
    public void doLoad() {
        tempVolumes = StorageManagementHelper.INSTANCE.loadVolumes();
        for (final StorageManagementItem item: StorageManagementHelper.INSTANCE.loadItems(tempVolumes)) {
            tempItems.put(item.getId(), item);
        }
    }

    /**
     * Must run exactly once, after doLoad, because both temporaries are nulled here. The freshly
     * loaded items come first, followed by any items already in the adapter (for example, ones
     * added by download callbacks during loading) whose ids were not loaded. For example, a load
     * of {A,B} with an adapter holding {B,C} gives A, B, C, with the loaded B kept.
     */
    public void doShow() {
        StorageManagementHelper.INSTANCE.batchCalculateVolumeSize(tempVolumes, this);
        tempVolumes = null;
        List<? extends ListItem> prevItems = adapter.getItems();
        for (final ListItem item: prevItems) {
            // Only taking items not in the new list
            final StorageManagementItem smItem = (StorageManagementItem)item;
            if (!tempItems.containsKey(smItem.getId())) {
                tempItems.put(smItem.getId(), smItem);
            }
        }
        adapter.setItems(new ArrayList<>(tempItems.values()));
        testEmpty();
        tempItems = null;
        updateTotal();
        updateButtons();
    }

    /**
     * COMPLETE adds the volume. ACTIVE only recalculates the size of a volume already listed. All
     * other statuses are ignored.
     */
    @Override
    public void onStatusChanged(final String volumeID, DownloadStatus status, DownloadProgress progress) {
        if (status == DownloadStatus.COMPLETE) {
            addContentToAdapter(volumeID);
        } else if (status == DownloadStatus.ACTIVE && adapter.getItemById(volumeID) != null) {
            //If there is already content in the adapter we can just calculate the sizes here as well, to keep them up to date.
            //Otherwise the item is added once the download completes or the content becomes openable.
            new StatelessAsyncTask() {

                @Override
                protected void doTask() {
                    try {
                        Content content = SaxLiveContentProvider.getInstance().getContent(volumeID);
                        StorageManagementHelper.INSTANCE.calculateVolumeSize(content, StorageManagement.this);
                    } catch (ContentProviderException e) {
                        // Nothing to do.
                    }
                }
            }.submit();
        }
    }

    @Override
    public void onOpenableChanged(final String contentID, boolean openable) {
        if (openable) {
            addContentToAdapter(contentID);
        }
    }

    /**
     * Fetches the content and its size off the UI thread. The item is added only if the adapter
     * has no item with that id, so a COMPLETE callback and an openable callback for the same
     * volume do not list it twice.
     */
    private void addContentToAdapter(final String volumeID) {
        new AsyncResultTask<StorageManagementItem>() {

            @Override
            protected StorageManagementItem createResult() {
                Content content = SaxLiveContentProvider.getInstance().getContent(volumeID);
                StorageManagementHelper.INSTANCE.calculateVolumeSize(content, StorageManagement.this);
                return new StorageManagementItem(content);
            }
            @Override
            protected void onPostExecute(StorageManagementItem result) {
                if (result != null && adapter != null && adapter.getItemById(result.getId()) == null) {
                    adapter.add(result);
                    testEmpty();
                }
            }
        }.submit();
    }

    @Override
    public void onVolumeSizeCalculated(String volumeId, long bytes) {
        if (adapter != null) {
            StorageManagementItem item = (StorageManagementItem) adapter.getItemById(volumeId);
            if (item != null) {
                item.setSize(bytes);
                totalSizes.put(volumeId, bytes);
                adapter.notifyDataSetChanged();
                if (item.isSelected()) {
                    selectedVolumeIds.add(volumeId);
                }
                updateTotal();
            }
        }
    }

    @Override
    public void onItemSelectionChanged(StorageManagementItem item, boolean selected) {
        if (selected) {
            selectedVolumeIds.add(item.getId());
        } else {
            selectedVolumeIds.remove(item.getId());
        }
        updateTotal();
        updateButtons();
    }

    /**
     * Bytes are shown in megabytes: 3145728 bytes / (1024*1024) gives 3.0 for the template.
     */
    private void updateTotal() {
        long size;
        int template;
        if (selectedVolumeIds.size() == 0) {
            size = getTotalSize();
            template = R.string.total_file_size;
        } else {
            size = getSelectedSize();
            template = R.string.selected_file_size;
        }
        // Casting to double before dividing keeps the fraction; 1572864 bytes becomes 1.5 instead
        // of 1.
        totalView.setText(getString(template, (double)size/(1024*1024)));
    }

    private long getTotalSize() {
        long total = 0;
        for (long bytes: totalSizes.values()) {
            total += bytes;
        }
        return total;
    }

    private long getSelectedSize() {
        long total = 0;
        for (String volumeId: selectedVolumeIds) {
            // Selected volumes whose size is not yet known add nothing, and this check also avoids
            // unboxing a null.
            if (totalSizes.containsKey(volumeId)) {
                total += totalSizes.get(volumeId);
            }
        }
        return total;
    }

    private void updateButtons() {
        removeButton.setEnabled(selectedVolumeIds.size() > 0);
    }

    /**
     * Reads selection from each item's own flag, in adapter order, not from selectedVolumeIds.
     */
    private List<StorageManagementItem> getSelectedItems() {
        ArrayList<StorageManagementItem> result = new ArrayList<StorageManagementItem>();
        for (int i = 0; i < adapter.getCount(); i++) {
            StorageManagementItem item = (StorageManagementItem) adapter.getItem(i);
            if (item.isSelected()) {
                result.add(item);
            }
        }
        return result;
    }

    protected void removeItems() {
        final List<StorageManagementItem> items = getSelectedItems();
        final ArrayList<String> volumeIds = new ArrayList<String>();
        for (StorageManagementItem item: items) {
            volumeIds.add(item.getId());
        }

        // When run, the callback drops the removed ids from the selection, the adapter and
        // totalSizes, then refreshes the empty state, the total and the button.
        StorageManagementHelper.INSTANCE.showRemoveDialog(this, volumeIds, new Runnable() {

            @Override
            public void run() {
                selectedVolumeIds.removeAll(volumeIds);
                for (StorageManagementItem item: items) {
                    adapter.removeItem(item);
                    totalSizes.remove(item.getId());
                }
                testEmpty();
                updateTotal();
                updateButtons();
            }
        }, null, null);
    }

    /**
     * Shows the empty view in place of the list whenever the adapter has no rows.
     */
    private void testEmpty() {
        if (adapter.getCount() == 0) {
            list.setVisibility(View.GONE);
            empty.setVisibility(View.VISIBLE);
        } else {
            list.setVisibility(View.VISIBLE);
            empty.setVisibility(View.GONE);
        }
    }

    @Override
    protected ActionBarController initActionBarController(ActionBar actionBar) {
        ActionBarController actionBarController = new SlideOutActionBarController(this, actionBar);
        actionBarController.setTitle(R.string.manage_library);
        return actionBarController;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.storage_management;
    }

    @Override
    public String getTrackingPageName() {
        return "/ManageLibrary";
    }
}
