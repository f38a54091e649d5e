/*
 * Builds and handles the options menu shared by content viewers. onCreateOptionsMenu inflates the
 * common reading menu after the base items and drops the buy and report-problem entries when they
 * do not apply. onPrepareOptionsMenu then sets the close-book item's visibility, enabled state and
 * title each time the menu is shown. onOptionsItemSelected routes each item ID to purchase,
 * mark-as-finished, report, debug or last-chapter actions. IDs it does not handle go to the base
 * delegate. The library item is read once in the constructor from the viewer's data manager.
 */
package com.mirivio.android.reading;

import android.view.Menu;
import android.view.MenuItem;

import com.mirivio.android.Application;
import com.mirivio.android.BaseOptionsMenuDelegate;
import com.mirivio.android.analytics.Analytics;
import com.mirivio.android.analytics.AnalyticsConstants;
import com.mirivio.android.content.Content;
import com.mirivio.android.content.library.item.LibraryItem;
import com.mirivio.android.dialog.DialogFactory;
import com.mirivio.android.helpers.BookHelper;
import com.mirivio.android.helpers.NavigationHelper;
import com.mirivio.android.providers.UserProvider;
import com.mirivio.android.providers.content.SaxLiveContentProvider;
import com.mirivio.android.providers.settings.SettingsHelper;
import com.mirivio.android.purchase.PurchaseHelper;
import com.mirivio.android.reading.common.AbstractContentViewer;
import com.mirivio.android.reading.server.ContentManager;
import com.mirivio.android.tw.R;
import com.mirivio.android.ui.UIHelper;

/**
 * T ties the library item and the viewer to the same content type.
 */
public abstract class AbstractContentViewerOptionsMenuDelegate<T extends Content> extends BaseOptionsMenuDelegate {

    protected LibraryItem<T> content;

    protected AbstractContentViewer<T> contentViewer;

    protected SettingsHelper mSettingsHelper = SettingsHelper.getInstance();

    public AbstractContentViewerOptionsMenuDelegate(AbstractContentViewer<T> contentViewer) {
        super(contentViewer);
        // Captured once; later menu decisions use this item, not a fresh lookup.
        content = contentViewer.getDataManager().getLibraryItem();
        this.contentViewer = contentViewer;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Inflated after super, so the base delegate's items stay and the reading items are added
        // to them.
        activity.getMenuInflater().inflate(R.menu.common_reading_menu, menu);

        // Removed at creation time, so a book that later becomes purchasable won't show buy until
        // the menu is recreated.
        if (!PurchaseHelper.INSTANCE.isPurchasable(content)) {
            menu.removeItem(R.id.buy_menu_item);
        }

        // The report-problem entry is kept only in the global app.
        if (!Application.IS_GLOBAL_APP) {
            menu.removeItem(R.id.report_problem_menu_item);
        }
        return true;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        MenuItem closeItem = menu.findItem(R.id.close_book_menu_item);
        // Shown only for owned, non-purchasable content and a signed-in user. Separately, it is
        // greyed out when the item cannot be closed.
        closeItem.setVisible(!PurchaseHelper.INSTANCE.isPurchasable(content) && !UserProvider.getInstance().isAnonymousUser());
        closeItem.setEnabled(content.canBeClosed());
        closeItem.setTitle(R.string.mark_as_finished_camel);
    }

    @Override
    public void onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.buy_menu_item:
                PurchaseHelper.INSTANCE.startPurchase(contentViewer, content.getContent());
                break;
            case R.id.close_book_menu_item:
                // The lambda is the dialog's callback. Tracking, marking as finished and the
                // review prompt all happen inside it, not on the menu tap.
                DialogFactory.getMarkAsClosedDialog(contentViewer, () -> {
                    Analytics.trackMarkAsFinished(
                            AnalyticsConstants.Origin.Menu,
                            AnalyticsConstants.AnalyticPageView.READING_EXPERIENCE.getUrl(),
                            content.getId(),
                            Math.round(content.getProgress() * 100.0)
                            );
                    BookHelper.markAsFinished(SaxLiveContentProvider.getInstance(), content, false);

                    // Runs after the item is marked finished, so the review prompt follows the
                    // state change.
                    NavigationHelper.INSTANCE.tryWriteReviewAfterBookClosed(contentViewer, content.getContent());
                    }).show(contentViewer);
                break;
            case R.id.report_problem_menu_item:
                UIHelper.INSTANCE.showReportProblemDialog(contentViewer);
                break;
            case R.id.reading_debug_options_menu_item:
                UIHelper.INSTANCE.showReadingDebugDialog(contentViewer, content.getContent());
                break;
            case R.id.content_view_left_debug_options_menu_item:
                // Both debug entries open the last chapter; the boolean alone selects the left
                // (true) or right (false) variant.
                ContentManager.INSTANCE.openLastChapter(activity, true);
                break;
            case R.id.content_view_right_debug_options_menu_item:
                ContentManager.INSTANCE.openLastChapter(activity, false);
                break;
            default:
                // Any other ID is passed to the base delegate.
                super.onOptionsItemSelected(item);
                break;
        }
    }
}
