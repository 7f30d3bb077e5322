// Stand-in for the media server (https://media.example) and studio (https://studio.example), which
// cannot be reached here: HTTPS on 127.0.0.1:443 with the key the build makes (the JVM's key-store
// setting), serving catalog.json beside this file: song search, stations and their queues, track
// audio, generated artwork and audio. It keeps each request it saw, with its Cookie header.
package mediaserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import javax.imageio.ImageIO
import javax.net.ssl.SSLContext
import kotlin.random.Random
import org.json.JSONArray
import org.json.JSONObject

object MediaServer {
  class Request(val host: String, val path: String, val cookie: String?)

  val requests = CopyOnWriteArrayList<Request>()
  /** While set, every request answers 500. */
  @Volatile var failing = false
  private val catalog = JSONObject(File("stubs/mediaserver/catalog.json").readText())
  private val songs = catalog.getJSONArray("songs").let { all -> (0 until all.length()).map { all.getJSONObject(it) } }
  private val stations = catalog.getJSONArray("stations").let { all -> (0 until all.length()).map { all.getJSONObject(it) } }
  private var server: HttpsServer? = null

  @Synchronized
  fun start() {
    if (server != null) return
    server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
      httpsConfigurator = HttpsConfigurator(SSLContext.getDefault())
      executor = Executors.newCachedThreadPool()
      createContext("/") { exchange -> exchange.use(::answer) }
      start()
    }
  }

  private fun answer(exchange: HttpExchange) {
    val uri = exchange.requestURI
    val path = uri.path
    requests += Request(exchange.requestHeaders.getFirst("Host"), uri.toString(), exchange.requestHeaders.getFirst("Cookie"))
    val query = uri.rawQuery.orEmpty().split("&").associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("=", ""), "UTF-8") }
    fun match(pattern: String) = Regex(pattern).matchEntire(path)?.groupValues
    val track = match("/v1/watch/station/track/([^/]+)")
    val queue = match("/v1/watch/station/([^/]+)/queue")
    val thumbnail = match("/v1/watch/thumbnails/(song|film|video)/([^/]+)/(landscape|portrait|square)")
    val body: Pair<String, ByteArray>? = when {
      failing -> null
      path == "/v1/watch/station/search/songs" -> json(JSONObject().put("items", JSONArray(songs
        .filter { it.getString("title").contains(query["q"].orEmpty(), ignoreCase = true) }
        .drop(query["offset"]?.toInt() ?: 0).take(query["limit"]?.toInt() ?: 20))))
      path == "/v1/watch/station/stations" -> json(JSONArray(stations.map { JSONObject(it, arrayOf("id", "title", "cover")) }))
      queue != null -> (stations.find { it.getString("id") == queue[1] }?.getJSONArray("tracks")
        ?.let { ids -> (0 until ids.length()).mapNotNull { index -> songs.find { it.getString("public_id") == ids.getString(index) } } }
        ?: songs.takeIf { queue[1] == "songs" }?.shuffled(Random(query["seed"]?.toLongOrNull() ?: 0)))
        ?.let { json(JSONObject().put("tracks", JSONArray(it))) }
      track != null -> songs.find { it.getString("public_id") == track[1] }?.let { song ->
        val audio = song.optString("audio_origin") + "/media/audio/${track[1]}.wav"
        json(JSONObject()
          .put("audio", JSONObject().put("tracks", JSONArray().put(JSONObject().put("kind", "stem").put("asset", "stem"))
            .put(JSONObject().put("kind", "mix").put("asset", "mix"))))
          .put("assets", JSONObject().put("audio", JSONObject()
            .put("stem", JSONObject().put("url", "/media/audio/stem.wav"))
            .put("mix", JSONObject().put("sources", JSONArray().put(JSONObject().put("url", audio)))))))
      }
      thumbnail != null && !(thumbnail[3] == "square" && catalog.getJSONArray("without_square").toString().contains("\"${thumbnail[2]}\"")) ->
        image(thumbnail[2], if (thumbnail[3] == "portrait") 450 else 800, if (thumbnail[3] == "landscape") 450 else 800)
      match("/v1/shared/watch-([^/]+)/media/poster") != null -> image(path, 600, 900)
      match("/media/audio/[^/]+\\.wav") != null -> "audio/wav" to wav()
      else -> null
    }
    if (body == null) {
      exchange.sendResponseHeaders(if (failing) 500 else 404, -1)
    } else {
      exchange.responseHeaders.add("Content-Type", body.first)
      exchange.sendResponseHeaders(200, body.second.size.toLong())
      exchange.responseBody.write(body.second)
    }
  }

  private fun json(value: Any) = "application/json" to value.toString().toByteArray()

  /** A solid image in a colour taken from the name. */
  private fun image(name: String, width: Int, height: Int): Pair<String, ByteArray> {
    val picture = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
    picture.createGraphics().apply { color = Color(name.hashCode() or 0x404040); fillRect(0, 0, width, height); dispose() }
    return "image/png" to ByteArrayOutputStream().also { ImageIO.write(picture, "png", it) }.toByteArray()
  }

  /** Half a second of a 440 Hz tone: 8 kHz, mono, 16-bit PCM. */
  private fun wav(): ByteArray {
    val samples = 4000
    val data = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN)
    data.put("RIFF".toByteArray()).putInt(36 + samples * 2).put("WAVEfmt ".toByteArray()).putInt(16)
      .putShort(1).putShort(1).putInt(8000).putInt(16000).putShort(2).putShort(16)
      .put("data".toByteArray()).putInt(samples * 2)
    repeat(samples) { data.putShort((Math.sin(it * 2 * Math.PI * 440 / 8000) * 8000).toInt().toShort()) }
    return data.array()
  }
}
