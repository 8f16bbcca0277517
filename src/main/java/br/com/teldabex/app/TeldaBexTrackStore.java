/*
 * Persists a GPS trail in the app's private files directory as two files: an append-only
 * newline-delimited JSON log with one point per line, and a single JSON object holding
 * running/paused flags, timing, distance and last-fix details. File locks order concurrent
 * writers, and the state file is replaced through a temp file and a rename. Readers tolerate
 * missing or damaged data: bad log lines are skipped, and a missing or unreadable state falls back
 * to defaults with pointCount counted from the log. Callers fetch only new points by passing the
 * last seq they already hold to readPoints.
 */
package br.com.teldabex.app;

import android.content.Context;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TeldaBexTrackStore {
  private static final String FILE_NAME = "teldabex_track_native_v1.ndjson";
  private static final String STATE_FILE_NAME = "teldabex_track_native_state.json";

  private TeldaBexTrackStore() {
  }

  public static final class TrackPoint {
    public long seq;
    public double lat;
    public double lon;
    public long time;
    public Double accuracy;
    public Double altitude;
    public Double speed;
    public Double bearing;
    public String provider;
    public Integer satellites;

    /**
     * Optional fields are omitted when null, so fromJson can use has() to tell an absent value
     * from a zero.
     */
    JSONObject toJson() throws JSONException {
      JSONObject object = new JSONObject();
      object.put("seq", seq);
      object.put("lat", lat);
      object.put("lon", lon);
      object.put("t", time);
      if (accuracy != null) object.put("accuracy", accuracy);
      if (altitude != null) object.put("altitude", altitude);
      if (speed != null) object.put("speed", speed);
      if (bearing != null) object.put("bearing", bearing);
      if (provider != null) object.put("provider", provider);
      if (satellites != null) object.put("satellites", satellites);
      return object;
    }

    /**
     * lat, lon and t are required, so a missing one throws and readPoints skips that line; a
     * missing seq becomes 0, which any read with afterSeq of 0 or more filters out.
     */
    static TrackPoint fromJson(JSONObject object) throws JSONException {
      TrackPoint point = new TrackPoint();
      point.seq = object.optLong("seq", 0);
      point.lat = object.getDouble("lat");
      point.lon = object.getDouble("lon");
      point.time = object.getLong("t");
      // optDouble yields NaN for a non-numeric value, so these fields can hold NaN rather than
      // null.
      if (object.has("accuracy")) point.accuracy = object.optDouble("accuracy");
      if (object.has("altitude")) point.altitude = object.optDouble("altitude");
      if (object.has("speed")) point.speed = object.optDouble("speed");
      if (object.has("bearing")) point.bearing = object.optDouble("bearing");
      if (object.has("provider")) point.provider = object.optString("provider", null);
      if (object.has("satellites")) point.satellites = object.optInt("satellites");
      return point;
    }
  }

  public static final class TrackState {
    public boolean running;
    public boolean paused;
    public String profile;
    public long startedAt;
    public long pausedAt;
    public long totalPausedMs;
    public double distanceMeters;
    public int pointCount;
    public long lastFixAt;
    public long lastStoredAt;
    public Double lastAccuracy;
    public Double lastSpeed;
    public Double lastBearing;
    public String lastProvider;
    public Integer lastSatellites;
    public String lastStatus;

    /**
     * elapsedMs is computed at write time for readers of the JSON; readState ignores it and
     * recomputes from the stored timestamps.
     */
    JSONObject toJson(long nowMs) throws JSONException {
      JSONObject object = new JSONObject();
      object.put("running", running);
      object.put("paused", paused);
      object.put("profile", profile == null ? "field" : profile);
      object.put("startedAt", startedAt);
      object.put("pausedAt", pausedAt);
      object.put("totalPausedMs", totalPausedMs);
      object.put("elapsedMs", elapsedMs(nowMs));
      object.put("distanceM", distanceMeters);
      object.put("pointCount", pointCount);
      object.put("lastFixAt", lastFixAt);
      object.put("lastStoredAt", lastStoredAt);
      if (lastAccuracy != null) object.put("lastAccuracy", lastAccuracy);
      if (lastSpeed != null) object.put("lastSpeed", lastSpeed);
      if (lastBearing != null) object.put("lastBearing", lastBearing);
      if (lastProvider != null) object.put("lastProvider", lastProvider);
      if (lastSatellites != null) object.put("lastSatellites", lastSatellites);
      if (lastStatus != null) object.put("lastStatus", lastStatus);
      return object;
    }

    /**
     * Example: startedAt 1000, totalPausedMs 200, now 5000 and not paused gives 3800; paused with
     * pausedAt 4000 gives 2800 and stays frozen while paused. The result is clamped to 0 if the
     * clock went backwards or the paused total exceeds the span.
     */
    long elapsedMs(long nowMs) {
      if (startedAt <= 0) return 0L;
      long end = paused && pausedAt > 0 ? pausedAt : nowMs;
      return Math.max(0L, end - startedAt - totalPausedMs);
    }
  }

  public static File getFile(Context context) {
    return new File(context.getFilesDir(), FILE_NAME);
  }

  public static File getStateFile(Context context) {
    return new File(context.getFilesDir(), STATE_FILE_NAME);
  }

  /**
   * The exclusive lock makes appenders take turns, and seeking to the end under the lock puts this
   * line after any line another holder wrote; force(true) pushes it to storage before returning.
   * The caller assigns seq, and it must exceed earlier values for readPoints filtering to work.
   */
  public static void appendPoint(Context context, TrackPoint point) throws Exception {
    File file = getFile(context);
    byte[] bytes = (point.toJson().toString() + "\n").getBytes(StandardCharsets.UTF_8);

    try (FileOutputStream fos = new FileOutputStream(file, true);
         FileChannel channel = fos.getChannel();
         FileLock lock = channel.lock()) {
      channel.position(channel.size());
      channel.write(ByteBuffer.wrap(bytes));
      channel.force(true);
    }
  }

  /**
   * Returns points with seq strictly greater than afterSeq in file order, skipping blank lines,
   * lines that fail to parse and points with non-finite coordinates. There is no lock here, so a
   * line still being appended may fail to parse and be skipped until the next read. If opening or
   * reading fails, the points collected so far are returned.
   */
  public static List<TrackPoint> readPoints(Context context, long afterSeq) {
    ArrayList<TrackPoint> points = new ArrayList<>();
    File file = getFile(context);
    if (!file.exists()) return points;

    try (FileInputStream fis = new FileInputStream(file);
         BufferedReader reader = new BufferedReader(new InputStreamReader(fis, StandardCharsets.UTF_8))) {
      String line;
      while ((line = reader.readLine()) != null) {
        if (line.trim().isEmpty()) continue;
        try {
          TrackPoint point = TrackPoint.fromJson(new JSONObject(line));
          if (point.seq > afterSeq && Double.isFinite(point.lat) && Double.isFinite(point.lon)) {
            points.add(point);
          }
        } catch (Exception ignored) {
          // One damaged line must not break the whole trail.
        }
      }
    } catch (Exception ignored) {
    }

    return points;
  }

  /**
   * A point that fails to serialize is dropped, so the array can be shorter than the list.
   */
  public static JSONArray toJsonArray(List<TrackPoint> points) {
    JSONArray array = new JSONArray();
    for (TrackPoint point : points) {
      try {
        array.put(point.toJson());
      } catch (JSONException ignored) {
      }
    }
    return array;
  }

  /**
   * Takes the maximum seq over the whole log rather than the last line, so out-of-order lines are
   * handled; returns 0 when no valid point exists.
   */
  public static long getLastSeq(Context context) {
    long last = 0;
    for (TrackPoint point : readPoints(context, 0)) {
      if (point.seq > last) last = point.seq;
    }
    return last;
  }

  /**
   * Returns null when the log has no valid point; on equal seq the earlier line wins.
   */
  public static TrackPoint getLastPoint(Context context) {
    TrackPoint last = null;
    for (TrackPoint point : readPoints(context, 0)) {
      if (last == null || point.seq > last.seq) last = point;
    }
    return last;
  }

  public static void clear(Context context) {
    File file = getFile(context);
    // Append mode keeps the open itself from emptying the file before the lock is held, so
    // truncation happens only under the lock.
    try (FileOutputStream fos = new FileOutputStream(file, true);
         FileChannel channel = fos.getChannel();
         FileLock lock = channel.lock()) {
      channel.truncate(0);
      channel.force(true);
    } catch (Exception ignored) {
      // Truncation failed: remove the file instead.
      if (file.exists()) {
        file.delete();
      }
    }

    // Removing the state file makes the next readState return defaults.
    File stateFile = getStateFile(context);
    if (stateFile.exists()) {
      stateFile.delete();
    }
  }

  public static void setRunning(Context context, boolean running) {
    TrackState state = readState(context);
    state.running = running;
    // Stopping also clears paused, so a stopped trail is never read back as paused.
    if (!running) state.paused = false;
    writeState(context, state);
  }

  public static boolean isRunning(Context context) {
    return readState(context).running;
  }

  public static TrackState readState(Context context) {
    TrackState state = new TrackState();
    state.profile = "field";
    File file = getStateFile(context);
    // With no state file, or an empty one, defaults are returned and pointCount is counted from
    // the log.
    if (!file.exists() || file.length() <= 0) {
      state.pointCount = readPoints(context, 0).size();
      return state;
    }

    try {
      JSONObject object = new JSONObject(readUtf8(file));
      state.running = object.optBoolean("running", false);
      state.paused = object.optBoolean("paused", false);
      state.profile = object.optString("profile", "field");
      state.startedAt = object.optLong("startedAt", 0);
      state.pausedAt = object.optLong("pausedAt", 0);
      state.totalPausedMs = object.optLong("totalPausedMs", 0);
      state.distanceMeters = object.optDouble("distanceM", 0);
      // state.pointCount is still 0 at this point, so a missing key gives 0 rather than a count
      // from the log.
      state.pointCount = object.optInt("pointCount", state.pointCount);
      state.lastFixAt = object.optLong("lastFixAt", 0);
      state.lastStoredAt = object.optLong("lastStoredAt", 0);
      state.lastAccuracy = readNullableDouble(object, "lastAccuracy");
      state.lastSpeed = readNullableDouble(object, "lastSpeed");
      state.lastBearing = readNullableDouble(object, "lastBearing");
      state.lastProvider = object.has("lastProvider") ? object.optString("lastProvider", null) : null;
      // optInt gives 0 for a non-numeric value.
      state.lastSatellites = object.has("lastSatellites") ? object.optInt("lastSatellites") : null;
      state.lastStatus = object.has("lastStatus") ? object.optString("lastStatus", null) : null;
    } catch (Exception ignored) {
      // Parse failure keeps the fields already set and counts points from the log.
      state.pointCount = readPoints(context, 0).size();
    }
    return state;
  }

  /**
   * The exclusive lock on a separate lock file makes writers take turns. Bytes go to a temp file,
   * are forced to storage, then renamed over the state file so readers see either the old or the
   * new whole object. Failures are swallowed, and finally removes any temp file the rename did not
   * consume.
   */
  public static void writeState(Context context, TrackState state) {
    File file = getStateFile(context);
    // The process id suffix keeps temp names distinct between processes.
    File tmp = new File(context.getFilesDir(), STATE_FILE_NAME + ".tmp." + android.os.Process.myPid());
    File lockFile = new File(context.getFilesDir(), STATE_FILE_NAME + ".lock");

    try (FileOutputStream lockStream = new FileOutputStream(lockFile);
         FileLock lock = lockStream.getChannel().lock()) {
      byte[] bytes = state.toJson(System.currentTimeMillis()).toString().getBytes(StandardCharsets.UTF_8);
      try (FileOutputStream fos = new FileOutputStream(tmp, false);
           FileChannel channel = fos.getChannel()) {
        channel.write(ByteBuffer.wrap(bytes));
        channel.force(true);
      }
      tmp.renameTo(file);
    } catch (Exception ignored) {
    } finally {
      if (tmp.exists()) tmp.delete();
    }
  }

  public static JSONObject stateToJson(TrackState state) {
    try {
      return state.toJson(System.currentTimeMillis());
    } catch (JSONException ignored) {
      // A serialization failure yields an empty object rather than an exception.
      return new JSONObject();
    }
  }

  private static String readUtf8(File file) throws Exception {
    try (FileInputStream fis = new FileInputStream(file);
         ByteArrayOutputStream output = new ByteArrayOutputStream()) {
      byte[] buffer = new byte[4096];
      int read;
      while ((read = fis.read(buffer)) != -1) {
        output.write(buffer, 0, read);
      }
      // Decoding the whole buffer at once keeps multibyte characters split across 4096-byte reads
      // intact.
      return output.toString(StandardCharsets.UTF_8.name());
    }
  }

  /**
   * Absent, non-numeric, NaN or infinite values all become null.
   */
  private static Double readNullableDouble(JSONObject object, String key) {
    if (!object.has(key)) return null;
    double value = object.optDouble(key, Double.NaN);
    return Double.isFinite(value) ? Double.valueOf(value) : null;
  }
}
