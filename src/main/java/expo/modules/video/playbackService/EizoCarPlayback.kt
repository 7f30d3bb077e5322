/*
 * Keeps one main-looper ExoPlayer and a JSON track queue that in-car browsers and media buttons
 * drive. Library callbacks fetch song and station listings on a two-thread pool. They register
 * each track in a catalog and record each listing as the context that a selection plays from. The
 * command function picks or loads a queue, and play resolves a track's audio URL off the main
 * thread before posting it to the player. A shared generation counter is bumped by sync, queue
 * loads, play and pause, so any network result that returns after a newer request is dropped.
 * While a command sink is set, actions go to it instead of the local player.
 */
package expo.modules.video.playbackService

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.annotation.OptIn
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.ForwardingPlayer
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.session.LibraryResult
import androidx.media3.session.MediaLibraryService
import androidx.media3.session.MediaSession
import com.google.common.collect.ImmutableList
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.SettableFuture
import expo.modules.video.EizoSessionCookies
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import okhttp3.OkHttpClient
import org.json.JSONArray
import org.json.JSONObject

/** Shared music queue, player and media library glue for in-car browsing and playback. */
@OptIn(UnstableApi::class)
object EizoCarPlayback {
  /** Optional process-local remote transport; null keeps local on-device playback. */
  var commandSink: ((String, String) -> Unit)? = null
    set(value) {
      // The second argument is the player's audio-focus flag, so focus is handled only while
      // playback stays local; the call is posted because the player is bound to the main looper.
      field = value
      main.post {
        engine?.setAudioAttributes(engine!!.audioAttributes, value == null)
      }
    }

  private const val ORIGIN = "https://media.example"
  /**
   * Player calls and queue updates that come from network results are posted here, so they run on
   * the player's looper.
   */
  val main = Handler(Looper.getMainLooper())
  /**
   * Stays null until player() builds it, and until then the engine?. calls in command do nothing.
   */
  private var engine: ExoPlayer? = null
  /**
   * Pending auto-advance that is scheduled after a track ends; only one is kept at a time.
   */
  private var countdown: Runnable? = null
  private val io = Executors.newFixedThreadPool(2)
  /**
   * Maps a track id to the whole listing it was browsed from, so selecting that track queues the
   * listing.
   */
  private val contexts = ConcurrentHashMap<String, JSONArray>()
  /**
   * Every track passed through trackItem, keyed by public_id; nothing removes entries.
   */
  private val catalog = ConcurrentHashMap<String, JSONObject>()
  /**
   * Async work captures this value at launch and applies its result only if it is still equal on
   * return.
   */
  private var generation = 0
  private var artworkAuthority = ""
  var queue = JSONArray()
  var index = 0

  /**
   * For example, "/v1/shared/watch-abc/media/poster" maps to
   * "/v1/watch/thumbnails/film/abc/square" and "/x/landscape" maps to "/x/square", both served
   * under the app's artwork authority.
   */
  fun artworkUri(url: String) = "content://$artworkAuthority${squareArtworkPath(Uri.parse(url).path ?: "")}"

  /** Maps a poster path to its square thumbnail variant. */
  private fun squareArtworkPath(path: String) =
    Regex("/v1/shared/watch-([A-Za-z0-9_-]+)/media/poster").matchEntire(path)?.let { "/v1/watch/thumbnails/film/${it.groupValues[1]}/square" }
      ?: path.replace(Regex("/(landscape|portrait)$"), "/square")

  /**
   * Both return null for ids that were never browsed or listed.
   */
  fun queueJson(id: String) = contexts[id]?.toString()
  fun trackJson(id: String) = catalog[id]?.toString()

  /**
   * Returns the existing engine when there is one; only the artwork authority is refreshed on
   * later calls.
   */
  fun player(context: Context): ExoPlayer {
    artworkAuthority = "${context.packageName}.eizo.artwork"
    return engine ?: ExoPlayer.Builder(context.applicationContext)
      // Media requests carry the WebView's session cookies, which the jar gives only to the media origin.
      .setMediaSourceFactory(DefaultMediaSourceFactory(OkHttpDataSource.Factory(OkHttpClient.Builder().cookieJar(EizoSessionCookies(context.packageName)).build())))
      .setLooper(Looper.getMainLooper()).build().also { player ->
      engine = player
      // The audio setup is posted rather than run inline, so it runs on the main looper after the
      // player is built.
      main.post {
        player.setAudioAttributes(AudioAttributes.Builder().setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MUSIC).build(), true)
        player.setHandleAudioBecomingNoisy(true)
        player.addListener(object : Player.Listener {
          override fun onPlaybackStateChanged(state: Int) {
            // Auto-advance runs only for local playback: five seconds after the end, "next" is
            // issued unless another command cancels it first.
            if (state == Player.STATE_ENDED && commandSink == null) {
              cancelCountdown()
              countdown = Runnable { command("next") }
              main.postDelayed(countdown!!, 5000)
            }
          }
        })
      }
    }
  }

  fun owns(player: ExoPlayer) = player === engine

  /**
   * Expects {"tracks":[...],"index":n}, with a missing index read as 0; it swaps the queue without
   * starting playback, and bumping generation discards any track load still in flight.
   */
  fun sync(json: String) {
    val state = JSONObject(json)
    queue = state.getJSONArray("tracks")
    index = state.optInt("index")
    generation++
  }

  fun cancelCountdown() { countdown?.let(main::removeCallbacks); countdown = null }

  /** Forwards the action to the command sink when one is set, otherwise applies it to the local player. */
  fun command(action: String, id: String = "") {
    // Any command, forwarded or local, drops a pending auto-advance.
    cancelCountdown()
    // With a sink, the action and id are passed on unchanged and the local queue is left as it is.
    commandSink?.let { it(action, id); return }
    // "next" past the last track appends more from the "songs" station; "previous" at position 0
    // restarts the current track; unknown actions are ignored.
    when (action) {
      "play" -> engine?.play()
      "pause" -> engine?.pause()
      "next" -> if (index + 1 < queue.length()) play(index + 1) else loadQueue("songs", null)
      "previous" -> if (index > 0) play(index - 1) else engine?.seekTo(0)
      "select" -> {
        // The current queue is searched first, so selecting a queued track keeps the queue.
        val position = (0 until queue.length()).firstOrNull { queue.getJSONObject(it).optString("public_id") == id }
        if (position != null) play(position)
        else if (catalog[id] != null) {
          // A catalogued track replaces the queue with its browsed listing, or with a one-track
          // queue when it has none, and playback starts at its position.
          queue = contexts[id] ?: JSONArray().put(catalog[id])
          play((0 until queue.length()).firstOrNull { queue.getJSONObject(it).optString("public_id") == id } ?: 0)
        }
        else loadQueue("songs", id)
      }
      "station" -> loadQueue(id, null)
    }
  }

  /**
   * Paths starting with "/" get the fixed origin prefixed; full URLs pass through.
   */
  private fun absolute(value: String) = if (value.startsWith("/")) ORIGIN + value else value
  /**
   * Blocking GET that returns the body as text and closes the connection even when it throws.
   */
  private fun json(path: String): String {
    val connection = URL(absolute(path)).openConnection() as HttpURLConnection
    connection.connectTimeout = 10_000
    connection.readTimeout = 15_000
    try {
      // Any status other than 200 becomes an exception, which the callers log or turn into an
      // error result.
      if (connection.responseCode != 200) throw IllegalArgumentException("Music unavailable")
      return connection.inputStream.bufferedReader().use { it.readText() }
    } finally { connection.disconnect() }
  }

  private fun loadQueue(station: String, target: String?) {
    // The local copy shadows the field and is compared against it in the posted block.
    val generation = ++generation
    io.execute {
      try {
        // The seed is the current time in milliseconds modulo Int.MAX_VALUE.
        val tracks = JSONObject(json("/v1/watch/station/${Uri.encode(station)}/queue?seed=${System.currentTimeMillis() % Int.MAX_VALUE}")).getJSONArray("tracks")
        main.post {
          // Results are applied only if no newer request was made meanwhile and at least one track
          // came back.
          if (generation == this.generation && tracks.length() > 0) {
            // Append mode applies only to "songs" with no target and a non-empty queue; every
            // other case replaces the queue.
            if (station == "songs" && target == null && queue.length() > 0) {
              val seen = (0 until queue.length()).map { queue.getJSONObject(it).optString("public_id") }.toSet()
              // Example: queue [a,b] at index 1 and fetched [b,c] give novelty [c], so the queue
              // becomes [a,b,c] and position 2 plays.
              val novelty = (0 until tracks.length()).map { tracks.getJSONObject(it) }.filter { it.optString("public_id") !in seen }
              // If nothing is new, every fetched track except the current one is used: fetched
              // [a,b] gives [a].
              val additions = novelty.ifEmpty {
                val active = queue.getJSONObject(index).optString("public_id")
                (0 until tracks.length()).map { tracks.getJSONObject(it) }.filterNot { it.optString("public_id") == active }
              }
              if (additions.isNotEmpty()) {
                if (novelty.isEmpty()) {
                  // On that fallback the queue shrinks to the current track, so [b] followed by
                  // [a] plays position 1.
                  queue = JSONArray().put(queue.getJSONObject(index))
                  index = 0
                }
                val first = queue.length()
                additions.forEach(queue::put)
                play(first)
              }
            } else {
              queue = tracks
              index = 0
              // Starts at the target's position, or at 0 when the target is not among the fetched
              // tracks.
              target?.let { id -> index = (0 until tracks.length()).firstOrNull { tracks.getJSONObject(it).optString("public_id") == id } ?: 0 }
              play(index)
            }
          }
        }
      } catch (error: Exception) { Log.w("EizoCar", "Unable to load music queue", error) }
    }
  }

  private fun play(position: Int) {
    // An out-of-range position leaves index and the player untouched.
    if (position !in 0 until queue.length()) return
    index = position
    val source = queue.getJSONObject(position)
    // Each call supersedes earlier loads and queue fetches still in flight.
    val generation = ++generation
    io.execute {
      try {
        val stream = JSONObject(json("/v1/watch/station/track/${Uri.encode(source.getString("public_id"))}"))
        val tracks = stream.getJSONObject("audio").getJSONArray("tracks")
        // A track of kind "mix" is preferred; otherwise the first track is used.
        val selected = (0 until tracks.length()).map { tracks.getJSONObject(it) }.firstOrNull { it.optString("kind") == "mix" } ?: tracks.getJSONObject(0)
        val asset = stream.getJSONObject("assets").getJSONObject("audio").getJSONObject(selected.getString("asset"))
        // An empty top-level url falls back to the first entry of the asset's sources.
        val url = asset.optString("url").ifEmpty { asset.getJSONArray("sources").getJSONObject(0).getString("url") }
        val item = trackItem(source).buildUpon().setUri(absolute(url)).build()
        // The item replaces whatever the player held, and is dropped if a newer play, load, sync
        // or pause happened meanwhile.
        main.post { if (generation == this.generation) { engine?.setMediaItem(item); engine?.prepare(); engine?.play() } }
      } catch (error: Exception) { Log.w("EizoCar", "Unable to play song", error) }
    }
  }

  /**
   * Recording the track in the catalog is what later lets "select" find tracks that were listed
   * but not queued.
   */
  fun trackItem(track: JSONObject): MediaItem {
    catalog[track.getString("public_id")] = track
    return MediaItem.Builder()
      .setMediaId(track.getString("public_id"))
      .setMediaMetadata(
        MediaMetadata.Builder()
          .setTitle(track.optString("title")).setArtist(track.optString("series"))
          .setArtworkUri(track.optString("poster").takeIf { it.isNotEmpty() && it != "null" }?.let { Uri.parse(artworkUri(it)) })
          .setIsBrowsable(false).setIsPlayable(true).setMediaType(MediaMetadata.MEDIA_TYPE_MUSIC).build()
      ).build()
  }
  /**
   * Artwork is omitted when it is null, empty or the literal text "null", the same test trackItem
   * applies to posters.
   */
  private fun folder(id: String, title: String, artwork: String? = null) = MediaItem.Builder()
    .setMediaId(id)
    .setMediaMetadata(MediaMetadata.Builder().setTitle(title).setArtworkUri(artwork?.takeIf { it.isNotEmpty() && it != "null" }?.let { Uri.parse(artworkUri(it)) }).setIsBrowsable(true).setIsPlayable(false).setMediaType(MediaMetadata.MEDIA_TYPE_FOLDER_MIXED).build())
    .build()

  /** Exposes skip controls and routes them, along with play and pause, through the shared queue. */
  class Controls(player: Player) : ForwardingPlayer(player) {
    // The skip commands are advertised even though the player holds one item, so controllers show
    // skip buttons that route to the shared queue.
    override fun getAvailableCommands() = super.getAvailableCommands().buildUpon().addAll(
        Player.COMMAND_SEEK_TO_PREVIOUS,
        Player.COMMAND_SEEK_TO_NEXT,
        Player.COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM,
        Player.COMMAND_SEEK_TO_NEXT_MEDIA_ITEM,
    ).build()
    // Checks against the extended set above rather than the wrapped player's own commands.
    override fun isCommandAvailable(command: Int) = availableCommands.contains(command)
    override fun play() {
      cancelCountdown()
      if (commandSink != null) command("play") else super.play()
    }
    override fun pause() {
      // Bumping generation also stops a track that is still loading from starting after the pause.
      cancelCountdown(); generation++
      if (commandSink != null) command("pause") else super.pause()
    }
    // All four skip variants go through command, so they follow the queue and the sink.
    override fun seekToNext() = command("next")
    override fun seekToNextMediaItem() = command("next")
    override fun seekToPrevious() = command("previous")
    override fun seekToPreviousMediaItem() = command("previous")
  }

  class Library : MediaLibraryService.MediaLibrarySession.Callback {
    /**
     * The root folder's id, "root", is the parentId that onGetChildren expands into the three top
     * folders.
     */
    override fun onGetLibraryRoot(session: MediaLibraryService.MediaLibrarySession, browser: MediaSession.ControllerInfo, params: MediaLibraryService.LibraryParams?) =
      Futures.immediateFuture(LibraryResult.ofItem(folder("root", "EIZO Music"), params))

    override fun onGetChildren(
      session: MediaLibraryService.MediaLibrarySession,
      browser: MediaSession.ControllerInfo,
      parentId: String,
      page: Int,
      pageSize: Int,
      params: MediaLibraryService.LibraryParams?,
    ): ListenableFuture<LibraryResult<ImmutableList<MediaItem>>> {
      // Completed later from the io pool; any failure is reported as an IO error result.
      val result = SettableFuture.create<LibraryResult<ImmutableList<MediaItem>>>()
      io.execute {
        try {
          // "songs" is paged by the server, with the limit capped at 100, while station lists and
          // station queues are fetched whole.
          val values = when (parentId) {
            "root" -> listOf(folder("songs", "Songs"), folder("stations", "Stations"), folder("queue", "Now playing queue"))
            "queue" -> (0 until queue.length()).map { trackItem(queue.getJSONObject(it)) }
            "songs" -> { val items = JSONObject(json("/v1/watch/station/search/songs?q=&offset=${page * pageSize}&limit=${pageSize.coerceAtMost(100)}")).getJSONArray("items"); (0 until items.length()).map { trackItem(items.getJSONObject(it)) } }
            "stations" -> JSONArray(json("/v1/watch/station/stations?q=")).let { stations -> (0 until stations.length()).map { val station = stations.getJSONObject(it); folder("station:${station.getString("id")}", station.getString("title"), station.optString("cover")) } }
            else -> if (parentId.startsWith("station:")) { val items = JSONObject(json("/v1/watch/station/${Uri.encode(parentId.removePrefix("station:"))}/queue?seed=1")).getJSONArray("tracks"); (0 until items.length()).map { trackItem(items.getJSONObject(it)) } } else emptyList()
          }
          // Every song or station track in this page maps to one shared array of the same tracks,
          // which "select" later uses as the queue.
          if (parentId == "songs" || parentId.startsWith("station:")) {
            val context = JSONArray().also { array -> values.forEach { item -> catalog[item.mediaId]?.let(array::put) } }
            values.forEach { contexts[it.mediaId] = context }
          }
          // Songs arrive already paged; other lists are sliced here, so page 2 with size 20
          // returns items 40 to 59.
          val requested = if (parentId == "songs") values else values.drop(page * pageSize).take(pageSize)
          result.set(LibraryResult.ofItemList(requested, params))
        } catch (error: Exception) { result.set(LibraryResult.ofError(LibraryResult.RESULT_ERROR_IO)) }
      }
      return result
    }

    /**
     * Only tracks in the current queue are found; others give a bad-value error.
     */
    override fun onGetItem(session: MediaLibraryService.MediaLibrarySession, browser: MediaSession.ControllerInfo, mediaId: String) =
      Futures.immediateFuture(
        (0 until queue.length()).map { queue.getJSONObject(it) }.firstOrNull { it.optString("public_id") == mediaId }
          ?.let { LibraryResult.ofItem(trackItem(it), null) } ?: LibraryResult.ofError(LibraryResult.RESULT_ERROR_BAD_VALUE),
      )

    /**
     * The item at startIndex (negative read as 0) is routed through "select", and an empty list is
     * returned, so playback comes from play() and not from the session.
     */
    override fun onSetMediaItems(session: MediaSession, controller: MediaSession.ControllerInfo, mediaItems: MutableList<MediaItem>, startIndex: Int, startPositionMs: Long) = Futures.immediateFuture(
      mediaItems.getOrNull(startIndex.coerceAtLeast(0))?.let { command("select", it.mediaId) }.let { MediaSession.MediaItemsWithStartPosition(emptyList(), 0, 0L) },
    )
  }
}
