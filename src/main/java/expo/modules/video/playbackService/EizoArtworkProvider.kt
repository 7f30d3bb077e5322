/*
 * Serves read-only JPEG artwork through a content provider. openFile accepts only paths that match
 * one of two artwork patterns, downloads that path from a fixed HTTPS host, fits the image into a
 * 512x512 square and caches the result on disk. Cache files are named by a SHA-256 hash of the
 * path and are reused for up to an hour. One shared lock serializes every fetch, write and prune,
 * so concurrent requests for the same path wait rather than download twice. The other provider
 * operations return empty results.
 */
package expo.modules.video.playbackService

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

// Resolves validated public artwork paths to a local, cached content:// JPEG
// for the car media browser. Only the public artwork path patterns are fetched.
class EizoArtworkProvider : ContentProvider() {
    override fun onCreate(): Boolean = true

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        if (mode != "r") throw FileNotFoundException("Read only")
        val path = uri.path ?: throw FileNotFoundException()
        val thumbnail =
            Regex("/v1/watch/thumbnails/(song|film|video)/[A-Za-z0-9_-]{1,100}/(landscape|portrait|square)")
        val poster = Regex("/v1/shared/watch-[A-Za-z0-9_-]{1,100}/media/poster")
        // matches() requires the whole path to fit a pattern, and segments allow only up to 100
        // letters, digits, underscores or hyphens, so dots and extra slashes never reach the URL
        // built below.
        if (!thumbnail.matches(path) && !poster.matches(path)) {
            throw FileNotFoundException("Not public artwork")
        }
        val context = requireNotNull(context)
        val cacheDir = File(context.cacheDir, "car-artwork").apply { mkdirs() }
        // The hex SHA-256 of the path gives a 64-character name, so each accepted path maps to
        // exactly one cache file.
        val key =
            MessageDigest.getInstance("SHA-256")
                .digest(path.toByteArray(Charsets.UTF_8))
                .joinToString("") { "%02x".format(it) }
        val target = File(cacheDir, "v3-$key.jpg")

        synchronized(lock) {
            // Refetches when the file is missing or older than one hour (3,600,000 ms); otherwise
            // the cached file is returned as is.
            if (!target.exists() || System.currentTimeMillis() - target.lastModified() > 60 * 60 * 1000) {
                var connection = URL("https://media.example$path").openConnection() as HttpURLConnection
                connection.connectTimeout = 8000
                connection.readTimeout = 8000
                connection.instanceFollowRedirects = true
                try {
                    val status = connection.responseCode
                    if (status == 404 && path.endsWith("/square")) {
                        // Square artwork may be missing; fall back to the landscape image.
                        connection.disconnect()
                        connection = URL("https://media.example${path.removeSuffix("square")}landscape")
                            .openConnection() as HttpURLConnection
                        connection.connectTimeout = 8000
                        connection.readTimeout = 8000
                        connection.instanceFollowRedirects = true
                    }
                    if (connection.responseCode != 200) throw FileNotFoundException("Artwork unavailable")
                    // Reads at most 4 MiB plus one byte, so any larger body is detected as
                    // oversized without buffering all of it.
                    val bytes = connection.inputStream.use { input ->
                        input.readNBytes(4 * 1024 * 1024 + 1)
                    }
                    if (bytes.size > 4 * 1024 * 1024) throw FileNotFoundException("Artwork too large")
                    val source = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                        ?: throw FileNotFoundException("Invalid artwork")
                    // Scales so the longer side becomes 512 and keeps the aspect ratio: 1920x1080
                    // gives ratio 0.2667 and becomes 512x288; coerceAtLeast(1) keeps a very thin
                    // image from reaching zero width or height.
                    val scaled = if (maxOf(source.width, source.height) > 512) {
                        val ratio = 512.0 / maxOf(source.width, source.height)
                        Bitmap.createScaledBitmap(
                            source,
                            (source.width * ratio).toInt().coerceAtLeast(1),
                            (source.height * ratio).toInt().coerceAtLeast(1),
                            true,
                        )
                    } else {
                        source
                    }
                    val square = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888)
                    val canvas = Canvas(square)
                    canvas.drawColor(Color.rgb(16, 17, 15))
                    // Centers the image on the square: for 512x288 the top offset is (512 - 288) /
                    // 2 = 112, which leaves filled bands above and below.
                    canvas.drawBitmap(
                        scaled,
                        (512 - scaled.width) / 2f,
                        (512 - scaled.height) / 2f,
                        null,
                    )
                    // The JPEG is written under a .tmp name and then renamed to the target, and
                    // the .tmp extension keeps it out of the jpg pruning below.
                    val temporary = File(cacheDir, "$key.tmp")
                    FileOutputStream(temporary).use { output ->
                        square.compress(Bitmap.CompressFormat.JPEG, 85, output)
                    }
                    temporary.renameTo(target)
                    square.recycle()
                    if (scaled !== source) scaled.recycle()
                    source.recycle()
                    // Keep only the 150 most recently written images.
                    cacheDir.listFiles()
                        ?.filter { it.extension == "jpg" }
                        ?.sortedByDescending { it.lastModified() }
                        ?.drop(150)
                        ?.forEach { it.delete() }
                } finally {
                    connection.disconnect()
                }
            }
        }
        return ParcelFileDescriptor.open(target, ParcelFileDescriptor.MODE_READ_ONLY)
    }

    override fun getType(uri: Uri) = "image/jpeg"
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? = null
    override fun insert(uri: Uri, values: ContentValues?) = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0

    companion object {
        /**
         * Held in the companion object, so the lock is shared by all instances of the provider.
         */
        private val lock = Any()
    }
}
