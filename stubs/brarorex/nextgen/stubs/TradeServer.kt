// Stand-in for the broker's trade server (WebSocket over TLS), for local runs and tests only: the
// real server can't be had here. It keeps its own accounts, prices, positions, orders and history
// and speaks the app's protocol (compact JSON, res_code/req_code, volumes lots × 10000, epoch
// seconds). Its certificate (stubs/trade-server.p12, for 127.0.0.1 and localhost) is the one the
// test JVM trusts (pom.xml: javax.net.ssl.trustStore).
package brarorex.nextgen.stubs

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.java_websocket.WebSocket
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.server.DefaultSSLWebSocketServerFactory
import org.java_websocket.server.WebSocketServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.time.Instant
import java.time.ZoneOffset
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToLong
import kotlin.math.sqrt
import kotlin.random.Random

class TradeServer(port: Int = 0) {

    class Account(
        val login: Long, var master: String, var investor: String, var balance: Double, val leverage: Int,
        val group: String, val name: String, val email: String = "", val phone: String = "",
        val credit: Double = 0.0, val registered: Long = now()
    )

    private class Spec(
        val name: String, val path: String, val desc: String, val digits: Int, val contractSize: Double,
        val price: Double, val spread: Double, val sigma: Double, val swapLong: Double, val swapShort: Double
    ) {
        /** Profit in a quote currency other than USD (USDJPY, USDCHF) is turned into USD at the price. */
        fun toUsd(price: Double) = if (name.startsWith("USD")) 1.0 / price else 1.0
        fun marginRate(price: Double) = if (name.startsWith("USD")) 1.0 else price
    }

    private class Bar(val time: Long, var open: Double, var high: Double, var low: Double, var close: Double)

    /** A symbol's price series: a random walk of the bid (quoted at the symbol's digits), hourly bars for the past year, then minute bars. */
    private class Series(val spec: Spec, start: Long, rnd: Random) {
        private var walk = spec.price
        val bid get() = round(walk, spec.digits)
        val ask get() = round(walk + spec.spread, spec.digits)
        val hours = ArrayList<Bar>()
        val minutes = ArrayList<Bar>()
        var dayHigh = bid; var dayLow = bid; var day = start / 86400; var tradedVolume = 0L

        init {
            val minuteStart = start - start % 3600 - 2 * 86400
            val minuteCloses = walkBack(bid, ((start - minuteStart) / 60).toInt(), spec.sigma * sqrt(200.0), rnd)
            val hourCloses = walkBack(minuteCloses.first(), 365 * 24, spec.sigma * sqrt(200.0 * 60), rnd)
            bars(hourCloses, minuteStart - hourCloses.size * 3600L, 3600, rnd, hours)
            bars(minuteCloses, minuteStart, 60, rnd, minutes)
        }

        private fun walkBack(end: Double, steps: Int, sigma: Double, rnd: Random): DoubleArray {
            val closes = DoubleArray(steps)
            var p = end
            for (i in steps - 1 downTo 0) { closes[i] = p; p /= exp(sigma * gauss(rnd)) }
            return closes
        }

        private fun bars(closes: DoubleArray, from: Long, step: Long, rnd: Random, into: MutableList<Bar>) {
            var open = closes.first() / exp(spec.sigma * gauss(rnd))
            closes.forEachIndexed { i, close ->
                val wick = abs(close - open) * rnd.nextDouble()
                into.add(Bar(from + i * step, open, max(open, close) + wick, min(open, close) - wick, close))
                open = close
            }
        }

        fun step(time: Long, rnd: Random) {
            walk *= exp(spec.sigma * gauss(rnd))
            if (time / 86400 != day) { day = time / 86400; dayHigh = bid; dayLow = bid; tradedVolume = 0 }
            dayHigh = max(dayHigh, bid); dayLow = min(dayLow, bid)
            val last = minutes.last()
            if (time - time % 60 > last.time) minutes.add(Bar(time - time % 60, last.close, max(last.close, bid), min(last.close, bid), bid))
            else { last.close = bid; last.high = max(last.high, bid); last.low = min(last.low, bid) }
        }
    }

    private class Position(
        val ticket: Long, val login: Long, val symbol: String, val buy: Boolean, var volume: Long,
        val openPrice: Double, val time: Long, var sl: Double, var tp: Double, val comment: String
    )

    private class Order(
        val ticket: Long, val login: Long, val symbol: String, var type: Int, val volume: Long,
        var price: Double, var stopPrice: Double, var sl: Double, var tp: Double, val time: Long,
        var expiry: Long?, var state: String = "PLACED"
    )

    private class ClosedPosition(val position: Position, val volume: Long, val ticket: Long, val closePrice: Double, val closeTime: Long, val profit: Double)

    private class Deal(
        val ticket: Long, val order: Long, val login: Long, val symbol: String, val type: Int, val direction: Int,
        val volume: Long, val price: Double, val time: Long, val profit: Double, val comment: String
    )

    private class Session(val login: Long, val investor: Boolean)

    private class TradeError(val status: Int, message: String) : Exception(message)

    private val gson = Gson()
    private val rnd = Random(System.nanoTime())
    private val lock = Any()
    private val started = now()
    private val specs = listOf(
        Spec("EURUSD", "Forex/EURUSD", "Euro vs US Dollar", 5, 100000.0, 1.0850, 0.00012, 0.00001, -6.5, 1.2),
        Spec("GBPUSD", "Forex/GBPUSD", "Great Britain Pound vs US Dollar", 5, 100000.0, 1.2700, 0.00015, 0.00001, -4.8, 0.9),
        Spec("USDJPY", "Forex/USDJPY", "US Dollar vs Japanese Yen", 3, 100000.0, 151.200, 0.015, 0.00001, 12.1, -25.3),
        Spec("USDCHF", "Forex/USDCHF", "US Dollar vs Swiss Franc", 5, 100000.0, 0.8800, 0.00015, 0.00001, 6.2, -14.0),
        Spec("AUDUSD", "Forex/AUDUSD", "Australian Dollar vs US Dollar", 5, 100000.0, 0.6600, 0.00012, 0.00001, -3.1, -1.5),
        Spec("XAUUSD", "Metals/XAUUSD", "Gold vs US Dollar", 2, 100.0, 2350.00, 0.30, 0.000015, -35.0, 12.0),
        Spec("BTCUSD", "Crypto/BTCUSD", "Bitcoin vs US Dollar", 2, 1.0, 65000.00, 25.0, 0.00006, -20.0, -20.0),
        Spec("US30", "Indices/US30", "Dow Jones Industrial Average", 1, 1.0, 39000.0, 2.0, 0.000015, -5.0, -2.0)
    )
    private val series = specs.associate { it.name to Series(it, started, rnd) }
    private val accounts = linkedMapOf(
        1001L to Account(1001, "demo123", "invest123", 10000.0, 100, "demo\\usd", "Demo Trader", "demo@example.com", "+10000000001", registered = started - 30 * 86400),
        1002L to Account(1002, "live456", "inv456", 5000.0, 200, "real\\usd", "Live Trader", "live@example.com", "+10000000002", registered = started - 30 * 86400)
    )
    private val positions = ArrayList<Position>()
    private val orders = ArrayList<Order>()
    private val historyOrders = ArrayList<Order>()
    private val closed = ArrayList<ClosedPosition>()
    private val deals = ArrayList<Deal>()
    private val sessions = ConcurrentHashMap<WebSocket, Session>()
    private var nextTicket = 100001L
    private var ticker: Thread? = null
    private val ready = CountDownLatch(1)

    init {
        accounts.values.forEach { deals.add(Deal(nextTicket++, 0, it.login, "", 2, 0, 0, 0.0, it.registered, it.balance, "Initial deposit")) }
    }

    private val server = object : WebSocketServer(InetSocketAddress("127.0.0.1", port)) {
        override fun onOpen(conn: WebSocket, handshake: ClientHandshake) {}
        override fun onClose(conn: WebSocket, code: Int, reason: String?, remote: Boolean) { sessions.remove(conn) }
        override fun onError(conn: WebSocket?, ex: Exception) { if (conn == null) ready.countDown() else ex.printStackTrace() }
        override fun onStart() { ready.countDown() }
        override fun onMessage(conn: WebSocket, message: String) {
            val request = try { JsonParser.parseString(message).asJsonObject } catch (e: Exception) { return }
            synchronized(lock) { handle(conn, request) }
        }
    }.apply {
        isReuseAddr = true
        val password = "stand-in".toCharArray()
        val keys = KeyStore.getInstance("PKCS12").apply { File("stubs/trade-server.p12").inputStream().use { load(it, password) } }
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, password) }.keyManagers
        setWebSocketFactory(DefaultSSLWebSocketServerFactory(SSLContext.getInstance("TLS").apply { init(keyManagers, null, null) }))
    }

    val port: Int get() = server.port

    fun start() {
        server.start()
        ready.await(10, TimeUnit.SECONDS)
        ticker = Thread({
            try { while (true) { Thread.sleep(300); synchronized(lock) { tick() } } } catch (e: InterruptedException) {}
        }, "trade-server-ticker").apply { isDaemon = true; start() }
    }

    fun stop() {
        ticker?.interrupt()
        server.stop(1000)
    }

    /** Opens a demo account (called by the portal) with new passwords and the deposit as a balance deal. */
    fun createDemoAccount(name: String, email: String, phone: String, leverage: Int, deposit: Double): Account = synchronized(lock) {
        val account = Account((accounts.keys.maxOrNull() ?: 1000) + 1, password(8), password(8), deposit, leverage, "demo\\usd", name, email, phone)
        accounts[account.login] = account
        deals.add(Deal(nextTicket++, 0, account.login, "", 2, 0, 0, 0.0, account.registered, deposit, "Initial deposit"))
        account
    }

    private fun password(length: Int) = (1..length).map { "abcdefghijkmnpqrstuvwxyz23456789"[rnd.nextInt(32)] }.joinToString("")

    // ---- requests -------------------------------------------------------------------------------

    private fun handle(conn: WebSocket, r: JsonObject) {
        val session = sessions[conn]
        when (r.int("req_code")) {
            1 -> login(conn, r)
            0 -> {}
            3 -> if (session != null) priceHistory(conn, r)
            4 -> if (session != null) trade(conn, session, r)
            5 -> if (session != null) history(conn, session, r)
            201 -> if (session != null) changePassword(conn, session, r)
        }
    }

    private fun login(conn: WebSocket, r: JsonObject) {
        val account = accounts[r.long("id")]
        val password = r.str("password")
        val investor = account != null && password == account.investor
        if (account == null || (password != account.master && !investor)) {
            send(conn, "res_code" to 1, "err_msg" to "Invalid account or password")
            return
        }
        sessions[conn] = Session(account.login, investor)
        val (equity, margin) = equityAndMargin(account)
        send(conn, "res_code" to 1, "state" to 1, "login" to account.login, "name" to account.name, "group" to account.group,
            "balance" to money(account.balance), "credit" to account.credit, "equity" to money(equity), "margin" to money(margin),
            "freeMargin" to money(equity - margin), "leverage" to account.leverage, "country" to "", "email" to account.email,
            "phone" to account.phone, "registrationTime" to account.registered, "rights" to if (investor) 0 else 1,
            "timezone" to "+00:00", "is_investor_password" to investor, "hashcode" to password(16))
        send(conn, "res_code" to 8, "array" to specs.map { s ->
            mapOf("symbol" to s.name, "path" to s.path, "desc" to s.desc, "digits" to s.digits, "contract_size" to s.contractSize,
                "min_vol" to 100, "max_vol" to 1000000, "step_vol" to 100,
                "swap" to mapOf("type" to 0, "days" to 3, "long" to s.swapLong, "short" to s.swapShort, "multi" to listOf(0.0, 1.0, 1.0, 3.0, 1.0, 1.0, 0.0)))
        })
        sendAccount(conn, account)
        series.values.forEach { send(conn, quote(it)) }
    }

    private fun priceHistory(conn: WebSocket, r: JsonObject) {
        val s = series[r.str("symbol")] ?: return
        val interval = r.int("interval") ?: 60
        val to = r.long("to")?.takeIf { it > 0 } ?: now()
        val from = r.long("from") ?: (to - 300L * interval * 60)
        val source = if (interval < 60) s.minutes else s.hours + s.minutes.groupBy { it.time - it.time % 3600 }.map { (t, m) ->
            Bar(t, m.first().open, m.maxOf { it.high }, m.minOf { it.low }, m.last().close)
        }
        val candles = source.groupBy { bucket(it.time, interval) }.filterKeys { it in bucket(from, interval)..to }.map { (t, b) ->
            mapOf("x" to t, "open" to round(b.first().open, s.spec.digits), "high" to round(b.maxOf { it.high }, s.spec.digits),
                "low" to round(b.minOf { it.low }, s.spec.digits), "close" to round(b.last().close, s.spec.digits))
        }
        send(conn, "res_code" to 3, "symbol" to s.spec.name, "interval" to interval, "from" to from, "to" to to, "array" to candles)
    }

    private fun bucket(time: Long, interval: Int): Long = if (interval == 40001) {
        Instant.ofEpochSecond(time).atZone(ZoneOffset.UTC).toLocalDate().withDayOfMonth(1).atStartOfDay(ZoneOffset.UTC).toEpochSecond()
    } else time - time % (interval * 60L)

    private fun trade(conn: WebSocket, session: Session, r: JsonObject) {
        val account = accounts.getValue(session.login)
        val (status, message, ticket) = try {
            if (session.investor) throw TradeError(10017, "Trading is disabled for investor access")
            when (r.int("type")) {
                0 -> newOrder(account, r)
                1 -> modifyOrder(account, r)
                2 -> modifyPosition(account, r)
                3 -> deleteOrder(account, r)
                4 -> closePosition(account, r)
                5 -> Triple(10009, "Refreshed", 0L)
                9 -> closeBatch(account, r.int("sub_type") ?: 0)
                10 -> closeBy(account, r)
                else -> throw TradeError(10013, "Invalid request")
            }
        } catch (e: TradeError) {
            Triple(e.status, e.message ?: "", 0L)
        }
        send(conn, "res_code" to 7, "status" to status, "msg" to message, "res_ord" to ticket)
        pushAccount(account)
    }

    private fun newOrder(account: Account, r: JsonObject): Triple<Int, String, Long> {
        val s = series[r.str("symbol")] ?: throw TradeError(10013, "Unknown symbol")
        val type = r.int("order_type") ?: 0
        val volume = checkVolume(r.long("volume"))
        val price = r.double("price"); val stopPrice = r.double("s_price")
        val sl = r.double("sl"); val tp = r.double("tp")
        if (type in 0..1) {
            val buy = type == 0
            checkStops(buy, if (buy) s.bid else s.ask, sl, tp)
            val p = open(account, s, buy, volume, sl, tp, "")
            return Triple(10009, "Position #${p.ticket} opened at ${fmt(p.openPrice, s.spec.digits)}", p.ticket)
        }
        if (type !in 2..7) throw TradeError(10013, "Invalid order type")
        val buy = type % 2 == 0
        val trigger = if (type >= 6) stopPrice else price
        val valid = when (type) {
            2 -> price < s.ask; 3 -> price > s.bid; 4 -> price > s.ask; 5 -> price < s.bid
            6 -> stopPrice > s.ask && price < stopPrice; else -> stopPrice < s.bid && price > stopPrice
        }
        if (price <= 0 || !valid) throw TradeError(10015, "Invalid price")
        checkStops(buy, price, sl, tp)
        val order = Order(nextTicket++, account.login, s.spec.name, type, volume, price, stopPrice, sl, tp, now(), expiry(r))
        orders.add(order)
        return Triple(10009, "Order #${order.ticket} placed at ${fmt(trigger, s.spec.digits)}", order.ticket)
    }

    private fun modifyOrder(account: Account, r: JsonObject): Triple<Int, String, Long> {
        val order = orders.find { it.ticket == r.long("order_id") && it.login == account.login } ?: throw TradeError(10013, "Unknown ticket")
        val price = r.double("price").takeIf { it > 0 } ?: order.price
        checkStops(order.type % 2 == 0, price, r.double("sl"), r.double("tp"))
        order.price = price
        order.stopPrice = r.double("s_price").takeIf { it > 0 } ?: order.stopPrice
        order.sl = r.double("sl"); order.tp = r.double("tp")
        if (r.has("t_time")) order.expiry = expiry(r)
        return Triple(10009, "Order #${order.ticket} modified", order.ticket)
    }

    private fun modifyPosition(account: Account, r: JsonObject): Triple<Int, String, Long> {
        val p = positions.find { it.ticket == r.long("order_id") && it.login == account.login } ?: throw TradeError(10013, "Unknown ticket")
        val s = series.getValue(p.symbol)
        checkStops(p.buy, if (p.buy) s.bid else s.ask, r.double("sl"), r.double("tp"))
        p.sl = r.double("sl"); p.tp = r.double("tp")
        return Triple(10009, "Position #${p.ticket} modified", p.ticket)
    }

    private fun deleteOrder(account: Account, r: JsonObject): Triple<Int, String, Long> {
        val order = orders.find { it.ticket == r.long("order_id") && it.login == account.login } ?: throw TradeError(10013, "Unknown ticket")
        finish(order, "CANCELED")
        return Triple(10009, "Order #${order.ticket} deleted", order.ticket)
    }

    private fun closePosition(account: Account, r: JsonObject): Triple<Int, String, Long> {
        val p = positions.find { it.ticket == r.long("order_id") && it.login == account.login } ?: throw TradeError(10013, "Unknown ticket")
        val volume = r.long("volume")?.takeIf { it > 0 } ?: p.volume
        if (volume > p.volume || volume % 100 != 0L) throw TradeError(10014, "Invalid volume")
        val s = series.getValue(p.symbol)
        val profit = close(account, p, volume, if (p.buy) s.bid else s.ask)
        return Triple(10009, "Position #${p.ticket} closed, profit ${fmt(profit, 2)}", p.ticket)
    }

    private fun closeBatch(account: Account, subType: Int): Triple<Int, String, Long> {
        val chosen = positions.filter { it.login == account.login }.filter {
            val profit = floating(it)
            subType == 0 || (subType == 1 && profit > 0) || (subType == 2 && profit < 0)
        }
        chosen.forEach { val s = series.getValue(it.symbol); close(account, it, it.volume, if (it.buy) s.bid else s.ask) }
        return Triple(10009, "${chosen.size} positions closed", 0L)
    }

    private fun closeBy(account: Account, r: JsonObject): Triple<Int, String, Long> {
        val mine = positions.filter { it.login == account.login }
        val p = mine.find { it.ticket == r.long("position_id") } ?: throw TradeError(10013, "Unknown ticket")
        val by = mine.find { it.ticket == r.long("position_by_id") } ?: throw TradeError(10013, "Unknown ticket")
        if (p.symbol != by.symbol || p.buy == by.buy) throw TradeError(10013, "Positions are not opposite")
        val volume = min(p.volume, by.volume)
        // Each side closes at the other's open price: together they book the spread between them.
        close(account, p, volume, by.openPrice)
        close(account, by, volume, by.openPrice)
        return Triple(10009, "Position #${p.ticket} closed by #${by.ticket}", p.ticket)
    }

    private fun history(conn: WebSocket, session: Session, r: JsonObject) {
        val from = r.long("from") ?: 0L
        val to = r.long("to")?.takeIf { it > 0 } ?: Long.MAX_VALUE
        val login = session.login
        send(conn, "res_code" to 5,
            "positions" to closed.filter { it.position.login == login && it.closeTime in from..to }.map { c ->
                positionJson(c.position, c.ticket, c.volume, c.closePrice, c.closeTime, c.profit)
            },
            "orders" to historyOrders.filter { it.login == login && it.time in from..to }.map { orderJson(it) },
            "deals" to deals.filter { it.login == login && it.time in from..to }.map { d ->
                val digits = series[d.symbol]?.spec?.digits ?: 2
                mapOf("ticket" to d.ticket, "order" to d.order, "symbol" to d.symbol, "volume" to d.volume / 10000.0,
                    "price" to round(d.price, digits), "time" to d.time, "type" to d.type, "profit" to money(d.profit), "swap" to 0.0,
                    "commission" to 0.0, "fee" to 0.0, "dealer" to 0, "digits" to digits, "direction" to d.direction,
                    "login" to d.login, "price_sl" to 0.0, "price_tp" to 0.0, "comment" to d.comment, "reason" to "client")
            })
    }

    private fun changePassword(conn: WebSocket, session: Session, r: JsonObject) {
        val account = accounts.getValue(session.login)
        val master = r.str("new_master_password"); val investor = r.str("new_investor_password")
        val current = r.str("current_password")
        val error = when {
            session.investor -> "Password change is not allowed with investor access"
            master == null && investor == null -> "No new password given"
            current != (if (master != null) account.master else account.investor) -> "Current password is wrong"
            (master ?: investor)!!.length < 5 -> "New password is too short"
            else -> null
        }
        if (error != null) { send(conn, "res_code" to 201, "msg" to error); return }
        if (master != null) account.master = master else account.investor = investor!!
        send(conn, "res_code" to 610, "msg" to (if (master != null) "Master" else "Investor") + " password changed")
    }

    // ---- trading --------------------------------------------------------------------------------

    private fun checkVolume(volume: Long?): Long {
        if (volume == null || volume < 100 || volume > 1000000 || volume % 100 != 0L) throw TradeError(10014, "Invalid volume")
        return volume
    }

    private fun checkStops(buy: Boolean, price: Double, sl: Double, tp: Double) {
        val wrong = if (buy) (sl > 0 && sl >= price) || (tp > 0 && tp <= price) else (sl > 0 && sl <= price) || (tp > 0 && tp >= price)
        if (wrong) throw TradeError(10016, "Invalid stops")
    }

    /** t_time set: exp_mins from now (a negative count is already past), 0 the end of today (UTC). */
    private fun expiry(r: JsonObject): Long? {
        if (r.int("t_time") == null) return null
        val minutes = r.int("exp_mins") ?: 0
        return if (minutes != 0) now() + minutes * 60L else (now() / 86400 + 1) * 86400
    }

    private fun open(account: Account, s: Series, buy: Boolean, volume: Long, sl: Double, tp: Double, comment: String, order: Long = 0): Position {
        val price = if (buy) s.ask else s.bid
        val (equity, margin) = equityAndMargin(account)
        if (equity - margin < marginOf(s, volume, price, account)) throw TradeError(10019, "Not enough money")
        val p = Position(nextTicket++, account.login, s.spec.name, buy, volume, price, now(), sl, tp, comment)
        positions.add(p)
        if (order == 0L) historyOrders.add(Order(p.ticket, account.login, s.spec.name, if (buy) 0 else 1, volume, price, 0.0, sl, tp, p.time, null, "FILLED"))
        deals.add(Deal(nextTicket++, if (order == 0L) p.ticket else order, account.login, s.spec.name, if (buy) 0 else 1, 0, volume, price, p.time, 0.0, comment))
        s.tradedVolume += volume
        return p
    }

    /** Closes volume of the position at price, books the profit to the balance and returns it. */
    private fun close(account: Account, p: Position, volume: Long, price: Double): Double {
        val s = series.getValue(p.symbol)
        val profit = money(profitOf(p, volume, price))
        account.balance += profit
        val time = now()
        p.volume -= volume
        if (p.volume == 0L) positions.remove(p)
        closed.add(ClosedPosition(p, volume, if (p.volume == 0L) p.ticket else nextTicket++, price, time, profit))
        deals.add(Deal(nextTicket++, p.ticket, account.login, p.symbol, if (p.buy) 1 else 0, 1, volume, price, time, profit, p.comment))
        s.tradedVolume += volume
        return profit
    }

    private fun finish(order: Order, state: String) {
        orders.remove(order)
        order.state = state
        historyOrders.add(order)
    }

    private fun tick() {
        val time = now()
        val changed = HashSet<Long>()
        for (s in series.values) {
            if (rnd.nextInt(3) == 0) continue
            s.step(time, rnd)
            val quote = quote(s)
            sessions.keys.forEach { send(it, quote) }
            for (o in orders.filter { it.symbol == s.spec.name }) {
                val fill = when (o.type) {
                    2 -> s.ask <= o.price; 3 -> s.bid >= o.price; 4 -> s.ask >= o.price; 5 -> s.bid <= o.price
                    6 -> s.ask >= o.stopPrice; else -> s.bid <= o.stopPrice
                }
                when {
                    o.expiry != null && time >= o.expiry!! -> finish(o, "EXPIRED")
                    !fill -> continue
                    o.type >= 6 -> o.type -= 4 // a stop-limit becomes a limit order at its price
                    else -> try {
                        open(accounts.getValue(o.login), s, o.type % 2 == 0, o.volume, o.sl, o.tp, "", o.ticket)
                        finish(o, "FILLED")
                    } catch (e: TradeError) { finish(o, "REJECTED") }
                }
                changed.add(o.login)
            }
            for (p in positions.filter { it.symbol == s.spec.name }) {
                val price = if (p.buy) s.bid else s.ask
                val hit = if (p.buy) (p.sl > 0 && price <= p.sl) || (p.tp > 0 && price >= p.tp)
                else (p.sl > 0 && price >= p.sl) || (p.tp > 0 && price <= p.tp)
                if (hit) { close(accounts.getValue(p.login), p, p.volume, price); changed.add(p.login) }
            }
        }
        changed.forEach { pushAccount(accounts.getValue(it)) }
    }

    // ---- figures and messages -------------------------------------------------------------------

    private fun profitOf(p: Position, volume: Long, price: Double): Double {
        val spec = series.getValue(p.symbol).spec
        val move = if (p.buy) price - p.openPrice else p.openPrice - price
        return move * volume / 10000.0 * spec.contractSize * spec.toUsd(price)
    }

    private fun floating(p: Position): Double {
        val s = series.getValue(p.symbol)
        return profitOf(p, p.volume, if (p.buy) s.bid else s.ask)
    }

    private fun marginOf(s: Series, volume: Long, price: Double, account: Account) =
        volume / 10000.0 * s.spec.contractSize * s.spec.marginRate(price) / account.leverage

    private fun equityAndMargin(account: Account): Pair<Double, Double> {
        val mine = positions.filter { it.login == account.login }
        val equity = account.balance + account.credit + mine.sumOf { floating(it) }
        return equity to mine.sumOf { marginOf(series.getValue(it.symbol), it.volume, it.openPrice, account) }
    }

    private fun pushAccount(account: Account) {
        sessions.filterValues { it.login == account.login }.keys.forEach { sendAccount(it, account) }
    }

    private fun sendAccount(conn: WebSocket, account: Account) {
        val (equity, margin) = equityAndMargin(account)
        send(conn, "res_code" to 4, "balance" to money(account.balance), "credit" to account.credit, "equity" to money(equity),
            "margin" to money(margin), "freeMargin" to money(equity - margin),
            "array" to positions.filter { it.login == account.login }.map { p ->
                val s = series.getValue(p.symbol)
                positionJson(p, p.ticket, p.volume, if (p.buy) s.bid else s.ask, 0L, floating(p))
            })
        send(conn, "res_code" to 6, "array" to orders.filter { it.login == account.login }.map { orderJson(it) })
    }

    private fun positionJson(p: Position, ticket: Long, volume: Long, price: Double, closeTime: Long, profit: Double): Map<String, Any> {
        val s = series.getValue(p.symbol)
        val digits = s.spec.digits
        return mapOf("ticket" to ticket, "symbol" to p.symbol, "type" to if (p.buy) "buy" else "sell", "volume" to volume,
            "price" to round(p.openPrice, digits), "c_price" to round(price, digits), "price_c" to if (closeTime > 0) round(price, digits) else 0.0,
            "price_o" to round(p.openPrice, digits), "time" to p.time, "time_c" to closeTime, "profit" to money(profit), "swap" to 0.0,
            "sl" to p.sl, "tp" to p.tp, "comment" to p.comment, "csize" to s.spec.contractSize, "r_profit" to s.spec.toUsd(price),
            "r_margin" to s.spec.marginRate(p.openPrice), "digits" to digits, "login" to p.login, "reason" to "client",
            "state" to if (closeTime > 0) 1 else 0, "commission" to 0.0)
    }

    private fun orderJson(o: Order): Map<String, Any?> {
        val digits = series.getValue(o.symbol).spec.digits
        return mapOf("ticket" to o.ticket, "symbol" to o.symbol, "type" to o.type, "volume" to o.volume, "price" to round(o.price, digits),
            "s_price" to round(o.stopPrice, digits), "time" to o.time, "sl" to o.sl, "tp" to o.tp, "digits" to digits, "login" to o.login,
            "comment" to "", "reason" to "client", "state" to o.state, "expiration" to o.expiry)
    }

    private fun quote(s: Series): Map<String, Any> {
        val d = s.spec.digits
        val time = now()
        return linkedMapOf("res_code" to 2, "symbol" to s.spec.name, "bid" to round(s.bid, d), "ask" to round(s.ask, d), "digits" to d,
            "timestamp" to time, "server_time" to time, "high" to round(s.dayHigh, d), "low" to round(s.dayLow, d),
            "bid_high" to round(s.dayHigh, d), "bid_low" to round(s.dayLow, d), "ask_high" to round(s.dayHigh + s.spec.spread, d),
            "ask_low" to round(s.dayLow + s.spec.spread, d), "volume" to s.tradedVolume, "min_vol" to 100, "max_vol" to 1000000, "step_vol" to 100)
    }

    private fun send(conn: WebSocket, vararg fields: Pair<String, Any?>) = send(conn, linkedMapOf(*fields))

    private fun send(conn: WebSocket, message: Map<String, Any?>) {
        try { if (conn.isOpen) conn.send(gson.toJson(message)) } catch (e: Exception) {}
    }

    private fun JsonObject.str(key: String): String? = get(key)?.takeIf { it.isJsonPrimitive }?.asString
    private fun JsonObject.long(key: String): Long? = get(key)?.takeIf { it.isJsonPrimitive }?.asLong
    private fun JsonObject.int(key: String): Int? = get(key)?.takeIf { it.isJsonPrimitive }?.asInt
    private fun JsonObject.double(key: String): Double = get(key)?.takeIf { it.isJsonPrimitive }?.asDouble ?: 0.0

    companion object {
        fun now() = System.currentTimeMillis() / 1000
        private fun gauss(rnd: Random) = sqrt(-2 * kotlin.math.ln(1 - rnd.nextDouble())) * kotlin.math.cos(2 * Math.PI * rnd.nextDouble())
        private fun round(value: Double, digits: Int) = (value * 10.0.pow(digits)).roundToLong() / 10.0.pow(digits)
        private fun money(value: Double) = round(value, 2)
        private fun fmt(value: Double, digits: Int) = "%.${digits}f".format(value)
    }
}
