/*
 * Shows a short sequence of messages one at a time on a fade-in screen, chosen by a BlueFteType
 * passed in the launching intent. onCreate reads the type and shows the first message. Each
 * close-button tap fades the content out, switches to the next message and fades it back in. On
 * the last message, a tap fades the activity out, finishes it and stores the type's preference as
 * true. Back and home also set that preference, so the sequence counts as seen however the screen
 * is left.
 */
package com.mirivio.android.screens;

import android.content.res.Resources;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.mirivio.android.Application;
import com.mirivio.android.itemdetails.AbstractContentFadeInActivity;
import com.mirivio.android.providers.settings.SettingsProvider;
import com.mirivio.android.tw.R;
import com.mirivio.android.ui.ObjectAlphaAnimator;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class BlueFTEActivity extends AbstractContentFadeInActivity {
    /**
     * Intent extra holding a BlueFteType, read in onCreate; later calls dereference mFteType, so
     * the launching intent must supply it.
     */
    static final String EXTRA_TYPE_ID = "fte_type_id";

    static class FteMessage {
        private final String mTitle;
        private final String mDetails;

        /**
         * Details-only message; a title id of 0 leaves the title null.
         */
        FteMessage(int detailsId) {
            this(0, detailsId);
        }

        FteMessage(int titleId, int detailsId) {
            // Strings are resolved here through the application context, so each FteMessage holds
            // text rather than ids; any id of 0 or less maps to null.
            Resources resources = Application.getContext().getResources();
            mTitle = titleId > 0 ? resources.getString(titleId) : null;
            mDetails = detailsId > 0 ? resources.getString(detailsId) : null;
        }

        String getTitle() {
            return mTitle;
        }

        String getDetails() {
            return mDetails;
        }
    }

    public enum BlueFteType {
        ALL_FRAGMENT(SettingsProvider.BooleanPrefs.SETTINGS_HAS_SHOWN_ALL_ITEMS_FTE) {
            @Override
            List<FteMessage> getStringIds() {
                return Collections.singletonList(new FteMessage(R.string.all_items_fte_title, R.string.all_items_fte_details));
            }

        },
        NEW_HOME_FRAGMENT(SettingsProvider.BooleanPrefs.SETTINGS_HAS_SHOWN_NEW_HOME_FTE) {
            @Override
            List<FteMessage> getStringIds() {
                // The second message has no title, so the title view shows empty text while it is
                // displayed.
                return Arrays.asList(new FteMessage(R.string.new_home_fte_title, R.string.new_home_fte_details),
                                     new FteMessage(R.string.push_notification_fte_details));
            }
        };

        private final SettingsProvider.BooleanPrefs persistencePref;

        BlueFteType(final SettingsProvider.BooleanPrefs persistencePref) {
            this.persistencePref = persistencePref;
        }

        public SettingsProvider.BooleanPrefs getPersistencePref() {
            return persistencePref;
        }

        /**
         * Builds a new list on every call, so each isLastText and setMessage call resolves the
         * strings again.
         */
        abstract List<FteMessage> getStringIds();
    }

    @Bind(R.id.blue_fte_title) TextView mTitle;
    @Bind(R.id.details) TextView mDetails;
    @Bind(R.id.button_close) Button mButton;
    @Bind(R.id.linear_layout) LinearLayout mLinearLayout;

    private BlueFteType mFteType;
    /**
     * Position in the type's message list of the message on screen; set to 0 in onCreate and only
     * increased afterwards.
     */
    private int mIndex;

    @OnClick(R.id.button_close)
    protected void onButtonClick(){
        // On the last message, the preference is written after the exit animation starts.
        // Otherwise the index moves on before the fade, so setMessage, which runs when the
        // fade-out ends, picks up the new message.
        if (isLastText()) {
            animateActivityOutAndFinish();
            mFteType.getPersistencePref().put(true);
        } else {
            mIndex++;
            animateSwitchText();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ButterKnife.bind(this);

        mFteType = (BlueFteType) getIntent().getSerializableExtra(EXTRA_TYPE_ID);
        mIndex = 0;
        setMessage();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.blue_fte;
    }

    @Override
    protected int getAnimateInDuration() {
        return 1000;
    }

    private boolean isLastText() {
        // With two messages, index 1 is last; with one, index 0 already is, so the first tap
        // closes the screen.
        return mIndex == mFteType.getStringIds().size() - 1;
    }

    private void setMessage() {
        final FteMessage fteMessage = mFteType.getStringIds().get(mIndex);
        mTitle.setText(fteMessage.getTitle());
        mDetails.setText(fteMessage.getDetails());
        // The button carries the got-it label only on the last message and the next label
        // elsewhere.
        mButton.setText(isLastText() ? R.string.reading_controls_fte_got_it : R.string.next);
    }

    private ObjectAlphaAnimator setupAnimator(final Runnable endAction) {
        final ObjectAlphaAnimator anim = new ObjectAlphaAnimator(mLinearLayout);
        // Each fade plays once over 800 ms and runs the optional callback when it ends.
        anim.setRepeatCount(0);
        anim.setDuration(800);
        if (endAction != null) {
            anim.setEndAction(endAction);
        }
        return anim;
    }

    private void fadeOut(final Runnable endAction) {
        setupAnimator(endAction).fadeView(true);
    }

    private void fadeIn(final Runnable endAction) {
        setupAnimator(endAction).fadeView(false);
    }

    private void animateSwitchText() {
        //first fade out old text, then change text and finally fade in new text
        fadeOut(() -> {
            setMessage();
            fadeIn(null);
        });
    }

    @Override
    public boolean doHomeButtonAction() {
        // Marks the sequence as seen before normal home handling, which may leave the screen.
        mFteType.getPersistencePref().put(true);
        return super.doHomeButtonAction();
    }

    @Override
    public void onBackPressed() {
        mFteType.getPersistencePref().put(true);
        super.onBackPressed();
    }
}
