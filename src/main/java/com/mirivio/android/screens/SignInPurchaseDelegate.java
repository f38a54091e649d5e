/*
 * Handles sign-in results for purchasing and downloading content, owning request codes 214, 219
 * and 224. Once the base class has fetched the content, codes 219 and 224 add it to the library
 * with downloading enabled, passing 2 or 3 to the context builder. Code 214 starts a purchase if
 * the content is purchasable and otherwise tells the listener it was already bought. The nested
 * adapter is a default listener that logs and toasts when no content was found and shows an error
 * dialog for an earlier purchase.
 */
package com.mirivio.android.screens;

import android.app.Activity;
import android.os.Handler;

import com.garridex.readerlibrary.util.Log;
import com.mirivio.android.content.Content;
import com.mirivio.android.dialog.DialogFactory;
import com.mirivio.android.helpers.adder.AddContentContextBuilder;
import com.mirivio.android.helpers.adder.AddContentToLibraryContext;
import com.mirivio.android.helpers.adder.BookAdder;
import com.mirivio.android.purchase.PurchaseHelper;
import com.mirivio.android.tw.R;
import com.mirivio.android.ui.UIHelper;

public class SignInPurchaseDelegate extends SignInAbstractDelegate {
	/**
	 * Used by the adapter's error log.
	 */
	private static final String TAG = SignInPurchaseDelegate.class.getSimpleName();

	/**
	 * Passed to startPurchase for the purchase flow.
	 */
	private Handler handler;	
	/**
	 * Same object given to the base class, kept here under its narrower type to reach
	 * onAlreadyPurchased.
	 */
	private SignInPurchaseDelegateListener listener;

	
	@Override
	public boolean handlesRequestCode(int requestCode) {
		// The base class accepts a sign-in result only for these three codes.
		return requestCode == 214 ||
			requestCode == 224 ||
			requestCode == 219;
	}
	
	public SignInPurchaseDelegate(Activity activity, Handler handler, 
			SignInPurchaseDelegateListener signInPurchaseDelegateListener, boolean needsRedirect){
		super(signInPurchaseDelegateListener, activity, needsRedirect);
		this.handler = handler;
		this.listener = signInPurchaseDelegateListener;
	}
	
	public static class SignInPurchaseDelegateAdapter implements SignInPurchaseDelegateListener {

		private Activity activity;
		
		public SignInPurchaseDelegateAdapter(Activity activity) {
			this.activity = activity;
		}
		
		@Override
		public void onGotContent(int requestCode, String contentId, Content content) {
			// Content that is not null needs nothing here, because doSignInAction takes over.
			if(content != null) return;

			String msg;
			// 214 is reported as a purchase and 224 as a download; any other code, which in
			// practice is 219, is reported as a preview download.
			if(requestCode == 214){
				msg = "can't get purchase book. volume is null for id: "+contentId;
			}else if(requestCode == 224){
				msg = "can't get download book. volume is null for id: "+contentId;
			}else{
				msg = "can't get download book preview. volume is null for id: "+contentId;
			}
			Log.e(TAG, msg);
			UIHelper.INSTANCE.showGeneralErrorMessageToast();
		}

		@Override
		public void onAlreadyPurchased(String volumeID) {
			// Shown when the content is not purchasable after sign-in.
			DialogFactory.getErrorDialog(activity, activity.getString(R.string.you_have_already_bought_this_book)).show(activity);			
		}
		
	}
	
	public static interface SignInPurchaseDelegateListener extends SignInActionListener{
		public void onAlreadyPurchased(String volumeID);
	}


	@Override
	protected void doSignInAction(int requestCode, String contentId, final Content cachedContent) {
		// Codes not listed do nothing.
		switch(requestCode){
		case 219:
			if(cachedContent != null) {
				// The preview code passes 2 to the builder, while the download code below passes
				// 3.
				AddContentToLibraryContext ctx =  new AddContentContextBuilder(activity, cachedContent, 2).
						shouldDownload(true).build();
				BookAdder.INSTANCE.addBookOrShowErrorDialog(ctx);
			}
			break;
		case 224:
			if(cachedContent != null) {
				AddContentToLibraryContext ctx =  new AddContentContextBuilder(activity, cachedContent, 3).
						shouldDownload(true).build();
				BookAdder.INSTANCE.addBookOrShowErrorDialog(ctx);
			}
			break;
		case 214:
			// When purchase is not possible, the listener is called from inside the background
			// task with the content id.
			if(PurchaseHelper.INSTANCE.isPurchasable(cachedContent)){
				PurchaseHelper.INSTANCE.startPurchase(activity, cachedContent, handler);
			}else{
				listener.onAlreadyPurchased(contentId);
			}
			break;
		}
		
	}

}
