/*
 * Passes the web layer's track commands to TeldaBexTrackService and reads the recorded track back.
 * Start, pause, resume, stop and clear each become a service intent with that action, and start
 * also carries title, message and profile. Each call resolves once the system accepts the intent,
 * not once the service has acted. getState and getPoints read the saved state and points straight
 * from TeldaBexTrackStore, so they work whether or not the service is running.
 */
package br.com.teldabex.app;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;

import org.json.JSONException;

@CapacitorPlugin(
  name = "TeldaBexTrack",
  permissions = {
    @Permission(
      alias = "location",
      strings = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION }
    )
  }
)
public class TeldaBexTrackPlugin extends Plugin {
  @PluginMethod
  public void start(PluginCall call) {
    Intent intent = serviceIntent(TeldaBexTrackService.ACTION_START);
    intent.putExtra(TeldaBexTrackService.EXTRA_TITLE, call.getString("title"));
    intent.putExtra(TeldaBexTrackService.EXTRA_MESSAGE, call.getString("message"));
    intent.putExtra(TeldaBexTrackService.EXTRA_PROFILE, call.getString("profile"));
    // An option the call lacks goes in as a null extra.
    startService(call, intent);
  }

  @PluginMethod
  public void pause(PluginCall call) {
    startService(call, serviceIntent(TeldaBexTrackService.ACTION_PAUSE));
  }

  @PluginMethod
  public void resume(PluginCall call) {
    startService(call, serviceIntent(TeldaBexTrackService.ACTION_RESUME));
  }

  @PluginMethod
  public void stop(PluginCall call) {
    startService(call, serviceIntent(TeldaBexTrackService.ACTION_STOP));
  }

  @PluginMethod
  public void clear(PluginCall call) {
    startService(call, serviceIntent(TeldaBexTrackService.ACTION_CLEAR));
  }

  @PluginMethod
  public void getState(PluginCall call) {
    try {
      // The state is converted through its JSON form, and a JSONException from that conversion
      // rejects the call with its message.
      call.resolve(JSObject.fromJSONObject(TeldaBexTrackStore.stateToJson(TeldaBexTrackStore.readState(getContext()))));
    } catch (JSONException error) {
      call.reject(error.getMessage());
    }
  }

  @PluginMethod
  public void getPoints(PluginCall call) {
    // Read from the raw data: a small number arrives as an Integer, which getLong does not take.
    long afterSeq = call.getData().optLong("afterSeq", 0L);
    JSObject result = new JSObject();
    // Only points whose seq is above afterSeq come back, as the plugin test shows: afterSeq 1 on a
    // three-point track gives seqs 2 and 3, and 0 gives all three.
    result.put("points", TeldaBexTrackStore.toJsonArray(TeldaBexTrackStore.readPoints(getContext(), afterSeq)));
    call.resolve(result);
  }

  private Intent serviceIntent(String action) {
    Intent intent = new Intent(getContext(), TeldaBexTrackService.class);
    intent.setAction(action);
    return intent;
  }

  private void startService(PluginCall call, Intent intent) {
    Context context = getContext();
    try {
      // From API 26, startForegroundService lets a background app start the service, which must
      // then call startForeground soon after.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        context.startForegroundService(intent);
      } else {
        context.startService(intent);
      }
      // Resolves as soon as the system takes the intent, before the service's onStartCommand runs.
      call.resolve();
    } catch (Exception error) {
      // A stop that never reaches the service still marks the track stopped, so a later launch
      // does not resume it.
      if (TeldaBexTrackService.ACTION_STOP.equals(intent.getAction())) {
        TeldaBexTrackStore.setRunning(context, false);
      }
      // A failed action other than stop leaves the stored state as it was. The reply carries the
      // exception message, such as "start not allowed" in the refused-start test.
      call.reject(error.getMessage());
    }
  }
}
