// Stand-in for the arbiter service (a server that can't be had), for local runs:
// arguments are the port, the API key and the topology file.
package arbiter

import com.fasterxml.jackson.databind.ObjectMapper
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress

private const val BASE_PATH = "/api/arbiter/discovery"

/**
 * POST /register answers from the request; GET /xmpp-topology answers with the topology file, read again on every
 * request; POST /stats prints the payload with its Relay-Id. A wrong X-API-Key gets 401.
 */
fun main(args: Array<String>) {
    val (port, apiKey, topologyFile) = args
    val objectMapper = ObjectMapper()
    val server = HttpServer.create(InetSocketAddress(port.toInt()), 0)
    server.createContext(BASE_PATH) { exchange ->
        val body = exchange.requestBody.readBytes()
        val (status, answer) = when {
            exchange.requestHeaders.getFirst("X-API-Key") != apiKey -> 401 to ""
            exchange.requestURI.path == "$BASE_PATH/register" -> {
                println("Register: ${String(body)}")
                val request = objectMapper.readTree(body)
                200 to objectMapper.writeValueAsString(
                    mapOf("enabled" to true, "region" to request["preferredRegion"], "relayId" to request["relayId"])
                )
            }
            exchange.requestURI.path == "$BASE_PATH/xmpp-topology" -> 200 to File(topologyFile).readText()
            exchange.requestURI.path == "$BASE_PATH/stats" -> {
                println("Stats from ${exchange.requestHeaders.getFirst("Relay-Id")}: ${String(body)}")
                200 to ""
            }
            else -> 404 to ""
        }
        val bytes = answer.toByteArray()
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
    server.start()
    println("Arbiter stand-in listening on port $port")
}
