/*
 * Binds MainNavItem rows to a ListView. It keeps the list sorted on every change notification,
 * adds and removes shelf rows by shelf id, and computes the span of reorderable rows for dragging.
 * Each row is styled as a divider, an add-collection row or a plain section. notifyDataSetChanged
 * sorts the underlying SimpleListModel and clears the cached drag boundaries, so getDragBoundaries
 * is recomputed from the current order. Styling sits in protected hooks (layout, text colour,
 * gravity, typeface, drawable padding) that subclasses override.
 */
package com.mirivio.android.screens.nav;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.text.TextUtils;
import android.util.Pair;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mirivio.android.content.ListItem;
import com.mirivio.android.content.Shelf;
import com.mirivio.android.screens.BaseListAdapter;
import com.mirivio.android.screens.SimpleListModel;
import com.mirivio.android.tw.R;
import com.mirivio.android.util.DeviceUtil;

import java.util.Comparator;

public class MainNavListAdapter extends BaseListAdapter {
    protected Activity activity;
    private Pair<Integer, Integer> dragBoundaries;

    public MainNavListAdapter(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        // Every row in the model must be a MainNavItem; any other type fails here with a
        // ClassCastException.
        final MainNavItem item = (MainNavItem) getItem(position);
        return !item.isDivider();
    }

    /**
     * Remove the shelf row with the given shelf id
     *
     * @param shelfId
     * @return the ListItem that was removed, or null if none
     */
    public ListItem removeShelfById(String shelfId) {
        // Stops at the first matching shelf row, so only one row is removed even if two share the
        // id. TextUtils.equals lets a null shelfId match a row whose shelf id is also null.
        for (int position = 0; position < listModel.size(); position++) {
            final MainNavItem listItem = (MainNavItem) getItem(position);
            if (listItem instanceof ShelfMainNavItem) {
                ShelfMainNavItem shelfMainNavItem = (ShelfMainNavItem) listItem;
                if (TextUtils.equals(shelfId, shelfMainNavItem.getShelfId())) return removeItemByPosition(position);
            }
        }
        return null;
    }

    public ShelfMainNavItem getShelfItemById(String shelfId) {
        // Same scan as removeShelfById, but it returns the first match without removing it.
        for (int position = 0; position < listModel.size(); position++) {
            final MainNavItem listItem = (MainNavItem) getItem(position);
            if (listItem instanceof ShelfMainNavItem) {
                ShelfMainNavItem shelfMainNavItem = (ShelfMainNavItem) listItem;
                if (TextUtils.equals(shelfMainNavItem.getShelfId(), shelfId)) {
                    return shelfMainNavItem;
                }
            }
        }
        return null;
    }

    public void addShelves(Iterable<Shelf> shelves) {
        for (Shelf shelf : shelves) {
            // Skips null shelves and shelves whose id already has a row, so calling this again
            // with the same shelves adds no duplicates. Each check is a linear scan of the list.
            if (shelf != null && getShelfItemById(shelf.getId())==null){
                add(ShelfMainNavItem.createShelfItem(shelf));
            }
        }
    }

    public void removeAllShelves(){
        // Walks backwards so a removal does not shift the positions still to be visited; a forward
        // loop would skip the row that follows each removed one.
        for (int i = listModel.size() - 1; i >=0 ; i--) {
            if( getItem(i) instanceof ShelfMainNavItem){
                removeItemByPosition(i);
            }
        }
    }

    @Override
    public void notifyDataSetChanged() {
        // When notifyOnChange is false nothing happens at all: no sort, no cache reset and no base
        // notification.
        if (notifyOnChange) {
            ((SimpleListModel) listModel).sortListbyComparator(new Comparator<MainNavItem>() {
                @Override
                public int compare(MainNavItem lhs, MainNavItem rhs) {
                    // On a tie in both keys, non-divider rows sort before dividers. For example,
                    // two rows with primary 5 and secondary 0, one of them a divider, come out as
                    // the plain row and then the divider. Two dividers, or two plain rows, stay
                    // tied.
                    int result = lhs.getPrimaryListNavOrder() - rhs.getPrimaryListNavOrder();
                    if (result == 0) {
                        result = lhs.getSecondaryListNavOrder() - rhs.getSecondaryListNavOrder();
                        if (result == 0) {
                            if (lhs.isDivider() && !rhs.isDivider()) {
                                result = 1;
                            } else if (!lhs.isDivider() && rhs.isDivider()) {
                                result = -1;
                            }
                        }
                    }
                    return result;
                }
            });

            // Sorting can move reorderable rows, so the cached drag span is dropped here and
            // rebuilt on the next getDragBoundaries call.
            dragBoundaries = null;

            super.notifyDataSetChanged();
        }
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    /**
     * Changes the shelf id in place without re-sorting or notifying; does nothing when no row has
     * oldShelfId.
     */
    public void updateShelfItemId(String oldShelfId, String newShelfId){
        ShelfMainNavItem oldShelfItem = getShelfItemById(oldShelfId);
        if(oldShelfItem != null) oldShelfItem.setShelfId(newShelfId);
    }

    public Pair<Integer, Integer> getDragBoundaries() {
        // Returns the first and last positions of reorderable rows, or (-1, -1) when there are
        // none. With reorderable rows at 3, 4 and 5 the result is (3, 5). A non-reorderable row
        // between two reorderable ones would still fall inside the span.
        if (dragBoundaries == null) {
            int start = -1;
            int end = -1;
            for (int position = 0; position < listModel.size(); position++) {
                final MainNavItem item = (MainNavItem) getItem(position);
                if (item.canBeReordered()) {
                    if (start == -1) {
                        start = position;
                    }
                    end = position;
                }
            }
            dragBoundaries = new Pair<>(start, end);
        }
        return dragBoundaries;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final MainNavItem item = (MainNavItem) getItem(position);

        // If the item implements its own view, simply return it
        if (item.hasCustomViewImplementation()) {
            // Custom-view rows are not recycled: convertView is ignored and the item supplies its
            // own view.
            return item.getView(inflater, parent);
        }

        final ViewHolder viewHolder;
        // The tag check matters because a recycled view may come from a custom-view row, which
        // carries no ViewHolder. Such a view is replaced by a fresh inflation.
        if (convertView != null && convertView.getTag() instanceof ViewHolder){
            viewHolder = (ViewHolder) convertView.getTag();
        } else {
            convertView = inflater.inflate(getLayoutId(), parent, false);
            viewHolder = new ViewHolder();
            viewHolder.textView = (TextView) convertView.findViewById(R.id.main_nav_title);
            viewHolder.textView.setCompoundDrawablePadding(activity.getResources()
                    .getDimensionPixelSize(R.dimen.main_nav_divider_bottom_padding));
            viewHolder.container = (RelativeLayout) convertView.findViewById(R.id.main_nav_container);
            viewHolder.gripper = convertView.findViewById(R.id.gripper);
            viewHolder.divider = convertView.findViewById(R.id.divider);
            convertView.setTag(viewHolder);
        }

        // Rows with an empty or null title hide the text view, as for a divider with no caption.
        if (TextUtils.isEmpty(item.getTitle())){
            viewHolder.textView.setVisibility(View.GONE);
        } else {
            viewHolder.textView.setVisibility(View.VISIBLE);
            viewHolder.textView.setText(item.getTitle());
        }
        viewHolder.divider.setVisibility(item.isDivider() ? View.VISIBLE : View.GONE);
        viewHolder.gripper.setVisibility(item.canBeReordered() ? View.VISIBLE : View.GONE);

        if(item.isAddCollection()){
            Drawable addCollection = VectorDrawableCompat.create(activity.getResources(), R.drawable.add_collection_button, null);
            viewHolder.textView.setCompoundDrawablesWithIntrinsicBounds(addCollection, null, null, null);
        }
        else{ // Make sure we clear compound drawables
            viewHolder.textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }
        // Applied after the drawable so a subclass can space the add-collection icon from its
        // label; the base class returns 0.
        viewHolder.textView.setCompoundDrawablePadding(getDrawablePadding());

        viewHolder.textView.setTextColor(getTextColor(item));
        viewHolder.container.setGravity(getContainerGravity(item));
        viewHolder.textView.setTypeface(getTypeface(item));
        int textSize, containerHeight, paddingHorizontal;
        // Dividers get a smaller font, a height that depends on whether they have a title, a zero
        // left margin on the divider line and the divider padding as left inset. Other rows use
        // the section sizes.
        if (item.isDivider()) {
            textSize = activity.getResources().getDimensionPixelSize(R.dimen.main_nav_divider_font_size);
            containerHeight = TextUtils.isEmpty(item.getTitle()) ?
                    activity.getResources().getDimensionPixelSize(R.dimen.main_nav_divider_section_height_no_title) :
                    activity.getResources().getDimensionPixelSize(R.dimen.main_nav_divider_section_height);
            final ViewGroup.MarginLayoutParams dividerParams = (ViewGroup.MarginLayoutParams) viewHolder.divider.getLayoutParams();
            final int dividerMargin = 0;
            // The layout params are reassigned only when the margin actually differs, which avoids
            // a layout request on every bind.
            if (dividerParams.leftMargin != dividerMargin) {
                dividerParams.leftMargin = dividerMargin;
                viewHolder.divider.setLayoutParams(dividerParams);
            }
            paddingHorizontal = activity.getResources().getDimensionPixelSize(R.dimen.main_nav_divider_bottom_padding);
        } else {
            textSize = activity.getResources().getDimensionPixelSize(R.dimen.main_nav_section_font_size);
            containerHeight = activity.getResources().getDimensionPixelSize(R.dimen.main_nav_section_height);
            paddingHorizontal = activity.getResources().getDimensionPixelSize(R.dimen.main_nav_section_side_padding);
        }
        viewHolder.textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        // Divider captions are shown in caps. Setting the flag for every row also resets a
        // recycled view that was last bound as a divider.
        viewHolder.textView.setAllCaps(item.isDivider());

        // Only the left padding changes: the right padding keeps the layout's value and the
        // vertical padding is zeroed.
        viewHolder.textView.setPadding(paddingHorizontal, 0, viewHolder.textView.getPaddingRight(), 0);
        final ViewGroup.LayoutParams containerLayoutParams = viewHolder.container.getLayoutParams();
        // A recycled view may still have a divider's or a section's height, so the height is
        // compared and reassigned only when it differs.
        if (containerHeight != containerLayoutParams.height) {
            containerLayoutParams.height = containerHeight;
            viewHolder.container.setLayoutParams(containerLayoutParams);
        }
        return convertView;
    }

    protected int getLayoutId() {
        return R.layout.main_nav_list_item;
    }

    protected ColorStateList getTextColor(MainNavItem item) {
        // Divider takes precedence: a row that is both a divider and an add-collection row gets
        // the divider colour.
        return item.isDivider()?
                activity.getResources().getColorStateList(R.color.grey_87):
                item.isAddCollection() ?
                    activity.getResources().getColorStateList(R.color.grey_59) :
                    activity.getResources().getColorStateList(R.color.library_nav_button_text_selector);
    }

    protected int getContainerGravity(MainNavItem item) {
        // Only titled dividers align their text to the bottom; untitled dividers and section rows
        // centre it vertically.
        return (item.isDivider() && !TextUtils.isEmpty(item.getTitle())) ?
                Gravity.BOTTOM :
                Gravity.CENTER_VERTICAL;
    }

    protected Typeface getTypeface(MainNavItem item) {
        // Section titles are serif italic, except upright serif when the device language is
        // Japanese. Dividers are plain sans-serif.
        return item.isDivider() ? Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL) :
                Typeface.create(Typeface.SERIF, DeviceUtil.isDeviceLanguageJapanese() ? Typeface.NORMAL : Typeface.ITALIC);
    }

    protected int getDrawablePadding(){
        return 0;
    }

    /**
     * Caches the row's subviews in the view tag so recycled rows skip findViewById.
     */
    private static class ViewHolder {
        TextView textView;
        RelativeLayout container;
        View gripper;
        View divider;
    }
}
