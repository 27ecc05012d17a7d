/*
 * Holds the /status response from getStatus and makes it Parcelable so it can travel in a Parcel.
 * writeToParcel writes the fields in declaration order, and the Parcel constructor reads them back
 * in that same order.
 */
package com.talrivo.smarttimer.app.Api

import android.os.Parcel
import android.os.Parcelable

data class Status(val mode: IntArray?,
                  val online: Int,
                  val output: FloatArray,
                  val total_output: Int,
                  val version: Int) : Parcelable {
    /**
     * mode is written as a nullable array, so createIntArray can return null. output is non-null
     * when written, so the !! holds for parcels that writeToParcel produced.
     */
    constructor(parcel: Parcel) : this(
        parcel.createIntArray(),
        parcel.readInt(),
        parcel.createFloatArray()!!,
        parcel.readInt(),
        parcel.readInt()) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeIntArray(mode)
        parcel.writeInt(online)
        parcel.writeFloatArray(output)
        parcel.writeInt(total_output)
        parcel.writeInt(version)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The Android framework finds this creator through the static field named CREATOR.
     */
    companion object CREATOR : Parcelable.Creator<Status> {
        override fun createFromParcel(parcel: Parcel): Status {
            return Status(parcel)
        }

        override fun newArray(size: Int): Array<Status?> {
            return arrayOfNulls(size)
        }
    }
}
