/*
 * Lets the user pick which library items belong to a custom shelf by showing each item as a cover
 * in grid or list mode and toggling it on tap. The constructor seeds the selection from the
 * shelf's stored content ids. getView draws each row from the current selection. onItemClick moves
 * the tapped id between the selected and unselected sets, pushes the new selected count to the
 * action bar controller, and restyles only the tapped view. Callers read the outcome through the
 * two set getters.
 */
package com.mirivio.android.screens;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.garridex.readerlibrary.util.Log;
import com.mirivio.android.content.Content;
import com.mirivio.android.content.Shelf;
import com.mirivio.android.content.library.item.LibraryItem;
import com.mirivio.android.providers.tags.TagsProvider;
import com.mirivio.android.screens.nav.CustomShelvesActionBarController;
import com.mirivio.android.tw.R;
import com.mirivio.android.ui.CoverItemType;
import com.mirivio.android.ui.LibraryBookCoverItemView;
import com.mirivio.android.util.Helper;
import com.mirivio.android.views.ViewTagObject;

import java.util.HashSet;

public class CustomShelvesGridViewAdapter extends GridViewAdapter implements AdapterView.OnItemClickListener {
    /**
     * Shelf being edited; when null, no ids are preloaded and the selection starts empty.
     */
    private final Shelf shelf;

    /**
     * Ids currently marked as on the shelf, including those preloaded in the constructor; clicks
     * add and remove entries.
     */
    private final HashSet<String> selectedBookIds = new HashSet<String>();
    /**
     * Ids the user deselected during this session; a click adds an id to one set and removes it
     * from the other, so no id is ever in both.
     */
    private final HashSet<String> unselectedIds = new HashSet<String>();
    private final CustomShelvesActionBarController actionBarController;

    public CustomShelvesGridViewAdapter(Activity activity, Shelf shelf, CustomShelvesActionBarController actionBarController) {
        super(activity);
        this.shelf = shelf;
        this.actionBarController = actionBarController;

        if (shelf != null) {
            selectedBookIds.addAll(TagsProvider.getInstance().getCustomShelfContentIds(shelf.getId()));
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LibraryItem<Content> volume = ((LibraryItem) getItem(position));

        LibraryBookCoverItemView itemView = null;
        // The view mode picks both the marker id used to decide reuse and the layout to inflate.
        if (viewType == TabViewType.GridView) {
            itemView = (LibraryBookCoverItemView) reuseIfPossible(
                    convertView,
                    R.id.shelf_item,
                    getGridLayoutId(volume.getContent()),
                    parent
            );
            itemView.populateGridView(volume);
        } else {
            itemView = (LibraryBookCoverItemView) reuseIfPossible(
                    convertView,
                    R.id.content_view,
                    getListLayoutId(volume.getContent()),
                    parent
            );
            itemView.populateListView(volume);
        }

        // The holder fields on the tag may be null, so each branch below checks its holder before
        // touching it.
        final ViewTagObject vTag = (ViewTagObject) itemView.getTag();

        boolean isChecked = selectedBookIds.contains(volume.getId());
        // Grid mode dims unselected covers with the overlay and hides it for selected ones; the
        // "added" and "add" indicators are always opposite.
        if (viewType == TabViewType.GridView && vTag.gridViewHolder != null) {
            Helper.setViewVisibility(vTag.gridViewHolder.overlay, isChecked ? View.GONE : View.VISIBLE);

            Helper.setSubviewVisibility(vTag.gridViewHolder.customShelfAction,
                    R.id.custom_shelf_added,
                    isChecked ? View.VISIBLE : View.GONE
            );

            Helper.setSubviewVisibility(vTag.gridViewHolder.customShelfAction,
                    R.id.custom_shelf_add,
                    isChecked ? View.GONE : View.VISIBLE
            );

        } else if (viewType == TabViewType.ListView && vTag.bookViewHolder != null) {
            // Resets the background because a recycled view may carry another row's styling.
            itemView.setBackgroundResource(R.color.home_page_bg_color);

            Helper.setSubviewVisibility(vTag.bookViewHolder.customShelfAction,
                    R.id.custom_shelf_added,
                    isChecked ? View.VISIBLE : View.GONE
            );

            Helper.setSubviewVisibility(vTag.bookViewHolder.customShelfAction,
                    R.id.custom_shelf_add,
                    isChecked ? View.GONE : View.VISIBLE
            );

            // List mode keeps the overlay visible and changes only its background: none (0) when
            // selected, the overlay color when not.
            Helper.setViewVisibility(vTag.bookViewHolder.overlay, View.VISIBLE);
            vTag.bookViewHolder.overlay.setBackgroundResource(isChecked ? 0 : R.color.library_shelf_item_overlay_color);
        }

        return itemView;
    }

    /**
     * Returns the live set rather than a copy, so changes made by the caller affect this adapter.
     */
    public HashSet<String> getSelectedBookIds() {
        return selectedBookIds;
    }

    /**
     * Also the live set; it holds only ids that were deselected by a click, not ids that were
     * never on the shelf.
     */
    public HashSet<String> getUnselectedBookIds() {
        return unselectedIds;
    }

    /**
     * Every item uses the same grid layout, whatever its content type.
     */
    @Override
    protected int getGridLayoutId(Content item) {
        return R.layout.shelf_item;
    }

    @Override
    protected int getListLayoutId(Content item) {
        return R.layout.list_item;
    }

    @Override
    protected View reuseIfPossible(
            View possiblyReusableView,
            int uniqueIdToIdentifyReuse,
            int layoutId,
            ViewGroup parent
    ) {
        // A recycled view is reused only if it contains the marker id (shelf_item for grid,
        // content_view for list), so a view built for the other mode is never reused; otherwise a
        // new shelf-editor cover view is created.
        return possiblyReusableView != null && possiblyReusableView.findViewById(uniqueIdToIdentifyReuse) != null
                ? possiblyReusableView
                : new LibraryBookCoverItemView(activity, layoutId, CoverItemType.SHELF_EDITOR);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        Log.e("OnClickListener", "onClick position:" + position);

        // isChecked holds the selection state before this click
        boolean isChecked = selectedBookIds.contains(getItem(position).getId());
        // Toggle: an unselected item moves into the selected set, and a selected one moves into
        // the unselected set.
        if (!isChecked) {
            selectedBookIds.add(getItem(position).getId());
            unselectedIds.remove(getItem(position).getId());
        } else {
            unselectedIds.add(getItem(position).getId());
            selectedBookIds.remove(getItem(position).getId());
        }

        // The count is the size of the whole selected set, so preloaded shelf items are included.
        actionBarController.setNumberOfBooksValue(getSelectedBookIds().size());

        final ViewTagObject vTag = (ViewTagObject) view.getTag();
        // isChecked is the state before the click, so every ternary here is the reverse of
        // getView. For example, an item that was unselected (false) gets its overlay GONE and
        // "added" VISIBLE, which matches how getView draws a selected item.
        if (viewType == TabViewType.GridView && vTag.gridViewHolder != null) {
            Helper.setViewVisibility(vTag.gridViewHolder.overlay, isChecked ? View.VISIBLE : View.GONE);

            Helper.setSubviewVisibility(vTag.gridViewHolder.customShelfAction,
                    R.id.custom_shelf_add,
                    isChecked ? View.VISIBLE : View.GONE
            );

            Helper.setSubviewVisibility(vTag.gridViewHolder.customShelfAction,
                    R.id.custom_shelf_added,
                    isChecked ? View.GONE : View.VISIBLE
            );

        } else if (viewType == TabViewType.ListView && vTag.bookViewHolder != null) {
            Helper.setViewVisibility(vTag.bookViewHolder.overlay, View.VISIBLE);

            // Same reversal as above: an item that was selected before the click gets the overlay
            // color again.
            vTag.bookViewHolder.overlay.setBackgroundResource(isChecked ? R.color.library_shelf_item_overlay_color : 0);

            Helper.setSubviewVisibility(vTag.bookViewHolder.customShelfAction,
                    R.id.custom_shelf_add,
                    isChecked ? View.VISIBLE : View.GONE
            );

            Helper.setSubviewVisibility(vTag.bookViewHolder.customShelfAction,
                    R.id.custom_shelf_added,
                    isChecked ? View.GONE : View.VISIBLE
            );
        }

        // Forces a redraw of just the tapped view, since the adapter is not asked to refresh its
        // data.
        view.invalidate();
    }
}
