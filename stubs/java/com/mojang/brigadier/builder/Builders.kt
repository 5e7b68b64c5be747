// Stand-in for Brigadier's node builders, written from the mod's calls.
package com.mojang.brigadier.builder

import com.mojang.brigadier.Command
import com.mojang.brigadier.arguments.ArgumentType
import com.mojang.brigadier.suggestion.SuggestionProvider
import com.mojang.brigadier.tree.ArgumentCommandNode
import com.mojang.brigadier.tree.CommandNode
import com.mojang.brigadier.tree.LiteralCommandNode
import java.util.function.Predicate

/**
 * Has no redirect, fork or forward in this stub, unlike Brigadier's builder, so no node built here
 * ever redirects.
 */
abstract class ArgumentBuilder<S, T : ArgumentBuilder<S, T>> {
    protected val arguments = mutableListOf<CommandNode<S>>()
    protected var command: Command<S>? = null
    protected var requirement: Predicate<S> = Predicate { true }

    @Suppress("UNCHECKED_CAST")
    private fun self() = this as T

    fun then(argument: ArgumentBuilder<S, *>): T = self().also { arguments += argument.build() }
    fun executes(command: Command<S>): T = self().also { this.command = command }
    fun requires(requirement: Predicate<S>): T = self().also { this.requirement = requirement }
    abstract fun build(): CommandNode<S>
}

class LiteralArgumentBuilder<S>(private val literal: String) : ArgumentBuilder<S, LiteralArgumentBuilder<S>>() {
    override fun build(): CommandNode<S> =
        LiteralCommandNode(literal, command, requirement).also { node -> arguments.forEach(node::addChild) }

    companion object {
        fun <S> literal(name: String) = LiteralArgumentBuilder<S>(name)
    }
}

class RequiredArgumentBuilder<S, T>(private val name: String, private val type: ArgumentType<T>) :
    ArgumentBuilder<S, RequiredArgumentBuilder<S, T>>() {
    private var suggestionsProvider: SuggestionProvider<S>? = null

    fun suggests(provider: SuggestionProvider<S>) = also { suggestionsProvider = provider }

    override fun build(): CommandNode<S> =
        ArgumentCommandNode(name, type, command, requirement, suggestionsProvider).also { node -> arguments.forEach(node::addChild) }

    companion object {
        fun <S, T> argument(name: String, type: ArgumentType<T>) = RequiredArgumentBuilder<S, T>(name, type)
    }
}
