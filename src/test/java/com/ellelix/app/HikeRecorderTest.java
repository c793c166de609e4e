/*
 * Tests HikeRecorder as the front end uses it: prepare's permission sequence, start's rejections
 * and its foreground notification, the seq numbering and since filter of drain, what session
 * reports, clear, the service coming back, and tolerance of a torn fixes file. Each test uses
 * record() and fix() from AppTest to start a track and feed GPS fixes. It then checks the bridge
 * answers, the service controller, the fixes file or the latest wake lock. drain() and session()
 * unwrap those calls' data, and assertError checks a rejection's message and, when given, its
 * code.
 */
package com.ellelix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSystemClock;

/** Each HikeRecorder job, called through the bridge as the front end calls it. */
public class HikeRecorderTest extends AppTest {
    private static final String TRACK_A = "{\"trackId\":\"a\"}";

    @Test
    public void prepareAsksEachPermissionInTurnAndNeedsPreciseLocation() throws Exception {
        // All four are allowed, so every dialog grants and prepare can get through each step.
        allow.addAll(List.of(FINE, COARSE, Manifest.permission.POST_NOTIFICATIONS,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION));
        assertTrue(call("prepare", "{}").getBoolean("success"));
        // Fine and coarse are asked together in one dialog, then notifications, then background
        // location, each in its own dialog; the battery screen is logged by its action.
        assertEquals(List.of(FINE + "," + COARSE, Manifest.permission.POST_NOTIFICATIONS,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS), asked);

        shadowOf(app).denyPermissions(FINE);
        // The permission is revoked and also removed from allow, so the second prepare finds it
        // missing and the dialog that asks again denies it.
        allow.remove(FINE);
        assertError("Precise location is required.", "NOT_AUTHORIZED", call("prepare", "{}"));
    }

    @Test
    public void startRejectsWhatCannotRecordThenRecordsInTheForeground() throws Exception {
        // Without a trackId, start fails before any permission check; no code is checked for this
        // error.
        assertError("Could not start GPS", null, call("start", "{}"));
        assertError("Location permission is required to record a hike.", "NOT_AUTHORIZED", call("start", TRACK_A));
        // Coarse location alone still fails, because start needs fine location.
        shadowOf(app).grantPermissions(COARSE);
        assertError("Precise location is required.", "NOT_AUTHORIZED", call("start", TRACK_A));
        shadowOf(app).grantPermissions(FINE);
        final LocationManager location = app.getSystemService(LocationManager.class);
        // With permissions in place but location disabled, start answers "GPS unavailable".
        shadowOf(location).setLocationEnabled(false);
        assertError("GPS unavailable", null, call("start", TRACK_A));

        shadowOf(location).setLocationEnabled(true);
        // pump() turned the start intent into the service controller during this call, so
        // service.get() below is the running service.
        assertTrue(call("start", TRACK_A).getBoolean("success"));
        final Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("Recording your hike", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your route is being recorded with GPS.", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.ic_stat_recording, notification.getSmallIcon().getResId());
        assertEquals("Hike recording", app.getSystemService(NotificationManager.class)
                .getNotificationChannel(notification.getChannelId()).getName());
    }

    @Test
    public void recordsEachFixWithTheNextSeqAndDrainsThoseAfterSince() throws Exception {
        record("a");
        assertEquals(1L, fix(46.5, 7.9).getLong("seq"));
        final JSONObject second = fix(46.6, 8.0);
        assertEquals(2L, second.getLong("seq"));
        assertEquals(46.6, second.getDouble("latitude"), 0.0);

        // drain(since) returns the fixes whose seq is greater than since: drain(0) gives seq 1 and
        // 2, and drain(1) gives only seq 2.
        assertEquals(2, drain(0).length());
        final JSONArray later = drain(1);
        assertEquals(1, later.length());
        assertEquals(2L, later.getJSONObject(0).getLong("seq"));
    }

    @Test
    public void sessionReportsRecordingUntilStopAndKeepsTheTrack() throws Exception {
        record("a");
        final JSONObject during = session();
        assertTrue(during.getBoolean("recording"));
        assertTrue(during.getBoolean("running"));
        assertTrue(during.getLong("startedAt") > 0L);

        assertTrue(call("stop", "{}").getBoolean("success"));
        final JSONObject after = session();
        assertFalse(after.getBoolean("recording"));
        assertFalse(after.getBoolean("running"));
        assertEquals("a", after.getString("trackId"));
        // pump() saw the stop request and dropped the controller.
        assertNull(service);

        // A fix already queued on the GPS thread when the service stops must not take a new wake lock.
        record("a");
        final Field gps = HikeRecordingService.class.getDeclaredField("thread");
        gps.setAccessible(true);
        // The service's private thread field is the HandlerThread that GPS locations are handled
        // on.
        final HandlerThread thread = (HandlerThread) gps.get(service.get());
        final CountDownLatch queued = new CountDownLatch(1);
        // The GPS thread is blocked on the latch, so the location simulated next waits in its
        // queue until after stop.
        new Handler(thread.getLooper()).post(() -> {
            try {
                queued.await();
            } catch (InterruptedException ignored) {
            }
        });
        final Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(location);
        assertTrue(call("stop", "{}").getBoolean("success"));
        queued.countDown();
        // Waits up to 10 s for the GPS thread to end, by which time the queued fix has been
        // handled.
        thread.join(10_000L);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void startWithTheSameTrackResumesTheLogAndAnotherResetsIt() throws Exception {
        record("a");
        fix(46.5, 7.9);
        assertTrue(call("stop", "{}").getBoolean("success"));
        record("a");
        fix(46.6, 8.0);
        // The same trackId continues the log, so the fix after the restart gets seq 2 and sits
        // second.
        assertEquals(2L, drain(0).getJSONObject(1).getLong("seq"));

        // Starting track b without a stop resets the log: its only fix is seq 1.
        record("b");
        fix(46.7, 8.1);
        final JSONArray fixes = drain(0);
        assertEquals(1, fixes.length());
        assertEquals(1L, fixes.getJSONObject(0).getLong("seq"));
    }

    @Test
    public void clearStopsRecordingAndDeletesTheLogAndSession() throws Exception {
        record("a");
        fix(46.5, 7.9);
        assertTrue(call("clear", "{}").getBoolean("success"));
        assertNull(service);
        assertEquals(0, drain(0).length());
        assertFalse(session().has("trackId"));
    }

    @Test
    public void aSessionStillRecordingBringsTheServiceBack() throws Exception {
        record("a");
        // One restart is allowed per 5 s of elapsedRealtime, which starts near zero here.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(6L));
        // The service is destroyed without requestStop while the session still says recording.
        // Once the looper runs, a start intent for the service appears.
        service.destroy();
        service = null;
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(HikeRecordingService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());

        // A fresh launch of MainActivity also starts the service, since the session is still
        // recording.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(HikeRecordingService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void drainSkipsATornLastLine() throws Exception {
        record("a");
        fix(46.5, 7.9);
        final File fixes = new File(app.getFilesDir(), "hike-recording/fixes.jsonl");
        // A partial line is appended with no newline, as if a write had been cut short; drain
        // still returns only the one complete fix.
        Files.write(fixes.toPath(), "{\"seq\":2,\"lati".getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
        assertEquals(1, drain(0).length());
    }

    private JSONArray drain(final long since) throws Exception {
        // The drain answer carries the fixes as a JSON string under data.json, which is parsed
        // here.
        return new JSONArray(call("drain", "{\"since\":" + since + "}").getJSONObject("data").getString("json"));
    }

    private JSONObject session() throws Exception {
        return call("session", "{}").getJSONObject("data");
    }

    /**
     * A null code skips the code check, for errors whose code these tests leave open.
     */
    private static void assertError(final String message, final String code, final JSONObject answer) throws Exception {
        assertFalse(answer.getBoolean("success"));
        assertEquals(message, answer.getJSONObject("error").getString("message"));
        if (code != null) {
            assertEquals(code, answer.getJSONObject("error").getString("code"));
        }
    }
}
