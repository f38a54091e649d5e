package com.mirivio.android.views;

public class PreviewCardView {
}
