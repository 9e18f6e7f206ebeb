/*
 * Carries a preferred region, relay id and geospace, each nullable.
 */
package org.jitsi.videobridge.discovery.arbiter.model

class RegistrationRequest(
    val preferredRegion: String?,
    val relayId: String?,
    val geospace: String?,
)
