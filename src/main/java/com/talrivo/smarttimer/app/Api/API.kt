/*
 * Wraps the device's HTTP interface: each public method builds a Retrofit client for the device's
 * address, adds Basic authorization and JSON headers, sends one asynchronous request and reports
 * back through caller callbacks. Every method keeps the same order: the client is built, onBefore
 * runs on the calling thread, the call is enqueued, and later exactly one of onSuccess or onError
 * runs, followed by onAfter. The read methods succeed only on status 200 and the write methods
 * only on 204; any other status, including 401, becomes an error string. The only shared state is
 * the fixed user prefix in auth, which every header uses.
 */
package com.talrivo.smarttimer.app.Api

import android.util.Base64
import com.talrivo.smarttimer.app.Utilities.Device
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Holds no client between calls; each request creates its own Retrofit instance, so a changed
 * device address or password takes effect on the next call.
 */
class API {
    /**
     * User part of the Basic credentials, including the colon separator; header appends the device
     * password directly after it.
     */
    private var auth = "admin:"

    private
    fun <T> build(url: String, service: Class<T>): T {
        return Retrofit.Builder()
            .baseUrl("http://${url}")
            .addConverterFactory(GsonConverterFactory.create())
            .build().create(service)
    }

    private
    /**
     * Builds the headers sent with every request. The Basic token is the Base64 of auth plus the
     * password: for a password of pw, the string admin:pw encodes to YWRtaW46cHc=. NO_WRAP keeps
     * the value on one line, since the default flags would append a line break that does not
     * belong in a header value.
     */
    fun header(password: String?): Map<String, String> {
        val s = auth+password!!
        return mapOf(
            "Authorization" to "Basic "+Base64.encodeToString(s.toByteArray(), Base64.NO_WRAP),
            "Content-Type" to "application/json"
        )
    }

    /**
     * Fetches the system object. On 200 the body is passed unchanged to onSuccess, whose parameter
     * is nullable, so a missing body arrives as null rather than as an error.
     */
    fun getSystem(
        device: Device, onBefore: () -> Unit, onSuccess: (system: System?) -> Unit,
        onError: (msg: String) -> Unit, onAfter: () -> Unit
    ) {
        val services = build(device.ipAddress, IServices::class.java)

        onBefore()
        // enqueue returns at once and the callbacks run later, on Android on the main thread by
        // Retrofit's default, so no result is available when this method returns.
        services.getSystem(header(device.password)).enqueue(object : Callback<System> {
            override fun onFailure(call: Call<System>, t: Throwable) {
                when {
                    // Classifies by the cause of the throwable, not the throwable itself. A cause
                    // that is an IOException is reported as a timeout, an IllegalStateException
                    // cause gets its own label, and anything else, including a null cause, falls
                    // into the connection-error text. Each message carries t.message.
                    t.cause is java.io.IOException -> onError("Timeout : ${t.message}")
                    t.cause is java.lang.IllegalStateException -> onError(
                        "IllegalStateException  : ${t.message}"
                    )
                    else -> onError("Connection error : ${t.message}")
                }
                // Runs after the error on every failure path, so onAfter follows onError exactly
                // once per enqueued request.
                onAfter()
            }

            override fun onResponse(
                call: Call<System>,
                response: retrofit2.Response<System>
            ) {
                // Only 200 counts as success. A 401, the HTTP status for rejected credentials,
                // gets an Unauthorized suffix; every other code, for example 500, becomes http :
                // 500.
                when(response.code()){
                    200 -> {
                        onSuccess(response.body())
                    }
                    401 -> onError("http : ${response.code()} Unauthorized")
                    else -> onError("http : ${response.code()}")
                }
                onAfter()
            }
        })
    }

    /**
     * Same flow as getSystem, but for the status object; onSuccess may also receive null here when
     * the body is absent.
     */
    fun getStatus(
        device: Device, onBefore: () -> Unit, onSuccess: (status: Status?) -> Unit,
        onError: (msg: String) -> Unit, onAfter: () -> Unit
    ) {
        val services = build(device.ipAddress, IServices::class.java)

        onBefore()
        services.getStatus(header(device.password)).enqueue(object : Callback<Status> {
            override fun onFailure(call: Call<Status>, t: Throwable) {
                when {
                    t.cause is java.io.IOException -> onError("Timeout : ${t.message}")
                    t.cause is java.lang.IllegalStateException -> onError(
                        "IllegalStateException  : ${t.message}"
                    )
                    else -> onError("Connection error : ${t.message}")
                }
                onAfter()
            }

            override fun onResponse(call: Call<Status>, response: retrofit2.Response<Status>) {
                when(response.code()){
                    200 -> onSuccess(response.body())
                    401 -> onError("http : ${response.code()} Unauthorized")
                    else -> onError("http : ${response.code()}")
                }
                onAfter()
            }
        })
    }

    /**
     * Reads the timers as a map from string keys to lists of strings, the same shape that
     * patchTimer sends back.
     */
    fun getTimer(
        device: Device, onBefore: () -> Unit, onSuccess: (timers: HashMap<String, ArrayList<String>>) -> Unit,
        onError: (msg: String) -> Unit, onAfter: () -> Unit
    ) {
        val services = build(device.ipAddress, IServices::class.java)
        onBefore()
        services.getTimer(header(device.password)).enqueue(object : Callback<HashMap<String, ArrayList<String>>> {
            override fun onFailure(call: Call<HashMap<String, ArrayList<String>>>, t: Throwable) {
                when {
                    t.cause is java.io.IOException -> onError("Timeout : ${t.message}")
                    t.cause is java.lang.IllegalStateException -> onError(
                        "IllegalStateException  : ${t.message}"
                    )
                    else -> onError("Connection error : ${t.message}")
                }
                onAfter()
            }

            override fun onResponse(
                call: Call<HashMap<String, ArrayList<String>>>,
                response: retrofit2.Response<HashMap<String, ArrayList<String>>>
            ) {
                when(response.code()){
                    // Unlike getSystem and getStatus, this success callback takes a non-null map,
                    // so the body is asserted non-null before it is passed on.
                    200 -> onSuccess(response.body()!!)
                    401 -> onError("http : ${response.code()} Unauthorized")
                    else -> onError("http : ${response.code()}")
                }
                onAfter()
            }
        })
    }

    /**
     * Fetches a list of Wifi objects, with the same callback order and the same 200-only success
     * rule as the other reads.
     */
    fun getWifis(
        device: Device, onBefore: () -> Unit,
        onSuccess: (timers: ArrayList<Wifi>) -> Unit,
        onError: (msg: String) -> Unit, onAfter: () -> Unit
    ) {
        val services = build(device.ipAddress, IServices::class.java)

        onBefore()
        services.getWifis(header(device.password)).enqueue(object : Callback<ArrayList<Wifi>> {
            override fun onFailure(call: Call<ArrayList<Wifi>>, t: Throwable) {
                when {
                    t.cause is java.io.IOException -> onError("Timeout : ${t.message}")
                    t.cause is java.lang.IllegalStateException -> onError(
                        "IllegalStateException  : ${t.message}"
                    )
                    else -> onError("Connection error : ${t.message}")
                }
                onAfter()
            }

            override fun onResponse(
                call: Call<ArrayList<Wifi>>,
                response: retrofit2.Response<ArrayList<Wifi>>
            ) {
                when(response.code()){
                    200 -> onSuccess(response.body()!!)
                    401 -> onError("http : ${response.code()} Unauthorized")
                    else -> onError("http : ${response.code()}")
                }
                onAfter()
            }
        })
    }

    /**
     * Sends a one-entry JSON object whose key is timer followed by the one-based output number:
     * output 0 and mode 2 give {"timer1": 2}. Success requires 204, so a device that answers 200
     * is reported through onError as http : 200.
     */
    fun patchMode(
        device: Device, output:Int, mode: Int,
        onBefore: () -> Unit, onSuccess: () -> Unit, onError: (msg:String) -> Unit, onAfter: () -> Unit
    ){
        val services = build(device.ipAddress, IServices::class.java)
        onBefore()
        services.patchMode(header(device.password), mapOf("timer"+(output+1).toString() to mode))
            .enqueue(object : Callback<Void> {
                override fun onFailure(call: Call<Void>, t: Throwable) {
                    when {
                        t.cause is java.io.IOException -> onError("Timeout : ${t.message}")
                        t.cause is java.lang.IllegalStateException -> onError(
                            "IllegalStateException  : ${t.message}"
                        )
                        else -> onError("Connection error : ${t.message}")
                    }
                    onAfter()
                }

                override fun onResponse(
                    call: Call<Void>,
                    response: retrofit2.Response<Void>
                ) {
                    when(response.code()){
                        204 -> onSuccess()
                        401 -> onError("http : ${response.code()} Unauthorized")
                        else -> onError("http : ${response.code()}")
                    }
                    onAfter()
                }
            })
    }

    /**
     * Sends the output index as given, zero-based and as a string key, nested under output: output
     * 0 and status 1 give {"output": {"0": 1}}. This differs from patchMode, which adds one to the
     * index.
     */
    fun patchCtrl(
        device: Device, output:Int, status: Int,
        onBefore: () -> Unit, onSuccess: () -> Unit, onError: (msg:String) -> Unit, onAfter: () -> Unit
    ){
        val services = build(device.ipAddress, IServices::class.java)
        onBefore()
        services.patchCtrl(header(device.password), hashMapOf("output" to mapOf(output.toString() to status)))
            .enqueue(object : Callback<Void> {
                override fun onFailure(call: Call<Void>, t: Throwable) {
                    when {
                        t.cause is java.io.IOException -> onError("Timeout : ${t.message}")
                        t.cause is java.lang.IllegalStateException -> onError(
                            "IllegalStateException  : ${t.message}"
                        )
                        else -> onError("Connection error : ${t.message}")
                    }
                    onAfter()
                }

                override fun onResponse(
                    call: Call<Void>,
                    response: retrofit2.Response<Void>
                ) {
                    when(response.code()){
                        204 -> onSuccess()
                        401 -> onError("http : ${response.code()} Unauthorized")
                        else -> onError("http : ${response.code()}")
                    }
                    onAfter()
                }
            })
    }

    /**
     * Sends the timer map unchanged as the whole request body; success again requires 204.
     */
    fun patchTimer(
        device: Device, timers: HashMap<String, ArrayList<String>>,
        onBefore: () -> Unit, onSuccess: () -> Unit, onError: (msg:String) -> Unit, onAfter: () -> Unit
    ){
        val services = build(device.ipAddress, IServices::class.java)
        onBefore()
        services.patchTimer(header(device.password), timers)
            .enqueue(object : Callback<Void> {
                override fun onFailure(call: Call<Void>, t: Throwable) {
                    when {
                        t.cause is java.io.IOException -> onError("Timeout : ${t.message}")
                        t.cause is java.lang.IllegalStateException -> onError(
                            "IllegalStateException  : ${t.message}"
                        )
                        else -> onError("Connection error : ${t.message}")
                    }
                    onAfter()
                }

                override fun onResponse(
                    call: Call<Void>,
                    response: retrofit2.Response<Void>
                ) {
                    when(response.code()){
                        204 -> onSuccess()
                        401 -> onError("http : ${response.code()} Unauthorized")
                        else -> onError("http : ${response.code()}")
                    }
                    onAfter()
                }
            })
    }

    fun patchSystem(
        device: Device, wifi:HashMap<out Any, out Any>,
        onBefore: () -> Unit, onSuccess: () -> Unit, onError: (msg:String) -> Unit, onAfter: () -> Unit
    ){
        val services = build(device.ipAddress, IServices::class.java)

        onBefore()
        // The cast is unchecked. Generic types are erased at runtime, so the cast succeeds for any
        // HashMap, and the entries reach Gson for the JSON body without their key types being
        // checked.
        services.patchSystem(header(device.password), wifi as HashMap<String, Any>)
            .enqueue(object : Callback<Void> {
                override fun onFailure(call: Call<Void>, t: Throwable) {
                    when {
                        t.cause is java.io.IOException -> onError("Timeout : ${t.message}")
                        t.cause is java.lang.IllegalStateException -> onError(
                            "IllegalStateException  : ${t.message}"
                        )
                        else -> onError("Connection error : ${t.message}")
                    }
                    onAfter()
                }

                override fun onResponse(
                    call: Call<Void>,
                    response: retrofit2.Response<Void>
                ) {
                    when(response.code()){
                        204 -> onSuccess()
                        401 -> onError("http : ${response.code()} Unauthorized")
                        else -> onError("http : ${response.code()}")
                    }
                    onAfter()
                }
            })
    }
}
