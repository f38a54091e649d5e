/*
 * Holds one content item's id, its content type and its cover item type, together with up to three
 * view-holder variants that store references to a view's child widgets. The holders share a base
 * class with the common cover, text, rating, badge, progress and action views, and each subclass
 * adds fields for its own layout. All fields are public, and nothing here fills them.
 */
package com.mirivio.android.views;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garridex.readerlibrary.view.ProgressButton;
import com.mirivio.android.content.ContentType;
import com.mirivio.android.ui.CoverItemType;

public class ViewTagObject {
    public String contentId;
    public ContentType contentType;
    public CoverItemType coverItemType;
    /**
     * The shared child views that all three holder variants inherit.
     */
    public static class ViewHolder {
        public ImageView contentCover;
        public TextView author, title;
        public TextView price, strikethroughPrice;
        public ImageView contentRating;
        public TextView numRatings;
        public View contentRatingContainer;
        public ImageView epubBadgeIcon;
        public ImageView freePreviewBadgeIcon;
        public ProgressIndicatorBar readProgress;
        public View customShelfAction;
        public View overlay;
        public View removeRecommendation;
        public ProgressButton downloadProgress;
    }
    public GridViewHolder gridViewHolder;
    public static class GridViewHolder extends ViewHolder {
        public TextView defaultCoverTitleText;
        public TextView issueTitle;
    }
    public BookViewHolder bookViewHolder;
    public static class BookViewHolder extends ViewHolder{
        public TextView numberOfIssues;
        public TextView series;
    }
    public SideLoadViewHolder sideLoadViewHolder;
    /**
     * Its own author and title fields hide the inherited ones of the same name. Code that reaches
     * this holder through a ViewHolder reference reads the base fields, not these.
     */
    public static class SideLoadViewHolder extends ViewHolder {
        public TextView author;
        public TextView title;
        public RelativeLayout contentLayout;
        public ImageView divider;
        public CheckBox contentImportCheckbox;
    }
}
