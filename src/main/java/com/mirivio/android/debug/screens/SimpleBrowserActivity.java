/*
 * Hosts a paged reflowable content view inside a layout container, shows that view's version
 * string, and loads a fixed local file at startup. The user can type another URL, which is loaded
 * when the keyboard's Go action or a hardware Enter press arrives. onCreate sets the layout before
 * any view lookup, then wires the URL field, then builds the content view. The URL listener reads
 * contentView only when it fires, so it is always set by then. The delegate handed to the factory
 * claims every touch and leaves its other callbacks empty.
 */
package com.mirivio.android.debug.screens;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.mirivio.android.reading.contentview.ContentViewDelegate;
import com.mirivio.android.reading.contentview.ContentViewFactory;
import com.mirivio.android.reading.contentview.ReflowableContentView;
import com.mirivio.android.reading.fixedlayout.GestureObserver;
import com.mirivio.android.screens.KoboActivity;
import com.mirivio.android.tw.R;

public class SimpleBrowserActivity extends KoboActivity
{
    private ReflowableContentView contentView;
    private ViewGroup webviewContainer;

    private EditText mUrlTextView;
    private TextView mVersionInfo;

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        // Must come before initializeUrlField and the lookups below, since findViewById searches
        // the inflated layout and would return null without it.
        setContentView( R.layout.simple_browser_layout );
        initializeUrlField();

        // The delegate gets the activity as its Context, which it uses to build its
        // GestureObserver.
        contentView = ContentViewFactory.INSTANCE.createPagedView( this, new ContentViewDelegateImpl( this ), null );
        webviewContainer = (ViewGroup)findViewById( R.id.ePub3_webview_container );
        webviewContainer.addView( contentView.getView() );

        mVersionInfo = (TextView)findViewById( R.id.version_text );
        mVersionInfo.setText( contentView.getVersionNumber() );

        // Hard-coded startup path; it is also written into the URL field below so the field shows
        // what was loaded.
        String startupUrl = "file:///sdcard/content/item/xhtml/p-001.xhtml";

        contentView.loadUrl( startupUrl );
        mUrlTextView.setText( startupUrl );
    }

    @Override
    public String getTrackingPageName()
    {
        return null;
    }

    @Override
    protected boolean trackPageViewOnCreate()
    {
        return false;
    }

    /**
     * Showing uses SHOW_IMPLICIT; hiding needs the field's window token. The shown code only calls
     * this with false.
     */
    private void setKeyboardVisibilityForUrl( boolean visible ) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if( visible )
            imm.showSoftInput( mUrlTextView, InputMethodManager.SHOW_IMPLICIT );
        else
            imm.hideSoftInputFromWindow( mUrlTextView.getWindowToken(), 0 );
    }

    private void initializeUrlField() {
        mUrlTextView = (EditText) findViewById( R.id.url );
        mUrlTextView.setOnEditorActionListener( new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction( TextView v, int actionId, KeyEvent event )
            {
                // A soft-keyboard Go action arrives with a null event, hence the null check. For a
                // hardware Enter, only ACTION_DOWN is accepted, so one press, which also sends
                // ACTION_UP, loads the page once.
                if( actionId == EditorInfo.IME_ACTION_GO || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) )
                {
                    // The text is passed unchanged, including when it is empty.
                    contentView.loadUrl( mUrlTextView.getText().toString() );
                    mUrlTextView.clearFocus();
                    setKeyboardVisibilityForUrl( false );
                    // Returning true consumes the action; false lets the editor apply its default
                    // handling.
                    return true;
                }
                return false;
            }
        } );
    }

    private class ContentViewDelegateImpl implements ContentViewDelegate
    {
        private GestureObserver gestureObserver;

        public ContentViewDelegateImpl( Context context ) {
            gestureObserver = new GestureObserver( context );
        }

        @Override
        public void onProgressComplete()
        {

        }

        @Override
        public boolean onTouchEvent( MotionEvent ev )
        {
            // Returns true for every event, so the delegate claims all touches it is given.
            return true;
        }

        @Override
        public void onDraw( Canvas canvas )
        {

        }

        @Override
        public void onScrollChanged( int l, int t, int oldl, int oldt )
        {

        }

        @Override
        public void onConfigurationChanged( Configuration newConfig )
        {

        }

        @Override
        public boolean onLongClick()
        {
            return false;
        }

        @Override
        public void onLoadDataWithBaseURL( String baseUrl, String data, String mimeType, String encoding, String historyUrl )
        {

        }

        @Override
        public void onSizeChanged( int w, int h, int ow, int oh )
        {

        }
    }
}
