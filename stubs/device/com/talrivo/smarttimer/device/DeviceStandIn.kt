// Stand-in for the smart timer device (hardware that is not rebuilt here): a small HTTP server that
// answers the endpoints of Api/IServices.kt, checks Basic auth admin:<password> and keeps its state
// in memory, so a PATCH changes what the next GET returns. Tests start it in-process; the README
// shows how to start it by hand.
package com.talrivo.smarttimer.device

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.Base64

class DeviceStandIn(address: InetSocketAddress, password: String, outputs: Int = 2) {
    /** The JSON shapes of Api.System, Api.Status, Api.Wifi and the timer map. */
    val system = JsonObject()
    val status = JsonObject()
    val timers = JsonObject()
    val networks = JsonArray()
    private val server = HttpServer.create(address, 0)

    init {
        val fields = mapOf("ap_connected" to 1, "sta_ssid" to "Home", "sta_pass" to "homepass1", "ap_ssid" to "SmartTimer",
            "ap_pass" to "", "dhcp" to 1, "ip" to "", "subnet" to "", "gw" to "", "dns" to "", "username" to "admin",
            "password" to password, "mac" to "", "local_time" to 0, "firmware_update" to 0, "version" to 1)
        fields.forEach { (key, value) -> system.add(key, Gson().toJsonTree(value)) }
        status.add("mode", Gson().toJsonTree(IntArray(outputs)))
        status.addProperty("online", 1)
        status.add("output", Gson().toJsonTree(FloatArray(outputs)))
        status.addProperty("total_output", outputs)
        status.addProperty("version", 1)
        for (i in 1..outputs) timers.add("timer$i", JsonArray())
        listOf("Home" to "WPA2", "Cafe" to "OPEN", "Office" to "WPA2").forEachIndexed { i, (ssid, auth) ->
            networks.add(JsonObject().apply {
                addProperty("auth", auth)
                addProperty("signal", -40 - 10 * i)
                addProperty("sta_ssid", ssid)
            })
        }
        server.createContext("/") { exchange -> synchronized(this) { handle(exchange) } }
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    val port: Int get() = server.address.port

    private fun handle(exchange: HttpExchange) {
        val expected = "Basic " + Base64.getEncoder().encodeToString("admin:${system["password"].asString}".toByteArray())
        if (exchange.requestHeaders.getFirst("Authorization") != expected) return reply(exchange, 401, null)
        val body = exchange.requestBody.reader().readText()
        when ("${exchange.requestMethod} ${exchange.requestURI.path}") {
            "GET /system" -> reply(exchange, 200, system)
            "GET /ap" -> reply(exchange, 200, networks)
            "GET /status" -> reply(exchange, 200, status)
            "GET /timer" -> reply(exchange, 200, timers)
            "PATCH /system" -> patch(exchange, body) { (key, value) -> system.add(key, value) }
            "PATCH /timer" -> patch(exchange, body) { (key, value) -> timers.add(key, value) }
            // {"output": {"<index>": <0 or 1>}} switches one output.
            "PATCH /ctrl" -> patch(exchange, body) { (_, outputs) ->
                outputs.asJsonObject.entrySet().forEach { (index, value) ->
                    status["output"].asJsonArray.set(index.toInt(), Gson().toJsonTree(value.asFloat))
                }
            }
            // {"timer<N>": <mode>} sets the mode of output N - 1.
            "PATCH /mode" -> patch(exchange, body) { (key, value) ->
                status["mode"].asJsonArray.set(key.removePrefix("timer").toInt() - 1, value)
            }
            else -> reply(exchange, 404, null)
        }
    }

    private fun patch(exchange: HttpExchange, body: String, apply: (Map.Entry<String, JsonElement>) -> Unit) {
        Gson().fromJson(body, JsonObject::class.java).entrySet().forEach(apply)
        reply(exchange, 204, null)
    }

    private fun reply(exchange: HttpExchange, code: Int, json: JsonElement?) {
        val bytes = json?.toString()?.toByteArray()
        exchange.responseHeaders.set("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, bytes?.size?.toLong() ?: -1)
        bytes?.let { exchange.responseBody.write(it) }
        exchange.close()
    }

    companion object {
        /** Usage: [port] [password]; port 80 and password "password1" unless given. */
        @JvmStatic
        fun main(args: Array<String>) {
            val port = args.getOrNull(0)?.toInt() ?: 80
            DeviceStandIn(InetSocketAddress(port), args.getOrNull(1) ?: "password1").start()
            println("Device stand-in listening on port $port")
        }
    }
}
