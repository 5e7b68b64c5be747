// Stand-in for Brigadier's suggestions, written from the mod's calls.
package com.mojang.brigadier.suggestion

import com.mojang.brigadier.context.CommandContext
import java.util.concurrent.CompletableFuture

fun interface SuggestionProvider<S> {
    fun getSuggestions(context: CommandContext<S>, builder: SuggestionsBuilder): CompletableFuture<Suggestions>
}

class Suggestion(val text: String)

class Suggestions(val list: List<Suggestion>)

class SuggestionsBuilder(val input: String, val start: Int) {
    val remaining: String = input.substring(start)
    private val result = mutableListOf<Suggestion>()

    fun suggest(text: String): SuggestionsBuilder = also { result += Suggestion(text) }
    /**
     * Keeps order and duplicates; Brigadier's sorts suggestions and drops duplicates.
     */
    fun buildFuture(): CompletableFuture<Suggestions> = CompletableFuture.completedFuture(Suggestions(result.toList()))
}
