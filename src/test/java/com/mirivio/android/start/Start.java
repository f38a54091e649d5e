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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;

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
 * permissions that the app asked for last). Each is followed by a print and a PNG.
 * -Dintent: component=CLASS, action=ACTION, data=URI, extra.NAME=VALUE (string), separated by ';'.
 * -Dstorage=DIR copies the files of DIR to the device's shared storage first, as a user would.
 * It only does what the Android system does for an app: it launches, delivers taps, keys and menu choices.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    private static final int MAX_FOLLOWED = 8;
    private final File out = new File(System.getProperty("buildDir", "target"), "start");
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final List<Integer> requestCodes = new ArrayList<>();
    private int nextRequestCode = -1;
    private int shot;

    @Test
    public void start() throws Exception {
        out.mkdirs();
        // A device has room on its disk: 4 GB, half of it free.
        org.robolectric.shadows.ShadowStatFs.registerStats("/", 1 << 20, 1 << 19, 1 << 19);
        String storage = System.getProperty("storage", "");
        if (!storage.isEmpty()) {
            org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
            android.os.Environment.getExternalStorageDirectory().mkdirs();
            for (File file : new File(storage).listFiles()) {
                java.nio.file.Files.copy(file.toPath(), new File(android.os.Environment.getExternalStorageDirectory(), file.getName()).toPath());
            }
        }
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
        for (int i = 0; i < MAX_FOLLOWED && intent != null; i++) {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
            stack.add(controller);
            requestCodes.add(nextRequestCode);
            settle();
            show("start " + cls.getSimpleName());
            intent = next();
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
        if (next != null && next.getComponent() == null) {
            android.content.pm.ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(next, 0);
            if (info == null) {
                System.out.println("START: the app asked for " + next + ", which no activity here takes");
                return null;
            }
            next.setComponent(new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
        }
        if (next != null) {
            while (!stack.isEmpty() && top().isFinishing()) {
                requestCodes.remove(requestCodes.size() - 1);
                stack.remove(stack.size() - 1).pause().stop().destroy();
            }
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
            field.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
            field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
            field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        } else if (step.startsWith("url:")) {
            // A page of the web view on screen goes to this address: the web view hands it to the app's client.
            android.webkit.WebView web = webView(window());
            shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, step.substring(4));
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
            stack.remove(stack.size() - 1).pause().stop().destroy();
            if (!stack.isEmpty()) {
                ActivityController<? extends Activity> below = stack.get(stack.size() - 1);
                if (requestCode >= 0) {
                    // The system hands the finished activity's result to the one that asked for it.
                    shadowOf(below.get()).callOnActivityResult(requestCode, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
                }
                below.restart().resume();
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
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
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
            Thread.sleep(100);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The window on top: a dialog that shows, else the top activity's. */
    private View window() {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            return dialog.getWindow().getDecorView();
        }
        return top().getWindow().getDecorView();
    }

    private void show(String what) throws Exception {
        Activity top = top();
        List<String> texts = new ArrayList<>();
        View root = window();
        texts(root, texts);
        System.out.println("SCREEN after " + what + ": " + top.getClass().getName()
                + (top.isFinishing() ? " (finishing)" : "") + "\n  texts: " + texts);
        int width = Math.max(root.getWidth(), 1);
        int height = Math.max(root.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File(out, String.format("%02d-%s.png", ++shot, top.getClass().getSimpleName()));
        try (FileOutputStream stream = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("  png: " + file.getPath());
    }

    private static void texts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                texts.add(text.toString());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                texts(group.getChildAt(i), texts);
            }
        }
    }
}
