/*
 * Binds one content object to a view click handler; the final onClick passes each click and the
 * captured content to the subclass callback.
 */
package com.mirivio.android.content;

import android.view.View;

public abstract class ContentViewClickListener implements View.OnClickListener {
    private Content mContent;
    public ContentViewClickListener(Content content) {
        mContent = content;
    }

    @Override
    public final void onClick(View v) {
        onContentViewClicked(mContent, v);
    }

    public abstract void onContentViewClicked(Content content, View v);
}
