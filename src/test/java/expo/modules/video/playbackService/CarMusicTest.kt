/*
 * Binds EizoCarLibraryService as a car's MediaBrowser would and drives it against MediaServer. It
 * covers browsing with paging, playing pages and stations, and how EizoCarPlayback tracks index
 * and queue. It also covers cookies per host, a pause during a track fetch, and car commands
 * forwarded to JS as events. Each test resets the server, the command sink and the player engine
 * before connecting; afterwards the browser is released and the service destroyed.
 */
package expo.modules.video.playbackService

import android.content.ComponentName
import android.content.Intent
import android.webkit.CookieManager
import androidx.media3.common.Player
import androidx.media3.session.LibraryResult
import androidx.media3.session.MediaBrowser
import androidx.media3.session.MediaLibraryService
import androidx.media3.session.SessionToken
import com.lanlaren.eizo.downloads.Device
import com.lanlaren.eizo.downloads.Device.until
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import mediaserver.MediaServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class CarMusicTest {
  private lateinit var browser: MediaBrowser
  private val service = Robolectric.buildService(EizoCarLibraryService::class.java)

  /**
   * until runs the main looper until the future is done, so get() returns without blocking.
   */
  private fun <T> Future<T>.await(): T = also { until { isDone } }.get()
  private fun children(parent: String, page: Int = 0, size: Int = 10) = browser.getChildren(parent, page, size, null).await()
  private fun ids(parent: String, page: Int = 0, size: Int = 10) = children(parent, page, size).value!!.map { it.mediaId }
  /**
   * The current queue as public_ids from EizoCarPlayback's JSON array.
   */
  private fun queue() = (0 until EizoCarPlayback.queue.length()).map { EizoCarPlayback.queue.getJSONObject(it).getString("public_id") }
  private fun fetched(path: String) = until { MediaServer.requests.any { it.path == path } }

  /** Binds the library service as a car's media browser does. */
  @Before
  fun connect() {
    MediaServer.start()
    MediaServer.failing = false
    MediaServer.requests.clear()
    // Clears any command sink left by an earlier test.
    EizoCarPlayback.commandSink = null
    // Robolectric clears background loopers between tests, the player's among them, so each test
    // starts with a new player, as a new process would.
    EizoCarPlayback::class.java.getDeclaredField("engine").apply { isAccessible = true }.set(null, null)
    val app = Device.app
    val component = ComponentName(app, EizoCarLibraryService::class.java)
    // Binding this component now returns this service instance's binder.
    shadowOf(app).setComponentNameAndServiceForBindService(component, service.create().get().onBind(Intent(MediaLibraryService.SERVICE_INTERFACE)))
    browser = MediaBrowser.Builder(app, SessionToken(app, component)).buildAsync().await()
  }

  @After
  fun disconnect() {
    browser.release()
    service.destroy()
  }

  @Test
  fun carBrowsesTheLibrary() {
    assertEquals("root", browser.getLibraryRoot(null).await().value!!.mediaId)
    assertEquals(listOf("songs", "stations", "queue"), ids("root"))
    assertEquals(listOf("s3", "s4"), ids("songs", page = 1, size = 2))
    // Page 1 of size 2 becomes offset 2, limit 2 in the search request.
    fetched("/v1/watch/station/search/songs?q=&offset=2&limit=2")
    assertEquals(listOf("station:calm", "station:drive"), ids("stations"))
    assertEquals(listOf("s3", "s1", "s5"), ids("station:drive"))
    // Page 1 of size 1 of a station is its second track.
    assertEquals(listOf("s1"), ids("station:drive", page = 1, size = 1))
    Device.call("syncMusicQueue", """{"tracks":[{"public_id":"s6","title":"Last Light"}],"index":0}""")
    // syncMusicQueue is handled on the main looper, which is idled before the queue is read.
    ShadowLooper.idleMainLooper()
    assertEquals(listOf("s6"), ids("queue"))
    assertEquals("Last Light", browser.getItem("s6").await().value!!.mediaMetadata.title)
    // getItem finds s6 in the synced queue but answers s1 with a bad-value code.
    assertEquals(LibraryResult.RESULT_ERROR_BAD_VALUE, browser.getItem("s1").await().resultCode)
    MediaServer.failing = true
    // A failing server shows as an IO error.
    assertEquals(LibraryResult.RESULT_ERROR_IO, children("songs").resultCode)
  }

  @Test
  fun carPlaysPagesStationsAndAdvancesWithTheMediaCookieOnly() {
    // Cookies are set for two hosts; only the media host's cookie must reach its requests.
    CookieManager.getInstance().setCookie("https://media.example", "session=abc")
    CookieManager.getInstance().setCookie("https://studio.example", "studio=xyz")
    val page = children("songs", size = 3).value!!
    // Choosing the second item of a three-song page plays s2, with the page as the queue.
    browser.setMediaItem(page[1])
    browser.prepare()
    fetched("/media/audio/s2.wav")
    assertEquals("session=abc", MediaServer.requests.last { it.path == "/media/audio/s2.wav" }.cookie)
    assertEquals(listOf("s1", "s2", "s3"), queue())
    until { browser.isPlaying }
    // Five seconds after a track ends, the next one plays.
    until { browser.playbackState == Player.STATE_ENDED }
    // Moving the clock five seconds past the end starts s3 at index 2.
    ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS)
    fetched("/v1/watch/station/track/s3")
    assertEquals(2, EizoCarPlayback.index)
    browser.seekToNext()
    // Skipping on from the page's last track fetches more, and the queue grows to six.
    until { queue().size == 6 }
    assertEquals(3, EizoCarPlayback.index)
    browser.seekToPrevious()
    until { EizoCarPlayback.index == 2 }
    // A station command replaces the queue with the station's tracks.
    EizoCarPlayback.command("station", "drive")
    until { queue() == listOf("s3", "s1", "s5") }
    browser.seekToNext()
    until { EizoCarPlayback.index == 1 }
    browser.seekToNext()
    until { MediaServer.requests.any { it.host == "studio.example" } }
    // Audio fetched from the studio host is sent without a cookie.
    assertNull(MediaServer.requests.single { it.host == "studio.example" }.cookie)
    until { browser.isPlaying }
    browser.pause()
    until { !browser.isPlaying }
  }

  @Test
  fun aPauseDropsATrackFetchStillInFlight() {
    children("songs")
    EizoCarPlayback.command("select", "s4")
    browser.pause()
    fetched("/v1/watch/station/track/s4")
    ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
    // The pause made while s4's fetch was running keeps playWhenReady false, though the index
    // still moves to s4's position 3.
    assertFalse(browser.playWhenReady)
    assertEquals(3, EizoCarPlayback.index)
  }

  @Test
  fun phoneBridgeTakesCarCommandsAsEvents() {
    val events = mutableListOf<Map<String, Any?>>()
    // Collects the body of every event the Expo context emits.
    Device.expo.listeners += { _, _, body -> events += body }
    Device.call("connectMusicControls")
    val page = children("songs", size = 2).value!!
    browser.seekToNext()
    browser.setMediaItem(page[1])
    // While controls are connected, seekToNext and setMediaItem arrive as next and select events.
    // Select carries the id, the track JSON and the two-item queue.
    until { events.size == 2 }
    assertEquals("next", events[0]["action"])
    assertEquals("select", events[1]["action"])
    assertEquals("s2", events[1]["id"])
    assertEquals("Harbour Walk", JSONObject(events[1]["track"] as String).getString("title"))
    assertEquals(2, org.json.JSONArray(events[1]["queue"] as String).length())
    Device.call("disconnectMusicControls")
    browser.setMediaItem(page[0])
    fetched("/media/audio/s1.wav")
    // After disconnecting, a selection plays locally and sends no event.
    assertEquals(2, events.size)
    // A shared poster URL maps to the artwork provider's square film thumbnail.
    assertEquals(
      "content://com.example.eizo.downloadpreview.eizo.artwork/v1/watch/thumbnails/film/s1/square",
      Device.call("carArtworkUri", "https://media.example/v1/shared/watch-s1/media/poster"),
    )
  }
}
