/*
 * Checks what launching MainActivity does under Robolectric with the service-worker shim. Both
 * plugins must be registered on the Capacitor bridge. A launch must start the track service with
 * RESUME only when the stored track is both running and not paused.
 */
package br.com.teldabex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TeldaBexHost.ShadowServiceWorkerController.class)
public class MainActivityTest {
  @Test
  public void launchRegistersBothPluginsOnTheBridge() {
    MainActivity activity = new TeldaBexHost().launch().activity;
    assertNotNull(activity.getBridge().getPlugin("TeldaBexTrack"));
    assertNotNull(activity.getBridge().getPlugin("TeldaBexBackgroundPower"));
    // Also checks the notification channel's name resource.
    assertEquals("Trilha GPS", activity.getString(R.string.teldabex_track_notification_channel_name));
  }

  @Test
  public void launchResumesOnlyARunningUnpausedTrack() {
    TeldaBexHost host = new TeldaBexHost();
    TeldaBexTrackStore.TrackState state = TeldaBexTrackStore.readState(host.app);
    state.running = true;
    state.paused = true;
    TeldaBexTrackStore.writeState(host.app, state);
    host.launch();
    // A running but paused track makes the launch start no service at all.
    assertNull(shadowOf(host.app).getNextStartedService());

    state.paused = false;
    TeldaBexTrackStore.writeState(host.app, state);
    // A second host launches a new activity, but both hosts share the same Robolectric
    // application, so host.app still sees the service that was started.
    new TeldaBexHost().launch();
    assertEquals(TeldaBexTrackService.ACTION_RESUME, shadowOf(host.app).getNextStartedService().getAction());
  }
}
