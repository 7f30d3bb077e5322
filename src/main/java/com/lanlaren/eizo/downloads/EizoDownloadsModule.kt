/*
 * Exposes native download, playback and self-update operations to JavaScript as an Expo module.
 * Most calls resolve the app's files directory and forward a JSON string to DownloadCore,
 * returning its JSON response unchanged. Two fields are shared across calls. The stopped flag is
 * set by OnDestroy and checked by resource, migration and video calls, so they refuse or undo work
 * that would outlive the module. The handles set holds open video handles so they can be closed
 * exactly once. Music commands reach JavaScript only between connectMusicControls and disconnect
 * or destroy.
 */
package com.lanlaren.eizo.downloads

import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import androidx.core.content.FileProvider
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import expo.modules.video.playbackService.EizoCarPlayback
import java.io.File
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

class EizoDownloadsModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("EizoDownloads")
    Events("onMusicCommand")

    Function("carArtworkUri") { contentId: String ->
      EizoCarPlayback.artworkUri(contentId)
    }

    Function("connectMusicControls") {
      // Replaces any earlier sink. Each car-control action becomes an onMusicCommand event, with
      // track and queue JSON looked up by id when the event is sent.
      EizoCarPlayback.commandSink = { action, id ->
        sendEvent("onMusicCommand", mapOf(
          "action" to action,
          "id" to id,
          "track" to EizoCarPlayback.trackJson(id),
          "queue" to EizoCarPlayback.queueJson(id)
        ))
      }
    }

    Function("syncMusicQueue") { snapshot: String ->
      EizoCarPlayback.main.post { EizoCarPlayback.sync(snapshot) }
    }

    Function("disconnectMusicControls") {
      EizoCarPlayback.commandSink = null
    }

    AsyncFunction("resourceAsync") { request: String ->
      val context = appContext.reactContext?.applicationContext
        ?: throw IllegalStateException("Download context is unavailable")
      // Checked before doing any work, so no new reservation starts after OnDestroy.
      if (stopped.get()) throw IllegalStateException("Download context closed")
      val command = JSONObject(request).also {
        // Reserve commands get a fresh random nonce before forwarding. Other actions pass through
        // unchanged.
        if (it.optString("action") == "reserve") it.put("nonce", UUID.randomUUID().toString())
      }
      val response = DownloadCore.resourceCommand(context.filesDir.absolutePath, command.toString())
      // A reservation made while the module was shutting down is released again.
      if (stopped.get() && command.optString("action") == "reserve") {
        // A release is sent only when the response holds a non-empty result.handle. The exception
        // is thrown either way, and the release response is ignored.
        JSONObject(response).optJSONObject("result")?.optString("handle").orEmpty()
          .takeIf { it.isNotEmpty() }?.let {
            DownloadCore.resourceCommand(context.filesDir.absolutePath, JSONObject()
              .put("action", "release").put("handle", it).toString())
          }
        throw IllegalStateException("Download context closed")
      }
      response
    }

    AsyncFunction("installUpdateAsync") { uri: String, sha256: String ->
      val context = appContext.reactContext?.applicationContext
        ?: throw IllegalStateException("App context unavailable")
      // Only this package id may install updates through this path.
      if (context.packageName != "com.example.eizo.downloadpreview") {
        throw IllegalStateException("Use Google Play to update this edition")
      }
      // The canonical form resolves ".." and symlinks, so "updates/../x.apk" resolves outside the
      // folder and fails the parent check below.
      val file = File(Uri.parse(uri).path.orEmpty()).canonicalFile
      val updates = File(context.cacheDir, "updates").canonicalFile
      // The file must sit directly in cache/updates, not in a subfolder. It must end in .apk, and
      // the expected digest must be 64 lowercase hex characters.
      if (file.parentFile != updates || !file.name.endsWith(".apk") || !sha256.matches(Regex("[a-f0-9]{64}"))) {
        throw IllegalArgumentException("Invalid update file")
      }
      val hash = MessageDigest.getInstance("SHA-256").also { digest ->
        file.inputStream().use { input ->
          val buffer = ByteArray(65_536)
          // Streams the file in 64 KiB chunks. read returns -1 at end of stream.
          while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            if (read > 0) digest.update(buffer, 0, read)
          }
        }
      }.digest().joinToString("") { "%02x".format(it) }
      if (hash != sha256) throw IllegalArgumentException("Update checksum did not match. Download again.")

      val packages = context.packageManager
      val archive = packages.getPackageArchiveInfo(file.path, PackageManager.GET_SIGNING_CERTIFICATES)
        ?: throw IllegalStateException("Invalid Android update")
      val installed = packages.getPackageInfo(context.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
      // Sorting makes the comparison independent of signer order. The result is null when there is
      // no signingInfo.
      fun signatures(info: PackageInfo) = info.signingInfo?.apkContentsSigners
        ?.map { it.toCharsString() }?.sorted()
      // An equal version code is accepted. A lower one, a different package, missing signers or
      // any signer mismatch is rejected.
      if (archive.packageName != installed.packageName ||
        archive.longVersionCode < installed.longVersionCode ||
        signatures(archive) == null ||
        signatures(archive) != signatures(installed)) {
        throw IllegalArgumentException("Update must match this app and its signing certificate")
      }

      // Without install permission, opens the settings screen and returns "permission" without
      // launching the installer.
      if (!packages.canRequestPackageInstalls()) {
        val settings = Intent(
          Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
          Uri.parse("package:${context.packageName}")
        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(settings)
        "permission"
      } else {
        // The authority must match a FileProvider declared for this package, or getUriForFile
        // throws.
        val target = FileProvider.getUriForFile(
          context,
          "${context.packageName}.FileSystemFileProvider",
          file
        )
        // The read grant lets the installer open the content URI.
        context.startActivity(Intent(Intent.ACTION_VIEW)
          .setDataAndType(target, "application/vnd.android.package-archive")
          .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION))
        "installer"
      }
    }

    AsyncFunction("activateMigrationAsync") { path: String ->
      val context = appContext.reactContext?.applicationContext
        ?: throw IllegalStateException("Download context is unavailable")
      if (stopped.get()) throw IllegalStateException("Download context closed")
      DownloadCore.activateMigration(context.filesDir.absolutePath, path)
    }

    AsyncFunction("prepareMigrationAsync") { request: String ->
      val context = appContext.reactContext?.applicationContext
        ?: throw IllegalStateException("Download context is unavailable")
      // The stopped flag itself is passed on, so the core can observe a later shutdown.
      DownloadCore.prepareMigration(context.filesDir.absolutePath, request, stopped)
    }

    AsyncFunction("openVideoAsync") { scope: String, contentId: String ->
      val context = appContext.reactContext?.applicationContext
        ?: throw IllegalStateException("Download context is unavailable")
      val request = JSONObject().put("scope", scope).put("content_id", contentId)
      val response = DownloadCore.openVideo(context.filesDir.absolutePath, request.toString(), stopped)
      val envelope = JSONObject(response)
      // Only a successful open yields a handle. Failure envelopes are returned as they are.
      if (envelope.optBoolean("ok")) {
        val handle = envelope.getJSONObject("result").getString("handle")
        // Checking stopped under the same lock as OnDestroy means each handle is either added
        // before the shutdown sweep closes it, or closed here.
        synchronized(handles) {
          if (stopped.get()) {
            DownloadCore.closeVideo(handle)
            throw IllegalStateException("Playback context closed")
          }
          handles.add(handle)
        }
      }
      response
    }

    AsyncFunction("closeVideoAsync") { handle: String ->
      synchronized(handles) {
        // Only tracked handles are closed. An unknown or already closed handle does nothing, so a
        // second close is harmless.
        if (handles.remove(handle)) DownloadCore.closeVideo(handle)
      }
      Unit
    }

    // The sink is cleared and stopped is set before the sweep, so later opens close their own
    // handles.
    OnDestroy {
      EizoCarPlayback.commandSink = null
      stopped.set(true)
      synchronized(handles) {
        handles.forEach(DownloadCore::closeVideo)
        handles.clear()
      }
    }

    AsyncFunction("dispatchAsync") { request: String ->
      val context = appContext.reactContext?.applicationContext
        ?: throw IllegalStateException("Download context is unavailable")
      val response = DownloadCore.dispatch(context.filesDir.absolutePath, request)
      // After a successful cancel, maintenance is scheduled. A scheduling failure does not turn
      // the cancel into an error.
      if (JSONObject(response).optBoolean("ok") &&
        JSONObject(request).optJSONObject("command")?.optString("action") == "cancel") {
        // Scheduling maintenance failures are ignored.
        try {
          DownloadMaintenance.schedule(context)
        } catch (e: RuntimeException) {
        }
      }
      response
    }

    AsyncFunction("scheduleVideoAsync") { scope: String, contentId: String, allowCellular: Boolean ->
      val context = appContext.reactContext?.applicationContext
        ?: throw IllegalStateException("Download context is unavailable")
      // Builds a version 1 "get" command for this video's key to read its current state.
      val key = JSONObject()
        .put("scope", scope)
        .put("kind", "video")
        .put("content_id", contentId)
      val command = JSONObject()
        .put("version", 1)
        .put("command", JSONObject().put("type", "get").put("key", key))
      val response = JSONObject(
        DownloadCore.dispatch(context.filesDir.absolutePath, command.toString())
      )
      if (!response.optBoolean("ok")) {
        throw IllegalStateException(
          response.optJSONObject("error")?.optString("message") ?: "Downloads are unavailable"
        )
      }
      // Throws only when result is absent. A result without a state yields an empty string, which
      // then fails the check below.
      val state = response.optJSONObject("result")?.optString("state")
        ?: throw IllegalStateException("Download has not been queued")
      // Returns false without scheduling unless the state is queued, waiting or running. The call
      // with 1 runs only if the call with 0 returns false.
      state in listOf("queued", "waiting", "running") &&
          (
            DownloadTransfer.schedule(context, 0, scope, contentId, !allowCellular) ||
            DownloadTransfer.schedule(context, 1, scope, contentId, !allowCellular)
          )
    }
  }

  /**
   * Shared between async calls and OnDestroy.
   */
  private val stopped = AtomicBoolean(false)
  /**
   * Every access is inside synchronized(handles).
   */
  private val handles = mutableSetOf<String>()
}
