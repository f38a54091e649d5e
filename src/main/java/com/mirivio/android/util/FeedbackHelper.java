/*
 * Builds email intents for user feedback and for sending error logs, and passes each to the caller
 * through IntentReadyListener once its body is ready. Both intents share the body from
 * getFeedbackEmailContent. That body holds the app and OS versions, device model, locale, the
 * user's email if known, and the tests the user is enrolled in with their variables. Delivery is
 * by callback, which in the shown code runs synchronously before getFeedbackEmailContent returns.
 */
package com.mirivio.android.util;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;

import com.garridex.readerlibrary.analytics.AnalyticsProvider;
import com.garridex.readerlibrary.analytics.TestConfiguration;
import com.mirivio.android.Application;
import com.mirivio.android.content.User;
import com.mirivio.android.providers.UserProvider;
import com.mirivio.android.taplytics.TaplyticsHelper;
import com.mirivio.android.tw.R;
import com.mirivio.android.usertesting.AnalyticsEventFactory;

import java.io.File;
import java.util.Locale;
import java.util.Map;

public class FeedbackHelper {
  public static FeedbackHelper INSTANCE = new FeedbackHelper();

  private FeedbackHelper() {
  }

  /**
   * The recipient goes in a mailto: URI, and the BCC extra is added only when bcc is non-empty.
   * The intent is handed over only inside the content callback, so callers must wait for
   * onIntentReady.
   */
  public void createFeedbackEmailIntent(final Context context, final String to, final String bcc, final IntentReadyListener listener) {
    final Intent intent = new Intent(Intent.ACTION_SENDTO);
    intent.setType("text/plain");
    final Uri uri = Uri.parse("mailto:" + to);
    intent.setData(uri);
    if (!TextUtils.isEmpty(bcc)) {
      intent.putExtra(Intent.EXTRA_BCC, new String[]{bcc});
    }
    intent.putExtra(Intent.EXTRA_SUBJECT, StringUtil.INSTANCE.getStringWithAppName(R.string.feedback_email_subject));
    getFeedbackEmailContent(context, new TaplyticsHelper.StringReadyListener() {
      @Override
      public void onStringReady(final String feedbackEmailContent) {
        intent.putExtra(Intent.EXTRA_TEXT, feedbackEmailContent);
        listener.onIntentReady(intent);
      }
    });
  }

  private void getFeedbackEmailContent(final Context context, TaplyticsHelper.StringReadyListener listener) {
    final StringBuilder sb = new StringBuilder();

    // Two leading blank lines leave space for the user's message above the separator and device
    // details.
    sb.append("\n");
    sb.append("\n");
    sb.append("===============\n");
    sb.append(String.format(context.getString(R.string.feedback_email_build_version_text), Application.APPLICATION_VERSION));
    sb.append(String.format(context.getString(R.string.feedback_email_os_version_text), Build.VERSION.RELEASE));
    sb.append(String.format(context.getString(R.string.feedback_email_device_model_text), Helper.getDeviceName()));
    sb.append(String.format(context.getString(R.string.feedback_email_device_locale_text), Locale.getDefault()));

    final User user = UserProvider.getInstance().getUser();
    if (user != null && !TextUtils.isEmpty(user.getEmailAddress())) {
      sb.append(String.format(context.getString(R.string.feedback_email_user_name), user.getEmailAddress()));
    }

    final AnalyticsEventFactory factory = AnalyticsEventFactory.getInstance();
    final AnalyticsProvider provider = factory.getAnalyticsProvider();
    // Only tests whose id is a key in the user's current test groups are listed; the map's values
    // are not read.
    final Map<String, Integer> map = factory.getCurrentTestGroups();

    for (final TestConfiguration config : provider.getTestConfigurations()) {
      if (map.containsKey(config.getId())) {
        sb.append(context.getString(R.string.feedback_email_test, config.getId()));
        for (Map.Entry<String, String> entry : config.getVariables().entrySet()) {
          sb.append(context.getString(R.string.feedback_email_variable, entry.getKey(), entry.getValue()));
        }
      }
    }
    listener.onStringReady(sb.toString());
  }

  /**
   * Shares logFile through a FileProvider content URI, whose authority must match a provider
   * declared by the app, and wraps the intent in a chooser.
   */
  public void createErrorLogsEmailIntent(final Context context, File logFile, final IntentReadyListener listener) {
    final Intent intent = new Intent(Intent.ACTION_SEND);
    intent.setType("vnd.android.cursor.dir/email");
    intent.putExtra(Intent.EXTRA_EMAIL, new String[]{context.getString(R.string.feedback_email)});
    intent.putExtra(Intent.EXTRA_SUBJECT, StringUtil.INSTANCE.getStringWithAppName(R.string.error_logs_email_subject));
    final StringBuilder sb = new StringBuilder();
    sb.append(context.getString(R.string.error_logs_email_body));
    // The read-grant flag applies to URIs in the intent's ClipData, which lets the chosen mail app
    // open the attached log.
    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    Uri fileUri = FileProvider.getUriForFile(context.getApplicationContext(), "com.mirivio.android.tw.FileProvider", logFile);
    intent.putExtra(Intent.EXTRA_STREAM, fileUri);
    intent.setClipData(
        new ClipData(new ClipDescription("", new String[]{ClipDescription.MIMETYPE_TEXT_URILIST}),
            new ClipData.Item(fileUri)));

    getFeedbackEmailContent(context, new TaplyticsHelper.StringReadyListener() {
      @Override
      public void onStringReady(final String feedbackEmailContent) {
        // The error-log text comes first, followed by the shared device and test details.
        sb.append(feedbackEmailContent);
        intent.putExtra(Intent.EXTRA_TEXT, sb.toString());

        listener.onIntentReady(Intent.createChooser(intent, context.getString(R.string.error_logs_email_chooser_text)));
      }
    });
  }

  /**
   * Receives the finished intent, ready to be started.
   */
  public interface IntentReadyListener {
    void onIntentReady(Intent intent);
  }
}
