// Stand-in for Brigadier's syntax error, written from the mod's calls.
package com.mojang.brigadier.exceptions

/** A command that cannot be parsed or run; input and cursor say where. */
class CommandSyntaxException(message: String, val input: String? = null, val cursor: Int = -1) : Exception(message) {
    /** The typed line up to the error, as the chat shows it. */
    val context: String?
        get() = input?.let { it.substring(0, cursor.coerceIn(0, it.length)) + "<--[HERE]" }
}
