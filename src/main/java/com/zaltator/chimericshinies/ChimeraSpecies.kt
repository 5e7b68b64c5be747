/*
 * Holds a table of the species and form combinations that support chimera appearances. Each entry
 * records a slot count, spawn and fossil flags, body and sub-body variant lists, an appearance
 * mapping, suppressed shiny aspects and whether it needs the twinned-species config option.
 * Entries are grouped by species id. A lookup finds a Pokemon's current form by normalizing its
 * aspects and keeping only the form aspects that species' entries mention, then needs an exact set
 * match against the entries that are enabled. `ChimeraConfig` and `ChimeraCompat` are read on
 * every call, so the enabled set and the Cubone/Marowak slot counts follow their values at call
 * time.
 */
package com.zaltator.chimericshinies

import com.cobblemon.mod.common.api.pokemon.PokemonSpecies
import com.cobblemon.mod.common.pokemon.Pokemon
import net.minecraft.class_2960

object ChimeraSpecies {
    /**
     * Order matters. Within a species, the first enabled entry whose formAspects set equals the
     * current form wins. The default form is the first entry with no form aspects, or else the
     * species' first enabled entry. For example, Magnetite has only a `spaceworldmons` entry, so
     * that entry is its default.
     */
    private val supportedForms = listOf(
        support("cobblemon:bulbasaur", slotCount = 2),
        support("cobblemon:ivysaur", slotCount = 2),
        support("cobblemon:venusaur", slotCount = 2),
        support("cobblemon:venusaur", formAspects = setOf("mega"), slotCount = 2),
        support("cobblemon:venusaur", formAspects = setOf("gmax"), slotCount = 2),
        support("cobblemon:dhelmise"),
        support(
            "cobblemon:magnemite",
            suppressedShinyAspects = ChimeraSuppressionAspects.B_COMPONENT
        ),
        support("cobblemon:magneton"),
        support("cobblemon:magnezone"),
        support("cobblemon:magnetite", formAspects = setOf("spaceworldmons")),
        support("cobblemon:guardia", formAspects = setOf("spaceworldmons"), slotCount = 4),
        support("cobblemon:twinz", formAspects = setOf("spaceworldmons"), slotCount = 2),
        support(
            "cobblemon:hinaazu",
            formAspects = setOf("spaceworldmons"),
            bodyVariants = listOf("shiny", "normal"),
            appearanceMapping = ChimeraAppearanceMapping.DODUO_PROJECTION,
            requiresTwinnedSpeciesEnabled = true
        ),
        support("cobblemon:para", formAspects = setOf("spaceworldmons"), slotCount = 2),
        support(
            "cobblemon:calfaraf",
            formAspects = setOf("spaceworldmons"),
            slotCount = 2,
            requiresTwinnedSpeciesEnabled = true
        ),
        support("cobblemon:girafarig", formAspects = setOf("spaceworldmons"), slotCount = 2),
        support("cobblemon:girafarig", slotCount = 2, requiresTwinnedSpeciesEnabled = true),
        support("cobblemon:farigiraf", slotCount = 2, requiresTwinnedSpeciesEnabled = true),
        support(
            "cobblemon:tandemaus",
            formAspects = setOf("maushold-family-three"),
            slotCount = 2
        ),
        support(
            "cobblemon:tandemaus",
            formAspects = setOf("maushold-family-four"),
            slotCount = 2
        ),
        support(
            "cobblemon:maushold",
            formAspects = setOf("maushold-family-three"),
            slotCount = 2
        ),
        support(
            "cobblemon:maushold",
            formAspects = setOf("maushold-family-four"),
            slotCount = 2
        ),
        support("cobblemon:diglett", requiresTwinnedSpeciesEnabled = true),
        support(
            "cobblemon:diglett",
            formAspects = setOf("alolan"),
            requiresTwinnedSpeciesEnabled = true
        ),
        support("cobblemon:dugtrio", requiresTwinnedSpeciesEnabled = true),
        support(
            "cobblemon:dugtrio",
            formAspects = setOf("alolan"),
            requiresTwinnedSpeciesEnabled = true
        ),
        support(
            "cobblemon:doduo",
            bodyVariants = listOf("shiny", "normal"),
            appearanceMapping = ChimeraAppearanceMapping.DODUO_PROJECTION,
            requiresTwinnedSpeciesEnabled = true
        ),
        support(
            "cobblemon:dodrio",
            bodyVariants = listOf("shiny", "normal"),
            requiresTwinnedSpeciesEnabled = true
        ),
        support(
            "cobblemon:slowpoke",
            slotCount = 2,
            suppressedShinyAspects = ChimeraSuppressionAspects.A_COMPONENT
        ),
        support(
            "cobblemon:slowpoke",
            formAspects = setOf("galarian"),
            slotCount = 2,
            suppressedShinyAspects = ChimeraSuppressionAspects.A_COMPONENT
        ),
        support("cobblemon:slowbro", slotCount = 2),
        support("cobblemon:slowbro", formAspects = setOf("galarian"), slotCount = 2),
        support("cobblemon:slowbro", formAspects = setOf("mega"), slotCount = 2),
        support("cobblemon:slowking", slotCount = 2),
        support("cobblemon:slowking", formAspects = setOf("galarian"), slotCount = 2),
        support(
            "cobblemon:cubone",
            slotCount = 2,
            appearanceMapping = ChimeraAppearanceMapping.GUARDIA_LINE,
            suppressedShinyAspects = ChimeraSuppressionAspects.AB_COMPONENT_WITHOUT_CD
        ),
        support(
            "cobblemon:cubone",
            formAspects = setOf("region-bias-alola"),
            slotCount = 2
        ),
        support(
            "cobblemon:marowak",
            slotCount = 2,
            appearanceMapping = ChimeraAppearanceMapping.GUARDIA_LINE,
            suppressedShinyAspects = ChimeraSuppressionAspects.AB_COMPONENT_WITHOUT_CD
        ),
        support("cobblemon:marowak", formAspects = setOf("alolan"), slotCount = 2),
        support("cobblemon:koffing", slotCount = 2),
        support("cobblemon:koffing", formAspects = setOf("region-bias-galar"), slotCount = 2),
        support("cobblemon:weezing", slotCount = 2),
        support("cobblemon:weezing", formAspects = setOf("galarian"), slotCount = 2),
        support("cobblemon:paras", slotCount = 2),
        support("cobblemon:parasect", slotCount = 2),
        support("cobblemon:kangaskhan", slotCount = 2),
        support("cobblemon:kangaskhan", formAspects = setOf("mega"), slotCount = 2),
        support("cobblemon:dwebble", slotCount = 2),
        support("cobblemon:crustle", slotCount = 2),
        support("cobblemon:trubbish", slotCount = 2),
        support("cobblemon:garbodor", slotCount = 2),
        support("cobblemon:garbodor", formAspects = setOf("gmax"), slotCount = 2),
        support("cobblemon:honedge", slotCount = 2, requiresTwinnedSpeciesEnabled = true),
        support("cobblemon:doublade", slotCount = 2, requiresTwinnedSpeciesEnabled = true),
        support(
            "cobblemon:aegislash",
            formAspects = setOf("shield-forme"),
            slotCount = 2,
            requiresTwinnedSpeciesEnabled = true
        ),
        support(
            "cobblemon:aegislash",
            formAspects = setOf("blade-forme"),
            slotCount = 2,
            requiresTwinnedSpeciesEnabled = true
        ),
        support("cobblemon:wiglett"),
        support("cobblemon:wugtrio"),
        support("cobblemon:varoom", slotCount = 2),
        support("cobblemon:revavroom", slotCount = 2),
        support(
            "cobblemon:beldum",
            slotCount = 4,
            bodyVariants = listOf("shiny", "mixed", "normal_dominant", "normal"),
            subBodyVariants = listOf("shiny", "mixed", "normal_dominant", "normal"),
            suppressedShinyAspects = ChimeraSuppressionAspects.AB_COMPONENT_WITHOUT_CD
        ),
        support(
            "cobblemon:metang",
            slotCount = 4,
            bodyVariants = listOf("shiny", "mixed", "normal_dominant", "normal"),
            subBodyVariants = listOf("shiny", "mixed", "normal_dominant", "normal"),
            appearanceMapping = ChimeraAppearanceMapping.METANG_LINE,
            suppressedShinyAspects = ChimeraSuppressionAspects.AB_COMPONENT_WITHOUT_CD
        ),
        support(
            "cobblemon:metagross",
            slotCount = 4,
            bodyVariants = listOf("shiny", "mixed", "normal_dominant", "normal"),
            subBodyVariants = listOf("shiny", "mixed", "normal_dominant", "normal")
        ),
        support("cobblemon:dracozolt", slotCount = 2, specialFossil = true),
        support("cobblemon:arctozolt", slotCount = 2, specialFossil = true),
        support("cobblemon:dracovish", slotCount = 2, specialFossil = true),
        support("cobblemon:arctovish", slotCount = 2, specialFossil = true),
        support("cobblemon:yamask", slotCount = 2),
        support("cobblemon:yamask", formAspects = setOf("galarian"), slotCount = 2),
        support("cobblemon:cofagrigus", slotCount = 2),
        support("cobblemon:runerigus", formAspects = setOf("galarian"), slotCount = 2),
        support("cobblemon:klink", slotCount = 2),
        support("cobblemon:klang", slotCount = 2),
        support("cobblemon:klinklang", slotCount = 2),
        support("cobblemon:golett", slotCount = 2),
        support("cobblemon:golurk", slotCount = 2),
        support(
            "cobblemon:karrablast",
            slotCount = 2,
            spawnRolled = false,
            suppressedShinyAspects = ChimeraSuppressionAspects.A_COMPONENT
        ),
        support("cobblemon:escavalier", slotCount = 2),
        support("cobblemon:phantump", slotCount = 2),
        support("cobblemon:trevenant", slotCount = 2),
        support(
            "cobblemon:dreepy",
            appearanceMapping = ChimeraAppearanceMapping.DREEPY_LINE,
            suppressedShinyAspects = ChimeraSuppressionAspects.A_COMPONENT
        ),
        support("cobblemon:drakloak", appearanceMapping = ChimeraAppearanceMapping.DREEPY_LINE),
        support("cobblemon:dragapult"),
        support("cobblemon:vanillite", slotCount = 2, bodyVariants = listOf("shiny", "mixed", "normal")),
        support("cobblemon:vanillish", slotCount = 2, bodyVariants = listOf("shiny", "mixed", "normal")),
        support("cobblemon:vanilluxe", slotCount = 2, bodyVariants = listOf("shiny", "mixed", "normal")),
        support("cobblemon:thufizer")
    )

    /**
     * `groupBy` keeps table order within each species list, which the first-match lookups below
     * depend on.
     */
    private val formsBySpecies: Map<String, List<ChimeraFormSupport>> = supportedForms.groupBy { it.speciesId }

    /**
     * Unions the form aspects of every entry for a species, enabled or not. Venusaur gives {mega,
     * gmax}. A species listed only with empty aspects gives an empty set, so all of its aspects
     * are ignored when matching.
     */
    private val knownFormAspectsBySpecies: Map<String, LinkedHashSet<String>> = formsBySpecies.mapValues { (_, speciesForms) ->
        speciesForms.flatMapTo(LinkedHashSet()) { form -> form.formAspects }
    }

    // Default forms of these species get four slots when Spaceworld mons are present.
    private val spaceworldGuardiaLineFourSlotSpecies = setOf(
        "cobblemon:cubone",
        "cobblemon:marowak"
    )

    /**
     * Species whose body and sub-body variants are limited by the A/B and C/D mask bits.
     */
    private val beldumLineSpecies = setOf(
        "cobblemon:beldum",
        "cobblemon:metang",
        "cobblemon:metagross"
    )

    /**
     * Defaults describe a plain entry: three slots, spawn-rolled, not a fossil, no variants, no
     * mapping, no suppressed aspects, not gated by config.
     */
    private fun support(
        speciesId: String,
        formAspects: Set<String> = emptySet(),
        slotCount: Int = 3,
        spawnRolled: Boolean = true,
        specialFossil: Boolean = false,
        bodyVariants: List<String> = emptyList(),
        subBodyVariants: List<String> = emptyList(),
        appearanceMapping: ChimeraAppearanceMapping = ChimeraAppearanceMapping.NONE,
        suppressedShinyAspects: Set<String> = emptySet(),
        requiresTwinnedSpeciesEnabled: Boolean = false
    ): ChimeraFormSupport = ChimeraFormSupport(
        speciesId,
        formAspects,
        slotCount,
        spawnRolled,
        specialFossil,
        bodyVariants,
        subBodyVariants,
        appearanceMapping,
        suppressedShinyAspects,
        requiresTwinnedSpeciesEnabled
    )

    /**
     * Keeps species that have at least one enabled entry and that `PokemonSpecies` resolves once
     * the id string is parsed into an identifier. Unregistered ids are dropped. The LinkedHashSet
     * keeps table order.
     */
    fun supportedSpeciesIds(): Set<String> = formsBySpecies
        .filterValues { speciesForms -> speciesForms.any(::isSupportEnabled) }
        .keys
        .filterTo(LinkedHashSet()) { speciesId ->
            PokemonSpecies.getByIdentifier(class_2960.method_60654(speciesId)) != null
        }

    /**
     * Checks only the config gating, not the species registry, so it can return true for an id
     * that `supportedSpeciesIds` drops.
     */
    fun isSupportedSpeciesId(speciesId: String): Boolean = formsBySpecies[speciesId].orEmpty().any(::isSupportEnabled)

    fun isSupported(pokemon: Pokemon): Boolean = supportFor(pokemon) != null

    fun allowsSpawnRolledChimera(pokemon: Pokemon): Boolean = supportFor(pokemon)?.spawnRolled == true

    fun isSpecialFossilSpecies(pokemon: Pokemon): Boolean = supportFor(pokemon)?.specialFossil == true

    /**
     * Gives no fallback to the default form. A Venusaur with aspects {shiny, mega} reduces to
     * {mega} and matches the mega entry. One carrying both mega and gmax matches nothing and gives
     * null. So does a Magnetite without `spaceworldmons`.
     */
    fun supportFor(pokemon: Pokemon): ChimeraFormSupport? {
        val speciesId = pokemon.species.resourceIdentifier.toString()
        val currentForm = currentFormAspects(speciesId, pokemon.aspects)
        return formsBySpecies[speciesId].orEmpty()
            .asSequence()
            .filter(::isSupportEnabled)
            .firstOrNull { it.formAspects == currentForm }
    }

    fun supportForProperties(
        speciesId: String,
        propertyAspects: Iterable<String>,
        originalString: String?
    ): ChimeraFormSupport? {
        // Adds tokens split from the raw property string. For "cobblemon:koffing galar_bias" the
        // pieces "cobblemon" and "koffing" are not known Koffing aspects and are dropped, while
        // "galar_bias" normalizes to "region-bias-galar" and picks the Galar-bias entry.
        val currentForm = currentFormAspects(speciesId, propertyAspects + toAspectTokens(originalString))
        val speciesForms = formsBySpecies[speciesId].orEmpty().filter(::isSupportEnabled)
        speciesForms.firstOrNull { it.formAspects == currentForm }?.let { return it }
        // A recognized form aspect with no enabled matching entry gives null rather than the
        // default form, so an explicit form request is never swapped for another form.
        if (currentForm.isNotEmpty()) {
            return null
        }
        // Reached only when no known form aspect was given. With twinned species disabled,
        // Girafarig's default entry is filtered out and the `spaceworldmons` entry is returned
        // instead.
        return defaultFormSupport(speciesId)
    }

    fun suppressedShinyAspects(pokemon: Pokemon): Set<String> = supportFor(pokemon)?.suppressedShinyAspects.orEmpty()

    /**
     * Non-Guardia mappings pass straight through. `GUARDIA_LINE` is kept only when the effective
     * slot count is four, which in this table means default-form Cubone or Marowak with Spaceworld
     * mons present. Otherwise it becomes `NONE`.
     */
    fun appearanceMapping(pokemon: Pokemon): ChimeraAppearanceMapping {
        val support = supportFor(pokemon) ?: return ChimeraAppearanceMapping.NONE
        if (support.appearanceMapping != ChimeraAppearanceMapping.GUARDIA_LINE) {
            return support.appearanceMapping
        }
        return if (slotCount(support) == 4) {
            support.appearanceMapping
        } else {
            ChimeraAppearanceMapping.NONE
        }
    }

    fun bodyVariants(pokemon: Pokemon): List<String> = supportFor(pokemon)?.bodyVariants.orEmpty()

    /**
     * Uses the species' default form, not any particular form.
     */
    fun bodyVariants(speciesId: String): List<String> = defaultFormSupport(speciesId)?.bodyVariants.orEmpty()

    fun subBodyVariants(pokemon: Pokemon): List<String> = supportFor(pokemon)?.subBodyVariants.orEmpty()

    /**
     * Makes one variant per enabled entry, with duplicate ids collapsed. Venusaur yields default,
     * mega and gmax. Koffing yields default and galar-bias.
     */
    fun spawnFormVariants(speciesId: String): List<ChimeraSpawnFormVariant> = formsBySpecies[speciesId]
        .orEmpty()
        .filter(::isSupportEnabled)
        .map { form ->
            ChimeraSpawnFormVariant(
                id = form.formAspects.toSpawnVariantId(),
                formAspects = form.formAspects
            )
        }
        .distinctBy(ChimeraSpawnFormVariant::id)

    /**
     * Null when the id is unknown or belongs only to entries that are currently disabled.
     */
    fun formAspectsForSpawnVariant(speciesId: String, variantId: String): Set<String>? =
        spawnFormVariants(speciesId).firstOrNull { it.id == variantId }?.formAspects

    /**
     * Judged on the default form only. Returns an empty list when the species has no enabled entry
     * or the mask does not call for body variants.
     */
    fun eligibleBodyVariants(speciesId: String, mask: Int): List<String> {
        val support = defaultFormSupport(speciesId) ?: return emptyList()
        return if (support.usesBodyVariantForMask(mask)) {
            support.bodyVariants
        } else {
            emptyList()
        }
    }

    fun eligibleSubBodyVariants(speciesId: String, mask: Int): List<String> {
        val support = defaultFormSupport(speciesId) ?: return emptyList()
        return if (support.usesSubBodyVariantForMask(mask)) {
            support.subBodyVariants
        } else {
            emptyList()
        }
    }

    /**
     * False when the Pokemon's current form has no enabled entry.
     */
    fun usesBodyVariantForMask(pokemon: Pokemon, mask: Int): Boolean {
        return supportFor(pokemon)?.usesBodyVariantForMask(mask) == true
    }

    fun usesSubBodyVariantForMask(pokemon: Pokemon, mask: Int): Boolean {
        return supportFor(pokemon)?.usesSubBodyVariantForMask(mask) == true
    }

    /**
     * Empty both for an unsupported species and for a species whose default is the plain form, so
     * callers cannot tell those cases apart from this value.
     */
    fun defaultFormAspects(speciesId: String): Set<String> = defaultFormSupport(speciesId)?.formAspects.orEmpty()

    /**
     * A Pokemon whose form has no entry falls back to its species' default slot count, and then to
     * three.
     */
    fun slotCount(pokemon: Pokemon): Int {
        return supportFor(pokemon)?.let(::effectiveSlotCount)
            ?: slotCount(pokemon.species.resourceIdentifier.toString())
    }

    /**
     * Three when the species has no enabled entry.
     */
    fun slotCount(speciesId: String): Int {
        return defaultFormSupport(speciesId)?.let(::effectiveSlotCount) ?: 3
    }

    fun slotCount(support: ChimeraFormSupport): Int = effectiveSlotCount(support)

    /**
     * Uses the species' default-form slot count, so four-slot aspects appear for Cubone only while
     * Spaceworld mons are present.
     */
    fun validChimeraAspects(speciesId: String): List<String> {
        return ChimeraAspects.validForSlots(slotCount(speciesId))
    }

    fun validChimeraAspects(support: ChimeraFormSupport): List<String> {
        return ChimeraAspects.validForSlots(slotCount(support))
    }

    private fun defaultFormSupport(speciesId: String): ChimeraFormSupport? {
        // Disabled entries are removed before choosing, so the fallback to the first entry can
        // pick a form-specific entry.
        val speciesForms = formsBySpecies[speciesId].orEmpty().filter(::isSupportEnabled)
        return speciesForms.firstOrNull { it.formAspects.isEmpty() } ?: speciesForms.firstOrNull()
    }

    private fun isSupportEnabled(support: ChimeraFormSupport): Boolean {
        // Reads the config on every call, so a config change takes effect at once without
        // rebuilding the maps.
        return !support.requiresTwinnedSpeciesEnabled || ChimeraConfig.data.enableTwinnedSpeciesChimeras
    }

    /**
     * Default Cubone is listed with two slots but reports four when Spaceworld mons are present.
     * Alola-bias Cubone has form aspects and stays at two.
     */
    private fun effectiveSlotCount(support: ChimeraFormSupport): Int {
        return if (
            ChimeraCompat.hasSpaceworldMons &&
            support.formAspects.isEmpty() &&
            support.speciesId in spaceworldGuardiaLineFourSlotSpecies
        ) {
            4
        } else {
            support.slotCount
        }
    }

    // Body variants apply only when exactly one of the A/B bits is set for the Beldum and Metang lines.
    private fun ChimeraFormSupport.usesBodyVariantForMask(mask: Int): Boolean {
        if (bodyVariants.isEmpty()) {
            return false
        }
        if (speciesId in beldumLineSpecies) {
            // Masking keeps only A and B. A alone or B alone gives true, while both bits set or
            // neither bit set gives false.
            val abMask = mask and (ChimeraMasks.A or ChimeraMasks.B)
            return abMask == ChimeraMasks.A || abMask == ChimeraMasks.B
        }
        // Reached only for species outside `beldumLineSpecies` that carry the `METANG_LINE`
        // mapping.
        if (appearanceMapping == ChimeraAppearanceMapping.METANG_LINE) {
            val abMask = mask and (ChimeraMasks.A or ChimeraMasks.B)
            return abMask == ChimeraMasks.A || abMask == ChimeraMasks.B
        }
        // Any other species that lists body variants uses them whatever the mask is.
        return true
    }

    // Sub-body variants apply only to the Beldum line when exactly one of the C/D bits is set.
    private fun ChimeraFormSupport.usesSubBodyVariantForMask(mask: Int): Boolean {
        if (subBodyVariants.isEmpty()) {
            return false
        }
        // Same exclusivity rule as for A/B. C alone or D alone passes, while C plus D fails.
        val cdMask = mask and (ChimeraMasks.C or ChimeraMasks.D)
        return speciesId in beldumLineSpecies && (cdMask == ChimeraMasks.C || cdMask == ChimeraMasks.D)
    }

    private fun currentFormAspects(speciesId: String, aspects: Iterable<String>): Set<String> {
        val knownAspects = knownFormAspectsBySpecies[speciesId].orEmpty()
        // Species with no form-specific entries skip token work and always resolve to the default,
        // empty form.
        if (knownAspects.isEmpty()) {
            return emptySet()
        }
        // Normalizes first and then filters, so aliases such as "alola" count, and unrelated
        // aspects such as "shiny" are discarded. The LinkedHashSet compares by content, so order
        // does not affect the equality match.
        return aspects
            .mapNotNullTo(LinkedHashSet(), ::normalizeFormAspectToken)
            .filterTo(LinkedHashSet()) { it in knownAspects }
    }

    private fun toAspectTokens(token: String?): List<String> {
        if (token.isNullOrBlank()) {
            return emptyList()
        }
        // Runs of separators yield empty pieces. These become null in `normalizeFormAspectToken`
        // and are dropped.
        return token.split(' ', ':', '=', ',', ';')
    }

    private fun normalizeFormAspectToken(token: String): String? {
        // "Galar_Bias" becomes "galar-bias" and then maps to "region-bias-galar". A blank token
        // maps to null so it is skipped.
        val normalized = token.trim().lowercase().replace('_', '-')
        return when (normalized) {
            "" -> null
            "shield" -> "shield-forme"
            "blade" -> "blade-forme"
            "alola" -> "alolan"
            "galar" -> "galarian"
            "galar-bias" -> "region-bias-galar"
            "alola-bias" -> "region-bias-alola"
            else -> normalized
        }
    }

    private fun Set<String>.toSpawnVariantId(): String {
        if (isEmpty()) {
            return "default"
        }
        // Sorting gives a stable id whatever the set's order. The region-bias aspects are
        // shortened to the same aliases that `normalizeFormAspectToken` maps back to full form
        // aspects.
        return sorted().joinToString("+") { aspect ->
            when (aspect) {
                "region-bias-galar" -> "galar-bias"
                "region-bias-alola" -> "alola-bias"
                else -> aspect
            }
        }
    }
}
