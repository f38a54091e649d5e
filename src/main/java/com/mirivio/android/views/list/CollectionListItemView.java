/*
 * A list row whose title TextView and CheckBox are found by id the first time each is needed and
 * then cached. The row's layout must already contain those children before setText, setChecked or
 * setCheckBoxVisibility is called. setSelectable switches the background between a selector
 * drawable and a plain color.
 */
package com.mirivio.android.views.list;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mirivio.android.tw.R;

public class CollectionListItemView extends LinearLayout{
	private TextView textView;
	private CheckBox checkBox;

	public CollectionListItemView(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);	
	}

	public CollectionListItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CollectionListItemView(Context context) {
		super(context);
	}

	/**
	 * Capture which backgrounds is appropriate based on whether the item is allowed to be
	 * selected or not
	 */
	public void setSelectable(boolean selectable){
		// Selectable rows get the selector drawable resource. Other rows get a flat color read
		// from the view pager indicator library's resources.
		if (selectable){
			setBackgroundResource(R.drawable.collection_list_item_background_selector);
		} else{ 
		    int color = getResources().getColor(com.viewpagerindicator.R.color.vpi__background_holo_light);
			setBackgroundColor(color);
		}
	}
	
	public void setText(String text){
		if(textView == null){
			textView = (TextView) findViewById(R.id.collection_title);
		}
		textView.setText(text);
	}
	
	public void setChecked(boolean checked){
		CheckBox checkBox = getCheckBox();
		checkBox.setChecked(checked);
	}

	public void setCheckBoxVisibility(int visibility){
		CheckBox checkBox = getCheckBox();
		checkBox.setVisibility(visibility);
	}
	
	private CheckBox getCheckBox(){
		if(checkBox == null){
			checkBox = (CheckBox) findViewById(R.id.add_to_collection_checkbox);
		}
		return checkBox;
	}
}
