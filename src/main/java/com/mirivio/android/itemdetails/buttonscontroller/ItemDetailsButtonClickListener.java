/*
 * Click callback for item detail buttons, called with the clicked view, the shown content item and
 * the hosting activity.
 */
package com.mirivio.android.itemdetails.buttonscontroller;

import android.app.Activity;
import android.view.View;

import com.mirivio.android.content.Content;

import rx.functions.Action3;

public interface ItemDetailsButtonClickListener extends Action3<View, Content, Activity> {
}
