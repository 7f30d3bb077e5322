/*
 * Runs the native maintenance pass for the maintenance job on a single worker thread, passing an
 * AtomicBoolean it can poll to stop early. The active map is touched only on the main thread, and
 * each run's completion is posted back there. An identity check decides whether the run still owns
 * its job before jobFinished is called, with a retry when the status was 2.
 */
package com.lanlaren.eizo.downloads;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public final class DownloadMaintenanceService extends JobService {
  private static final class Run {
    final JobParameters parameters;
    final AtomicBoolean stopped = new AtomicBoolean();

    Run(JobParameters parameters) {
      this.parameters = parameters;
    }
  }

  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  private final Handler main = new Handler(Looper.getMainLooper());
  private final HashMap<Integer, Run> active = new HashMap<>();

  @Override
  public boolean onStartJob(JobParameters parameters) {
    if (parameters.getJobId() != DownloadMaintenance.JOB_ID)
      return false;
    Run run = new Run(parameters);
    // A restart of the same job flags the older run as stopped instead of letting both run.
    Run previous = active.put(parameters.getJobId(), run);
    if (previous != null)
      previous.stopped.set(true);
    String filesDir = getFilesDir().getAbsolutePath();
    worker.execute(() -> {
      int status;
      try {
        status = DownloadCore.maintenance(filesDir, run.stopped);
      } catch (RuntimeException | LinkageError error) {
        status = 2;
      }
      boolean retry = status == 2;
      main.post(() -> {
        // A run that was replaced or stopped no longer owns the job and must not finish it.
        if (active.get(parameters.getJobId()) != run)
          return;
        active.remove(parameters.getJobId());
        if (!run.stopped.get())
          jobFinished(run.parameters, retry);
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
    worker.shutdownNow();
    super.onDestroy();
  }
}
