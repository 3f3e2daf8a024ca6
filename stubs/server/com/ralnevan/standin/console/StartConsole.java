/*
 * Stand-in for the Unity engine: the start console (DESIGN.md section 6). It starts the stand-in server,
 * launches the launcher activity under Robolectric and plays the engine's calls into UnityProxy, one line
 * of standard input at a time, printing what Unity received and what is on screen.
 * Not a test: run by ConsoleMain through JUnit's runner so that Robolectric sets up the Android host.
 */
package com.ralnevan.standin.console;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManagerGlobal;
import android.webkit.RoboCookieManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnevan.standin.StandInServer;
import com.ralnevan.standin.WeChat;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowCookieManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class StartConsole {

    private static final String LAUNCHER = "com.melteza.android.unity3d.LCMPermissionAskActivity";
    private static final String PROXY = "com.melteza.android.unity3d.UnityProxy";
    /** The seven permissions LCMPermissionAskActivity asks. */
    private static final String[] PERMISSIONS = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.INTERNET, Manifest.permission.READ_PHONE_STATE, Manifest.permission.GET_ACCOUNTS,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION };

    /** One activity the console drives, with who started it and how. */
    private static class Entry {
        ActivityController<? extends Activity> controller;
        Activity activity;
        Activity caller;
        Intent intent;
        int requestCode;
        boolean resumed = true;
        boolean stopped;
    }

    private final List<Entry> stack = new ArrayList<Entry>();
    /** Every activity started, so that the windows of those gone are not taken for pop-ups. */
    private final List<Activity> started = new ArrayList<Activity>();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<String, ServiceController<? extends Service>>();
    private int startId;
    private final List<String> unity = new ArrayList<String>();
    private Toast lastToast;
    private final PageRenderer renderer = new PageRenderer();
    private PrintStream out;
    private Application app;

    private StandInServer server;
    private ByteArrayOutputStream captured;

    @Test
    public void run() throws Exception {
        out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, "UTF-8");
        blockExit(true); // as on a device, the screens still open outlive the process the game ends
        startServer();
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            String line;
            boolean launched = false;
            while ((line = in.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty()) continue;
                if (line.equals("quit")) break;
                // "server <method> <args>" lines before the first other line shape the server the app starts against
                if (!launched && !line.startsWith("server ")) {
                    launch();
                    launched = true;
                }
                step(line);
                if (launched && stack.isEmpty()) {
                    out.println("no screen is left: the console ends");
                    break;
                }
            }
        } finally {
            blockExit(false);
            server.stop();
        }
    }

    /**
     * For tests (inside a Robolectric test): starts the server and the app as the console does;
     * {@link #exec} then types one line and returns what the console printed for it.
     */
    public static StartConsole open() throws Exception {
        return open(null);
    }

    /** As {@link #open()}, with the server shaped by {@code before} before the app starts. */
    public static StartConsole open(Consumer<StandInServer> before) throws Exception {
        StartConsole console = new StartConsole();
        console.captured = new ByteArrayOutputStream();
        console.out = new PrintStream(console.captured, true, "UTF-8");
        console.startServer();
        if (before != null) before.accept(console.server);
        console.launch();
        return console;
    }

    public String exec(String line) throws Exception {
        captured.reset();
        step(line);
        return captured.toString("UTF-8");
    }

    /**
     * For tests: the next start. The system ends the app in the background (its activities stop, no onDestroy:
     * the game activity's would end this JVM) and the launcher starts again.
     */
    public String relaunch() throws Exception {
        return exec("relaunch");
    }

    /** For tests: runs the app until idle after something outside the console (a broadcast, another app) and reports. */
    public String idle() throws Exception {
        captured.reset();
        settle();
        report(null);
        return captured.toString("UTF-8");
    }

    /**
     * For tests: the game activity's onDestroy ends the process (System.exit). While blocked, an exit
     * throws a SecurityException instead, so the test's JVM stays.
     */
    public static void blockExit(boolean block) {
        System.setSecurityManager(!block ? null : new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
    }

    public StandInServer server() {
        return server;
    }

    public Activity topActivity() {
        return top();
    }

    public void close() {
        // the app's services end with it (their threads would outlive the test)
        for (ServiceController<? extends Service> c : services.values()) c.destroy();
        services.clear();
        server.stop();
    }

    private void startServer() throws Exception {
        System.setProperty("robolectric.bindRealServices", "true");  // bindService creates the service and hands over its binder
        ShadowBitmapFactory.setAllowInvalidImageData(false);  // as on a device, a missing or broken image file decodes to null
        app = RuntimeEnvironment.getApplication();
        // as on a device, the app's threads may share the cookies (Robolectric's own store is not thread-safe)
        ReflectionHelpers.setStaticField(ShadowCookieManager.class, "cookieManager", new SharedCookieManager());
        int port = port();
        server = StandInServer.start(port);
        out.println("stand-in server on http://localhost:" + port);
    }

    /** Robolectric's cookie store, each of the app's calls one at a time, as the device's CookieManager takes calls from any thread. */
    private static class SharedCookieManager extends RoboCookieManager {
        @Override public synchronized void setCookie(String url, String value) { super.setCookie(url, value); }
        @Override public synchronized String getCookie(String url) { return super.getCookie(url); }
        @Override public synchronized void removeAllCookie() { super.removeAllCookie(); }
        @Override public synchronized void removeExpiredCookie() { super.removeExpiredCookie(); }
    }

    private void launch() {
        start();
        settle();
        report(null);
    }

    private void start() {
        shadowOf(app).grantPermissions(PERMISSIONS);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // the device's storage is there, as the update download and the token file ask
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName(app, LAUNCHER);
        startActivity(launch, -1, null);
    }

    /** The port of the web url in the app's settings (res/xml/ralnevan_init.xml). */
    private int port() throws Exception {
        XmlResourceParser xml = app.getResources().getXml(
                app.getResources().getIdentifier("ralnevan_init", "xml", app.getPackageName()));
        while (xml.next() != XmlResourceParser.END_DOCUMENT) {
            String url = xml.getAttributeValue(null, "web_url");
            if (url != null) return URI.create(url).getPort();
        }
        throw new IllegalStateException("no web_url in ralnevan_init");
    }

    private void step(String line) {
        out.println("> " + line);
        String result = null;
        try {
            result = command(line);
        } catch (Throwable e) {
            printCrash(e);
        }
        settle();
        report(result);
    }

    // ---- commands

    private String command(String line) throws Exception {
        String[] words = line.split(" +", 2);
        String rest = words.length > 1 ? words[1] : "";
        if (words[0].equals("server")) {
            return callServer(rest);
        } else if (words[0].equals("relaunch")) {
            // the next start: the system ends the app in the background (its activities stop, no onDestroy:
            // the game activity's would end the process) and the launcher starts again
            for (int i = stack.size() - 1; i >= 0; i--) {
                Entry e = stack.remove(i);
                if (e.resumed) e.controller.pause();
                if (!e.stopped) e.controller.stop();
            }
            start();
            return null;
        } else if (words[0].equals("click")) {
            return click(rest);
        } else if (words[0].equals("type")) {
            String[] idText = rest.split(" ", 2);
            View v = findView(idText[0], EditText.class);
            if (v == null) return renderer.type(webView(), idText[0], idText.length > 1 ? idText[1] : "") ? null : "no field " + idText[0];
            ((EditText) v).setText(idText.length > 1 ? idText[1] : "");
            return null;
        } else if (words[0].equals("wait")) {
            // the engine idles: the app runs until nothing more happens; with seconds, that long in real
            // time (the app's own threads, the push poll, run in real time)
            long end = System.currentTimeMillis() + (rest.trim().isEmpty() ? 0 : Long.parseLong(rest.trim()) * 1000);
            while (System.currentTimeMillis() < end) settle();
            return null;
        } else if (line.equals("wechat install")) {
            WeChat.install(app);
            return "wechat: installed";
        } else if (words[0].equals("wechat") && rest.startsWith("answer ")) {
            WeChat.answer(app, Integer.parseInt(rest.substring(7).trim())); // to the share it got
            return null;
        } else if (words[0].equals("back")) {
            // the key itself (down, then up), as the device sends it: screens that handle it in onKeyDown see it
            Dialog d = topDialog();
            for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
                KeyEvent key = new KeyEvent(action, KeyEvent.KEYCODE_BACK);
                if (d != null) d.dispatchKeyEvent(key);
                else if (top() != null) top().dispatchKeyEvent(key);
            }
            return null;
        }
        return callProxy(line);
    }

    private String callProxy(String line) throws Exception {
        String[] tokens = line.split(" +");
        Class<?> proxy = Class.forName(PROXY);
        Method found = null;
        int named = 0;
        for (Method m : proxy.getMethods()) {
            if (!m.getName().equals(tokens[0]) || !Modifier.isStatic(m.getModifiers())) continue;
            named++;
            if (found == null || m.getParameterTypes().length == tokens.length - 1) found = m;
        }
        if (found == null) return "no UnityProxy method " + tokens[0];
        int n = found.getParameterTypes().length;
        if (n != tokens.length - 1) {
            // a single method whose last argument holds spaces (JSON): the rest of the line is that argument
            if (named > 1 || n == 0 || tokens.length - 1 < n) return "usage: " + found;
            tokens = line.split(" +", n + 1);
        }
        Object[] args = new Object[n];
        for (int i = 0; i < n; i++) args[i] = convert(tokens[i + 1], found.getParameterTypes()[i]);
        Object value;
        try {
            value = found.invoke(null, args);
        } catch (InvocationTargetException e) {
            printCrash(e.getCause());
            return null;
        }
        return found.getReturnType() == void.class ? "return: void" : "return: " + value;
    }

    /**
     * "server setUpdate true false false 2.0": calls the stand-in server's public test-state method of that name.
     * Not the two that pay: billing answers unpaid unless a test's own call says otherwise.
     */
    private String callServer(String call) throws Exception {
        String[] tokens = call.split(" +");
        if (tokens[0].equals("creditBalance") || tokens[0].equals("approvePendingOrder")) return "refused: " + tokens[0] + " is for tests only";
        for (Method m : StandInServer.class.getMethods()) {
            if (!m.getName().equals(tokens[0]) || m.getParameterTypes().length != tokens.length - 1) continue;
            Object[] args = new Object[tokens.length - 1];
            for (int i = 0; i < args.length; i++) args[i] = convert(tokens[i + 1], m.getParameterTypes()[i]);
            Object value = m.invoke(server, args);
            return m.getReturnType() == void.class ? "server: void" : "server: " + value;
        }
        return "no server method " + call;
    }

    private static Object convert(String s, Class<?> type) {
        if (type == String.class || type == CharSequence.class || type == Object.class) return s.equals("null") ? null : s;
        if (type == int.class || type == Integer.class) return Integer.valueOf(s);
        if (type == long.class || type == Long.class) return Long.valueOf(s);
        if (type == boolean.class || type == Boolean.class) return Boolean.valueOf(s);
        if (type == double.class || type == Double.class) return Double.valueOf(s);
        if (type == float.class || type == Float.class) return Float.valueOf(s);
        throw new IllegalArgumentException("cannot pass " + type.getName() + " from the console");
    }

    private String click(String what) throws Exception {
        Dialog d = topDialog();
        if (d instanceof AlertDialog) {
            int which = what.equalsIgnoreCase("positive") ? DialogInterface.BUTTON_POSITIVE
                    : what.equalsIgnoreCase("negative") ? DialogInterface.BUTTON_NEGATIVE
                    : what.equalsIgnoreCase("neutral") ? DialogInterface.BUTTON_NEUTRAL : 0;
            if (which != 0 && ((AlertDialog) d).getButton(which) != null) {
                ((AlertDialog) d).getButton(which).performClick();
                return null;
            }
        }
        View v = findView(what);
        if (v == null) return renderer.click(webView(), what) ? null : "nothing to click: " + what;
        // a text inside a list row or a plain label clicks the row or the nearest clickable parent
        View target = v;
        while (!target.isClickable()) {
            ViewParent p = target.getParent();
            if (p instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) p;
                int pos = list.getPositionForView(target);
                list.performItemClick(target, pos, list.getItemIdAtPosition(pos));
                return null;
            }
            if (!(p instanceof View)) {
                target = v;
                break;
            }
            target = (View) p;
        }
        if (!target.isEnabled()) return "disabled: " + what;
        target.performClick();
        return null;
    }

    /** The visible view with this text or id name: in the top dialog first, then in the top activity. */
    private View findView(String what) {
        return findView(what, View.class);
    }

    /** The same, of that kind only (an app field named "content" is not android's content frame). */
    private View findView(String what, Class<? extends View> kind) {
        List<View> roots = new ArrayList<View>();
        Dialog d = topDialog();
        if (d != null) roots.add(d.getWindow().getDecorView());
        roots.addAll(otherWindows());
        if (top() != null) roots.add(top().getWindow().getDecorView());
        for (View root : roots) {
            List<View> views = new ArrayList<View>();
            collect(root, views);
            for (View v : views) {
                if (!kind.isInstance(v)) continue;
                if (what.equals(idName(v))) return v;
                if (v instanceof TextView && what.equals(String.valueOf(((TextView) v).getText()).trim())) return v;
            }
        }
        return null;
    }

    /** The visible web view of the top activity, or null. */
    private WebView webView() {
        List<View> views = new ArrayList<View>();
        if (top() != null) collect(top().getWindow().getDecorView(), views);
        for (View v : views) {
            if (v instanceof WebView) return (WebView) v;
        }
        return null;
    }

    // ---- running the app

    /**
     * Runs the app until nothing more happens for a while and the server answers no request, bounded; the clock
     * runs ahead of real time.
     */
    private void settle() {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        String last = null;
        int quiet = 0;
        for (int round = 0; round < 150 && quiet < 40; round++) {
            try {
                main.idle();
                follow();
                Thread.sleep(20);
                main.idleFor(Duration.ofMillis(100));
                follow();
            } catch (Throwable e) {
                printCrash(e);
            }
            unity.addAll(UnityPlayer.takeMessages());
            String now = stack.size() + "|" + top() + "|" + unity.size() + "|" + ShadowToast.shownToastCount() + "|" + screen();
            // a request still being answered is not quiet, however long the answer takes
            quiet = now.equals(last) && !server.isAnswering() ? quiet + 1 : 0;
            last = now;
        }
    }

    /** Brings up started activities and takes down finished ones, driving their lifecycles. */
    private void follow() throws Exception {
        boolean changed = true;
        while (changed) {
            changed = false;
            Intent next = shadowOf(app).peekNextStartedActivity();
            if (next != null) {
                ShadowActivity.IntentForResult started = shadowOf(app).getNextStartedActivityForResult();
                shadowOf(app).getNextStartedActivity();
                startActivity(next, started != null ? started.requestCode : -1, top());
                changed = true;
            }
            changed |= followServices();
            for (int i = stack.size() - 1; i >= 0; i--) {
                Entry e = stack.get(i);
                if (!e.activity.isFinishing()) continue;
                boolean wasTop = i == stack.size() - 1;
                if (e.resumed) e.controller.pause();
                stack.remove(i);
                if (e.requestCode >= 0 && e.caller != null && !e.caller.isFinishing()) {
                    ShadowActivity child = shadowOf(e.activity);
                    shadowOf(e.caller).receiveResult(e.intent, child.getResultCode(), child.getResultIntent());
                }
                if (wasTop && top() != null) resume(stack.get(stack.size() - 1));
                if (!e.stopped) e.controller.stop();
                if (stack.isEmpty()) out.println("last activity finished: " + e.activity.getClass().getName()); // its onDestroy may end the process
                e.controller.destroy();
                changed = true;
                break;
            }
        }
    }

    /** Runs started services (create once, then a start command each time) and destroys stopped ones. */
    @SuppressWarnings("unchecked")
    private boolean followServices() throws Exception {
        boolean changed = false;
        Intent intent;
        // stopped ones first: a restart (stop, then start) ends with the service running
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            ServiceController<? extends Service> c = intent.getComponent() == null ? null : services.remove(intent.getComponent().getClassName());
            if (c != null) c.destroy();
            changed = true;
        }
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            changed = true;
            String name = intent.getComponent() != null ? intent.getComponent().getClassName() : null;
            if (name == null) {
                out.println("service outside the app: " + intent);
                continue;
            }
            ServiceController<? extends Service> c = services.get(name);
            if (c == null) {
                c = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                services.put(name, c);
            }
            c.withIntent(intent).startCommand(0, ++startId);
        }
        for (String name : new ArrayList<String>(services.keySet())) {
            if (shadowOf(services.get(name).get()).isStoppedBySelf()) {
                services.remove(name).destroy();
                changed = true;
            }
        }
        return changed;
    }

    private void startActivity(Intent intent, int requestCode, Activity caller) {
        Class<? extends Activity> cls = activityClass(intent);
        if (cls == null) {
            out.println("started outside the app: " + intent);
            return;
        }
        Entry prev = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (prev != null && prev.resumed) {
            prev.controller.pause();
            prev.resumed = false;
        }
        Entry e = new Entry();
        e.controller = Robolectric.buildActivity(cls, intent);
        e.activity = e.controller.get();
        started.add(e.activity);
        e.caller = caller;
        e.intent = intent;
        e.requestCode = requestCode;
        stack.add(e);
        try {
            e.controller.setup();
        } catch (Throwable t) {
            printCrash(t);
        }
        if (prev != null && !prev.activity.isFinishing() && !prev.stopped) {
            prev.controller.stop();
            prev.stopped = true;
        }
    }

    @SuppressWarnings("unchecked")
    private Class<? extends Activity> activityClass(Intent intent) {
        String name = intent.getComponent() != null ? intent.getComponent().getClassName() : null;
        if (name == null) {
            ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
            if (info == null || info.activityInfo == null) return null;
            name = info.activityInfo.name;
        }
        try {
            Class<?> cls = Class.forName(name);
            return Activity.class.isAssignableFrom(cls) ? (Class<? extends Activity>) cls : null;
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    private void resume(Entry e) {
        if (e.stopped) e.controller.restart();
        e.controller.resume();
        e.resumed = true;
        e.stopped = false;
    }

    private Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).activity;
    }

    // ---- what is on screen

    /** Showing dialogs over the top activity (or of no known activity), oldest first. */
    private List<Dialog> dialogs() {
        List<Dialog> shown = new ArrayList<Dialog>();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (!d.isShowing()) continue;
            Activity owner = activityOf(d.getContext());
            if (owner == null || owner == top()) shown.add(d);
        }
        return shown;
    }

    private Dialog topDialog() {
        List<Dialog> shown = dialogs();
        return shown.isEmpty() ? null : shown.get(shown.size() - 1);
    }

    private static Activity activityOf(Context c) {
        while (c instanceof ContextWrapper) {
            if (c instanceof Activity) return (Activity) c;
            c = ((ContextWrapper) c).getBaseContext();
        }
        return null;
    }

    private String screen() {
        StringBuilder sb = new StringBuilder();
        Activity top = top();
        sb.append("activity: ").append(top == null ? "(none)" : top.getClass().getName()).append('\n');
        if (top != null) texts(top.getWindow().getDecorView(), sb);
        for (Dialog d : dialogs()) {
            sb.append("dialog: ").append(d.getClass().getName()).append('\n');
            texts(d.getWindow().getDecorView(), sb);
        }
        for (View w : otherWindows()) {
            sb.append("window: ").append(w.getClass().getName()).append('\n');
            texts(w, sb);
        }
        return sb.toString();
    }

    /** Visible windows that are neither an activity's nor a dialog's (pop-ups, floating views) over the top activity. */
    private List<View> otherWindows() {
        List<View> known = new ArrayList<View>();
        for (Activity a : started) known.add(a.getWindow().getDecorView());
        for (Dialog d : ShadowDialog.getShownDialogs()) known.add(d.getWindow().getDecorView());
        List<View> others = new ArrayList<View>();
        for (View w : WindowManagerGlobal.getInstance().getWindowViews()) {
            Activity owner = activityOf(w.getContext());
            if (!known.contains(w) && w.getVisibility() == View.VISIBLE && (owner == null || owner == top())) others.add(w);
        }
        return others;
    }

    private void texts(View root, StringBuilder sb) {
        List<View> views = new ArrayList<View>();
        collect(root, views);
        for (View v : views) {
            String id = idName(v);
            String kind = v.getClass().getSimpleName() + (id != null ? "#" + id : "");
            if (v instanceof TextView) {
                TextView t = (TextView) v;
                String text = String.valueOf(t.getText());
                if (text.isEmpty() && !(v instanceof EditText) && !v.isClickable()) continue;
                sb.append("  ").append(kind).append(": \"").append(text.replace("\n", "\\n")).append('"');
                if (v instanceof EditText && t.getHint() != null) sb.append(" hint \"").append(t.getHint()).append('"');
                if (!v.isEnabled()) sb.append(" (disabled)");
                sb.append('\n');
            } else if (v instanceof WebView) {
                sb.append("  ").append(kind).append(": ").append(((WebView) v).getUrl()).append('\n');
                renderer.render((WebView) v, sb); // the page in it, which Robolectric does not render
            } else if (v.isClickable() && id != null && !(v instanceof ViewGroup && ((ViewGroup) v).getChildCount() > 0)) {
                sb.append("  ").append(kind).append(" (clickable)\n");
            }
        }
    }

    /** The visible views of a tree, in drawing order. */
    private static void collect(View v, List<View> views) {
        if (v.getVisibility() != View.VISIBLE) return;
        views.add(v);
        if (v instanceof ViewGroup && !(v instanceof WebView)) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), views);
        }
    }

    private static String idName(View v) {
        if (v.getId() == View.NO_ID || v.getId() == 0) return null;
        try {
            return v.getResources().getResourceEntryName(v.getId());
        } catch (RuntimeException e) {
            return null;
        }
    }

    private void report(String result) {
        for (String m : unity) out.println("unity: " + m);
        unity.clear();
        if (result != null) out.println(result);
        out.print(screen());
        Toast toast = ShadowToast.getLatestToast();
        if (toast != null && toast != lastToast) {
            lastToast = toast;
            String text = ShadowToast.getTextOfLatestToast();
            if (text == null && toast.getView() != null) {
                StringBuilder sb = new StringBuilder();
                texts(toast.getView(), sb);
                text = sb.toString().trim();
            }
            out.println("toast: " + text);
        }
    }

    private void printCrash(Throwable e) {
        Throwable root = rootCause(e);
        if (root instanceof SecurityException && String.valueOf(root.getMessage()).startsWith("exit ")) {
            out.println("the process ended (" + root.getMessage() + "); the screens still open go on");
            return;
        }
        out.println("crash: " + e);
        StackTraceElement[] trace = e.getStackTrace();
        for (int i = 0, shown = 0; i < trace.length && shown < 12; i++) {
            String cls = trace[i].getClassName();
            if (cls.startsWith(StartConsole.class.getName()) || cls.startsWith("org.robolectric.")) break;
            if (cls.contains(".reflect.")) continue;
            out.println("    at " + trace[i]);
            shown++;
        }
        if (root != e) out.println("  caused by: " + root);
    }

    private static Throwable rootCause(Throwable e) {
        while (e.getCause() != null && e.getCause() != e) e = e.getCause();
        return e;
    }
}
