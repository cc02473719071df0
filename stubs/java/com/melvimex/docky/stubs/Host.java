/*
 * Stand-in for the phone around the app, under Robolectric: it starts the app from its manifest,
 * lists or passes the adapter stand-in, answers the USB permission and screen-capture requests,
 * sends attach/detach broadcasts, records the app's exit (App.exitApp), and tells what the screen
 * shows. Used by the start (Session) and by the tests.
 */
package com.melvimex.docky.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.melvimex.docky.MainActivity;
import com.melvimex.docky.MusicService;
import com.melvimex.docky.PrivacyPolicyActivity;
import com.melvimex.docky.R;
import com.melvimex.docky.ScreenRecorder;
import com.melvimex.docky.SmiLogger;
import com.melvimex.docky.TermsActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

/**
 * Drives the app as the phone and its user would: each action method changes USB state, dialogs or
 * views, then calls settle. settle idles the main looper, destroys a finishing main activity and
 * runs runServices, and stops once the adapter's control traffic and the looper have been quiet
 * for 800 ms or the time is up. Later calls rely on the fields for their state: activity,
 * controller, page, services, and the counts of toasts and binds already seen. opened and
 * newToasts report only what came since their last call.
 */
public final class Host {
    public final Application app = RuntimeEnvironment.getApplication();
    public final UsbManager usbManager = (UsbManager) app.getSystemService(Context.USB_SERVICE);
    public Adapter adapter;
    public UsbDevice device;
    public ActivityController<MainActivity> controller;
    public MainActivity activity;
    private int toastsSeen, boundSeen;
    private boolean movedToBack;
    // A page of the app's (terms, privacy policy) opened over the main screen, until the back key.
    private ActivityController<? extends Activity> page;
    // The app's started services by class, as the system runs them.
    public final Map<Class<?>, ServiceController<? extends Service>> services = new LinkedHashMap<>();

    public Host() {
        System.clearProperty(NoExitSecurityManager.APP_EXITED);
        Adapter.current = null;
        // An uncaught exception on any thread is only printed, and the run goes on, unlike on a
        // phone, where it ends the app's process. The SecurityException from a recorded exit is
        // dropped without a word.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            if (!(e instanceof SecurityException)) {
                e.printStackTrace();
            }
        });
        // A new process: the class-level values the app sets once and never resets.
        ReflectionHelpers.setStaticField(MainActivity.class, "maxWidth", 1920);
        ReflectionHelpers.setStaticField(MainActivity.class, "maxHeight", 1080);
        ReflectionHelpers.setStaticField(MainActivity.class, "screenWidth", 1920);
        ReflectionHelpers.setStaticField(MainActivity.class, "screenHeight", 1080);
        ReflectionHelpers.setStaticField(MainActivity.class, "usbReadType", 1);
        ReflectionHelpers.setStaticField(SmiLogger.class, "instance", null);
        // The app's process id, and its log where the stand-in logcat (stubs/bin) reads it.
        ShadowProcess.setPid((int) ProcessHandle.current().pid());
        String log = System.getenv("DOCKY_LOG");
        if (log != null) {
            try {
                ShadowLog.stream = new PrintStream(new FileOutputStream(log, true), true);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        // MusicService's clip: a quarter second, ready at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(250, 0));
    }

    public void phone(String manufacturer, String model, String brand) {
        ShadowBuild.setManufacturer(manufacturer);
        ShadowBuild.setModel(model);
        ShadowBuild.setBrand(brand);
    }

    /** Plugs the adapter into the phone; with permission, as after the user allowed it before. */
    public Adapter plugAdapter(Adapter newAdapter, boolean permission) {
        adapter = newAdapter;
        adapter.attached = true;
        Adapter.current = adapter;
        device = adapter.device();
        shadowOf(usbManager).addOrUpdateUsbDevice(device, permission);
        return adapter;
    }

    /** The adapter plugged in with permission, the app started and its privacy tips accepted. */
    public MainActivity startSession(Adapter newAdapter) {
        plugAdapter(newAdapter, true);
        launch(false);
        privacy(true);
        return activity;
    }

    /**
     * Starts the app as the launcher does, or as the USB attach intent does (adapter in the intent).
     * MainActivity is singleTask: while it runs, the system hands it the intent and brings it to the
     * front instead.
     */
    public MainActivity launch(boolean fromAttachIntent) {
        Intent intent;
        if (fromAttachIntent) {
            intent = new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).setClass(app, MainActivity.class)
                    .putExtra(UsbManager.EXTRA_DEVICE, device);
        } else {
            intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        }
        if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
            controller.newIntent(intent).resume();
            ReflectionHelpers.setField(shadowOf(activity), "isTaskMovedToBack", false);
        } else {
            controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
            activity = controller.get();
        }
        movedToBack = false;
        settle(3000);
        return activity;
    }

    /** The user's answer to the USB permission dialog, a system window over the app. */
    public void permit(boolean granted) {
        controller.pause();
        if (granted) {
            shadowOf(usbManager).addOrUpdateUsbDevice(device, true);
        }
        // The answer goes out as a broadcast with this fixed action, whether or not the app asked.
        // On a phone, the system sends the PendingIntent the app passed to
        // UsbManager.requestPermission instead.
        app.sendBroadcast(new Intent("com.melvimex.docky.USB_PERMISSION")
                .putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
        shadowOf(Looper.getMainLooper()).idle();
        if (!activity.isFinishing()) {
            controller.resume();
        }
        settle(5000);
    }

    public void attach() {
        plugAdapter(adapter, true);
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        settle(5000);
    }

    public void detach() {
        adapter.attached = false;
        shadowOf(usbManager).removeUsbDevice(device);
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        settle(2000);
    }

    /** Accepts (Enter) or refuses (Exit) the privacy tips dialog. */
    public void privacy(boolean accept) {
        Dialog tips = showingDialog();
        tips.findViewById(accept ? R.id.btn_enter : R.id.btn_exit).performClick();
        settle(3000);
    }

    /** The user's answer to the screen-capture permission dialog the app opened. */
    public void capture(boolean grant) {
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        if (request == null) {
            throw new IllegalStateException("the app has not asked for screen capture");
        }
        controller.pause();
        // The result carries an empty Intent as data, unlike the system, whose granted result
        // holds the data the app hands to MediaProjectionManager.getMediaProjection.
        shadowOf(activity).receiveResult(request.intent, grant ? Activity.RESULT_OK : Activity.RESULT_CANCELED, new Intent());
        if (!activity.isFinishing()) {
            controller.resume();
        }
        settle(5000);
    }

    public void click(int id) {
        activity.findViewById(id).performClick();
        settle(3000);
    }

    /** Picks a menu item of the toolbar. */
    public void menu(int id) {
        ((Toolbar) activity.findViewById(R.id.tool_bar)).getMenu().performIdentifierAction(id, 0);
        settle(1000);
    }

    /** Taps the n-th link (0 = terms, 1 = privacy policy) of the privacy tips dialog. */
    public void link(int n) {
        TextView tips = showingDialog().findViewById(R.id.tv_privacy_tips);
        Spanned text = (Spanned) tips.getText();
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        Arrays.sort(links, (x, y) -> text.getSpanStart(x) - text.getSpanStart(y));
        links[n].onClick(tips);
        settle(1000);
    }

    /** Presses what shows this text in the dialog on top: a button, or an item of its list. */
    public void press(String label) {
        View view = find(showingDialog().getWindow().getDecorView(), label);
        if (view == null) {
            throw new IllegalArgumentException("the dialog shows no \"" + label + "\"");
        }
        if (view.getParent() instanceof AbsListView) {
            AbsListView list = (AbsListView) view.getParent();
            int position = list.getPositionForView(view);
            list.performItemClick(view, position, list.getItemIdAtPosition(position));
        } else {
            view.performClick();
        }
        settle(1000);
    }

    private static View find(View view, String label) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(label)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), label);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The back key: closes a page the app opened on top, else goes to a dialog, else goes to the app. */
    public void back() {
        Dialog dialog = showingDialog();
        if (page != null) {
            // The page is destroyed directly, so its onBackPressed is never called, unlike the
            // back key on a phone.
            page.close();
            page = null;
        } else if (dialog != null) {
            // The dialog gets onBackPressed directly, so an OnKeyListener set on it never sees the
            // key. On a phone, the key goes through the dialog's dispatchKeyEvent, and that
            // listener, first.
            dialog.onBackPressed();
        } else {
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        }
        settle(1000);
    }

    /**
     * What the app opened since the last call: its own pages are started (and shown until the
     * back key), other apps' screens are only named.
     */
    public List<String> opened() {
        List<String> lines = new ArrayList<>();
        List<Intent> started = new ArrayList<>();
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
            started.add(0, next); // the latest comes first
        }
        for (Intent intent : started) {
            ComponentName component = intent.getComponent();
            String name = component == null ? "" : component.getClassName();
            if (name.equals(TermsActivity.class.getName()) || name.equals(PrivacyPolicyActivity.class.getName())) {
                Class<? extends Activity> cls = name.equals(TermsActivity.class.getName()) ? TermsActivity.class : PrivacyPolicyActivity.class;
                page = Robolectric.buildActivity(cls, intent).setup();
                WebView web = page.get().findViewById(R.id.wv);
                lines.add("opened " + cls.getSimpleName() + " showing " + shadowOf(web).getLastLoadedUrl());
            } else if (component != null && component.getPackageName().equals(app.getPackageName())) {
                continue;
            } else if (component != null && component.getClassName().endsWith("MediaProjectionPermissionActivity")) {
                lines.add("the system asks the user to allow screen capture (grant or cancel)");
            } else {
                lines.add("opened another app: " + (component != null ? component.flattenToShortString() : intent.getAction()));
            }
        }
        if (activity != null && shadowOf(activity).isTaskMovedToBack() && !movedToBack) {
            movedToBack = true;
            lines.add("the app went to the background");
        }
        return lines;
    }

    /** Sets a switch of the main screen as the user does, by tapping it when it differs. */
    public void setSwitch(int id, boolean on) {
        CompoundButton button = activity.findViewById(id);
        if (button.isChecked() != on) {
            button.performClick();
        }
        settle(3000);
    }

    /** Lets the app run until the adapter has received this many more frames, or 20 s; true if it did. */
    public boolean waitFrames(int more) {
        int wanted = adapter.frameCount() + more;
        long until = System.currentTimeMillis() + 20000;
        while (adapter.frameCount() < wanted && System.currentTimeMillis() < until) {
            settle(200);
        }
        return adapter.frameCount() >= wanted;
    }

    /** Runs the main looper and lets the app's threads and the adapter work until both are quiet. */
    public void settle(long maxMs) {
        long start = System.currentTimeMillis();
        long quietSince = start;
        long lastControl = adapter == null ? 0 : adapter.lastControlTime;
        while (System.currentTimeMillis() - start < maxMs) {
            shadowOf(Looper.getMainLooper()).idle();
            if (activity != null && activity.isFinishing() && !activity.isDestroyed()) {
                closeMain(); // the system destroys a finished activity
            }
            runServices();
            if (exited()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
            long now = System.currentTimeMillis();
            if (adapter != null && adapter.lastControlTime != lastControl) {
                lastControl = adapter.lastControlTime;
                quietSince = now;
            }
            if (now - quietSince > 800 && shadowOf(Looper.getMainLooper()).isIdle()) {
                return;
            }
        }
    }

    /**
     * Does the system's part for the app's services: creates and starts the ones it started,
     * hands a bound connection its binder, destroys the ones stopped, and lists the running ones.
     */
    private void runServices() {
        // Robolectric lists each bindService among the started services too: those are skipped.
        List<ServiceConnection> bound = shadowOf(app).getBoundServiceConnections();
        int newBinds = bound.size() - boundSeen;
        boundSeen = bound.size();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            boolean recorder = intent.getComponent().getClassName().equals(ScreenRecorder.class.getName());
            if (recorder && newBinds > 0) {
                newBinds--;
                continue;
            }
            Class<? extends Service> cls = recorder ? ScreenRecorder.class : MusicService.class;
            ServiceController<? extends Service> controller = services.get(cls);
            if (controller == null) {
                controller = Robolectric.buildService(cls, intent).create();
                services.put(cls, controller);
                // onBind runs only once, when a started service is first created, and with the
                // start intent. The system instead calls onBind for a bindService by itself.
                IBinder binder = controller.get().onBind(intent);
                List<ServiceConnection> unbound = shadowOf(app).getUnboundServiceConnections();
                for (ServiceConnection connection : bound) {
                    if (binder != null && !unbound.contains(connection)) {
                        connection.onServiceConnected(intent.getComponent(), binder);
                    }
                }
            }
            // Every start gets start id 1 and flags 0, unlike the system, which gives each start
            // of a service a new, higher start id.
            controller.withIntent(intent).startCommand(0, 1);
        }
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            stopService(intent.getComponent().getClassName());
        }
        for (ServiceController<? extends Service> controller : new ArrayList<>(services.values())) {
            if (shadowOf(controller.get()).isStoppedBySelf()) {
                stopService(controller.get().getClass().getName());
            }
        }
        List<ActivityManager.RunningServiceInfo> running = new ArrayList<>();
        for (Class<?> cls : services.keySet()) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(app, cls);
            running.add(info);
        }
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(running);
    }

    /** The app's running services, and whether MusicService's clip plays in a loop. */
    public String runningServices() {
        StringBuilder s = new StringBuilder();
        for (ServiceController<? extends Service> controller : services.values()) {
            s.append(s.length() == 0 ? "" : ", ").append(controller.get().getClass().getSimpleName());
            if (controller.get() instanceof MusicService) {
                MediaPlayer player = ReflectionHelpers.getField(controller.get(), "player");
                s.append(player != null && player.isPlaying() && player.isLooping()
                        ? " (its clip plays in a loop)" : " (its clip is not playing)");
            }
        }
        return s.length() == 0 ? "none" : s.toString();
    }

    private void stopService(String className) {
        for (Class<?> cls : new ArrayList<>(services.keySet())) {
            if (cls.getName().equals(className)) {
                services.remove(cls).destroy();
            }
        }
    }

    /** The error log files the app wrote to the phone's storage (SMILog/SMI-*.log). */
    public File[] errorLogs() {
        boolean mounted = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        File[] files = new File(mounted ? Environment.getExternalStorageDirectory() : app.getFilesDir(), "SMILog").listFiles();
        return files == null ? new File[0] : files;
    }

    /** True once the app asked the process to end (App.exitApp). */
    public boolean exited() {
        return System.getProperty(NoExitSecurityManager.APP_EXITED) != null;
    }

    public Dialog showingDialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing()) {
                return shown.get(i);
            }
        }
        return null;
    }

    /** Toasts shown since the last call. */
    public List<String> newToasts() {
        List<Toast> toasts = shadowOf(app).getShownToasts();
        List<String> texts = new ArrayList<>();
        for (int i = toastsSeen; i < toasts.size(); i++) {
            texts.add(String.valueOf((Object) ReflectionHelpers.getField(shadowOf(toasts.get(i)), "text")));
        }
        toastsSeen = toasts.size();
        return texts;
    }

    /** What the screen shows: the activity's visible views, a dialog on top of it. */
    public String screen() {
        StringBuilder s = new StringBuilder();
        Activity top = activity;
        if (top == null || top.isFinishing() || top.isDestroyed()) {
            s.append("  (the main screen is closed)\n");
        } else {
            Toolbar toolbar = top.findViewById(R.id.tool_bar);
            Menu menu = toolbar.getMenu();
            StringBuilder items = new StringBuilder();
            for (int i = 0; i < menu.size(); i++) {
                items.append(i == 0 ? "" : ", ").append(menu.getItem(i).getTitle());
            }
            s.append("  toolbar: ").append(toolbar.getTitle()).append(" | menu: ").append(items).append('\n');
            describe(top.findViewById(R.id.all_layout), s, "  ");
        }
        Dialog dialog = showingDialog();
        if (dialog != null) {
            s.append("  dialog:\n");
            describe(dialog.getWindow().getDecorView(), s, "    ");
        }
        return s.toString();
    }

    private void describe(View view, StringBuilder s, String indent) {
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = view.getId() > 0 && view.getId() != android.R.id.content ? idName(view) : null;
        if (view instanceof WebView) {
            s.append(indent).append("web page: ").append(shadowOf((WebView) view).getLastLoadedUrl()).append('\n');
        } else if (view instanceof TextView) {
            TextView text = (TextView) view;
            s.append(indent).append(id == null ? "" : id + ": ").append('"').append(text.getText()).append('"');
            if (view instanceof Checkable) {
                s.append(((Checkable) view).isChecked() ? " [on]" : " [off]");
            }
            if (!view.isEnabled()) {
                s.append(" (disabled)");
            }
            if (view instanceof Button && !(view instanceof CompoundButton)) {
                s.append(" (").append(colourOf(view.getBackground())).append(')');
            }
            s.append('\n');
        } else if (view instanceof ViewGroup) {
            if (id != null && view.getParent() != null && ((View) view.getParent()).getId() == R.id.monitor_image) {
                s.append(indent).append("[").append(id).append(" monitor shown]\n");
            }
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                describe(group.getChildAt(i), s, indent);
            }
        }
    }

    private String idName(View view) {
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static String colourOf(Drawable background) {
        int colour = 0;
        if (background instanceof GradientDrawable && ((GradientDrawable) background).getColor() != null) {
            colour = ((GradientDrawable) background).getColor().getDefaultColor();
        } else if (background instanceof ColorDrawable) {
            colour = ((ColorDrawable) background).getColor();
        }
        return colour == 0xFF1565C0 ? "blue: can be pressed" : colour == 0xFF9E9E9E ? "grey: nothing to do" : String.format("#%08X", colour);
    }

    /** Saves a picture of the screen, with a showing dialog drawn in the middle. */
    public void screenshot(File file) {
        try {
            View root = activity.getWindow().getDecorView().getRootView();
            int w = Math.max(root.getWidth(), 1), h = Math.max(root.getHeight(), 1);
            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(Color.WHITE);
            root.draw(canvas);
            Dialog dialog = showingDialog();
            if (dialog != null) {
                View d = dialog.getWindow().getDecorView();
                canvas.drawColor(0x80000000);
                canvas.save();
                canvas.translate(Math.max(0, (w - d.getWidth()) / 2f), Math.max(0, (h - d.getHeight()) / 2f));
                d.draw(canvas);
                canvas.restore();
            }
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        } catch (Exception e) {
            System.out.println("  (no screenshot: " + e + ")");
        }
    }

    /** Ends the app as the system does, and unplugs the adapter. */
    public void quit() {
        if (page != null) {
            page.close();
            page = null;
        }
        if (controller != null) {
            closeMain();
        }
        settle(500);
        for (Class<?> cls : new ArrayList<>(services.keySet())) {
            stopService(cls.getName());
        }
        if (adapter != null) {
            adapter.attached = false;
        }
    }

    /** Destroys the main screen, and with it the windows of its dialogs. */
    private void closeMain() {
        controller.close();
        ShadowDialog.reset();
    }

    public static String build() {
        return Build.MANUFACTURER + " " + Build.MODEL + " (" + Build.BRAND + ")";
    }
}
