/*
 * Exposes Pokemon's private shiny and aspects fields and its onChange method, so the aspect mixin
 * can replace the aspect set and send the update itself.
 */
package com.zaltator.chimericshinies.mixin

import com.cobblemon.mod.common.net.messages.client.PokemonUpdatePacket
import com.cobblemon.mod.common.pokemon.Pokemon
import org.spongepowered.asm.mixin.Mixin
import org.spongepowered.asm.mixin.gen.Accessor
import org.spongepowered.asm.mixin.gen.Invoker

/**
 * Accessor and Invoker for Pokemon internals used by the aspect-suppression logic.
 */
@Mixin(Pokemon::class)
interface PokemonAccessor {
    @Accessor("shiny")
    fun `chimericshinies$getRawShiny`(): Boolean

    @Accessor("shiny")
    fun `chimericshinies$setRawShiny`(value: Boolean)

    @Accessor("aspects")
    fun `chimericshinies$getAspects`(): Set<String>

    /**
     * Sets the field directly, so the aspect mixin follows it with the onChange invoker to send
     * the update.
     */
    @Accessor("aspects")
    fun `chimericshinies$setAspects`(value: Set<String>)

    @Invoker("onChange")
    fun `chimericshinies$onChange`(packet: PokemonUpdatePacket<*>?)
}
