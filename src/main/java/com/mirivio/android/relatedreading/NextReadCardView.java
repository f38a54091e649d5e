/*
 * A card for one related read in the banner, giving the cover, positive button and negative button
 * their click actions. The cover opens the content's information page. The positive button adds
 * the already-downloaded book to the library and opens it in the viewer. The negative button adds
 * it to the library and reports the outcome through a main-thread Handler that relabels the
 * button. mContent is inherited from BaseCardView, and setContentViewer must be called before
 * read-now will act.
 */
package com.mirivio.android.relatedreading;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.mirivio.android.analytics.Analytics;
import com.mirivio.android.analytics.AnalyticsConstants;
import com.mirivio.android.content.Content;
import com.mirivio.android.content.ContentType;
import com.mirivio.android.helpers.NavigationHelper;
import com.mirivio.android.helpers.adder.AddContentContextBuilder;
import com.mirivio.android.helpers.adder.AddContentToLibraryContext;
import com.mirivio.android.helpers.adder.BookAdder;
import com.mirivio.android.providers.content.SaxLiveContentProvider;
import com.mirivio.android.reading.common.AbstractContentViewer;
import com.mirivio.android.tw.R;
import com.mirivio.android.util.RxHelper;
import com.mirivio.android.views.BaseCardView;

import java.lang.ref.WeakReference;

import rx.android.schedulers.AndroidSchedulers;

public class NextReadCardView extends BaseCardView {

    static final String TAG = NextReadCardView.class.getSimpleName();

    protected AbstractContentViewer<Content> mActivity;

    public NextReadCardView(Context context) {
        super(context);
    }

    /**
     * The read-now listener does nothing while this is null; read-later passes it to the context
     * builder as it is.
     */
    void setContentViewer(AbstractContentViewer<Content> activity) {
        mActivity = activity;
    }

    @Override
    protected View.OnClickListener getCoverClickListener() {
        return mDetailInfoClickListener;
    }

    @Override
    protected View.OnClickListener getPositiveButtonClickListener() {
        return mReadNowClickListener;
    }

    @Override
    protected View.OnClickListener getNegativeButtonClickListener() {
        return mReadLaterClickListener;
    }

    /**
     * Both fields stay null when the card has no content, so TextUtils.isEmpty also covers that
     * case. The cast to Activity relies on the card being built with an activity context;
     * FrictionlessReadingController builds it with the viewer.
     */
    private final View.OnClickListener mDetailInfoClickListener = v -> {
        String bookUuid = null;
        ContentType contentType  = null;
        if (mContent != null) {
            bookUuid = mContent.getId();
            contentType = mContent.getType();
        }
        if (!TextUtils.isEmpty(bookUuid)) {
            NavigationHelper.INSTANCE.goToInformationPage((Activity) getContext(),
                    bookUuid,
                    false,
                    0,
                    contentType,
                    AnalyticsConstants.AnalyticPageView.FRICTIONLESS.getUrl(),
                    AnalyticsConstants.Origin.NotApplicable);
            Analytics.trackFrictionlessInfo(bookUuid);
        }
    };

    private final View.OnClickListener mReadLaterClickListener
            = v -> {
                if (mContent != null) {
                    Analytics.trackFrictionlessAddToLibrary(mContent.getId());
                    // Disabling blocks a second add from repeated taps. Only ReadLaterClickHandler
                    // enables the button again, and only on a message other than success.
                    v.setEnabled(false);

                    // The handler gets just the id and the button, so the result can be shown
                    // without a reference to the card.
                    AddContentToLibraryContext context = new AddContentContextBuilder(mActivity, mContent, 2)
                            .shouldShowToast(true)
                            .handler(new ReadLaterClickHandler(mContent.getId(), (TextView) v))
                            .build();

                    BookAdder.INSTANCE.addBookWith3gConfirmationDialog(context);
                }
    };

    /**
     * Being static, it holds no reference to the enclosing card. The weak reference lets the
     * button be collected while an add is pending; once it is collected, messages change nothing.
     */
    private static final class ReadLaterClickHandler extends Handler {
        private final String mContentId;
        private final WeakReference<TextView> mReadLaterButtonRef;

        private ReadLaterClickHandler(String contentId, TextView readLaterButton) {
            // Bound to the main looper so handleMessage may touch the button whichever thread
            // posts the result.
            super(Looper.getMainLooper());
            this.mContentId = contentId;
            this.mReadLaterButtonRef = new WeakReference<>(readLaterButton);
        }

        @Override
        public void handleMessage(Message msg) {
            TextView button = this.mReadLaterButtonRef.get();
            switch (msg.what) {
                // On success the button stays disabled and shows the saved text. Any other what
                // value restores the add label and enables the button for a retry.
                case R.id.add_to_library_succeeded:
                    if (null != button) {
                        button.setText(R.string.next_read_saved);
                    }
                    break;
                default:
                    if (null != button) {
                        button.setText(R.string.add);
                        button.setEnabled(true);
                    }
                    break;
            }
        }
    }

    private final View.OnClickListener mReadNowClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            // Taps are ignored while the viewer's page transition controller is busy or before
            // setContentViewer has run.
            if (mContent != null && mActivity != null && !mActivity.isPageTransitionControllerBusy()) {
                Analytics.trackFrictionlessRead(mContent.getId());

                // The add result is ignored; the map always looks the content up locally by id,
                // then hands off to the main thread. The button is disabled on subscribe and
                // enabled again on error or when no local content is found. Errors are logged
                // under TAG by RxHelper. On a successful open the button stays disabled.
                BookAdder.INSTANCE.addPreviouslyDownloadedBookToLibrary(mContent)
                        .map(isAdded -> SaxLiveContentProvider.getInstance().getLocalContent(mContent.getId()))
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnSubscribe(() -> v.setEnabled(false))
                        .doOnError(throwable -> v.setEnabled(true))
                        .subscribe(
                                epubContent -> {
                                    if (epubContent != null) {
                                        Intent newIntentData = new Intent();
                                        newIntentData.putExtra(AbstractContentViewer.AFTER_PURCHASE_INTENT_PARAM, true);

                                        NavigationHelper.INSTANCE.loadContent(mActivity, epubContent, newIntentData);
                                    } else {
                                        v.setEnabled(true);
                                    }
                                },
                                RxHelper.errorAction(TAG, "Error while opening next read")
                        );
            }
        }
    };
}
