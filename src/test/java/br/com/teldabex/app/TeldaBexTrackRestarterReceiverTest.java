/*
 * Tests the paths that bring a track back without the user: the watchdog alarm through
 * TeldaBexTrackRestarterReceiver, the service's revival when it is destroyed, a system restart
 * with a null intent, and removal of the task. Most tests first start a track through the plugin,
 * so the store says running and the alarm is scheduled.
 */
package br.com.teldabex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;

import com.getcapacitor.JSObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TeldaBexHost.ShadowServiceWorkerController.class)
public class TeldaBexTrackRestarterReceiverTest {
  private final TeldaBexHost host = new TeldaBexHost();

  private void startTrack() throws Exception {
    host.grantLocation().launch();
    host.call("TeldaBexTrack", "start", new JSObject());
  }

  @Test
  public void watchdogAlarmResumesOnlyARunningTrack() throws Exception {
    startTrack();
    assertTrue(host.fireAlarm());
    // peek leaves the RESUME intent queued, so runSystem can still deliver it to the service.
    assertEquals(TeldaBexTrackService.ACTION_RESUME, shadowOf(host.app).peekNextStartedService().getAction());
    // The resumed service sets the next alarm.
    host.runSystem();

    // A stop that never reached the service: the store alone says stopped.
    TeldaBexTrackStore.setRunning(host.app, false);
    assertTrue(host.fireAlarm());
    // With the store saying stopped, the receiver starts nothing and cancels the alarm, so no
    // alarm is left.
    assertNull(shadowOf(host.app).getNextStartedService());
    assertTrue(host.alarms().getScheduledAlarms().isEmpty());
  }

  @Test
  public void destroyingARunningServiceRevivesIt() throws Exception {
    startTrack();
    host.service.destroy();
    // Idling the main looper delivers the revival broadcast, and the receiver then starts the
    // service with RESUME.
    shadowOf(android.os.Looper.getMainLooper()).idle();
    assertEquals(TeldaBexTrackService.ACTION_RESUME, shadowOf(host.app).getNextStartedService().getAction());
  }

  @Test
  public void systemRestartWithNullIntentResumesOnlyARunningTrack() throws Exception {
    startTrack();
    host.fix(-23.55, -46.63, 5f);
    host.fix(-23.5502, -46.63, 5f);
    TeldaBexTrackStore.TrackState before = TeldaBexTrackStore.readState(host.app);
    host.service.destroy();

    // The process died: the system creates a new service and restarts it with no intent.
    host.service = Robolectric.buildService(TeldaBexTrackService.class, null).create();
    // While the store says running, a start with a null intent returns START_STICKY and registers
    // location updates again.
    assertEquals(Service.START_STICKY, host.service.get().onStartCommand(null, 0, 1));
    assertFalse(shadowOf(host.locationManager).getLocationUpdateListeners().isEmpty());
    host.fix(-23.5504, -46.63, 5f);
    TeldaBexTrackStore.TrackState after = TeldaBexTrackStore.readState(host.app);
    assertEquals(before.startedAt, after.startedAt);
    // The restarted service continues the same track: startedAt is unchanged, and the third fix
    // adds one more STEP, doubling the one-step distance.
    assertEquals(before.distanceMeters * 2, after.distanceMeters, 0.01);
    // Numbering continues from the stored trail, reaching seq 3.
    assertEquals(3, TeldaBexTrackStore.getLastSeq(host.app));

    host.call("TeldaBexTrack", "stop");
    TeldaBexTrackService restarted = Robolectric.buildService(TeldaBexTrackService.class, null).create().get();
    // After stop, a restart with a null intent returns START_NOT_STICKY, leaves the foreground and
    // registers no listener.
    assertEquals(Service.START_NOT_STICKY, restarted.onStartCommand(null, 0, 1));
    assertTrue(shadowOf(restarted).isForegroundStopped());
    assertTrue(shadowOf(host.locationManager).getLocationUpdateListeners().isEmpty());
  }

  @Test
  public void taskRemovedKeepsRecordingInTheBackground() throws Exception {
    startTrack();
    host.service.get().onTaskRemoved(null);
    // With its task removed, the service keeps recording and updates lastStatus.
    assertEquals("Gravando em segundo plano", TeldaBexTrackStore.readState(host.app).lastStatus);
  }
}
