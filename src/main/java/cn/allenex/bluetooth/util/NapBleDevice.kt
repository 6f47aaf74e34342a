/*
 * Lists known BLE devices, each paired with a UUID string.
 */
package cn.allenex.bluetooth.util

enum class NapBleDevice(val uuid: String) {
    NAPTIME("0000FF00-1212-abcd-1523-785feabcd123")
}
