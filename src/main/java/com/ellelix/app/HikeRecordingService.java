/*
 * A foreground service that records location fixes for the active session in HikeRecordingStore.
 * It coordinates with the plugin through static volatile fields. armStart and requestStop hand out
 * latches that onStartCommand's finally and onDestroy count down, lastError carries the reason a
 * start failed, running reports the live state, and explicitStop tells onDestroy whether the stop
 * was requested. onStartCommand promotes to foreground, checks the session and fine location, then
 * registers a listener on a dedicated HandlerThread. Each fix is appended to the store, forwarded
 * to the plugin on the main thread, and renews a time-boxed partial wake lock. An unrequested
 * death of a started service with a still-recording session schedules resumeIfNeeded, at most once
 * per five seconds.
 */
package com.ellelix.app;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationRequest;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;

import org.json.JSONObject;

public class HikeRecordingService extends Service {
    static final String TAG = "HikeRecording";

    private static final String CHANNEL = "hike-recording";
    private static final int NOTIFICATION_ID = 7041;
    /**
     * The wake lock timeout, 12 h, renewed on each fix.
     */
    private static final long WAKE_MS = 12L * 60L * 60L * 1000L;
    /**
     * Main-thread handler used to deliver fixes to the plugin and to post the deferred restart.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * Becomes true only at the end of a successful onStartCommand. Every failure path and
     * onDestroy set it back to false.
     */
    private static volatile boolean running;
    /**
     * Cleared by armStart; a non-null value after listen marks the start as failed.
     */
    private static volatile String lastError;
    /**
     * Single-use: the finally in onStartCommand counts it down once and nulls it, so a later start
     * without armStart finds nothing to release.
     */
    private static volatile CountDownLatch starting;
    private static volatile CountDownLatch stopped;
    /**
     * Stays true from requestStop until the next armStart, and decides in onDestroy between
     * persisting the stop and auto-restarting.
     */
    private static volatile boolean explicitStop;
    /**
     * The elapsedRealtime of the last scheduled restart. It is read and written in onDestroy,
     * which runs on the main thread.
     */
    private static long lastAutoRestart;

    static boolean isRunning() {
        return running;
    }

    // If the store holds an active session and fine location is still
    // granted, bring the service back.
    static void resumeIfNeeded(final Context context) {
        // The application context is used, so nothing here is tied to the calling activity.
        final Context app = context.getApplicationContext();
        final HikeRecordingStore.Session session = HikeRecordingStore.get(app).session();
        // Returns when there is no session, the session is not recording, or the service is
        // already running.
        if (session == null || !session.recording || running) {
            return;
        }
        // Without fine location, onStartCommand would only stop again, so no start is attempted.
        if (ContextCompat.checkSelfPermission(app, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        try {
            // This call can throw, for example where starting foreground services from the
            // background is restricted. The failure is only logged.
            ContextCompat.startForegroundService(app, new Intent(app, HikeRecordingService.class));
        } catch (RuntimeException error) {
            Log.e(TAG, "resume failed", error);
        }
    }

    static String startError() {
        final String value = lastError;
        // For example, with lastError "GPS unavailable" it returns that text; with null or an
        // empty string it returns "Could not start GPS".
        return value == null || value.isEmpty() ? "Could not start GPS" : value;
    }

    static CountDownLatch armStart() {
        // Clearing explicitStop lets a later unrequested death auto-restart again. Clearing
        // lastError makes the check after listen reflect only this start.
        explicitStop = false;
        lastError = null;
        final CountDownLatch latch = new CountDownLatch(1);
        starting = latch;
        return latch;
    }

    static CountDownLatch requestStop(final Context context) {
        explicitStop = true;
        final CountDownLatch latch = new CountDownLatch(1);
        // The latch is published before stopService, so onDestroy finds it and counts it down.
        stopped = latch;
        context.stopService(new Intent(context, HikeRecordingService.class));
        return latch;
    }

    static void publish(final JSONObject fix) {
        final HikeRecorderPlugin plugin = HikeRecorderPlugin.current();
        // With no loaded plugin the event is skipped; the fix is already durable and drain can
        // return it later.
        if (plugin == null) {
            return;
        }
        // Serialized on the GPS thread and parsed again on the main thread, so the posted task
        // works on its own object.
        final String json = fix.toString();
        MAIN.post(() -> {
            try {
                plugin.emitFix(new JSObject(json));
            } catch (Exception error) {
                // JSON just produced by this class cannot fail to parse.
            }
        });
    }

    private HikeRecordingStore store;
    private HandlerThread thread;
    private LocationListener listener;
    private PowerManager.WakeLock wakeLock;
    /**
     * Set only after a complete start. onDestroy uses it so that services that failed to start
     * never auto-restart.
     */
    private boolean startedOk;

    @Override
    public IBinder onBind(final Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        store = HikeRecordingStore.get(this);
        try {
            // A service started with startForegroundService must call startForeground promptly, so
            // promotion comes before every check, including those that lead straight to stopping.
            final Notification notification = notification();
            if (Build.VERSION.SDK_INT >= 29) {
                // On API 29+ the location foreground type is declared, which is needed to keep
                // receiving location while in the background.
                startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
            } else {
                startForeground(NOTIFICATION_ID, notification);
            }
            final HikeRecordingStore.Session session = store.session();
            final boolean permission = ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED;
            // A sticky restart or resumeIfNeeded can arrive after the session ended or the
            // permission was revoked; both cases stop here.
            if (session == null || !session.recording || !permission) {
                // No active session or no fine location permission: stop.
                lastError = "Could not start GPS";
                running = false;
                stopForeground(STOP_FOREGROUND_REMOVE);
                stopSelf();
                return START_NOT_STICKY;
            }
            // listen reports failure only by setting lastError.
            listen();
            if (lastError != null) {
                running = false;
                stopForeground(STOP_FOREGROUND_REMOVE);
                stopSelf();
                return START_NOT_STICKY;
            }
            // Called after listen, because holdWake takes no lock while the listener is null.
            holdWake();
            startedOk = true;
            running = true;
            // START_STICKY asks the system to recreate the service after the process is killed.
            // The intent is unused, so a null restart intent works the same.
            return START_STICKY;
        } catch (RuntimeException error) {
            // Foreground promotion can be denied; fail without a sticky
            // restart and flag the errored state.
            Log.e(TAG, "foreground start failed", error);
            lastError = "Could not start GPS";
            running = false;
            stopSelf();
            return START_NOT_STICKY;
        } finally {
            // Runs on every path, including the early returns, so the start latch is always
            // released exactly once.
            final CountDownLatch latch = starting;
            starting = null;
            if (latch != null) {
                latch.countDown();
            }
        }
    }

    @Override
    public void onTaskRemoved(final Intent rootIntent) {
        // Deliberately ignored: recording must survive the app being swiped
        // away.
    }

    @Override
    public void onDestroy() {
        // The session is read before anything is torn down, so the resume decision sees the state
        // before an explicit stop clears the flag.
        final HikeRecordingStore.Session session = store == null ? null : store.session();
        // A restart happens only when this instance started successfully, the stop was not
        // requested, and the store still says recording, as when the system kills the service.
        final boolean resume = startedOk && !explicitStop && session != null && session.recording;
        // The listener is cleared before the wake lock is released, so a fix still queued on the
        // GPS thread cannot take a new lock.
        listenStop();
        synchronized (this) {
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
            }
            wakeLock = null;
        }
        running = false;
        // A requested stop persists recording=false, so resumeIfNeeded from MainActivity or
        // elsewhere does not restart it.
        if (explicitStop && store != null) {
            try {
                store.setRecording(false);
            } catch (Exception error) {
                Log.e(TAG, "session", error);
            }
        }
        // Counted down after the flag is persisted, so the plugin's stop resolves only once the
        // store reflects it.
        final CountDownLatch latch = stopped;
        stopped = null;
        if (latch != null) {
            latch.countDown();
        }
        if (resume) {
            final long now = SystemClock.elapsedRealtime();
            // For example, with the last restart at 100000 ms and now 103000 ms, the gap is 3000,
            // which is not over 5000, so no restart is posted.
            if (now - lastAutoRestart > 5_000L) {
                lastAutoRestart = now;
                final Context context = getApplicationContext();
                // Restart only after this service has finished tearing down.
                MAIN.post(() -> HikeRecordingService.resumeIfNeeded(context));
            }
        }
        super.onDestroy();
    }

    private Notification notification() {
        final NotificationManager manager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only on API 26+. Creating the same channel ID again on each start leaves
        // a single channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager != null) {
            final NotificationChannel channel = new NotificationChannel(
                    CHANNEL,
                    getString(R.string.recording_channel),
                    NotificationManager.IMPORTANCE_LOW
            );
            channel.setShowBadge(false);
            channel.setSound(null, null);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            manager.createNotificationChannel(channel);
        }
        final HikeRecordingStore.Session session = store == null ? null : store.session();
        // The chronometer counts from the session's start, so a resumed service shows the total
        // elapsed time. It falls back to now when startedAt is unset.
        final long when = session != null && session.startedAt > 0
                ? session.startedAt
                : System.currentTimeMillis();
        final Intent open = new Intent(this, MainActivity.class);
        // These flags bring an existing MainActivity to the front instead of stacking a new one.
        open.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_IMMUTABLE is required for PendingIntents on API 31+.
        final PendingIntent content = PendingIntent.getActivity(
                this,
                0,
                open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        return new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.ic_stat_recording)
                .setContentTitle(getString(R.string.recording_title))
                .setContentText(getString(R.string.recording_text))
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
                .setContentIntent(content)
                .setWhen(when)
                .setUsesChronometer(true)
                .setShowWhen(true)
                .build();
    }

    private void listen() {
        // A second call while a listener is registered does nothing, so updates are never
        // requested twice.
        if (listener != null) {
            return;
        }
        final LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            lastError = "GPS unavailable";
            return;
        }
        final String provider = provider(manager);
        // A dedicated thread keeps fix callbacks, and the fsync inside append, off the main
        // thread.
        thread = new HandlerThread("hike-gps");
        thread.start();
        listener = this::onLocation;
        try {
            // API 31+ takes a LocationRequest and an Executor. LooperExecutor routes those
            // callbacks onto the same HandlerThread the older overload uses.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                final LocationRequest request = new LocationRequest.Builder(1_000L)
                        .setQuality(LocationRequest.QUALITY_HIGH_ACCURACY)
                        .setMinUpdateIntervalMillis(1_000L)
                        .build();
                manager.requestLocationUpdates(provider, request, new LooperExecutor(thread.getLooper()), listener);
            } else {
                // Updates come every second with a minimum distance of 0 m, so fixes arrive even
                // while standing still.
                manager.requestLocationUpdates(provider, 1_000L, 0f, listener, thread.getLooper());
            }
        } catch (RuntimeException error) {
            Log.e(TAG, "location updates failed", error);
            lastError = "Could not start GPS";
            // On failure the thread that was just started is quit and the listener is dropped.
            listenStop();
        }
    }

    private void onLocation(final Location location) {
        try {
            // append fsyncs the line before returning, so only durable fixes are published.
            final JSONObject fix = store.append(location);
            publish(fix);
            // Each stored fix renews the time-boxed wake lock.
            holdWake();
        } catch (Exception error) {
            // A failed write loses this fix only; the listener stays registered.
            Log.e(TAG, "could not store fix", error);
        }
    }

    private void listenStop() {
        final LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // The guard lets this run twice, from listen's failure path and from onDestroy; the second
        // call finds nothing to remove.
        if (manager != null && listener != null) {
            try {
                manager.removeUpdates(listener);
            } catch (RuntimeException ignored) {
            }
        }
        listener = null;
        if (thread != null) {
            // quitSafely lets already-queued callbacks run, which is why holdWake checks the
            // listener first.
            thread.quitSafely();
            thread = null;
        }
    }

    private synchronized void holdWake() {
        // A fix still queued on the GPS thread after onDestroy's listenStop takes no new lock.
        if (listener == null) {
            return;
        }
        // The lock is created once and is not reference-counted. Each acquire(WAKE_MS) just moves
        // the timeout, and one release frees it. A fix at t=0 holds the lock to 12 h; a fix one
        // second later moves that to 12 h plus 1 s.
        if (wakeLock == null) {
            final PowerManager power = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (power == null) {
                return;
            }
            wakeLock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ellelix:hike");
            wakeLock.setReferenceCounted(false);
        }
        wakeLock.acquire(WAKE_MS);
    }

    private static String provider(final LocationManager manager) {
        // GPS is preferred. On API 31+ the fused provider is used when GPS is off; otherwise GPS
        // is requested anyway.
        if (enabled(manager, LocationManager.GPS_PROVIDER)) {
            return LocationManager.GPS_PROVIDER;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && enabled(manager, LocationManager.FUSED_PROVIDER)) {
            return LocationManager.FUSED_PROVIDER;
        }
        return LocationManager.GPS_PROVIDER;
    }

    private static boolean enabled(final LocationManager manager, final String name) {
        try {
            return manager.isProviderEnabled(name);
        } catch (RuntimeException error) {
            return false;
        }
    }

    /**
     * Adapts a Handler to Executor for the API 31+ requestLocationUpdates overload.
     */
    private static final class LooperExecutor implements Executor {
        private final Handler handler;

        LooperExecutor(final Looper looper) {
            handler = new Handler(looper);
        }

        @Override
        public void execute(final Runnable command) {
            handler.post(command);
        }
    }
}
