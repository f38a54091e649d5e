/*
 * Handles the result of a sign-in screen on behalf of an activity, with subclasses choosing the
 * request codes they own and the follow-up action. onActivityResult accepts a result only when the
 * subclass claims the code, the result is RESULT_OK and the current user exists and is not
 * anonymous. Then it either restarts the app through the loading intent carrying the request code
 * and content id, when needsRedirect is set, or fetches the content in the background. In that
 * case it hands the content to the listener and, if it is not null, runs doSignInAction on another
 * background task. Exceptions thrown while handling are logged and shown as a general error toast.
 */
package com.mirivio.android.screens;

import android.app.Activity;
import android.content.Intent;

import com.garridex.readerlibrary.tasks.StatelessAsyncTask;
import com.garridex.readerlibrary.util.Log;
import com.mirivio.android.content.Content;
import com.mirivio.android.content.User;
import com.mirivio.android.helpers.NavigationHelper;
import com.mirivio.android.providers.UserProvider;
import com.mirivio.android.providers.content.SaxLiveContentProvider;
import com.mirivio.android.tasks.ErrorCatchingAsyncTask;
import com.mirivio.android.ui.UIHelper;

public abstract class SignInAbstractDelegate {
	protected Activity activity;
	/**
	 * Called from inside a background task, and only with content that is not null.
	 */
	protected abstract void doSignInAction(int requestCode, String contentId, Content content);
	
	protected abstract boolean handlesRequestCode(int requestCode);

	public interface SignInActionListener {
		void onGotContent(int requestCode, String contentId, Content content);
	}
	
	/**
	 * When true, the content is fetched by the restarted activity instead of here.
	 */
	private boolean needsRedirect;
	private SaxLiveContentProvider contentProvider;
	private SignInActionListener listener;

	
	public SignInAbstractDelegate(SignInActionListener listenerSource, Activity activity, boolean needsRedirect){
		contentProvider = SaxLiveContentProvider.getInstance();
		listener = listenerSource;
		this.activity = activity;
		this.needsRedirect = needsRedirect;
	}
	
	/**
	 * Handle sign in result, return true if it has been handled
	 */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		boolean handled = false;
		try {
			User user = UserProvider.getInstance().getUser();
			// handlesRequestCode is checked first, so codes owned by other delegates are rejected
			// before the result code or the user is looked at.
			boolean loggedIn = handlesRequestCode(requestCode) &&
				resultCode == Activity.RESULT_OK && 
				user != null &&
				!user.isAnonymous();

			if (loggedIn) {
				final String contentId = data.getStringExtra("ContentID");
				if (needsRedirect) {
					//we cannot get the content here, just restart this activity and get the content there.
					Intent intent = NavigationHelper.INSTANCE.createAppLoadingIntent(activity);

					// The request code and content id ride along so the restarted activity can
					// repeat this step and fetch the content there.
					intent.putExtra(KoboActivity.REQUEST_CODE_INTENT_PARAM, requestCode);
					intent.putExtra("ContentID", contentId);

					activity.startActivity(intent);
					activity.finish();
				} else {
					//fetch the content, preferring the remote copy over the local one
					new ErrorCatchingAsyncTask<Void, Void, Content>() {
						@Override
						protected Content doTask(Void... params) {
							// Both copies are fetched and the remote one wins; the local copy is
							// returned only when the remote fetch gives null, and null comes back
							// if both are null.
							Content localContent = contentProvider.getLocalContent(contentId);
							Content remoteContent = contentProvider.getRemoteContent(contentId);
							if (remoteContent == null) {
								remoteContent = localContent;
							}
							return remoteContent;
						}
						@Override
						protected void onPostExecute(final Content result) {
							super.onPostExecute(result);
							// The listener hears about every outcome, including null, so it can
							// report a failed lookup; the follow-up action runs only for real
							// content.
							listener.onGotContent(requestCode, contentId, result);
							if (result != null) {
								StatelessAsyncTask doSignInActionAsyncTask = new StatelessAsyncTask() {
									@Override
									protected void doTask() { doSignInAction(requestCode, contentId, result); }
								};
								doSignInActionAsyncTask.submit();
							}
						}
					}.submit();
				}
				// Handled is reported as soon as the work is started, before the background tasks
				// finish.
				handled = true;
			}
		} catch (Exception e) {
			// If an exception is thrown before handled is set, false is returned after the toast.
			Log.e(getClass().getName(), "Error handling activity result", e);
			UIHelper.INSTANCE.showGeneralErrorMessageToast();
		}	

		return handled;
	}

}
