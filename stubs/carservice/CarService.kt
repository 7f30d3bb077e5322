// Stand-in for the car service of an automotive device (the system's "car_service", which
// android.car's Car connects to; the device that runs the app publishes it): it serves the UX
// restrictions service, whose driving state a run sets, and tells the registered listeners.
package carservice

import android.car.Car
import android.car.ICar
import android.car.ICarResultReceiver
import android.car.drivingstate.CarUxRestrictions
import android.car.drivingstate.CarUxRestrictionsConfiguration
import android.car.drivingstate.ICarUxRestrictionsChangeListener
import android.car.drivingstate.ICarUxRestrictionsManager
import android.os.SystemClock
import com.android.car.internal.ICarServiceHelper

object CarService {
  private val listeners = mutableListOf<ICarUxRestrictionsChangeListener>()
  private var restrictions = restrictions(false)

  private fun restrictions(requiresDistractionOptimization: Boolean) = CarUxRestrictions.Builder(
    requiresDistractionOptimization,
    if (requiresDistractionOptimization) CarUxRestrictions.UX_RESTRICTIONS_FULLY_RESTRICTED else CarUxRestrictions.UX_RESTRICTIONS_BASELINE,
    SystemClock.elapsedRealtimeNanos(),
  ).build()

  /** The driving state: whether distraction optimization is required. */
  fun setDrivingState(requiresDistractionOptimization: Boolean) {
    restrictions = restrictions(requiresDistractionOptimization)
    listeners.forEach { it.onUxRestrictionsChanged(restrictions) }
  }

  private val uxRestrictions = object : ICarUxRestrictionsManager.Stub() {
    override fun registerUxRestrictionsChangeListener(listener: ICarUxRestrictionsChangeListener, displayId: Int) { listeners += listener }
    override fun unregisterUxRestrictionsChangeListener(listener: ICarUxRestrictionsChangeListener) { listeners -= listener }
    override fun getCurrentUxRestrictions(displayId: Int) = restrictions
    override fun saveUxRestrictionsConfigurationForNextBoot(configs: List<CarUxRestrictionsConfiguration>) = false
    override fun getStagedConfigs() = emptyList<CarUxRestrictionsConfiguration>()
    override fun getConfigs() = emptyList<CarUxRestrictionsConfiguration>()
    override fun setRestrictionMode(mode: String) = false
    override fun getRestrictionMode() = "baseline"
  }

  /** The service itself, which an automotive device publishes as "car_service". */
  val car: ICar = object : ICar.Stub() {
    override fun setSystemServerConnections(helper: ICarServiceHelper, receiver: ICarResultReceiver) {}
    override fun getCarService(service: String) = if (service == Car.CAR_UX_RESTRICTION_SERVICE) uxRestrictions else null
    override fun getCarConnectionType() = Car.CONNECTION_TYPE_EMBEDDED
    override fun isFeatureEnabled(feature: String) = true
    override fun enableFeature(feature: String) = Car.FEATURE_REQUEST_ALREADY_IN_THE_STATE
    override fun disableFeature(feature: String) = Car.FEATURE_REQUEST_NOT_EXISTING
    override fun getAllEnabledFeatures() = listOf(Car.CAR_UX_RESTRICTION_SERVICE)
    override fun getAllPendingDisabledFeatures() = emptyList<String>()
    override fun getAllPendingEnabledFeatures() = emptyList<String>()
    override fun getCarManagerClassForFeature(feature: String): String? = null
  }
}
