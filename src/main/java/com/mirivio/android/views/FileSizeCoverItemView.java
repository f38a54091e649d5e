/*
 * Shows one storage-management entry: cover image, a one-line title, a size label and a selection
 * checkbox set from the item's state.
 */
package com.mirivio.android.views;

import android.content.Context;
import android.support.design.R;
import android.widget.CheckBox;
import android.widget.TextView;

import com.mirivio.android.content.Content;
import com.mirivio.android.storagemgmt.StorageManagementItem;
import com.mirivio.android.ui.EllipsisTextView;
import com.mirivio.android.util.images.ImageType;

public class FileSizeCoverItemView extends CoverItemView
{
    private CheckBox checkbox;

    public FileSizeCoverItemView(Context context)
    {
        super(context, com.mirivio.android.tw.R.layout.file_size_cover_item_view, false);

        // Looked up once here, so getCheckbox() returns the same view after each setupViews call.
        checkbox = (CheckBox)findViewById(R.id.checkbox);
    }

    public void setupViews(StorageManagementItem item)
    {
        Content volume = item.getVolume();

        getCheckbox().setChecked(item.isSelected());

        setImage(volume.getId(), volume.getImageId(), ImageType.TabOrTOC);

        EllipsisTextView lblTitle = (EllipsisTextView)findViewById(com.mirivio.android.tw.R.id.book_title);
        lblTitle.setMaxLines(1);
        lblTitle.setTextAndEllipsize(volume.getTitle());

        TextView lblBookSize = (TextView)findViewById(com.mirivio.android.tw.R.id.book_size);
        // A size of zero or less clears the label instead of showing a value.
        if(item.getSize() > 0)
        {
            // Dividing by 1048576 (1024 × 1024) scales the size down; for example 3145728 becomes
            // 3.0.
            lblBookSize.setText(getContext().getString(com.mirivio.android.tw.R.string.file_size_mb, item.getSize() / 1048576D));
        }
        else
        {
            lblBookSize.setText("");
        }
    }

    public CheckBox getCheckbox()
    {
        return checkbox;
    }
}
