package com.talrivo.smarttimer.app.Utilities

/**
 * A device the user logged in to: its service name, its address (host, or host:port) and the
 * password sent with every request.
 */
data class Device(var name: String, var ipAddress: String, var password: String)
