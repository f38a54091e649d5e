/*
 * Builds a "report a problem" email for the content currently open in a reader screen, optionally
 * with a screenshot of that screen attached. takeScreenshotAndLaunch grabs the window's pixels,
 * saves them to a temporary file in a background task, and then starts the email activity with the
 * intent from createReportProblemIntent. That intent takes its subject from the content and user
 * ids and its body from getReportProblemBody, which reads the locale, device, screen, position and
 * font settings. cleanTempFiles removes the directory the screenshots are written to.
 */
package com.mirivio.android.util;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.util.DisplayMetrics;
import android.view.View;

import com.garridex.readerlibrary.tasks.StatelessAsyncTask;
import com.mirivio.android.Application;
import com.mirivio.android.analytics.AnalyticsHelper;
import com.mirivio.android.content.Content;
import com.mirivio.android.content.ContentType;
import com.mirivio.android.content.Magazine;
import com.mirivio.android.content.Volume;
import com.mirivio.android.content.library.item.LibraryItem;
import com.mirivio.android.factories.DeviceFactory;
import com.mirivio.android.providers.UserProvider;
import com.mirivio.android.providers.settings.SettingsHelper;
import com.mirivio.android.providers.settings.SettingsProvider;
import com.mirivio.android.reading.FontFamily;
import com.mirivio.android.reading.common.AbstractContentViewer;
import com.mirivio.android.reading.epub3.EPub3Viewer;
import com.mirivio.android.reading.zave.ZAveViewer;
import com.mirivio.android.tw.R;

import java.io.File;

public class ReportProblemHelper {

    /**
     * The screenshot may be null, and then the intent carries only the subject and body. Example
     * subject: content id "123" and user id "u9" give "123_u9 Content display issue - Android".
     */
    public static Intent createReportProblemIntent(final AbstractContentViewer viewer, File sceenshot) {
        Uri uri = Uri.parse("mailto:content-display@reader.example");
        LibraryItem<Content> item = viewer.getDataManager().getLibraryItem();
        Content content = item.getContent();

        String subject = content.getId() + "_" + UserProvider.getInstance().getUserIdIfAvailable()+" Content display issue - Android";

        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setType("text/plain");
        intent.setData(uri);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, getReportProblemBody(viewer, item));
        if(sceenshot != null) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The authority string must match a FileProvider declared for the app, or
            // getUriForFile throws IllegalArgumentException.
            Uri uriForFile = FileProvider.getUriForFile(viewer.getApplicationContext(), "com.mirivio.android.tw.FileProvider", sceenshot);
            intent.putExtra(Intent.EXTRA_STREAM, uriForFile);
            // FLAG_GRANT_READ_URI_PERMISSION covers URIs in the intent's ClipData, so the URI is
            // also placed there to give the receiving mail app read access to the file.
            intent.setClipData(new ClipData(new ClipDescription("", new String[] {"text/uri-list"}), new ClipData.Item(uriForFile)));
        }
        return intent;
    }

    /**
     * Does nothing if the window, its decor view or its root view is missing, so no email is
     * launched in those cases.
     */
    public static void takeScreenshotAndLaunch(final AbstractContentViewer viewer){
        if (viewer.getWindow() != null && viewer.getWindow().getDecorView() != null) {
            final View view =  viewer.getWindow().getDecorView().getRootView();
            if(view != null){
                view.setDrawingCacheEnabled(true);
                final Bitmap cache = view.getDrawingCache();
                // The cache is copied before the drawing cache is turned off, because disabling it
                // releases the cached bitmap. The copy stays null when no cache could be drawn.
                final Bitmap bitmap = cache != null ? cache.copy(cache.getConfig(), false) : null;
                view.setDrawingCacheEnabled(false);
                new StatelessAsyncTask() {
                    // Set by doTask and read by onPostExecute. It stays null when there is no
                    // bitmap or no external files directory, and the email is then sent without an
                    // attachment.
                    private File file;

                    @Override
                    protected void doTask() {
                        if(bitmap != null){
                            File dirFile = viewer.getExternalFilesDir(".kobotemp");
                            if (dirFile != null) {
                                String dir = dirFile.getAbsolutePath();
                                file = FileUtil.INSTANCE.saveTempBitmap(dir, "kobo-screenshot-", bitmap);
                            }
                        }
                    }

                    @Override
                    protected void onPostExecute() {
                        super.onPostExecute();
                        // Launches even when saving failed, so the user can still send the text
                        // report.
                        viewer.startActivity(ReportProblemHelper.createReportProblemIntent(viewer, file));
                    }
                }.submit();
            }
        }
    }

    /**
     * The two blank lines ahead of the separator leave room at the top of the email for the user's
     * own description. The diagnostic block is then framed by the separator lines.
     */
    private static String getReportProblemBody(final AbstractContentViewer viewer, LibraryItem<Content> item) {
        Content content = item.getContent();
        StringBuilder sb = new StringBuilder();

        sb.append("\n");
        sb.append("\n");
        sb.append("===============\n");

        sb.append(viewer.getString(R.string.feedback_email_device_locale_text, viewer.getResources().getConfiguration().locale));
        sb.append(viewer.getString(R.string.report_problem_account, UserProvider.getInstance().getUserIdIfAvailable()));
        sb.append(viewer.getString(R.string.report_problem_volume, content.getId()));

        sb.append(viewer.getString(R.string.report_problem_version, Application.APPLICATION_VERSION));
        sb.append(viewer.getString(R.string.report_problem_platform));
        sb.append(viewer.getString(R.string.report_problem_device, android.os.Build.MODEL));

        DisplayMetrics metrics = viewer.getResources().getDisplayMetrics();
        sb.append(viewer.getString(R.string.report_problem_screen_resolution, metrics.widthPixels, metrics.heightPixels));

        // Volumes report EPUB position details. A chapter name is added only for an EPub3Viewer.
        // Content of any other type skips to the publisher and font lines.
        if (content.getType() == ContentType.Volume) {
            sb.append(viewer.getString(R.string.report_problem_content_type, "epub"));
            sb.append(viewer.getString(R.string.report_problem_title, content.getTitle()));
            sb.append(viewer.getString(R.string.report_problem_isbn, ((Volume)content).getISBN()));

            if(viewer instanceof EPub3Viewer)
                sb.append(viewer.getString(R.string.report_problem_chapter_name, ((EPub3Viewer)viewer).getCurrentChapterName()));

            sb.append(viewer.getString(R.string.report_problem_location_file, AnalyticsHelper.getCurrentFile(item)));
            sb.append(viewer.getString(R.string.report_problem_location_span, AnalyticsHelper.getCurrentSpan(item)));
        } else if (content.getType() == ContentType.Magazine) {
            Magazine mag = (Magazine)content;
            // Magazine content assumes the viewer is a ZAveViewer; any other viewer would throw
            // ClassCastException here.
            ZAveViewer zv = (ZAveViewer) viewer;

            sb.append(viewer.getString(R.string.report_problem_content_type, "magazine"));
            sb.append(viewer.getString(R.string.report_problem_publication_name, mag.getPublicationName()));
            sb.append(viewer.getString(R.string.report_problem_publication_date, mag.getTitle()));
            sb.append(viewer.getString(R.string.report_problem_publication_id, mag.getPublicationID()));
            sb.append(viewer.getString(R.string.report_problem_article_index, zv.getChapterNumber()));
            sb.append(viewer.getString(R.string.report_problem_page_index, zv.getPageNumber()));
            sb.append(viewer.getString(R.string.report_problem_spread_index, zv.getSpreadIndex()));
        }

        sb.append(viewer.getString(R.string.report_problem_publisher, content.getPublisher()));
        sb.append(viewer.getString(R.string.report_problem_kobo_styling, SettingsProvider.BooleanPrefs.SETTINGS_USE_KOBO_STYLE.get().booleanValue()? "On":"Off"));

        FontCategory category = viewer.getFontCategory();
        FontFamily font = SettingsHelper.getInstance().getFontFamily(category);

        // Any Japanese language code is reduced to "ja" before asking the font for its display
        // name. Other languages pass through unchanged.
        String localeString = LangUtil.isJapanese(content.getLanguage()) ? "ja" : content.getLanguage();
        sb.append(viewer.getString(R.string.report_problem_font_style, font.getDisplayString(localeString)));

        int currentFontIndex = DeviceFactory.INSTANCE.getFontSizeIndex(category, SettingsHelper.getInstance().getFontSize(category));
        int maxFontIndex = DeviceFactory.INSTANCE.fontSizeMaxValue(category);

        // The size is reported as a share of the largest index, truncated. For example, index 3 of
        // max 6 gives 3.0/6*100 = 50. A max of 0 makes the double division Infinity or NaN, which
        // the int cast turns into Integer.MAX_VALUE or 0.
        int currentFontSizePercentage = (int)((double)currentFontIndex/maxFontIndex*100);
        sb.append(viewer.getString(R.string.report_problem_font_size, currentFontSizePercentage));

        sb.append("===============\n");
        sb.append("\n");

        return sb.toString();
    }

    public static void cleanTempFiles(){
        // Deletes the whole directory used for saved screenshots, not just a single file.
        File reportProblemTempFile = Application.getContext().getExternalFilesDir(".kobotemp");
        if(reportProblemTempFile != null && reportProblemTempFile.exists())
            FileUtil.INSTANCE.deleteDir(reportProblemTempFile);
    }
}
