/*
 * Wraps a Content as a selectable list entry with a storage size that is filled in later. Its
 * identity is the wrapped content's id, so equals and hashCode ignore the selection state and the
 * size.
 */
package com.mirivio.android.storagemgmt;

import android.text.TextUtils;

import com.mirivio.android.content.Content;
import com.mirivio.android.content.ListItem;

public class StorageManagementItem implements ListItem {

    private Content volume;

    private boolean isSelected;

    /**
     * Stays 0 until setSize is called, so 0 cannot be told apart from a size that was never
     * calculated.
     */
    private long size;

    public StorageManagementItem(Content volume) {
        this.volume = volume;
    }

    @Override
    public String getId() {
        return volume.getId();
    }

    @Override
    public String getParentId() {
        return volume.getParentId();
    }

    public Content getVolume() {
        return volume;
    }

    /**
     * @param isSelected the isSelected to set
     */
    public void setSelected(boolean isSelected) {
        this.isSelected = isSelected;
    }

    /**
     * @return the isSelected
     */
    public boolean isSelected() {
        return isSelected;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public long getSize() {
        return size;
    }

    @Override
    public int hashCode() {
        // Needs a non-null id; a null id throws NullPointerException here.
        return getId().hashCode();
    }

    @Override
    public boolean equals(Object o) {
        boolean result = false;
        if (o instanceof StorageManagementItem) {
            StorageManagementItem other = (StorageManagementItem) o;
            // TextUtils.equals treats two null ids as equal, so items are matched on id alone,
            // even when they wrap different Content objects.
            if (TextUtils.equals(this.getId(), other.getId())) {
                result = true;
            } else {
                result = false;
            }
        }
        return result;

    }
}
