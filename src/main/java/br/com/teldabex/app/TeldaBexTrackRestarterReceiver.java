package br.com.teldabex.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * Receives the watchdog alarm (WATCHDOG) and the service's last broadcast (REVIVE), and brings a
 * running, unpaused track back by resuming the service.
 */
public class TeldaBexTrackRestarterReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    TeldaBexTrackStore.TrackState state = TeldaBexTrackStore.readState(context);
    if (!state.running || state.paused) {
      TeldaBexTrackService.cancelWatchdogAlarm(context);
      return;
    }

    Intent serviceIntent = new Intent(context, TeldaBexTrackService.class);
    serviceIntent.setAction(TeldaBexTrackService.ACTION_RESUME);
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        context.startForegroundService(serviceIntent);
      } else {
        context.startService(serviceIntent);
      }
    } catch (Exception error) {
      // The system refused the start: a later alarm tries again.
      TeldaBexTrackService.scheduleWatchdogAlarm(context);
    }
  }
}
