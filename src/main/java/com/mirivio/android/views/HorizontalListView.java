package com.mirivio.android.views;

public class HorizontalListView {
}
