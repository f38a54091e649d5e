/*
 * Shows the related reads screen as a fade-in content activity using the related_reads_activity
 * layout. Below Lollipop, toolbar elevation draws no shadow, so a separate shadow view is made
 * visible after the base onCreate. The context menu delegate is borrowed from the first fragment
 * in the support fragment manager. Activity results go first to a sign-in and purchase delegate.
 */
package com.mirivio.android.relatedreading;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import butterknife.Bind;

import com.mirivio.android.ContextMenuDelegate;
import com.mirivio.android.factories.DeviceFactory;
import com.mirivio.android.itemdetails.AbstractContentFadeInActivity;
import com.mirivio.android.screens.SignInPurchaseDelegate;
import com.mirivio.android.tw.R;

public class RelatedReadsActivity extends AbstractContentFadeInActivity {
    @Bind(R.id.toolbar_shadow) View toolbarShadow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupToolbarShadow();
    }

    private void setupToolbarShadow() {
        if (!DeviceFactory.INSTANCE.isLollipopOrLater()) {
            toolbarShadow.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.related_reads_activity;
    }

    @Override
    protected ContextMenuDelegate initContextMenuDelegate() {
        // Assumes the fragment at index 0 is a RelatedReadsFragment; any other type there makes
        // the cast throw.
        RelatedReadsFragment fragment = (RelatedReadsFragment)getSupportFragmentManager().getFragments().get(0);
        return fragment.initContextMenuDelegate();
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A new delegate is built for each result, and the base class sees the result only when
        // the delegate reports it unhandled.
        SignInPurchaseDelegate restoreLibraryDelegate = new SignInPurchaseDelegate(this, null, new SignInPurchaseDelegate.SignInPurchaseDelegateAdapter(this), true);
        boolean handled = restoreLibraryDelegate.onActivityResult(requestCode, resultCode, data);
        if (!handled) {
            super.onActivityResult(requestCode, resultCode, data);
        }    }
}
