// Stand-in for Brigadier's command context, written from the mod's calls.
package com.mojang.brigadier.context

class CommandContext<S>(val source: S, val input: String, private val arguments: Map<String, Any?>) {
    fun <V> getArgument(name: String, clazz: Class<V>): V {
        require(name in arguments) { "No such argument '$name' exists on this command" }
        return clazz.cast(arguments[name])
    }
}
