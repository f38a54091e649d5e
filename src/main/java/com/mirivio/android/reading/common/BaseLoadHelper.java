/*
 * Provides shared helpers for loading EPub resources: decrypting an item's bytes, deciding whether
 * markup is served as XHTML or HTML, and rewriting characters outside the Basic Multilingual Plane
 * as numeric HTML entities. Subclasses use these helpers and keep no state in this base class.
 */
package com.mirivio.android.reading.common;

import android.text.TextUtils;

import com.mirivio.android.content.EPubItem;
import com.mirivio.android.util.EPubUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class BaseLoadHelper {

    /**
     * Returns null when the item has no decryption key. Sideloaded encrypted volumes are decrypted
     * by a separate routine.
     */
    protected byte[] getEncryptedResource(EPubItem resource, String volumeId) {
        byte[] outputData = null;
        if(resource.getDecryptKey() != null){
            String fullPath = resource.getDecodedFullPath();
            if(EPubUtil.getInstance().isSideLoadedEncryptedFLEPub(volumeId)){
                outputData = EPubUtil.getInstance().getSideLoadedDecryptedFileBytes(fullPath, resource.getDecryptKey());
            }else{
                outputData = EPubUtil.getInstance().getDecryptedFileBytes(fullPath, resource.getDecryptKey());
            }
        }
        return outputData;
    }

    /**
     * Only an XHTML or empty default leads to the text being inspected. For example, a "text/html"
     * default returns "text/html" at once.
     */
    public String getMimeType(StringBuilder resourceText, String defaultMimeType){
        // The text must be longer than the five characters of "<?xml" before any prefix or
        // namespace check runs.
        if (("application/xhtml+xml".equals(defaultMimeType) || TextUtils.isEmpty(defaultMimeType)) && resourceText.length() > "<?xml".length()) {
            if (resourceText.substring(0, "<?xml".length()).equalsIgnoreCase("<?xml")) {
                return "application/xhtml+xml";
            }else{
                // When there is no XML declaration, an XHTML default namespace anywhere in the
                // text still selects XHTML.
                Pattern xhtmlNamespacePattern = Pattern.compile("xmlns=['\"]http://www.w3.org/1999/xhtml");
                Matcher m = xhtmlNamespacePattern.matcher(resourceText);
                if (m.find()) {
                    return "application/xhtml+xml";
                }
            }
        }
        return "text/html";
    }

    /**
     * Builds and returns a new builder, and leaves the input unchanged.
     */
    public StringBuilder convertSurrogatePairsToHtmlEntities(StringBuilder resourceText) {
        StringBuilder  encodedText= new StringBuilder();
        for(int i=0;i<resourceText.length();i++){
            char ch = resourceText.charAt(i);
            // the last character has no follower and can never start a pair
            char ch2 = i + 1 < resourceText.length() ? resourceText.charAt(i+1) : 0;
            // For example, U+1F600 stored as two chars becomes "&#128512;". Lone surrogates are
            // copied unchanged.
            if(Character.isSurrogatePair(ch,ch2)){
                int point = Character.toCodePoint(ch, ch2);
                encodedText.append("&#"+point+";");
                i++;
            }else{
                encodedText.append(ch);
            }
        }
        return encodedText;
    }
}
