package com.lanlaren.eizo.downloads

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.os.Bundle
import android.os.Looper
import com.lanlaren.eizo.downloadpreview.MainApplication
import expo.modules.kotlin.modules.AppContext
import java.io.File
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** What the tests do as Android and JS would: the app's module, its jobs and files. */
object Device {
  val app get() = RuntimeEnvironment.getApplication() as MainApplication
  val expo get() = app.reactHost.modules.filterIsInstance<AppContext>().single()

  fun call(function: String, vararg args: Any?) = expo.call("EizoDownloads", function, *args)
  fun dispatch(command: String) = JSONObject(call("dispatchAsync", """{"version":1,"command":$command}""") as String)
  fun key(id: String) = """{"scope":"s1","kind":"video","content_id":"$id"}"""
  fun record(id: String) = dispatch("""{"type":"get","key":${key(id)}}""").optJSONObject("result")
  fun state(id: String) = record(id)?.getString("state")
  fun pending(jobId: Int): JobInfo? = app.getSystemService(JobScheduler::class.java)!!.getPendingJob(jobId)

  /** Completed downloads, brought in as a migration brings them. */
  fun completed(vararg ids: String) {
    val items = ids.joinToString(",") { id ->
      val file = File(app.cacheDir, "$id.mp4").apply { writeText("video $id") }
      """{"scope":"s1","kind":"video","content_id":"$id","path":"$file"}"""
    }
    val staged = JSONObject(call("prepareMigrationAsync", """{"items":[$items]}""") as String).getJSONObject("result")
    call("activateMigrationAsync", staged.getString("path"))
  }

  fun parameters(job: JobInfo) =
    JobParameters(null, null, job.id, job.extras, Bundle(), null, 0, false, false, job.isUserInitiated, null, null, null)

  /** Starts a job's service as JobScheduler does. */
  fun <T : JobService> start(type: Class<T>, job: JobInfo): T =
    Robolectric.buildService(type).create().get().also { it.onStartJob(parameters(job)) }

  /** Runs the main looper and its clock, as Android would, until the condition holds. */
  fun until(condition: () -> Boolean) {
    repeat(1000) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
      if (condition()) return
      Thread.sleep(10)
    }
    fail("timed out")
  }

  /** Waits until the service finishes its job; true when it asks for a retry. */
  fun finished(service: JobService): Boolean {
    until { shadowOf(service).isJobFinished }
    return shadowOf(service).isRescheduleNeeded
  }
}
