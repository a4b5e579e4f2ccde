// Stand-in for the fixed HTTPS hosts that the app calls (geodata servers, update server), which
// these machines cannot reach. A CONNECT proxy on loopback (the JVM's https.proxyHost and
// https.proxyPort point at it) tunnels every connection to one HTTPS server holding the
// certificate of stubs/stand-in.p12 (the JVM's javax.net.ssl.trustStore), which answers each
// request through the handler registered for its Host.
package jp.pelveno.meoscope.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.KeyStore
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlin.concurrent.thread

/**
 * Each proxy connection is read up to its blank line, and only a CONNECT is answered with 200 and
 * piped both ways to the loopback HTTPS server on a free port. There every request is logged, then
 * a queued failure status wins over the Host's handler, an unknown host gets 404, and the exchange
 * is always closed.
 */
class HttpsStandIn(proxyPort: Int = System.getProperty("https.proxyPort").toInt()) : AutoCloseable {
  private val loopback = InetAddress.getLoopbackAddress()
  private val threads = Executors.newCachedThreadPool()
  private val https = HttpsServer.create(InetSocketAddress(loopback, 0), 50)
  private val proxy = ServerSocket(proxyPort, 50, loopback)

  /** Handlers by host name. */
  val hosts = ConcurrentHashMap<String, (HttpExchange) -> Unit>()

  /** Statuses answered, one each, to the next requests instead of their handlers. */
  val failures = ConcurrentLinkedQueue<Int>()

  /** "METHOD host path?query" of every request, in order. */
  val requests = CopyOnWriteArrayList<String>()

  init {
    val keys = KeyStore.getInstance("PKCS12")
    File("stubs/stand-in.p12").inputStream().use { keys.load(it, "stand-in".toCharArray()) }
    val managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
    managers.init(keys, "stand-in".toCharArray())
    val tls = SSLContext.getInstance("TLS")
    tls.init(managers.keyManagers, null, null)
    https.httpsConfigurator = HttpsConfigurator(tls)
    https.executor = threads
    https.createContext("/") {
      try {
        val host = it.requestHeaders.getFirst("Host").substringBefore(':')
        requests.add("${it.requestMethod} $host ${it.requestURI}")
        val failure = failures.poll()
        val handler = hosts[host]
        when {
          failure != null -> send(it, failure, "{}")
          handler == null -> send(it, 404, "{}")
          else -> handler(it)
        }
      } finally {
        it.close()
      }
    }
    https.start()
    thread(isDaemon = true) { while (!proxy.isClosed) runCatching { proxy.accept() }.onSuccess { threads.execute { tunnel(it) } } }
  }

  private fun tunnel(client: Socket) {
    client.use {
      val input = client.getInputStream()
      val head = StringBuilder()
      while (!head.endsWith("\r\n\r\n")) head.append(input.read().takeIf { it >= 0 }?.toChar() ?: return)
      if (!head.startsWith("CONNECT ")) return
      Socket(loopback, https.address.port).use { server ->
        client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".toByteArray())
        threads.execute { runCatching { server.getInputStream().transferTo(client.getOutputStream()) }; client.close() }
        runCatching { input.transferTo(server.getOutputStream()) }
      }
    }
  }

  override fun close() {
    proxy.close()
    https.stop(0)
    threads.shutdownNow()
  }

  companion object {
    fun send(exchange: HttpExchange, status: Int, body: String, type: String = "application/json") =
      send(exchange, status, body.toByteArray(), type)

    fun send(exchange: HttpExchange, status: Int, body: ByteArray, type: String) {
      exchange.responseHeaders.add("Content-Type", type)
      exchange.sendResponseHeaders(status, body.size.toLong())
      exchange.responseBody.write(body)
    }
  }
}
