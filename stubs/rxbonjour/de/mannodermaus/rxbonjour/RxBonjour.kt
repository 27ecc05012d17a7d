// Stand-in for RxBonjour (no registry here serves it): a small working replacement with only the
// members this app calls. A Platform gives the local address to browse from, a Driver browses.
package de.mannodermaus.rxbonjour

import io.reactivex.Observable
import java.net.InetAddress

interface Platform {
    fun start()
    fun hostAddress(): InetAddress
    fun stop()
}

interface Driver {
    fun discover(address: InetAddress, type: String): Observable<BonjourEvent>
}

data class BonjourService(val name: String, val type: String, val host: InetAddress?, val port: Int)

sealed class BonjourEvent(val service: BonjourService) {
    class Added(service: BonjourService) : BonjourEvent(service)
    class Removed(service: BonjourService) : BonjourEvent(service)
}

class RxBonjour private constructor(private val platform: Platform, private val driver: Driver) {
    /** Browses for services of type (such as "_http._tcp") until the subscription is disposed. */
    fun newDiscovery(type: String): Observable<BonjourEvent> = Observable.defer {
        platform.start()
        driver.discover(platform.hostAddress(), type)
    }.doFinally { platform.stop() }

    class Builder {
        private var platform: Platform? = null
        private var driver: Driver? = null

        fun platform(platform: Platform) = apply { this.platform = platform }
        fun driver(driver: Driver) = apply { this.driver = driver }
        fun create() = RxBonjour(platform!!, driver!!)
    }
}
