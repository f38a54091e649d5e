/*
 * Singleton builder for the small currently-reading widget. doUpdate asks WidgetHelper for the
 * volume bound to the cover, shows the title text when the volume's image is a placeholder or
 * missing, and then sets the cover image.
 */
package com.mirivio.android.widget;

import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.widget.RemoteViews;

import com.mirivio.android.content.Content;
import com.mirivio.android.tw.R;
import com.mirivio.android.util.images.ImageConfig;
import com.mirivio.android.util.images.ImageType;

public class CurrentReadingWidgetBuilder extends BaseWidgetBuilder {
    public static final CurrentReadingWidgetBuilder INTSTANCE = new CurrentReadingWidgetBuilder();

    private CurrentReadingWidgetBuilder() {
    }

    public WidgetType getType() {
        return WidgetType.CURRENTLY_READING_SMALL;
    }

    @Override
    protected int doUpdate(Context ctx, RemoteViews rv) {
        Content volume = WidgetHelper.INSTANCE.doBookViewUpdate(ctx, rv, R.id.book_cover, getType());

        // Stays null when there is no volume, so setImage shows the default drawable.
        ImageConfig imageConfig = null;
        if(volume != null){
            imageConfig = new ImageConfig(volume.getImageId(), ImageType.TabOrTOC);
        }
        setBookTitleAndAuthorVisibleForView(rv, volume);
        // Zero width and height resource ids skip the scaling path, so setImage uses the unscaled
        // image file or the default.
        setImage(ctx, rv, R.id.book_cover, imageConfig, 0, 0);

        // Returns 0 whatever setImage reported.
        return 0;
    }

    @Override
    public int getLayoutId() {
        return R.layout.currently_reading_small_widget;
    }

    @Override
    public Class<? extends AppWidgetProvider> getProviderClass() {
        return CurrentlyReading1x1WidgetProvider.class;
    }
}
