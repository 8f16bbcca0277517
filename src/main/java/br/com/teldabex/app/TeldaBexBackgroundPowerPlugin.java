/*
 * Tells the web layer whether Android exempts the app from battery optimizations, and lets it ask
 * the user for that exemption. Both plugin methods read the exemption from PowerManager through
 * isIgnoring and reply with one boolean, ignoring. The request opens the system prompt only while
 * the app is still optimized, and replies without waiting for the user's answer.
 */
package br.com.teldabex.app;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.Settings;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "TeldaBexBackgroundPower")
public class TeldaBexBackgroundPowerPlugin extends Plugin {
  @PluginMethod
  public void isIgnoringBatteryOptimizations(PluginCall call) {
    call.resolve(ignoringResult(isIgnoring()));
  }

  @PluginMethod
  public void requestIgnoreBatteryOptimizations(PluginCall call) {
    if (isIgnoring()) {
      call.resolve(ignoringResult(true));
      return;
    }
    Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
    intent.setData(Uri.parse("package:" + getContext().getPackageName()));
    // The flag lets startActivity work from a context that may not be an Activity.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    try {
      getContext().startActivity(intent);
      // Replies false right away because the prompt's outcome is not awaited, so the web layer
      // must call isIgnoringBatteryOptimizations again to learn it.
      call.resolve(ignoringResult(false));
    } catch (Exception error) {
      call.reject(error.getMessage());
    }
  }

  private boolean isIgnoring() {
    PowerManager powerManager = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
    // A missing PowerManager counts as not exempt.
    return powerManager != null && powerManager.isIgnoringBatteryOptimizations(getContext().getPackageName());
  }

  private JSObject ignoringResult(boolean ignoring) {
    JSObject result = new JSObject();
    result.put("ignoring", ignoring);
    return result;
  }
}
