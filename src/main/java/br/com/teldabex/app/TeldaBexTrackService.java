/*
 * Runs GPS track recording as an Android foreground location service, driven by the START, PAUSE,
 * RESUME, STOP and CLEAR actions sent to onStartCommand. Location and GNSS callbacks run on a
 * private HandlerThread, while the start commands and the notification tick run on the main
 * looper, and both sides read and write the same TrackState. handleLocation rejects fixes that are
 * imprecise or too close to the last point under the active TrackProfile, then appends the point
 * and rewrites the state through TeldaBexTrackStore. Meanwhile the service holds a partial wake
 * lock, refreshes an ongoing notification with pause and stop buttons, and re-arms a watchdog
 * alarm while a track is running.
 */
package br.com.teldabex.app;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.Color;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The persisted TrackState decides what a restart does: onCreate reloads it, and onDestroy uses
 * running and paused to decide whether to send a revive broadcast.
 */
public class TeldaBexTrackService extends Service {
  public static final String ACTION_START = "br.com.teldabex.app.track.START";
  public static final String ACTION_PAUSE = "br.com.teldabex.app.track.PAUSE";
  public static final String ACTION_RESUME = "br.com.teldabex.app.track.RESUME";
  public static final String ACTION_STOP = "br.com.teldabex.app.track.STOP";
  public static final String ACTION_CLEAR = "br.com.teldabex.app.track.CLEAR";

  public static final String EXTRA_TITLE = "title";
  public static final String EXTRA_MESSAGE = "message";
  public static final String EXTRA_PROFILE = "profile";

  private static final String CHANNEL_ID = "teldabex_track";
  private static final int NOTIFICATION_ID = 2301;
  private static final int WATCHDOG_REQUEST_CODE = 2302;
  /**
   * While running, the notification is redrawn every 15 s even if no fix arrives.
   */
  private static final long NOTIFICATION_TICK_MS = 15000L;
  /**
   * When fixes arrive but none is stored, the state is still written at most once per 5 s.
   */
  private static final long STATE_HEARTBEAT_MS = 5000L;
  /**
   * The watchdog alarm fires 5 minutes after it is armed, measured on the elapsed-realtime clock.
   */
  private static final long WATCHDOG_INTERVAL_MS = 5L * 60L * 1000L;

  /**
   * Guards against registering the location listener twice; it is set with compareAndSet in
   * startListening and cleared wherever updates are removed.
   */
  private final AtomicBoolean listening = new AtomicBoolean(false);
  private LocationManager locationManager;
  private HandlerThread locationThread;
  private Handler locationHandler;
  private Handler notificationHandler;
  private PowerManager.WakeLock wakeLock;

  private TeldaBexTrackStore.TrackState state;
  private TrackProfile profile = TrackProfile.field();
  private Double lastLat;
  private Double lastLon;
  private Double lastBearing;
  private long nextSeq = 1;
  private long lastStateHeartbeatAt = 0L;
  /**
   * The value -1 means no satellite count is known yet; it is written out as null in the state and
   * the points.
   */
  private int lastSatellites = -1;
  private String notificationTitle = "TeldaBex - trilha ativa";
  private String notificationMessage = "Gravando trilha em segundo plano";

  @Override
  public void onCreate() {
    super.onCreate();
    locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
    locationThread = new HandlerThread("TeldaBexTrackLocation");
    locationThread.start();
    locationHandler = new Handler(locationThread.getLooper());
    notificationHandler = new Handler(getMainLooper());

    PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
    if (powerManager != null) {
      wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "TeldaBex:TrackService");
      // A non-reference-counted lock means repeated acquire calls on each fix still need only one
      // release to free it.
      wakeLock.setReferenceCounted(false);
    }

    state = TeldaBexTrackStore.readState(this);
    profile = TrackProfile.from(state.profile);
    // Continues numbering after the last stored point, so a last seq of 41 gives 42; the max keeps
    // the first seq at 1 or more.
    nextSeq = Math.max(1L, TeldaBexTrackStore.getLastSeq(this) + 1L);

    // Restores the previous position and bearing, so after the process is recreated the first new
    // fix is filtered and measured against the last stored point.
    TeldaBexTrackStore.TrackPoint last = TeldaBexTrackStore.getLastPoint(this);
    if (last != null) {
      lastLat = last.lat;
      lastLon = last.lon;
      lastBearing = last.bearing;
      lastSatellites = last.satellites != null ? last.satellites : -1;
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Promotes the service before any branch, so every path, including those that stop at once,
    // has called startForeground.
    startInForeground(statusLine());

    // Quando o Android recria o servico, a intent pode vir nula.
    // Nesse caso so retomamos se o arquivo diz running=true.
    if (intent == null && !TeldaBexTrackStore.isRunning(this)) {
      cleanupRuntimeOnly();
      stopForeground(true);
      stopSelf();
      return START_NOT_STICKY;
    }

    // A null intent only gets here when the store says running, and then it is treated as a START
    // that keeps the previous title, message and profile.
    String action = intent != null ? intent.getAction() : ACTION_START;
    if (ACTION_STOP.equals(action)) {
      stopTracking();
      stopSelf();
      return START_NOT_STICKY;
    }

    if (ACTION_CLEAR.equals(action)) {
      clearAll();
      stopSelf();
      return START_NOT_STICKY;
    }

    if (ACTION_PAUSE.equals(action)) {
      pauseTracking();
      // Stays sticky while paused, so a recreated service gets a null intent and resumes through
      // the START path with the paused flag still set.
      return START_STICKY;
    }

    if (ACTION_RESUME.equals(action)) {
      resumeTracking();
      // watchdog so e agendado se a trilha continuou rodando apos o resume
      if (state != null && state.running && !state.paused) {
        scheduleWatchdog();
      }
      return START_STICKY;
    }

    // Missing extras come back as null and are replaced by the defaults below; a missing or
    // unknown profile id falls back to the field profile.
    if (intent != null) {
      notificationTitle = intent.getStringExtra(EXTRA_TITLE);
      notificationMessage = intent.getStringExtra(EXTRA_MESSAGE);
      profile = TrackProfile.from(intent.getStringExtra(EXTRA_PROFILE));
    }

    if (notificationTitle == null || notificationTitle.trim().isEmpty()) {
      notificationTitle = "TeldaBex - trilha ativa";
    }
    if (notificationMessage == null || notificationMessage.trim().isEmpty()) {
      notificationMessage = "Gravando trilha em segundo plano";
    }

    // The session is prepared and saved before the listeners start, so startListening sees running
    // set and the chosen profile id.
    beginSessionIfNeeded();
    startInForeground(statusLine());
    startListening();
    // agenda o alarme watchdog enquanto a trilha roda
    if (state != null && state.running && !state.paused) {
      scheduleWatchdog();
    }
    return START_STICKY;
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public void onDestroy() {
    // The flag is read before cleanup, because it depends only on the persisted state flags and
    // not on listener registration.
    boolean shouldRevive = state != null && state.running && !state.paused;
    cleanupRuntimeOnly();
    if (locationThread != null) {
      locationThread.quitSafely();
      locationThread = null;
    }
    // A running, unpaused track sends a REVIVE broadcast to the restarter receiver; failures are
    // swallowed so the service can still finish being destroyed.
    if (shouldRevive) {
      try {
        Intent revive = new Intent(this, TeldaBexTrackRestarterReceiver.class);
        revive.setAction("br.com.teldabex.app.track.REVIVE");
        sendBroadcast(revive);
      } catch (Exception ignored) {
      }
    }
    super.onDestroy();
  }

  @Override
  public void onTaskRemoved(Intent rootIntent) {
    if (state == null) {
      state = TeldaBexTrackStore.readState(this);
    }
    // Only the status text and notification change here; the listeners stay registered and
    // recording goes on.
    if (state.running && !state.paused) {
      state.lastStatus = "Gravando em segundo plano";
      TeldaBexTrackStore.writeState(this, state);
      updateNotification(statusLine());
    }
    super.onTaskRemoved(rootIntent);
  }

  private void startListening() {
    if (state == null) state = TeldaBexTrackStore.readState(this);
    // A paused track registers nothing, so resuming has to go through resumeTracking, which clears
    // paused first.
    if (state.paused) {
      updateNotification(statusLine());
      return;
    }
    // A second call while already listening returns here without touching state or providers.
    if (!listening.compareAndSet(false, true)) return;
    // Without fine or coarse permission the track is marked stopped, the watchdog is cancelled and
    // the service ends, so nothing will try to revive it.
    if (!hasLocationPermission() || locationManager == null) {
      listening.set(false);
      state.running = false;
      state.paused = false;
      state.lastStatus = "Sem permissao de localizacao";
      TeldaBexTrackStore.writeState(this, state);
      updateNotification(statusLine());
      cancelWatchdog();
      stopSelf();
      return;
    }

    state.running = true;
    state.paused = false;
    state.profile = profile.id;
    state.lastStatus = "Gravando";
    TeldaBexTrackStore.writeState(this, state);
    // Starts the 5 s heartbeat window from this write.
    lastStateHeartbeatAt = System.currentTimeMillis();
    acquireWakeLock();
    scheduleNotificationTick();
    scheduleWatchdog();

    // Each provider is requested separately, and one that the device lacks is skipped in
    // registerProvider.
    registerProvider(LocationManager.GPS_PROVIDER);
    registerProvider(LocationManager.NETWORK_PROVIDER);
    registerProvider(LocationManager.PASSIVE_PROVIDER);
    registerGnssStatus();
  }

  private void beginSessionIfNeeded() {
    if (state == null) state = TeldaBexTrackStore.readState(this);
    long now = System.currentTimeMillis();
    // Counters are reset only for a new session, so restarting a running session keeps its
    // distance, elapsed time and pause. pointCount is taken from the points already stored, and
    // distance is measured from the new session's first point.
    if (!state.running || state.startedAt <= 0L) {
      state.startedAt = now;
      state.paused = false;
      state.pausedAt = 0L;
      state.totalPausedMs = 0L;
      state.distanceMeters = 0.0;
      state.pointCount = TeldaBexTrackStore.readPoints(this, 0L).size();
      lastLat = null;
      lastLon = null;
      lastBearing = null;
    }
    state.running = true;
    state.profile = profile.id;
    // Restarting a paused session keeps it paused, and startListening then registers nothing.
    state.lastStatus = state.paused ? "Pausada" : "Gravando";
    TeldaBexTrackStore.writeState(this, state);
  }

  private void pauseTracking() {
    if (state == null) state = TeldaBexTrackStore.readState(this);
    // Pausing a stopped or already paused track only refreshes the notification.
    if (!state.running || state.paused) {
      updateNotification(statusLine());
      return;
    }
    removeLocationUpdates();
    listening.set(false);
    releaseWakeLock();
    // cancela watchdog ao pausar
    cancelWatchdog();
    // pausedAt is kept so that resumeTracking can add the length of the pause to totalPausedMs.
    state.paused = true;
    state.pausedAt = System.currentTimeMillis();
    state.lastStatus = "Pausada";
    TeldaBexTrackStore.writeState(this, state);
    updateNotification(statusLine());
  }

  private void resumeTracking() {
    // Re-reads the store, so any in-memory changes not yet written are replaced by the saved
    // state.
    state = TeldaBexTrackStore.readState(this);
    if (!state.running) {
      // nada para retomar: encerra o servico sem watchdog
      cancelWatchdog();
      stopForeground(true);
      stopSelf();
      return;
    }
    long now = System.currentTimeMillis();
    if (state.paused && state.pausedAt > 0L) {
      // For example, pausedAt 1,000,000 and now 1,200,000 add 200,000 ms; the max stops a clock
      // that moved backwards from lowering the total.
      state.totalPausedMs += Math.max(0L, now - state.pausedAt);
    }
    state.running = true;
    state.paused = false;
    state.pausedAt = 0L;
    state.profile = profile.id;
    state.lastStatus = "Gravando";
    TeldaBexTrackStore.writeState(this, state);
    startInForeground(statusLine());
    startListening();
  }

  private void registerProvider(String provider) {
    try {
      if (locationManager == null || locationManager.getProvider(provider) == null) return;
      // Fixes are delivered on the location thread's looper, and the profile's minTimeMs and
      // minDistanceM throttle them at the provider.
      locationManager.requestLocationUpdates(provider, profile.minTimeMs, profile.minDistanceM, listener, locationHandler.getLooper());
      Location last = locationManager.getLastKnownLocation(provider);
      // A cached fix is used only if it is at most 20 s old, so an old position does not start the
      // track. It is handled on the location thread, like the live fixes.
      if (last != null && System.currentTimeMillis() - last.getTime() <= 20000L) {
        locationHandler.post(() -> handleLocation(last));
      }
    } catch (SecurityException se) {
      // A denied permission is shown as the status, while any other failure skips only this
      // provider.
      updateStateStatus("Permissao de GPS negada");
    } catch (Exception ignored) {
    }
  }

  private void registerGnssStatus() {
    if (locationManager == null) return;
    try {
      // The callback runs on the location thread, where it updates lastSatellites for the next
      // fix.
      locationManager.registerGnssStatusCallback(gnssCallback, locationHandler);
    } catch (Exception ignored) {
    }
  }

  private void stopTracking() {
    if (state == null) state = TeldaBexTrackStore.readState(this);
    // running is cleared and saved first, so the notification tick, handleLocation and onDestroy
    // all see the track as stopped.
    state.running = false;
    state.paused = false;
    state.pausedAt = 0L;
    state.lastStatus = "Parada";
    TeldaBexTrackStore.writeState(this, state);
    listening.set(false);
    removeLocationUpdates();
    releaseWakeLock();
    // cancela watchdog ao parar manualmente
    cancelWatchdog();
    // Stops the repeating notification refresh; otherwise the main looper would keep a reference
    // to this service.
    if (notificationHandler != null) notificationHandler.removeCallbacks(notificationTick);
    stopForeground(true);
  }

  private void clearAll() {
    listening.set(false);
    removeLocationUpdates();
    releaseWakeLock();
    // cancela watchdog ao limpar
    cancelWatchdog();
    if (notificationHandler != null) notificationHandler.removeCallbacks(notificationTick);
    // After the store is cleared, the state is read back from it and the in-memory position and
    // sequence are reset, so a later START begins at seq 1.
    TeldaBexTrackStore.clear(this);
    state = TeldaBexTrackStore.readState(this);
    nextSeq = 1;
    lastLat = null;
    lastLon = null;
    lastBearing = null;
    stopForeground(true);
  }

  /**
   * Releases only runtime resources; unlike stopTracking, it leaves the persisted running flag as
   * it was.
   */
  private void cleanupRuntimeOnly() {
    listening.set(false);
    removeLocationUpdates();
    releaseWakeLock();
    if (notificationHandler != null) notificationHandler.removeCallbacks(notificationTick);
  }

  private void removeLocationUpdates() {
    if (locationManager == null) return;
    // Each unregistration is wrapped on its own, so a failure in one still lets the other run.
    try { locationManager.removeUpdates(listener); } catch (SecurityException ignored) {}
    try { locationManager.unregisterGnssStatusCallback(gnssCallback); } catch (Exception ignored) {}
  }

  /**
   * Only onLocationChanged and onProviderDisabled do anything; re-enabling a provider changes
   * nothing until the next fix arrives.
   */
  private final LocationListener listener = new LocationListener() {
    @Override
    public void onLocationChanged(Location location) {
      handleLocation(location);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
      updateStateStatus("Aguardando sinal GPS");
    }
  };

  private final GnssStatus.Callback gnssCallback = new GnssStatus.Callback() {
    @Override
    public void onSatelliteStatusChanged(GnssStatus status) {
      // Counts only the satellites used in the current fix, not all the ones in view.
      int used = 0;
      for (int i = 0; i < status.getSatelliteCount(); i++) {
        if (status.usedInFix(i)) used++;
      }
      lastSatellites = used;
    }
  };

  private void handleLocation(Location location) {
    if (location == null) return;
    if (state == null) state = TeldaBexTrackStore.readState(this);
    // Live fixes and the cached fix posted by registerProvider both pass here, and nothing is
    // recorded unless the track is running and unpaused.
    if (!state.running || state.paused) return;
    acquireWakeLock();

    double lat = location.getLatitude();
    double lon = location.getLongitude();
    // NaN or infinite coordinates are dropped before any state changes.
    if (!Double.isFinite(lat) || !Double.isFinite(lon)) return;

    Double accuracy = location.hasAccuracy() ? (double) location.getAccuracy() : null;
    // These fix details are set even when the fix is rejected below, and they are saved by
    // whichever state write happens next.
    state.lastFixAt = location.getTime() > 0L ? location.getTime() : System.currentTimeMillis();
    state.lastAccuracy = accuracy;
    state.lastSpeed = location.hasSpeed() ? (double) location.getSpeed() : null;
    state.lastProvider = location.getProvider();
    state.lastSatellites = lastSatellites >= 0 ? lastSatellites : null;

    // With the field profile, a fix with accuracy 140 m is above 100 m, so it is rejected with the
    // status "Sinal fraco: +/- 140 m".
    if (accuracy != null && accuracy > profile.maxAccuracyM) {
      updateStateStatus("Sinal fraco: +/- " + Math.round(accuracy) + " m");
      return;
    }

    // The first fix of a session has no previous point, so its bearing is 0.
    double computedBearing = lastLat != null && lastLon != null
      ? bearingDeg(lastLat, lastLon, lat, lon)
      : 0.0;

    if (!shouldRecord(lat, lon, accuracy, computedBearing)) {
      // Mantem o estado atualizado periodicamente mesmo quando o deslocamento
      // ainda e menor que o limiar de gravacao.
      writeStateHeartbeatIfNeeded();
      return;
    }

    TeldaBexTrackStore.TrackPoint point = new TeldaBexTrackStore.TrackPoint();
    // The sequence number is taken before appendPoint is called.
    point.seq = nextSeq++;
    point.lat = lat;
    point.lon = lon;
    point.time = location.getTime() > 0L ? location.getTime() : System.currentTimeMillis();
    point.accuracy = accuracy;
    point.altitude = location.hasAltitude() ? location.getAltitude() : null;
    point.speed = location.hasSpeed() ? (double) location.getSpeed() : null;
    // The stored point uses the device's bearing when it has one, while lastBearing below always
    // keeps the bearing computed between points, which is what shouldRecord compares.
    point.bearing = location.hasBearing() ? (double) location.getBearing() : computedBearing;
    point.provider = location.getProvider();
    point.satellites = lastSatellites >= 0 ? lastSatellites : null;

    try {
      TeldaBexTrackStore.appendPoint(this, point);
      // Distance is added only after a successful append and only from a previous point, so the
      // first point of a session adds 0 m.
      if (lastLat != null && lastLon != null) {
        state.distanceMeters += haversineMeters(lastLat, lastLon, lat, lon);
      }
      state.pointCount++;
      state.lastStoredAt = point.time;
      state.lastBearing = point.bearing;
      state.lastStatus = "Gravando";
      TeldaBexTrackStore.writeState(this, state);
      lastStateHeartbeatAt = System.currentTimeMillis();
      lastLat = lat;
      lastLon = lon;
      lastBearing = computedBearing;
      updateNotification(statusLine());
    } catch (Exception e) {
      // If append or write throws, the position is not advanced, and the next fix is compared with
      // the last point that was stored.
      updateStateStatus("Falha ao salvar ponto da trilha");
    }
  }

  private void writeStateHeartbeatIfNeeded() {
    long now = System.currentTimeMillis();
    // For example, a previous write at 10,000 ms and now at 13,000 ms returns; at 15,000 ms the
    // state is written.
    if (now - lastStateHeartbeatAt < STATE_HEARTBEAT_MS) return;
    lastStateHeartbeatAt = now;
    state.lastStatus = "Gravando";
    TeldaBexTrackStore.writeState(this, state);
    updateNotification(statusLine());
  }

  private boolean shouldRecord(double lat, double lon, Double accuracy, double bearing) {
    // With no previous point, the fix is always recorded.
    if (lastLat == null || lastLon == null) return true;
    double distance = haversineMeters(lastLat, lastLon, lat, lon);
    // The noise floor is the larger of the profile's jitter and 75% of the reported accuracy; for
    // the field profile with 12 m accuracy that is max(3, 9) = 9 m.
    double jitter = Math.max(profile.jitterM, (accuracy != null ? accuracy : 0.0) * 0.75);
    if (distance < jitter) return false;
    // A jump of maxSegmentM or more, such as 30 m in the field profile, is recorded whatever the
    // bearing.
    if (distance >= profile.maxSegmentM) return true;
    if (lastBearing != null) {
      double diff = Math.abs(bearing - lastBearing);
      // Wraps the difference into 0..180, so bearings of 350 and 10 give 340, then 20, which
      // passes the field profile's 18-degree turn test.
      if (diff > 180.0) diff = 360.0 - diff;
      if (diff >= profile.turnDeg) return true;
    }
    // On a straight line, a point is kept only past straightM or the jitter, whichever is larger;
    // in the field profile a 10 m move with a 9 m jitter needs 12 m and is skipped.
    double minStraight = Math.max(profile.straightM, jitter);
    return distance >= minStraight;
  }

  /**
   * Coarse permission alone is enough to start listening.
   */
  private boolean hasLocationPermission() {
    return checkSelfPermissionCompat(Manifest.permission.ACCESS_FINE_LOCATION)
      || checkSelfPermissionCompat(Manifest.permission.ACCESS_COARSE_LOCATION);
  }

  private boolean checkSelfPermissionCompat(String permission) {
    return checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
  }

  private void startInForeground(String text) {
    createNotificationChannel();
    Notification notification = buildNotification(text);
    // API 29 and later need the location service type declared when the service moves to the
    // foreground.
    if (Build.VERSION.SDK_INT >= 29) {
      startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
    } else {
      startForeground(NOTIFICATION_ID, notification);
    }
  }

  /**
   * Every status change writes the whole state object, not just the status text.
   */
  private void updateStateStatus(String status) {
    if (state == null) state = TeldaBexTrackStore.readState(this);
    state.lastStatus = status;
    TeldaBexTrackStore.writeState(this, state);
    updateNotification(statusLine());
  }

  /**
   * Re-posting under the same NOTIFICATION_ID replaces the foreground notification in place.
   */
  private void updateNotification(String text) {
    NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    if (manager != null) manager.notify(NOTIFICATION_ID, buildNotification(text));
  }

  private Notification buildNotification(String text) {
    Intent openIntent = new Intent(this, MainActivity.class);
    openIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    PendingIntent openPending = PendingIntent.getActivity(this, 0, openIntent, pendingFlags());

    Intent stopIntent = new Intent(this, TeldaBexTrackService.class);
    stopIntent.setAction(ACTION_STOP);
    // Request codes 0, 1 and 2 keep the open, stop and play/pause pending intents separate, and
    // FLAG_UPDATE_CURRENT lets each rebuild replace their extras.
    PendingIntent stopPending = PendingIntent.getService(this, 1, stopIntent, pendingFlags());

    Intent playPauseIntent = new Intent(this, TeldaBexTrackService.class);
    // The button flips between resume and pause according to the paused flag, so it has to be
    // rebuilt after each pause or resume.
    boolean paused = state != null && state.paused;
    playPauseIntent.setAction(paused ? ACTION_RESUME : ACTION_PAUSE);
    PendingIntent playPausePending = PendingIntent.getService(this, 2, playPauseIntent, pendingFlags());

    // Channels exist only from API 26, so older versions use the constructor without a channel.
    Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
      ? new Notification.Builder(this, CHANNEL_ID)
      : new Notification.Builder(this);

    builder.setSmallIcon(R.drawable.ic_tracking)
      .setContentTitle(notificationTitle)
      .setContentText(text)
      .setStyle(new Notification.BigTextStyle().bigText(text))
      .setContentIntent(openPending)
      .setOngoing(true)
      .setOnlyAlertOnce(true)
      .setShowWhen(false)
      .setCategory(Notification.CATEGORY_SERVICE)
      .setColor(Color.rgb(37, 99, 235))
      .addAction(R.drawable.ic_tracking, paused ? "Continuar" : "Pausar", playPausePending)
      .addAction(R.drawable.ic_tracking, "Parar", stopPending);

    builder.setSubText(profile.label);

    return builder.build();
  }

  private String statusLine() {
    if (state == null) state = TeldaBexTrackStore.readState(this);
    // Paused overrides any saved status; with no status saved, the notification message is shown.
    String status = state.paused ? "Pausada" : state.lastStatus != null ? state.lastStatus : notificationMessage;
    String accuracy = state.lastAccuracy != null ? "+/- " + Math.round(state.lastAccuracy) + " m" : "sem fix";
    String sats = state.lastSatellites != null ? " - " + state.lastSatellites + " sat" : "";
    // Produces text such as "Gravando - 1.23 km - 12:05 - 42 pts - +/- 8 m - 9 sat", and the
    // satellite part is left out when no count is known.
    return String.format(
      Locale.US,
      "%s - %s - %s - %d pts - %s%s",
      status,
      formatDistance(state.distanceMeters),
      formatElapsed(state.elapsedMs(System.currentTimeMillis())),
      state.pointCount,
      accuracy,
      sats
    );
  }

  private void acquireWakeLock() {
    if (wakeLock == null) return;
    // No wake lock is taken while paused, even if a fix is still being delivered.
    if (state != null && state.paused) return;
    try {
      if (!wakeLock.isHeld()) wakeLock.acquire();
    } catch (Exception ignored) {
    }
  }

  private void releaseWakeLock() {
    if (wakeLock == null) return;
    try {
      if (wakeLock.isHeld()) wakeLock.release();
    } catch (Exception ignored) {
    }
  }

  private void scheduleNotificationTick() {
    if (notificationHandler == null) return;
    // Removing before posting keeps a single tick chain, even when startListening runs again.
    notificationHandler.removeCallbacks(notificationTick);
    notificationHandler.postDelayed(notificationTick, NOTIFICATION_TICK_MS);
  }

  private final Runnable notificationTick = new Runnable() {
    @Override
    public void run() {
      // The chain reposts itself only while running, so it ends on its own once the track stops.
      if (state != null && state.running) {
        updateNotification(statusLine());
        if (notificationHandler != null) notificationHandler.postDelayed(this, NOTIFICATION_TICK_MS);
      }
    }
  };

  // agenda o alarme watchdog que dispara o receiver de reinicio do servico
  static void scheduleWatchdogAlarm(Context context) {
    // The service and the restarter receiver both use this; the same component, action and request
    // code let a new call replace the pending alarm and let cancelWatchdogAlarm match it.
    try {
      AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
      if (am == null) return;
      Intent revive = new Intent(context, TeldaBexTrackRestarterReceiver.class);
      revive.setAction("br.com.teldabex.app.track.WATCHDOG");
      PendingIntent pi = PendingIntent.getBroadcast(context, WATCHDOG_REQUEST_CODE, revive,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
      long triggerAt = SystemClock.elapsedRealtime() + WATCHDOG_INTERVAL_MS;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        // On API 31 and later, without permission for exact alarms, an inexact alarm that is still
        // allowed while idle is used.
        if (!am.canScheduleExactAlarms()) {
          am.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAt, pi);
          return;
        }
      }
      am.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAt, pi);
    } catch (Exception ignored) {
    }
  }

  static void cancelWatchdogAlarm(Context context) {
    try {
      AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
      if (am == null) return;
      Intent revive = new Intent(context, TeldaBexTrackRestarterReceiver.class);
      revive.setAction("br.com.teldabex.app.track.WATCHDOG");
      PendingIntent pi = PendingIntent.getBroadcast(context, WATCHDOG_REQUEST_CODE, revive,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
      // Cancels the alarm through an equal PendingIntent, so it has to use the same request code
      // and action as in scheduleWatchdogAlarm.
      am.cancel(pi);
    } catch (Exception ignored) {
    }
  }

  private void scheduleWatchdog() {
    scheduleWatchdogAlarm(this);
  }

  private void cancelWatchdog() {
    cancelWatchdogAlarm(this);
  }

  private void createNotificationChannel() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    if (manager == null) return;
    // An existing channel is left as it is, so name and importance are set only the first time.
    if (manager.getNotificationChannel(CHANNEL_ID) != null) return;
    NotificationChannel channel = new NotificationChannel(
      CHANNEL_ID,
      getString(R.string.teldabex_track_notification_channel_name),
      NotificationManager.IMPORTANCE_LOW
    );
    channel.setDescription("Gravacao de trilha GPS em segundo plano");
    manager.createNotificationChannel(channel);
  }

  private int pendingFlags() {
    return PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
  }

  private static String formatDistance(double meters) {
    // 1234.5 m is shown as "1.23 km" and 850 m as "850 m".
    if (meters >= 1000) return String.format(Locale.US, "%.2f km", meters / 1000.0);
    return String.format(Locale.US, "%.0f m", meters);
  }

  private static String formatElapsed(long ms) {
    // 3,725,000 ms gives 3725 s, shown as "1:02:05"; without hours, 725 s is shown as "12:05", and
    // a negative value is shown as "0:00".
    long totalSeconds = Math.max(0, ms / 1000);
    long hours = totalSeconds / 3600;
    long minutes = (totalSeconds % 3600) / 60;
    long seconds = totalSeconds % 60;
    if (hours > 0) return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
    return String.format(Locale.US, "%d:%02d", minutes, seconds);
  }

  /**
   * Holds the thresholds used at each stage: minTimeMs and minDistanceM for provider requests,
   * maxAccuracyM for rejecting fixes, and jitterM, straightM, turnDeg and maxSegmentM for
   * shouldRecord.
   */
  private static final class TrackProfile {
    final String id;
    final String label;
    final long minTimeMs;
    final float minDistanceM;
    final double maxAccuracyM;
    final double jitterM;
    final double straightM;
    final double turnDeg;
    final double maxSegmentM;

    TrackProfile(String id, String label, long minTimeMs, float minDistanceM, double maxAccuracyM, double jitterM, double straightM, double turnDeg, double maxSegmentM) {
      this.id = id;
      this.label = label;
      this.minTimeMs = minTimeMs;
      this.minDistanceM = minDistanceM;
      this.maxAccuracyM = maxAccuracyM;
      this.jitterM = jitterM;
      this.straightM = straightM;
      this.turnDeg = turnDeg;
      this.maxSegmentM = maxSegmentM;
    }

    /**
     * A null or unknown id gives the field profile.
     */
    static TrackProfile from(String id) {
      if ("precise".equals(id)) return precise();
      if ("economy".equals(id)) return economy();
      return field();
    }

    static TrackProfile precise() {
      return new TrackProfile("precise", "Alta precisao", 1000L, 0f, 80.0, 2.0, 8.0, 14.0, 20.0);
    }

    static TrackProfile field() {
      return new TrackProfile("field", "Campo", 1000L, 0f, 100.0, 3.0, 12.0, 18.0, 30.0);
    }

    static TrackProfile economy() {
      return new TrackProfile("economy", "Economia", 5000L, 5f, 150.0, 5.0, 25.0, 25.0, 60.0);
    }
  }

  private static double haversineMeters(double lat1, double lon1, double lat2, double lon2) {
    // Distancia em metros entre duas coordenadas (formula de haversine).
    double earthRadius = 6371000.0;
    double dLat = Math.toRadians(lat2 - lat1);
    double dLon = Math.toRadians(lon2 - lon1);
    double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
      + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
      * Math.sin(dLon / 2) * Math.sin(dLon / 2);
    // Math.min keeps asin's argument at no more than 1 when rounding makes sqrt(a) go slightly
    // above it.
    double c = 2 * Math.asin(Math.min(1, Math.sqrt(a)));
    return earthRadius * c;
  }

  private static double bearingDeg(double lat1, double lon1, double lat2, double lon2) {
    // Calcula rumo aproximado entre dois pontos em graus.
    double y = Math.sin(Math.toRadians(lon2 - lon1)) * Math.cos(Math.toRadians(lat2));
    double x = Math.cos(Math.toRadians(lat1)) * Math.sin(Math.toRadians(lat2))
      - Math.sin(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.cos(Math.toRadians(lon2 - lon1));
    // atan2 gives -180..180 degrees, measured clockwise from north.
    double brng = Math.toDegrees(Math.atan2(y, x));
    // Maps negative results into 0..360, so -90 becomes 270, which means due west.
    if (brng < 0) brng += 360.0;
    return brng;
  }
}
