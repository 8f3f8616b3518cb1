package com.welnerix.redsky;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.startup.InitializationProvider;

import com.getcapacitor.MessageHandler;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWebView;

/**
 * The phone for the tests: Robolectric, with what a phone has and Robolectric lacks (a WebView
 * package, WorkManager's startup provider started, a validated Wi-Fi network), and the stand-ins of
 * stubs/ serving target/release and target/api. Calls reach the plugins as the web layer sends them.
 */
abstract class AppTest {
    static final String RELEASE = "127.0.0.2";
    static final String API = "127.0.0.3";
    static final String TOKEN = "test-token";
    static final Path RELEASE_DIR = Path.of("target/release/android");
    static final Path API_DIR = Path.of("target/api");

    Context context;
    ActivityController<MainActivity> controller;
    MainActivity activity;
    private int callbacks;

    @Before
    public void setUpPhone() throws Exception {
        context = RuntimeEnvironment.getApplication();
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "130.0.6723.102";
        ShadowWebView.setCurrentWebViewPackage(webView);

        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), wifi);

        // Each test is a fresh process on the phone, so WorkManager starts anew for it.
        for (String[] field : new String[][] {{"androidx.startup.AppInitializer", "sInstance"},
                {"androidx.work.impl.WorkManagerImpl", "sDefaultInstance"},
                {"androidx.work.impl.WorkManagerImpl", "sDelegatedInstance"}}) {
            Field singleton = Class.forName(field[0]).getDeclaredField(field[1]);
            singleton.setAccessible(true);
            singleton.set(null, null);
        }
        Robolectric.setupContentProvider(InitializationProvider.class, context.getPackageName() + ".androidx-startup");

        for (Path dir : List.of(RELEASE_DIR, API_DIR)) {
            clear(dir.toFile());
            Files.createDirectories(dir);
        }
        standIn(RELEASE, RELEASE_DIR.getParent().toString());
        standIn(API, API_DIR.toString(), TOKEN);
    }

    /** Starts MainActivity as Android starts it: created, started, resumed and shown. */
    void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /** Posts a plugin call to the bridge as the web layer does and returns the reply it sends back. */
    JSONObject call(String plugin, String method, String options) throws Exception {
        WebView webView = activity.getBridge().getWebView();
        MessageHandler bridge = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
        String id = "test" + ++callbacks;
        bridge.postMessage(new JSONObject().put("type", "message").put("callbackId", id).put("pluginId", plugin)
                .put("methodName", method).put("options", new JSONObject(options)).toString());
        JSONObject[] reply = new JSONObject[1];
        await(() -> {
            String js = shadowOf(webView).getLastEvaluatedJavascript();
            if (js == null || !js.contains("\"callbackId\":\"" + id + "\"")) return false;
            reply[0] = new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
            return true;
        });
        return reply[0];
    }

    /** The shown text view whose text starts with text, or null. */
    TextView shown(String text) {
        return view(TextView.class, v -> v.isShown() && v.getText().toString().startsWith(text));
    }

    /** The first view of the activity's window of that type that passes the test, or null. */
    <T extends View> T view(Class<T> type, Predicate<T> test) {
        ArrayDeque<View> views = new ArrayDeque<>(List.of(activity.getWindow().getDecorView()));
        while (!views.isEmpty()) {
            View view = views.poll();
            if (type.isInstance(view) && test.test(type.cast(view))) return type.cast(view);
            if (view instanceof ViewGroup group) {
                for (int i = 0; i < group.getChildCount(); i++) views.add(group.getChildAt(i));
            }
        }
        return null;
    }

    /** Waits for text to be shown and taps it. */
    void tap(String text) throws Exception {
        await(() -> shown(text) != null);
        shown(text).performClick();
    }

    /** Waits for the updater's threads to end and the main looper to run what they posted. */
    static void settle() throws Exception {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("update-")) thread.join(20_000);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Lets the main looper and the app's threads run until the condition holds, 20 s at most. */
    static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    /** Starts a stand-in of stubs/ on an address of stubs/hosts, unless one answers there already. */
    static void standIn(String address, String folder, String... token) throws Exception {
        if (answers(address)) return;
        List<String> command = new ArrayList<>(List.of(
                new File(System.getProperty("java.home"), "bin/java").getPath(), "stubs/StandIn.java",
                address, folder, "target/stubs"));
        command.addAll(Arrays.asList(token));
        Process process = new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(new File("target/stand-in-" + address + ".log")).start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        await(() -> {
            assertTrue("stand-in ended", process.isAlive());
            return answers(address);
        });
    }

    private static boolean answers(String address) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(address, 443), 200);
            return true;
        } catch (java.io.IOException e) {
            return false;
        }
    }

    static void stopStandIn(String address) {
        ProcessHandle.current().children().filter(p -> p.info().arguments()
                .map(args -> Arrays.asList(args).contains(address)).orElse(false))
                .forEach(p -> {
                    p.destroy();
                    p.onExit().join();
                });
    }

    static void clear(File file) {
        File[] children = file.listFiles();
        if (children != null) for (File child : children) clear(child);
        file.delete();
    }
}
