// Stand-in for Cobblemon's properties strings and species registry, written from the mod's calls.
package com.cobblemon.mod.common.api.pokemon

import com.cobblemon.mod.common.CobblemonItems
import com.cobblemon.mod.common.api.drop.EvolutionItemDropEntry
import com.cobblemon.mod.common.api.pokemon.aspect.AspectProvider
import com.cobblemon.mod.common.api.properties.CustomPokemonProperty
import com.cobblemon.mod.common.api.reactive.SimpleObservable
import com.cobblemon.mod.common.pokemon.Gender
import com.cobblemon.mod.common.pokemon.Pokemon
import com.cobblemon.mod.common.pokemon.Species
import com.cobblemon.mod.common.pokemon.evolution.variants.ItemInteractionEvolution
import com.cobblemon.mod.common.pokemon.evolution.variants.LevelUpEvolution
import net.minecraft.class_2073
import net.minecraft.class_2096
import net.minecraft.class_2960
import net.minecraft.class_6885
import net.minecraft.class_7923
import net.minecraft.class_9329
import java.util.Optional

/**
 * Tokens: a species name, `shiny`, a gender, `level=N`, a registered custom property (`key` or
 * `key=value`), `aspect=x`; any other bare word is an aspect (a form such as `alola`).
 */
class PokemonProperties {
    var originalString = ""
    var species: String? = null
    var shiny: Boolean? = null
    var gender: Gender? = null
    var level: Int? = null
    var aspects: Set<String> = emptySet()
    val customProperties = mutableListOf<CustomPokemonProperty>()

    fun setShiny(value: Boolean) {
        shiny = value
    }

    /**
     * The level is never compared here, unlike Cobblemon's matches, which fails a Pokémon whose
     * level differs from a level these properties set.
     */
    fun matches(pokemon: Pokemon): Boolean =
        (species == null || PokemonSpecies.getByName(species!!) === pokemon.species) &&
            (shiny == null || shiny == pokemon.shiny) &&
            (gender == null || gender == pokemon.gender) &&
            pokemon.aspects.containsAll(aspects) &&
            customProperties.all { it.matches(pokemon) }

    /** Creates the Pokémon these properties describe; null when the species is unknown. */
    fun create(): Pokemon? {
        val pokemon = PokemonSpecies.getByName(species ?: return null)?.create(level ?: 1) ?: return null
        shiny?.let { pokemon.shiny = it }
        gender?.let { pokemon.gender = it }
        pokemon.forcedAspects = pokemon.forcedAspects + aspects
        customProperties.forEach { it.apply(pokemon) }
        pokemon.updateAspects()
        pokemon.updateForm()
        return pokemon
    }

    /** The aspects these properties show: their own, every provider's, and shiny. */
    fun providedAspects(): Set<String> =
        aspects + AspectProvider.providers.flatMap { it.provide(this) } + listOfNotNull("shiny".takeIf { shiny == true })

    companion object {
        fun parse(text: String): PokemonProperties = PokemonProperties().apply {
            originalString = text
            for (token in text.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }) {
                val key = token.substringBefore('=').lowercase()
                val value = token.substringAfter('=', "").takeIf { '=' in token }
                // A custom property type is found only by one of its keys, and needsKey is never
                // read, so an unkeyed word is not tried against the types Cobblemon would try it
                // on.
                val custom = CustomPokemonProperty.properties.firstOrNull { type -> key in type.keys }
                when {
                    custom != null -> custom.fromString(value)?.let { customProperties += it }
                    key == "species" -> species = value
                    key == "shiny" -> shiny = value == null || value == "true" || value == "yes"
                    key == "level" || key == "lvl" -> level = value?.toIntOrNull()
                    key == "aspect" && value != null -> aspects = aspects + value
                    value == null && Gender.entries.any { it.name.equals(key, true) } -> gender = Gender.valueOf(key.uppercase())
                    value == null && species == null && PokemonSpecies.getByName(key) != null -> species = key
                    value == null -> aspects = aspects + key
                }
            }
        }
    }
}

/**
 * The species list is data (standin/species.txt): a species per line, then what it evolves to:
 * `result` by level, `result@item` with an item (`!drop` adds what the evolution sheds).
 */
object PokemonSpecies {
    val observable = SimpleObservable<PokemonSpecies>()
    private val byId = LinkedHashMap<class_2960, Species>()
    val species: Collection<Species> get() = byId.values

    init {
        load()
    }

    fun getByIdentifier(id: class_2960): Species? = byId[id]

    fun getByName(name: String): Species? = byId[class_2960("cobblemon", name.substringAfter(':').lowercase())]

    /** Reloads the species, as a data pack reload does, and tells the subscribers. */
    fun reload() {
        load()
        observable.emit(this)
    }

    private fun load() {
        CobblemonItems.evolutionItems
        byId.clear()
        val lines = javaClass.getResourceAsStream("/standin/species.txt")!!.bufferedReader().readLines()
            .map { it.substringBefore('#').trim().split(Regex("\\s+")) }
            .filter { it.first().isNotEmpty() }
        for (line in lines) {
            val (name, forms) = line.first().split('/').let { it.first() to it.drop(1) }
            byId[class_2960("cobblemon", name)] = Species(name, forms)
        }
        for (line in lines) {
            val species = getByName(line.first().substringBefore('/'))!!
            for (evolution in line.drop(1)) {
                val result = PokemonProperties.parse(evolution.substringBefore('@'))
                val item = evolution.substringAfter('@', "").substringBefore('!')
                species.evolutions += if (item.isEmpty()) {
                    LevelUpEvolution("${species.name}_${result.species}", result)
                } else {
                    itemEvolution("${species.name}_${result.species}_item", result, item, evolution.substringAfter('!', ""))
                }
            }
        }
    }

    private fun itemEvolution(id: String, result: PokemonProperties, item: String, drop: String) = ItemInteractionEvolution(
        id = id,
        result = result,
        shedder = null,
        requiredContext = class_2073(
            Optional.of(class_6885.method_40246(class_7923.field_41178.method_47983(class_7923.field_41178.method_10223(class_2960.method_60654(item))!!))),
            class_2096.class_2100.field_9708,
            class_9329.field_49597,
            emptyMap(),
        ),
        optional = true,
        consumeHeldItem = true,
        requirements = mutableSetOf(),
        learnableMoves = mutableSetOf(),
        drops = com.cobblemon.mod.common.api.drop.DropTable().apply {
            if (drop.isNotEmpty()) entries += EvolutionItemDropEntry().apply { this.item = class_2960.method_60654(drop) }
        },
    )
}
