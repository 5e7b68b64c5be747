/*
 * Stores per-Pokémon chimera state in the Pokémon's persistentData and turns it into aspect
 * strings for rendering. The state is four slot flags (A–D), a persisted raw-shiny value, and
 * optional body and sub-body variant strings. getChimeraMask packs the flags into an Int, which is
 * the input for aspect derivation and appearance mapping. ChimeraSpecies and
 * ChimeraBodyVariantRules supply the per-species rules. Mutators such as applyKarrablastShellState
 * finish by normalizing flags and refreshing aspects, and syncPartyStateToObservers then pushes
 * the result to the live entity and to party observers.
 */
package com.zaltator.chimericshinies

import com.cobblemon.mod.common.api.storage.party.PartyPosition
import com.cobblemon.mod.common.api.storage.party.PartyStore
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity
import com.cobblemon.mod.common.pokemon.Pokemon
import com.zaltator.chimericshinies.mixin.PokemonAccessor
import kotlin.random.Random

/**
 * Forced aspects tied to the main body variant; clearForcedBodyAspects strips every member in one
 * subtraction.
 */
val CHIMERA_BODY_ASPECTS = setOf(
    "chimera-body-shiny",
    "chimera-body-mixed",
    "chimera-body-normal-dominant",
    "chimera-body-normal"
)

/**
 * Sub-body counterpart of CHIMERA_BODY_ASPECTS, cleared as a group by clearForcedSubBodyAspects.
 */
val CHIMERA_SUB_BODY_ASPECTS = setOf(
    "chimera-sub-body-shiny",
    "chimera-sub-body-mixed",
    "chimera-sub-body-normal-dominant",
    "chimera-sub-body-normal"
)

val Pokemon.chimeraA: Boolean
    get() = persistentData.method_10577("chimeric_shinies:chimera_a")

val Pokemon.chimeraB: Boolean
    get() = persistentData.method_10577("chimeric_shinies:chimera_b")

val Pokemon.chimeraC: Boolean
    get() = persistentData.method_10577("chimeric_shinies:chimera_c")

val Pokemon.chimeraD: Boolean
    get() = persistentData.method_10577("chimeric_shinies:chimera_d")

fun Pokemon.setChimeraA(v: Boolean) {
    persistentData.method_10556("chimeric_shinies:chimera_a", v)
}

fun Pokemon.setChimeraB(v: Boolean) {
    persistentData.method_10556("chimeric_shinies:chimera_b", v)
}

fun Pokemon.setChimeraC(v: Boolean) {
    persistentData.method_10556("chimeric_shinies:chimera_c", v)
}

fun Pokemon.setChimeraD(v: Boolean) {
    persistentData.method_10556("chimeric_shinies:chimera_d", v)
}

fun Pokemon.hasPersistedRawShiny(): Boolean {
    return persistentData.method_10545("chimeric_shinies:raw_shiny")
}

fun Pokemon.getPersistedRawShiny(): Boolean {
    return persistentData.method_10577("chimeric_shinies:raw_shiny")
}

fun Pokemon.setPersistedRawShiny(v: Boolean) {
    persistentData.method_10556("chimeric_shinies:raw_shiny", v)
}

/**
 * Writes a default only for keys the presence check reports as missing, so flags already stored
 * are never overwritten.
 */
fun Pokemon.ensureChimeraKeysExist(
    defaultA: Boolean = false,
    defaultB: Boolean = false,
    defaultC: Boolean = false,
    defaultD: Boolean = false
) {
    if (!persistentData.method_10545("chimeric_shinies:chimera_a")) {
        persistentData.method_10556("chimeric_shinies:chimera_a", defaultA)
    }
    if (!persistentData.method_10545("chimeric_shinies:chimera_b")) {
        persistentData.method_10556("chimeric_shinies:chimera_b", defaultB)
    }
    if (!persistentData.method_10545("chimeric_shinies:chimera_c")) {
        persistentData.method_10556("chimeric_shinies:chimera_c", defaultC)
    }
    if (!persistentData.method_10545("chimeric_shinies:chimera_d")) {
        persistentData.method_10556("chimeric_shinies:chimera_d", defaultD)
    }
}

fun Pokemon.hasAnyChimeraFlag(): Boolean {
    return chimeraA || chimeraB || chimeraC || chimeraD
}

fun Pokemon.hasBodyVariant(): Boolean {
    return persistentData.method_10545("chimeric_shinies:body_variant")
}

fun Pokemon.hasSubBodyVariant(): Boolean {
    return persistentData.method_10545("chimeric_shinies:sub_body_variant")
}

fun Pokemon.getBodyVariant(): String? {
    if (!hasBodyVariant()) {
        return null
    }
    return persistentData.method_10558("chimeric_shinies:body_variant")
}

/**
 * Removes any forced main-body aspects before storing the new string, so a forced aspect cannot
 * sit next to a different stored variant.
 */
fun Pokemon.setBodyVariant(variant: String) {
    clearForcedBodyAspects()
    persistentData.method_10582("chimeric_shinies:body_variant", variant)
}

fun Pokemon.clearBodyVariant() {
    clearForcedBodyAspects()
    persistentData.method_10551("chimeric_shinies:body_variant")
}

fun Pokemon.getSubBodyVariant(): String? {
    if (!hasSubBodyVariant()) {
        return null
    }
    return persistentData.method_10558("chimeric_shinies:sub_body_variant")
}

fun Pokemon.setSubBodyVariant(variant: String) {
    clearForcedSubBodyAspects()
    persistentData.method_10582("chimeric_shinies:sub_body_variant", variant)
}

fun Pokemon.clearSubBodyVariant() {
    clearForcedSubBodyAspects()
    persistentData.method_10551("chimeric_shinies:sub_body_variant")
}

/**
 * Reassigns forcedAspects only when at least one main-body aspect is present; otherwise the
 * property is left untouched.
 */
fun Pokemon.clearForcedBodyAspects() {
    if (forcedAspects.none { it in CHIMERA_BODY_ASPECTS }) {
        return
    }
    forcedAspects = forcedAspects - CHIMERA_BODY_ASPECTS
}

fun Pokemon.clearForcedSubBodyAspects() {
    if (forcedAspects.none { it in CHIMERA_SUB_BODY_ASPECTS }) {
        return
    }
    forcedAspects = forcedAspects - CHIMERA_SUB_BODY_ASPECTS
}

// Flag A is the highest bit (8), flag D the lowest (1).
fun Pokemon.getChimeraMask(): Int {
    var mask = 0
    if (chimeraA) {
        mask = mask or ChimeraMasks.A
    }
    if (chimeraB) {
        mask = mask or ChimeraMasks.B
    }
    if (chimeraC) {
        mask = mask or ChimeraMasks.C
    }
    if (chimeraD) {
        mask = mask or ChimeraMasks.D
    }
    return mask
}

/**
 * Inverse of getChimeraMask: each flag is set from its own bit, so bits outside the four masks are
 * ignored.
 */
fun Pokemon.applyChimeraMask(mask: Int) {
    setChimeraA((mask and ChimeraMasks.A) != 0)
    setChimeraB((mask and ChimeraMasks.B) != 0)
    setChimeraC((mask and ChimeraMasks.C) != 0)
    setChimeraD((mask and ChimeraMasks.D) != 0)
}

/**
 * A mask is only valid if it sets no bits for slots the species lacks. With 2 slots, any C or D
 * bit yields null; with 3 slots, a D bit yields null. Other slot counts accept every mask.
 */
fun Pokemon.getDerivedChimeraAspect(): String? {
    val slots = ChimeraSpecies.slotCount(this)
    val mask = getChimeraMask()

    return when {
        slots == 2 -> if ((mask and (ChimeraMasks.C or ChimeraMasks.D)) == 0) ChimeraAspects.aspectForMask(mask) else null
        slots == 3 -> if ((mask and ChimeraMasks.D) == 0) ChimeraAspects.aspectForMask(mask) else null
        else -> ChimeraAspects.aspectForMask(mask)
    }
}

/**
 * Maps the packed mask to a second aspect by numeric value. For example, with DODUO_PROJECTION,
 * mask 6 gives chimera-appearance-b and 12 gives chimera-appearance-a. With DREEPY_LINE, 0 and 15
 * give null.
 */
fun Pokemon.getDerivedChimeraAppearanceAspect(): String? {
    val mask = getChimeraMask()
    return when (ChimeraSpecies.appearanceMapping(this)) {
        ChimeraAppearanceMapping.NONE -> null
        ChimeraAppearanceMapping.DODUO_PROJECTION -> when (mask) {
            2, 6, 10 -> "chimera-appearance-b"
            4, 8, 12 -> "chimera-appearance-a"
            else -> null
        }
        ChimeraAppearanceMapping.METANG_LINE -> when (mask) {
            in 4..7 -> "chimera-appearance-b"
            in 8..11 -> "chimera-appearance-a"
            else -> null
        }
        ChimeraAppearanceMapping.GUARDIA_LINE -> when (mask) {
            in 4..7 -> "chimera-appearance-b"
            in 8..11 -> "chimera-appearance-a"
            else -> null
        }
        ChimeraAppearanceMapping.DREEPY_LINE -> when (mask) {
            in 8..14 -> "chimera-appearance-a"
            in 1..7 -> "chimera-appearance-b"
            else -> null
        }
    }
}

/**
 * The variant strings match the keys weighted in rollBodyVariant; any other stored value, or no
 * value, gives null.
 */
fun Pokemon.getDerivedChimeraBodyAspect(): String? {
    return when (getBodyVariant()) {
        "shiny" -> "chimera-body-shiny"
        "mixed" -> "chimera-body-mixed"
        "normal_dominant" -> "chimera-body-normal-dominant"
        "normal" -> "chimera-body-normal"
        else -> null
    }
}

fun Pokemon.getDerivedChimeraSubBodyAspect(): String? {
    return when (getSubBodyVariant()) {
        "shiny" -> "chimera-sub-body-shiny"
        "mixed" -> "chimera-sub-body-mixed"
        "normal_dominant" -> "chimera-sub-body-normal-dominant"
        "normal" -> "chimera-sub-body-normal"
        else -> null
    }
}

/**
 * Clears flags the species has no slot for, and also resets the combination where every available
 * slot is flagged. For example, a 2-slot species with A, B and D set ends with no flags. Returns
 * true if anything was written.
 */
fun Pokemon.normalizeChimeraFlagsForSpecies(): Boolean {
    val slots = ChimeraSpecies.slotCount(this)
    var changed = false

    when (slots) {
        2 -> {
            if (chimeraC) { setChimeraC(false); changed = true }
            if (chimeraD) { setChimeraD(false); changed = true }
            if (chimeraA && chimeraB) {
                setChimeraA(false)
                setChimeraB(false)
                changed = true
            }
        }
        3 -> {
            if (chimeraD) { setChimeraD(false); changed = true }
            if (chimeraA && chimeraB && chimeraC) {
                setChimeraA(false)
                setChimeraB(false)
                setChimeraC(false)
                changed = true
            }
        }
        else -> {
            if (chimeraA && chimeraB && chimeraC && chimeraD) {
                setChimeraA(false)
                setChimeraB(false)
                setChimeraC(false)
                setChimeraD(false)
                changed = true
            }
        }
    }

    return changed
}

/**
 * Uses the computed aspect set when it is non-empty; only when that set is empty does it fall back
 * to the aspect derived from the current mask.
 */
fun Pokemon.hasConfiguredShinySuppressionAspect(): Boolean {
    val suppressedAspects = ChimeraSpecies.suppressedShinyAspects(this)
    if (suppressedAspects.isEmpty()) {
        return false
    }

    if (aspects.isNotEmpty()) {
        return aspects.any { it in suppressedAspects }
    }

    return getDerivedChimeraAspect()?.let { it in suppressedAspects } == true
}

/**
 * A persisted value takes precedence over the raw field. A persisted true also restores the raw
 * field if it reads false, so this getter can write. A persisted false is returned without
 * changing the raw field.
 */
fun Pokemon.getUnderlyingShiny(): Boolean {
    if (hasPersistedRawShiny()) {
        val persistedRawShiny = getPersistedRawShiny()
        // The cast only succeeds if the PokemonAccessor mixin is applied to Pokemon.
        val accessor = this as PokemonAccessor
        if (persistedRawShiny && !accessor.`chimericshinies$getRawShiny`()) {
            accessor.`chimericshinies$setRawShiny`(true)
        }
        return persistedRawShiny
    }

    return (this as PokemonAccessor).`chimericshinies$getRawShiny`()
}

/**
 * The shiny state counts as recovered if the raw field, the persisted value or any chimera flag
 * says so. Example: raw false, nothing persisted, flag B set, so the result is true and both the
 * raw field and the persisted key become true.
 */
fun Pokemon.captureRawShinyState(): Boolean {
    val accessor = this as PokemonAccessor
    val observedRawShiny = accessor.`chimericshinies$getRawShiny`()
    val recoveredRawShiny = observedRawShiny || getPersistedRawShiny() || hasAnyChimeraFlag()

    if (recoveredRawShiny && !observedRawShiny) {
        accessor.`chimericshinies$setRawShiny`(true)
    }

    // Writes when no key exists yet, or when the result is true, so a persisted true is never
    // downgraded here.
    if (!hasPersistedRawShiny() || recoveredRawShiny) {
        setPersistedRawShiny(recoveredRawShiny)
    }

    return recoveredRawShiny
}

fun Pokemon.usesShinySuppressionPath(): Boolean {
    return ChimeraSpecies.suppressedShinyAspects(this).isNotEmpty()
}

fun Pokemon.shouldSuppressShinyAspect(): Boolean {
    return getUnderlyingShiny() && hasConfiguredShinySuppressionAspect()
}

fun Pokemon.shouldShowSuppressedChimeraIcon(): Boolean {
    return !shiny && hasConfiguredShinySuppressionAspect()
}

fun Pokemon.shouldSuppressShinySendOutEffect(): Boolean {
    return hasConfiguredShinySuppressionAspect()
}

fun Pokemon.shouldProvideChimeraAspect(): Boolean {
    return getUnderlyingShiny()
}

/**
 * True sets the raw field directly. False goes through the shiny property instead, while the
 * persisted key still records false.
 */
fun Pokemon.setUnderlyingShiny(v: Boolean) {
    setPersistedRawShiny(v)

    if (v) {
        (this as PokemonAccessor).`chimericshinies$setRawShiny`(true)
    } else {
        shiny = false
    }
}

/**
 * A second updateAspects pass runs only when the Pokémon is shiny underneath, is not suppressed,
 * and the first pass produced no "shiny" aspect.
 */
fun Pokemon.updateChimeraAspects() {
    updateAspects()

    if (getUnderlyingShiny() && !shouldSuppressShinyAspect() && !aspects.contains("shiny")) {
        updateAspects()
    }
}

/**
 * Also clears both body variants and their forced aspects, unlike the per-flag setters.
 */
fun Pokemon.clearChimeraFlags() {
    setChimeraA(false)
    setChimeraB(false)
    setChimeraC(false)
    setChimeraD(false)
    clearBodyVariant()
    clearSubBodyVariant()
}

/**
 * "chimera-a" wins when both aspects are present. Without either aspect, all four flags are
 * cleared. Body variants are not changed.
 */
fun Pokemon.applyExplicitFossilChimeraState() {
    when {
        aspects.contains("chimera-a") -> {
            setChimeraA(true)
            setChimeraB(false)
            setChimeraC(false)
            setChimeraD(false)
        }
        aspects.contains("chimera-b") -> {
            setChimeraA(false)
            setChimeraB(true)
            setChimeraC(false)
            setChimeraD(false)
        }
        else -> {
            setChimeraA(false)
            setChimeraB(false)
            setChimeraC(false)
            setChimeraD(false)
        }
    }
}

/**
 * Main and sub variants are resolved independently. Each is cleared when the species supports
 * none, when no flag is set, or when the current mask does not use it. A stored variant that is
 * still supported is kept; otherwise a new one is rolled.
 */
fun Pokemon.ensureBodyVariantForChimera() {
    clearForcedBodyAspects()
    clearForcedSubBodyAspects()

    val supportedVariants = ChimeraBodyVariantRules.variantsFor(this)
    if (supportedVariants.isEmpty()) {
        clearBodyVariant()
    } else if (!hasAnyChimeraFlag() || !shouldUseBodyVariantForCurrentChimera()) {
        clearBodyVariant()
    } else {
        val existingVariant = getBodyVariant()
        if (existingVariant == null || existingVariant !in supportedVariants) {
            val rolledVariant = rollBodyVariant(supportedVariants)
            if (rolledVariant == null) {
                clearBodyVariant()
            } else {
                setBodyVariant(rolledVariant)
            }
        }
    }

    val supportedSubVariants = ChimeraBodyVariantRules.subVariantsFor(this)
    if (supportedSubVariants.isEmpty()) {
        clearSubBodyVariant()
    } else if (!hasAnyChimeraFlag() || !shouldUseSubBodyVariantForCurrentChimera()) {
        clearSubBodyVariant()
    } else {
        val existingVariant = getSubBodyVariant()
        if (existingVariant == null || existingVariant !in supportedSubVariants) {
            val rolledVariant = rollBodyVariant(supportedSubVariants)
            if (rolledVariant == null) {
                clearSubBodyVariant()
            } else {
                setSubBodyVariant(rolledVariant)
            }
        }
    }
}

private fun Pokemon.shouldUseBodyVariantForCurrentChimera(): Boolean {
    return ChimeraSpecies.usesBodyVariantForMask(this, getChimeraMask())
}

private fun Pokemon.shouldUseSubBodyVariantForCurrentChimera(): Boolean {
    return ChimeraSpecies.usesSubBodyVariantForMask(this, getChimeraMask())
}

/**
 * Weighted pick over variants that are both supported and positively weighted. Example: weights
 * shiny 1, mixed 2, normal_dominant 0, normal 3 give a total of 6. A roll of 0 picks shiny, 1–2
 * picks mixed, and 3–5 picks normal. A total of zero or less returns null.
 */
private fun rollBodyVariant(supportedVariants: List<String>): String? {
    val cfg = ChimeraConfig.data
    val weights = listOf(
        "shiny" to cfg.bodyWeightShiny,
        "mixed" to cfg.bodyWeightMixed,
        "normal_dominant" to cfg.bodyWeightNormalDominant,
        "normal" to cfg.bodyWeightNormal
    ).filter { (variant, weight) -> variant in supportedVariants && weight > 0 }

    val totalWeight = weights.sumOf { it.second }
    if (totalWeight <= 0) {
        return null
    }

    var roll = Random.nextInt(totalWeight)
    for ((variant, weight) in weights) {
        roll -= weight
        if (roll < 0) {
            return variant
        }
    }

    return null
}

/**
 * currentUnderlyingShiny and the two flags are read before any write. With a shiny shell, an
 * existing shell flag keeps A alone; a prior shiny or jaw flag becomes plain shiny with no flags;
 * otherwise the Pokémon becomes shiny with only A. Without a shiny shell, a shell flag clears
 * everything; a prior shiny or jaw flag gives shiny with only B; otherwise it is cleared.
 */
fun Pokemon.applyKarrablastShellState(useShinyShell: Boolean) {
    val currentUnderlyingShiny = getUnderlyingShiny()
    val hasShellFlag = chimeraA
    val hasJawFlag = chimeraB

    when {
        useShinyShell && hasShellFlag -> {
            setUnderlyingShiny(true)
            setChimeraA(true)
            setChimeraB(false)
            setChimeraC(false)
        }
        useShinyShell && (currentUnderlyingShiny || hasJawFlag) -> {
            setUnderlyingShiny(true)
            clearChimeraFlags()
        }
        useShinyShell -> {
            setUnderlyingShiny(true)
            setChimeraA(true)
            setChimeraB(false)
            setChimeraC(false)
        }
        !useShinyShell && hasShellFlag -> {
            setUnderlyingShiny(false)
            clearChimeraFlags()
        }
        !useShinyShell && (currentUnderlyingShiny || hasJawFlag) -> {
            setUnderlyingShiny(true)
            setChimeraA(false)
            setChimeraB(true)
            setChimeraC(false)
        }
        else -> {
            setUnderlyingShiny(false)
            clearChimeraFlags()
        }
    }

    // D is cleared after every branch, then flags are normalized for the species before aspects
    // are recomputed from them.
    setChimeraD(false)
    normalizeChimeraFlagsForSpecies()
    updateChimeraAspects()
}

/**
 * Entity aspects are always refreshed. The party packet is sent only when the store coordinates
 * exist and point to a party store and party position.
 */
fun Pokemon.syncPartyStateToObservers() {
    syncActiveEntityAspects()

    val coordinates = storeCoordinates.get()
    if (coordinates?.store is PartyStore && coordinates.position is PartyPosition) {
        val partyStore = coordinates.store as PartyStore
        val position = coordinates.position as PartyPosition
        PartySyncBridge.sendPartyPokemon(
            partyStore.uuid,
            position,
            this,
            partyStore.observingPlayers
        )
    }
}

/**
 * Returns early when there is no live entity. Otherwise it writes the current aspects as a set to
 * the entity's ASPECTS data.
 */
fun Pokemon.syncActiveEntityAspects() {
    val entity: PokemonEntity = this.entity ?: return
    entity.method_5841().method_12778(PokemonEntity.ASPECTS, aspects.toSet())
}
