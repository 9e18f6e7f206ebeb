// Stand-in for the metaconfig library's `config { }` and `optionalconfig { }` property delegates:
// each read looks the key up again; a missing required key throws, a missing optional one is null.
package org.jitsi.metaconfig

import com.typesafe.config.Config
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KClass

class ConfigLookup(val key: String, val source: Config) {
    /**
     * This stub reads only Boolean or String values, and any other type fails the cast. The
     * metaconfig library also converts numbers, durations and other types.
     */
    fun <T : Any> read(type: KClass<T>): T =
        type.javaObjectType.cast(if (type == Boolean::class) source.getBoolean(key) else source.getString(key))
}

object ConfigLookupBuilder {
    fun String.from(source: Config) = ConfigLookup(this, source)
}

inline fun <reified T : Any> config(noinline lookup: ConfigLookupBuilder.() -> ConfigLookup) =
    ReadOnlyProperty<Any?, T> { _, _ -> ConfigLookupBuilder.lookup().read(T::class) }

inline fun <reified T : Any> optionalconfig(noinline lookup: ConfigLookupBuilder.() -> ConfigLookup) =
    ReadOnlyProperty<Any?, T?> { _, _ ->
        ConfigLookupBuilder.lookup().let { if (it.source.hasPath(it.key)) it.read(T::class) else null }
    }
