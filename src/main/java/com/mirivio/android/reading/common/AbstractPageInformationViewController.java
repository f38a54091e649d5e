/*
 * Fills a reading page's optional header and footer with the book title and chapter position,
 * using the subclass for the title, chapter title, page count and zero-based current page. Either
 * view may be null and is then skipped. The header and footer split the chapter info by the
 * one-page landscape setting, so exactly one of them shows it on wide screens. On narrower screens
 * the footer uses a shorter two-value page format and hides the chapter title.
 */
package com.mirivio.android.reading.common;

import android.view.View;

import com.mirivio.android.Application;
import com.mirivio.android.factories.DeviceFactory;
import com.mirivio.android.providers.settings.SettingsHelper;
import com.mirivio.android.reading.EpubAppearance;
import com.mirivio.android.reading.LandscapeLayout;
import com.mirivio.android.tw.R;

public abstract class AbstractPageInformationViewController {

    protected PageInformationView header;
    protected PageInformationView footer;

    public AbstractPageInformationViewController(PageInformationView header, PageInformationView footer) {
        this.header = header;
        this.footer = footer;
    }

    public void setAppearance(EpubAppearance appearance){
        if(header != null){
            header.setAppearance(appearance);
        }
        if(footer != null){
            footer.setAppearance(appearance);
        }
    }

    public void setHeaderInformation(){
        if(header != null){

            // INVISIBLE keeps the header's space on narrow screens.
            header.setVisibility(DeviceFactory.INSTANCE.isSmallestWidth600dp(Application.getContext()) ?
                    View.VISIBLE : View.INVISIBLE);

            // The book title is left blank on the chapter's first page, index 0.
            header.setVolumeTitleText(getChapterCurrentPage() == 0 ? "" : getBookTitle());
            // Header and footer chapter info are opposites. The one-page layout shows it in the
            // footer, and any other value shows it in the header.
            if(SettingsHelper.getInstance().getReadingSettings().getLandscapeLayoutForOrientation() == LandscapeLayout.ONE_PAGE_LAYOUT.ordinal()){
                header.setChapterInfoVisibility(View.GONE);
            } else {
                header.setChapterInfoVisibility(View.VISIBLE);
                // The page index is zero-based, so index 2 of a 10-page chapter is formatted as 3
                // and 10.
                String chapterPageText = String.format(header.getResources().getString(R.string.reading_page_chapter_info_1page), " ", (getChapterCurrentPage() + 1), getChapterPageCount());
                header.setChapterInfoText(getChapterTitle(), chapterPageText);
            }
        }
    }

    public void setFooterInformation(){
        if(footer != null) {
            String chapterTitleInfo = getChapterTitle();
            String chapterPageInfo;
            if(DeviceFactory.INSTANCE.isSmallestWidth600dp(Application.getContext())){
                chapterPageInfo = String.format(footer.getResources().getString(R.string.reading_page_chapter_info_1page), " ", (getChapterCurrentPage() + 1), getChapterPageCount());

                // This is the inverse of the header test in setHeaderInformation, so the chapter
                // info appears in the footer only for the one-page layout.
                if(SettingsHelper.getInstance().getReadingSettings().getLandscapeLayoutForOrientation() == LandscapeLayout.ONE_PAGE_LAYOUT.ordinal()){
                    footer.setChapterInfoVisibility(View.VISIBLE);
                } else {
                    footer.setChapterInfoVisibility(View.GONE);
                }

            }else{
                // This format takes only the page number and count, without the leading space
                // argument used on wide screens.
                chapterPageInfo = String.format(footer.getResources().getString(R.string.reading_page_chapter_info_2pages), (getChapterCurrentPage() + 1), getChapterPageCount());
                footer.setChapterTitleVisibility(View.GONE);
            }

            footer.setChapterInfoText(chapterTitleInfo, chapterPageInfo);
        }
    }

    protected abstract int getChapterPageCount();

    protected abstract String getChapterTitle();

    /**
     * Zero-based: 0 is the first page, and callers add 1 for display.
     */
    protected abstract int getChapterCurrentPage();

    protected abstract String getBookTitle();

}
