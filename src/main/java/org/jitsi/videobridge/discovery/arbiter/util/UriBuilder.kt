package org.jitsi.videobridge.discovery.arbiter.util

import java.net.URI

internal class UriBuilder {
    lateinit var schemeAndAuthority: URI
    lateinit var basePath: String
    lateinit var path: String

    fun build() : URI = StringBuilder()
        .append(schemeAndAuthority)
        .append(basePath)
        .append(path)
        .toString()
        .let(::URI)
}
