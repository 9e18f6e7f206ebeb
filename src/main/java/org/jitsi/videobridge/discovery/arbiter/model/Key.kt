/*
 * Data-class key: equality and hashing use only these four fields, so configs that differ only in
 * password share a key.
 */
package org.jitsi.videobridge.discovery.arbiter.model

/**
 * Identifies one connection config by its four connection fields.
 */
data class Key(
    val hostname: String,
    val port: String?,
    val domain: String?,
    val username: String,
) {
    /**
     * For example, user u, host h and null port and domain give u@h:null/null.
     */
    val id: String
        get() = "$username@$hostname:$port/$domain"
}
