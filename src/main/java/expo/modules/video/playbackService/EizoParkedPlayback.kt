/*
 * Keeps media players paused on automotive devices while the car requires distraction
 * optimization. register adds each player to a weakly held set on the main handler and attaches a
 * listener that pauses it again. The first registration connects to the car service, whose
 * restriction callbacks feed update, which records the blocked state and pauses every registered
 * player.
 */
package expo.modules.video.playbackService

import android.car.Car
import android.car.drivingstate.CarUxRestrictionsManager
import android.content.Context
import android.content.pm.PackageManager
import androidx.media3.common.Player
import java.util.Collections
import java.util.WeakHashMap

// On automotive devices, keeps registered players paused whenever the car's
// UX restrictions require distraction optimization.
internal object EizoParkedPlayback {
    /**
     * Weak keys let a player be garbage-collected without an unregister call.
     */
    private val players = Collections.newSetFromMap(WeakHashMap<Player, Boolean>())
    private var initialized = false
    private var blocked = false

    fun register(context: Context, player: Player) {
        val isAutomotive =
            context.packageManager.hasSystemFeature(PackageManager.FEATURE_AUTOMOTIVE)
        if (!isAutomotive) return

        // Posting to EizoCarPlayback.main keeps changes to the set and the flags on the same
        // handler that delivers the car callbacks.
        EizoCarPlayback.main.post {
            players.add(player)
            player.addListener(
                object : Player.Listener {
                    override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
                        // Pause again if playback is started while blocked.
                        if (blocked && playWhenReady) player.pause()
                    }
                },
            )
            if (!initialized) {
                initialized = true
                blocked = true // Fail closed before the first asynchronous restriction arrives.
                Monitor.connect(context.applicationContext)
            }
            if (blocked) player.pause()
        }
    }

    private fun update(requiresOptimization: Boolean) {
        blocked = requiresOptimization
        if (!requiresOptimization) return
        // Errors from individual players are ignored, so one failing pause does not stop the
        // others from being paused.
        players.forEach {
            try {
                it.pause()
            } catch (e: Exception) {
            }
        }
    }

    private object Monitor {
        private var car: Car? = null

        fun connect(context: Context) {
            car =
                Car.createCar(context, EizoCarPlayback.main, 0L) { connectedCar, ready ->
                    if (!ready) {
                        update(true)
                        return@createCar
                    }
                    val uxRestrictions =
                        connectedCar.getCarManager(Car.CAR_UX_RESTRICTION_SERVICE)
                            as CarUxRestrictionsManager
                    // A missing current restriction counts as requiring optimization, and later
                    // changes arrive through the listener.
                    update(uxRestrictions.currentCarUxRestrictions?.isRequiresDistractionOptimization ?: true)
                    uxRestrictions.registerListener { restrictions ->
                        update(restrictions.isRequiresDistractionOptimization)
                    }
                }
        }
    }
}
