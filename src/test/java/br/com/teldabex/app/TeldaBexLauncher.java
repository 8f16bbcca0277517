package br.com.teldabex.app;

import android.app.Notification;

import com.getcapacitor.JSObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Starts the app under Robolectric, which plays the phone, and drives it from the file named by
 * -Dinput: a JSON line is a plugin call as the web layer sends it, "fix LAT LON ACCURACY" is a GPS
 * fix and "alarm" fires the watchdog alarm. Prints each reply and the track notification's text.
 * Not a test: run it with mvn -q test -Dtest=TeldaBexLauncher -Dinput=FILE.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TeldaBexHost.ShadowServiceWorkerController.class)
public class TeldaBexLauncher {
  @Test
  public void run() throws Exception {
    TeldaBexHost host = new TeldaBexHost().grantLocation().launch();
    for (String line : Files.readAllLines(Paths.get(System.getProperty("input")), StandardCharsets.UTF_8)) {
      line = line.trim();
      if (line.isEmpty() || line.startsWith("#")) continue;
      System.out.println("> " + line);
      String[] words = line.split("\\s+");
      if (line.startsWith("{")) {
        JSObject message = new JSObject(line);
        JSObject options = message.has("options") ? message.getJSObject("options") : new JSObject();
        System.out.println("  reply: " + host.call(message.getString("pluginId"), message.getString("methodName"), options));
      } else if (words[0].equals("fix")) {
        host.fix(Double.parseDouble(words[1]), Double.parseDouble(words[2]), Float.parseFloat(words[3]));
      } else if (words[0].equals("alarm")) {
        System.out.println("  alarm: " + (host.fireAlarm() ? "fired" : "none scheduled"));
        host.runSystem();
      } else {
        System.out.println("  unknown line");
      }
      Notification notification = host.notification();
      System.out.println("  notification: "
        + (notification == null ? "none" : notification.extras.getCharSequence(Notification.EXTRA_TEXT)));
    }
  }
}
