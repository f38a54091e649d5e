package com.mirivio.android.views.cards;

public class LibraryAuthorCardView {
}
