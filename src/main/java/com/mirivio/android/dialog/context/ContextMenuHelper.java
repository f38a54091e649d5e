/*
 * Builds and shows three kinds of list dialogs through DialogFactory: a single-choice sort picker,
 * a menu of TabPageContextItem entries, and a generic menu of string-resource and Runnable pairs.
 * Each method turns its items into an array of display strings by position. Its click callback
 * then maps the clicked row index back into the same list, so the array and the list must stay in
 * the same order.
 */
package com.mirivio.android.dialog.context;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnDismissListener;
import android.util.Pair;

import com.mirivio.android.content.SortType;
import com.mirivio.android.dialog.DialogFactory;
import com.mirivio.android.screens.KoboActivity;
import com.mirivio.android.tw.R;
import com.mirivio.android.ui.Sortable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class ContextMenuHelper {

    public static void showSortingDialog(Activity activity, final Sortable listView,
            final ArrayList<SortType> possibleSortTypes) {

        // Sorts the caller's list in place by display order, so the caller's own list is reordered
        // too. Both the checked-row lookup and the click handler index into this sorted order.
        Collections.sort(possibleSortTypes, new Comparator<SortType>() {
            @Override
            public int compare(SortType lhs, SortType rhs) {
                return lhs.getDisplayOrder() > rhs.getDisplayOrder() ? 1 : -1;
            }
        });

        CharSequence sortTypes[] = new CharSequence[possibleSortTypes.size()];
        for (int i = 0; i < possibleSortTypes.size(); i++) {
            sortTypes[i] = activity.getString(possibleSortTypes.get(i).getDisplayTitle());
        }

        // The initially checked row is the position of the view's current sort type in the sorted
        // list. If that type is not in the list, indexOf returns -1 and that value is passed on
        // unchanged.
        DialogFactory.getSingleChoiceListDialog(activity.getString(R.string.sort_by_dialog_text),
                sortTypes, possibleSortTypes.indexOf(listView.getSortType()),
                new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The dialog is dismissed first. The chosen sort type is then looked up by
                        // the clicked row index and handed to the view.
                        dialog.dismiss();
                        final SortType sortType = possibleSortTypes.get(which);
                        listView.changeSortType(sortType);
                    }
                }).show(activity);
    }

    public static void showTabPageContextDialog(KoboActivity activity, String title,
            final String volumeId, final ArrayList<TabPageContextItem> possibleItems,
            Map<TabPageContextItem, Object> args) {
        // Sorts in place by enum declaration order, so menu rows follow the order
        // TabPageContextItem declares them, whatever order the caller passed.
        Collections.sort(possibleItems, new Comparator<TabPageContextItem>() {
            @Override
            public int compare(TabPageContextItem lhs, TabPageContextItem rhs) {
                return lhs.ordinal() > rhs.ordinal() ? 1 : -1;
            }
        });

        CharSequence list[] = new CharSequence[possibleItems.size()];
        for (int i = 0; i < possibleItems.size(); i++) {
            TabPageContextItem item = possibleItems.get(i);
            // An entry present in args has its mapped value passed as a format argument to its
            // string resource; args may be null, in which case every label is used unformatted.
            if (args != null && args.containsKey(item)) {
                list[i] = activity.getString(item.getDisplayName(), args.get(item));
            } else {
                list[i] = activity.getString(item.getDisplayName());
            }
        }

        DialogFactory.getListDialog(title, list, new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                TabPageContextItem contextItem = possibleItems.get(which);
                // The clicked item is routed to the activity's context menu delegate together with
                // the volume id captured from the call.
                activity.getContextMenuDelegate().handleContextMenuItemClick(contextItem, volumeId);
            }
        }).show(activity);
    }

    public static void showGenericContextMenu(Activity activity, String title,
            final List<Pair<Integer, Runnable>> actions, OnDismissListener onDismiss) {
        CharSequence list[] = new CharSequence[actions.size()];
        for (int i = 0; i < actions.size(); i++) {
            list[i] = activity.getString(actions.get(i).first);
        }

        // Unlike the other two dialogs, this click handler does not dismiss the dialog itself; it
        // only runs the Runnable paired with the clicked row, while onDismiss is attached to the
        // dialog.
        DialogFactory.getListDialog(title, list, new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                actions.get(which).second.run();
            }
        }).setOnDismissListener(onDismiss).show(activity);
    }
}
