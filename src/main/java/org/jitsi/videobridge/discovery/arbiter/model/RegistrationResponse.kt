/*
 * Carries an enabled flag plus a non-null region and relay id.
 */
package org.jitsi.videobridge.discovery.arbiter.model

class RegistrationResponse(
    val enabled: Boolean,
    val region: String,
    val relayId: String,
)
