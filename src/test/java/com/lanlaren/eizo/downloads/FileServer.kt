/*
 * Serves one byte array over HTTP and records each Range header it gets. A response writes from
 * the requested offset to the midpoint and flushes, and while held waits up to 20 seconds before
 * sending the rest. A non-200 status sends headers only. close releases any waiting response and
 * stops the server.
 */
package com.lanlaren.eizo.downloads

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/** A local HTTP server on 127.0.0.1, at a port chosen at run time, serving one file with ranges;
 * while held it sends the first half and waits for release. */
class FileServer(val body: ByteArray, var status: Int = 200, var held: Boolean = false) : AutoCloseable {
  val ranges = mutableListOf<String?>()
  private val release = CountDownLatch(1)
  private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
    executor = Executors.newCachedThreadPool()
    createContext("/") { exchange ->
      val range = exchange.requestHeaders.getFirst("Range")
      ranges += range
      // Only the bytes=N- form parses. For example, bytes=20000- on 40000 bytes gives a 206 with
      // Content-Range bytes 20000-39999/40000 and a first write up to 30000.
      val from = range?.removePrefix("bytes=")?.removeSuffix("-")?.toInt() ?: 0
      if (status != 200) {
        exchange.sendResponseHeaders(status, -1)
      } else {
        if (from > 0) exchange.responseHeaders.add("Content-Range", "bytes $from-${body.size - 1}/${body.size}")
        exchange.sendResponseHeaders(if (from > 0) 206 else 200, (body.size - from).toLong())
        val half = (from + body.size) / 2
        exchange.responseBody.write(body, from, half - from)
        exchange.responseBody.flush()
        if (held) release.await(20, TimeUnit.SECONDS)
        exchange.responseBody.write(body, half, body.size - half)
      }
      exchange.close()
    }
    start()
  }
  val url = "http://127.0.0.1:${server.address.port}/video.mp4"

  fun release() = release.countDown()

  override fun close() {
    release()
    server.stop(0)
  }
}
