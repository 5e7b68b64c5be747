// Stand-in for Brigadier's command tree, written from the mod's calls.
package com.mojang.brigadier.tree

import com.mojang.brigadier.Command
import com.mojang.brigadier.StringReader
import com.mojang.brigadier.arguments.ArgumentType
import com.mojang.brigadier.context.CommandContext
import com.mojang.brigadier.suggestion.SuggestionProvider
import com.mojang.brigadier.suggestion.Suggestions
import com.mojang.brigadier.suggestion.SuggestionsBuilder
import java.util.concurrent.CompletableFuture
import java.util.function.Predicate

/** A node; the root is a plain node with an empty name. */
open class CommandNode<S>(
    val name: String,
    val command: Command<S>?,
    val requirement: Predicate<S>,
) {
    val children = mutableListOf<CommandNode<S>>()

    fun addChild(node: CommandNode<S>) {
        // A same-named child is replaced with its subtree; Brigadier's addChild merges the new
        // node's command and children into the old one.
        children.removeIf { it.name == node.name && it.javaClass == node.javaClass }
        children += node
    }

    /** Reads this node's text and returns the arguments parsed so far. */
    open fun parse(reader: StringReader, arguments: Map<String, Any?>): Map<String, Any?> = arguments

    open fun listSuggestions(context: CommandContext<S>, builder: SuggestionsBuilder): CompletableFuture<Suggestions> =
        builder.buildFuture()
}

class LiteralCommandNode<S>(literal: String, command: Command<S>?, requirement: Predicate<S>) :
    CommandNode<S>(literal, command, requirement) {
    override fun parse(reader: StringReader, arguments: Map<String, Any?>): Map<String, Any?> {
        val start = reader.cursor
        if (reader.readUnquotedString() != name) throw reader.error("Unknown or incomplete command, see below for error", start)
        return arguments
    }

    /**
     * Suggests its name always; Brigadier's only when the name starts with the typed text.
     */
    override fun listSuggestions(context: CommandContext<S>, builder: SuggestionsBuilder) =
        builder.suggest(name).buildFuture()
}

class ArgumentCommandNode<S, T>(
    name: String,
    private val type: ArgumentType<T>,
    command: Command<S>?,
    requirement: Predicate<S>,
    private val customSuggestions: SuggestionProvider<S>?,
) : CommandNode<S>(name, command, requirement) {
    override fun parse(reader: StringReader, arguments: Map<String, Any?>): Map<String, Any?> =
        arguments + (name to type.parse(reader))

    override fun listSuggestions(context: CommandContext<S>, builder: SuggestionsBuilder) =
        customSuggestions?.getSuggestions(context, builder) ?: type.listSuggestions(context, builder)
}
