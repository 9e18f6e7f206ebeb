package org.jitsi.videobridge.message

/**
 * Base of the messages sent to endpoints over their transport channel.
 */
abstract class BridgeChannelMessage
