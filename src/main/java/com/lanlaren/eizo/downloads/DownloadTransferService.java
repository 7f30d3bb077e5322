/*
 * Runs the user-initiated download jobs. Each start shows a notification, then a two-thread pool
 * hands the native transfer a JSON request with scope, content id and a fresh owner id. The native
 * code calls back through the Run object for stop checks, network rules, the session cookie and
 * progress, and those callbacks post to the main thread, where the active map lives and the
 * notification is rebuilt. When the transfer returns, the run removes itself from the map and
 * finishes the job, asking for a retry on status 2.
 */
package com.lanlaren.eizo.downloads;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.format.Formatter;
import android.webkit.CookieManager;

import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public final class DownloadTransferService extends JobService {
  private static final String CHANNEL = "eizo-downloads";

  /**
   * Bridges one job to the native transfer. ticket, total and written are volatile because the
   * worker writes them and the main thread reads them in show.
   */
  private final class Run implements DownloadCore.TransferCallbacks {
    final JobParameters parameters;
    final AtomicBoolean stopped = new AtomicBoolean();
    volatile String ticket;
    volatile long total;
    volatile long written;

    Run(JobParameters parameters) { this.parameters = parameters; }

    public boolean isStopped() { return stopped.get(); }

    /**
     * Allows traffic only on a validated internet network, and only on Wi-Fi when the job asked
     * for Wi-Fi only. A missing wifiOnly extra counts as Wi-Fi only.
     */
    public boolean networkAllowed() {
      if (isStopped()) return false;
      ConnectivityManager manager = getSystemService(ConnectivityManager.class);
      android.net.Network network = manager == null ? null : manager.getActiveNetwork();
      NetworkCapabilities capabilities = manager == null || network == null ? null : manager.getNetworkCapabilities(network);
      return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
        capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) &&
        (!parameters.getExtras().getBoolean("wifiOnly", true) ||
          capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI));
    }

    /**
     * Returns whatever cookie WebView's CookieManager holds for that endpoint, which may be null.
     */
    public String sessionCookie() {
      return CookieManager.getInstance().getCookie("https://studio.example/v1/studio/me");
    }

    public boolean publicationAllowed() { return !isStopped(); }

    public void onProgress(long total, long written) {
      this.total = total;
      this.written = written;
      main.post(() -> {
        // Updates from a replaced or stopped run are dropped, so they cannot overwrite the current
        // notification.
        if (active.get(parameters.getJobId()) == this && !isStopped()) {
          // Only the expected download size is reported; no bytes are counted as transferred.
          updateEstimatedNetworkBytes(parameters, total, 0);
          show(this);
        }
      });
    }

    public void onClaimed(String ticket) {
      this.ticket = ticket;
      main.post(() -> {
        if (active.get(parameters.getJobId()) == this && !isStopped())
          show(this);
      });
    }
  }

  private final Handler main = new Handler(Looper.getMainLooper());
  private final ExecutorService workers = Executors.newFixedThreadPool(2);
  private final HashMap<Integer, Run> active = new HashMap<>();

  private PendingIntent control(Run run, String action) {
    // The data URI holds the ticket and the action, so the Pause and Cancel intents differ and
    // keep separate PendingIntents even though both use request code 0.
    Intent intent = new Intent(this, DownloadControlReceiver.class)
      .setData(Uri.parse("eizo-internal://download-control/" + Uri.encode(run.ticket) + "/" + action))
      .putExtra("ticket", run.ticket)
      .putExtra("control", action);
    return PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  private void show(Run run) {
    Intent open = new Intent(Intent.ACTION_VIEW, Uri.parse("eizo://downloads"))
      .setPackage(getPackageName())
      .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    Notification.Builder builder = new Notification.Builder(this, CHANNEL)
      .setSmallIcon(android.R.drawable.stat_sys_download)
      .setContentTitle("Downloading for offline use")
      .setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
      .setContentText(run.ticket == null ? "Preparing download…" : "Download in progress")
      .setOnlyAlertOnce(true)
      .setOngoing(true)
      .setProgress(0, 0, true);
    // Progress uses a 0..1000 scale, so 250 MB written of 1000 MB gives 250. Once written equals
    // total, the text changes to verifying.
    if (run.total > 0) {
      builder
        .setProgress(1000, (int) (run.written * 1000.0 / run.total), false)
        .setContentText(run.written == run.total
          ? "Verifying download…"
          : Formatter.formatFileSize(this, run.written) + " of " + Formatter.formatFileSize(this, run.total));
    }
    // Control actions appear only after the ticket is claimed, because the receiver needs it.
    if (run.ticket != null) {
      builder
        .addAction(new Notification.Action.Builder(null, "Pause", control(run, "pause")).build())
        .addAction(new Notification.Action.Builder(null, "Cancel", control(run, "cancel")).build());
    }
    setNotification(run.parameters, run.parameters.getJobId(), builder.build(), JobService.JOB_END_NOTIFICATION_POLICY_REMOVE);
  }

  @Override
  public boolean onStartJob(JobParameters parameters) {
    // Rejects jobs on older platforms, job ids outside the two slots, and a job that is already
    // running.
    if (Build.VERSION.SDK_INT < 34 || !DownloadTransfer.owns(parameters.getJobId()) || active.containsKey(parameters.getJobId()))
      return false;
    NotificationManager notifications = getSystemService(NotificationManager.class);
    if (notifications == null)
      return false;
    // Creating an existing channel again does no harm, so this runs on every start.
    notifications.createNotificationChannel(new NotificationChannel(CHANNEL, "Offline downloads", NotificationManager.IMPORTANCE_LOW));
    Run run = new Run(parameters);
    active.put(parameters.getJobId(), run);
    // The notification is attached before work begins, as a user-initiated job requires.
    show(run);
    String filesDir = getFilesDir().getAbsolutePath();
    workers.execute(() -> {
      int status;
      try {
        String request = new JSONObject()
          .put("scope", parameters.getExtras().getString("scope"))
          .put("content_id", parameters.getExtras().getString("content"))
          .put("owner", UUID.randomUUID().toString())
          .toString();
        status = DownloadCore.transfer(filesDir, request, run);
      } catch (Exception | LinkageError error) {
        status = 2;
      }
      boolean retry = status == 2;
      main.post(() -> {
        // Only the run still registered for this job may finish it, because onStopJob or onDestroy
        // already removed stopped runs.
        if (active.get(parameters.getJobId()) != run)
          return;
        active.remove(parameters.getJobId());
        if (!run.stopped.get())
          jobFinished(parameters, retry);
      });
    });
    return true;
  }

  @Override
  public boolean onStopJob(JobParameters parameters) {
    Run run = active.remove(parameters.getJobId());
    if (run != null)
      run.stopped.set(true);
    return true;
  }

  @Override
  public void onDestroy() {
    for (Run run : active.values())
      run.stopped.set(true);
    active.clear();
    // Interrupts the pool after every run has been flagged stopped for the native code to see.
    workers.shutdownNow();
    super.onDestroy();
  }
}
