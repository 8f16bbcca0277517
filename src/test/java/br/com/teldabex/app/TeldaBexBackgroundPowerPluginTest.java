/*
 * Drives the battery-optimization plugin through the bridge while the PowerManager shadow switches
 * the app's exemption. It checks that both methods report the current exemption in data.ignoring.
 * It also checks that the request opens the exemption prompt only while the app is still
 * optimized.
 */
package br.com.teldabex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TeldaBexHost.ShadowServiceWorkerController.class)
public class TeldaBexBackgroundPowerPluginTest {
  private static final String POWER = "TeldaBexBackgroundPower";

  @Test
  public void requestOpensTheExemptionSettingsOnlyWhileOptimized() throws Exception {
    TeldaBexHost host = new TeldaBexHost().launch();
    PowerManager powerManager = (PowerManager) host.app.getSystemService(Context.POWER_SERVICE);
    // The package must be the app's own, because isIgnoring asks about
    // getContext().getPackageName().
    shadowOf(powerManager).setIgnoringBatteryOptimizations("br.com.teldabex.app", false);

    assertFalse(host.call(POWER, "isIgnoringBatteryOptimizations").getJSObject("data").getBool("ignoring"));
    // While the app is not exempt, the request replies false at once and leaves one started
    // activity behind.
    assertFalse(host.call(POWER, "requestIgnoreBatteryOptimizations").getJSObject("data").getBool("ignoring"));
    Intent settings = shadowOf(host.app).getNextStartedActivity();
    assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, settings.getAction());
    assertEquals("package:br.com.teldabex.app", settings.getDataString());

    shadowOf(powerManager).setIgnoringBatteryOptimizations("br.com.teldabex.app", true);
    assertTrue(host.call(POWER, "isIgnoringBatteryOptimizations").getJSObject("data").getBool("ignoring"));
    assertTrue(host.call(POWER, "requestIgnoreBatteryOptimizations").getJSObject("data").getBool("ignoring"));
    // Once the app is exempt, the request returns early and starts nothing. The earlier prompt was
    // already taken off the queue by getNextStartedActivity.
    assertNull(shadowOf(host.app).getNextStartedActivity());
  }
}
