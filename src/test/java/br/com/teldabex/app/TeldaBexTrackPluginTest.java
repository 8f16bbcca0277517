/*
 * Runs the track plugin end to end through TeldaBexHost. Each call crosses the bridge, the service
 * intents it starts run on one service instance, and simulated GPS fixes feed that service. The
 * tests cover point numbering, the filters for weak fixes, jitter, turns and long segments, pause
 * and resume timing, stop, clear, refused starts and a missing location permission. Results are
 * read back through getState and getPoints, except where a test rewrites the stored state
 * directly.
 */
package br.com.teldabex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;

import com.getcapacitor.JSObject;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TeldaBexHost.ShadowServiceWorkerController.class)
public class TeldaBexTrackPluginTest {
  private static final String TRACK = "TeldaBexTrack";
  // 0.0002 degrees of latitude is 22.239 m on the haversine sphere.
  private static final double STEP = 0.0002;
  /**
   * The distance the track is expected to add for each STEP of latitude. Distance checks allow
   * 0.01 m of error.
   */
  private static final double STEP_M = 22.239;

  /**
   * JUnit makes a new test instance for each test, so each test gets its own host.
   */
  private final TeldaBexHost host = new TeldaBexHost();

  private JSObject state() throws Exception {
    return host.call(TRACK, "getState").getJSObject("data");
  }

  private JSONArray points(long afterSeq) throws Exception {
    return host.call(TRACK, "getPoints", new JSObject().put("afterSeq", afterSeq)).getJSObject("data").getJSONArray("points");
  }

  @Test
  public void startRecordsFixesAsNumberedPoints() throws Exception {
    host.grantLocation().launch();
    // Success only means the intent was accepted. The call helper then runs the service, so the
    // checks that follow see its effects.
    assertTrue(host.call(TRACK, "start", new JSObject().put("title", "Trilha").put("profile", "precise")).getBool("success"));

    Notification notification = shadowOf(host.service.get()).getLastForegroundNotification();
    assertEquals("Trilha", notification.extras.getString(Notification.EXTRA_TITLE));
    // The sub text shows the label of the chosen profile.
    assertEquals("Alta precisao", notification.extras.getString(Notification.EXTRA_SUB_TEXT));
    assertTrue(state().getBool("running"));
    assertEquals("precise", state().getString("profile"));
    // Starting a track also schedules the watchdog alarm.
    assertNotNull(host.alarms().peekNextScheduledAlarm());

    // Three fixes one STEP apart, each with 5 m accuracy and 5 s apart on the clock, and every one
    // is kept.
    for (int i = 0; i < 3; i++) host.fix(-23.55 + i * STEP, -46.63, 5f);

    assertEquals(3, state().getInt("pointCount"));
    // Three points make two segments: 2 x 22.239 = 44.478 m.
    assertEquals(2 * STEP_M, state().getDouble("distanceM"), 0.01);
    // afterSeq is exclusive, so after seq 1 come seqs 2 and 3.
    JSONArray later = points(1);
    assertEquals(2, later.length());
    assertEquals(2, later.getJSONObject(0).getLong("seq"));
    assertEquals(3, later.getJSONObject(1).getLong("seq"));
    assertEquals(3, points(0).length());
  }

  @Test
  public void fixRulesDropWeakAndJitterAndKeepTurnsAndLongSegments() throws Exception {
    host.grantLocation().launch();
    host.call(TRACK, "start", new JSObject().put("profile", "field"));
    host.fix(-23.55, -46.63, 5f);

    // A fix with 150 m accuracy is rejected as weak and reported in lastStatus.
    host.fix(-23.5502, -46.63, 150f);
    assertEquals("Sinal fraco: +/- 150 m", state().getString("lastStatus"));
    // 2 m is under the 3.75 m jitter.
    host.fix(-23.55002, -46.63, 5f);
    // Neither the weak fix nor the 2 m jitter was stored, so only the first point remains.
    assertEquals(1, points(0).length());

    // 11 m east, under the 12 m straight minimum, but a 90 degree turn from the first bearing.
    host.fix(-23.55, -46.6301, 5f);
    assertEquals(2, points(0).length());
    // Another 11 m on the same bearing is dropped; 33 m is past the 30 m segment.
    host.fix(-23.55, -46.6302, 5f);
    // The distance to the next fix is measured from the last kept point at -46.6301, three steps
    // back, not from the dropped fix.
    assertEquals(2, points(0).length());
    host.fix(-23.55, -46.6304, 5f);
    assertEquals(3, points(0).length());
  }

  @Test
  public void pauseStopsRecordingAndResumeLeavesThePauseOutOfElapsedTime() throws Exception {
    host.grantLocation().launch();
    host.call(TRACK, "start");
    host.fix(-23.55, -46.63, 5f);

    host.call(TRACK, "pause");
    assertTrue(state().getBool("paused"));
    assertEquals("Pausada", state().getString("lastStatus"));
    // The first notification action switches between pause and resume, and while paused it fires
    // RESUME.
    Notification.Action playPause = host.notification().actions[0];
    assertEquals("Continuar", playPause.title);
    assertEquals(TeldaBexTrackService.ACTION_RESUME, shadowOf(playPause.actionIntent).getSavedIntent().getAction());
    // A START during the pause, as a system restart sends, keeps the track paused.
    host.call(TRACK, "start");
    assertTrue(state().getBool("paused"));
    // A fix during the pause is not recorded, so the count stays at the one point from before.
    host.fix(-23.55 + STEP, -46.63, 5f);
    assertEquals(1, points(0).length());

    // The wall clock is real here: the stored track is moved back to 60 s recorded, then 600 s paused.
    TeldaBexTrackStore.TrackState stored = TeldaBexTrackStore.readState(host.app);
    // pausedAt moves 600 s into the past so that resume sees a 600 s pause, and startedAt goes 60
    // s earlier still.
    stored.pausedAt -= 600000L;
    stored.startedAt = stored.pausedAt - 60000L;
    TeldaBexTrackStore.writeState(host.app, stored);
    host.call(TRACK, "resume");
    JSObject state = state();
    assertFalse(state.getBool("paused"));
    // Expected values are totalPausedMs of about 600000 and elapsedMs of about 660000 - 600000 =
    // 60000. The 1 s tolerance absorbs real time passing while the test runs.
    assertEquals(600000L, state.getLong("totalPausedMs"), 1000L);
    assertEquals(60000L, state.getLong("elapsedMs"), 1000L);
  }

  @Test
  public void stopEndsTheTrackAndLeavesTheForeground() throws Exception {
    // The last point of an earlier track, 1.1 km away, does not count toward the next one.
    TeldaBexTrackStore.TrackPoint earlier = new TeldaBexTrackStore.TrackPoint();
    // This point is written to the trail before launch, so the store already holds a point when
    // the new track starts.
    earlier.seq = 1;
    earlier.lat = -23.54;
    earlier.lon = -46.63;
    TeldaBexTrackStore.appendPoint(host.app, earlier);
    host.grantLocation().launch();
    host.call(TRACK, "start");
    host.fix(-23.55, -46.63, 5f);
    // The first fix adds nothing, even though it is 0.01 degrees of latitude, about 1.1 km, from
    // the old point.
    assertEquals(0.0, state().getDouble("distanceM"), 0.0);
    host.call(TRACK, "stop");
    assertFalse(state().getBool("running"));
    assertEquals("Parada", state().getString("lastStatus"));
    // Stop takes the service out of the foreground.
    assertTrue(shadowOf(host.service.get()).isForegroundStopped());
  }

  @Test
  public void clearEmptiesTheTrailAndANewTrackStartsAtSeqOne() throws Exception {
    host.grantLocation().launch();
    host.call(TRACK, "start");
    host.fix(-23.55, -46.63, 5f);
    host.fix(-23.55 + STEP, -46.63, 5f);

    host.call(TRACK, "clear");
    // clear empties the trail and deletes the state file.
    assertEquals(0, points(0).length());
    assertFalse(TeldaBexTrackStore.getStateFile(host.app).exists());

    host.call(TRACK, "start");
    host.fix(-23.56, -46.63, 5f);
    // Numbering starts again at 1 once the trail has been cleared.
    assertEquals(1, points(0).getJSONObject(0).getLong("seq"));
  }

  /** The system refuses each foreground service start, as Android 12+ does for a background app. */
  @Implements(className = ShadowContextImpl.CLASS_NAME)
  public static class RefusingContextImpl extends ShadowContextImpl {
    @Implementation
    @Override
    protected ComponentName startForegroundService(Intent service) {
      // Every foreground start through a context fails, and the plugin passes this message on as
      // the reject reason.
      throw new IllegalStateException("start not allowed");
    }
  }

  @Test
  @Config(shadows = { TeldaBexHost.ShadowServiceWorkerController.class, RefusingContextImpl.class })
  public void eachStarterHandlesARefusedStart() throws Exception {
    // The track is marked running before launch, so the launch tries to resume it and meets the
    // refusal.
    TeldaBexTrackStore.setRunning(host.app, true);
    host.launch();
    // The launch catches the refusal and leaves a status for the user instead of failing.
    assertEquals("Abra o app para retomar a trilha", TeldaBexTrackStore.readState(host.app).lastStatus);

    // The watchdog receiver sets the alarm again so that a later one retries.
    host.app.sendBroadcast(new Intent(host.app, TeldaBexTrackRestarterReceiver.class));
    host.runSystem();
    // The receiver scheduled the alarm again after its own start was refused.
    assertNotNull(host.alarms().peekNextScheduledAlarm());

    JSObject reply = host.call(TRACK, "start");
    assertFalse(reply.getBool("success"));
    assertEquals("start not allowed", reply.getJSObject("error").getString("message"));
    // A refused start leaves the stored running flag unchanged.
    assertTrue(TeldaBexTrackStore.isRunning(host.app));
    // A stop that cannot reach the service still marks the track stopped for the next launch.
    assertFalse(host.call(TRACK, "stop").getBool("success"));
    assertFalse(TeldaBexTrackStore.isRunning(host.app));
  }

  @Test
  public void startWithoutLocationPermissionStopsTheService() throws Exception {
    host.launch();
    // Without permission the service still starts. It then records the missing permission, clears
    // running and stops itself.
    host.call(TRACK, "start");
    assertFalse(state().getBool("running"));
    assertEquals("Sem permissao de localizacao", state().getString("lastStatus"));
    assertTrue(shadowOf(host.service.get()).isStoppedBySelf());
  }
}
