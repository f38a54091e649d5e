package com.garridex;

/**
 * Stand-in for the maker's device-id salt. The real value is a secret that this build does not
 * have: this class holds no secret and gives an empty salt.
 */
public class Salt {

    private Salt() {
    }

    public static String getSalt() {
        return "";
    }
}
