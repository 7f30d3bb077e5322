/*
 * Tests the downloads module through its JS entry points. Versioned commands go to dispatchAsync,
 * migrations to prepareMigrationAsync and activateMigrationAsync, and video and resource handles
 * to their own calls, while DownloadCore.maintenance runs directly on filesDir. They check the
 * state each command gives, the error codes for bad input, when the maintenance job is scheduled,
 * and that files stay while a handle or reservation holds them.
 */
package com.lanlaren.eizo.downloads

import com.lanlaren.eizo.downloads.Device.call
import com.lanlaren.eizo.downloads.Device.completed
import com.lanlaren.eizo.downloads.Device.dispatch
import com.lanlaren.eizo.downloads.Device.key
import com.lanlaren.eizo.downloads.Device.record
import com.lanlaren.eizo.downloads.Device.state
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DownloadsTest {
  /**
   * The filesDir path that DownloadCore's direct calls take. The orphan check below shows the
   * eizo-downloads folder lies inside it.
   */
  private val files get() = Device.app.filesDir.absolutePath
  /**
   * Sends a control command for a key in scope s1. The record comes back under result, result is
   * null for an unknown key, and bad input gives an error object.
   */
  private fun control(id: String, action: String) = dispatch("""{"type":"control","key":${key(id)},"action":"$action"}""")
  /**
   * Failed commands put their code under error.code.
   */
  private fun error(response: JSONObject) = response.getJSONObject("error").getString("code")

  @Test
  fun dispatchCommandsAndCancelSchedulesMaintenance() {
    // A fresh enqueue starts queued with zero bytes written and keeps the URL it was given.
    val queued = dispatch("""{"type":"enqueue","key":${key("a")},"url":"https://cdn.example/a.mp4"}""").getJSONObject("result")
    assertEquals("queued", queued.getString("state"))
    assertEquals(0, queued.getLong("written"))
    assertEquals("https://cdn.example/a.mp4", record("a")!!.getString("url"))
    assertEquals(1, dispatch("""{"type":"list","scope":"s1"}""").getJSONArray("result").length())
    assertEquals("paused", control("a", "pause").getJSONObject("result").getString("state"))
    // Pausing schedules no maintenance job; the cancel below does.
    assertNull(Device.pending(DownloadMaintenance.JOB_ID))
    assertEquals("queued", control("a", "resume").getJSONObject("result").getString("state"))
    assertEquals("cancelled", control("a", "cancel").getJSONObject("result").getString("state"))
    assertNotNull(Device.pending(DownloadMaintenance.JOB_ID))
    // A cancelled download drops out of its scope's list.
    assertEquals(0, dispatch("""{"type":"list","scope":"s1"}""").getJSONArray("result").length())
    // Controlling a key with no record is not an error: result is null.
    assertTrue(control("unknown", "pause").isNull("result"))

    // An envelope of version 2 is refused before its command is read.
    assertEquals("unsupported_version", error(JSONObject(call("dispatchAsync", """{"version":2,"command":{"type":"get","key":${key("a")}}}""") as String)))
    assertEquals("unknown_command", error(dispatch("""{"type":"purge"}""")))
    // This key lacks kind and has a slash in content_id, and is refused.
    assertEquals("invalid_request", error(dispatch("""{"type":"get","key":{"scope":"s1","content_id":"a/b"}}""")))
    // A scope of 37 characters is refused as invalid_request.
    assertEquals("invalid_request", error(dispatch("""{"type":"get","key":{"scope":"${"s".repeat(37)}","content_id":"a"}}""")))
    // stop is not a known action.
    assertEquals("invalid_request", error(control("a", "stop")))
  }

  @Test
  fun controlsChangeOnlyTheStatesTheyMayAndTicketsGoStale() {
    // completed brings the download in through a migration, so its record starts in completed.
    completed("done")
    // Pause and resume leave a completed download as it is.
    assertEquals("completed", control("done", "pause").getJSONObject("result").getString("state"))
    assertEquals("completed", control("done", "resume").getJSONObject("result").getString("state"))
    dispatch("""{"type":"enqueue","key":${key("b")},"url":"https://cdn.example/b.mp4"}""")
    // Resuming a download that is already queued keeps it queued.
    assertEquals("queued", control("b", "resume").getJSONObject("result").getString("state"))
    // A ticket with owner o and generation 0. The conditional cancel below returns null and leaves
    // b queued, so the ticket is not b's current one.
    val ticket = """{"scope":"s1","kind":"video","content_id":"b","owner":"o","generation":0}"""
    assertTrue(dispatch("""{"type":"control_if_current","ticket":$ticket,"action":"cancel"}""").isNull("result"))
    assertEquals("queued", state("b"))
    // control_if_current rejects resume with invalid_request, while the stale cancel only gave a
    // null result.
    assertEquals("invalid_request", error(dispatch("""{"type":"control_if_current","ticket":$ticket,"action":"resume"}""")))
    // A completed download can still be cancelled.
    assertEquals("cancelled", control("done", "cancel").getJSONObject("result").getString("state"))
    // A cancelled download enqueued again starts over; a live one is returned as it is.
    assertEquals("queued", dispatch("""{"type":"enqueue","key":${key("done")},"url":"https://cdn.example/d.mp4"}""").getJSONObject("result").getString("state"))
    control("b", "pause")
    assertEquals("paused", dispatch("""{"type":"enqueue","key":${key("b")},"url":"https://cdn.example/b.mp4"}""").getJSONObject("result").getString("state"))
  }

  @Test
  fun maintenanceRemovesCancelledDownloadsButNotHeldOnes() {
    completed("gone", "kept")
    // openVideoAsync returns the stored file's path under result.
    val path = { id: String -> JSONObject(call("openVideoAsync", "s1", id) as String).getJSONObject("result").getString("path") }
    val gone = File(path("gone"))
    val kept = File(path("kept"))
    // Reserving kept returns a handle that keeps its file through maintenance until the handle is
    // released.
    val hold = JSONObject(call("resourceAsync", """{"action":"reserve","scope":"s1","content_id":"kept"}""") as String).getJSONObject("result").getString("handle")
    // Destroying the module ends the video handles opened above, but the reservation survives, as
    // the successful release below shows.
    Device.expo.destroy()
    control("gone", "cancel")
    control("kept", "cancel")
    // With its flag already true, maintenance returns 2. The job scheduled by the cancels then
    // runs as JobScheduler would start it.
    assertEquals(2, DownloadCore.maintenance(files, AtomicBoolean(true)))
    val job = Device.pending(DownloadMaintenance.JOB_ID)!!
    // The maintenance service finishes without asking for a retry.
    assertFalse(Device.finished(Device.start(DownloadMaintenanceService::class.java, job)))
    assertFalse(gone.exists())
    assertNull(record("gone"))
    // kept's file survives because its reservation is still held.
    assertTrue(kept.exists())
    assertTrue(JSONObject(DownloadCore.resourceCommand(files, """{"action":"release","handle":"$hold"}""")).getBoolean("result"))
    // Releasing the same handle a second time returns false.
    assertFalse(JSONObject(DownloadCore.resourceCommand(files, """{"action":"release","handle":"$hold"}""")).getBoolean("result"))
    // A stray partial file in the downloads folder that no record owns.
    val orphan = File(files, "eizo-downloads/orphan.part").apply { writeText("partial") }
    // With no holds left, a plain run removes kept's file and the orphan.
    assertEquals(0, DownloadCore.maintenance(files, AtomicBoolean()))
    assertFalse(kept.exists())
    assertFalse(orphan.exists())
  }

  @Test
  fun videoHandlesOpenCloseAndCloseOnDestroy() {
    completed("v")
    val opened = JSONObject(call("openVideoAsync", "s1", "v") as String).getJSONObject("result")
    assertEquals("video v", File(opened.getString("path")).readText())
    call("closeVideoAsync", opened.getString("handle"))
    // Closing a handle twice, or closing an unknown handle, does not throw.
    call("closeVideoAsync", opened.getString("handle"))
    call("closeVideoAsync", "unknown")
    // A key that was never downloaded reports not_downloaded.
    assertEquals("not_downloaded", error(JSONObject(call("openVideoAsync", "s1", "missing") as String)))
    // This handle stays open, so maintenance keeps the cancelled record.
    call("openVideoAsync", "s1", "v")
    control("v", "cancel")
    assertEquals(0, DownloadCore.maintenance(files, AtomicBoolean()))
    assertNotNull(record("v"))
    Device.expo.destroy()
    // After destroy the handle is gone: opening reports the record as cancelled, and the next
    // maintenance run removes it.
    assertEquals("cancelled", error(JSONObject(call("openVideoAsync", "s1", "v") as String)))
    assertEquals(0, DownloadCore.maintenance(files, AtomicBoolean()))
    assertNull(record("v"))
  }

  @Test
  fun migrationStagesThenActivatesOnlyFromStaging() {
    val file = File(Device.app.cacheDir, "old.mp4").apply { writeText("old") }
    // Item n points at a missing file and is left out, so one item is staged.
    val items = """{"items":[{"scope":"s1","content_id":"m","path":"$file"},{"scope":"s1","content_id":"n","path":"/nowhere"}]}"""
    // A flag that is already set makes prepareMigration stop with cancelled.
    assertEquals("cancelled", error(JSONObject(DownloadCore.prepareMigration(files, items, AtomicBoolean(true)))))
    val staged = JSONObject(call("prepareMigrationAsync", items) as String).getJSONObject("result")
    assertEquals(1, staged.getInt("count"))
    // The folder holding the staged path has exactly one entry.
    assertEquals(1, File(staged.getString("path")).parentFile!!.list()!!.size)
    // Activation takes only a staged path; the cache folder itself is refused.
    assertEquals("invalid_request", error(JSONObject(call("activateMigrationAsync", Device.app.cacheDir.path) as String)))
    assertEquals(1, JSONObject(call("activateMigrationAsync", staged.getString("path")) as String).getJSONObject("result").getInt("imported"))
    assertEquals("completed", state("m"))
    assertNull(record("n"))
    // Activation removes the staged path.
    assertFalse(File(staged.getString("path")).exists())
  }
}
