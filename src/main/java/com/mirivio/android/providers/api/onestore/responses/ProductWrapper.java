/*
 * JSON holder that may carry a book under Book and a magazine issue under MagazineIssue; a key
 * missing from the input leaves its field null, so callers should check both getters.
 */
package com.mirivio.android.providers.api.onestore.responses;

import com.google.gson.annotations.SerializedName;
import com.mirivio.android.providers.api.onestore.responses.products.Book;
import com.mirivio.android.providers.api.onestore.responses.products.Issue;

public class ProductWrapper {
    @SerializedName("Book")        Book book;
    @SerializedName("MagazineIssue") Issue issue;

    @Override
    public String toString() {
        return "ProductWrapper [" +
               "Book="      + book +
               ", Issue=" + issue +
               "]";
    }

    public Book getBook() {
        return book;
    }

    public Issue getIssue() {
        return issue;
    }
}
