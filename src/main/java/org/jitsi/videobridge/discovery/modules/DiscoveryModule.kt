/*
 * Sealed marker for discovery modules, which release their tasks on close.
 */
package org.jitsi.videobridge.discovery.modules

sealed interface DiscoveryModule : AutoCloseable
