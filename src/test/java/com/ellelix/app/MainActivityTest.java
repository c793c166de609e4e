/*
 * Checks that a normal launch of MainActivity registers HikeRecorder and NativeAccount on the
 * bridge, and that HikeRecorder's session answers before anything has been recorded.
 */
package com.ellelix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import com.getcapacitor.Bridge;

import org.json.JSONObject;
import org.junit.Test;

/** The start: MainActivity comes up as Android launches it. */
public class MainActivityTest extends AppTest {
    @Test
    public void launchesTheBridgeWithBothPlugins() throws Exception {
        final Bridge bridge = activity.get().getBridge();
        assertNotNull(bridge.getPlugin("HikeRecorder"));
        assertNotNull(bridge.getPlugin("NativeAccount"));
        // Before any recording, session reports neither recording nor running, and startedAt is 0.
        final JSONObject session = call("session", "{}").getJSONObject("data");
        System.out.println("MainActivity is up; HikeRecorder.session() answers " + session);
        assertFalse(session.getBoolean("recording"));
        assertFalse(session.getBoolean("running"));
        assertEquals(0L, session.getLong("startedAt"));
        assertEquals("Recording your hike", app.getString(R.string.recording_title));
    }
}
