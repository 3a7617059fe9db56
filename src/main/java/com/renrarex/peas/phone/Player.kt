/*
 * Streams one clip at a time through a single MediaPlayer, sending the API key and device id
 * headers itself. playOrCue either reuses the prepared player for the same clip and only seeks, or
 * releases it and prepares a new one asynchronously. While loading, toggle does nothing and seeks
 * only move positionMs. A coroutine polls the position every 200 ms during playback.
 */
package com.renrarex.peas.phone

import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.renrarex.peas.DeviceId
import com.renrarex.peas.PeasApi
import com.renrarex.peas.PeasConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Plays one clip at a time from the server. Its fields are Compose state, so the screen follows
 * them; [scope] keeps [positionMs] current while playing, and the clip is released when it ends.
 */
class Player(private val context: Context, private val scope: CoroutineScope) {
    private val api = PeasApi(context)
    private var media: MediaPlayer? = null
    private var ticker: Job? = null

    var playingId by mutableStateOf<Int?>(null)
        private set
    var isPlaying by mutableStateOf(false)
        private set
    var loading by mutableStateOf(false)
        private set
    var positionMs by mutableStateOf(0)
        private set
    var durationMs by mutableStateOf(0)
        private set
    /** Where the current cue started. */
    var anchorMs by mutableStateOf(0)
        private set
    /** When on, DayScreen's [onFinished] plays the next clip. */
    var continuous by mutableStateOf(true)
    var onFinished: () -> Unit = {}

    init {
        // Ties release to the scope's Job, so cancelling that scope frees the MediaPlayer.
        scope.coroutineContext[Job]?.invokeOnCompletion { release() }
    }

    /** Cues clip [id] at [startSeconds], and plays it from there when [autoplay]. */
    fun playOrCue(id: Int, startSeconds: Double, autoplay: Boolean) {
        // Seconds become milliseconds, truncated: 4.0 gives 4000, and 1.0004 gives 1000.
        val at = (startSeconds * 1000).toInt()
        anchorMs = at
        val current = media
        // For the same clip, once prepared, it only seeks and starts if asked. A different id, or
        // a clip still loading, is rebuilt from scratch.
        if (current != null && playingId == id && !loading) {
            seekTo(at)
            if (autoplay) play(current)
            return
        }
        release()
        playingId = id
        loading = true
        positionMs = at
        // MediaPlayer fetches the URL itself, so the auth headers must be passed here as well.
        val headers = mapOf("X-API-Key" to PeasConfig.apiKey, "X-Device-ID" to DeviceId.get(context))
        val mp = MediaPlayer()
        media = mp
        mp.setDataSource(context, Uri.parse(api.audioUrl(id)), headers)
        mp.setOnPreparedListener {
            loading = false
            durationMs = mp.duration
            // The cue is applied only after preparation, because seekTo ignores media while
            // loading is true.
            mp.seekTo(at)
            if (autoplay) play(mp)
        }
        // The position is pinned to the full duration so the bar reads complete before onFinished
        // may cue the next clip.
        mp.setOnCompletionListener {
            isPlaying = false
            positionMs = durationMs
            onFinished()
        }
        // Any error releases the player and clears playingId, which closes the bar. Returning true
        // marks the error handled, so the completion listener does not also run.
        mp.setOnErrorListener { _, _, _ -> stop(); true }
        mp.prepareAsync()
    }

    fun toggle() {
        // Does nothing when there is no player or when it is still preparing.
        val mp = media?.takeIf { !loading } ?: return
        if (isPlaying) {
            mp.pause()
            isPlaying = false
        } else {
            play(mp)
        }
    }

    fun seekTo(ms: Int) {
        // positionMs moves even while loading, so the displayed position changes at once.
        media?.takeIf { !loading }?.seekTo(ms)
        positionMs = ms
    }

    /** Releases the clip and closes the transport bar. */
    fun stop() {
        release()
        playingId = null
    }

    private fun play(mp: MediaPlayer) {
        mp.start()
        isPlaying = true
        // Cancels any earlier poller so that only one coroutine writes positionMs.
        ticker?.cancel()
        ticker = scope.launch {
            // The loop ends by itself within one 200 ms tick once isPlaying is false, whether from
            // pause, completion or release.
            while (isPlaying) {
                positionMs = mp.currentPosition
                delay(200)
            }
        }
    }

    private fun release() {
        ticker?.cancel()
        media?.release()
        media = null
        isPlaying = false
        loading = false
    }
}
