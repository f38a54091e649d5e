package com.mirivio.android.helpers;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.garridex.readerlibrary.tasks.AsyncResultTask;
import com.garridex.readerlibrary.tasks.StatelessAsyncTask;
import com.garridex.readerlibrary.util.Log;
import com.mirivio.android.Application;
import com.mirivio.android.content.Content;
import com.mirivio.android.content.ContentOrigin;
import com.mirivio.android.content.ContentType;
import com.mirivio.android.content.Highlight;
import com.mirivio.android.content.library.item.LibraryItem;
import com.mirivio.android.dialog.DialogFactory;
import com.mirivio.android.providers.ContentProviderException;
import com.mirivio.android.providers.content.SaxLiveContentProvider;
import com.mirivio.android.screens.AppLoading;
import com.mirivio.android.tw.R;
import com.mirivio.android.util.images.ImageConfig;
import com.mirivio.android.util.images.ImageType;

/**
 * Builds the launcher pin intents for volumes and highlights. Every public entry point does
 * nothing unless isPinToTapestryEnabled() is true.
 */
public final class TapestryPinHelper {
	
	public static final TapestryPinHelper INSTANCE = new TapestryPinHelper();
	
	private TapestryPinHelper() {		
	}

    /**
     * Pins the given content, or loads it by id and pins it.
     * Shows a connection error dialog if the content can't be loaded.
     */
    public void pinVolume(final Activity activity, Content content, final String contentId){
        if (!isPinToTapestryEnabled()) {
            return;
        }
        // Given content wins over the id. A null content with an empty id does nothing.
        if(content != null){
            pinVolume(activity, content);
        }else if(!TextUtils.isEmpty(contentId)){
            // The lookup runs off the main thread. A true result means the content was not found
            // and shows the connection error dialog.
            new AsyncResultTask<Boolean>(){
                @Override
                protected Boolean createResult() {
                    Content content = null;
                    try {
                        content = SaxLiveContentProvider.getInstance().getContent(contentId);
                        // This schedules a second background task to send the pin.
                        pinVolume(activity, content);

                    } catch (ContentProviderException e) {
                        //We weren't able to find the volume. An error message will be displayed
                        return true;
                    }

                    return false;
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    if(result){
                        DialogFactory.getConnectionErrorDialog(activity).show(activity);
                    }
                }
            }.submit();
        }
    }
	
	private void pinVolume(final Context context, final Content content) {
		// Checked before scheduling so disabled devices never start a task.
		if (!isPinToTapestryEnabled()) {
			return;
		}
		new StatelessAsyncTask() {
			@Override
			protected void doTask() {
				asyncPinVolume(context, content);
			}
		}.submit();
	}
	
	private void asyncPinVolume(Context context, Content content) {
		// Volume and annotation pins share this action and differ only in their extras.
		Intent pinIntent = new Intent("com.garridex.intent.BACKGROUND_PINNING");
		addPinToIntent(pinIntent, content, context);
		sendEventToTapestry(context, pinIntent);
	}	
	
	public void pinVolumeAnnotation(final Context context, final Content content, final Highlight highlight) {
		if (!isPinToTapestryEnabled()) {
			return;
		}
		new StatelessAsyncTask() {
			@Override
			protected void doTask() {				
				asyncPinVolumeAnnotation(context, content, highlight);
			}
		}.submit();		
	}
	
	private void asyncPinVolumeAnnotation(Context context, Content content, Highlight highlight) {
		final Intent pinIntent = new Intent("com.garridex.intent.BACKGROUND_PINNING");
		addPinAnnotationToIntent(context, content, highlight, pinIntent);	
		sendEventToTapestry(context, pinIntent);	
	}
	
	/**
	 * If no activity handles the action, the pin is logged and dropped.
	 */
	private void sendEventToTapestry(Context context, Intent pinIntent) {
		try{
			context.startActivity(pinIntent);
		}catch (ActivityNotFoundException e) {
			Log.e(TapestryPinHelper.class.getSimpleName(), "problem pinning to tapestry", e);
		}		
	}
    
	public boolean isPinToTapestryEnabled(){
        return Application.IS_KOBO_DEVICE;
    }

    /**
     * Uses the local TOC image, or the bundled default cover. The cover URL is added only for
     * KOBO-origin content that had a local TOC image.
     */
    private void addImageData(final Intent pinIntent, final Content content, final Context context, boolean withCoverImgs) {
        // the cover URL is only used for Kobo content with a local image
        boolean useCoverImageUrl = content.getContentOrigin() == ContentOrigin.KOBO;

        // try to get the TOC image
        Bitmap fgroundBit = null;
        ImageConfig imageConfig = new ImageConfig(content.getImageId(), ImageType.TabOrTOC);
        if (SaxLiveContentProvider.getInstance().hasLocalImage(imageConfig)) {
            fgroundBit = SaxLiveContentProvider.getInstance().getLocalImage(imageConfig, true);
        }
        if (fgroundBit == null) {
            // if we don't have the TOC image, get the default generic cover
            fgroundBit = BitmapFactory.decodeResource(context.getResources(), R.drawable.default_cover_img);
            // The generic cover has no matching remote URL, so none is sent.
            useCoverImageUrl = false;
        }

        // scale the image to fit the expected pin size
        int destinationHeight = context.getResources().getDimensionPixelSize(R.dimen.library_shelf_cover_container_height);
        // Images are only scaled down, never up. Width keeps the aspect ratio and is at least 1.
        // For example, 600x900 with a height of 300 becomes 200x300.
        if (fgroundBit.getHeight() > destinationHeight) {
            int destinationWidth = (int)Math.max(1, ((double)fgroundBit.getWidth()*destinationHeight) / fgroundBit.getHeight());
            fgroundBit = Bitmap.createScaledBitmap(fgroundBit, destinationWidth, destinationHeight, true);
        }

        // setup the image extra for the pin
        pinIntent.putExtra("com.android.youilauncher.PIN_ITEM_IMAGE", fgroundBit);

        // Every call shown passes withCoverImgs as true. An empty URL is left out.
        if (withCoverImgs && useCoverImageUrl) {
            // this is the URL of the center image for the pin
            ImageConfig config = new ImageConfig(content.getImageId(), ImageType.Cover);
            String url = config.getImageRequestURL();
            if (!TextUtils.isEmpty(url)) {
                pinIntent.putExtra("EXTRA_VOLUME_COVER_URL", url);
            }
        }
    }
    
    @SuppressWarnings("deprecation")
	public void addPinToIntent(final Intent pinIntent, final Content content, final Context context) {
    	if (!isPinToTapestryEnabled()) {
			return;
		}
    	
    	// add the title for the view
        pinIntent.putExtra("com.android.youilauncher.PIN_ITEM_LABEL1", content.getTitle());
        
        // add the item type for the view
        if(content.getType() == ContentType.Magazine && Application.isKoboAndNotZeus()){
            // Magazines get type 9 only when isKoboAndNotZeus() is true. All other content uses
            // type 2.
            pinIntent.putExtra("com.android.youilauncher.PIN_ITEM_TYPE", 9);    
        } else{
            pinIntent.putExtra("com.android.youilauncher.PIN_ITEM_TYPE", 2);
        }

        // add the author and the percentage read so far on the content
        pinIntent.putExtra("com.android.youilauncher.PIN_ITEM_LABEL2", content.getAuthor());
        // LABEL3 is set only when a library item exists. Progress is rounded, so 42.6 gives "43% "
        // followed by the completed string.
        LibraryItem<Content> item = SaxLiveContentProvider.getInstance().getLibraryItem(content, true);
        if(item != null){
            pinIntent.putExtra("com.android.youilauncher.PIN_ITEM_LABEL3", Math.round(item.getProgress()) + "% " + context.getString(R.string.completed));
        }
        
        // The GUID and EXTRA_VOLUME_ID both carry the content id.
        pinIntent.putExtra("com.android.youilauncher.PIN_ITEM_GUID", content.getId());
        
        pinIntent.putExtra("com.android.youilauncher.PIN_ITEM_SOURCE", "com.mirivio.android.BookSource");

        // add the volume id
        pinIntent.putExtra("EXTRA_VOLUME_ID", content.getId());

        addImageData(pinIntent, content, context, true);

        // makes the intent for the pinned item clickable
        Intent newIntent = new Intent(AppLoading.LAUNCH_READ);
        // Pinned to this package and sent as a URI string, because the extra holds text, not an
        // Intent.
        newIntent.setPackage(context.getPackageName());
        newIntent.putExtra("ContentID", content.getId());
        // Asks the reader to open item details when the volume cannot be opened.
        newIntent.putExtra("ShouldOpenItemDetailsIfFails", true);

        // put the intent to launch in the Pinned Item
        pinIntent.putExtra("com.android.youilauncher.PIN_ITEM_INTENT", newIntent.toUri(Intent.URI_INTENT_SCHEME));
    }

    /**
     * Annotation pin: the highlight text goes in LABEL1 and the content title in LABEL3. LABEL2 is
     * never set.
     */
    public void addPinAnnotationToIntent(final Context context, final Content content, final String annotationText, final Intent pinIntent, final String title) {
    	if (!isPinToTapestryEnabled()) {
			return;
		}
    	
    	addImageData(pinIntent, content, context, true);
    	
    	// add the highlighted text for the view
        pinIntent.putExtra("com.android.youilauncher.PIN_ITEM_LABEL1", annotationText);
        
        // add the item type for the view
        pinIntent.putExtra("com.android.youilauncher.PIN_ITEM_TYPE", 11);
        
        // add the content's title
        pinIntent.putExtra("com.android.youilauncher.PIN_ITEM_LABEL3", content.getTitle());
        
        pinIntent.putExtra("com.android.youilauncher.PIN_ITEM_GUID", content.getId());
        
        pinIntent.putExtra("com.android.youilauncher.PIN_ITEM_SOURCE", "com.mirivio.android.BookAnnotationSource");

        // add the volume id
        pinIntent.putExtra("EXTRA_VOLUME_ID", content.getId());
        
        // add the title of the chapter
        pinIntent.putExtra("EXTRA_CHAPTER_NAME", title);
        
        // makes the intent for the pinned item clickable
        Intent newIntent = new Intent(AppLoading.LAUNCH_READ);
        newIntent.setPackage(context.getPackageName());
        newIntent.putExtra("ContentID", content.getId());
        // put the intent to launch in the Pinned Item
        pinIntent.putExtra("com.android.youilauncher.PIN_ITEM_INTENT", newIntent.toUri(Intent.URI_INTENT_SCHEME));
    }
    
    /**
     * Fills the pin through the text overload, then replaces its PIN_ITEM_INTENT with one that
     * also carries the annotation id and chapter number. The replacement must come after that call
     * or it would be overwritten.
     */
    public void addPinAnnotationToIntent(final Context context, final Content content, final Highlight highlight, final Intent pinIntent) {
    	if (!isPinToTapestryEnabled()) {
			return;
		}			
    	
    	addPinAnnotationToIntent(context, content, highlight.getHighlightText(), pinIntent, highlight.getChapterTitle());
    	
        Intent newIntent = new Intent(AppLoading.LAUNCH_READ);
        newIntent.setPackage(context.getPackageName());
        newIntent.putExtra("ContentID", content.getId());
        newIntent.putExtra("EXTRA_ANNOTATION_ID", highlight.getId());
        newIntent.putExtra("EXTRA_CHAPTER_NUM", highlight.getChapterNumber());
        // put the intent to launch in the Pinned Item
        pinIntent.putExtra("com.android.youilauncher.PIN_ITEM_INTENT", newIntent.toUri(Intent.URI_INTENT_SCHEME));   	
    }
}
