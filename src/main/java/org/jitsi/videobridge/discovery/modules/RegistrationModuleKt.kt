/*
 * Yields relayId when enabled and null otherwise, so disabled info never throws.
 */
@file:JvmName("RegistrationModuleKt")

package org.jitsi.videobridge.discovery.modules

internal fun IRelayInfo.getRelayIdSafe(): String? {
    return if (enabled) relayId else null
}
