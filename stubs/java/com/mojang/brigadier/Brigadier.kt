// Stand-in for Brigadier, written from the mod's calls: a small working dispatcher that parses,
// checks requirements, runs commands and lists suggestions for a partly typed line.
package com.mojang.brigadier

import com.mojang.brigadier.builder.LiteralArgumentBuilder
import com.mojang.brigadier.context.CommandContext
import com.mojang.brigadier.exceptions.CommandSyntaxException
import com.mojang.brigadier.suggestion.SuggestionsBuilder
import com.mojang.brigadier.tree.CommandNode
import com.mojang.brigadier.tree.LiteralCommandNode

fun interface Command<S> {
    fun run(context: CommandContext<S>): Int
}

class CommandDispatcher<S> {
    val root = CommandNode<S>("", null, { true })

    fun register(command: LiteralArgumentBuilder<S>): LiteralCommandNode<S> =
        (command.build() as LiteralCommandNode<S>).also { root.addChild(it) }

    /** Parses and runs a command line (without its slash); an unknown or incomplete one throws. */
    fun execute(input: String, source: S): Int {
        val parsed = parse(root, StringReader(input), emptyMap(), source)
        parsed.error?.let { throw it }
        val command = parsed.node.command
            ?: throw CommandSyntaxException("Unknown or incomplete command, see below for error", input, input.length)
        return command.run(CommandContext(source, input, parsed.arguments))
    }

    /** What may follow a partly typed line: the words that start with its last, unfinished word. */
    fun getCompletionSuggestions(input: String, source: S): List<String> {
        // Unlike Brigadier's, which takes parse results and returns a future of ranged
        // suggestions, this takes raw text and returns plain words filtered case-insensitively by
        // the typed prefix.
        val start = input.lastIndexOf(' ') + 1
        val parsed = parse(root, StringReader(input.substring(0, maxOf(start - 1, 0))), emptyMap(), source)
        if (parsed.error != null) return emptyList()
        val context = CommandContext(source, input, parsed.arguments)
        val remaining = input.substring(start).lowercase()
        return parsed.node.children.filter { it.requirement.test(source) }
            .flatMap { it.listSuggestions(context, SuggestionsBuilder(input, start)).get().list.map { s -> s.text } }
            .filter { it.lowercase().startsWith(remaining) }
            .distinct()
    }

    private class Parsed<S>(
        val node: CommandNode<S>,
        val arguments: Map<String, Any?>,
        val cursor: Int,
        val error: CommandSyntaxException?,
    )

    /** Depth first: the first path that takes the whole line wins, else the one that got furthest. */
    private fun parse(node: CommandNode<S>, reader: StringReader, arguments: Map<String, Any?>, source: S): Parsed<S> {
        if (!reader.canRead()) return Parsed(node, arguments, reader.cursor, null)
        if (node !== root) reader.skip()
        var best: Parsed<S>? = null
        /**
         * Brigadier's parse collects every child's result before picking one; here the first
         * error-free child returns at once.
         */
        for (child in node.children.filter { it.requirement.test(source) }) {
            val childReader = StringReader(reader)
            val result = try {
                val parsedArguments = child.parse(childReader, arguments)
                if (childReader.canRead() && childReader.peek() != ' ') {
                    throw childReader.error("Expected whitespace to end one argument, but found trailing data")
                }
                parse(child, childReader, parsedArguments, source)
            } catch (e: CommandSyntaxException) {
                Parsed(node, arguments, e.cursor, e)
            }
            if (result.error == null) return result
            if (best == null || result.cursor > best.cursor) best = result
        }
        return best ?: Parsed(node, arguments, reader.cursor,
            reader.error("Unknown or incomplete command, see below for error"))
    }
}

/** Reads a command line. */
class StringReader(val string: String) {
    var cursor = 0

    constructor(other: StringReader) : this(other.string) {
        cursor = other.cursor
    }

    fun canRead() = cursor < string.length
    fun peek() = string[cursor]
    fun skip() { cursor++ }
    fun error(message: String, at: Int = cursor) = CommandSyntaxException(message, string, at)

    /** A word: the characters 0-9 A-Z a-z _ - . + up to the first other one. */
    fun readUnquotedString(): String {
        val start = cursor
        while (canRead() && (peek() in '0'..'9' || peek() in 'A'..'Z' || peek() in 'a'..'z' || peek() in "_-.+")) skip()
        return string.substring(start, cursor)
    }

    fun readQuotedString(): String {
        // Only double quotes start a quoted string here; Brigadier also accepts single quotes.
        if (!canRead() || peek() != '"') throw error("Expected quote to start a string")
        skip()
        val result = StringBuilder()
        while (canRead()) {
            val c = string[cursor++]
            when {
                // Any escaped character is kept; Brigadier accepts only a backslash or the quote
                // and throws on other escapes.
                c == '\\' && canRead() -> result.append(string[cursor++])
                c == '"' -> return result.toString()
                else -> result.append(c)
            }
        }
        throw error("Unclosed quoted string")
    }

    fun readString(): String = if (canRead() && peek() == '"') readQuotedString() else readUnquotedString()

    fun readInt(): Int {
        val start = cursor
        val text = readUnquotedString()
        if (text.isEmpty()) throw error("Expected integer", start)
        return text.toIntOrNull() ?: throw error("Invalid integer '$text'", start)
    }

    fun readBoolean(): Boolean {
        val start = cursor
        return when (val text = readUnquotedString()) {
            "" -> throw error("Expected bool", start)
            "true" -> true
            "false" -> false
            else -> throw error("Invalid bool, expected true or false but found '$text'", start)
        }
    }
}
