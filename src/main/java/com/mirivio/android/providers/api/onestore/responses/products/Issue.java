/*
 * Magazine issue product as Gson reads it. The publication date stays the server's raw string, and
 * the issue number is 0 when the key is absent.
 */
package com.mirivio.android.providers.api.onestore.responses.products;

import com.google.gson.annotations.SerializedName;

public class Issue extends Product {
    @SerializedName("PublicationDate")
    String publicationDate;
    @SerializedName("IssueNumber")
    int issueNumber;
    @SerializedName("PublicationId")
    String publicationId;
    @SerializedName("PublicationTitle")
    String publicationTitle;

    public String getPublicationDate() {
        return publicationDate;
    }

    public int getIssueNumber() {
        return issueNumber;
    }

    public String getPublicationId() {
        return publicationId;
    }

    public String getPublicationTitle() {
        return publicationTitle;
    }
}
