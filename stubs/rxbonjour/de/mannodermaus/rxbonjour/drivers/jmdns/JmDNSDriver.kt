// Stand-in for RxBonjour's JmDNS driver (no registry here serves RxBonjour): hands the browsing on
// to org.jmdns:jmdns and reports resolved and removed services.
package de.mannodermaus.rxbonjour.drivers.jmdns

import de.mannodermaus.rxbonjour.BonjourEvent
import de.mannodermaus.rxbonjour.BonjourService
import de.mannodermaus.rxbonjour.Driver
import io.reactivex.Observable
import java.net.InetAddress
import javax.jmdns.JmDNS
import javax.jmdns.ServiceEvent
import javax.jmdns.ServiceListener

class JmDNSDriver private constructor() : Driver {
    override fun discover(address: InetAddress, type: String): Observable<BonjourEvent> = Observable.create { emitter ->
        val jmdns = JmDNS.create(address)
        val listener = object : ServiceListener {
            override fun serviceAdded(event: ServiceEvent) {
                jmdns.requestServiceInfo(event.type, event.name)
            }

            override fun serviceResolved(event: ServiceEvent) {
                emitter.onNext(BonjourEvent.Added(service(event)))
            }

            override fun serviceRemoved(event: ServiceEvent) {
                emitter.onNext(BonjourEvent.Removed(service(event)))
            }
        }
        val fullType = "$type.local."
        jmdns.addServiceListener(fullType, listener)
        emitter.setCancellable {
            jmdns.removeServiceListener(fullType, listener)
            jmdns.close()
        }
    }

    private fun service(event: ServiceEvent) =
        BonjourService(event.name, event.type, event.info?.inetAddresses?.firstOrNull(), event.info?.port ?: 0)

    companion object {
        fun create() = JmDNSDriver()
    }
}
