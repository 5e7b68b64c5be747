/*
 * Rewrites the item-interaction evolutions of two species so that shiny and non-shiny Pokémon
 * evolve through separate entries. register runs both passes right away, and again each time the
 * species observable fires. The Shelmet pass finds the entry with the base id and replaces it,
 * along with any earlier shiny copy, with two rebuilt entries pinned to shiny false and shiny
 * true, each dropping a different item. The Karrablast pass keeps the base entry and adds a copy
 * whose required context names the shiny shell helmet item. Each pass rewrites the species'
 * evolution set in place.
 */
package com.zaltator.chimericshinies

import com.cobblemon.mod.common.CobblemonItems
import com.cobblemon.mod.common.api.Priority
import com.cobblemon.mod.common.api.drop.DropTable
import com.cobblemon.mod.common.api.drop.EvolutionItemDropEntry
import com.cobblemon.mod.common.api.pokemon.PokemonSpecies
import com.cobblemon.mod.common.api.pokemon.evolution.Evolution
import com.cobblemon.mod.common.api.pokemon.requirement.Requirement
import com.cobblemon.mod.common.pokemon.Species
import com.cobblemon.mod.common.pokemon.evolution.variants.ItemInteractionEvolution
import com.cobblemon.mod.common.pokemon.requirements.PokemonPropertiesRequirement

import java.util.Optional

import net.minecraft.class_1792
import net.minecraft.class_2073
import net.minecraft.class_2096
import net.minecraft.class_2960
import net.minecraft.class_6885
import net.minecraft.class_7923
import net.minecraft.class_9329

object SpeciesEvolutionOverrides {
    private const val SHELMET_ID = "cobblemon:shelmet"
    private const val KARRABLAST_ID = "cobblemon:karrablast"
    private const val BASE_ITEM_EVOLUTION_ID = "shelmet_accelgor_item"
    private const val SHINY_ITEM_EVOLUTION_ID = "shelmet_accelgor_item_shiny"
    const val KARRABLAST_ITEM_EVOLUTION_ID: String = "karrablast_escavalier_item"
    const val KARRABLAST_SHINY_ITEM_EVOLUTION_ID: String = "karrablast_escavalier_item_shiny"

    fun register() {
        // Reapply whenever the species registry is (re)loaded
        PokemonSpecies.observable.subscribe(Priority.NORMAL) {
            applyShelmetOverrides()
            applyKarrablastOverrides()
        }
        // Also run once at registration; repeated runs are harmless because each pass first
        // removes the evolutions it added before and drops the shiny pin it added to the base.
        applyShelmetOverrides()
        applyKarrablastOverrides()
    }

    private fun applyShelmetOverrides() {
        val shelmetId = class_2960.method_60654(SHELMET_ID)
        // If the species or the base entry is absent, the pass returns and changes nothing; a
        // shiny entry on its own never triggers a rebuild.
        val species: Species = PokemonSpecies.getByIdentifier(shelmetId) ?: return
        val baseItemEvolution = species.evolutions
            .asSequence()
            .filterIsInstance<ItemInteractionEvolution>()
            .firstOrNull { it.id == BASE_ITEM_EVOLUTION_ID }
            ?: return

        val newItemEvolutions = buildShelmetItemEvolutions(baseItemEvolution)

        // Untouched evolutions keep their original order, and the rebuilt entries are appended
        // after them.
        val updatedEvolutions = LinkedHashSet<Evolution>()
        // Both ids are removed so that a rerun leaves no stale copies. The id check applies only
        // to ItemInteractionEvolution, so other evolution types are kept even if they share an id.
        species.evolutions
            .filter { evolution ->
                evolution !is ItemInteractionEvolution ||
                    (evolution.id != BASE_ITEM_EVOLUTION_ID && evolution.id != SHINY_ITEM_EVOLUTION_ID)
            }
            .forEach(updatedEvolutions::add)
        newItemEvolutions.forEach(updatedEvolutions::add)

        (species.evolutions as MutableSet<Evolution>).apply {
            clear()
            addAll(updatedEvolutions)
        }
    }

    private fun buildShelmetItemEvolutions(baseItemEvolution: ItemInteractionEvolution): List<ItemInteractionEvolution> {
        // The non-shiny entry drops the registered id of CobblemonItems.SHELL_HELMET. The shiny
        // entry drops shell_helmet_shiny under chimeric_shinies.
        val dropItemId = class_7923.field_41178.method_10221(CobblemonItems.SHELL_HELMET)
        val shinyDropItemId = class_2960.method_60655("chimeric_shinies", "shell_helmet_shiny")

        return listOf(
            createShelmetEvolution(
                id = BASE_ITEM_EVOLUTION_ID,
                baseItemEvolution = baseItemEvolution,
                shiny = false,
                dropItem = dropItemId,
            ),
            createShelmetEvolution(
                id = SHINY_ITEM_EVOLUTION_ID,
                baseItemEvolution = baseItemEvolution,
                shiny = true,
                dropItem = shinyDropItemId,
            ),
        )
    }

    private fun createShelmetEvolution(
        id: String,
        baseItemEvolution: ItemInteractionEvolution,
        shiny: Boolean,
        dropItem: class_2960,
    ): ItemInteractionEvolution {
        // Only id, requirements and drops differ from the base entry; every other field is passed
        // through by reference.
        return ItemInteractionEvolution(
            id = id,
            result = baseItemEvolution.result,
            shedder = baseItemEvolution.shedder,
            requiredContext = baseItemEvolution.requiredContext,
            optional = baseItemEvolution.optional,
            consumeHeldItem = baseItemEvolution.consumeHeldItem,
            requirements = LinkedHashSet<Requirement>().apply {
                // On a rerun the base entry is the one an earlier pass rebuilt, so its shiny pin is
                // left out.
                addAll(baseItemEvolution.requirements.filterNot { it is PokemonPropertiesRequirement && it.target.shiny != null })
                // Example: the base requirements {level requirement, shiny=false pin} become
                // {level requirement} after filterNot, and the shiny copy then adds shiny=true.
                add(
                    PokemonPropertiesRequirement().apply {
                        target.setShiny(shiny)
                    }
                )
            },
            learnableMoves = baseItemEvolution.learnableMoves,
            drops = buildDropTable(dropItem, baseItemEvolution.requirements),
        )
    }

    private fun buildDropTable(dropItem: class_2960, baseRequirements: Set<Requirement>): DropTable {
        return DropTable().apply {
            entries.add(
                EvolutionItemDropEntry().apply {
                    item = dropItem
                    // The drop always fires.
                    percentage = 100F
                    // Every PokemonPropertiesRequirement is stripped here, not just shiny pins, so
                    // whether the drop happens never depends on those properties.
                    requirements.addAll(baseRequirements.filterNot { it is PokemonPropertiesRequirement })
                }
            )
        }
    }

    private fun applyKarrablastOverrides() {
        val karrablastId = class_2960.method_60654(KARRABLAST_ID)
        val species: Species = PokemonSpecies.getByIdentifier(karrablastId) ?: return
        val baseItemEvolution = species.evolutions
            .asSequence()
            .filterIsInstance<ItemInteractionEvolution>()
            .firstOrNull { it.id == KARRABLAST_ITEM_EVOLUTION_ID }
            ?: return

        val updatedEvolutions = LinkedHashSet<Evolution>()
        species.evolutions
            .filter { evolution ->
                evolution !is ItemInteractionEvolution ||
                    (evolution.id != KARRABLAST_ITEM_EVOLUTION_ID && evolution.id != KARRABLAST_SHINY_ITEM_EVOLUTION_ID)
            }
            .forEach(updatedEvolutions::add)
        // The base entry is re-added unchanged, keeping its own required context, and now sits
        // after the other evolutions.
        updatedEvolutions.add(baseItemEvolution)
        updatedEvolutions.add(
            ItemInteractionEvolution(
                id = KARRABLAST_SHINY_ITEM_EVOLUTION_ID,
                result = baseItemEvolution.result,
                shedder = baseItemEvolution.shedder,
                requiredContext = createSingleItemPredicate(ChimericShiniesItems.SHINY_SHELL_HELMET),
                optional = baseItemEvolution.optional,
                consumeHeldItem = baseItemEvolution.consumeHeldItem,
                requirements = LinkedHashSet<Requirement>().apply {
                    // The requirements are copied into a new set, so the two entries do not share
                    // one requirement collection.
                    addAll(baseItemEvolution.requirements)
                },
                learnableMoves = baseItemEvolution.learnableMoves,
                drops = baseItemEvolution.drops,
            )
        )

        (species.evolutions as MutableSet<Evolution>).apply {
            clear()
            addAll(updatedEvolutions)
        }
    }

    private fun createSingleItemPredicate(item: class_1792): class_2073 {
        val itemEntry = class_7923.field_41178.method_47983(item)
        // The item's registry entry is wrapped as the only member of the holder set; the remaining
        // arguments are fixed constants and an empty map.
        return class_2073(
            Optional.of(class_6885.method_40246(itemEntry)),
            class_2096.class_2100.field_9708,
            class_9329.field_49597,
            emptyMap()
        )
    }
}
