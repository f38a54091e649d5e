package com.garridex.android_epubviewer.webkit;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Stand-in for the web view fork's JavaScript-interface mark, the counterpart of
 * android.webkit.JavascriptInterface: marks the methods a page's scripts may call.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface JavascriptInterface {
}
