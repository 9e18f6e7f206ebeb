/*
 * Assembles a URI from scheme/authority, base path and path.
 */
package org.jitsi.videobridge.discovery.arbiter.util

import java.net.URI

internal class UriBuilder {
    private lateinit var schemeAndAuthority: URI
    private lateinit var basePath: String
    private lateinit var path: String

    fun setSchemeAndAuthority(value: URI) { schemeAndAuthority = value }
    fun setBasePath(value: String) { basePath = value }
    fun setPath(value: String) { path = value }

    /**
     * Joins the parts with no separators, so the parts must carry their own slashes, and any unset
     * part makes build throw.
     */
    fun build() : URI = StringBuilder()
        .append(schemeAndAuthority)
        .append(basePath)
        .append(path)
        .toString()
        .let(::URI)
}
