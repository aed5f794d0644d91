/*
 * Stand-in for the WeSing web site, which runs and tests here cannot reach: an HTTPS server on this machine, named
 * wesingapp.com through the JVM's hosts file (src/test/hosts). /play?s=ID answers the song page of the record
 * data/ID.json, whose <script> sets window.__DATA__ to that record; an unknown id gets an ordinary page without it.
 * /media/NAME serves the file data/media/NAME with its Content-Length. A record names its media by path; the page
 * links them on this server. The certificate is the key store that the build makes and the test JVM trusts
 * (javax.net.ssl.trustStore). Settings: wesing.site.data (the data folder), wesing.site.port (0: any free port).
 */
package site

import com.google.gson.Gson
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.FileInputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

object WeSingSite {
    private val data = File(System.getProperty("wesing.site.data"))
    private var server: HttpsServer? = null
    private val mediaKeys = listOf("avatar", "cover", "playurl", "playurl_video")

    val port: Int get() = server!!.address.port

    fun songLink(id: String) = "https://wesingapp.com:$port/play?s=$id"

    fun mediaLink(path: String) = "https://wesingapp.com:$port/$path"

    /** Starts the server once; later calls return the running one. */
    @Synchronized
    fun start(): WeSingSite {
        if (server != null) return this
        val password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray()
        val keyStore = KeyStore.getInstance("PKCS12")
        FileInputStream(System.getProperty("javax.net.ssl.trustStore")).use { keyStore.load(it, password) }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        keys.init(keyStore, password)
        val tls = SSLContext.getInstance("TLS")
        tls.init(keys.keyManagers, null, null)
        val port = System.getProperty("wesing.site.port", "0").toInt()
        server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
            httpsConfigurator = HttpsConfigurator(tls)
            createContext("/play") { answer(it, "text/html; charset=utf-8", songPage(it.requestURI.query)) }
            createContext("/media/") { exchange ->
                val file = File(data, "media/" + File(exchange.requestURI.path).name)
                answer(exchange, "application/octet-stream", if (file.isFile) file.readBytes() else null)
            }
            start()
        }
        return this
    }

    /** The page of the song `s` names in [query], built from its record; null for a bad request. */
    private fun songPage(query: String?): ByteArray? {
        val id = query?.split('&')?.firstOrNull { it.startsWith("s=") }?.substring(2) ?: return null
        val record = File(data, "${File(id).name}.json")
        if (!record.isFile) return page("Song not found", "")
        @Suppress("UNCHECKED_CAST")
        val detail = Gson().fromJson(record.readText(), Map::class.java) as MutableMap<String, Any?>
        for (key in mediaKeys) (detail[key] as? String)?.let { detail[key] = mediaLink(it) }
        val name = detail["song_name"] as? String ?: "WeSing"
        return page(name, "<script>window.__DATA__ = ${Gson().toJson(mapOf("shareid" to id, "detail" to detail))};</script>")
    }

    private fun page(title: String, script: String): ByteArray {
        val text = title.replace("&", "&amp;").replace("<", "&lt;")
        return "<!DOCTYPE html><html><head><title>$text</title></head><body><h1>$text</h1>$script</body></html>"
            .toByteArray()
    }

    private fun answer(exchange: HttpExchange, type: String, body: ByteArray?) {
        exchange.responseHeaders.add("Content-Type", type)
        if (body == null) {
            exchange.sendResponseHeaders(404, -1)
        } else {
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.write(body)
        }
        exchange.close()
    }
}
