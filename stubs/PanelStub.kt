/*
 * Stand-in for a city's web panel, a server this machine can't have.
 *
 * An https server on loopback, on the port of the setting `panel.port` (0, the default, takes a
 * free one), with a self-signed certificate that keytool makes at start. POST /login issues a
 * `Token` cookie; POST /location/save answers 401 for an unknown token, else stores the fix
 * (latLng, capturedAt, pageAlive) and answers 200; GET /fixes lists what it stored.
 */
package ir.cynovia.spike.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManagerFactory

/**
 * Construction does all of the setup: the key store is built before the server field, and init
 * hands its key to TLS, registers the three handlers and starts listening, so an instance serves
 * requests as soon as it exists and close stops it without delay. A save is accepted only with a
 * token that an earlier login on the same instance added to the concurrent token set. Stored fixes
 * can be read directly through fixes or over /fixes.
 */
class PanelStub : AutoCloseable {

    data class Fix(val latLng: String, val capturedAt: Long, val pageAlive: Boolean)

    val fixes: MutableList<Fix> = CopyOnWriteArrayList()
    private val tokens = ConcurrentHashMap.newKeySet<String>()
    private val keyStore = makeKeyStore()
    private val server = HttpsServer.create(
        InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.getInteger("panel.port", 0)),
        0,
    )

    // The panel's host as the app keeps it, with its port.
    val host: String get() = "127.0.0.1:${server.address.port}"

    init {
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        keys.init(keyStore, PASSWORD.toCharArray())
        server.httpsConfigurator = HttpsConfigurator(
            SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) },
        )
        server.createContext("/login", ::login)
        server.createContext(SAVE_PATH, ::save)
        server.createContext("/fixes", ::list)
        server.start()
    }

    // A client that trusts this panel's certificate, as a device with it installed does.
    fun trustingSocketFactory(): SSLSocketFactory {
        val trusted = KeyStore.getInstance("PKCS12").apply {
            load(null, null)
            setCertificateEntry(ALIAS, keyStore.getCertificate(ALIAS))
        }
        val trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        trust.init(trusted)
        return SSLContext.getInstance("TLS").apply { init(null, trust.trustManagers, null) }.socketFactory
    }

    override fun close() = server.stop(0)

    private fun login(exchange: HttpExchange) {
        val user = form(exchange)["user"]
        if (exchange.requestMethod != "POST" || user.isNullOrBlank()) return reply(exchange, 400, "user needed")
        val token = UUID.randomUUID().toString()
        tokens.add(token)
        exchange.responseHeaders.add("Set-Cookie", "Token=$token; Path=/; Secure; HttpOnly")
        reply(exchange, 200, "welcome $user")
    }

    private fun save(exchange: HttpExchange) {
        val token = exchange.requestHeaders.getFirst("Cookie").orEmpty().split(';')
            .map { it.trim() }.firstOrNull { it.startsWith("Token=") }?.removePrefix("Token=")
        if (token == null || token !in tokens) return reply(exchange, 401, "unknown token")
        val form = form(exchange)
        val latLng = form["latLng"]
        val capturedAt = form["capturedAt"]?.toLongOrNull()
        if (exchange.requestMethod != "POST" || latLng.isNullOrBlank() || capturedAt == null) {
            return reply(exchange, 400, "latLng and capturedAt needed")
        }
        fixes.add(Fix(latLng, capturedAt, form["pageAlive"] == "1"))
        reply(exchange, 200, "saved")
    }

    private fun list(exchange: HttpExchange) = reply(
        exchange,
        200,
        fixes.joinToString("") { "${it.capturedAt}\t${it.latLng}\tpageAlive=${if (it.pageAlive) 1 else 0}\n" },
    )

    private fun form(exchange: HttpExchange): Map<String, String> =
        exchange.requestBody.readBytes().toString(Charsets.UTF_8).split('&').filter { '=' in it }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }

    private fun reply(exchange: HttpExchange, code: Int, body: String) {
        val bytes = body.toByteArray(Charsets.UTF_8)
        exchange.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) exchange.responseBody.use { it.write(bytes) }
        exchange.close()
    }

    companion object {
        const val SAVE_PATH = "/location/save"
        private const val ALIAS = "panel"
        private const val PASSWORD = "panel-stub"

        private fun makeKeyStore(): KeyStore {
            val file = File.createTempFile("panel", ".p12").apply { delete(); deleteOnExit() }
            val keytool = ProcessBuilder(
                File(System.getProperty("java.home"), "bin/keytool").path,
                "-genkeypair", "-alias", ALIAS, "-keyalg", "EC", "-groupname", "secp256r1",
                "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-validity", "2",
                "-storetype", "PKCS12", "-keystore", file.path, "-storepass", PASSWORD,
            ).redirectErrorStream(true).start()
            val output = keytool.inputStream.readBytes().toString(Charsets.UTF_8)
            check(keytool.waitFor() == 0) { "keytool failed: $output" }
            return KeyStore.getInstance("PKCS12").apply { file.inputStream().use { load(it, PASSWORD.toCharArray()) } }
        }
    }
}
