/*
 * Builds one media library session over the player from EizoCarPlayback.player, registering that
 * player with EizoParkedPlayback before the session exists, and releases the session on destroy.
 */
package expo.modules.video.playbackService

import androidx.annotation.OptIn
import androidx.media3.common.util.UnstableApi
import androidx.media3.session.MediaLibraryService
import androidx.media3.session.MediaSession

/** The media library that a car's browser binds: EizoCarPlayback's library over its shared player. */
@OptIn(UnstableApi::class)
class EizoCarLibraryService : MediaLibraryService() {
  private var session: MediaLibrarySession? = null

  override fun onCreate() {
    super.onCreate()
    val player = EizoCarPlayback.player(this)
    EizoParkedPlayback.register(this, player)
    session = MediaLibrarySession.Builder(this, EizoCarPlayback.Controls(player), EizoCarPlayback.Library()).build()
  }

  /**
   * Every controller gets this same session, and null once onDestroy has cleared it.
   */
  override fun onGetSession(controllerInfo: MediaSession.ControllerInfo) = session

  override fun onDestroy() {
    session?.release()
    session = null
    super.onDestroy()
  }
}
