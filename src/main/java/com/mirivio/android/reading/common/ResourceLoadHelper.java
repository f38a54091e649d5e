package com.mirivio.android.reading.common;

import com.mirivio.android.content.EPubItem;
import com.mirivio.android.content.Volume;
import com.mirivio.android.content.library.item.LibraryItem;

import java.io.File;
import java.io.IOException;

/**
 * Reads a book resource other than a chapter for the content server: the decrypted bytes of an
 * encrypted resource (null when it can't be decrypted), a stream that removes the font
 * obfuscation, or else the file itself.
 */
public class ResourceLoadHelper extends BaseLoadHelper {

    public Object readItem(LibraryItem<Volume> libraryItem, EPubItem item) throws IOException {
        if (item.getDecryptKey() != null) {
            return getEncryptedResource(item, libraryItem.getId());
        }
        if (item.isObfuscated()) {
            return ResourceStreamHelper.open(libraryItem.getContent(), item);
        }
        File file = new File(item.getDecodedFullPath());
        return file.isFile() ? file : null;
    }
}
