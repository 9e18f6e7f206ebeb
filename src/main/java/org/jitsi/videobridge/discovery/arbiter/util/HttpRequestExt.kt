/*
 * Helpers for building java.net.http requests with a URI made by UriBuilder and a byte-array POST
 * body.
 */
package org.jitsi.videobridge.discovery.arbiter.util

import java.net.http.HttpRequest
import java.time.Duration

internal fun HttpRequest.Builder.uri(buildConfig: UriBuilder.() -> Unit) {
    this.uri(UriBuilder().apply(buildConfig).build())
}

internal fun HttpRequest.Builder.post(payloadProvider: () -> ByteArray) {
    this.POST(HttpRequest.BodyPublishers.ofByteArray(payloadProvider()))
}

/**
 * The 10-second timeout is set after buildConfig runs, so it replaces any timeout the block chose.
 */
internal inline fun request(buildConfig: HttpRequest.Builder.() -> Unit): HttpRequest =
    HttpRequest.newBuilder().apply(buildConfig).timeout(Duration.ofSeconds(10L)).build()
