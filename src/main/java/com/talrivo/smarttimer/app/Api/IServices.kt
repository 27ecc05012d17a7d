/*
 * Declares Retrofit endpoints for reading and patching a device's system settings, wifi list,
 * status, control, mode and timer. Every method takes caller-supplied headers through @HeaderMap.
 * Each call returns an unexecuted Call, so nothing is sent until the caller executes or enqueues
 * it.
 */
package com.talrivo.smarttimer.app.Api

import java.util.ArrayList
import java.util.HashMap

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.HeaderMap
import retrofit2.http.PATCH

interface IServices {
    @GET("/system")
    fun getSystem(@HeaderMap headers: Map<String, String>): Call<System>
    /**
     * The map is serialized as the JSON request body. The Void response means no response body is
     * parsed.
     */
    @PATCH("/system")
    fun patchSystem(@HeaderMap headers: Map<String, String>, @Body wifi: HashMap<String, Any>): Call<Void>

    @GET("/ap")
    fun getWifis(@HeaderMap headers: Map<String, String>): Call<ArrayList<Wifi>>

    @GET("/status")
    fun getStatus(@HeaderMap headers: Map<String, String>): Call<Status>
    @PATCH("/ctrl")
    fun patchCtrl(@HeaderMap headers: Map<String, String>, @Body ctrl: HashMap<String, Any>): Call<Void>
    /**
     * Unlike the other PATCH calls, this body only allows Int values.
     */
    @PATCH("/mode")
    fun patchMode(@HeaderMap headers: Map<String, String>, @Body mode: Map<String, Int>): Call<Void>

    /**
     * The timer payload is keyed strings mapped to string lists. patchTimer sends the same shape
     * back.
     */
    @GET("/timer")
    fun getTimer(@HeaderMap headers: Map<String, String>): Call<HashMap<String, ArrayList<String>>>
    @PATCH("/timer")
    fun patchTimer(@HeaderMap headers: Map<String, String>, @Body timer: HashMap<String, ArrayList<String>>): Call<Void>
}
