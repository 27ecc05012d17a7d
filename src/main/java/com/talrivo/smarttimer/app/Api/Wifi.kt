/*
 * Describes one access point from the /ap list and can be passed between components as a
 * Parcelable. The Parcel constructor reads auth, signal and sta_ssid in the same order that
 * writeToParcel writes them.
 */
package com.talrivo.smarttimer.app.Api

import android.os.Parcel
import android.os.Parcelable

data class Wifi(val auth: String?, val signal: Int?, val sta_ssid: String?): Parcelable {
    /**
     * The `as? Int` cast turns a null or non-Int value into a null signal instead of throwing.
     */
    constructor(parcel: Parcel) : this(
            parcel.readString(),
            parcel.readValue(Int::class.java.classLoader) as? Int,
            parcel.readString()) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(auth)
        // writeValue is used instead of writeInt so that a null signal survives the round trip.
        parcel.writeValue(signal)
        parcel.writeString(sta_ssid)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Wifi> {
        override fun createFromParcel(parcel: Parcel): Wifi {
            return Wifi(parcel)
        }

        override fun newArray(size: Int): Array<Wifi?> {
            return arrayOfNulls(size)
        }
    }
}
