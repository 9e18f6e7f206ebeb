package org.jitsi.videobridge.message

/**
 * Tells an endpoint which audio sources are mapped to it.
 */
class AudioSourcesMap(val mappedSources: List<Any>) : BridgeChannelMessage()
