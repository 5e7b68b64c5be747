/*
 * Adds an operator-only `chimera_roll` command that spawns a requested number of shiny Pokémon of
 * one species around the player who runs it. Registration goes through Fabric's command callback.
 * The executor then resolves the species and places the entities on concentric rings around the
 * player. Each new Pokémon passes through `ChimeraSpawnApplier` before it is wrapped in an entity,
 * and the command's result is the number spawned.
 */
package com.zaltator.chimericshinies

import com.cobblemon.mod.common.api.pokemon.PokemonSpecies
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity
import com.mojang.brigadier.CommandDispatcher
import com.mojang.brigadier.arguments.IntegerArgumentType
import com.mojang.brigadier.arguments.StringArgumentType
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback
import net.minecraft.class_2168
import net.minecraft.class_2170
import net.minecraft.class_2561
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

object ChimeraRollCommand {

    /**
     * Only hooks the callback, so the command tree is added each time the event fires with a
     * dispatcher rather than immediately.
     */
    fun register() {
        CommandRegistrationCallback.EVENT.register { dispatcher, _, _ ->
            register(dispatcher)
        }
    }

    private fun register(dispatcher: CommandDispatcher<class_2168>) {
        dispatcher.register(
            class_2170.method_9247("chimera_roll")
                .requires { it.method_9259(2) } // op level 2 (admin)
                .then(
                    class_2170.method_9244("species", StringArgumentType.string())
                        .then(
                            class_2170.method_9244("count", IntegerArgumentType.integer(1, 256))
                                .executes { ctx ->
                                    val speciesArg = StringArgumentType.getString(ctx, "species")
                                    // The argument type bounds count to 1..256, so the spawn loop
                                    // always runs at least once.
                                    val count = IntegerArgumentType.getInteger(ctx, "count")
                                    spawnRing(ctx.source, speciesArg, count)
                                }
                        )
                )
        )
    }

    /**
     * Returns the spawn count, or 0 if the species name is unknown; radius is the inner ring's
     * distance from the player.
     */
    private fun spawnRing(source: class_2168, speciesArg: String, count: Int, radius: Double = 4.0): Int {
        val player = source.method_9207()
        val level = source.method_9225()

        // Normalize: accept "cobblemon:bulbasaur" or "bulbasaur"
        val name = speciesArg.substringAfter(":")

        // Everything up to the first colon is discarded unchecked, so any namespace resolves by
        // bare name.
        val species = PokemonSpecies.getByName(name)
        if (species == null) {
            source.method_9213(class_2561.method_43470("Unknown species: $speciesArg"))
            return 0
        }

        // Spawn in concentric rings so we don't stack on top of each other
        val perRing = 24
        var spawned = 0
        var ringIndex = 0

        while (spawned < count) {
            // For example, count 30 gives a first ring of 24 at radius 4.0 and a second ring of 6
            // at radius 6.5.
            val ringCount = min(perRing, count - spawned)
            val ringRadius = radius + ringIndex * 2.5

            for (i in 0 until ringCount) {
                // Angles divide by this ring's own count, so a partial last ring is still spread
                // around the full circle.
                val angle = (i.toDouble() / ringCount.toDouble()) * (2.0 * Math.PI)
                val dx = cos(angle) * ringRadius
                val dz = sin(angle) * ringRadius

                // Shiny is set before the applier runs, so the applier sees the shiny state.
                val pokemon = species.create(level = 1)
                // Ensure pure shiny
                pokemon.shiny = true

                // Apply chimera rules to the freshly created pokemon
                ChimeraSpawnApplier.applyOnSpawnOrRefresh(pokemon)

                val entity = PokemonEntity(level, pokemon)
                // Height and facing are copied from the player; only x and z are offset.
                entity.method_5808(
                    player.method_23317() + dx,
                    player.method_23318(),
                    player.method_23321() + dz,
                    player.method_36454(),
                    player.method_36455()
                )

                level.method_8649(entity)
                spawned++
                if (spawned >= count) break
            }

            ringIndex++
        }

        // The message echoes the species argument as typed, namespace included.
        source.method_9226({ class_2561.method_43470("Spawned $spawned shiny $speciesArg (chimera rules applied).") }, true)
        return spawned
    }
}
