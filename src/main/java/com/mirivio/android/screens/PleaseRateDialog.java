/*
 * Asks for a star rating before the hosting WriteReviewActivity posts a review. Its post button is
 * enabled only for a positive rating. Pressing it passes the rating to the activity, starts the
 * post and closes the dialog, while cancelling re-enables the activity's own post button.
 */
package com.mirivio.android.screens;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mirivio.android.reviews.WriteReviewActivity;
import com.mirivio.android.tw.R;
import com.mirivio.android.ui.RatingBarWithFeedback;

public class PleaseRateDialog extends DialogFragment implements View.OnClickListener {
    private RatingBarWithFeedback ratingsBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, R.style.GreyDialogStyle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.please_rate_layout, container);

        TextView title = (TextView) root.findViewById(R.id.grey_dialog_title);
        title.setText(R.string.please_rate);

        final View postButton = root.findViewById(R.id.please_rate_button);
        postButton.setOnClickListener(this);

        ratingsBar = (RatingBarWithFeedback) root.findViewById(R.id.rate_review_ratings_widget);
        ratingsBar.setListener(new RatingBarWithFeedback.RatingChangeListener() {
            @Override
            public void onRatingChanged(int rating, boolean dueToTouch) {
                // Rating 0 disables posting and 3 enables it, whether the change came from touch
                // or not.
                postButton.setEnabled(rating > 0);
            }

            @Override
            public boolean allowRatingChange(int rating) {
                return true;
            }
        });

        // getDialog is null when the fragment isn't shown as a dialog. Otherwise a tap outside
        // cancels it and leads to onCancel.
        if (getDialog() != null) {
            getDialog().setCanceledOnTouchOutside(true);
        }

        return root;
    }

    /**
     * The cast requires the host activity to be a WriteReviewActivity.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        // Re-enable the activity's post button
        ((WriteReviewActivity) getActivity()).setPostButtonEnabled(true);
    }

    @Override
    public void onClick(View v) {
        int rating = ratingsBar.getUserRating();

        WriteReviewActivity activity = (WriteReviewActivity) getActivity();
        // The rating is set before doPost so the post carries it, and the dialog closes only after
        // posting has started.
        activity.setUserRating(rating);
        activity.doPost();

        PleaseRateDialog.this.dismiss();
    }
}
