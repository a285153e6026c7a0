// Stand-in for the broker's portal (HTTP), for local runs and tests only: the real portal can't be
// had here. It lists the brokers and their servers (pointing at the stand-in trade server), serves
// a placeholder logo per broker and opens demo accounts in the trade server.
package brarorex.nextgen.stubs

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import javax.imageio.ImageIO

class BrokerPortal(private val trade: TradeServer, port: Int = 0) {

    private val gson = Gson()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)

    val port: Int get() = server.address.port
    val hostPort: String get() = "127.0.0.1:$port"

    init {
        server.createContext("/brokers") { exchange -> reply(exchange, 200, "application/json", gson.toJson(brokers()).toByteArray()) }
        server.createContext("/icon/") { exchange ->
            val id = exchange.requestURI.path.removePrefix("/icon/").removeSuffix(".png").toLongOrNull()
            if (id == null || brokers().none { it["id"] == id }) reply(exchange, 404, "text/plain", "No such broker".toByteArray())
            else reply(exchange, 200, "image/png", logo(id))
        }
        server.createContext("/accounts/demo") { exchange ->
            if (exchange.requestMethod != "POST") reply(exchange, 405, "text/plain", "POST only".toByteArray())
            else createDemoAccount(exchange)
        }
    }

    fun start() = server.start()

    fun stop() = server.stop(0)

    private fun brokers(): List<Map<String, Any?>> {
        val dinami = linkedMapOf<String, Any?>("id" to 1L, "name" to "Dinami Markets", "isSuspend" to false, "type" to "main",
            "website" to "dinami.example", "companyName" to "Dinami Markets Ltd.", "companyAddress" to "1 Harbour Street, Limassol",
            "registrationCountry" to "Cyprus", "contactEmail" to "support@dinami.example", "complaintEmail" to "complaints@dinami.example",
            "parentId" to null,
            "servers" to listOf(server(10, "Dinami-Demo", 1, false), server(11, "Dinami-Live", 1, true)))
        val other = linkedMapOf<String, Any?>("id" to 2L, "name" to "Other Markets", "isSuspend" to false, "type" to "slave",
            "website" to "other.example", "companyName" to "Other Markets LLC", "companyAddress" to "5 Market Square, Valletta",
            "registrationCountry" to "Malta", "contactEmail" to "help@other.example", "complaintEmail" to "complaints@other.example",
            "parentId" to 1L)
        dinami["slaves"] = listOf(HashMap(other))
        other["servers"] = listOf(server(20, "Other-Demo", 2, false))
        other["parent"] = HashMap(dinami).apply { remove("servers"); remove("slaves") }
        return listOf(dinami, other)
    }

    private fun server(id: Long, name: String, brokerId: Long, suspended: Boolean) =
        mapOf("id" to id, "name" to name, "brokerId" to brokerId, "ipaddr" to "127.0.0.1:${trade.port}", "isSuspend" to suspended)

    /** A plain square in the broker's colour. */
    private fun logo(id: Long): ByteArray {
        System.setProperty("java.awt.headless", "true")
        val image = BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB)
        val graphics = image.createGraphics()
        graphics.color = if (id == 1L) Color(0x1E, 0x88, 0xE5) else Color(0x43, 0xA0, 0x47)
        graphics.fillRect(0, 0, 64, 64)
        graphics.dispose()
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }

    private fun createDemoAccount(exchange: HttpExchange) {
        val body = try {
            JsonParser.parseString(exchange.requestBody.readBytes().decodeToString()).asJsonObject
        } catch (e: Exception) {
            JsonObject()
        }
        fun text(key: String) = body.get(key)?.takeIf { it.isJsonPrimitive }?.asString?.trim() ?: ""
        val email = text("email"); val first = text("firstName"); val last = text("lastName"); val phone = text("phone")
        val leverage = text("leverage").toIntOrNull() ?: 0
        val deposit = text("deposit").toDoubleOrNull() ?: 0.0
        val servers = brokers().flatMap { @Suppress("UNCHECKED_CAST") (it["servers"] as List<Map<String, Any>>) }
            .filter { it["isSuspend"] == false }
        val error = when {
            !Regex("""[^@\s]+@[^@\s]+\.[^@\s]+""").matches(email) -> "Invalid email"
            first.length < 2 || last.length < 2 -> "First and last name need at least 2 letters"
            !Regex("""\+?[\d -]{7,20}""").matches(phone) -> "Invalid phone number"
            leverage !in 1..1000 -> "Invalid leverage"
            deposit <= 0 || deposit > 1_000_000 -> "Invalid deposit"
            servers.none { text("server") == it["name"] || text("server") == (it["ipaddr"] as String).substringBefore(":") } -> "Unknown server"
            else -> null
        }
        if (error != null) {
            reply(exchange, 400, "text/plain", error.toByteArray())
            return
        }
        val account = trade.createDemoAccount("$first $last", email, phone, leverage, deposit)
        reply(exchange, 200, "application/json", gson.toJson(mapOf("login" to account.login, "name" to account.name,
            "email" to account.email, "phone" to account.phone, "master_password" to account.master,
            "investor_password" to account.investor)).toByteArray())
    }

    private fun reply(exchange: HttpExchange, status: Int, type: String, body: ByteArray) {
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(status, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }
}
