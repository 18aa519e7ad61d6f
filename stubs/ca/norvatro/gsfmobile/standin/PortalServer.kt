/*
 * Stand-in for the GSF portal (portail.norvatro.ca, and portailgsf-dev.azurewebsites.net for "dev:"
 * users) that Settings/CloudConnectionAndDownload logs in to over HTTPS. That server is not
 * rebuilt: this one, made with the JDK's HttpsServer, answers its two calls on 127.0.0.1:443 for
 * one account:
 *   POST /api/Auth/login (form email, password) -> {"accessToken": ...}, or 401 for other credentials
 *   GET  /api/Auth/getPWD (Authorization: Bearer <token>) -> the cloud settings text, or 401
 * The settings text is given as it is (address, port, user, encoded password, folder, client name,
 * one a line); this stand-in encodes nothing.
 * Runs reach it without changing the code's host names: hostsFile() writes a JVM host-name mapping
 * for -Djdk.net.hosts.file, and the test certificate (portal-standin.p12 next to this file, store
 * password "standin", made with keytool for both host names) is trusted with
 * -Djavax.net.ssl.trustStore=<that file> -Djavax.net.ssl.trustStorePassword=standin.
 */
package ca.norvatro.gsfmobile.standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.util.UUID
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class PortalServer(
    val email: String,
    val password: String,
    private val pwdText: String,
    val address: String = "127.0.0.1",
    val port: Int = 443
) {
    companion object {
        const val HOST = "portail.norvatro.ca"
        const val DEV_HOST = "portailgsf-dev.azurewebsites.net"
        const val STORE_PASSWORD = "standin"

        /** The test certificate's key store, found from the project folder (a run's working folder). */
        val keyStoreFile: File
            get() = File("stubs/ca/norvatro/gsfmobile/standin/portal-standin.p12").absoluteFile

        /** Writes a hosts file mapping the portal's host names (and localhost) to the loopback address. */
        fun hostsFile(file: File): File {
            file.writeText("127.0.0.1 localhost $HOST $DEV_HOST\n")
            return file
        }
    }

    private var server: HttpsServer? = null
    private val token = UUID.randomUUID().toString()

    /** Requests received, as "METHOD path". */
    val requests: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())

    fun start(): PortalServer {
        val keyStore = KeyStore.getInstance("PKCS12")
        keyStoreFile.inputStream().use { keyStore.load(it, STORE_PASSWORD.toCharArray()) }
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            .apply { init(keyStore, STORE_PASSWORD.toCharArray()) }.keyManagers
        val ssl = SSLContext.getInstance("TLS").apply { init(keyManagers, null, null) }

        val https = HttpsServer.create(InetSocketAddress(address, port), 0)
        https.httpsConfigurator = HttpsConfigurator(ssl)
        https.createContext("/api/Auth/login") { exchange -> login(exchange) }
        https.createContext("/api/Auth/getPWD") { exchange -> getPwd(exchange) }
        https.start()
        server = https
        return this
    }

    private fun login(exchange: HttpExchange) {
        requests.add("${exchange.requestMethod} ${exchange.requestURI.path}")
        val form = exchange.requestBody.readBytes().toString(Charsets.UTF_8).split("&")
            .filter { it.contains("=") }
            .associate { URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        if (exchange.requestMethod == "POST" && form["email"] == email && form["password"] == password)
            answer(exchange, 200, "{\"accessToken\":\"$token\"}")
        else
            answer(exchange, 401, "")
    }

    private fun getPwd(exchange: HttpExchange) {
        requests.add("${exchange.requestMethod} ${exchange.requestURI.path}")
        if (exchange.requestHeaders.getFirst("Authorization") == "Bearer $token")
            answer(exchange, 200, pwdText)
        else
            answer(exchange, 401, "")
    }

    private fun answer(exchange: HttpExchange, code: Int, body: String) {
        val bytes = body.toByteArray(Charsets.UTF_8)
        exchange.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) exchange.responseBody.use { it.write(bytes) }
        exchange.close()
    }

    fun stop() {
        server?.stop(0)
        server = null
    }
}
