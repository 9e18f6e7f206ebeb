/*
 * Calls the arbiter's discovery HTTP API to register, fetch XMPP topology and post stats. Each
 * public method builds a request against the replica URI under the discovery base path, adds the
 * API key read fresh from the provider on every call, and hands it to the generic send. That send
 * throws on a status of 400 or above and otherwise passes the byte body to a per-call parser. One
 * Jackson mapper both writes request bodies and reads responses.
 */
package org.jitsi.videobridge.discovery.arbiter

import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.ArrayNode
import com.fasterxml.jackson.databind.node.ObjectNode
import com.fasterxml.jackson.module.kotlin.readValue
import com.fasterxml.jackson.module.kotlin.registerKotlinModule

import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse

import org.jitsi.videobridge.discovery.arbiter.model.MucConfig
import org.jitsi.videobridge.discovery.arbiter.model.MucConfigJson
import org.jitsi.videobridge.discovery.arbiter.model.RegistrationRequest
import org.jitsi.videobridge.discovery.arbiter.model.RegistrationResponse
import org.jitsi.videobridge.discovery.arbiter.model.TopologyResponse
import org.jitsi.videobridge.discovery.arbiter.util.post
import org.jitsi.videobridge.discovery.arbiter.util.request
import org.jitsi.videobridge.discovery.arbiter.util.uri

/**
 * Sent only when a caller passes a non-null client id.
 */
private const val X_RELAY_ID_HEADER = "Relay-Id"


private const val X_KONTUR_API_KEY_HEADER = "X-API-Key"

/**
 * A Discovery client for the service.
 *
 * @property replicaUri The URI of the arbiter replica.
 * @property apiKeyProvider A function that provides the API key for the arbiter.
 */
class DiscoveryClient(private val replicaUri: URI, private val apiKeyProvider: () -> String) : IDiscoveryClient {

    /**
     * Unknown response fields are ignored, so extra properties sent by the server do not break
     * parsing.
     */
    private val objectMapper = ObjectMapper()
        .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
        .registerKotlinModule()

    private companion object {
        /**
         * Base URL for discovery service API calls
         */

        const val BASE_URL = "/api/arbiter/discovery"
    }

    /**
     * Posts the request as JSON and maps the whole response body onto RegistrationResponse; an
     * error status throws before any parsing.
     */
    override fun register(registrationRequest: RegistrationRequest) : RegistrationResponse {
        val request = request {
            uri {
                setSchemeAndAuthority(replicaUri)

                setBasePath(BASE_URL)
                setPath("/register")
            }
            header(X_KONTUR_API_KEY_HEADER, apiKeyProvider())
            header("Content-Type", "application/json")

            post {
                objectMapper.writeValueAsBytes(registrationRequest)
            }
        }

        return send(request) { objectMapper.readValue<RegistrationResponse>(it.body()) }
    }

    override fun getXmppTopology(clientId: String?) : TopologyResponse {
        val request = request {
            uri {
                setSchemeAndAuthority(replicaUri)

                setBasePath(BASE_URL)
                setPath("/xmpp-topology")
            }
            header(X_KONTUR_API_KEY_HEADER, apiKeyProvider())
            if (clientId != null) {
                header(X_RELAY_ID_HEADER, clientId)
            }

            GET()
        }

        return send(request) {
            parseTopologyResponseWithJson(it.body())
        }
    }


    /**
     * Reads the JSON tree by hand instead of binding it directly, wrapping each array element in
     * MucConfigJson and returning an anonymous TopologyResponse over that list.
     */
    private fun parseTopologyResponseWithJson(responseBytes: ByteArray): TopologyResponse {
        val responseJson = objectMapper.readTree(String(responseBytes))

        // A missing or non-array field makes this cast throw; an empty array yields an empty list.
        val configs = (responseJson["xmppConnectionConfigs"] as ArrayNode)
            .map { MucConfigJson(it as ObjectNode) }

        return object : TopologyResponse {
            override val xmppConnectionConfigs: List<MucConfig> = configs
        }
    }

    override fun sendStats(payload: String, clientId: String?) {
        val request = request {
            uri {
                setSchemeAndAuthority(replicaUri)

                setBasePath(BASE_URL)
                setPath("/stats")
            }
            header(X_KONTUR_API_KEY_HEADER, apiKeyProvider())
            header("Content-Type", "application/json")
            if (clientId != null) {
                header(X_RELAY_ID_HEADER, clientId)
            }

            // The payload is spliced in verbatim and must itself be valid JSON, e.g. [1,2] gives {
            // "metrics": [1,2] }.
            val totalPayload = "{ \"metrics\": $payload }"
            post {
                totalPayload.toByteArray()
            }
        }
        send(request)
    }

    /**
     * Used where only success matters: the response body is discarded.
     */
    private fun send(request: HttpRequest) {
        send(request) { }
    }

    private fun <T> send(request: HttpRequest, responseParser: (HttpResponse<ByteArray>) -> T): T {
        // A fresh HttpClient is built for every request, and the call blocks until the whole body
        // has been read.
        val response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofByteArray())

        // Any status of 400 or above becomes a RuntimeException carrying only the code, e.g. 404
        // throws while 204 reaches the parser.
        if (response.statusCode() >= 400) {
            throw RuntimeException("Error on request send: ${response.statusCode()}")
        }

        return responseParser(response)
    }
}
