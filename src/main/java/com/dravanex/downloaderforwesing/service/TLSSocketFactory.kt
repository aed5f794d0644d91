/*
 * Wraps the default TLS socket factory so that each socket it creates has only TLSv1.1, TLSv1.2
 * and TLSv1.3 enabled, as far as the socket supports them. The trust manager is the first
 * X509TrustManager from the platform's default TrustManagerFactory. It is exposed so an HTTP
 * client can be given the same one. Every createSocket overload delegates and then passes the
 * result through enableTLS.
 */
package com.dravanex.downloaderforwesing.service

import java.net.InetAddress
import java.net.Socket
import java.security.KeyManagementException
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

/**
 * Turns on TLS 1.1 and later on every socket (older Android versions leave them off), trusting what the platform's
 * default trust manager trusts; OkHttp is given that trust manager too.
 */
class TLSSocketFactory @Throws(KeyManagementException::class, NoSuchAlgorithmException::class, KeyStoreException::class)
constructor() : SSLSocketFactory() {
    val trustManager: X509TrustManager?
    private val delegate: SSLSocketFactory

    init {
        // Initialising with a null KeyStore selects the platform's default trusted certificates.
        val factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        factory.init(null as KeyStore?)
        trustManager = factory.trustManagers.filterIsInstance<X509TrustManager>().firstOrNull()
        val context = SSLContext.getInstance("TLS")
        // When no X509TrustManager was found, null is passed and SSLContext falls back to its own
        // default trust.
        context.init(null, trustManager?.let { arrayOf<TrustManager>(it) }, null)
        delegate = context.socketFactory
    }

    override fun getDefaultCipherSuites(): Array<String> = delegate.defaultCipherSuites

    override fun getSupportedCipherSuites(): Array<String> = delegate.supportedCipherSuites

    override fun createSocket(s: Socket, host: String, port: Int, autoClose: Boolean): Socket =
        enableTLS(delegate.createSocket(s, host, port, autoClose))

    override fun createSocket(host: String, port: Int): Socket = enableTLS(delegate.createSocket(host, port))

    override fun createSocket(host: String, port: Int, localHost: InetAddress, localPort: Int): Socket =
        enableTLS(delegate.createSocket(host, port, localHost, localPort))

    override fun createSocket(host: InetAddress, port: Int): Socket = enableTLS(delegate.createSocket(host, port))

    override fun createSocket(address: InetAddress, port: Int, localAddress: InetAddress, localPort: Int): Socket =
        enableTLS(delegate.createSocket(address, port, localAddress, localPort))

    /**
     * Sockets that are not SSLSocket are returned unchanged.
     */
    private fun enableTLS(socket: Socket): Socket {
        if (socket is SSLSocket) {
            // Keeps the socket's supported order while filtering. For example, supported [SSLv3,
            // TLSv1, TLSv1.1, TLSv1.2] becomes enabled [TLSv1.1, TLSv1.2], so SSLv3 and TLSv1 are
            // dropped even when available.
            socket.enabledProtocols = socket.supportedProtocols.filter { it in TLS_PROTOCOLS }.toTypedArray()
        }
        return socket
    }

    companion object {
        val TLS_PROTOCOLS = setOf("TLSv1.1", "TLSv1.2", "TLSv1.3")
    }
}
