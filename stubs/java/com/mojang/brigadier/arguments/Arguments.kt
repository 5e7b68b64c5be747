// Stand-in for Brigadier's argument types, written from the mod's calls.
package com.mojang.brigadier.arguments

import com.mojang.brigadier.StringReader
import com.mojang.brigadier.context.CommandContext
import com.mojang.brigadier.suggestion.Suggestions
import com.mojang.brigadier.suggestion.SuggestionsBuilder
import java.util.concurrent.CompletableFuture

interface ArgumentType<T> {
    fun parse(reader: StringReader): T
    fun <S> listSuggestions(context: CommandContext<S>, builder: SuggestionsBuilder): CompletableFuture<Suggestions> =
        builder.buildFuture()
}

class StringArgumentType private constructor(private val kind: Int) : ArgumentType<String> {
    override fun parse(reader: StringReader): String = when (kind) {
        WORD -> reader.readUnquotedString()
        STRING -> reader.readString()
        else -> reader.string.substring(reader.cursor).also { reader.cursor = reader.string.length }
    }

    companion object {
        private const val WORD = 0
        private const val STRING = 1
        private const val GREEDY = 2
        fun word() = StringArgumentType(WORD)
        fun string() = StringArgumentType(STRING)
        fun greedyString() = StringArgumentType(GREEDY)
        fun getString(context: CommandContext<*>, name: String): String = context.getArgument(name, String::class.java)
    }
}

class IntegerArgumentType private constructor(private val min: Int, private val max: Int) : ArgumentType<Int> {
    override fun parse(reader: StringReader): Int {
        val start = reader.cursor
        val value = reader.readInt()
        if (value < min) throw reader.error("Integer must not be less than $min, found $value", start)
        if (value > max) throw reader.error("Integer must not be more than $max, found $value", start)
        return value
    }

    companion object {
        fun integer(min: Int = Int.MIN_VALUE, max: Int = Int.MAX_VALUE) = IntegerArgumentType(min, max)
        fun getInteger(context: CommandContext<*>, name: String): Int = context.getArgument(name, Int::class.javaObjectType)
    }
}

class BoolArgumentType private constructor() : ArgumentType<Boolean> {
    override fun parse(reader: StringReader) = reader.readBoolean()

    override fun <S> listSuggestions(context: CommandContext<S>, builder: SuggestionsBuilder): CompletableFuture<Suggestions> {
        // Suggests both words whatever was typed; Brigadier's keeps only those starting with the
        // typed text, which here the dispatcher's prefix filter does instead.
        builder.suggest("true")
        builder.suggest("false")
        return builder.buildFuture()
    }

    companion object {
        fun bool() = BoolArgumentType()
        fun getBool(context: CommandContext<*>, name: String): Boolean = context.getArgument(name, Boolean::class.javaObjectType)
    }
}
