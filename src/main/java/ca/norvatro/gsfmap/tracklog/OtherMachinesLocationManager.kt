/*
 * Keeps one process-wide table holding the latest reported position of each other machine, keyed
 * by machine name. A new report replaces any earlier entry for that name. Expiry keeps the key but
 * sets its value to null, so readers see only live positions. Every read and write locks on the
 * map itself.
 */
package ca.norvatro.gsfmap.tracklog

class OtherMachinesLocationManager {
    companion object {
        private val _otherMachinesLocation : MutableMap<String, OtherMachineLocation?> = mutableMapOf()

        fun onOtherMachineLocationReceived(
            machine: String, type: String, latitude: Float, longitude: Float) {
                synchronized(_otherMachinesLocation)
                {
                    _otherMachinesLocation[machine] = OtherMachineLocation(
                        machine, type, latitude, longitude
                    )
                }
        }

        private fun onOtherMachinesLocationExpired(machine: String) {
            synchronized(_otherMachinesLocation) {
                _otherMachinesLocation[machine] = null
            }
        }

        fun getOtherMachinesLocation() : List<OtherMachineLocation> {
            synchronized(_otherMachinesLocation) {
                // The list is built while the lock is held, so callers can iterate it after the
                // lock is released.
                return _otherMachinesLocation.values.filterNotNull().toList()
            }
        }

        data class OtherMachineLocation(
            val machine: String,
            val type: String,
            val latitude: Float,
            val longitude: Float
        )
    }
}
