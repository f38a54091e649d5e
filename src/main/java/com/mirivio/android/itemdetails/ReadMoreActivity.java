/*
 * Shows a content item's description, first from the text passed in the launching intent, then
 * replaced by the description fetched remotely for the intent's content id. onCreate binds the
 * views, shows the toolbar shadow on pre-Lollipop devices and starts the fetch. onDestroy hands
 * the stored subscription to RxHelper.unsubscribe.
 */
package com.mirivio.android.itemdetails;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.mirivio.android.factories.DeviceFactory;
import com.mirivio.android.providers.content.SaxLiveContentProvider;
import com.mirivio.android.tw.R;
import com.mirivio.android.util.RxHelper;
import com.mirivio.android.util.StringUtil;

import rx.Observable;
import rx.Subscription;

public class ReadMoreActivity extends AbstractContentFadeInActivity {
    @Bind(R.id.toolbar_shadow)
    View mToolbarShadow;

    @Bind(R.id.description_textview)
    TextView mTextView;

    private Subscription mSubscription;

    @Override
    protected int getLayoutId() {
        return R.layout.read_more_activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Binding must come before setupToolbarShadow and setupTextView, because both dereference
        // the bound fields.
        ButterKnife.bind(this);
        setupToolbarShadow();
        final String revisionId = getIntent().getStringExtra("ContentID");

        // Set text content from intent
        final String desc = getIntent().getStringExtra("Description");
        setupTextView(desc);

        // Update with any new descriptions returned from the server
        mSubscription = Observable.fromCallable(
                () -> SaxLiveContentProvider.getInstance().getRemoteContent(revisionId))
                .compose(RxHelper.getAsyncToUiTransformer())
                .filter(content -> RxHelper.filterNotNull(content))
                .map(content -> content.getDescription())
                .subscribe(
                    text -> setupTextView(text),
                    RxHelper.errorAction(ReadMoreActivity.class.getSimpleName(), "Error getting content"));
    }

    /**
     * On pre-L devices, show the shadow below the toolbar
     */
    private void setupToolbarShadow() {
        if (!DeviceFactory.INSTANCE.isLollipopOrLater()) {
            mToolbarShadow.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Text is converted through StringUtil.fromHtml, so HTML markup in the description is rendered
     * rather than shown raw.
     */
    final void setupTextView(final String text){
        mTextView.setText(StringUtil.INSTANCE.fromHtml(text));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        RxHelper.unsubscribe(mSubscription);
    }

}
