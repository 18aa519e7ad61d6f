/*
 * Mutable holder pairing a machine's Wi-Fi Direct name with an optional display name, each exposed
 * as a read-write property backed by a private field.
 */
package ca.norvatro.gsfmobile.handler.Transfers

class MachineConnectionData {
    private var _settingsName: String?
    private var _serviceName: String

    constructor(wifiDirectName: String, displayName: String?) {
        _serviceName = wifiDirectName
        _settingsName = displayName
    }

    var displayName: String?
        get() = _settingsName
        set(value) {
            _settingsName = value
        }
    var wifiDirectName: String
        get() = _serviceName
        set(value) {
            _serviceName = value
        }
}
