/*
 * Tests transfer jobs against a FileServer. Downloads are scheduled into job slots starting at
 * DownloadTransfer.FIRST_JOB, and DownloadTransferService is started as JobScheduler would start
 * it. The notification posted under the first slot's id is then read. The tests cover network
 * requirements, progress text and actions, retry or failure by HTTP status, resumption by Range
 * after a stop, and notification actions that act only on the current ticket. Each test starts on
 * validated Wi-Fi.
 */
package com.lanlaren.eizo.downloads

import android.app.Notification
import android.app.NotificationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.lanlaren.eizo.downloads.Device.app
import com.lanlaren.eizo.downloads.Device.call
import com.lanlaren.eizo.downloads.Device.dispatch
import com.lanlaren.eizo.downloads.Device.finished
import com.lanlaren.eizo.downloads.Device.key
import com.lanlaren.eizo.downloads.Device.pending
import com.lanlaren.eizo.downloads.Device.record
import com.lanlaren.eizo.downloads.Device.state
import com.lanlaren.eizo.downloads.Device.start
import com.lanlaren.eizo.downloads.Device.until
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class TransferTest {
  private val first = DownloadTransfer.FIRST_JOB

  @Before
  fun wifi() = network(NetworkCapabilities.TRANSPORT_WIFI)

  /**
   * Gives the active network one transport type plus the internet and validated capabilities.
   */
  private fun network(transport: Int) {
    val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
    val capabilities = ShadowNetworkCapabilities.newInstance()
    shadowOf(capabilities).addTransportType(transport)
    shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
  }

  /**
   * Enqueues the download, then schedules it. The Boolean is false when no job slot is free.
   */
  private fun queue(id: String, url: String, allowCellular: Boolean = false): Boolean {
    dispatch("""{"type":"enqueue","key":${key(id)},"url":"$url"}""")
    return call("scheduleVideoAsync", "s1", id, allowCellular) as Boolean
  }

  /**
   * Only the notification of the first slot is read.
   */
  private fun notification(): Notification? = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(first)
  private fun text() = notification()?.extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString()

  /** Taps a notification action as Android delivers it. */
  private fun tap(action: Notification.Action, id: String, state: String) {
    // send delivers the PendingIntent, and waiting for the record's state lets its handler run.
    action.actionIntent.send()
    until { record(id)!!.getString("state") == state }
  }

  @Test
  fun scheduleUsesTwoSlotsAndWifiUnlessCellularIsAllowed() {
    // Scheduling a key that was never enqueued throws.
    assertThrows(IllegalStateException::class.java) { call("scheduleVideoAsync", "s1", "never", false) }
    assertTrue(queue("a", "https://cdn.example/a.mp4"))
    val job = pending(first)!!
    assertTrue(job.isUserInitiated)
    // Without allowCellular, the job is user-initiated and requires Wi-Fi.
    assertTrue(job.requiredNetwork!!.hasTransport(NetworkCapabilities.TRANSPORT_WIFI))
    // Scheduling a download that already has a job returns true and takes no second slot.
    assertTrue(call("scheduleVideoAsync", "s1", "a", false) as Boolean)
    assertNull(pending(first + 1))
    assertTrue(queue("b", "https://cdn.example/b.mp4", allowCellular = true))
    // With allowCellular, the second slot's job does not require Wi-Fi.
    assertFalse(pending(first + 1)!!.requiredNetwork!!.hasTransport(NetworkCapabilities.TRANSPORT_WIFI))
    // A third download finds both slots taken.
    assertFalse(queue("c", "https://cdn.example/c.mp4"))
  }

  @Test
  fun transferJobDownloadsWithProgressThenOpens() {
    // held stops the response at 20000 of 40000 bytes, so progress can be seen before the transfer
    // ends.
    FileServer(ByteArray(40_000) { it.toByte() }, held = true).use { server ->
      queue("t", server.url)
      val service = start(DownloadTransferService::class.java, pending(first)!!)
      assertEquals("Preparing download…", text())
      // Progress text reads as a count "of" a total once bytes arrive.
      until { text()?.contains(" of ") == true }
      assertEquals(listOf("Pause", "Cancel"), notification()!!.actions.map { it.title.toString() })
      server.release()
      // The job ends without asking for a reschedule, and the file matches the body byte for byte.
      assertFalse(finished(service))
      assertEquals("completed", state("t"))
      val path = JSONObject(call("openVideoAsync", "s1", "t") as String).getJSONObject("result").getString("path")
      assertArrayEquals(server.body, File(path).readBytes())
    }
  }

  @Test
  fun serverErrorsNetworkAndStopsRetryWhileClientErrorsFail() {
    FileServer(ByteArray(10), status = 503).use { server ->
      queue("e", server.url)
      // A 503 leaves the download waiting, and the job asks to be rescheduled.
      assertTrue(finished(start(DownloadTransferService::class.java, pending(first)!!)))
      assertEquals("waiting", state("e"))
      server.status = 404
      // A 404 fails the download with no retry.
      assertFalse(finished(start(DownloadTransferService::class.java, pending(first)!!)))
      assertEquals("failed", state("e"))
    }
    network(NetworkCapabilities.TRANSPORT_CELLULAR)
    // Nothing serves port 9, so the connection fails. Like a 503, this leaves the download waiting
    // and asks for a retry.
    queue("w", "http://127.0.0.1:9/none")
    assertTrue(finished(start(DownloadTransferService::class.java, pending(first + 1)!!)))
    assertEquals("waiting", state("w"))
  }

  @Test
  fun stoppedJobWaitsAndTheNextRunResumes() {
    FileServer(ByteArray(40_000) { (it * 7).toByte() }, held = true).use { server ->
      queue("r", server.url)
      val job = pending(first)!!
      val service = start(DownloadTransferService::class.java, job)
      until { text()?.contains(" of ") == true }
      // onStopJob returns true, asking the system to run the job again.
      assertTrue(service.onStopJob(Device.parameters(job)))
      until { state("r") == "waiting" }
      server.held = false
      assertFalse(finished(start(DownloadTransferService::class.java, job)))
      // The rerun asks for an open range from a nonzero offset, and the finished file still equals
      // the whole body.
      assertTrue(server.ranges.last()!!.matches(Regex("bytes=[1-9][0-9]*-")))
      val path = JSONObject(call("openVideoAsync", "s1", "r") as String).getJSONObject("result").getString("path")
      assertArrayEquals(server.body, File(path).readBytes())
    }
  }

  @Test
  fun notificationPauseAndCancelActOnlyOnTheCurrentTicket() {
    FileServer(ByteArray(40_000), held = true).use { server ->
      queue("p", server.url)
      val job = pending(first)!!
      val service = start(DownloadTransferService::class.java, job)
      until { notification()!!.actions?.size == 2 }
      // These action objects are kept, so Cancel can be tapped later from the first run's
      // notification.
      val (pause, cancel) = notification()!!.actions
      tap(pause, "p", "paused")
      // Pausing ends the job without a retry.
      assertFalse(finished(service))
      dispatch("""{"type":"control","key":${key("p")},"action":"resume"}""")
      // The resumed download runs in a fresh start of the same job.
      start(DownloadTransferService::class.java, job)
      until { state("p") == "running" && notification()!!.actions?.size == 2 }
      // This Cancel comes from the earlier run. After the looper runs and a short sleep, the state
      // is still running and no maintenance job exists.
      cancel.actionIntent.send()
      ShadowLooper.idleMainLooper()
      Thread.sleep(300)
      assertEquals("running", state("p"))
      assertNull(pending(DownloadMaintenance.JOB_ID))
      // Cancel from the current notification takes effect, and the cancel schedules maintenance.
      tap(notification()!!.actions[1], "p", "cancelled")
      until { pending(DownloadMaintenance.JOB_ID) != null }
    }
  }
}
