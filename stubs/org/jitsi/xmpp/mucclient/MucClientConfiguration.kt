// Stand-in for the MUC client library's MucClientConfiguration: the names of a MUC client config's keys.
package org.jitsi.xmpp.mucclient

object MucClientConfiguration {
    const val HOSTNAME = "HOSTNAME"
    const val PORT = "PORT"
    const val DOMAIN = "DOMAIN"
    const val USERNAME = "USERNAME"
    const val PASSWORD = "PASSWORD"
    const val MUC_JIDS = "MUC_JIDS"
    const val MUC_NICKNAME = "MUC_NICKNAME"
    const val DISABLE_CERTIFICATE_VERIFICATION = "DISABLE_CERTIFICATE_VERIFICATION"
}
