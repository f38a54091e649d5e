package com.mirivio.android.providers.api.onestore.responses.metadata;

import com.google.gson.annotations.SerializedName;

/**
 * The series a book belongs to. The numbers are kept as the strings the server sends.
 */
public class Series {
    @SerializedName("Id")
    public String mSeriesId;

    @SerializedName("Name")
    public String mSeriesName;

    @SerializedName("Number")
    public String mNumber;

    @SerializedName("NumberFloat")
    public String mNumberFloat;
}
