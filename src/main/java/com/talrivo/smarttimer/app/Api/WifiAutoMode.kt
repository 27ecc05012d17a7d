/*
 * Mutable holder for dhcp, sta_pass and sta_ssid. Each value may be null.
 */
package com.talrivo.smarttimer.app.Api

data class WifiAutoMode(var dhcp: Int?,
                        var sta_pass: String?,
                        var sta_ssid: String?)
