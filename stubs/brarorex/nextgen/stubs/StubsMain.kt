// Starts the stand-ins for the broker's servers (portal and trade server) on this machine, for
// local runs of the app. Ports: arguments [portalPort] [tradePort], else the system properties
// stubs.portal.port and stubs.trade.port, else 9000 and 8080.
package brarorex.nextgen.stubs

fun main(args: Array<String>) {
    val trade = TradeServer((args.getOrNull(1) ?: System.getProperty("stubs.trade.port"))?.toInt() ?: 8080)
    trade.start()
    val portal = BrokerPortal(trade, (args.getOrNull(0) ?: System.getProperty("stubs.portal.port"))?.toInt() ?: 9000)
    portal.start()
    println("Stand-in trade server: wss://127.0.0.1:${trade.port}/")
    println("Stand-in portal:       http://${portal.hostPort}/brokers  (run the app with -Dbrarorex.portal=${portal.hostPort})")
    println("Accounts: 1001 / demo123 (investor invest123), 1002 / live456 (investor inv456). Ctrl-C stops.")
    Thread.currentThread().join()
}
