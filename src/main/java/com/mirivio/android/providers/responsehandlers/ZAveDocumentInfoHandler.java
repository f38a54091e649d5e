/*
 * Fills a Content object with the title, author, publisher and cover image id from a SAX
 * document-info response. A start tag raises the matching flag. The next doCharacters call stores
 * the text and lowers that flag, so each flag is used once.
 */
package com.mirivio.android.providers.responsehandlers;

import com.garridex.readerlibrary.util.StringUtil;
import com.mirivio.android.content.Content;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class ZAveDocumentInfoHandler extends BaseResponseHandler {

    private Content content;

    private boolean inTitle;
    private boolean inAuthor;
    private boolean inPublisher;
    private boolean inCover;
    
    private String parentPath;
    
    public ZAveDocumentInfoHandler(Content content){
        this(content, "");
    }
    
    /**
     * parentPath is prefixed to the cover text; the one-argument constructor passes an empty
     * prefix, so the text is kept as it is.
     */
    public ZAveDocumentInfoHandler(Content content, String parentPath) {
        this.content = content;
        this.parentPath = parentPath;
    }

    @Override
    protected void doStartElement(String namespaceURI, String localName, String name, Attributes atts)
            throws SAXException {
        super.doStartElement(namespaceURI, localName, name, atts);

        if (localName.equals("title")) {
            inTitle = true;
        } else if (localName.equals("author")) {
            inAuthor = true;
        } else if (localName.equals("publisher")) {
            inPublisher = true;
        } else if (localName.equals("cover")){
            inCover = true;
        }
    }

    @Override
    protected void doCharacters() {
        super.doCharacters();

        // Each call consumes only the first raised flag, checked in the order title, author,
        // publisher, cover.
        if (inTitle) {
            content.setTitle(characters.toString());
            inTitle = false;
        } else if (inAuthor) {
            String author = characters.toString().trim();
            content.setAuthor(author);
            // The author is trimmed before it is inverted, while the title and publisher are
            // stored untrimmed.
            content.setInvertedAuthor(StringUtil.invertName(author).trim());
            inAuthor = false;
        }
        else if (inPublisher){
            content.setPublisher(characters.toString());
            inPublisher = false;
        }
        else if (inCover){
            // For example, parentPath "books/1/" with text "cover.jpg" gives the image id
            // "books/1/cover.jpg".
            content.setImageId(parentPath + characters.toString());
            inCover = false;
        }
    }

}
