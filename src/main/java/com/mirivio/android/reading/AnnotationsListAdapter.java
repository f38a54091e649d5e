/*
 * Lists a book's highlights, notes and dogears, grouped under chapter header rows when every
 * item's chapter is within the table of contents. setItems decides this by checking each item's
 * chapter number against the size of the table of contents. It then rebuilds the list model,
 * either as a chapter tree or as a flat list. getView draws chapter rows as headers and annotation
 * rows with a click that opens the chapter and a popup menu. The popup menu is reached by the
 * overflow icon or a long press and sends deletions to the controller. Chapter titles stored by
 * setChapters are read only when the tree model asks for the parent of a row that is not a
 * highlight.
 */
package com.mirivio.android.reading;

import android.app.Activity;
import android.content.Context;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.garridex.readerlibrary.util.Log;
import com.mirivio.android.content.Chapter;
import com.mirivio.android.content.Content;
import com.mirivio.android.content.Dogear;
import com.mirivio.android.content.EPubItem;
import com.mirivio.android.content.Highlight;
import com.mirivio.android.content.ListItem;
import com.mirivio.android.content.library.item.LibraryItem;
import com.mirivio.android.dialog.DialogFactory;
import com.mirivio.android.helpers.NavigationHelper;
import com.mirivio.android.helpers.TapestryPinHelper;
import com.mirivio.android.itemdetails.AnnotationsListController;
import com.mirivio.android.itemdetails.ChapterOnClickListener;
import com.mirivio.android.providers.content.SaxLiveContentProvider;
import com.mirivio.android.screens.BaseListAdapter;
import com.mirivio.android.screens.ListModel;
import com.mirivio.android.screens.SimpleListModel;
import com.mirivio.android.share.ShareHelper;
import com.mirivio.android.tw.R;
import com.mirivio.android.ui.UIHelper;
import com.mirivio.android.util.StringUtil;

import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AnnotationsListAdapter extends BaseListAdapter
{
    /**
     * Passed to ChapterOnClickListener, and gives the content id and the social and sharing flags
     * used by the popup menu.
     */
    private final LibraryItem<? extends Content> content;
    private final Activity activity;
    private final AnnotationsListController annotationsListController;
    private final TOCItemList toc;
    /**
     * Recomputed by every setItems call. It picks the list model and decides whether tapping a row
     * opens the chapter.
     */
    private boolean hasChapters;
    /**
     * Null until setChapters gets a non-empty list. Each call with a non-empty list replaces the
     * whole map, while a null or empty list keeps the previous map.
     */
    private Map<Integer, String> chapterNumToName;

    public AnnotationsListAdapter(Activity activity, TOCItemList chaptersInReadingOrder, LibraryItem<? extends Content> content, AnnotationsListController annotationsListController)
    {
        super(activity);
        this.activity = activity;
        this.toc = chaptersInReadingOrder;
        this.content = content;
        this.annotationsListController = annotationsListController;
    }

    /**
     * Keys titles by each Chapter's own number. A duplicate chapter number keeps the title of the
     * last one seen.
     */
    @SuppressWarnings("unchecked")
    public void setChapters(Collection<Chapter> chapterList)
    {
        if (chapterList != null && !chapterList.isEmpty())
        {
            chapterNumToName = new HashMap<>();
            for (Chapter c : chapterList)
            {
                chapterNumToName.put(c.getChapterNumber(), c.getTitle());
            }
        }
    }

    /**
     * Keys titles by position in the table of contents rather than by any stored number, so the
     * first entry becomes chapter 0.
     */
    @SuppressWarnings("unchecked")
    public void setChapters(TOCItemList chapterList)
    {
        if (chapterList != null && !chapterList.isEmpty())
        {
            chapterNumToName = new HashMap<>();
            for (int i = 0; i < chapterList.size(); i++)
            {
                EPubItem ePubItem = chapterList.getEPubItem(i);
                chapterNumToName.put(i, ePubItem.getTitle());
            }
        }
    }

    /**
     * Chapter grouping is assumed until some item falls outside the table of contents. An empty
     * list therefore keeps grouping on.
     */
    @Override
    public void setItems(List<? extends ListItem> newItems)
    {
        // Determine if these highlights have chapters, which will be true when this book's
        // table of contents list included the chapters found in the highlights
        hasChapters = true;
        int chapterNum;
        for (ListItem highlight : newItems)
        {
            chapterNum = Chapter.getChapterNumFromId(highlight.getParentId());
            // For example, with 10 table of contents entries the valid chapter numbers are 0 to 9.
            // One item in chapter 10 switches the whole list to flat mode.
            if (toc.size() <= chapterNum) {
                hasChapters = false;
                break;
            }
        }
        // The model is rebuilt here because createListModel reads hasChapters, which was just
        // recomputed.
        listModel = createListModel();

        super.setItems(newItems);
    }

    @Override
    public boolean isEnabled(int position)
    {
        // Can we select this item or is it a section header
        ListItem li = getItem(position);
        // Chapter header rows, and positions with no item, cannot be selected.
        return li != null && !(li instanceof Chapter);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        int uniqueViewId;
        int layoutToInflate;

        ListItem li = getItem(position);

        if (li instanceof Chapter)
        {
            final Chapter chapter = (Chapter) li;

            uniqueViewId = R.id.highlight_chapter_title_layout_id;
            layoutToInflate = R.layout.highlight_chapter_title_layout;

            // Header rows and annotation rows use separate layouts and view ids, so
            // reuseIfPossible is told which kind of row it needs.
            View chapterView = reuseIfPossible(convertView, uniqueViewId, layoutToInflate, parent);
            TextView chapterTitle = (TextView)chapterView.findViewById(R.id.chapter_title_text);
            String title = chapter.getTitle();
            // A missing or blank chapter title shows a placeholder string instead of an empty
            // header.
            if (StringUtil.INSTANCE.isEmptyOrWhitespace(title))
            {
                title = chapterView.getResources().getString(R.string.title_unavailable);
            }
            chapterTitle.setText(title);

            return chapterView;
        }

        uniqueViewId = R.id.all_annotations_item_layout_id;
        layoutToInflate = R.layout.all_annotations_item_layout;

        View view = reuseIfPossible(convertView, uniqueViewId, layoutToInflate, parent);
        ImageView itemIcon = (ImageView) view.findViewById(R.id.annotation_icon);
        if (li instanceof Highlight)
        {
            final Highlight highlight = (Highlight)li;
            setupHighlightView(view, highlight);
            // Highlights that carry a note get the note icon, and plain highlights get the
            // highlight icon.
            if (highlight.isAnnotation())
            {
                itemIcon.setImageResource(R.drawable.annontation_icon_note);
            }
            else
            {
                itemIcon.setImageResource(R.drawable.annontation_icon_highlight);
            }
        }
        else if (li instanceof Dogear)
        {
            final Dogear dogear = (Dogear)li;
            // Both tags are set on every bind, so a recycled row that last showed a highlight
            // loses its highlight id.
            view.setTag(R.id.dogear_obj_tag_key, dogear);
            view.setTag(R.id.highlight_id_tag_key, null);
            // The click opens the dogear's chapter at its saved progress and passes its tag id
            // with an empty highlight id. In flat mode the listener is cleared so a reused view
            // keeps no stale navigation.
            if (hasChapters)
            {
                view.setOnClickListener(new ChapterOnClickListener<>(activity, content, dogear.getChapterNumber(), null, dogear.getChapterProgress(), "", dogear.getTagId()));
            }
            else
            {
                view.setOnClickListener(null);
            }
            final View overflowIcon = view.findViewById(R.id.overflow_icon);
            // The overflow icon and a long press open the same popup. The null highlight id makes
            // the popup show only dogear actions.
            overflowIcon.setOnClickListener(v -> showMenu(overflowIcon, null, dogear));
            view.setOnLongClickListener(v -> {
                showMenu(overflowIcon, null, dogear);
                return true;
            });
            activity.registerForContextMenu(view);
            TextView highlightPreview = (TextView) view.findViewById(R.id.highlight_item_text);
            highlightPreview.setBackground(null);
            highlightPreview.setTextColor(view.getResources().getColor(R.color.grey_0c));
            // Dogear rows have no text of their own, so a fixed label is shown and the note line
            // is hidden.
            highlightPreview.setText(R.string.dogear);
            TextView noteView = (TextView) view.findViewById(R.id.highlight_item_note);
            noteView.setVisibility(View.GONE);
            itemIcon.setImageResource(R.drawable.annontation_icon_dogear);
        }
        return view;
    }

    /**
     * Binds a highlight row. It clears the dogear tag so a recycled dogear row cannot leak into
     * highlight handling.
     */
    private void setupHighlightView(View view, final Highlight highlight) {
        view.setTag(R.id.highlight_id_tag_key, highlight.getId());
        view.setTag(R.id.dogear_obj_tag_key, null);
        view.setTag(R.id.share_to_facebook_tag_key, false);

        TextView highlightPreview = (TextView) view.findViewById(R.id.highlight_item_text);
        final String highlightText = highlight.getHighlightText().trim();
        SpannableString spanned = new SpannableString(highlightText);
        // The whole trimmed text is the only search term, so the entire preview gets the
        // highlight's own colour as its background.
        StringUtil.INSTANCE.highlightText(spanned, new String[]{highlightText},
                new StringUtil.HighlightTextParams()
                        .backgroundColor(highlight.getHighlightColor().getColor())
        );
        highlightPreview.setText(spanned);
        highlightPreview.setTextColor(view.getResources().getColor(R.color.grey_0c));
        TextView noteView = (TextView) view.findViewById(R.id.highlight_item_note);
        // The note line shows only for highlights that are annotations. It is hidden otherwise,
        // because the view may be recycled from a row that had a note.
        if (highlight.isAnnotation())
        {
            noteView.setText(highlight.getNoteTextWithNoExcessWhitespace());
            noteView.setVisibility(View.VISIBLE);
        }
        else
        {
            noteView.setVisibility(View.GONE);
        }

        if (hasChapters)
        {
            // Mirrors the dogear case: the highlight id is passed and the tag id is empty, and
            // there is no navigation in flat mode.
            view.setOnClickListener(new ChapterOnClickListener<>(activity, content, highlight.getChapterNumber(), null, highlight.getChapterProgress(), highlight.getId(), ""));
        }
        else
        {
            view.setOnClickListener(null);
        }

        final View overflowIcon = view.findViewById(R.id.overflow_icon);
        overflowIcon.setOnClickListener(v -> showMenu(overflowIcon, highlight.getId(), null));
        view.setOnLongClickListener(v -> {
            showMenu(overflowIcon, highlight.getId(), null);
            return true;
        });
        activity.registerForContextMenu(view);
    }

    /**
     * Callers pass either a highlight id or a dogear, never both. The menu's contents are filled
     * in while the popup is being constructed.
     */
    private void showMenu(View anchor, String highlightID, Dogear dogear) {
        PopupMenu popup = new AnnotationsPopupMenu(activity, anchor, dogear, highlightID);
        popup.show();
    }

    @Override
    protected ListModel<ListItem> createListModel()
    {
        // Without full chapter coverage the items are shown as a flat list with no header rows.
        if (!hasChapters)
        {
            return new SimpleListModel<>();
        }

        return new TreeModel<>(
            new ParentResolver()
            {
                @Override
                public Object getParent(Object data)
                {
                    // Highlights carry their own chapter title. Other items, such as dogears, have
                    // their title looked up from the stored map, then from the table of contents.
                    ListItem item = (ListItem)data;
                    Chapter parent = null;
                    try
                    {
                        String parentId = item.getParentId();
                        if (item instanceof Highlight)
                        {
                            Highlight highlight = (Highlight)item;
                            parent = new Chapter(parentId, highlight.getChapterTitle());
                        }
                        else
                        {
                            int chapterNum = Chapter.getChapterNumFromId(parentId);
                            String title = null;
                            if (chapterNumToName != null)
                            {
                                title = chapterNumToName.get(chapterNum);
                                // For example, if the map has chapters 0 to 4 and an item is in
                                // chapter 5, it takes chapter 4's title. Its parent id is then
                                // rebuilt for chapter 4, so it groups under that header. If
                                // chapter 4 also has no title, the parent id stays unchanged.
                                if (title == null)
                                {
                                    // No name for this chapter number, so fall back to the
                                    // previous chapter and group the item under it.
                                    title = chapterNumToName.get(chapterNum - 1);
                                    if (!TextUtils.isEmpty(title))
                                    {
                                        parentId = Chapter.createChapterId(content.getId(), chapterNum - 1);
                                    }
                                }
                            }
                            // When the map is absent or gave no title, the title comes from the
                            // table of contents entry at the same chapter number.
                            if (TextUtils.isEmpty(title))
                            {
                                title = toc.getEPubItem(chapterNum).getTitle();
                            }

                            parent = new Chapter(parentId, title);
                        }
                    }
                    catch (Exception e)
                    {
                        Log.e(AnnotationsListAdapter.this.getClass().getName(), "Can't get a parent for list item: " + item, e);
                    }
                    return parent;
                }
            },
            new Comparator<ListItem>()
            {
                @Override
                public int compare(ListItem item1, ListItem item2)
                {
                    int res = 0;
                    try
                    {
                        // Items are ordered by the chapter number parsed from their own ids. For
                        // example, chapters 3 and 7 give -4, so chapter 3 sorts first.
                        int chapterNum1 = Chapter.getChapterNumFromId(item1.getId());
                        int chapterNum2 = Chapter.getChapterNumFromId(item2.getId());
                        res = chapterNum1 - chapterNum2;
                    }
                    catch (Exception e)
                    {
                        Log.e(AnnotationsListAdapter.this.getClass().getName(), "Can't compare list items " + item1 + ", " + item2, e);
                    }
                    return res;
                }
            }
        );
    }

    /**
     * A popup menu built for one highlight id or one dogear. It keeps the adapter's content for
     * its sharing checks.
     */
    class AnnotationsPopupMenu extends PopupMenu {
        private final Dogear dogear;
        private final String highlightID;
        private final LibraryItem<? extends Content> mVolume;
        private final View anchor;

        AnnotationsPopupMenu(Context context, View anchor, Dogear dogear, String highlightID) {
            super(context, anchor);
            this.dogear = dogear;
            this.highlightID = highlightID;
            this.mVolume = content;
            this.anchor = anchor;

            // Menu items must exist before show() is called, so the menu is filled during
            // construction.
            this.build();
        }

        private void build(){
            // The highlight is fetched again from the content provider by id. If it no longer
            // exists the highlight actions are skipped, which leaves the menu empty for highlight
            // rows.
            if (!TextUtils.isEmpty(highlightID)) {
                final Highlight highlight = SaxLiveContentProvider.getInstance().getHighlight(highlightID);
                if (highlight == null) {
                    return;
                }
                activity.getMenuInflater().inflate(R.menu.highlights_context_menu, this.getMenu());

                MenuItem deleteMenuItem = this.getMenu().findItem(R.id.delete_highlight);
                deleteMenuItem.setOnMenuItemClickListener(menuItem -> {
                    Runnable doDelete = () -> annotationsListController.deleteHighlightFromListAdapter(highlight, true);
                    // Deleting a highlight that has a note asks for confirmation in a dialog
                    // first. A plain highlight is deleted at once through the same runnable.
                    if (highlight.isAnnotation()) {
                        DialogFactory.getDeleteHighlightDialog(activity, doDelete).show(activity);
                    } else {
                        doDelete.run();
                    }
                        return true;
                    }
                );

                MenuItem addNoteMenuItem = this.getMenu().findItem(R.id.add_note);

                // The same item either adds or edits a note, and its title switches to the edit
                // label when a note already exists. Both cases open the same annotation editor.
                if (highlight.isAnnotation()) {
                    addNoteMenuItem.setTitle(R.string.edit_note);
                }
                addNoteMenuItem.setOnMenuItemClickListener(menuItem -> {
                    NavigationHelper.INSTANCE.launchTextAnnotation(activity, highlight, false);
                    return true;
                });

                // When social features are on, both share items get handlers, and the plain share
                // item is removed only if the content cannot be shared. When they are off, both
                // share items are removed.
                if (mVolume.getContent().isSocialEnabled()) {
                    MenuItem shareToFacebookMenuItem = this.getMenu().findItem(R.id.share_to_facebook);

                        shareToFacebookMenuItem.setOnMenuItemClickListener(menuItem -> {
                            // Opens a second popup on the same anchor, built from the share menu
                            // and filled in for this content and highlight.
                            PopupMenu shareMenu = new PopupMenu(activity, anchor);
                            activity.getMenuInflater().inflate(R.menu.share_context_menu, shareMenu.getMenu());
                            UIHelper.INSTANCE.setupShareMenu(shareMenu.getMenu(), activity, mVolume.getContent(), highlight);

                            shareMenu.show();
                            return true;
                        });

                        MenuItem shareMenuItem = this.getMenu().findItem(R.id.share_menu_item);

                        shareMenuItem.setOnMenuItemClickListener(menuItem -> {
                            ShareHelper.INSTANCE.shareHighlight(activity, mVolume.getContent(), highlight);
                            return true;
                        });

                    if (!mVolume.getContent().canShareContent()){
                        this.getMenu().removeItem(R.id.share_menu_item);
                    }
                } else {
                    this.getMenu().removeItem(R.id.share_to_facebook);
                    this.getMenu().removeItem(R.id.share_menu_item);
                }

                MenuItem pinTapestryMenuItem = this.getMenu().findItem(R.id.pin_to_tapestry);
                // The pin item stays in the menu and only its visibility follows the helper's
                // flag. Its click handler is attached in either case.
                pinTapestryMenuItem.setVisible(TapestryPinHelper.INSTANCE.isPinToTapestryEnabled());
                pinTapestryMenuItem.setOnMenuItemClickListener( menuItem -> {
                    TapestryPinHelper.INSTANCE.pinVolumeAnnotation(activity, mVolume.getContent(), highlight);
                    return true;
                });
            }

            // A dogear adds its own menu with a single delete action, which goes straight to the
            // controller without confirmation.
            if (dogear != null) {
                activity.getMenuInflater().inflate(R.menu.dogear_context_menu, this.getMenu());
                MenuItem deleteMenuItem = this.getMenu().findItem(R.id.delete_dogear);
                deleteMenuItem.setOnMenuItemClickListener( menuItem -> {
                    annotationsListController.deleteDogearFromListAdapter(dogear);
                    return true;
                });
            }
        }
    }

}
