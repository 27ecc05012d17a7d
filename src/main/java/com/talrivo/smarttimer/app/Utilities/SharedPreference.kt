package com.talrivo.smarttimer.app.Utilities

import android.content.Context

import com.google.gson.Gson

/**
 * Keeps the logged-in device, so every screen after the login talks to the same one.
 */
class SharedPreference(context: Context) {
    private val preferences = context.getSharedPreferences("SmartTimer", Context.MODE_PRIVATE)

    fun put(device: Device) {
        preferences.edit().putString("Device", Gson().toJson(device)).apply()
    }

    fun get(): Device? {
        return preferences.getString("Device", null)?.let { Gson().fromJson(it, Device::class.java) }
    }
}
