/*
 * ViewPagerWithHeader builds a header row of tabs over a ViewPager from up to five tab definitions
 * in XML, with a line under the header that marks the current tab. setup reads the attributes,
 * turns each complete tab definition into a PageInfo, and hands them to setPages, which inflates
 * the tab views and attaches the adapter and the page listener. Tab taps and pager swipes both
 * lead to selectPage, which swaps tab icons and colours, moves the indicator and runs the optional
 * page-change task. selectedPage, pages and indicatorPending are shared between these paths. The
 * indicator can only be placed once the header has a width, so onLayout retries a placement that
 * failed earlier.
 */
package com.mirivio.android.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mirivio.android.tw.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * ViewPager with top icons and sliding highlight indicator
 */
public class ViewPagerWithHeader extends RelativeLayout {

    // PagingParameters attribute indices per tab: title, icon, selected icon, content layout
    private static final int[][] tab_ids = {
        {R.styleable.PagingParameters_pp_tab1Title, R.styleable.PagingParameters_pp_tab1IconOff, R.styleable.PagingParameters_pp_tab1IconOn, R.styleable.PagingParameters_pp_tab1Layout},
        {R.styleable.PagingParameters_pp_tab2Title, R.styleable.PagingParameters_pp_tab2IconOff, R.styleable.PagingParameters_pp_tab2IconOn, R.styleable.PagingParameters_pp_tab2Layout},
        {R.styleable.PagingParameters_pp_tab3Title, R.styleable.PagingParameters_pp_tab3IconOff, R.styleable.PagingParameters_pp_tab3IconOn, R.styleable.PagingParameters_pp_tab3Layout},
        {R.styleable.PagingParameters_pp_tab4Title, R.styleable.PagingParameters_pp_tab4IconOff, R.styleable.PagingParameters_pp_tab4IconOn, R.styleable.PagingParameters_pp_tab4Layout},
        {R.styleable.PagingParameters_pp_tab5Title, R.styleable.PagingParameters_pp_tab5IconOff, R.styleable.PagingParameters_pp_tab5IconOn, R.styleable.PagingParameters_pp_tab5Layout}
    };

    private ImageView closeButton;
    private ImageView logo;
    private View indicatorContainer;
    private View indicatorLine;

    private LinearLayout header;
    private ViewPager content;

    private PageInfo[] pages;

    /**
     * Set when updateIndicator ran before the container had a usable width; onLayout clears it and
     * places the indicator then.
     */
    private boolean indicatorPending;

    /**
     * Pixel minimum width of each tab, also used as the upper limit on the indicator width; 0
     * means no limit.
     */
    private int textItemWidth;
    private int textItemSpacing;
    /**
     * These hold colour resource ids, not colour values; updatePage resolves them each time.
     */
    private int textColorNormal;
    private int textColorSelect;

    /**
     * -1 means nothing is selected, so the first valid selectPage call always goes through.
     */
    private int selectedPage = -1;
    private Runnable pageChangeTask;
    private final HashMap<Integer, Integer> idMaps = new HashMap<>();

    public ViewPagerWithHeader(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setup(context, attrs);
    }

    public ViewPagerWithHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup(context, attrs);
    }

    private void setup(Context ctx, AttributeSet attrSet) {
        // Start with an empty array so isValidIndex and updateIndicator have something to read
        // before setPages runs.
        pages = new PageInfo[0];

        inflate(getContext(), R.layout.simple_view_pager, this);
        header = (LinearLayout) findViewById(R.id.simple_viewpager_header);
        content = (ViewPager) findViewById(R.id.simple_viewpager_content);
        closeButton = (ImageView) findViewById(R.id.simple_viewpager_close);
        logo = (ImageView) findViewById(R.id.simple_viewpager_logo);
        indicatorContainer = findViewById(R.id.simple_viewpager_indicator);
        indicatorLine = findViewById(R.id.simple_viewpager_indicator_line);

        TypedArray attrs = getContext().obtainStyledAttributes(attrSet, com.mirivio.android.tw.R.styleable.PagingParameters);
        textColorNormal =attrs.getResourceId(R.styleable.PagingParameters_pp_textColorNormal, R.color.white);
        textColorSelect = attrs.getResourceId(R.styleable.PagingParameters_pp_textColorSelected, R.color.dark_accent);

        int headerBg = attrs.getResourceId(R.styleable.PagingParameters_pp_headerBackground, 0);
        if (headerBg != 0) {
            View headerContainer = findViewById(R.id.simple_viewpager_header_group);
            headerContainer.setBackgroundResource(headerBg);
        }

        // Only a reference to a dimension resource sets the width; otherwise getResourceId returns
        // 0 and the width stays 0.
        int id = attrs.getResourceId(R.styleable.PagingParameters_pp_textItemWidth, 0);
        textItemWidth = (id == 0) ? 0 : getResources().getDimensionPixelSize(id);

        id = attrs.getResourceId(R.styleable.PagingParameters_pp_textItemSpacing, 0);
        textItemSpacing = (id == 0) ? 0 : getResources().getDimensionPixelSize(id);

        List<PageInfo> pages = new ArrayList<PageInfo>();
        // A tab is kept only when all four of its attributes are set, and later tabs move up. If
        // tab 2 is incomplete, tab 3 becomes index 1.
        for (int i = 0; i < tab_ids.length; i++) {
            int title = attrs.getResourceId(tab_ids[i][0], 0);
            int iconOff = attrs.getResourceId(tab_ids[i][1], 0);
            int iconOn = attrs.getResourceId(tab_ids[i][2], 0);
            int layout = attrs.getResourceId(tab_ids[i][3], 0);
            if (title != 0 && iconOn != 0 && iconOff != 0 && layout != 0) {
                pages.add(new PageInfo(title, iconOff, iconOn, layout));
            }
        }
        PageInfo[] pageArray = pages.toArray(new PageInfo[pages.size()]);
        setPages(pageArray);

        // Preloading inflates every page now; without it, ContentAdapter inflates each page the
        // first time it is shown.
        boolean preload = attrs.getBoolean(R.styleable.PagingParameters_pp_preload, true);
        if (preload) {
            preloadPages();
        }

        boolean showLogo = attrs.getBoolean(R.styleable.PagingParameters_pp_showLogo, true);
        if (showLogo) {
            getLogo().setVisibility(View.VISIBLE);
        }

        boolean showClose = attrs.getBoolean(R.styleable.PagingParameters_pp_showClose, true);
        if (showClose) {
            getCloseButton().setVisibility(View.VISIBLE);
        }

        // The default is the first tab. A negative value leaves nothing selected, and an index
        // past the last page is ignored by selectPage.
        final int tab_index = attrs.getInteger(R.styleable.PagingParameters_pp_tabIndex, 0);
        if(tab_index >= 0) {
        	showPage(tab_index);
        }
        
        attrs.recycle();
    }

    public void setLogo(int resID) {
        logo.setImageResource(resID);
        logo.setVisibility(View.VISIBLE);
    }

    public ImageView getCloseButton() {
        return closeButton;
    }

    public ImageView getLogo() {
        return logo;
    }

    public void setOnCloseTask(final Runnable closeTask) {
        closeButton.setOnClickListener((view) -> closeTask.run());
        closeButton.setVisibility(View.VISIBLE);
    }

    public void setPageChangeTask(Runnable pageChangeTask) {
        this.pageChangeTask = pageChangeTask;
    }

    /**
     * Tabs are added after whatever the header already holds. Each one gets the same weight of 80,
     * so the tabs share the header's spare width equally.
     */
    public void setPages(PageInfo[] pages) {
        this.pages = pages;
        for (int i=0; i<pages.length; i++) {
            PageInfo page = pages[i];

            View navItem = inflate(getContext(), R.layout.simple_view_page_tab, null);
            // The lambda needs an effectively final copy of the loop index.
            final int index = i;
            navItem.setOnClickListener((view) -> selectPage(index, true));
            page.iconView = (ImageView) navItem.findViewById(R.id.simple_view_page_tab_icon);
            page.textView = (TextView) navItem.findViewById(R.id.simple_view_page_tab_text);
            page.textView.setText(page.title);
            // Every tab starts in its unselected look; the selected one is set later by
            // selectPage.
            updatePage(page, false);

            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 80.0f);
            if (textItemWidth > 0) {
                navItem.setMinimumWidth(textItemWidth);
            }
            // Spacing is placed only between tabs, so n tabs use (n - 1) gaps, which matches the
            // maths in updateIndicator.
            if (i != 0) {
                param.leftMargin = textItemSpacing;
            }
            header.addView(navItem, param);
        }

        header.requestLayout();

        content.setAdapter(new ContentAdapter());
        content.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                selectPage(position, false);
            }
            @Override
            public void onPageScrolled(int position, float positionOffset, 	int positionOffsetPixels) {
                updateIndicator(position + positionOffset);
            }
            @Override
            public void onPageScrollStateChanged(int state) {}
        });
    }

    /**
     * Does nothing for an invalid index or for the current tab, so pageChangeTask runs only on a
     * real change of selection.
     */
    private void selectPage(int index, boolean changePager) {
        int oldSelection = selectedPage;
        if (isValidIndex(index) && oldSelection != index) {
            selectedPage = index;
            if (isValidIndex(oldSelection)) {
                updatePage(pages[oldSelection], false);
            }
            updatePage(pages[index], true);
            if (changePager) {
                // Jumps without animation when the change starts from a tab tap.
                content.setCurrentItem(index, false);
            }
            updateIndicator(index); 	// Sliding Indicator
            if (pageChangeTask != null) {
                pageChangeTask.run();
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // Layout gives the container its real width, so a placement that failed earlier is tried
        // again once.
        if (indicatorPending && isValidIndex(selectedPage)) {
            indicatorPending = false;
            updateIndicator(selectedPage);
        }
    }

    /**
     * Each slot's width is the container width less the gaps, shared evenly among the tabs.
     * Example: width 1000, 3 tabs, spacing 20 gives (1000 - 40) / 3 = 320. With textItemWidth 200
     * the line is 200 wide, and at index 1 it starts at (320 + 20) * 1 + (320 - 200) / 2 = 400.
     */
    private void updateIndicator(double index) {
        int itemWidth = 0;
        if (pages.length > 0) {
            int width = indicatorContainer.getWidth() - ((pages.length - 1) * textItemSpacing);
            itemWidth = width/pages.length;
        }

        if (itemWidth > 0) {
            int width = (textItemWidth <= 0) ? itemWidth : Math.min(textItemWidth, itemWidth);
            double offset = ((double)itemWidth + (double)textItemSpacing) * index + ((double)(itemWidth - width)/2);

            // Setting the position of the indicator line that marks the active item
            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT);
            param.leftMargin = (int) offset;
            indicatorLine.setLayoutParams(param);
            indicatorContainer.requestLayout();
            indicatorLine.setVisibility(View.VISIBLE);
        } else {
            indicatorPending = true;
            indicatorLine.setVisibility(View.GONE);
        }
    }

    public void showPage(int index) {
        selectPage(index, true);
    }

    private boolean isValidIndex(int index) {
        return index >= 0 && index < pages.length;
    }

    /**
     * The selected look swaps both the icon resource and the text colour; the colour resource is
     * resolved on every call.
     */
    private void updatePage(PageInfo page, boolean isSelected) {
        page.iconView.setImageResource(isSelected ? page.iconSelected : page.icon);
        page.textView.setTextColor(getContext().getResources().getColor(isSelected ? textColorSelect : textColorNormal));
    }

    /**
     * Each call inflates a new view for every page and replaces the one stored in its PageInfo.
     */
    public void preloadPages() {
        for (int i=0; i < pages.length; i++) {
            pages[i].createContent(getContext());
        }
        requestLayout();
    }

    /**
     * Views are stored in PageInfo, so a page that is destroyed and later created again reuses the
     * same view.
     */
    private class ContentAdapter extends PagerAdapter {

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = pages[position].contentView;
            if (view == null) {
                view = pages[position].createContent(getContext());
            }
            ViewPager.LayoutParams lp = new ViewPager.LayoutParams();
            lp.gravity = Gravity.FILL;
            view.setLayoutParams(lp);
            container.addView(view, 0);
            return view;
        }

        @Override
        public int getCount() {
            return pages.length;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View)object);
        }

        @Override
        public void finishUpdate(ViewGroup container) {}

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the view itself as the key, so a check of identity is
            // enough.
            return view == object;
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {}

        @Override
        public Parcelable saveState() {
            return null;
        }

        @Override
        public void startUpdate(ViewGroup container) {}
    }

    /**
     * The public fields are resource ids from XML. The private view fields are filled by setPages
     * for the tab and by createContent for the page content.
     */
    public static class PageInfo {
        public final int title;
        public final int icon;
        public final int iconSelected;
        public final int contentLayout;

        private ImageView iconView;
        private TextView textView;
        private View contentView;

        public PageInfo(int title, int icon, int iconSelected, int contentLayout) {
            this.title = title;
            this.icon = icon;
            this.contentLayout = contentLayout;
            this.iconSelected = iconSelected;
        }

        /**
         * Inflates without a parent, so the view is not attached until the adapter adds it to the
         * pager.
         */
        private View createContent(Context context) {
            contentView = inflate(context, contentLayout, null);
            return contentView;
        }
    }

}
