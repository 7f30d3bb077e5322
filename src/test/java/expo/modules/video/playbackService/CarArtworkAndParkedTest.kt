/*
 * Tests the artwork content provider and parked-only playback. Artwork is read through a content
 * URI under the package's eizo.artwork authority, while MediaServer counts fetches. That test
 * checks the JPEG size, the one-hour cache in cacheDir/car-artwork, and which paths and modes are
 * refused. The playback test runs the library service as on a phone, then on an automotive device
 * whose driving state the test flips.
 */
package expo.modules.video.playbackService

import android.car.ICar
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.ParcelFileDescriptor
import carservice.CarService
import com.lanlaren.eizo.downloads.Device.app
import com.lanlaren.eizo.downloads.Device.until
import java.io.File
import java.io.FileNotFoundException
import mediaserver.MediaServer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowServiceManager

@RunWith(RobolectricTestRunner::class)
class CarArtworkAndParkedTest {
  /**
   * Opens the path through the content resolver in the given mode and reads the whole stream.
   */
  private fun read(path: String, mode: String = "r") =
    ParcelFileDescriptor.AutoCloseInputStream(app.contentResolver.openFileDescriptor(Uri.parse("content://${app.packageName}.eizo.artwork$path"), mode))
      .use { it.readBytes() }

  private fun fetches(path: String) = MediaServer.requests.count { it.path == path }

  @Test
  fun artworkIsA512SquareJpegCachedForAnHour() {
    MediaServer.start()
    MediaServer.failing = false
    val square = "/v1/watch/thumbnails/song/s2/square"
    val jpeg = read(square)
    // JPEG data begins with FF D8.
    assertArrayEquals(byteArrayOf(0xFF.toByte(), 0xD8.toByte()), jpeg.copyOf(2))
    val image = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size)
    assertEquals(512, image.width)
    assertEquals(512, image.height)
    read(square)
    // The second read within the hour comes from the cache, with no new fetch.
    assertEquals(1, fetches(square))
    // Backdating every cached file by two hours makes the next read fetch again.
    File(app.cacheDir, "car-artwork").listFiles()!!.forEach { it.setLastModified(System.currentTimeMillis() - 2 * 60 * 60 * 1000) }
    read(square)
    assertEquals(2, fetches(square))
    read("/v1/watch/thumbnails/song/s3/square")
    // A square for s3 is served by fetching s3's landscape image.
    assertEquals(1, fetches("/v1/watch/thumbnails/song/s3/landscape"))
    // A path with dot-dot, a private path, and write mode are each refused with
    // FileNotFoundException.
    assertThrows(FileNotFoundException::class.java) { read("/v1/watch/thumbnails/song/../s2/square") }
    assertThrows(FileNotFoundException::class.java) { read("/v1/private/s2") }
    assertThrows(FileNotFoundException::class.java) { read(square, "w") }
    MediaServer.failing = true
    // A failed upstream fetch also surfaces as FileNotFoundException.
    assertThrows(FileNotFoundException::class.java) { read("/v1/shared/watch-s4/media/poster") }
  }

  @Test
  fun parkedOnlyPlaybackOnAnAutomotiveDevice() {
    // Without the automotive feature, play takes effect.
    val phone = Robolectric.buildService(EizoCarLibraryService::class.java).create()
    val player = EizoCarPlayback.player(app)
    player.play()
    until { player.playWhenReady }
    phone.destroy()

    shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_AUTOMOTIVE, true)
    ShadowServiceManager.addBinderService("car_service", ICar::class.java, CarService.car)
    CarService.setDrivingState(true)
    // While driving on an automotive device, playback is paused when the service starts, and each
    // later play is undone.
    val car = Robolectric.buildService(EizoCarLibraryService::class.java).create()
    until { !player.playWhenReady }
    player.play()
    until { !player.playWhenReady }
    CarService.setDrivingState(false)
    // One looper pass lets the parked state arrive, and playback stays paused until play is
    // pressed again.
    until { true }
    assertFalse(player.playWhenReady)
    player.play()
    until { player.playWhenReady }
    CarService.setDrivingState(true)
    // Driving again pauses playback again.
    until { !player.playWhenReady }
    CarService.setDrivingState(false)
    car.destroy()
  }
}
