/*
 * Profile base that turns on registration, stats and XMPP topology together.
 */
package org.jitsi.videobridge.discovery.modules

sealed class EnabledBase : Profile(
    registrationEnabled = true,
    statsEnabled = true,
    xmppTopologyEnabled = true
)
