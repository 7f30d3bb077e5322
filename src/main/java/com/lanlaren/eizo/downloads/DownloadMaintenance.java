/*
 * Schedules the persisted maintenance job, leaving a pending persisted job in place rather than
 * resetting its timing.
 */
package com.lanlaren.eizo.downloads;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;

public final class DownloadMaintenance {
  public static final int JOB_ID = 0x45495a02;

  private DownloadMaintenance() {}

  public static boolean schedule(Context context) {
    JobScheduler scheduler = context.getSystemService(JobScheduler.class);
    if (scheduler == null)
      return false;
    ComponentName service = new ComponentName(context, DownloadMaintenanceService.class);
    JobInfo existing = scheduler.getPendingJob(JOB_ID);
    if (existing != null) {
      // A pending job with this id that is bound to another service is not replaced.
      if (!existing.getService().equals(service))
        return false;
      if (existing.isPersisted())
        return true;
    }
    // Runs no sooner than one second after scheduling, and a retried run backs off exponentially
    // from 30 seconds.
    JobInfo job = new JobInfo.Builder(JOB_ID, service)
      .setMinimumLatency(1_000)
      .setBackoffCriteria(30_000, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
      .setPersisted(true)
      .build();
    return scheduler.schedule(job) == JobScheduler.RESULT_SUCCESS;
  }
}
