/*
 * Shows a subscription prompt that slides up from the bottom of a FrameLayout and back down when
 * dismissed. After construction, prepareAndAttachToContainer must run first: it inflates the
 * layout, binds the views and wires the buttons, then adds the footer to the bottom of the
 * container. show and hide animate the vertical offset and emit true or false on a subject that
 * callers observe through visibilityChanges. Both buttons save a dismissed flag and hide the
 * footer; Learn more also opens the subscription store page.
 */
package com.mirivio.android.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.mirivio.android.analytics.AnalyticsConstants;
import com.mirivio.android.helpers.NavigationHelper;
import com.mirivio.android.providers.settings.SettingsProvider;
import com.mirivio.android.providers.subscriptions.SubscriptionUtils;
import com.mirivio.android.tw.R;

import rx.Observable;
import rx.subjects.PublishSubject;
import rx.subjects.Subject;

@SuppressLint("ViewConstructor")
public final class SubscriptionFooter extends RelativeLayout {
    @Bind(R.id.subscription_footer_body)       TextView mBody;
    @Bind(R.id.subscription_footer_not_now)    View mNotNowButton;
    @Bind(R.id.subscription_footer_learn_more) View mLearnMoreButton;

    /**
     * Footer height in pixels, from a dimension resource. It is used both as the layout height and
     * as the slide distance for hiding.
     */
    private final int mExpandedHeight;

    /**
     * A PublishSubject, so subscribers get only the changes emitted after they subscribe, not the
     * current state.
     */
    private final Subject<Boolean, Boolean> mVisibilityCallback = PublishSubject.create();

    public SubscriptionFooter(Activity activity) {
        super(activity);
        mExpandedHeight = activity.getResources().getDimensionPixelSize(R.dimen.subscription_footer_height);
    }

    public void prepareAndAttachToContainer(FrameLayout container) {
        buildView();
        addToContainer(container);
    }

    public void show() {
        // A translation of 0 puts the footer back at its laid-out position at the bottom of the
        // container over 300 ms.
        this.animate().translationY(0).setDuration(300).start();
        mVisibilityCallback.onNext(true);

    }

    public void hide() {
        // Moving down by its own height puts the footer just below the container's bottom edge,
        // out of view.
        this.animate().translationY(mExpandedHeight).setDuration(300).start();
        mVisibilityCallback.onNext(false);
    }

    public int getExpandedHeight() {
        return mExpandedHeight;
    }

    public Observable<Boolean> visibilityChanges() {
        return mVisibilityCallback;
    }

    private void addToContainer(FrameLayout container) {
        // Full container width, footer height, anchored to the bottom and centred horizontally.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                mExpandedHeight,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL
        );
        container.addView(this, lp);
    }

    private void buildView() {
        // Inflates into this view and attaches, so the layout's views become children here and
        // ButterKnife can find them.
        LayoutInflater.from(getContext()).inflate(R.layout.subscription_footer_layout, this, true);
        setBackgroundColor(getResources().getColor(R.color.secondary_accent_light));
        ButterKnife.bind(this);

        mBody.setText(SubscriptionUtils.getStringWithSubName(R.string.subscription_footer_body));
        // Lets the body text scroll inside the fixed footer height when it is too long to fit.
        mBody.setMovementMethod(new ScrollingMovementMethod());

        mNotNowButton.setOnClickListener(this::onNotNowClicked);
        mLearnMoreButton.setOnClickListener(this::onLearnMoreClicked);
    }

    void onNotNowClicked(View view) {
        saveDismissed();
        hide();
    }

    void onLearnMoreClicked(View view) {
        saveDismissed();
        hide();
        // The cast to Activity relies on the constructor accepting only an Activity as the
        // context.
        NavigationHelper.INSTANCE.goToSubscriptionBooksWebStorePage((Activity) getContext(), AnalyticsConstants.Origin.SubscriptionBanner, AnalyticsConstants.AnalyticPageView.HOME.getUrl());
    }

    private void saveDismissed() {
        // Sets a stored preference so that the footer can be recognised as already dismissed.
        SettingsProvider.BooleanPrefs.SETTINGS_HAS_DISMISSED_SUBSCRIPTION_FOOTER.put(true);
    }
}
