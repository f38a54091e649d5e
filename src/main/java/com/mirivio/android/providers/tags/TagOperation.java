/*
 * Names the shelf changes that a tag operation can make.
 */
package com.mirivio.android.providers.tags;

public enum TagOperation {
    NewShelf,
    RemoveShelf,
    SetShelfContent,
    SetShelfName
}
