/*
 * A LinearLayout that inflates the page-information header, showing the book title, the chapter
 * title and the chapter page info. Callers set text and visibility through plain setters.
 * setAppearance recolours all three text views for day or night reading, and the constructor
 * starts in day mode.
 */
package com.mirivio.android.reading.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mirivio.android.factories.DeviceFactory;
import com.mirivio.android.reading.EpubAppearance;
import com.mirivio.android.tw.R;

public class PageInformationView extends LinearLayout{
    
    TextView volumeTitle;
    TextView volumeChapterTitle;
    TextView volumeChapterPageInfo;
    LinearLayout volumeChapterInfo;
    EpubAppearance appearance;
    
    public PageInformationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        // The layout is inflated into this view itself, so the findViewById calls below resolve to
        // its children.
        inflate(context, R.layout.epub_page_information_view, this);
        
        volumeTitle = (TextView) findViewById(R.id.book_title);
        volumeChapterTitle = (TextView) findViewById(R.id.chapter_title_header);
        volumeChapterPageInfo = (TextView) findViewById(R.id.chapter_page_info_header);
        volumeChapterInfo = (LinearLayout) findViewById(R.id.chapter_info_header);
        
        // Below the 600dp smallest width the chapter info sits on the right, while on tablet
        // widths it is centred.
        if (!DeviceFactory.INSTANCE.isSmallestWidth600dp(context)) {
            volumeChapterInfo.setGravity(Gravity.RIGHT);
        } else {
            volumeChapterInfo.setGravity(Gravity.CENTER_HORIZONTAL);
        }
        
        // Applying day mode in the constructor gives the text views a defined colour before any
        // caller sets an appearance.
        setAppearance(EpubAppearance.DAY_MODE);
    }
    
    public void setAppearance(EpubAppearance appearance){
        this.appearance = appearance;
        applyAppearance(volumeTitle);
        applyAppearance(volumeChapterTitle);
        applyAppearance(volumeChapterPageInfo);
    }
    
    public void setVolumeTitleText(String volumeTitleText){
        volumeTitle.setText(volumeTitleText);
    }
    
    public void setChapterInfoText(String chapterTitleText, String chapterPageInfoText){
        volumeChapterTitle.setText(chapterTitleText);
        volumeChapterPageInfo.setText(chapterPageInfoText);
    }
    
    public void setVolumeTitleVisibility(int visibility){
        volumeTitle.setVisibility(visibility);
    }
    
    /**
     * The container and both of its text views all take the same visibility.
     */
    public void setChapterInfoVisibility(int visibility){
        volumeChapterInfo.setVisibility(visibility);
        volumeChapterTitle.setVisibility(visibility);
        volumeChapterPageInfo.setVisibility(visibility);
    }
    
    public void setChapterTitleVisibility(int visibility) {
        volumeChapterTitle.setVisibility(visibility);
    }
    
    private void applyAppearance(TextView textView){
        // Only NIGHT_MODE selects the reading-background colour, and every other appearance uses
        // the chapter-info colour.
        boolean isNightMode = (appearance == EpubAppearance.NIGHT_MODE);
        int color = getResources().getColor(isNightMode ? R.color.reading_background : R.color.book_chapter_info_color);
        textView.setTextColor(color);
    }
}
