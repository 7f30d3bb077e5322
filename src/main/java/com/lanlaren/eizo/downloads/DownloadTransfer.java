/*
 * Schedules a user-initiated download job in one of two slots, with scope, content id and Wi-Fi
 * choice as extras. Before it uses the requested slot, it looks for any pending job for the same
 * content, so the same item is not queued twice. An occupied slot is never overwritten.
 */
package com.lanlaren.eizo.downloads;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.PersistableBundle;

public final class DownloadTransfer {
  static final int FIRST_JOB = 0x45495b00;
  private static final int JOB_COUNT = 2;

  private DownloadTransfer() {}

  /**
   * Rejects devices below API 34, slots outside 0..1, scopes over 36 characters, and content ids
   * that are not 1 to 200 letters, digits, underscores or hyphens. For example, ep_12-a passes and
   * ep 12 fails.
   */
  public static synchronized boolean schedule(Context context, int slot, String scope, String contentId, boolean wifiOnly) {
    if (Build.VERSION.SDK_INT < 34 || slot < 0 || slot >= JOB_COUNT ||
        scope == null || contentId == null || scope.length() > 36 || !contentId.matches("[A-Za-z0-9_-]{1,200}"))
      return false;
    JobScheduler scheduler = context.getSystemService(JobScheduler.class);
    if (scheduler == null)
      return false;
    ComponentName service = new ComponentName(context, DownloadTransferService.class);
    for (int jobId = FIRST_JOB; jobId < FIRST_JOB + JOB_COUNT; jobId++) {
      JobInfo existing = scheduler.getPendingJob(jobId);
      if (existing == null || !existing.getService().equals(service) ||
          !scope.equals(existing.getExtras().getString("scope")) ||
          !contentId.equals(existing.getExtras().getString("content")))
        continue;
      // A pending job for the same content counts only if it is user-initiated with the same Wi-Fi choice.
      return existing.isUserInitiated() &&
        wifiOnly == existing.getExtras().getBoolean("wifiOnly", true);
    }
    // Reached only when no pending job holds this content, so an occupied slot returns false here.
    int jobId = FIRST_JOB + slot;
    JobInfo existing = scheduler.getPendingJob(jobId);
    if (existing != null)
      return existing.getService().equals(service) && existing.isUserInitiated() &&
        scope.equals(existing.getExtras().getString("scope")) &&
        contentId.equals(existing.getExtras().getString("content")) &&
        wifiOnly == existing.getExtras().getBoolean("wifiOnly", true);
    PersistableBundle extras = new PersistableBundle();
    extras.putString("scope", scope);
    extras.putString("content", contentId);
    extras.putBoolean("wifiOnly", wifiOnly);
    NetworkRequest.Builder network = new NetworkRequest.Builder()
      .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    // Without the Wi-Fi only choice, any network with internet capability satisfies the job.
    if (wifiOnly)
      network.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
    JobInfo job = new JobInfo.Builder(jobId, service)
      .setExtras(extras)
      .setUserInitiated(true)
      .setRequiredNetwork(network.build())
      .build();
    try {
      return scheduler.schedule(job) == JobScheduler.RESULT_SUCCESS;
    } catch (IllegalStateException | SecurityException ignored) {
      return false;
    }
  }

  /**
   * Must stay in step with FIRST_JOB and JOB_COUNT.
   */
  static boolean owns(int jobId) {
    return jobId == FIRST_JOB || jobId == FIRST_JOB + 1;
  }
}
