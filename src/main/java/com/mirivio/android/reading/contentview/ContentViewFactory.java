/*
 * Chooses and builds the ContentView implementation for a piece of content. createView returns a
 * NativeContentView when the debug preference asks for the native web view; otherwise it loads the
 * bundled native libraries and returns a ChromeContentView. createPagedView always loads the
 * libraries and returns an emulator view or a ChromeEpubContentView whose page direction comes
 * from the volume's EPub info.
 */
package com.mirivio.android.reading.contentview;

import android.content.Context;

import com.garridex.jni.LibraryLoaderHelper;
import com.mirivio.android.content.Content;
import com.mirivio.android.content.EPubInfo;
import com.mirivio.android.content.Volume;
import com.mirivio.android.debug.DebugPrefs;
import com.mirivio.android.factories.DeviceFactory;

import org.chromium.content.app.NativeLibraries;

public class ContentViewFactory {

    /**
     * Single shared instance; the private constructor prevents others.
     */
    public static final ContentViewFactory INSTANCE = new ContentViewFactory();

    private ContentViewFactory() {}

    public ContentView createView(Context context, ContentViewDelegate delegate, Content content) {
        ContentView contentView;
        if (DebugPrefs.getInstance().useNativeWebview()) {
            contentView = new NativeContentView(context, delegate);
        } else {
            loadNativeLibraries(context);
            contentView = new ChromeContentView(context, delegate);
        }

        return contentView;
    }

    public ReflowableContentView createPagedView(Context context, ContentViewDelegate delegate, Content content) {
        // Content that is not a Volume defaults to left-to-right.
        boolean rightToLeft = false;
        if (content instanceof Volume) {
            rightToLeft = ((Volume) content).getEPubInfo().getPageProgression() == EPubInfo.PageProgression.RIGHT_TO_LEFT;
        }

        loadNativeLibraries(context);
        return DeviceFactory.INSTANCE.isRunningOnEmulator() ?
                new EmulatorContentWebView(context, delegate) :
                new ChromeEpubContentView(context, delegate, rightToLeft);
    }

    /**
     * Loads each listed library. It runs before any view that depends on them is constructed.
     */
    private void loadNativeLibraries(Context context) {
        for (String library : NativeLibraries.LIBRARIES) {
            LibraryLoaderHelper.loadLibrary(context, library);
        }
    }
}
