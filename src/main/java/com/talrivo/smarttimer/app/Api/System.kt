/*
 * Holds the fields exchanged with the /system endpoint. Every field is nullable, so a missing
 * value can be held as null.
 */
package com.talrivo.smarttimer.app.Api

data class System(
    val ap_connected: Int?,
    val sta_ssid: String?,
    val sta_pass: String?,
    val ap_ssid: String?,
    val ap_pass: String?,
    val dhcp: Int?,
    val ip: String?,
    val subnet: String?,
    val gw: String?,
    val dns: String?,
    val username: String?,
    val password: String?,
    val mac: String?,
    val local_time: Int?,
    val firmware_update: Int?,
    val version: Int?)
