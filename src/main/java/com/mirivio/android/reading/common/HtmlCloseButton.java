/*
 * Builds an HTML block for the end of a book: a centered link to a custom close-button URL,
 * wrapping a canvas labelled with the localized mark-as-finished text.
 */
package com.mirivio.android.reading.common;

import com.mirivio.android.Application;
import com.mirivio.android.tw.R;

public class HtmlCloseButton {
    public static String build() {
        String markAsFinished = Application.getContext().getResources().getString(R.string.mark_as_finished_camel);
        return String.format("<div id=\"koboEndOfBookButton\" style=\"text-align: center;\"><a href=\"%s\"><canvas id=\"koboEndOfBookCanvas\">%s</canvas></a></div>", "kobo://closeButton", markAsFinished);
    }
}
