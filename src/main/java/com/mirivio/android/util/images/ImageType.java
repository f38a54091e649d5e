/*
 * Lists image sizes, chains each one to a smaller size through getLowerQuality, and maps each to a
 * type string used to look up its pixel resolution. Following getLowerQuality from Default gives
 * iPadBookCover, Cover, TabOrTOC, Avatar and then null, which ends the chain.
 */
package com.mirivio.android.util.images;

import android.util.Pair;

import com.google.common.base.Enums;
import com.mirivio.android.Application;
import com.mirivio.android.tw.R;

public enum ImageType {

    iPadBookCover{
        @Override
        public ImageType getLowerQuality() {
            return Cover;
        }
    },
    Cover{
        @Override
        public ImageType getLowerQuality() {
            return TabOrTOC;
        }
    },
    TabOrTOC{
        @Override
        public ImageType getLowerQuality() {
            return Avatar;
        }
    },
    Avatar{
        @Override
        public ImageType getLowerQuality() {
            return null;
        }
    },
    Default{
        @Override
        public ImageType getLowerQuality() {
            return iPadBookCover;
        }
    };

    public abstract ImageType getLowerQuality();

    public String getImageTypeString() {
        // Only Cover and TabOrTOC use localized resource strings, and every other constant uses
        // its own name.
        switch (this) {
        case Cover:  return getImageType(R.string.cover_image_type);
        case TabOrTOC: return getImageType(R.string.tab_image_type);
        default: return name();
        }
    }

    private String getImageType(int imageType) {
        return Application.getContext().getString(imageType);
    }

    Pair<String,String> getWidthHeight(){
        // A type string with no ImageResolutions constant of that name falls back to
        // ImageResolutions.Default.
        return Enums.getIfPresent(ImageResolutions.class, getImageTypeString()).or(ImageResolutions.Default).getWidthHeight();
    }

    public static ImageType getValue(String val){
        for(ImageType type : values()){
            if(type.getImageTypeString().equals(val)){
                return type;
            }
        }
        // Returns null when no type string equals val, which includes a null val.
        return null;
    }

}
