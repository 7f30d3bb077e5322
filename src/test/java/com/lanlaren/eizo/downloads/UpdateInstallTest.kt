/*
 * Tests installUpdateAsync, which takes an archive URI and its SHA-256 hex digest. Each test
 * starts with the installed app signed by a1b2 at version 7. archive writes a small file,
 * registers package info for it with the shadow package manager, and returns its file URI and
 * lowercase digest. One test follows the permission step to settings and then the installer
 * intent; the other checks each reason for a refusal.
 */
package com.lanlaren.eizo.downloads

import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.net.Uri
import android.provider.Settings
import com.lanlaren.eizo.downloads.Device.app
import com.lanlaren.eizo.downloads.Device.call
import java.io.File
import java.security.MessageDigest
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UpdateInstallTest {
  private val packages get() = shadowOf(app.packageManager)
  private val updates get() = File(app.cacheDir, "updates")

  /**
   * Sets the package name, version and a single signer on the given PackageInfo and returns it.
   */
  private fun signed(info: PackageInfo, signer: String, version: Long, name: String = app.packageName) = info.apply {
    packageName = name
    longVersionCode = version
    signingInfo = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature(signer))) }
  }

  /** An archive in the given place, whose package information the device's package manager reads. */
  private fun archive(file: File, signer: String = "a1b2", version: Long = 8, name: String = app.packageName): Pair<String, String> {
    file.parentFile!!.mkdirs()
    // The last byte is the version, so archives of different versions have different digests. The
    // package manager answers from the registered info, not from these bytes.
    file.writeBytes(byteArrayOf(80, 75, 3, 4, version.toByte()))
    packages.setPackageArchiveInfo(file.path, signed(PackageInfo(), signer, version, name))
    // The digest is written as lowercase hex, two characters per byte, 64 in all.
    return Uri.fromFile(file).toString() to MessageDigest.getInstance("SHA-256").digest(file.readBytes()).joinToString("") { "%02x".format(it) }
  }

  private fun install(update: Pair<String, String>) = call("installUpdateAsync", update.first, update.second)
  /**
   * Returns the message of the exception that a refused install throws.
   */
  private fun refusal(update: Pair<String, String>) = assertThrows(RuntimeException::class.java) { install(update) }.message

  @Before
  fun installed() {
    // With the installed version at 7 and signer a1b2, the default archive (a1b2, version 8) is a
    // valid update.
    signed(packages.getInternalMutablePackageInfo(app.packageName), "a1b2", 7)
  }

  @Test
  fun updateOpensTheSettingsScreenThenTheInstaller() {
    val update = archive(File(updates, "eizo.apk"))
    // Without install permission, the call returns permission and opens the unknown-sources
    // settings for this package.
    packages.setCanRequestPackageInstalls(false)
    assertEquals("permission", install(update))
    val settings = shadowOf(app).nextStartedActivity
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
    assertEquals("package:${app.packageName}", settings.dataString)
    packages.setCanRequestPackageInstalls(true)
    // With permission, it returns installer and starts a view intent on a FileProvider content URI
    // with read permission granted.
    assertEquals("installer", install(update))
    val installer = shadowOf(app).nextStartedActivity
    assertEquals(Intent.ACTION_VIEW, installer.action)
    assertEquals("application/vnd.android.package-archive", installer.type)
    assertEquals("content://${app.packageName}.FileSystemFileProvider/updates/eizo.apk", installer.dataString)
    assertTrue(installer.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    // The content URI serves the same bytes as the file.
    assertArrayEquals(File(updates, "eizo.apk").readBytes(), app.contentResolver.openInputStream(installer.data!!)!!.readBytes())
  }

  @Test
  fun updateChecksPlaceNameChecksumPackageSignerAndVersion() {
    val invalid = "Invalid update file"
    // Archives directly in the cache folder, in a subfolder of updates, or named .zip are refused
    // as invalid.
    assertEquals(invalid, refusal(archive(File(app.cacheDir, "eizo.apk"))))
    assertEquals(invalid, refusal(archive(File(updates, "old/eizo.apk"))))
    assertEquals(invalid, refusal(archive(File(updates, "eizo.zip"))))
    val good = archive(File(updates, "eizo.apk"))
    // An uppercase digest is refused as invalid, not as a checksum mismatch.
    assertEquals(invalid, refusal(good.first to good.second.uppercase()))
    // A well-formed but wrong digest gets the checksum message.
    assertEquals("Update checksum did not match. Download again.", refusal(good.first to "0".repeat(64)))
    val mismatch = "Update must match this app and its signing certificate"
    // Another package name, another signer, or a lower version (6 under the installed 7) all get
    // the same mismatch message.
    assertEquals(mismatch, refusal(archive(File(updates, "other.apk"), name = "com.example.other")))
    assertEquals(mismatch, refusal(archive(File(updates, "signer.apk"), signer = "c3d4")))
    assertEquals(mismatch, refusal(archive(File(updates, "older.apk"), version = 6)))
  }
}
