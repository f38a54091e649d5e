/*
 * Shows a preference row whose multiline_text view holds text read once, at construction, from the
 * mlp_text XML attribute.
 */
package com.mirivio.android.preferences;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mirivio.android.tw.R;

public class MultilinePreference extends Preference {
	private String text;
	
	public MultilinePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		setLayoutResource(R.layout.multiline_preference);
		TypedArray theArray = context.obtainStyledAttributes(
				attrs,
				com.mirivio.android.tw.R.styleable.MultilinePreference
		);
		// It is null when the attribute is not given in XML.
		text = theArray.getString(R.styleable.MultilinePreference_mlp_text);
		// The TypedArray must not be used after recycle, so the text has to be read before this
		// call.
		theArray.recycle();
	}

	@Override
	protected View onCreateView (ViewGroup parent) {
		View result = super.onCreateView(parent);
		TextView textView = (TextView)result.findViewById(R.id.multiline_text);
		// A null text, from an absent attribute, leaves the TextView empty.
		textView.setText(text);
		return result;
	}
}
