/*
 * Supplies chimera aspect strings to Cobblemon for live Pokémon and for parsed property strings.
 * For a Pokémon it relies on the Pokémon's own derived values. For properties it resolves the
 * species and looks up its ChimeraFormSupport. It then picks a requested chimera aspect and
 * derives the appearance, body and sub-body aspects from it. Nothing is returned unless a chimera
 * aspect is found, and registerProvider must run before Cobblemon calls either provide.
 */
package com.zaltator.chimericshinies

import com.cobblemon.mod.common.api.pokemon.PokemonProperties
import com.cobblemon.mod.common.api.pokemon.aspect.AspectProvider
import com.cobblemon.mod.common.pokemon.Pokemon

internal object ChimeraAspectProvider : AspectProvider {
    fun registerProvider() {
        AspectProvider.register(this)
    }

    /**
     * Unsupported species and Pokémon that should not show a chimera aspect get an empty set.
     * ensureBodyVariantForChimera runs before the derivations, so they see its result.
     */
    override fun provide(pokemon: Pokemon): Set<String> {
        if (!ChimeraSpecies.isSupported(pokemon)) {
            return emptySet()
        }

        if (!pokemon.shouldProvideChimeraAspect()) {
            return emptySet()
        }

        pokemon.ensureBodyVariantForChimera()

        // With no chimera aspect, the other three aspects are not returned either, even when they
        // are non-null.
        val chimeraAspect = pokemon.getDerivedChimeraAspect() ?: return emptySet()
        val appearanceAspect = pokemon.getDerivedChimeraAppearanceAspect()
        val chimeraBodyAspect = pokemon.getDerivedChimeraBodyAspect()
        val chimeraSubBodyAspect = pokemon.getDerivedChimeraSubBodyAspect()

        return setOfNotNull(chimeraAspect, appearanceAspect, chimeraBodyAspect, chimeraSubBodyAspect)
    }

    override fun provide(properties: PokemonProperties): Set<String> {
        // Species names are lowercased and namespaced before lookup, and a missing species yields
        // an empty set.
        val species = properties.species?.let(::toCobblemonSpeciesId) ?: return emptySet()
        val support = ChimeraSpecies.supportForProperties(
            speciesId = species,
            propertyAspects = properties.aspects,
            originalString = properties.originalString,
        ) ?: return emptySet()
        // The appearance aspect is computed from the chosen chimera aspect, so it must come after
        // that choice.
        val chimeraAspect = getRequestedChimeraAspect(properties, support) ?: return emptySet()
        val chimeraBodyAspect = getDerivedChimeraBodyAspect(properties, support)
        val chimeraSubBodyAspect = getDerivedChimeraSubBodyAspect(properties, support)
        val appearanceAspect = getDerivedChimeraAppearanceAspect(support, chimeraAspect)

        return setOfNotNull(chimeraAspect, appearanceAspect, chimeraBodyAspect, chimeraSubBodyAspect)
    }

    /**
     * "Dreepy" becomes "cobblemon:dreepy". "Other:Foo" already has a namespace, so it only becomes
     * "other:foo".
     */
    private fun toCobblemonSpeciesId(species: String): String {
        val normalizedSpecies = species.lowercase()
        return if (":" in normalizedSpecies) {
            normalizedSpecies
        } else {
            "cobblemon:$normalizedSpecies"
        }
    }

    private fun getDerivedChimeraAppearanceAspect(
        support: ChimeraFormSupport,
        chimeraAspect: String,
    ): String? {
        val mask = ChimeraAspects.maskFor(chimeraAspect) ?: return null

        // The chimera aspect's mask selects "a" or "b" per mapping. For DREEPY_LINE, mask 3 gives
        // b, 9 gives a and 15 gives null.
        return when (support.appearanceMapping) {
            ChimeraAppearanceMapping.NONE -> null
            ChimeraAppearanceMapping.DREEPY_LINE -> when (mask) {
                in 1..7 -> "chimera-appearance-b"
                in 8..14 -> "chimera-appearance-a"
                else -> null
            }
            // Only these six masks map: 6 gives b, 8 gives a, and 5 gives null.
            ChimeraAppearanceMapping.DODUO_PROJECTION -> when (mask) {
                2, 6, 10 -> "chimera-appearance-b"
                4, 8, 12 -> "chimera-appearance-a"
                else -> null
            }
            ChimeraAppearanceMapping.GUARDIA_LINE -> when {
                // Applies only to forms with exactly four slots; any other slot count gives no
                // appearance aspect.
                ChimeraSpecies.slotCount(support) != 4 -> null
                mask in 4..7 -> "chimera-appearance-b"
                mask in 8..11 -> "chimera-appearance-a"
                else -> null
            }
            ChimeraAppearanceMapping.METANG_LINE -> when (mask) {
                in 4..7 -> "chimera-appearance-b"
                in 8..11 -> "chimera-appearance-a"
                else -> null
            }
        }
    }

    private fun getDerivedChimeraBodyAspect(properties: PokemonProperties, support: ChimeraFormSupport): String? {
        // The first requested variant that the form supports wins, in the order shiny, mixed,
        // normal_dominant, normal. If both mixed and normal are requested and supported, the
        // result is "chimera-body-mixed".
        return when {
            hasRequestedAspect(properties, "chimera-body-shiny") && support.bodyVariants.contains("shiny") -> "chimera-body-shiny"
            hasRequestedAspect(properties, "chimera-body-mixed") && support.bodyVariants.contains("mixed") -> "chimera-body-mixed"
            hasRequestedAspect(properties, "chimera-body-normal-dominant") && support.bodyVariants.contains("normal_dominant") -> "chimera-body-normal-dominant"
            hasRequestedAspect(properties, "chimera-body-normal") && support.bodyVariants.contains("normal") -> "chimera-body-normal"
            else -> null
        }
    }

    private fun getDerivedChimeraSubBodyAspect(properties: PokemonProperties, support: ChimeraFormSupport): String? {
        // Uses the same priority as the body variant, checked against subBodyVariants.
        return when {
            hasRequestedAspect(properties, "chimera-sub-body-shiny") && support.subBodyVariants.contains("shiny") -> "chimera-sub-body-shiny"
            hasRequestedAspect(properties, "chimera-sub-body-mixed") && support.subBodyVariants.contains("mixed") -> "chimera-sub-body-mixed"
            hasRequestedAspect(properties, "chimera-sub-body-normal-dominant") && support.subBodyVariants.contains("normal_dominant") -> "chimera-sub-body-normal-dominant"
            hasRequestedAspect(properties, "chimera-sub-body-normal") && support.subBodyVariants.contains("normal") -> "chimera-sub-body-normal"
            else -> null
        }
    }

    private fun getRequestedChimeraAspect(
        properties: PokemonProperties,
        support: ChimeraFormSupport,
    ): String? {
        // Already parsed aspects take precedence over the raw string. Within them, the first valid
        // aspect in list order is returned.
        val validChimeraAspects = ChimeraSpecies.validChimeraAspects(support)
        val aspect = properties.aspects
            .firstOrNull { it in validChimeraAspects }
        if (aspect != null) {
            return aspect
        }

        // Fall back to the raw property string, accepting both "aspect" and "key=aspect" tokens
        return properties.originalString
            .split(Regex("\\s+"))
            .asSequence()
            .flatMap { token -> sequenceOf(token, token.substringAfter("=", "")) }
            .firstOrNull { it in validChimeraAspects }
    }

    private fun hasRequestedAspect(properties: PokemonProperties, aspect: String): Boolean {
        // Also matches either side of key=value, so "chimera-body-shiny=true" counts as a request;
        // the key side only with a value its property type accepts, so "=false" does not.
        return properties.aspects.contains(aspect) ||
            properties.originalString
                .split(Regex("\\s+"))
                .asSequence()
                .flatMap { token ->
                    val key = token.substringBefore("=", "").takeIf { ChimeraAspectPropertyType(it).fromString(token.substringAfter("=")) != null }
                    // For "chimera-body-shiny=yes" the candidates are the whole token,
                    // "chimera-body-shiny" and "yes". With "=false" the key candidate is null and
                    // never matches.
                    sequenceOf(token, key, token.substringAfter("=", ""))
                }
                .any { it == aspect }
    }
}
