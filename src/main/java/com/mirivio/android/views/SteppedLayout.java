package com.mirivio.android.views;

public class SteppedLayout {
}
