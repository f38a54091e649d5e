// Stand-in for the Google Play services class of the same name (not served at the version called): plain, no Google services.
package com.google.android.gms.common.api;

public final class Api {
    private final String name;

    public Api(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
