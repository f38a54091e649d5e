/*
 * Two product kinds, whose lowercase names are exactly what valueOf accepts.
 */
package com.mirivio.android.providers.api.onestore.enums;

import java.io.Serializable;

public enum ProductType implements Serializable {
    issues,
    books;
}
