package br.com.teldabex.app;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginResult;

import java.time.Duration;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWebView;

/**
 * Plays the Android system around the app under Robolectric, for the tests and the launcher:
 * launches MainActivity with the WebView shims, sends plugin calls through the bridge, runs the
 * service intents that the app started on one service instance, feeds GPS fixes and fires alarms.
 */
public final class TeldaBexHost {
  public final Application app = RuntimeEnvironment.getApplication();
  public final LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
  public MainActivity activity;
  public ServiceController<TeldaBexTrackService> service;
  private final BlockingQueue<JSObject> replies = new ArrayBlockingQueue<>(1);
  private MessageHandler handler;
  private int callbackId = 0;

  /** A phone's WebView provides this; Robolectric's throws UnsupportedOperationException. */
  @Implements(ServiceWorkerController.class)
  public static class ShadowServiceWorkerController {
    @Implementation
    protected static ServiceWorkerController getInstance() {
      return new ServiceWorkerController() {
        @Override
        public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
          return null;
        }

        @Override
        public void setServiceWorkerClient(ServiceWorkerClient client) {
        }
      };
    }
  }

  public TeldaBexHost grantLocation() {
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    return this;
  }

  public TeldaBexHost launch() {
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = "120.0.6099.230";
    ShadowWebView.setCurrentWebViewPackage(webView);
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    Bridge bridge = activity.getBridge();
    handler = new MessageHandler(bridge, bridge.getWebView()) {
      @Override
      public void sendResponseMessage(PluginCall call, PluginResult success, PluginResult error) {
        try {
          JSObject reply = new JSObject().put("success", error == null);
          if (success != null) reply.put("data", new JSObject(success.toString()));
          if (error != null) reply.put("error", new JSObject(error.toString()));
          replies.add(reply);
        } catch (Exception e) {
          throw new IllegalStateException(e);
        }
      }
    };
    return this;
  }

  /** Sends a call as the web layer does, waits for its reply, then lets the system act on it. */
  public JSObject call(String pluginId, String methodName, JSObject options) throws Exception {
    activity.getBridge().callPluginMethod(pluginId, methodName,
      new PluginCall(handler, pluginId, String.valueOf(++callbackId), methodName, options));
    JSObject reply = replies.poll(10, TimeUnit.SECONDS);
    if (reply == null) throw new IllegalStateException("No reply from " + pluginId + "." + methodName);
    runSystem();
    return reply;
  }

  public JSObject call(String pluginId, String methodName) throws Exception {
    return call(pluginId, methodName, new JSObject());
  }

  /** Runs each service intent that the app started, then lets every looper run. */
  public void runSystem() {
    idleLoopers();
    Intent intent;
    while ((intent = shadowOf(app).getNextStartedService()) != null) {
      if (service == null) {
        service = Robolectric.buildService(TeldaBexTrackService.class, intent).create().startCommand(0, 1);
      } else {
        service.withIntent(intent).startCommand(0, 1);
      }
      idleLoopers();
    }
  }

  /** A fix from the GPS receiver, 5 s after the last one so no profile's minimum time holds it back. */
  public void fix(double lat, double lon, float accuracy) {
    ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
    Location location = new Location(LocationManager.GPS_PROVIDER);
    location.setLatitude(lat);
    location.setLongitude(lon);
    location.setAccuracy(accuracy);
    location.setTime(System.currentTimeMillis());
    location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
    shadowOf(locationManager).simulateLocation(location);
    runSystem();
  }

  public ShadowAlarmManager alarms() {
    return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
  }

  /**
   * Fires the next scheduled alarm as the system would and delivers its broadcast; the services
   * that it starts wait for runSystem. False when no alarm is scheduled.
   */
  public boolean fireAlarm() {
    ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
    if (alarm == null) return false;
    alarms().fireAlarm(alarm);
    idleLoopers();
    return true;
  }

  public Notification notification() {
    NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    return shadowOf(manager).getNotification(2301);
  }

  private static void idleLoopers() {
    for (Looper looper : ShadowLooper.getAllLoopers()) {
      shadowOf(looper).idle();
    }
  }
}
