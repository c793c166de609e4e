/*
 * Base class for Robolectric tests that drive the app only through Capacitor's bridge, as the
 * front end would. Before each test, launch() resets the store singleton, gives Robolectric a
 * WebView package and builds MainActivity. post() sends a plugin message, and answer() keeps
 * calling pump() until a reply with that callbackId turns up. pump() plays Android's side: it
 * feeds started and stopped service intents to one ServiceController, answers activities started
 * for a result from the allow set, runs the main looper and turns captured fromNative scripts into
 * JSON messages. The fields service, messages, nextId and listener hold per-test state that these
 * helpers share, and stopService() ends any service still running.
 */
package com.ellelix.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWebView;

/**
 * Launches MainActivity as Android does and calls the plugins through the bridge's JavaScript
 * interface with the messages the front end posts. While it waits for an answer it plays Android's
 * part: it runs the service that the app starts or stops and answers the permission dialogs and the
 * battery screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowServiceWorkerController.class, AppTest.ShadowScriptWebView.class})
public abstract class AppTest {
    /** Keeps every script the bridge evaluates: its answers and events to the front end. */
    @Implements(WebView.class)
    public static class ShadowScriptWebView extends ShadowWebView {
        /**
         * The list is synchronized because the bridge can evaluate scripts off the test thread
         * while pump() removes them on it.
         */
        static final List<String> SCRIPTS = Collections.synchronizedList(new ArrayList<>());

        @Implementation
        @Override
        protected void evaluateJavascript(final String script, final ValueCallback<String> callback) {
            // The script is only recorded and never run, and the callback is never called, so
            // pump() is the only reader.
            SCRIPTS.add(script);
        }
    }

    static final String FINE = android.Manifest.permission.ACCESS_FINE_LOCATION;
    static final String COARSE = android.Manifest.permission.ACCESS_COARSE_LOCATION;
    // Prefix of the extras that Activity's permission-request intent uses; pump() appends NAMES to
    // read the asked names and RESULTS to write back the grants.
    private static final String PERMISSIONS = "android.content.pm.extra.REQUEST_PERMISSIONS_";

    protected Application app;
    protected ActivityController<MainActivity> activity;
    protected ServiceController<HikeRecordingService> service;
    /** Permissions that a dialog grants when it asks for them; it denies the rest. */
    protected final Set<String> allow = new HashSet<>();
    /** What each dialog asked, in order: the permission names, or the screen's action. */
    protected final List<String> asked = new ArrayList<>();
    // Parsed fromNative messages that answer() has not claimed yet; a message for another
    // callbackId stays here until a later answer() asks for it.
    private final List<JSONObject> messages = new ArrayList<>();
    // Incremented before use, so the first callbackId of a test is "1".
    private int nextId;
    // The callbackId of the "fix" addListener call. record() sets it once per test and fix()
    // reuses it for every event.
    private String listener;

    @Before
    public void launch() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Each test has its own files dir, so the store singleton starts afresh as in a new process.
        final Field store = HikeRecordingStore.class.getDeclaredField("instance");
        store.setAccessible(true);
        // Sets the private static field to null, so the next access builds the store again against
        // this test's files dir.
        store.set(null, null);
        final PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "140.0.7339.0";
        // Gives the shadow a current WebView package, so a lookup of it during bridge startup
        // finds one.
        ShadowWebView.setCurrentWebViewPackage(webView);
        // SCRIPTS is static, so scripts left over from the previous test would otherwise show up
        // as this test's messages.
        ShadowScriptWebView.SCRIPTS.clear();
        // setup() takes the activity through create, start and resume, so the bridge and its
        // plugins exist before any post().
        activity = Robolectric.buildActivity(MainActivity.class).setup();
    }

    @After
    public void stopService() {
        if (service != null) {
            // The service is asked to stop before it is destroyed;
            // aSessionStillRecordingBringsTheServiceBack shows that a destroy alone, while
            // recording, starts it again.
            HikeRecordingService.requestStop(app);
            service.destroy();
        }
    }

    // Builds the message the front end posts, with pluginId fixed to HikeRecorder, and returns its
    // callbackId without waiting. The options text must be a JSON object and is inserted as it
    // stands, unescaped.
    protected String post(final String method, final String options) {
        final String id = String.valueOf(++nextId);
        // The bridge registers its MessageHandler as the JavaScript interface named
        // "androidBridge", so calling postMessage here enters the same path a page message takes.
        final MessageHandler handler = (MessageHandler) shadowOf(webView()).getJavascriptInterface("androidBridge");
        handler.postMessage("{\"type\":\"message\",\"callbackId\":\"" + id + "\",\"pluginId\":\"HikeRecorder\","
                + "\"methodName\":\"" + method + "\",\"options\":" + options + "}");
        return id;
    }

    protected JSONObject call(final String method, final String options) throws Exception {
        return answer(post(method, options));
    }

    /** The next message to the front end for callbackId id: a call's answer, or a listener's event. */
    protected JSONObject answer(final String id) throws Exception {
        // Gives up after 10 s of wall-clock time; each round pumps, scans the messages, then
        // sleeps 5 ms.
        final long end = System.currentTimeMillis() + 10_000L;
        while (System.currentTimeMillis() < end) {
            pump();
            for (final JSONObject message : messages) {
                if (id.equals(message.optString("callbackId"))) {
                    // The method returns right after the removal, so the loop never goes on over
                    // the changed list.
                    messages.remove(message);
                    return message;
                }
            }
            Thread.sleep(5L);
        }
        throw new AssertionError("No answer for callback " + id);
    }

    /** Listens for "fix", grants fine location and starts recording trackId; the service then runs. */
    protected void record(final String trackId) throws Exception {
        // Only the first record() of a test posts addListener, so the listener outlives a stop and
        // a new start.
        if (listener == null) {
            listener = post("addListener", "{\"eventName\":\"fix\"}");
        }
        // Permission is granted before start, because start without fine location answers
        // NOT_AUTHORIZED.
        shadowOf(app).grantPermissions(FINE);
        final JSONObject answer = call("start", "{\"trackId\":\"" + trackId + "\"}");
        if (!answer.getBoolean("success")) {
            throw new AssertionError(answer.toString());
        }
    }

    /**
     * Delivers a GPS fix, more than a second after the last one as the service asks for one a
     * second, and returns the "fix" event that the front end receives once it is stored.
     */
    protected JSONObject fix(final double latitude, final double longitude) throws Exception {
        // Elapsed time is read after the advance, so each fix carries a time 1.1 s past the last
        // one; for example, fixes at 1.1 s and 2.2 s both clear a one-second interval.
        ShadowSystemClock.advanceBy(Duration.ofMillis(1_100L));
        final Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(5f);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // The shadow LocationManager passes the location to the listeners registered with it, here
        // the service's.
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(location);
        // The event reuses the listener's callbackId, and its payload sits under "data".
        return answer(listener).getJSONObject("data");
    }

    protected WebView webView() {
        return activity.get().getBridge().getWebView();
    }

    private void pump() throws Exception {
        // Each pump takes at most one started intent; several starts are handled over several
        // rounds of answer().
        final Intent started = shadowOf(app).getNextStartedService();
        if (started != null) {
            // One controller is reused for later start commands, the way a running service gets
            // onStartCommand again without being created again.
            if (service == null) {
                service = Robolectric.buildService(HikeRecordingService.class, started).create();
            }
            service.startCommand(0, 1);
        }
        // A stop destroys the controller and forgets it, so the next start builds a new one. A
        // stop while service is null is taken from the queue and dropped.
        if (shadowOf(app).getNextStoppedService() != null && service != null) {
            service.destroy();
            service = null;
        }
        final ShadowActivity screen = shadowOf(activity.get());
        final ShadowActivity.IntentForResult dialog = screen.getNextStartedActivityForResult();
        if (dialog != null) {
            // A dialog opened from the plugins' thread is answered once that thread has finished
            // opening it, as Activity marks its permission request only after it starts the dialog.
            final CountDownLatch opened = new CountDownLatch(1);
            // The countdown is queued on the bridge's executor behind the task that opened the
            // dialog. The wait returns after 10 s even if it never runs.
            activity.get().getBridge().execute(opened::countDown);
            opened.await(10L, TimeUnit.SECONDS);
            final Intent result = new Intent();
            final String[] names = dialog.intent.getStringArrayExtra(PERMISSIONS + "NAMES");
            // With no names extra the activity is not a permission request, such as the battery
            // screen, so its action is logged and it gets RESULT_OK with an empty intent.
            if (names == null) {
                asked.add(dialog.intent.getAction());
            } else {
                final int[] results = new int[names.length];
                for (int i = 0; i < names.length; i++) {
                    // The permission is granted in the shadow app as well, because later
                    // permission checks read the app's state, not this result.
                    if (allow.contains(names[i])) {
                        shadowOf(app).grantPermissions(names[i]);
                    }
                    results[i] = allow.contains(names[i])
                            ? PackageManager.PERMISSION_GRANTED
                            : PackageManager.PERMISSION_DENIED;
                }
                // A dialog that asks for several permissions is logged as one entry; fine and
                // coarse asked together give "FINE,COARSE".
                asked.add(String.join(",", names));
                result.putExtra(PERMISSIONS + "NAMES", names).putExtra(PERMISSIONS + "RESULTS", results);
            }
            // RESULT_OK is sent even when everything is denied; a denial travels only in the
            // results array.
            screen.receiveResult(dialog.intent, Activity.RESULT_OK, result);
        }
        // Running the looper delivers the result callback and whatever the main thread had queued,
        // such as scripts.
        shadowOf(Looper.getMainLooper()).idle();
        while (!ShadowScriptWebView.SCRIPTS.isEmpty()) {
            final String script = ShadowScriptWebView.SCRIPTS.remove(0);
            if (script.startsWith("window.Capacitor.fromNative(")) {
                // Keeps the text between the first '(' and the last ')', so
                // "window.Capacitor.fromNative({...})" yields "{...}". Scripts of any other form
                // are dropped.
                messages.add(new JSONObject(script.substring(script.indexOf('(') + 1, script.lastIndexOf(')'))));
            }
        }
    }
}
