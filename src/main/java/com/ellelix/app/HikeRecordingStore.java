/*
 * A file-backed, process-wide singleton holding the current session and its fixes under the app's
 * files directory. One lock object guards every non-static method, so appends from the GPS thread
 * and begin, drain or clear from the plugin thread never interleave on the files or on nextSeq.
 * Each fix gets a seq one above the last; nextSeq holds that last value, or -1 until it is
 * recovered by scanning the log. This lets callers drain only fixes after a seq they already hold.
 * session.json is written to a temporary file, fsynced and then renamed over the old one.
 */
package com.ellelix.app;

import android.content.Context;
import android.location.Location;
import android.os.Build;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Durable local log for one hike.
 *
 * Fixes are appended as JSON lines and fsynced; the recording session
 * (trackId, start time, active flag) is kept in session.json.
 */
final class HikeRecordingStore {
    /**
     * Created once by the synchronized get and shared by the plugin and the service.
     */
    private static HikeRecordingStore instance;

    /**
     * A plain snapshot read from disk; changes persist only through writeSession.
     */
    static final class Session {
        String trackId;
        boolean recording;
        long startedAt;
    }

    private final Object lock = new Object();
    private final File dir;
    /**
     * The last seq issued, or -1 when unknown. For example, a log whose highest seq is 42 gives 42
     * on first use, and the next fix gets 43.
     */
    private long nextSeq = -1L;

    private HikeRecordingStore(final Context context) {
        dir = new File(context.getFilesDir(), "hike-recording");
        dir.mkdirs();
    }

    static synchronized HikeRecordingStore get(final Context context) {
        if (instance == null) {
            // Holding the application context means no activity is retained by the singleton.
            instance = new HikeRecordingStore(context.getApplicationContext());
        }
        return instance;
    }

    // The same trackId resumes the session; a different trackId resets the
    // durable log.
    void begin(final String trackId) throws IOException {
        synchronized (lock) {
            final Session current = readSession();
            // For the same track, startedAt and the existing fixes are kept and only the flag is
            // set again.
            if (current != null && trackId.equals(current.trackId)) {
                current.recording = true;
                writeSession(current);
                // The log is scanned only if the last seq is not yet known in this process.
                if (nextSeq < 0) {
                    nextSeq = scanMax();
                }
                return;
            }
            // A different or missing session starts a new log. A failed delete aborts before the
            // new session is written, so old fixes are never attached to the new track.
            if (fixes().exists() && !fixes().delete()) {
                throw new IOException("Could not reset GPS log");
            }
            // Zero, so the first fix of the new track gets seq 1.
            nextSeq = 0L;
            final Session session = new Session();
            session.trackId = trackId;
            session.startedAt = System.currentTimeMillis();
            session.recording = true;
            writeSession(session);
        }
    }

    void setRecording(final boolean recording) throws IOException {
        synchronized (lock) {
            final Session current = readSession();
            // With no stored session there is nothing to update, and no session is created.
            if (current == null) {
                return;
            }
            current.recording = recording;
            writeSession(current);
        }
    }

    Session session() {
        synchronized (lock) {
            // Each call reads the file again and returns a new Session object.
            return readSession();
        }
    }

    // Returns the stored record so the caller can publish exactly what was
    // just made durable.
    JSONObject append(final Location location) throws IOException {
        synchronized (lock) {
            if (nextSeq < 0) {
                nextSeq = scanMax();
            }
            // The seq is taken before the write, so a write that fails still uses up its number
            // and seq values can have gaps. drain's strict greater-than comparison is unaffected.
            final long seq = nextSeq + 1L;
            nextSeq = seq;
            final JSONObject value = new JSONObject();
            try {
                value.put("seq", seq);
                value.put("latitude", location.getLatitude());
                value.put("longitude", location.getLongitude());
                // Missing accuracy is stored as a large finite value.
                value.put("accuracy", location.hasAccuracy() ? location.getAccuracy() : 1000d);
                // A fix without a timestamp (0) is stamped with the current wall-clock time.
                value.put("time", location.getTime() > 0 ? location.getTime() : System.currentTimeMillis());
                // Absent optional values are stored as JSON null rather than 0, so 0 stays a real
                // reading.
                value.put("altitude", location.hasAltitude() ? Double.valueOf(location.getAltitude()) : JSONObject.NULL);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && location.hasVerticalAccuracy()) {
                    value.put("altitudeAccuracy", location.getVerticalAccuracyMeters());
                } else {
                    value.put("altitudeAccuracy", JSONObject.NULL);
                }
                value.put("speed", location.hasSpeed() ? Double.valueOf(location.getSpeed()) : JSONObject.NULL);
                value.put("bearing", location.hasBearing() ? Double.valueOf(location.getBearing()) : JSONObject.NULL);
            } catch (JSONException error) {
                throw new IOException(error);
            }
            // The directory is recreated in case it was removed after construction.
            dir.mkdirs();
            // Append mode adds one newline-terminated JSON object per fix.
            try (FileOutputStream output = new FileOutputStream(fixes(), true)) {
                output.write((value.toString() + "\n").getBytes(StandardCharsets.UTF_8));
                output.flush();
                // sync forces the bytes to storage before the method returns.
                output.getFD().sync();
            }
            // Returned only after the line has been fsynced.
            return value;
        }
    }

    JSONArray drain(final long after) throws IOException {
        synchronized (lock) {
            final JSONArray values = new JSONArray();
            final File file = fixes();
            if (!file.exists()) {
                return values;
            }
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    new FileInputStream(file),
                    StandardCharsets.UTF_8
            ))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    if (line.isEmpty()) {
                        continue;
                    }
                    try {
                        final JSONObject value = new JSONObject(line);
                        // Only fixes with seq strictly greater than after are returned. A line
                        // without seq reads as 0, so it is returned only when after is negative.
                        if (value.optLong("seq") > after) {
                            values.put(value);
                        }
                    } catch (JSONException ignored) {
                        // A torn tail from an interrupted append is skipped.
                    }
                }
            }
            return values;
        }
    }

    void clear() {
        synchronized (lock) {
            // Delete results are ignored, so a missing file is not an error. nextSeq becomes 0 so
            // numbering restarts at 1.
            fixes().delete();
            new File(dir, "session.json").delete();
            nextSeq = 0L;
        }
    }

    private File fixes() {
        return new File(dir, "fixes.jsonl");
    }

    private long scanMax() throws IOException {
        final File file = fixes();
        if (!file.exists()) {
            // A missing log gives 0, so the next fix is seq 1.
            return 0L;
        }
        long max = 0L;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                new FileInputStream(file),
                StandardCharsets.UTF_8
        ))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.isEmpty()) {
                    continue;
                }
                try {
                    // Unparseable lines are skipped, so a torn final line does not stop recovery.
                    max = Math.max(max, new JSONObject(line).optLong("seq"));
                } catch (JSONException ignored) {
                }
            }
        }
        return max;
    }

    private Session readSession() {
        final File file = new File(dir, "session.json");
        if (!file.exists()) {
            return null;
        }
        try {
            final String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            final JSONObject value = new JSONObject(text);
            final Session session = new Session();
            // getString throws when trackId is missing. Like any read or parse error, that is
            // treated as no session.
            session.trackId = value.getString("trackId");
            session.startedAt = value.optLong("startedAt");
            session.recording = value.optBoolean("recording");
            // An empty trackId is also reported as no session.
            return session.trackId == null || session.trackId.isEmpty() ? null : session;
        } catch (Exception error) {
            return null;
        }
    }

    private void writeSession(final Session session) throws IOException {
        dir.mkdirs();
        final JSONObject value = new JSONObject();
        try {
            value.put("trackId", session.trackId);
            value.put("startedAt", session.startedAt);
            value.put("recording", session.recording);
        } catch (JSONException error) {
            throw new IOException(error);
        }
        // The content is written to a temporary file and fsynced first; the rename then replaces
        // session.json, so a crash mid-write does not leave a half-written session.json.
        final File temp = new File(dir, "session.json.tmp");
        try (FileOutputStream output = new FileOutputStream(temp)) {
            output.write(value.toString().getBytes(StandardCharsets.UTF_8));
            output.flush();
            output.getFD().sync();
        }
        // A failed rename throws, so callers never treat the new session as stored.
        if (!temp.renameTo(new File(dir, "session.json"))) {
            throw new IOException("Could not store recording session");
        }
    }
}
