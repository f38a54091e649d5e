/*
 * Describes one image to load as an ID, an ImageType and an optional explicit URL, and builds the
 * URL to request it from. A non-empty explicit URL is returned as is. Otherwise the URL template
 * from InitializationManager is filled with the ID, the type's width and height, and fixed quality
 * and greyscale values. IDs that match the sideloaded pattern report that no remote fetch is
 * needed.
 */
package com.mirivio.android.util.images;

import android.text.TextUtils;

import com.mirivio.android.providers.api.onestore.InitializationManager;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ImageConfig {
    /**
     * find() matches anywhere in the ID, so a matching run after some prefix still counts as
     * sideloaded.
     */
    private static final Pattern SIDELOADED_IMAGE_ID = Pattern.compile("S-\\w{8}-\\w{4}-\\w{4}-\\w{4}-\\w{12}.*");

    /**
     * LITERAL makes the braces plain text rather than a regex quantifier.
     */
    private static final Pattern IMAGE_ID_PATTERN = Pattern.compile("{ImageId}", Pattern.LITERAL);
    private static final Pattern IMAGE_WIDTH_PATTERN = Pattern.compile("{Width}", Pattern.LITERAL);
    private static final Pattern IMAGE_HEIGHT_PATTERN = Pattern.compile("{Height}", Pattern.LITERAL);
    private static final Pattern IMAGE_QUALITY_PATTERN = Pattern.compile("{Quality}", Pattern.LITERAL);
    private static final Pattern IMAGE_GREYSCALE_PATTERN = Pattern.compile("{IsGreyscale}", Pattern.LITERAL);


    private final String imageId;
    private final ImageType type;
    /**
     * Stays null when the two-argument constructor is used.
     */
    private String url;

    public ImageConfig(String imageId, ImageType type) {
        this.imageId = imageId;
        this.type = type;
    }

    public ImageConfig(String imageId, ImageType type, String url) {
        this.imageId = imageId;
        this.type = type;
        this.url = url;
    }

    public String getImageId() {
        return imageId;
    }

    public ImageType getType() {
        return type;
    }

    public boolean shouldGetRemoteImage() {
        // Sideloaded images have local IDs and are never fetched remotely.
        return !SIDELOADED_IMAGE_ID.matcher(imageId).find();
    }

    public boolean hasURL() {
        return !TextUtils.isEmpty(url);
    }

    public String getRawURL() {
        return url;
    }

    public String getImageRequestURL() {
        if (hasURL()) {
            return url;
        } else {
            // An empty-string URL also falls through to here, because hasURL treats empty the same
            // as null.
            return imageId == null ? "" : fillUrlPlaceholders(imageId);
        }
    }

    private String fillUrlPlaceholders(String actualImageId){
        String url = InitializationManager.getInstance().getImageUrlTemplate();
        if (url == null) {
            url = "";
        } else {
            Matcher matcher = IMAGE_ID_PATTERN.matcher(url);
            // Each replaceFirst changes only the first occurrence of its placeholder, and a
            // placeholder missing from the template leaves the URL unchanged.
            url = matcher.replaceFirst(actualImageId);

            matcher = IMAGE_WIDTH_PATTERN.matcher(url);
            url = matcher.replaceFirst(type.getWidthHeight().first);

            matcher = IMAGE_HEIGHT_PATTERN.matcher(url);
            url = matcher.replaceFirst(type.getWidthHeight().second);

            matcher = IMAGE_QUALITY_PATTERN.matcher(url);
            url = matcher.replaceFirst("90");

            matcher = IMAGE_GREYSCALE_PATTERN.matcher(url);
            url = matcher.replaceFirst("False");
        }
        return url;
    }
}
