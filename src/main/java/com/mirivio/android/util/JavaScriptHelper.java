package com.mirivio.android.util;

import java.util.Locale;

/**
 * Builds "javascript:" URLs for a web view's loadUrl. The script runs in a function that catches
 * and logs (under the given name) what it throws; '%' is escaped because the web view decodes the
 * URL before running it.
 */
public class JavaScriptHelper {

    public static final JavaScriptHelper INSTANCE = new JavaScriptHelper();

    private JavaScriptHelper() {
    }

    public String encode(String name, String script) {
        String wrapped = "(function(){try{" + script + "}catch(e){console.log('" + name.replace("'", "\\'")
                + ": ' + e);}})()";
        return "javascript:" + wrapped.replace("%", "%25");
    }

    /**
     * The template is filled with String.format in the US locale (ASCII digits).
     */
    public String encodeArgs(String name, String template, Object... args) {
        return encode(name, String.format(Locale.US, template, args));
    }
}
