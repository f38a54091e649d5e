package com.mirivio.android.start;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The program's start in its host, Robolectric: the real Application from the manifest, then the launcher
 * activity (or the intent given in -Dintent), each activity that the app starts followed, each screen printed
 * (activity and texts) and saved as a PNG under target/start/. -Dsteps then takes steps, separated by ';':
 * tap:ID (a view id name), tap:"Text", type:ID=text, menu:ID, back, wait, url:ADDRESS (the web view on
 * screen goes to ADDRESS), allow (the user allows the
 * permissions that the app asked for last), select:START_NODE,START_OFFSET,END_NODE,END_OFFSET,TEXT (the user's text
 * selection in the reader's web view, handed to it as its renderer would). Each is followed by a print and a PNG.
 * -Dintent: component=CLASS, action=ACTION, data=URI, extra.NAME=VALUE (string), separated by ';'.
 * -Dstorage=DIR copies the files of DIR to the device's shared storage first, as a user would.
 * It only does what the Android system does for an app: it launches, delivers taps, keys and menu choices.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {Start.ScriptedWebView.class, Start.WindowManager.class, Start.MediaScanner.class})
public class Start {

    private static final int MAX_FOLLOWED = 8;
    private final File out = new File(System.getProperty("buildDir", "target"), "start");
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final List<Integer> requestCodes = new ArrayList<>();
    /** For each activity of the stack, the one that started it; and results kept for their callers. */
    private final List<Activity> callers = new ArrayList<>();
    private final List<Object[]> results = new ArrayList<>();
    private final List<ActivityController<? extends Activity>> uncreated = new ArrayList<>();
    private int nextRequestCode = -1;
    private int shot;
    private android.widget.Toast shownToast;

    @Test
    public void start() throws Exception {
        out.mkdirs();
        // A device has room on its disk: 4 GB, half of it free.
        org.robolectric.shadows.ShadowStatFs.registerStats("/", 1 << 20, 1 << 19, 1 << 19);
        // A device's decoder knows how long each audio file that the app plays lasts: here the host reads it from
        // the file (the formats javax.sound reads: WAV, AU, AIFF); a source it can't read fails as on a device.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            try {
                javax.sound.sampled.AudioFileFormat audio = javax.sound.sampled.AudioSystem.getAudioFileFormat(
                        new File((String) org.robolectric.util.ReflectionHelpers.getField(source, "dataSource")));
                return new ShadowMediaPlayer.MediaInfo((int) (audio.getFrameLength() * 1000L / audio.getFormat().getFrameRate()), 0);
            } catch (Exception e) {
                return null;
            }
        });
        String storage = System.getProperty("storage", "");
        if (!storage.isEmpty()) {
            org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
            android.os.Environment.getExternalStorageDirectory().mkdirs();
            for (File file : new File(storage).listFiles()) {
                java.nio.file.Files.copy(file.toPath(), new File(android.os.Environment.getExternalStorageDirectory(), file.getName()).toPath());
            }
        }
        // Android grants the manifest's normal (install-time) permissions when it installs the app; the others
        // wait for the user (allow).
        List<String> normal = java.util.Arrays.asList("android.permission.INTERNET", "android.permission.ACCESS_NETWORK_STATE", "android.permission.WAKE_LOCK");
        for (String permission : RuntimeEnvironment.getApplication().getPackageManager().getPackageInfo(
                RuntimeEnvironment.getApplication().getPackageName(), android.content.pm.PackageManager.GET_PERMISSIONS).requestedPermissions) {
            if (normal.contains(permission)) {
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
            }
        }
        // Android's own handler of https addresses (its okhttp), which the host's JDK doesn't use by itself.
        java.net.URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? new com.android.okhttp.HttpsHandler() : null);
        Intent intent = intent(System.getProperty("intent", ""));
        launch(intent);
        String steps = System.getProperty("steps", "");
        for (String step : steps.split(";")) {
            if (stack.isEmpty()) {
                System.out.println("START: the app has closed; the steps left are not taken");
                break;
            }
            if (!step.trim().isEmpty()) {
                step(step.trim());
            }
        }
    }

    private Intent intent(String spec) throws Exception {
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        if (spec.isEmpty()) {
            Intent launcher = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(pkg);
            if (launcher == null) {
                throw new IllegalStateException("the manifest names no launcher activity");
            }
            return launcher;
        }
        Intent intent = new Intent();
        for (String part : spec.split(";")) {
            int eq = part.indexOf('=');
            String key = part.substring(0, eq).trim();
            String value = part.substring(eq + 1).trim();
            if (key.equals("component")) {
                intent.setComponent(new ComponentName(pkg, value));
            } else if (key.equals("action")) {
                intent.setAction(value);
            } else if (key.equals("data")) {
                intent.setData(Uri.parse(value));
            } else if (key.startsWith("extra.")) {
                intent.putExtra(key.substring(6), value);
            }
        }
        if (intent.getComponent() == null) {
            intent.setPackage(pkg);
            android.content.pm.ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
            if (info == null) {
                throw new IllegalStateException("no activity of the manifest takes " + intent);
            }
            intent.setComponent(new ComponentName(pkg, info.activityInfo.name));
        }
        return intent;
    }

    @SuppressWarnings("unchecked")
    private void launch(Intent intent) throws Exception {
        // The intent's caller: the activity on top.
        Activity caller = stack.isEmpty() ? null : top();
        for (int i = 0; i < MAX_FOLLOWED && intent != null; i++) {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
            if (nextRequestCode >= 0) {
                // Started for a result: Android tells the activity the package that asked (getCallingPackage).
                shadowOf(controller.get()).setCallingPackage(RuntimeEnvironment.getApplication().getPackageName());
            }
            // Activities started before this one and still waiting (e.g. a task stack's) lie below it, as on
            // Android, and are created as they come back on top.
            int base = stack.size();
            for (Intent below; (below = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                org.robolectric.shadows.ShadowActivity.IntentForResult forResult = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivityForResult();
                if (resolve(below) != null) {
                    ActivityController<? extends Activity> lower = Robolectric.buildActivity(
                            (Class<? extends Activity>) Class.forName(below.getComponent().getClassName()), below);
                    int requestCode = forResult == null ? -1 : forResult.requestCode;
                    if (requestCode >= 0) {
                        shadowOf(lower.get()).setCallingPackage(RuntimeEnvironment.getApplication().getPackageName());
                    }
                    stack.add(base, lower);
                    requestCodes.add(base, requestCode);
                    callers.add(base, caller);
                    uncreated.add(lower);
                }
            }
            controller.setup();
            stack.add(controller);
            requestCodes.add(nextRequestCode);
            callers.add(caller);
            settle();
            show("start " + cls.getSimpleName());
            intent = next();
            caller = controller.get();
        }
    }

    private Intent next() {
        Activity top = top();
        org.robolectric.shadows.ShadowActivity.IntentForResult forResult = shadowOf(top).getNextStartedActivityForResult();
        nextRequestCode = forResult == null ? -1 : forResult.requestCode;
        Intent next = shadowOf(top).getNextStartedActivity();
        if (next == null) {
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        next = resolve(next);
        if (next != null) {
            while (!stack.isEmpty() && top().isFinishing()) {
                requestCodes.remove(requestCodes.size() - 1);
                callers.remove(callers.size() - 1);
                stack.remove(stack.size() - 1).pause().stop().destroy();
            }
        }
        return next;
    }

    private Intent resolve(Intent next) {
        if (next != null && next.getComponent() == null) {
            android.content.pm.ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(next, 0);
            if (info == null) {
                System.out.println("START: the app asked for " + next + (next.getExtras() == null ? "" : " " + extras(next.getExtras())) + ", which no activity here takes");
                return null;
            }
            next.setComponent(new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
        }
        return next;
    }

    private void step(String step) throws Exception {
        Activity top = top();
        if (step.equals("back")) {
            top.onBackPressed();
        } else if (step.equals("allow")) {
            org.robolectric.shadows.ShadowActivity.PermissionsRequest request = shadowOf(top).getLastRequestedPermission();
            if (request == null) {
                throw new IllegalStateException("the app asked for no permission");
            }
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
            int[] granted = new int[request.requestedPermissions.length];
            top.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        } else if (step.equals("wait")) {
            Thread.sleep(1000);
        } else if (step.startsWith("tap:")) {
            View view = find(step.substring(4));
            View row = view;
            while (row.getParent() instanceof View && !(row.getParent() instanceof android.widget.AdapterView)) {
                row = (View) row.getParent();
            }
            if (!view.isClickable() && row.getParent() instanceof android.widget.AdapterView) {
                // A row of a list: the list takes the tap.
                android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) row.getParent();
                int position = list.getPositionForView(row);
                list.performItemClick(row, position, list.getItemIdAtPosition(position));
            } else {
                view.performClick();
            }
        } else if (step.startsWith("type:")) {
            int eq = step.indexOf('=');
            EditText field = (EditText) find(step.substring(5, eq));
            field.requestFocus();
            field.setText(step.substring(eq + 1));
            // The cursor stands after the typed text, as it does after typing.
            field.setSelection(field.length());
            // Then the keyboard's action key, pressed once: a device's keyboard hands the field the editor action that
            // it asks for (Search, Send, Go...), or the Enter key where it asks for none.
            int action = field.getImeOptions() & android.view.inputmethod.EditorInfo.IME_MASK_ACTION;
            if (action != android.view.inputmethod.EditorInfo.IME_ACTION_UNSPECIFIED && action != android.view.inputmethod.EditorInfo.IME_ACTION_NONE) {
                field.onEditorAction(action);
            } else {
                field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
                field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
            }
        } else if (step.startsWith("url:")) {
            // A page of the web view on screen goes to this address: the web view hands it to the app's client.
            android.webkit.WebView web = webView(window());
            shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, step.substring(4));
        } else if (step.startsWith("press:")) {
            // A long press: the view, or the nearest one around it that takes long presses.
            View view = find(step.substring(6));
            while (!view.isLongClickable() && view.getParent() instanceof View) {
                view = (View) view.getParent();
            }
            view.performLongClick();
        } else if (step.equals("loaded") || step.startsWith("loaded:")) {
            // The web view on screen has loaded its page (this host's web view loads none, so it never says so);
            // loaded:WIDTH,HEIGHT: the reader's web view has laid its document out at that size (CSS pixels) first;
            // loaded:ID: the web view ID on screen (e.g. a definition's) has loaded its page.
            android.webkit.WebView web = webView(top.getWindow().getDecorView());
            if (step.matches("loaded:[A-Za-z_]\\w*")) {
                web = (android.webkit.WebView) find(step.substring(7));
                // The text of the page it shows (a page given as data; its styles and scripts show nothing).
                ShadowWebView.LoadDataWithBaseURL page = shadowOf(web).getLastLoadDataWithBaseURL();
                System.out.println("  page: " + (page == null ? web.getUrl() : page.data.replaceAll("(?is)<(style|script)\\b.*?</\\1>", "")
                        .replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim()));
            } else if (step.startsWith("loaded:")) {
                String[] size = step.substring(7).split(",");
                ((com.garridex.android_epubviewer.webkit.WebView) web.getParent()).setDocumentSize(Integer.parseInt(size[0].trim()), Integer.parseInt(size[1].trim()));
            }
            shadowOf(web).getWebViewClient().onPageFinished(web, web.getUrl());
            if (shadowOf(web).getWebChromeClient() != null) {
                shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
            }
        } else if (step.startsWith("js:")) {
            // js:NAME.method(JSON values): the page's script calls that method of the web view's interface NAME.
            int dot = step.indexOf('.'), paren = step.indexOf('(');
            Object target = shadowOf(webView(top.getWindow().getDecorView())).getJavascriptInterface(step.substring(3, dot));
            org.json.JSONArray args = new org.json.JSONArray("[" + step.substring(paren + 1, step.lastIndexOf(')')) + "]");
            for (java.lang.reflect.Method method : target.getClass().getMethods()) {
                if (method.getName().equals(step.substring(dot + 1, paren)) && method.getParameterCount() == args.length()) {
                    Object[] values = new Object[args.length()];
                    for (int i = 0; i < values.length; i++) {
                        values[i] = method.getParameterTypes()[i] == String.class ? args.getString(i) : args.get(i);
                    }
                    method.setAccessible(true);
                    method.invoke(target, values);
                }
            }
        } else if (step.equals("focus")) {
            // The window on top gains focus, as a device gives it once no dialog covers it (this host never does).
            stack.get(stack.size() - 1).windowFocusChanged(true);
        } else if (step.equals("cancel")) {
            // The user touches outside the dialog on screen, which cancels it.
            org.robolectric.shadows.ShadowDialog.getLatestDialog().cancel();
        } else if (step.startsWith("key:")) {
            // key:NAME: the user presses and lets go of a key (KeyEvent.KEYCODE_NAME), e.g. key:DPAD_RIGHT.
            int code = KeyEvent.keyCodeFromString("KEYCODE_" + step.substring(4));
            top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
            top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        } else if (step.startsWith("row:")) {
            // row:N: the user scrolls the list on screen to its row N (from 0) and taps it.
            java.util.ArrayDeque<View> views = new java.util.ArrayDeque<>(java.util.Collections.singleton(window()));
            View view = views.peek();
            while (!(view instanceof android.widget.AdapterView) || !view.isShown()) {
                view = views.remove();
                for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
                    views.add(((ViewGroup) view).getChildAt(i));
                }
            }
            android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) view;
            int position = Integer.parseInt(step.substring(4));
            list.setSelection(position);
            list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
        } else if (step.startsWith("popup:")) {
            // The user picks the item ID of the popup menu that shows.
            android.widget.PopupMenu popup = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu();
            for (int i = 0; i < popup.getMenu().size(); i++) {
                System.out.println("  popup: " + popup.getMenu().getItem(i).getTitle() + (popup.getMenu().getItem(i).isVisible() ? "" : " (hidden)"));
            }
            // As a touch on its row does, the menu performs the item (its listener hears of it) and closes.
            popup.getMenu().performIdentifierAction(id(step.substring(6)), 0);
        } else if (step.startsWith("fmenu:")) {
            // A menu choice as the system delivers it: to the activity, then to its fragments.
            top.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(id(step.substring(6))));
        } else if (step.startsWith("query:")) {
            // query:ADDRESS: an app asks the content provider of ADDRESS for its rows, which are printed.
            try (android.database.Cursor rows = top.getContentResolver().query(Uri.parse(step.substring(6)), null, null, null, null)) {
                System.out.println("  rows: " + (rows == null ? "none" : android.database.DatabaseUtils.dumpCursorToString(rows)));
            }
        } else if (step.startsWith("broadcast:")) {
            // broadcast:ACTION: the system sends the broadcast ACTION.
            top.sendBroadcast(new Intent(step.substring(10)));
        } else if (step.startsWith("network:")) {
            // network:wifi|mobile|none: the device's network changes, and the system says so in a broadcast.
            String kind = step.substring(8);
            android.net.ConnectivityManager manager = (android.net.ConnectivityManager) top.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
            android.net.NetworkInfo.DetailedState on = android.net.NetworkInfo.DetailedState.CONNECTED, off = android.net.NetworkInfo.DetailedState.DISCONNECTED;
            android.net.NetworkInfo wifi = org.robolectric.shadows.ShadowNetworkInfo.newInstance(kind.equals("wifi") ? on : off, android.net.ConnectivityManager.TYPE_WIFI, 0, true,
                    kind.equals("wifi") ? android.net.NetworkInfo.State.CONNECTED : android.net.NetworkInfo.State.DISCONNECTED);
            shadowOf(manager).setNetworkInfo(android.net.ConnectivityManager.TYPE_WIFI, wifi);
            shadowOf(manager).setActiveNetworkInfo(kind.equals("none") ? null : kind.equals("wifi") ? wifi
                    : org.robolectric.shadows.ShadowNetworkInfo.newInstance(on, android.net.ConnectivityManager.TYPE_MOBILE, 0, true, android.net.NetworkInfo.State.CONNECTED));
            top.sendBroadcast(new Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION).putExtra(android.net.ConnectivityManager.EXTRA_NO_CONNECTIVITY, kind.equals("none")));
        } else if (step.equals("full")) {
            // The device's disk fills up: no block is free.
            org.robolectric.shadows.ShadowStatFs.registerStats("/", 1 << 20, 0, 0);
        } else if (step.startsWith("button:")) {
            // button:1|2|3: the positive, negative or neutral button of the dialog on screen is tapped.
            window().findViewById(android.R.id.button1 + Integer.parseInt(step.substring(7)) - 1).performClick();
        } else if (step.equals("notices")) {
            // The notifications the app shows are printed (title, text, progress).
            for (android.app.Notification notice : shadowOf((android.app.NotificationManager) top.getSystemService(android.content.Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
                System.out.println("  notice: " + notice.extras.get(android.app.Notification.EXTRA_TITLE) + " | " + notice.extras.get(android.app.Notification.EXTRA_TEXT)
                        + " | progress " + notice.extras.getInt(android.app.Notification.EXTRA_PROGRESS) + "/" + notice.extras.getInt(android.app.Notification.EXTRA_PROGRESS_MAX));
            }
        } else if (step.startsWith("touch:")) {
            // A finger on the view: the tap goes to the view, or to the nearest one around it that takes taps.
            View view = find(step.substring(6));
            while (!view.isClickable() && view.getParent() instanceof View) {
                view = (View) view.getParent();
            }
            view.performClick();
        } else if (step.startsWith("point:")) {
            // point:ID=F: a finger touches the view ID at F (0 to 1) of its width, halfway down, and lifts;
            // point:ID=F,G: at G (0 to 1) of its height.
            int eq = step.indexOf('=');
            View view = find(step.substring(6, eq));
            String[] at = (step.substring(eq + 1) + ",0.5").split(",");
            float x = view.getWidth() * Float.parseFloat(at[0]), y = view.getHeight() * Float.parseFloat(at[1]);
            view.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
            view.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
        } else if (step.startsWith("intent:")) {
            // intent:SPEC (as -Dintent, with ',' for ';'): the launcher or another app starts the app with this intent.
            launch(intent(step.substring(7).replace(',', ';')));
        } else if (step.startsWith("widget:")) {
            // widget:CLASS: the launcher places the app's widget provider CLASS and sends it the update broadcast;
            // the system runs the services that the app starts; the widget's texts are printed.
            android.appwidget.AppWidgetManager widgets = android.appwidget.AppWidgetManager.getInstance(top);
            ComponentName provider = new ComponentName(top.getPackageName(), step.substring(7));
            int id = 100 + shot;
            shadowOf(widgets).bindAppWidgetId(id, provider);
            // The launcher shows the initial layout that the provider's meta-data names.
            android.content.res.XmlResourceParser xml = top.getResources().getXml(top.getPackageManager()
                    .getReceiverInfo(provider, android.content.pm.PackageManager.GET_META_DATA).metaData.getInt("android.appwidget.provider"));
            while (xml.next() != org.xmlpull.v1.XmlPullParser.START_TAG) {
            }
            widgets.updateAppWidget(id, new android.widget.RemoteViews(top.getPackageName(),
                    xml.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "initialLayout", 0)));
            for (int round = 0; round < 2; round++) {
                // The services that the app started before run first, as they would have on a device.
                if (round == 1) {
                    // An explicit broadcast: the system makes the receiver of the manifest and hands it the intent.
                    ((android.content.BroadcastReceiver) Class.forName(provider.getClassName()).newInstance()).onReceive(top.getApplicationContext(),
                            new Intent(android.appwidget.AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(provider)
                            .putExtra(android.appwidget.AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id}));
                }
                settle();
                for (Intent service; (service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; settle()) {
                    Robolectric.buildService(Class.forName(service.getComponent().getClassName()).asSubclass(android.app.Service.class), service).create().startCommand(0, 1);
                }
            }
            // The launcher's host view shows the widget's last views (Robolectric's reapplies an update to a view outside
            // any host view, which drops a collection's remote adapter). A collection (a list or stack with a remote
            // adapter): the launcher binds its RemoteViewsService, whose factory is made (onCreate) as it is first bound;
            // Android has the factory load its data (onDataSetChanged; Robolectric's binding never does), then asks for
            // its rows.
            java.util.ArrayDeque<View> lists = new java.util.ArrayDeque<>();
            if (shadowOf(widgets).getViewFor(id) != null) {
                shadowOf(widgets).reconstructWidgetViewAsIfPhoneWasRotated(id);
                lists.add(shadowOf(widgets).getViewFor(id));
            }
            while (!lists.isEmpty()) {
                View view = lists.remove();
                for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
                    lists.add(((ViewGroup) view).getChildAt(i));
                }
                if (view instanceof android.widget.AdapterView && ((android.widget.AdapterView<?>) view).getAdapter() instanceof android.widget.RemoteViewsAdapter) {
                    Intent bind = ((android.widget.RemoteViewsAdapter) ((android.widget.AdapterView<?>) view).getAdapter()).getRemoteViewsServiceIntent();
                    com.android.internal.widget.IRemoteViewsFactory factory = com.android.internal.widget.IRemoteViewsFactory.Stub.asInterface(
                            Robolectric.buildService(Class.forName(bind.getComponent().getClassName()).asSubclass(android.widget.RemoteViewsService.class), bind)
                                    .create().get().onBind(bind));
                    factory.onDataSetChanged();
                    List<android.widget.RemoteViews> rows = new ArrayList<>();
                    for (int i = 0; i < factory.getCount(); i++) {
                        rows.add(factory.getViewAt(i));
                        // Each row with what a tap on it hands on (its fill-in intent, which Android adds to the collection's template).
                        View row = rows.get(i).apply(view.getContext(), (ViewGroup) view);
                        Object tap = row.getTag(com.android.internal.R.id.fillInIntent);
                        System.out.println("  widget " + id + " row " + i + ": " + shown(row)
                                + (tap == null ? "" : " tap: " + extras(((Intent) org.robolectric.util.ReflectionHelpers.getField(tap, "mFillIntent")).getExtras())));
                    }
                    // The launcher shows the rows in the collection view (its empty view then hides), and lets the service go.
                    factory.onDestroy(bind);
                    ((android.widget.AdapterView<android.widget.Adapter>) view).setAdapter(new android.widget.ArrayAdapter<android.widget.RemoteViews>(view.getContext(), 0, rows) {
                        @Override
                        public View getView(int position, View convertView, ViewGroup parent) {
                            return getItem(position).apply(parent.getContext(), parent);
                        }
                    });
                }
            }
            System.out.println("  widget " + id + ": " + (shadowOf(widgets).getViewFor(id) == null ? "[]" : shown(shadowOf(widgets).getViewFor(id))));
        } else if (step.startsWith("select:")) {
            // select:START_NODE,START_OFFSET,END_NODE,END_OFFSET,TEXT: the user selects text in the reader's web view on screen.
            // The renderer's part: the web view is handed the selection, with the caret rects (dips) of its two ends, here on one
            // line across the middle of the view, since this host lays out no text.
            String[] part = step.substring(7).split(",", 5);
            com.garridex.android_epubviewer.webkit.WebView web = (com.garridex.android_epubviewer.webkit.WebView) webView(top.getWindow().getDecorView()).getParent();
            float density = top.getResources().getDisplayMetrics().density;
            int width = (int) (web.getWidth() / density), middle = (int) (web.getHeight() / density / 2);
            web.select(Integer.parseInt(part[0]), Integer.parseInt(part[1]), Integer.parseInt(part[2]), Integer.parseInt(part[3]), part[4],
                    new android.graphics.Rect(width / 4, middle, width / 4, middle + 20), new android.graphics.Rect(width * 3 / 4, middle, width * 3 / 4, middle + 20));
        } else if (step.startsWith("swipe:")) {
            // swipe:ID=left|right: a finger lands on the view ID, slides quickly across most of its width to the left or
            // to the right, and lifts; the window on top takes the touch events, as from the screen.
            int eq = step.indexOf('=');
            View view = find(step.substring(6, eq));
            int[] at = new int[2];
            view.getLocationInWindow(at);
            boolean right = step.substring(eq + 1).equals("right");
            float from = at[0] + view.getWidth() * (right ? 0.1f : 0.9f), to = at[0] + view.getWidth() * (right ? 0.9f : 0.1f);
            float y = at[1] + view.getHeight() / 2f;
            android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
            long down = android.os.SystemClock.uptimeMillis();
            for (int i = 0; i <= 10; i++) {
                int action = i == 0 ? android.view.MotionEvent.ACTION_DOWN : i == 10 ? android.view.MotionEvent.ACTION_UP : android.view.MotionEvent.ACTION_MOVE;
                android.view.MotionEvent event = android.view.MotionEvent.obtain(down, down + i * 10, action, from + (to - from) * i / 10, y, 0);
                if (dialog != null && dialog.isShowing()) {
                    dialog.dispatchTouchEvent(event);
                } else {
                    top.dispatchTouchEvent(event);
                }
                event.recycle();
            }
        } else if (step.startsWith("menu:")) {
            MenuItem item = new RoboMenuItem(id(step.substring(5)));
            top.onOptionsItemSelected(item);
        } else {
            throw new IllegalArgumentException("unknown step " + step);
        }
        settle();
        while (!stack.isEmpty() && top().isFinishing()) {
            Activity finished = top();
            int requestCode = requestCodes.remove(requestCodes.size() - 1);
            Activity caller = callers.remove(callers.size() - 1);
            stack.remove(stack.size() - 1).pause().stop().destroy();
            if (requestCode >= 0) {
                // The system keeps the finished activity's result for the one that asked for it...
                results.add(new Object[] {caller, requestCode, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent()});
            }
            if (!stack.isEmpty()) {
                ActivityController<? extends Activity> below = stack.get(stack.size() - 1);
                // ... and hands it over as that one comes back on top.
                for (Object[] result : new ArrayList<>(results)) {
                    if (result[0] == below.get()) {
                        results.remove(result);
                        shadowOf(below.get()).callOnActivityResult((Integer) result[1], (Integer) result[2], (Intent) result[3]);
                    }
                }
                if (uncreated.remove(below)) {
                    below.setup();
                } else {
                    below.restart().resume();
                }
                settle();
            }
        }
        if (stack.isEmpty()) {
            // The last activity may have started another one as it finished.
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (started != null) {
                launch(started);
                return;
            }
            System.out.println("SCREEN after " + step + ": the app has closed");
            return;
        }
        show(step);
        Intent next = next();
        if (next != null) {
            launch(next);
        }
    }

    private static android.webkit.WebView webView(View view) {
        if (view instanceof android.webkit.WebView) {
            return (android.webkit.WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                android.webkit.WebView found = webView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** An intent's extras as text, an intent among them (a chooser's) with its own. */
    private static String extras(android.os.Bundle bundle) {
        StringBuilder text = new StringBuilder("{");
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            text.append(key).append('=').append(value instanceof Intent && ((Intent) value).getExtras() != null
                    ? value + " " + extras(((Intent) value).getExtras()) : value).append(", ");
        }
        return text.append('}').toString();
    }

    private int id(String name) {
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        int id = RuntimeEnvironment.getApplication().getResources().getIdentifier(name.replace("id/", ""), "id", pkg);
        if (id == 0) {
            throw new IllegalArgumentException("no id " + name);
        }
        return id;
    }

    private View find(String what) {
        View root = window();
        if (what.startsWith("\"")) {
            String text = what.replace("\"", "");
            View found = findText(root, text);
            if (found == null) {
                throw new IllegalArgumentException("no view shows " + what);
            }
            while (!found.isClickable() && found.getParent() instanceof View && !(found.getParent() instanceof android.widget.AdapterView)) {
                found = (View) found.getParent();
            }
            return found;
        }
        View found = root.findViewById(id(what));
        if (found == null) {
            throw new IllegalArgumentException("no view " + what + " on screen");
        }
        return found;
    }

    private static View findText(View view, String text) {
        if (view.getVisibility() != View.VISIBLE || !onScreen(view)) {
            return null;
        }
        CharSequence shown = text(view);
        if (shown != null && text.contentEquals(shown)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private Activity top() {
        return stack.get(stack.size() - 1).get();
    }

    private void settle() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            // The clock moves on as on a device, so delayed messages (postDelayed) run.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            frame();
            Thread.sleep(100);
        }
        shadowOf(Looper.getMainLooper()).idle();
        frame();
    }

    /**
     * A frame of the window on top, drawn as a device draws one on each vsync, at the clock's time (the window's
     * drawing time, which this host's window never set, so a view's animation stood at its first frame): a list's
     * layout animation runs on as the clock moves, and a print's frame is drawn at the last frame's time.
     */
    private void frame() {
        View root = stack.isEmpty() ? null : window();
        if (root == null || root.getWidth() == 0 || root.getHeight() == 0) {
            return;
        }
        org.robolectric.util.ReflectionHelpers.setField(org.robolectric.util.ReflectionHelpers.getField(root, "mAttachInfo"),
                "mDrawingTime", android.os.SystemClock.uptimeMillis());
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        bitmap.recycle();
    }

    /**
     * The window on top: of a popup window over the top activity's (a list popup's) and a dialog that shows, the one
     * added last, as a device stacks them; else the top activity's.
     */
    private View window() {
        List<View> windows = org.robolectric.util.ReflectionHelpers.getField(android.view.WindowManagerGlobal.getInstance(), "mViews");
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        View dialogView = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : null;
        for (int i = windows.size() - 1; i >= 0; i--) {
            android.view.WindowManager.LayoutParams params = (android.view.WindowManager.LayoutParams) windows.get(i).getLayoutParams();
            if (windows.get(i) == dialogView || params.type >= android.view.WindowManager.LayoutParams.FIRST_SUB_WINDOW && params.type <= android.view.WindowManager.LayoutParams.LAST_SUB_WINDOW
                    && windows.get(i).isShown() && params.token == top().getWindow().getDecorView().getWindowToken()) {
                return windows.get(i);
            }
        }
        return dialogView != null ? dialogView : top().getWindow().getDecorView();
    }

    private void show(String what) throws Exception {
        Activity top = top();
        List<String> texts = new ArrayList<>();
        View root = window();
        // The frame is drawn first, as a device draws one on each vsync: a view that scrolls as it draws (a pager's
        // page change, computeScroll) stands where the screen shows it before its texts are read.
        int width = Math.max(root.getWidth(), 1);
        int height = Math.max(root.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        texts(root, texts);
        System.out.println("SCREEN after " + what + ": " + top.getClass().getName()
                + (top.isFinishing() ? " (finishing)" : "") + "\n  texts: " + texts);
        android.widget.Toast toast = org.robolectric.shadows.ShadowToast.getLatestToast();
        if (toast != null && toast != shownToast) {
            // A toast that the app showed since the last print, a window of its own over the screen.
            shownToast = toast;
            System.out.println("  toast: " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        }
        android.webkit.WebView web = webView(root);
        if (web != null && !((ScriptedWebView) Shadow.extract(web)).scripts.isEmpty()) {
            // The scripts that the app ran in the web view on screen since the last print.
            System.out.println("  scripts: " + ((ScriptedWebView) Shadow.extract(web)).scripts);
            ((ScriptedWebView) Shadow.extract(web)).scripts.clear();
        }
        File file = new File(out, String.format("%02d-%s.png", ++shot, top.getClass().getSimpleName()));
        try (FileOutputStream stream = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("  png: " + file.getPath());
    }

    /** The host's web view (Robolectric's), which also keeps the scripts that the app runs in it. */
    @Implements(android.webkit.WebView.class)
    public static class ScriptedWebView extends ShadowWebView {
        private final List<String> scripts = new ArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, android.webkit.ValueCallback<String> callback) {
            scripts.add(script);
            super.evaluateJavascript(script, callback);
        }

        @Implementation
        @Override
        protected void loadUrl(String url) {
            if (url.startsWith("javascript:")) {
                scripts.add(url.substring(11));
            }
            super.loadUrl(url);
        }
    }

    /**
     * The host's media scanner, as a device's: each file that the app asks it to scan gets its address in the media
     * store (an image's among the images), which it reports to the app's listener from its own thread, as a device's
     * scanner does (Robolectric's only records the call).
     */
    @Implements(android.media.MediaScannerConnection.class)
    public static class MediaScanner {
        private static int scanned;

        @Implementation
        protected static void scanFile(android.content.Context context, String[] paths, String[] mimeTypes,
                                       android.media.MediaScannerConnection.OnScanCompletedListener callback) {
            new Thread(() -> {
                for (int i = 0; i < paths.length; i++) {
                    boolean image = mimeTypes != null && mimeTypes[i] != null && mimeTypes[i].startsWith("image/");
                    Uri uri = android.content.ContentUris.withAppendedId(image ? android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                            : android.provider.MediaStore.Files.getContentUri("external"), ++scanned);
                    if (callback != null) {
                        callback.onScanCompleted(paths[i], uri);
                    }
                }
            }).start();
        }
    }

    /**
     * The host's window manager (Robolectric's), as a device's: its relayout also reports the window's configuration
     * (Robolectric's left it out while its resizes report it, so the first relayout after a resize told the window's views
     * that the configuration had changed when nothing had); and in the system bars the app's full-screen window decides
     * them, while a window over it (a dialog, a popup) leaves them as they are (Robolectric shows them again for each
     * window added).
     */
    @Implements(value = android.view.WindowManagerGlobal.class, isInAndroidSdk = false)
    public static class WindowManager extends org.robolectric.shadows.ShadowWindowManagerGlobal {
        @Override
        protected WindowSessionDelegate createWindowSessionDelegate() {
            return new WindowSessionDelegate() {
                /** The bars that each window asked for; those on screen. */
                private final java.util.Map<Object, Integer> asked = new java.util.HashMap<>();
                private int bars = android.view.WindowInsets.Type.systemBars();

                @Override
                protected Object addToDisplay(Object[] args) {
                    if (((android.view.WindowManager.LayoutParams) args[1]).type == android.view.WindowManager.LayoutParams.TYPE_BASE_APPLICATION) {
                        bars = asked.getOrDefault(args[0], android.view.WindowInsets.Type.systemBars());
                    } else {
                        updateInsets(new Object[] {args[0], bars});
                    }
                    return super.addToDisplay(args);
                }

                @Override
                public void updateInsets(Object[] args) {
                    asked.put(args[0], (Integer) args[1]);
                    bars = (Integer) args[1];
                    super.updateInsets(args);
                }

                @Override
                protected int relayout(Object[] args) {
                    int result = super.relayout(args);
                    for (Object arg : args) {
                        if (arg instanceof android.view.WindowRelayoutResult) {
                            ((android.view.WindowRelayoutResult) arg).mergedConfiguration.setTo(
                                    new android.util.MergedConfiguration(RuntimeEnvironment.getApplication().getResources().getConfiguration()));
                        }
                    }
                    return result;
                }
            };
        }
    }

    /** A widget's texts, then the views that show, by id name (images and lists show no text). */
    private static List<String> shown(View root) {
        List<String> shown = new ArrayList<>();
        texts(root, shown);
        java.util.ArrayDeque<View> views = new java.util.ArrayDeque<>(java.util.Collections.singleton(root));
        while (!views.isEmpty()) {
            View view = views.remove();
            for (int i = 0; view.getVisibility() == View.VISIBLE && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
                views.add(((ViewGroup) view).getChildAt(i));
            }
            if (view.getVisibility() == View.VISIBLE && view.getId() > 0 && !(view instanceof android.widget.FrameLayout || view instanceof android.widget.LinearLayout)) {
                shown.add(view.getClass().getSimpleName() + " " + view.getResources().getResourceEntryName(view.getId()));
            }
        }
        return shown;
    }

    /**
     * A view with some part on the screen (View.getGlobalVisibleRect): not one wholly beside it (a pager's neighbour
     * pages), moved off it, or cut off by a parent that clips it. No finger reaches the others, no eye sees them. A
     * widget's views lie in no window of the app's: the launcher shows them.
     */
    private static boolean onScreen(View view) {
        return !view.isAttachedToWindow() || view.getGlobalVisibleRect(new android.graphics.Rect());
    }

    /**
     * The text that a view draws: a text view's; the app's AutofitTextView is a View that draws its own text layout
     * (it has no getter), so its layout's text.
     */
    private static CharSequence text(View view) {
        if (view instanceof com.mirivio.android.ui.AutofitTextView) {
            android.text.Layout layout = org.robolectric.util.ReflectionHelpers.getField(view, "layout");
            return layout == null ? null : layout.getText();
        }
        return view instanceof TextView ? ((TextView) view).getText() : null;
    }

    private static void texts(View view, List<String> texts) {
        // A view that is not shown, fully transparent (faded out) or with no part on the screen shows no text.
        if (view.getVisibility() != View.VISIBLE || view.getAlpha() == 0 || !onScreen(view)) {
            return;
        }
        CharSequence text = text(view);
        if (text != null && android.text.TextUtils.getTrimmedLength(text) > 0) {
            texts.add(text.toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                texts(group.getChildAt(i), texts);
            }
        }
    }
}
