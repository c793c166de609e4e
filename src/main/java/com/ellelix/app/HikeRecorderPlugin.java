/*
 * Exposes hike recording to the web layer as a Capacitor plugin. prepare walks a permission chain:
 * fine location first, then notifications on API 33+, then background location on API 29+, then a
 * battery-optimization exemption. It resolves at the end even when the later steps are refused.
 * start, stop, clear and drain run one at a time, in order, on a shared daemon thread. start and
 * stop wait up to eight seconds on a latch the service counts down. The running service pushes
 * each stored fix back through the static instance as a "fix" event, while session reads the store
 * directly on the calling thread.
 */
package com.ellelix.app;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.activity.result.ActivityResult;
import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;

@CapacitorPlugin(
        name = "HikeRecorder",
        permissions = {
                @Permission(
                        alias = "location",
                        strings = {
                                Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.ACCESS_COARSE_LOCATION
                        }
                ),
                @Permission(
                        alias = "background",
                        strings = Manifest.permission.ACCESS_BACKGROUND_LOCATION
                ),
                @Permission(
                        alias = "notifications",
                        strings = Manifest.permission.POST_NOTIFICATIONS
                )
        }
)
public class HikeRecorderPlugin extends Plugin {
    // One thread serializes start, stop, clear and drain, so a stop cannot overlap a start that is
    // still waiting on its latch. It also keeps those waits of up to eight seconds off the thread
    // that dispatched the call. The thread is a daemon so it never keeps the process alive.
    private static final ExecutorService EXEC = Executors.newSingleThreadExecutor(runnable -> {
        final Thread thread = new Thread(runnable, "hike-recorder");
        thread.setDaemon(true);
        return thread;
    });

    // The loaded plugin instance, used by the service to forward fixes.
    private static volatile HikeRecorderPlugin instance;

    // Returns null before load and after handleOnDestroy, so the service must check for null
    // before forwarding a fix.
    static HikeRecorderPlugin current() {
        return instance;
    }

    // Set in load; store() fetches it again if a method runs while it is still null.
    private HikeRecordingStore store;

    // Called on the main thread from HikeRecordingService.publish. When the bridge is gone the
    // event is dropped, but the fix is already in the log, so drain still returns it.
    void emitFix(final JSObject fix) {
        if (getBridge() != null) {
            notifyListeners("fix", fix);
        }
    }

    @Override
    public void load() {
        instance = this;
        store = HikeRecordingStore.get(getContext());
    }

    @Override
    protected void handleOnDestroy() {
        // Clears the field only if it still points here, so a newer plugin instance that already
        // registered itself is not wiped out.
        if (instance == this) {
            instance = null;
        }
    }

    @PluginMethod
    public void prepare(final PluginCall call) {
        // Coarse-only access counts as not granted here, so the location request is issued again
        // to obtain precise access.
        if (!fineGranted()) {
            requestPermissionForAlias("location", call, "locationResult");
            return;
        }
        requestNotifications(call);
    }

    @PermissionCallback
    private void locationResult(final PluginCall call) {
        // locationError is null only when fine location is held. With coarse access only, the call
        // is rejected with the precise-location message.
        final String error = locationError();
        if (error != null) {
            call.reject(error, "NOT_AUTHORIZED");
            return;
        }
        requestNotifications(call);
    }

    private void requestNotifications(final PluginCall call) {
        // Below API 33 there is no runtime notification permission, so this step is skipped. It is
        // also skipped when the state is already granted or denied, so the user is prompted only
        // while the state is still a prompt.
        if (Build.VERSION.SDK_INT >= 33
                && (getPermissionState("notifications") == PermissionState.PROMPT
                || getPermissionState("notifications") == PermissionState.PROMPT_WITH_RATIONALE)) {
            requestPermissionForAlias("notifications", call, "notificationResult");
            return;
        }
        requestBackground(call);
    }

    @PermissionCallback
    private void notificationResult(final PluginCall call) {
        // Continues whether or not notifications were granted.
        requestBackground(call);
    }

    private void requestBackground(final PluginCall call) {
        // This is reached only after fine location is held, because background location can only
        // be requested on top of foreground access on API 29+.
        if (Build.VERSION.SDK_INT >= 29
                && ContextCompat.checkSelfPermission(
                        getContext(),
                        Manifest.permission.ACCESS_BACKGROUND_LOCATION
                ) != PackageManager.PERMISSION_GRANTED) {
            requestPermissionForAlias("background", call, "backgroundResult");
            return;
        }
        requestBattery(call);
    }

    @PermissionCallback
    private void backgroundResult(final PluginCall call) {
        // The chain continues whatever the user chose; background access is not required to
        // resolve prepare.
        requestBattery(call);
    }

    // Asks for an exemption from battery optimizations; resolves either way.
    private void requestBattery(final PluginCall call) {
        final PowerManager power = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
        final String pkg = getContext().getPackageName();
        // A missing PowerManager, or an app that is already exempt, resolves at once without
        // opening settings.
        if (power == null || power.isIgnoringBatteryOptimizations(pkg)) {
            call.resolve();
            return;
        }
        try {
            final Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            intent.setData(Uri.parse("package:" + pkg));
            // The settings screen's result arrives in batteryResult. If launching the intent
            // throws, for example because no activity handles it, the catch resolves instead.
            startActivityForResult(call, intent, "batteryResult");
        } catch (RuntimeException error) {
            // Recording does not depend on the exemption.
            call.resolve();
        }
    }

    @ActivityCallback
    private void batteryResult(final PluginCall call, final ActivityResult result) {
        // The result code is ignored, so prepare resolves whether or not the exemption was
        // granted.
        call.resolve();
    }

    @PluginMethod
    public void start(final PluginCall call) {
        final String trackId = call.getString("trackId");
        // A missing or empty trackId is rejected before any work is queued, because begin needs a
        // non-null id to compare sessions.
        if (trackId == null || trackId.isEmpty()) {
            call.reject("Could not start GPS");
            return;
        }
        final String permissionError = locationError();
        if (permissionError != null) {
            call.reject(permissionError, "NOT_AUTHORIZED");
            return;
        }
        if (!locationEnabled()) {
            call.reject("GPS unavailable");
            return;
        }
        // Validation above runs on the calling thread; the blocking parts run on EXEC.
        EXEC.execute(() -> {
            try {
                // The session must be marked recording before the service starts. onStartCommand
                // stops itself when it finds no active session.
                store().begin(trackId);
                // With a service already running, begin has just resumed or replaced the session
                // it writes to, so there is nothing to start.
                if (HikeRecordingService.isRunning()) {
                    call.resolve();
                    return;
                }
                // The latch is armed before the service is started, so it already exists when
                // onStartCommand's finally counts it down. That countdown happens on both the
                // success path and the failure path.
                final CountDownLatch latch = HikeRecordingService.armStart();
                ContextCompat.startForegroundService(
                        getContext(),
                        new Intent(getContext(), HikeRecordingService.class)
                );
                // The service owns foreground promotion and location startup;
                // resolve only after it verifies both.
                if (!latch.await(8, TimeUnit.SECONDS) || !HikeRecordingService.isRunning()) {
                    // This covers an eight-second timeout, or a countdown from a failed start.
                    // startError returns the service's lastError or the generic message.
                    call.reject(HikeRecordingService.startError());
                    return;
                }
                call.resolve();
            } catch (Exception error) {
                // This catches, for example, an IOException from begin, an interrupted wait, or
                // startForegroundService throwing.
                call.reject("Could not start GPS");
            }
        });
    }

    @PluginMethod
    public void stop(final PluginCall call) {
        EXEC.execute(() -> {
            try {
                // Even with no service running, the stored flag is cleared, so resumeIfNeeded will
                // not bring recording back later.
                if (!HikeRecordingService.isRunning()) {
                    store().setRecording(false);
                    call.resolve();
                    return;
                }
                // requestStop sets explicitStop, so onDestroy marks the session not recording,
                // skips the auto-restart and then counts the latch down.
                final CountDownLatch latch = HikeRecordingService.requestStop(getContext());
                if (!latch.await(8, TimeUnit.SECONDS)) {
                    call.reject("Could not stop GPS");
                    return;
                }
                call.resolve();
            } catch (Exception error) {
                call.reject("Could not stop GPS");
            }
        });
    }

    @PluginMethod
    public void clear(final PluginCall call) {
        EXEC.execute(() -> {
            try {
                // The service is stopped first, so it is not appending to the log while the files
                // are deleted.
                if (HikeRecordingService.isRunning()) {
                    final CountDownLatch latch = HikeRecordingService.requestStop(getContext());
                    if (!latch.await(8, TimeUnit.SECONDS)) {
                        call.reject("Could not clear recording");
                        return;
                    }
                }
                store().clear();
                call.resolve();
            } catch (Exception error) {
                call.reject("Could not clear recording");
            }
        });
    }

    @PluginMethod
    public void drain(final PluginCall call) {
        // With since defaulting to 0, every fix is returned, because seq numbers start at 1. For
        // example, since 5 returns seq 6 onward.
        final Integer since = call.getInt("since", 0);
        final long value = since == null ? 0 : since;
        EXEC.execute(() -> {
            try {
                final JSONArray array = store().drain(value);
                final JSObject response = new JSObject();
                // The array is sent as one serialized string under "json", not as a structured
                // array.
                response.put("json", array.toString());
                call.resolve(response);
            } catch (Exception error) {
                call.reject("Could not read GPS fixes");
            }
        });
    }

    @PluginMethod
    public void session(final PluginCall call) {
        // This runs directly on the calling thread, not on EXEC; the store's lock still orders it
        // against queued writes.
        final HikeRecordingStore.Session session = store().session();
        final JSObject response = new JSObject();
        // recording is the stored flag and running is the live service flag. They can differ, for
        // example a session still marked recording while no service is running.
        response.put("recording", session != null && session.recording);
        response.put("running", HikeRecordingService.isRunning());
        response.put("startedAt", session == null ? 0 : session.startedAt);
        if (session != null) {
            response.put("trackId", session.trackId);
        }
        call.resolve(response);
    }

    // A lazy fallback for calls that arrive while the field is still null.
    private HikeRecordingStore store() {
        if (store == null) {
            store = HikeRecordingStore.get(getContext());
        }
        return store;
    }

    private boolean fineGranted() {
        return ContextCompat.checkSelfPermission(
                getContext(),
                Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED;
    }

    // Returns null when fine location is held. With coarse access only it returns "Precise
    // location is required."; with neither it returns the general message.
    private String locationError() {
        if (fineGranted()) {
            return null;
        }
        final boolean coarse = ContextCompat.checkSelfPermission(
                getContext(),
                Manifest.permission.ACCESS_COARSE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED;
        return coarse
                ? "Precise location is required."
                : "Location permission is required to record a hike.";
    }

    private boolean locationEnabled() {
        final LocationManager manager = (LocationManager) getContext().getSystemService(
                Context.LOCATION_SERVICE
        );
        if (manager == null) {
            return false;
        }
        // API 28+ has a single location switch. Older versions count location as on when either
        // the GPS or the network provider is enabled.
        if (Build.VERSION.SDK_INT >= 28) {
            return manager.isLocationEnabled();
        }
        try {
            return manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                    || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (RuntimeException error) {
            // A provider query that throws is treated as location being off.
            return false;
        }
    }
}
