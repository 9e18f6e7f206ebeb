/*
 * Test helpers: a polling wait, a java.util.logging handler that collects messages, and a local
 * HTTP arbiter that answers from a fixed map. All of them store into concurrent queues, because
 * the code under test adds to them from other threads.
 */
package org.jitsi.videobridge

import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.logging.Handler
import java.util.logging.LogRecord
import java.util.logging.Logger
import org.junit.jupiter.api.Assertions.fail

/**
 * The first of [items] that matches, waiting up to 15 s for it.
 */
fun <T> awaitFirst(items: Collection<T>, description: String, predicate: (T) -> Boolean): T {
    // 150 rounds of 100 ms is the 15 s limit. The collection is scanned again each round, so items
    // added by other threads are seen.
    repeat(150) {
        items.firstOrNull(predicate)?.let { return it }
        Thread.sleep(100)
    }
    // fail always throws, so this return never yields a value.
    return fail("Not seen: $description in $items")
}

/**
 * Collects the messages logged under a logger name and its children.
 */
class LogCapture(name: String) : Handler() {
    /**
     * The handler is attached at construction and never removed. Records from child loggers reach
     * it through the usual parent-handler path.
     */
    private val logger = Logger.getLogger(name).also { it.addHandler(this) }
    val messages = ConcurrentLinkedQueue<String>()

    override fun publish(record: LogRecord) {
        // Keeps the raw message, without formatting its parameters.
        messages += record.message
    }

    override fun flush() {}

    override fun close() {}

    /**
     * Matches any message that contains the text, not only an exact match.
     */
    fun await(text: String) = awaitFirst(messages, text) { text in it }
}

/**
 * An arbiter that answers each path under /api/arbiter/discovery from [answers] (404 when missing) and
 * records the requests.
 */
class TestArbiter(private val answers: Map<String, String>) : AutoCloseable {
    class Request(val path: String, val headers: Headers, val body: String) {
        override fun toString() = path
    }

    val requests = ConcurrentLinkedQueue<Request>()

    /**
     * Port 0 lets the OS pick a free port; address below reads it back.
     */
    private val server = HttpServer.create(InetSocketAddress("localhost", 0), 0).apply {
        // The context prefix is cut off, so a request to /api/arbiter/discovery/stats is recorded
        // and looked up as "/stats".
        createContext("/api/arbiter/discovery") { exchange ->
            val path = exchange.requestURI.path.removePrefix("/api/arbiter/discovery")
            // The request body is read before the answer is written.
            requests += Request(path, exchange.requestHeaders, String(exchange.requestBody.readBytes()))
            val answer = answers[path].orEmpty().toByteArray()
            // -1 tells HttpServer to send no body. For example, "/stats" mapped to "" gives 200
            // with no body, and a path not in answers gives 404 with no body.
            exchange.sendResponseHeaders(if (path in answers) 200 else 404, if (answer.isEmpty()) -1 else answer.size.toLong())
            exchange.responseBody.use { it.write(answer) }
        }
        start()
    }

    val address = "http://localhost:${server.address.port}"

    fun await(path: String) = awaitFirst(requests, path) { it.path == path }

    override fun close() = server.stop(0)
}
