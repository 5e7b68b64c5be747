/*
 * Decides, stores and exposes a supported Pokemon's four chimera flags (A–D) each time it spawns
 * or is refreshed. When any of the A, B or C keys is missing, the flags are set fresh. An explicit
 * fossil aspect applies the fossil state. Special fossils under compat clear every flag. A raw
 * shiny of an allowed species rolls the configured percent and then a weighted mask. Anything else
 * is cleared. Saved flags are re-derived instead and wiped once the Pokemon is no longer raw
 * shiny. Every path ends by normalizing the flags and rebuilding aspects from them, so the visible
 * aspects always match the stored flags.
 */
package com.zaltator.chimericshinies

import com.cobblemon.mod.common.pokemon.Pokemon
import kotlin.random.Random
import org.slf4j.LoggerFactory

object ChimeraSpawnApplier {

    private val LOGGER = LoggerFactory.getLogger("ChimericShinies")

    fun applyOnSpawnOrRefresh(pokemon: Pokemon) {
        if (!ChimeraSpecies.isSupported(pokemon)) return

        val rawShiny = pokemon.captureRawShinyState()
        val explicitFossilChimera =
            pokemon.aspects.contains("chimera-a") || pokemon.aspects.contains("chimera-b")
        val suppressFossilRoll = ChimeraCompat.hasSpecialFossils && ChimeraSpecies.isSpecialFossilSpecies(pokemon)

        val hasA = pokemon.persistentData.method_10545("chimeric_shinies:chimera_a")
        val hasB = pokemon.persistentData.method_10545("chimeric_shinies:chimera_b")
        val hasC = pokemon.persistentData.method_10545("chimeric_shinies:chimera_c")
        val hasD = pokemon.persistentData.method_10545("chimeric_shinies:chimera_d")
        // Saved state needs only A, B and C. Data that has those three but lacks D still counts as
        // saved, and D is filled in as false just below.
        val hasSavedChimeraState = hasA && hasB && hasC

        if (hasSavedChimeraState && !hasD) {
            pokemon.ensureChimeraKeysExist(defaultD = false)
        }

        if (!hasSavedChimeraState) {
            pokemon.ensureChimeraKeysExist()

            if (explicitFossilChimera) {
                pokemon.applyExplicitFossilChimeraState()
            } else if (suppressFossilRoll) {
                pokemon.setChimeraA(false)
                pokemon.setChimeraB(false)
                pokemon.setChimeraC(false)
                pokemon.setChimeraD(false)
            } else if (rawShiny && ChimeraSpecies.allowsSpawnRolledChimera(pokemon)) {
                val cfg = ChimeraConfig.data
                val percent = cfg.shinyChimeraChancePercent.coerceIn(0, 100)
                // nextInt(100) gives 0..99. With percent 25, the rolls 0..24 succeed, which is 25
                // in 100. Percent 0 never succeeds and 100 always does, which is why the config
                // value is clamped first.
                val becomesChimera = Random.nextInt(100) < percent
                if (!becomesChimera) {
                    pokemon.setChimeraA(false)
                    pokemon.setChimeraB(false)
                    pokemon.setChimeraC(false)
                    pokemon.setChimeraD(false)
                } else {
                    pokemon.applyChimeraMask(rollChimeraMaskForSpecies(pokemon))
                }
            } else {
                pokemon.setChimeraA(false)
                pokemon.setChimeraB(false)
                pokemon.setChimeraC(false)
                pokemon.setChimeraD(false)
            }
        } else {
            when {
                explicitFossilChimera -> pokemon.applyExplicitFossilChimeraState()
                suppressFossilRoll -> {
                    pokemon.setChimeraA(false)
                    pokemon.setChimeraB(false)
                    pokemon.setChimeraC(false)
                    pokemon.setChimeraD(false)
                }
                else -> pokemon.normalizeChimeraFlagsForSpecies()
            }
            // Saved flags survive only while the raw shiny state holds. An explicit fossil aspect
            // is exempt, so fossil chimeras keep their state even when not shiny.
            if (!rawShiny && !explicitFossilChimera) {
                pokemon.setChimeraA(false)
                pokemon.setChimeraB(false)
                pokemon.setChimeraC(false)
                pokemon.setChimeraD(false)
            }
        }

        // Runs on every branch, including the explicit and cleared ones, so the species' slot
        // rules are applied before aspects are rebuilt from the flags.
        pokemon.normalizeChimeraFlagsForSpecies()
        pokemon.updateChimeraAspects()

        LOGGER.debug(
            "Apply {} shiny={} explicitFossilChimera={} suppressFossilRoll={} slots={} A={} B={} C={} D={} mask={} derived={} aspects={}",
            pokemon.species.resourceIdentifier,
            rawShiny,
            explicitFossilChimera,
            suppressFossilRoll,
            ChimeraSpecies.slotCount(pokemon),
            pokemon.chimeraA,
            pokemon.chimeraB,
            pokemon.chimeraC,
            pokemon.chimeraD,
            pokemon.getChimeraMask().toString(2).padStart(4, '0'),
            pokemon.getDerivedChimeraAspect() ?: "none",
            pokemon.aspects
        )
    }

    data class WeightedMask(val mask: Int, val weight: Int)

    /**
     * Builds one outcome for each aspect valid at this slot count, pairing its mask with its
     * configured weight. Aspects with no mask or with a weight of 0 or less are dropped. If none
     * remain, it returns 0, which sets no flags.
     */
    private fun rollChimeraMaskForSpecies(pokemon: Pokemon): Int {
        val cfg = ChimeraConfig.data
        val slots = ChimeraSpecies.slotCount(pokemon)

        val outcomes = ChimeraAspects.validForSlots(slots)
            .mapNotNull { aspect ->
                ChimeraAspects.maskFor(aspect)?.let { mask -> WeightedMask(mask, weightForAspect(cfg, aspect)) }
            }
            .filter { it.weight > 0 }

        if (outcomes.isEmpty()) {
            LOGGER.warn("No valid chimera weights configured for slots={} species={}; defaulting to no chimera", slots, pokemon.species.resourceIdentifier)
            return 0
        }

        return rollWeightedMask(outcomes)
    }

    /**
     * Walks the cumulative weights. With weights 3 and 1 the total is 4. Rolls 0..2 return the
     * first mask, and roll 3 drops to 0 after subtracting 3, which is below 1, so it returns the
     * second.
     */
    private fun rollWeightedMask(outcomes: List<WeightedMask>): Int {
        val totalWeight = outcomes.sumOf { it.weight }
        if (totalWeight <= 0) return 0

        var roll = Random.nextInt(totalWeight)
        for (outcome in outcomes) {
            if (roll < outcome.weight) return outcome.mask
            roll -= outcome.weight
        }

        return 0
    }

    /**
     * Any aspect name not listed gets weight 0, so the filter in rollChimeraMaskForSpecies
     * excludes it.
     */
    private fun weightForAspect(cfg: ChimeraConfig.ConfigData, aspect: String): Int = when (aspect) {
        "chimera-abc" -> cfg.weightABC
        "chimera-abd" -> cfg.weightABD
        "chimera-acd" -> cfg.weightACD
        "chimera-bcd" -> cfg.weightBCD
        "chimera-ab" -> cfg.weightAB
        "chimera-ac" -> cfg.weightAC
        "chimera-ad" -> cfg.weightAD
        "chimera-bc" -> cfg.weightBC
        "chimera-bd" -> cfg.weightBD
        "chimera-cd" -> cfg.weightCD
        "chimera-a" -> cfg.weightA
        "chimera-b" -> cfg.weightB
        "chimera-c" -> cfg.weightC
        "chimera-d" -> cfg.weightD
        else -> 0
    }
}
