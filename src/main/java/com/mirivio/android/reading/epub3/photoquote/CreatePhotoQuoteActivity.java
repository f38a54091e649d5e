/*
 * Builds a shareable picture of a book quote. The selected theme's background is drawn with a logo
 * and an offscreen text layout holding the quote, title and author, and the result is shown as a
 * preview. onCreate reads a ShareableQuote from the intent and loads the book's Volume in the
 * background; only when that load finishes are the layout built and the first theme applied, so
 * mContent and the bound views exist before any drawing. The confirm button checks storage
 * permission, then ImageSaver writes the current bitmap and either opens a send chooser or leaves
 * the sharing to the Facebook delegate. A spinner option instead hands the quote back to the
 * caller.
 */
package com.mirivio.android.reading.epub3.photoquote;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.garridex.readerlibrary.tasks.AsyncResultTask;
import com.garridex.readerlibrary.tasks.StatelessAsyncTask;
import com.mirivio.android.Application;
import com.mirivio.android.analytics.Analytics;
import com.mirivio.android.content.Content;
import com.mirivio.android.content.Volume;
import com.mirivio.android.dialog.DialogFactory;
import com.mirivio.android.factories.DeviceFactory;
import com.mirivio.android.providers.content.SaxLiveContentProvider;
import com.mirivio.android.screens.AppCompatKoboActivity;
import com.mirivio.android.screens.nav.AbstractActionBarController;
import com.mirivio.android.share.ShareableQuote;
import com.mirivio.android.social.facebook.FacebookHelper;
import com.mirivio.android.social.facebook.FacebookShareDelegate;
import com.mirivio.android.tw.R;
import com.mirivio.android.ui.AutoResizeTextView;
import com.mirivio.android.util.FileUtil;
import com.mirivio.android.util.ImageHelper;
import com.mirivio.android.util.PermissionsHelper;
import com.mirivio.android.util.StringUtil;

import java.io.InputStream;
import java.lang.ref.WeakReference;

public class CreatePhotoQuoteActivity extends AppCompatKoboActivity {

    /**
     * Intent extra key used both to read the incoming ShareableQuote and to return it when the
     * spinner's second option is picked.
     */
    static final String SHAREABLE_QUOTE_EXTRA = "SHAREABLE_QUOTE_EXTRA";

    /**
     * Orientation the current layout was built for; onConfigurationChanged compares against it to
     * decide whether a rebuild is needed.
     */
    private int mOrientation;
    private String mQuoteText;
    /**
     * Fixed at creation from the quote; it picks Facebook sharing over the system chooser and
     * suppresses ImageSaver's progress dialog.
     */
    private boolean mShareToFacebook;

    @Bind(R.id.photo_quote_toolbar)
    Toolbar mToolbar;
    @Bind(R.id.toolbar_shadow)
    View mToolbarShadow;
    @Bind(R.id.container)
    ViewGroup mSpinnerContainer;

    private ImageView mBackgroundImage;
    @Bind(R.id.confirm)
    View mConfirmButton;

    private Content mContent;
    private Paint mPaint;
    /**
     * The fully composed image; applyTheme nulls it first and sets it only after drawing ends, so
     * readers see either null or a finished picture.
     */
    private Bitmap mPictureQuote;

    private FacebookShareDelegate facebookShareDelegate;

    private QuoteThemeAdapter mRecyclerAdapter;
    /**
     * Stays null until the volume has loaded and the first theme is applied;
     * onConfigurationChanged relies on that to know whether a layout exists yet.
     */
    private ThemeListItem mCurrentTheme;

    /**
     * Saves the composed bitmap to the public pictures directory in the background and, once the
     * media scanner reports the file's Uri, offers it through a send chooser. The activity is held
     * weakly so it can be collected while the save runs, and each callback checks it for null.
     */
    static final class ImageSaver extends StatelessAsyncTask {

        private ProgressDialog loadingDialog;

        private final View button;
        private final Bitmap bitmap;
        private final WeakReference<CreatePhotoQuoteActivity> mActivityRef;

        private ImageSaver(View button,
                          Bitmap bitmap,
                          CreatePhotoQuoteActivity activity) {
            this.button = button;
            this.bitmap = bitmap;
            this.mActivityRef = new WeakReference<>(activity);
        }

        @Override
        protected void onPreExecute() {
            CreatePhotoQuoteActivity activity = mActivityRef.get();
            // For Facebook sharing no dialog is created and loadingDialog stays null;
            // startSendIntent dismisses it only under the same condition.
            if (activity != null && !activity.mShareToFacebook) {
                loadingDialog = new ProgressDialog(activity, AlertDialog.THEME_HOLO_LIGHT);
                loadingDialog.setMessage(activity.getString(R.string.loading));
                loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                loadingDialog.show();
            }
        }

        @Override
        protected void doTask() {
            // The saved file's content Uri is only known once scanning completes, so the share
            // intent can only be built from this callback.
            final MediaScannerConnection.OnScanCompletedListener callback = new MediaScannerConnection.OnScanCompletedListener() {
                @Override
                public void onScanCompleted(String path, Uri uri) {
                    final CreatePhotoQuoteActivity activity = mActivityRef.get();
                    if (activity != null) startSendIntent(uri, activity);
                }
            };

            ImageHelper.INSTANCE.saveBitmapToPublicPicturesDir(Application.getContext(), bitmap, callback);
        }

        private void startSendIntent(Uri pictureUri, CreatePhotoQuoteActivity activity) {
            // Facebook shares carry no text here; otherwise the hashtag text and link from
            // getTextToShare go along with the image.
            final String sendMessage = activity.mShareToFacebook ? "" : activity.getTextToShare();
            // doSharing disabled the button before the save; it is re-enabled here in both sharing
            // modes.
            button.setClickable(true);
            if (!activity.mShareToFacebook) {
                loadingDialog.dismiss();
                // With a null Uri the dialog is still dismissed but nothing is sent.
                if (pictureUri != null) {
                    final Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.setType("image/png");
                    sendIntent.putExtra(Intent.EXTRA_TEXT, sendMessage);
                    sendIntent.putExtra(Intent.EXTRA_STREAM, pictureUri);
                    activity.startActivity(Intent.createChooser(sendIntent, null));
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read before any layout exists so setupLayout can choose the theme list's direction.
        mOrientation = getResources().getConfiguration().orientation;

        final ShareableQuote shareableQuote = getQuoteFromIntent();
        mShareToFacebook = shareableQuote.getShareToFacebook();
        mQuoteText = shareableQuote.getBasicTextToShare();

        setupFbDelegate();
        mPaint = new Paint();

        // Tapping the theme already shown does nothing; any other theme triggers a full redraw of
        // the picture.
        mRecyclerAdapter = new QuoteThemeAdapter(new QuoteThemeAdapter.QuoteThemeAdapterOnClickListener() {
            @Override
            public void onClick(ThemeListItem listItem) {
                if (listItem != mCurrentTheme) {
                    mCurrentTheme = listItem;
                    applyTheme();
                }
            }
        });

        // The volume lookup runs off the main thread, and setContentView waits for its result, so
        // the screen has no layout until the book content is available.
        new AsyncResultTask<Volume>() {
            @Override
            protected Volume createResult() {
                return (Volume) SaxLiveContentProvider.getInstance().getLocalContent(shareableQuote.getVolumeId(), true);
            }

            @Override
            protected void onPostExecute(Volume volume) {
                mContent = volume;
                setupLayout();
                // The adapter's first theme is the default when the screen opens.
                mCurrentTheme = mRecyclerAdapter.getItem(0);
                applyTheme();
            }
        }.submit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        // The home arrow enabled in setupToolbar simply closes the screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            result = true;
        }  else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    private ShareableQuote getQuoteFromIntent() {
        return getIntent().getParcelableExtra(SHAREABLE_QUOTE_EXTRA);
    }

    private void setupLayout() {
        // Also called again on rotation. setContentView replaces the whole view tree, so binding,
        // toolbar and spinner setup must run again to point the fields at the new views.
        setContentView(R.layout.create_photo_quote_screen);
        ButterKnife.bind(this);
        setupToolbar();

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        mBackgroundImage = (ImageView) findViewById(R.id.quote_preview_image);
        int direction;
        int spanCount;
        // Landscape uses a vertical grid with the column count taken from resources; portrait uses
        // a single horizontally scrolling row.
        if (mOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            direction = LinearLayoutManager.VERTICAL;
            spanCount = getResources().getInteger(R.integer.num_photo_quote_theme_columns);
        } else {
            direction = LinearLayoutManager.HORIZONTAL;
            spanCount = 1;
        }
        final GridLayoutManager layoutManager = new GridLayoutManager(this, spanCount, direction, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(mRecyclerAdapter);
    }

    private void setupToolbar() {
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Before Lollipop the toolbar casts no elevation shadow, so a separate shadow view is made
        // visible.
        if(!DeviceFactory.INSTANCE.isLollipopOrLater()) {
            mToolbarShadow.setVisibility(View.VISIBLE);
        }

        setupSpinner();
    }



    /**
     * Redraws the preview from scratch for mCurrentTheme. It decodes the background, stamps the
     * logo, then measures, lays out and draws an offscreen text tree sized exactly to the bitmap.
     * It needs mContent and mBackgroundImage, so it must run after setupLayout.
     */
    private void applyTheme() {
        mPictureQuote = null;
        Bitmap rawBitmap = loadRawBitmap(mCurrentTheme.getImageId());

        // A Canvas needs a mutable bitmap, so the decoded background is copied as ARGB_8888 and
        // the original is recycled at once to free its memory.
        Bitmap resultBitmap = rawBitmap.copy(Bitmap.Config.ARGB_8888, true);
        rawBitmap.recycle();

        final Bitmap koboLogo = loadRawBitmap(mCurrentTheme.getKoboLogoId());

        Canvas canvas = new Canvas(resultBitmap);
        // The logo sits 40 px inside the bottom-right corner: on a 1080x1080 background a 200x100
        // logo is drawn at (840, 940).
        canvas.drawBitmap(koboLogo, resultBitmap.getWidth() - koboLogo.getWidth() - 40, resultBitmap.getHeight() - koboLogo.getHeight() - 40, mPaint);
        koboLogo.recycle();


        LayoutInflater inflater = getLayoutInflater();
        // Inflated without a parent because it is never attached to the window; it exists only to
        // be drawn onto the canvas below.
        LinearLayout linearLayout = (LinearLayout) inflater.inflate(R.layout.photo_quote_text, null, false);

        AutoResizeTextView quoteTextView = (AutoResizeTextView) linearLayout.findViewById(R.id.quote_text);
        // trim the text to exclude leading and trailing newlines
        quoteTextView.setText(mQuoteText.trim());

        // The theme's maximum size is both the starting size and the upper bound for
        // auto-resizing, with its minimum as the lower bound inside the fixed width and height.
        quoteTextView.setMaxTextSize(mCurrentTheme.getMaxQuoteTextSize());
        quoteTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mCurrentTheme.getMaxQuoteTextSize());
        quoteTextView.setMinTextSize(mCurrentTheme.getMinQuoteTextSize());
        quoteTextView.setGravity(mCurrentTheme.getQuoteGravity());
        quoteTextView.setTextColor(mCurrentTheme.getFontColor());
        quoteTextView.setWidth(mCurrentTheme.getQuoteTextWidth());
        quoteTextView.setHeight(mCurrentTheme.getQuoteTextHeight());
        quoteTextView.setTypeface(mCurrentTheme.getQuoteTypeface(), mCurrentTheme.getTypefaceStyle());
        quoteTextView.setLineSpacing(0, mCurrentTheme.getLineSpacing());
        quoteTextView.setAllCaps(mCurrentTheme.getAllCaps());
        quoteTextView.setPadding(0, 0, 0, mCurrentTheme.getQuotePaddingBottom());
        quoteTextView.setAddEllipsis(true);

        AutoResizeTextView titleTextView = (AutoResizeTextView) linearLayout.findViewById(R.id.title_text);
        titleTextView.setText(mContent.getTitle());
        titleTextView.setTextColor(mCurrentTheme.getFontColor());
        titleTextView.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
        titleTextView.setGravity(mCurrentTheme.getAuthorGravity());
        // Title and author use a fixed 30 px, with min and max equal so auto-resizing cannot
        // change them.
        titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 30);
        titleTextView.setMinTextSize(30);
        titleTextView.setMaxTextSize(30);

        // With no author, the author view is left as inflated from the layout.
        if(!TextUtils.isEmpty(mContent.getAuthor())) {
            AutoResizeTextView authorTextView = (AutoResizeTextView) linearLayout.findViewById(R.id.author_text);
            authorTextView.setText(getResources().getString(R.string.by_camel, mContent.getAuthor()));
            authorTextView.setTextColor(mCurrentTheme.getFontColor());
            authorTextView.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
            authorTextView.setGravity(mCurrentTheme.getAuthorGravity());
            authorTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,30);
            authorTextView.setMinTextSize(30);
            authorTextView.setMaxTextSize(30);
        }

        int paddingRight = mCurrentTheme.getQuotePaddingRight();
        int paddingLeft;
        // An unset right padding means centre the text block. With a canvas 1080 wide and text 800
        // wide, both sides get 140. Otherwise the left side takes what remains: 1080 - 800 - 100 =
        // 180.
        if (paddingRight == ThemeListItem.QUOTE_PADDING_RIGHT_NOT_SET) {
            paddingLeft = (canvas.getWidth() - mCurrentTheme.getQuoteTextWidth()) / 2;
            paddingRight = paddingLeft;
        } else {
            paddingLeft = canvas.getWidth() - mCurrentTheme.getQuoteTextWidth() - paddingRight;
        }
        linearLayout.setPadding(paddingLeft, mCurrentTheme.getQuotePaddingTop(), paddingRight, 0);
        // EXACTLY specs make the layout fill the whole bitmap, so the paddings above are measured
        // in image pixels rather than screen pixels.
        linearLayout.measure(View.MeasureSpec.makeMeasureSpec(canvas.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(canvas.getHeight(), View.MeasureSpec.EXACTLY));
        linearLayout.layout(0, 0, canvas.getWidth(), canvas.getHeight());
        linearLayout.draw(canvas);

        // Stored only after drawing completes, so sharing never picks up a half-drawn image.
        mPictureQuote = resultBitmap;
        mBackgroundImage.setImageBitmap(mPictureQuote);
    }

    /**
     * Decodes a raw resource into a bitmap and closes the stream once decoding is done.
     */
    private Bitmap loadRawBitmap(int id) {
        InputStream ins = getResources().openRawResource(id);
        Bitmap sourceBitmap = BitmapFactory.decodeStream(ins);
        FileUtil.INSTANCE.closeStream(ins);
        return sourceBitmap;
    }

    private void setupFbDelegate() {
        // The delegate reads mPictureQuote only when it shares, so it always gets the theme
        // currently drawn.
        facebookShareDelegate = new FacebookShareDelegate(this) {
            @Override
            protected Bitmap getImageToShare() {
                return mPictureQuote;
            }

            @Override
            public String getTextToShare() {
                return CreatePhotoQuoteActivity.this.getTextToShare();
            }

            @Override
            protected int getErrorDialogMessage() {
                return R.string.couldnt_share_picture_quote;
            }

            // Only a successful dialog share closes the screen; on failure the user stays here.
            @Override
            protected void onDialogSharingComplete(boolean success) {
                if (success) {
                    CreatePhotoQuoteActivity.this.finish();
                }
            }

            @Override
            protected void onApiSharingComplete(boolean success) {
                if (success) {
                    Toast.makeText(CreatePhotoQuoteActivity.this, R.string.share_successful, Toast.LENGTH_LONG).show();
                    CreatePhotoQuoteActivity.this.finish();
                } else {
                    Toast.makeText(CreatePhotoQuoteActivity.this, R.string.share_unsuccessful, Toast.LENGTH_LONG).show();
                }
            }

            // A cancelled share also closes the screen.
            @Override
            protected void onSharingCanceled() {
                CreatePhotoQuoteActivity.this.finish();
            }
        };
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only a real orientation change rebuilds anything. mOrientation is updated first, so a
        // volume load still in flight builds its layout for the new orientation.
        if (newConfig.orientation != mOrientation) {
            mOrientation = newConfig.orientation;
            // While the volume is still loading, onPostExecute builds the layout for the new
            // orientation.
            if (mCurrentTheme != null) {
                setupLayout();
                applyTheme();
            }
        }
    }

    @Override
    public String getTrackingPageName() {
        // No page name is reported for tracking.
        return null;
    }

    private String getTextToShare() {
        // The fixed hashtag text is always sent; " <link description> <url>" is appended only when
        // the helper returns a non-empty link.
        String textToShare = "#kobo #readmore #quote #koboquote";
        final String linkToShare = FacebookHelper.generateFacebookShareUrl(mContent.getId(), mContent.getType(), "PhotoQuotesAdr");
        if (!TextUtils.isEmpty(linkToShare)) {
            textToShare += " " + getString(R.string.photo_quote_link_description) + " " + linkToShare;
        }
        return textToShare;
    }

    @Override
    protected AbstractActionBarController initActionBarController(ActionBar actionBar) {
        return null;
    }

    @OnClick(R.id.confirm)
    public void onConfirm(View button) {
        // Without storage permission the system is asked for it; the answer arrives in
        // onRequestPermissionsResult, which starts the share on a grant.
        if (PermissionsHelper.INSTANCE.hasStoragePermission(this)) {
            doSharing(button);
        } else {
            PermissionsHelper.INSTANCE.requestStoragePermission(this);
        }
    }

    private void doSharing(View button) {
        // Taken into a local so ImageSaver keeps the bitmap shown at tap time, even if applyTheme
        // later replaces the field.
        final Bitmap bitmap = mPictureQuote;
        // Stays unclickable until ImageSaver's callback re-enables it, which blocks repeat shares
        // while a save is running.
        button.setClickable(false);
        // In Facebook mode the delegate's login-and-share and the file save both run; the save
        // happens in either mode.
        if (mShareToFacebook) {
            facebookShareDelegate.loginAndShareToFacebook();
        }
        new ImageSaver(button, bitmap, this).submit();

        String trackingPlacement = mShareToFacebook ? "FacebookDirectShare" : "GenericShare";
        Analytics.trackPhotoQuoteShare(mContent, trackingPlacement, mCurrentTheme.getThemeName());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // On a grant, sharing starts at once using the bound confirm button. If a rationale may be
        // shown, an explanation dialog follows; otherwise a dialog tells the user how to enable
        // the permission manually.
        if (PermissionsHelper.INSTANCE.grantedStoragePermission(permissions, grantResults)) {
            doSharing(mConfirmButton);
        } else if (PermissionsHelper.INSTANCE.shouldShowStoragePermissionRationale(this)) {
            showPermissionExplanationDialog();
        } else {
            String message = StringUtil.INSTANCE.getStringWithAppName(R.string.permission_dialog_manual_enabling_storage_permission);
            PermissionsHelper.INSTANCE.showEnablePermissionManuallyDialog(this, message);
        }
    }

    private void showPermissionExplanationDialog() {
        String title = null;
        String message = StringUtil.INSTANCE.getStringWithAppName(R.string.permission_dialog_photo_quotes);
        String positive = getString(R.string.permission_dialog_allow_access);
        String negative = getString(R.string.cancel_camelcase);

        // Allow goes back through onConfirm, which checks the permission again and requests it if
        // it is still missing.
        Runnable onPositive = new Runnable() {
            @Override
            public void run() {
                onConfirm(mConfirmButton);
            }
        };
        Runnable onNegative = null;
        // Not cancelable, so the dialog closes only through one of its two buttons.
        boolean cancelable = false;
        DialogFactory.getTwoButtonDialog(title, message, positive, negative, onPositive, onNegative, cancelable).show(this);
    }

    /**
     * Fills the toolbar's container with a spinner of share options read from resources, with a
     * transparent background and the first drop-down entry in bold.
     */
    private boolean setupSpinner() {
        //need an adapter
        String[] spinnerItems = getResources().getStringArray(R.array.quote_share_options);

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                this, R.layout.photo_quote_spinner_item, spinnerItems
        ) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                // the first option is shown in bold
                TextView item = (TextView) super.getDropDownView(position, convertView, parent);
                if (position == 0) {
                    item.setTypeface(null, Typeface.BOLD);
                }
                return item;
            }
        };
        adapter.setDropDownViewResource(R.layout.photo_quote_dropdown_item);

        // With attachToRoot true, inflate returns the container itself, so the spinner is found
        // inside mSpinnerContainer.
        View spinnerLayout = getLayoutInflater().inflate(R.layout.spinner_view, mSpinnerContainer, true);
        Spinner spinner = (Spinner) spinnerLayout.findViewById(R.id.spinner);
        spinner.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // Position 0, the default selection, does nothing. Picking the second option
                // returns the original quote to the caller with result code 6 and closes the
                // screen.
                if (position == 1) {
                    Intent intent = new Intent();
                    intent.putExtra(SHAREABLE_QUOTE_EXTRA, getQuoteFromIntent());
                    setResult(6, intent);
                    finish();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        return true;
    }

}
