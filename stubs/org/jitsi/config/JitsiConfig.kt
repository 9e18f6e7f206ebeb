// Stand-in for the config library's JitsiConfig: the HOCON that Typesafe Config loads
// (application.conf, -Dconfig.file=..., system properties).
package org.jitsi.config

import com.typesafe.config.Config
import com.typesafe.config.ConfigFactory

object JitsiConfig {
    val newConfig: Config
        get() = ConfigFactory.load()
}
