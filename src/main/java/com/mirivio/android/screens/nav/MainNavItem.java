/*
 * Describes one row of the main navigation list: an id, a display title, a MainNavType and two
 * sort keys. MainNavListAdapter orders rows by primaryListNavOrder, then by secondaryListNavOrder.
 * Static factories build the fixed destinations, taking titles from string resources and primary
 * orders from the position getters, some of which depend on Application.IS_JAPAN_APP. Subclasses
 * and anonymous overrides change click handling or selectability, or supply their own row view.
 */
package com.mirivio.android.screens.nav;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mirivio.android.Application;
import com.mirivio.android.content.ListItem;
import com.mirivio.android.helpers.NavigationHelper;
import com.mirivio.android.providers.subscriptions.SubscriptionUtils;
import com.mirivio.android.screens.MainNavFragment;
import com.mirivio.android.tw.R;

public class MainNavItem implements ListItem {
    /**
     * Each factory uses the enum constant's toString() as the id; MainNavType does not override
     * toString, so the id is the constant's name, for example "HOME".
     */
    public static MainNavItem createHomeItem(Context context) {
        return new MainNavItem(MainNavType.HOME.toString(), context.getString(R.string.homepage_dropdown_home),
                MainNavType.HOME, getHomePosition());
    }

    public static MainNavItem createAllItem(Context context) {
        return new MainNavItem(MainNavType.ALL.toString(), context.getString(R.string.all_items),
                MainNavType.ALL, getAllItemsPosition());
    }

    public static MainNavItem createStoreItem(Context context) {
        return new MainNavItem(MainNavType.WEBSTORE.toString(), context.getString(R.string.homepage_dropdown_store),
                MainNavType.WEBSTORE, getStorePosition());
    }

    public static MainNavItem createRecommendationsItem(Context context) {
        return new MainNavItem(MainNavType.RECOMMENDATIONS.toString(), context.getString(R.string.library_subnav_recommend),
                MainNavType.RECOMMENDATIONS, getRecommendationsPosition());
    }

    public static MainNavItem createReadingActivityItem(Context context) {
        return new MainNavItem(MainNavType.READING_ACTIVITY.toString(), context.getString(R.string.homepage_dropdown_readinglife),
                MainNavType.READING_ACTIVITY, getReadingActivityPosition());
    }

    public static MainNavItem createSettingsItem(Context context) {
        return new MainNavItem(MainNavType.SETTINGS.toString(), context.getString(R.string.settings),
                MainNavType.SETTINGS, getSettingsPosition()) {
            @Override
            public boolean handleItemClick(Context context, MainNavFragment fragment) {
                NavigationHelper.INSTANCE.launchSettingsPage(context);
                return true;
            }

            @Override
            public boolean isSelectable() {
                return false;
            }
        };
    }

    public static MainNavItem createHelpAndFeedbackItem(Context context) {
        return new MainNavItem(MainNavType.HELP_FEEDBACK.toString(), context.getString(R.string.main_nav_help_feedback_title),
                MainNavType.HELP_FEEDBACK, getHelpFeedbackPosition()) {
            @Override
            public boolean handleItemClick(Context context, MainNavFragment fragment) {
                NavigationHelper.INSTANCE.launchHelpPage(context);
                return true;
            }

            @Override
            public boolean isSelectable() {
                return false;
            }
        };
    }

    public static MainNavItem createFreeBooksItem(Context context) {
        return new MainNavItem(MainNavType.FREE_BOOKS.toString(), context.getString(R.string.fte_free_list),
                MainNavType.FREE_BOOKS, getFreeEbooksPosition());
    }

    /**
     * Needs no Context because SubscriptionUtils builds the title from R.string.x_ebooks and the
     * subscription name.
     */
    public static MainNavItem createSubscriptionBooksItem() {
        return new MainNavItem(MainNavType.SUBSCRIPTION_BOOKS.toString(),
                SubscriptionUtils.getStringWithSubName(R.string.x_ebooks),
                MainNavType.SUBSCRIPTION_BOOKS, getSubscriptionBooksPosition());
    }

    /**
     * Primary orders are the first sort key, and lower values appear higher. With IS_JAPAN_APP
     * false the fixed rows run Home 2, All 3, Subscription 5, Store 6, Free 7, Recommendations 8,
     * Reading activity 10, Settings 11 and Help 12. With it true, All moves to 4 and the last
     * three become 9, 10 and 11.
     */
    protected static int getHomePosition() {
        return 2;
    }

    protected static int getAllItemsPosition() {
        return Application.IS_JAPAN_APP ? 4 : 3;
    }

    private static int getSubscriptionBooksPosition() {
        return 5;
    }

    protected static int getStorePosition() {
        return 6;
    }

    protected static int getFreeEbooksPosition() {
        return 7;
    }

    protected static int getRecommendationsPosition() {
        return 8;
    }

    protected static int getReadingActivityPosition() {
        return Application.IS_JAPAN_APP ? 9 : 10;
    }

    protected static int getSettingsPosition() {
        return Application.IS_JAPAN_APP ? 10 : 11;
    }

    protected static int getHelpFeedbackPosition() {
        return Application.IS_JAPAN_APP ? 11 : 12;
    }

    private String id;
    private String title;
    protected MainNavType navType;
    private int primaryListNavOrder;
    /**
     * Second sort key, compared only when primary orders tie; it starts at 0 and changes only
     * through setSecondaryListNavOrder or a subclass.
     */
    protected int secondaryListNavOrder;
    /**
     * False unless a subclass sets it. When true, the adapter shows a gripper on the row and
     * counts the row in its drag boundaries.
     */
    protected boolean canBeReordered;

    protected MainNavItem(String id, String title, MainNavType navType, int primaryListNavOrder) {
        this.id = id;
        this.title = title;
        this.navType = navType;
        this.primaryListNavOrder = primaryListNavOrder;
        this.secondaryListNavOrder = 0;
        this.canBeReordered = false;
    }

    /**
     * When true, MainNavListAdapter skips its recycled layout and returns getView(inflater,
     * parent) directly, so a subclass that overrides one must override both.
     */
    public boolean hasCustomViewImplementation() {
        return false;
    }

    public View getView(LayoutInflater inflater, ViewGroup parent) {
        return null;
    }

    public int getPrimaryListNavOrder() {
        return primaryListNavOrder;
    }

    public int getSecondaryListNavOrder() {
        return secondaryListNavOrder;
    }

    public String getTitle() {
        return title;
    }

    public void setSecondaryListNavOrder(int secondaryListNavOrder) {
        this.secondaryListNavOrder = secondaryListNavOrder;
    }

    public boolean canBeReordered() {
        return canBeReordered;
    }

    public boolean isDivider() {
        return false;
    }

    public boolean isAddCollection(){
        return false;
    }

    /**
     * Returns false by default. Settings, Help and the +1 row return true.
     */
    public boolean handleItemClick(Context context, MainNavFragment fragment) {
        return false;
    }

    public MainNavType getNavType(){
        return navType;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getParentId() {
        // Nav rows have no parent, so the base class returns null.
        return null;
    }

    /**
     * Settings, Help and the +1 row override this to return false.
     */
    public boolean isSelectable(){
        return true;
    }
}
