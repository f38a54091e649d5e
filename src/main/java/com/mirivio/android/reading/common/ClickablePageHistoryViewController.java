/*
 * Makes the previous-page button clickable, so a click pops the last page reference from the
 * inherited history and navigates to it.
 */
package com.mirivio.android.reading.common;

import android.view.View;

public class ClickablePageHistoryViewController extends PageHistoryViewController {

    public ClickablePageHistoryViewController(AbstractContentViewer viewer, View previousPageFixedButton) {
        super(viewer, previousPageFixedButton);

        previousPageFixedButton.setOnClickListener(v -> onBackButtonClicked());
    }
}
