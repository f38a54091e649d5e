/*
 * Bundles the resource ids for a login prompt's message, call-to-action text, icon drawable and
 * color, with a single constant defined.
 */
package com.mirivio.android.koboflow;

import com.mirivio.android.tw.R;

public enum LoginPromptType
{
	FACEBOOK ( R.string.facebook_prompt_message, R.string.facebook_prompt_cta, R.drawable.fb_tile_icon, R.color.fb_blue );
	
	private int message;
	private int callToAction;
	private int icon;
	private int color;
	
	private LoginPromptType ( int message, int callToAction, int icon, int color )
	{
		this.message = message;
		this.callToAction = callToAction;
		this.icon = icon;
		this.color = color;
	}
	
	public int getMessage ()
	{
		return this.message;
	}
	
	public int getCallToAction ()
	{
		return this.callToAction;
	}
	
	public int getIcon ()
	{
		return this.icon;
	}
	
	public int getColorResource ()
	{
		return this.color;
	}
}
