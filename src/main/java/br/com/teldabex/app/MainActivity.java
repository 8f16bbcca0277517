/*
 * Hosts the Capacitor web bridge with two plugins registered, and on creation and on every resume
 * asks the native track service to resume when the saved state shows a trail running and not
 * paused. Because onCreate and the first onResume both call the restart, a 3-second throttle keeps
 * one launch from sending two start requests.
 */
package br.com.teldabex.app;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  private long lastTrackResumeAttemptAt = 0;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Plugins are registered before super.onCreate so the bridge it builds can see them.
    registerPlugin(TeldaBexBackgroundPowerPlugin.class);
    registerPlugin(TeldaBexTrackPlugin.class);
    super.onCreate(savedInstanceState);
    resumeRunningNativeTrack();
  }

  @Override
  public void onResume() {
    super.onResume();
    resumeRunningNativeTrack();
  }

  private void resumeRunningNativeTrack() {
    long now = System.currentTimeMillis();
    if (now - lastTrackResumeAttemptAt < 3000L) return;
    lastTrackResumeAttemptAt = now;

    TeldaBexTrackStore.TrackState state = TeldaBexTrackStore.readState(this);
    if (!state.running || state.paused) return;

    Intent serviceIntent = new Intent(this, TeldaBexTrackService.class);
    serviceIntent.setAction(TeldaBexTrackService.ACTION_RESUME);
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        startForegroundService(serviceIntent);
      } else {
        startService(serviceIntent);
      }
    } catch (Exception error) {
      state.lastStatus = "Abra o app para retomar a trilha";
      TeldaBexTrackStore.writeState(this, state);
    }
  }
}
