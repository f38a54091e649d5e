/*
 * Imports a book whose rights document gives a page a content key. It then checks that the book is
 * missing from the side-loaded library and that an error dialog is showing.
 */
package com.mirivio.android.reading;

import com.mirivio.android.content.Content;
import com.mirivio.android.providers.FreshApp;
import com.mirivio.android.providers.content.SaxLiveContentProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** DRM stays in force: a book whose pages carry content keys is refused at import, as the code refuses it (nothing decrypts). */
@RunWith(RobolectricTestRunner.class)
public class ProtectedBookTest {

    @Test
    public void protectedBookIsNotAddedAndTheReaderIsTold() throws Exception {
        FreshApp.init();
        // The rights document lists one item: a page path with a key attribute. None of the checks
        // depend on the key value.
        String rights = "<rights><item path=\"OEBPS/p0.xhtml\" key=\"MDEyMzQ1Njc4OWFiY2RlZg==\"/></rights>";
        Books.importAll(Books.epubWithRights("Locked Harbour", true, rights, "<p>Sealed page.</p>", "<p>Open page.</p>"), "Locked Harbour");
        List<String> titles = new ArrayList<>();
        // Titles are gathered from all side-loaded contents so that a failed assertion prints
        // them.
        for (Content content : SaxLiveContentProvider.getInstance().getSideLoadedLibraryContents()) {
            titles.add(content.getTitle());
        }
        assertFalse(titles.toString(), titles.contains("Locked Harbour"));
        // The cast to the platform AlertDialog lets its shadow expose the message text compared
        // below. A dialog of any other type fails with a ClassCastException.
        android.app.AlertDialog error = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(error.isShowing());
        assertEquals("Some files could not be imported.", shadowOf(error).getMessage().toString());
    }
}
