/*
 * Base class for dialogs built from one shared layout that is split into header, body and footer
 * containers. Subclasses register layout resource ids, either with setDefaultLayouts in their
 * constructor or with the public setters. setupBaseDialog, called from a subclass's onCreate, then
 * removes the title bar, sets the shared content view, finds the three containers and inflates
 * each registered layout into its container. The container getters return null, and setHeaderTitle
 * throws, until setupBaseDialog has run.
 */
package com.garridex.readerlibrary.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.garridex.readerlibrary.R;

public abstract class BaseDialog extends Dialog {

    private ViewGroup mHeaderContainer;
    private ViewGroup mBodyContainer;
    private ViewGroup mFooterContainer;
    /**
     * A value of 0 means no layout is inflated into that region.
     */
    private int mHeaderLayout = 0;
    private int mBodyLayout = 0;
    private int mFooterLayout = 0;


    protected BaseDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    /**
     * Zero arguments leave the current id untouched, so this cannot clear a region. Only the
     * setters below can set a region back to 0.
     */
    protected void setDefaultLayouts (int header, int body, int footer) {
        if (header != 0) {
            mHeaderLayout = header;
        }

        if (body != 0) {
            mBodyLayout = body;
        }

        if (footer != 0) {
            mFooterLayout = footer;
        }
    }

    /**
     * This must run before any content is set, because requestWindowFeature is rejected once the
     * window has content. Layout ids changed after this call do not change what is shown.
     */
    protected void setupBaseDialog() {
        // remove the title bar
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // set the base dialog layout
        setContentView(R.layout.arl__base_dialog);

        // initialize container regions
        mHeaderContainer = (ViewGroup) findViewById(R.id.header_container);
        mBodyContainer = (ViewGroup) findViewById(R.id.body_container);
        mFooterContainer = (ViewGroup) findViewById(R.id.footer_container);

        // setup default header
        if (mHeaderLayout > 0) {
            // Inflating with attachToRoot set to true adds the inflated view directly into the
            // container.
            getLayoutInflater().inflate(mHeaderLayout, mHeaderContainer, true);
        }

        // setup default body
        if (mBodyLayout > 0) {
            getLayoutInflater().inflate(mBodyLayout, mBodyContainer, true);
        }

        // setup default footer
        if (mFooterLayout > 0) {
            getLayoutInflater().inflate(mFooterLayout, mFooterContainer, true);
        }
    }

    /**
     * These setters overwrite the id unconditionally, including with 0. They only take effect when
     * called before onCreate runs setupBaseDialog.
     */
    public void setHeaderLayout(int headerId) {
        mHeaderLayout = headerId;
    }
    public void setBodyLayout(int bodyId) {
        mBodyLayout = bodyId;
    }
    public void setFooterLayout(int footerId) {
        mFooterLayout = footerId;
    }

    public ViewGroup getHeaderContainer() {
        return mHeaderContainer;
    }

    public ViewGroup getBodyContainer() {
        return mBodyContainer;
    }

    public ViewGroup getFooterContainer() {
        return mFooterContainer;
    }

    public void setHeaderTitle(String title) {
        // The search covers only the header container. If the header layout lacks header_title,
        // the title is silently skipped.
        TextView titleView = (TextView) mHeaderContainer.findViewById(R.id.header_title);
        if (titleView != null) {
            titleView.setText(title);
        }
    }

}
