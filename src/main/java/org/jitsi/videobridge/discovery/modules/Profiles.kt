/*
 * Fixed profile singletons. Three take their settings from EnabledBase; Disabled turns off
 * registration, stats and XMPP topology.
 */
package org.jitsi.videobridge.discovery.modules

object Cloud : EnabledBase()

object Client : EnabledBase()

object Enabled : EnabledBase()

object Disabled : Profile(
    registrationEnabled = false,
    statsEnabled = false,
    xmppTopologyEnabled = false
)
