/*
 * Registers the /chimera command tree with Brigadier and runs each subcommand against the caller's
 * party or the world. The subcommands set, clear, read or bulk-write the four chimera flags A-D of
 * one party Pokémon, pick its body variant, or spawn shiny chimera entities around the player.
 * Each party handler resolves a 1-based slot to a Pokémon and checks that the species is
 * supported. Handlers that change anything then refresh aspects and sync observers before
 * sendPokemonState prints the result, and the flag handlers also normalize first. Spawning expands
 * species, aspect, variant, body and quantity into every combination and places the entities on
 * rings around the player. register must be called for the callback to add the tree.
 */
package com.zaltator.chimericshinies

import com.cobblemon.mod.common.Cobblemon
import com.cobblemon.mod.common.api.pokemon.PokemonSpecies
import com.cobblemon.mod.common.api.pokemon.feature.SpeciesFeature
import com.cobblemon.mod.common.api.pokemon.feature.StringSpeciesFeature
import com.cobblemon.mod.common.api.storage.party.PlayerPartyStore
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity
import com.cobblemon.mod.common.pokemon.Pokemon
import com.mojang.brigadier.CommandDispatcher
import com.mojang.brigadier.arguments.BoolArgumentType
import com.mojang.brigadier.arguments.IntegerArgumentType
import com.mojang.brigadier.arguments.StringArgumentType
import com.mojang.brigadier.context.CommandContext
import com.mojang.brigadier.suggestion.Suggestions
import com.mojang.brigadier.suggestion.SuggestionsBuilder
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback
import net.minecraft.class_124
import net.minecraft.class_2168
import net.minecraft.class_2170
import net.minecraft.class_2561
import net.minecraft.class_5250
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import java.util.concurrent.CompletableFuture

/**
 * Stateless apart from the logger, so nothing carries over between invocations except what is
 * written into the Pokémon and the Cobblemon party store.
 */
object ChimeraCommand {

    /**
     * Both sendInfo overloads log here as well as messaging the source, and executeSpawn logs
     * failures here with the stack trace.
     */
    private val LOGGER: Logger = LoggerFactory.getLogger("ChimericShinies")

    /**
     * One body and sub-body pairing for one spawned entity. A null in either field makes the spawn
     * loop clear that part instead of setting it.
     */
    private data class SpawnBodySelection(val bodyVariant: String?, val subBodyVariant: String?)
    /**
     * One spawn variant. id is used only in the summary text, where null ids are dropped.
     * formAspects go through applyChimeraFormAspects. resolverVariant, which may be null, is
     * passed to applyResolverVariant.
     */
    private data class SpawnVariantSelection(
        val id: String?,
        val formAspects: Set<String>,
        val resolverVariant: ChimeraResolverVariant?
    )

    /**
     * Hooks registerTo into Fabric's command registration event and ignores the event's other two
     * arguments, so the same tree is added whatever they hold.
     */
    fun register() {
        CommandRegistrationCallback.EVENT.register { dispatcher, _, _ ->
            registerTo(dispatcher)
        }
    }

    /**
     * Every subcommand hangs off one "chimera" literal and is reached as /chimera <name>. Only the
     * spawn branch carries a requires check.
     */
    private fun registerTo(dispatcher: CommandDispatcher<class_2168>) {
        dispatcher.register(
            class_2170.method_9247("chimera")
                .then(buildSetCommand())
                .then(buildClearCommand())
                .then(buildGetCommand())
                .then(buildBitsCommand())
                .then(buildBodyCommand())
                .then(buildSpawnCommand())
        )
    }

    /**
     * Syntax is set <slot> <value> [partySlot]. Without partySlot the handler uses party slot 1.
     * With it, parsePartySlotArgument may reject the word, and the executor then returns 0 before
     * executeSet runs.
     */
    private fun buildSetCommand() = class_2170.method_9247("set")
        .then(
            class_2170.method_9244("slot", StringArgumentType.word())
                .suggests { _, builder ->
                    builder.suggest("a")
                    // These suggestions are only hints, because word() accepts any token.
                    // executeSet lowercases the slot and rejects anything other than a to d.
                    builder.suggest("b")
                    builder.suggest("c")
                    builder.suggest("d")
                    builder.buildFuture()
                }
                .then(
                    class_2170.method_9244("value", BoolArgumentType.bool())
                        .executes { executeSet(it, partySlot = 1) }
                        .then(
                            class_2170.method_9244("partySlot", StringArgumentType.word())
                                .suggests(::suggestPartySlots)
                                .executes { ctx ->
                                    val slot = parsePartySlotArgument(ctx) ?: return@executes 0
                                    executeSet(ctx, partySlot = slot)
                                }
                        )
                )
        )

    /**
     * Syntax is body get|clear [partySlot] or body set <variant> [partySlot]. Every branch
     * defaults to party slot 1, and the slot suggestions list only Pokémon whose
     * ChimeraBodyVariantRules list is non-empty.
     */
    private fun buildBodyCommand() = class_2170.method_9247("body")
        .then(
            class_2170.method_9247("get")
                .executes { executeBodyGet(it, partySlot = 1) }
                .then(
                    class_2170.method_9244("partySlot", StringArgumentType.word())
                        .suggests(::suggestPartySlotsWithBodyVariants)
                        .executes { ctx ->
                            val slot = parsePartySlotArgument(ctx) ?: return@executes 0
                            executeBodyGet(ctx, partySlot = slot)
                        }
                )
        )
        .then(
            class_2170.method_9247("clear")
                .executes { executeBodyClear(it, partySlot = 1) }
                .then(
                    class_2170.method_9244("partySlot", StringArgumentType.word())
                        .suggests(::suggestPartySlotsWithBodyVariants)
                        .executes { ctx ->
                            val slot = parsePartySlotArgument(ctx) ?: return@executes 0
                            executeBodyClear(ctx, partySlot = slot)
                        }
                )
        )
        .then(
            class_2170.method_9247("set")
                .then(
                    class_2170.method_9244("variant", StringArgumentType.word())
                        .suggests { ctx, builder ->
                            val pokemon = getPokemonForBodySuggestion(ctx)
                            // Uses the resolved Pokémon's own variant list when
                            // getPokemonForBodySuggestion finds one, and otherwise falls back to
                            // the fixed list below.
                            val variants = if (pokemon != null) {
                                ChimeraBodyVariantRules.variantsFor(pokemon)
                            } else {
                                // The fallback list is only a suggestion. executeBodySet validates
                                // the word against ChimeraBodyVariantRules.variantsFor for the
                                // actual Pokémon.
                                listOf("shiny", "mixed", "normal_dominant", "normal")
                            }
                            variants.forEach { builder.suggest(it) }
                            builder.buildFuture()
                        }
                        .executes { ctx ->
                            executeBodySet(ctx, partySlot = 1, StringArgumentType.getString(ctx, "variant"))
                        }
                        .then(
                            class_2170.method_9244("partySlot", StringArgumentType.word())
                                .suggests(::suggestPartySlotsWithBodyVariants)
                                .executes { ctx ->
                                    val slot = parsePartySlotArgument(ctx) ?: return@executes 0
                                    executeBodySet(ctx, partySlot = slot, StringArgumentType.getString(ctx, "variant"))
                                }
                        )
                )
        )

    /**
     * Syntax is spawn <species> [aspect [quantity | variant <v> [quantity | body <b> [quantity]] |
     * body <b> [quantity]]]. An omitted aspect means "all", and an omitted variant or body is
     * passed as null, which executeSpawnUnsafe expands to every choice. The argument type limits
     * quantity to 1..256, and it multiplies every combination, so the entity count can be far
     * higher.
     */
    private fun buildSpawnCommand() = class_2170.method_9247("spawn")
        .requires { it.method_9259(2) }
        .then(
            class_2170.method_9244("species", StringArgumentType.word())
                .suggests { _, builder ->
                    ChimeraSpecies.supportedSpeciesIds()
                        .sorted()
                        .forEach { builder.suggest(it.substringAfter(":")) }
                    // Suggestions drop the namespace. normalizeSpeciesId puts "cobblemon:" back on
                    // any typed word without a colon.
                    builder.buildFuture()
                }
                .executes { executeSpawn(it, aspectArg = "all", variantArg = null, bodyArg = null, quantity = 1) }
                .then(
                    class_2170.method_9244("aspect", StringArgumentType.word())
                        .suggests { ctx, builder ->
                            builder.suggest("all")
                            // species comes before aspect in the tree, so its parsed value is
                            // already in the context while aspect is being completed.
                            val speciesArg = StringArgumentType.getString(ctx, "species")
                            val speciesId = normalizeSpeciesId(speciesArg)
                            ChimeraSpecies.validChimeraAspects(speciesId).forEach { builder.suggest(it) }
                            builder.buildFuture()
                        }
                        .executes { ctx ->
                            val aspectArg = StringArgumentType.getString(ctx, "aspect")
                            executeSpawn(ctx, aspectArg, variantArg = null, bodyArg = null, quantity = 1)
                        }
                        .then(
                            class_2170.method_9244("quantity", IntegerArgumentType.integer(1, 256))
                                .executes { ctx ->
                                    val aspectArg = StringArgumentType.getString(ctx, "aspect")
                                    val quantity = IntegerArgumentType.getInteger(ctx, "quantity")
                                    executeSpawn(ctx, aspectArg, variantArg = null, bodyArg = null, quantity)
                                }
                        )
                        .then(
                            class_2170.method_9247("variant")
                                .then(
                                    class_2170.method_9244("variant", StringArgumentType.word())
                                        .suggests(::suggestSpawnResolverVariants)
                                        .executes { ctx ->
                                            val aspectArg = StringArgumentType.getString(ctx, "aspect")
                                            val variantArg = StringArgumentType.getString(ctx, "variant")
                                            // The literal "variant" and the argument "variant"
                                            // share a name. getString reads the argument, because
                                            // Brigadier does not store literals as arguments.
                                            executeSpawn(ctx, aspectArg, variantArg, bodyArg = null, quantity = 1)
                                        }
                                        .then(
                                            class_2170.method_9244("quantity", IntegerArgumentType.integer(1, 256))
                                                .executes { ctx ->
                                                    val aspectArg = StringArgumentType.getString(ctx, "aspect")
                                                    val variantArg = StringArgumentType.getString(ctx, "variant")
                                                    val quantity = IntegerArgumentType.getInteger(ctx, "quantity")
                                                    executeSpawn(ctx, aspectArg, variantArg, bodyArg = null, quantity)
                                                }
                                        )
                                        .then(
                                            class_2170.method_9247("body")
                                                .then(
                                                    class_2170.method_9244("body", StringArgumentType.word())
                                                        .suggests(::suggestSpawnBodyVariants)
                                                        .executes { ctx ->
                                                            val aspectArg = StringArgumentType.getString(ctx, "aspect")
                                                            val variantArg = StringArgumentType.getString(ctx, "variant")
                                                            val bodyArg = StringArgumentType.getString(ctx, "body")
                                                            executeSpawn(ctx, aspectArg, variantArg, bodyArg, quantity = 1)
                                                        }
                                                        .then(
                                                            class_2170.method_9244("quantity", IntegerArgumentType.integer(1, 256))
                                                                .executes { ctx ->
                                                                    val aspectArg = StringArgumentType.getString(ctx, "aspect")
                                                                    val variantArg = StringArgumentType.getString(ctx, "variant")
                                                                    val bodyArg = StringArgumentType.getString(ctx, "body")
                                                                    val quantity = IntegerArgumentType.getInteger(ctx, "quantity")
                                                                    executeSpawn(ctx, aspectArg, variantArg, bodyArg, quantity)
                                                                }
                                                        )
                                                )
                                        )
                                )
                        )
                        .then(
                            class_2170.method_9247("body")
                                .then(
                                    class_2170.method_9244("body", StringArgumentType.word())
                                        .suggests(::suggestSpawnBodyVariants)
                                        .executes { ctx ->
                                            val aspectArg = StringArgumentType.getString(ctx, "aspect")
                                            val bodyArg = StringArgumentType.getString(ctx, "body")
                                            // This body-only branch passes variantArg = null, so
                                            // selectSpawnVariants applies its no-request expansion
                                            // alongside the chosen body.
                                            executeSpawn(ctx, aspectArg, variantArg = null, bodyArg, quantity = 1)
                                        }
                                        .then(
                                            class_2170.method_9244("quantity", IntegerArgumentType.integer(1, 256))
                                                .executes { ctx ->
                                                    val aspectArg = StringArgumentType.getString(ctx, "aspect")
                                                    val bodyArg = StringArgumentType.getString(ctx, "body")
                                                    val quantity = IntegerArgumentType.getInteger(ctx, "quantity")
                                                    executeSpawn(ctx, aspectArg, variantArg = null, bodyArg, quantity)
                                                }
                                        )
                                )
                        )
                )
        )

    /**
     * Syntax is clear [partySlot]. Unlike set and bits, it has no shiny requirement.
     */
    private fun buildClearCommand() = class_2170.method_9247("clear")
        .executes { executeClear(it, partySlot = 1) }
        .then(
            class_2170.method_9244("partySlot", StringArgumentType.word())
                .suggests(::suggestPartySlots)
                .executes { ctx ->
                    val slot = parsePartySlotArgument(ctx) ?: return@executes 0
                    executeClear(ctx, partySlot = slot)
                }
        )

    /**
     * Read-only. It prints the state through sendPokemonState and neither changes the Pokémon nor
     * syncs it.
     */
    private fun buildGetCommand() = class_2170.method_9247("get")
        .executes { executeGet(it, partySlot = 1) }
        .then(
            class_2170.method_9244("partySlot", StringArgumentType.word())
                .suggests(::suggestPartySlots)
                .executes { ctx ->
                    val slot = parsePartySlotArgument(ctx) ?: return@executes 0
                    executeGet(ctx, partySlot = slot)
                }
        )

    /**
     * Syntax is bits <bits> [partySlot]. In the slot branch the bits are parsed before the slot,
     * so a bad mask is reported and the command stops before the slot is checked.
     */
    private fun buildBitsCommand() = class_2170.method_9247("bits")
        .then(
            class_2170.method_9244("bits", StringArgumentType.word())
                .suggests { _, builder ->
                    // single digit (decimal mask 0..9)
                    builder.suggest("0"); builder.suggest("1")
                    builder.suggest("2")
                    builder.suggest("3")
                    builder.suggest("4")
                    builder.suggest("5")
                    builder.suggest("6")
                    builder.suggest("7")
                    builder.suggest("8")
                    builder.suggest("9")

                    // 2-bit (expands to 4-bit by appending two zeros)
                    builder.suggest("00")
                    builder.suggest("01")
                    builder.suggest("10")
                    builder.suggest("11")

                    // 3-bit (expands to 4-bit by appending one zero)
                    builder.suggest("000")
                    builder.suggest("001")
                    builder.suggest("010")
                    builder.suggest("011")
                    builder.suggest("100")
                    builder.suggest("101")
                    builder.suggest("110")
                    builder.suggest("111")

                    // 4-bit (native mask)
                    builder.suggest("0000")
                    builder.suggest("0001")
                    builder.suggest("0010")
                    builder.suggest("0011")
                    builder.suggest("0100")
                    builder.suggest("0101")
                    builder.suggest("0110")
                    builder.suggest("0111")
                    builder.suggest("1000")
                    builder.suggest("1001")
                    builder.suggest("1010")
                    builder.suggest("1011")
                    builder.suggest("1100")
                    builder.suggest("1101")
                    builder.suggest("1110")
                    builder.buildFuture()
                }
                .executes { ctx ->
                    val bitsRaw = StringArgumentType.getString(ctx, "bits")
                    // A single digit is decimal and anything longer is binary padded on the right.
                    // For example, "1" gives mask 1 (0001), while "01" becomes "0100", which is
                    // mask 4.
                    val bits = parseBitsInput(bitsRaw, ctx.source) ?: return@executes 0
                    executeBits(ctx, bits, partySlot = 1)
                }
                .then(
                    class_2170.method_9244("partySlot", StringArgumentType.word())
                        .suggests(::suggestPartySlots)
                        .executes { ctx ->
                            val bitsRaw = StringArgumentType.getString(ctx, "bits")
                            val bits = parseBitsInput(bitsRaw, ctx.source) ?: return@executes 0
                            val slot = parsePartySlotArgument(ctx) ?: return@executes 0
                            executeBits(ctx, bits, partySlot = slot)
                        }
                )
        )

    /**
     * Has three outcomes. It returns (null, null) when method_9207 throws, which is reported as
     * players-only. It returns (null, party) when the slot is empty and (pokemon, party)
     * otherwise. The messages are sent here, so callers only need to return 0 on a null Pokémon.
     */
    private fun getPokemonInSlot(source: class_2168, partySlot1Based: Int): Pair<Pokemon?, PlayerPartyStore?> {
        val player = try {
            source.method_9207()
        } catch (e: Exception) {
            source.method_9213(class_2561.method_43470("Players only."))
            return Pair(null, null)
        }

        val party = Cobblemon.storage.getParty(player)
        // party.get takes a 0-based index, so slot 1 reads index 0. Callers pass either the
        // default 1 or a value already limited to 1..6.
        val pokemon = party.get(partySlot1Based - 1)

        if (pokemon == null) {
            source.method_9213(class_2561.method_43470("No Pokémon in party slot $partySlot1Based."))
            return Pair(null, party)
        }

        return Pair(pokemon, party)
    }

    /**
     * Suggests only occupied slots whose Pokémon passes ChimeraSpecies.isSupported. For a source
     * where method_9207 throws, it returns an empty suggestion set and reports nothing.
     */
    private fun suggestPartySlots(
        ctx: CommandContext<class_2168>,
        builder: SuggestionsBuilder
    ): CompletableFuture<Suggestions> {
        val player = try {
            ctx.source.method_9207()
        } catch (e: Exception) {
            return builder.buildFuture()
        }

        val party = Cobblemon.storage.getParty(player)

        // Scans the fixed indices 0..5, which are the slots 1..6 that parsePartySlotArgument
        // accepts.
        for (index in 0 until 6) {
            val pokemon = party.get(index) ?: continue
            if (!ChimeraSpecies.isSupported(pokemon)) continue
            builder.suggest(partySuggestion(pokemon, index + 1))
        }

        return builder.buildFuture()
    }

    /**
     * Runs the same scan as suggestPartySlots, but filters on a non-empty body-variant list.
     * getPokemonWithBodyVariants later also requires isSupported.
     */
    private fun suggestPartySlotsWithBodyVariants(
        ctx: CommandContext<class_2168>,
        builder: SuggestionsBuilder
    ): CompletableFuture<Suggestions> {
        val player = try {
            ctx.source.method_9207()
        } catch (e: Exception) {
            return builder.buildFuture()
        }

        val party = Cobblemon.storage.getParty(player)
        for (index in 0 until 6) {
            val pokemon = party.get(index) ?: continue
            if (ChimeraBodyVariantRules.variantsFor(pokemon).isEmpty()) continue
            builder.suggest(partySuggestion(pokemon, index + 1))
        }

        return builder.buildFuture()
    }

    /**
     * Rebuilds the same form and resolver lists that executeSpawnUnsafe builds, so the suggested
     * ids are the ones selectSpawnVariants can match.
     */
    private fun suggestSpawnResolverVariants(
        ctx: CommandContext<class_2168>,
        builder: SuggestionsBuilder
    ): CompletableFuture<Suggestions> {
        val speciesArg = StringArgumentType.getString(ctx, "species")
        val speciesId = normalizeSpeciesId(speciesArg)
        val formVariants = ChimeraSpecies.spawnFormVariants(speciesId)
        val formAspectIds = LinkedHashSet<String>()
        formVariants.forEach { formAspectIds.addAll(it.formAspects) }
        // Keeps a resolver variant only if it overrides gender or forces at least one aspect that
        // no form variant of the species already lists.
        val resolverVariants = ChimeraResolverVariantRules.variantsFor(speciesId).filter { variant ->
            variant.genderOverride != null || variant.forcedAspects.any { it !in formAspectIds }
        }
        // "default" is suggested only when there is a real choice. For example, one form variant
        // with id "default" and no resolvers gives ["default"], the filter removes it, and then
        // not even "all" is suggested.
        val choices = spawnVariantIds(formVariants, resolverVariants)
            .filter { it != "default" || formVariants.size > 1 || resolverVariants.isNotEmpty() }

        if (choices.isNotEmpty()) {
            builder.suggest("all")
            choices.forEach { builder.suggest(it) }
        }

        return builder.buildFuture()
    }

    /**
     * Suggests "all" plus the species-wide body list only when that list is non-empty. At spawn
     * time each aspect's mask narrows the choices further through eligibleBodyVariants.
     */
    private fun suggestSpawnBodyVariants(
        ctx: CommandContext<class_2168>,
        builder: SuggestionsBuilder
    ): CompletableFuture<Suggestions> {
        val speciesArg = StringArgumentType.getString(ctx, "species")
        val speciesId = normalizeSpeciesId(speciesArg)
        val variants = ChimeraBodyVariantRules.variantsFor(speciesId)

        if (variants.isNotEmpty()) {
            builder.suggest("all")
            variants.forEach { builder.suggest(it) }
        }

        return builder.buildFuture()
    }

    /**
     * The leading slot number is the part parsePartySlotArgument reads back. The rest is a label,
     * with characters other than letters, digits and '-' turned into '-' to keep it one word.
     */
    private fun partySuggestion(pokemon: Pokemon, slot1Based: Int): String {
        val speciesName = pokemon.species.translatedName.string
            .replace(Regex("[^A-Za-z0-9-]"), "-")
        // The gender enum name is lowercased and then capitalized, so a gender named MALE shows as
        // Male.
        val genderName = pokemon.gender.name.lowercase()
            .replaceFirstChar { it.titlecase() }
        // Tests the underlying shiny flag, the same one that set and bits require.
        val shinyTag = if (pokemon.getUnderlyingShiny()) "-Shiny" else ""

        // For slot 2, a level-5 shiny female gives "2-<name>-Female-Shiny-Lv5", and the leading
        // "2" is the only part that is parsed back.
        return "$slot1Based-$speciesName-$genderName$shinyTag-Lv${pokemon.level}"
    }

    /**
     * Only the leading digits are read, so a suggestion like "2-Pikachu-Male-Lv5" and a plain "2"
     * both select slot 2. Anything outside 1..6, or with no leading digit, is reported and the
     * command returns 0.
     */
    private fun parsePartySlotArgument(ctx: CommandContext<class_2168>): Int? {
        val raw = StringArgumentType.getString(ctx, "partySlot")
        // takeWhile stops at the first non-digit. "12-x" yields 12, which fails the range check,
        // and "-2" yields an empty string, so toIntOrNull gives null.
        val slot = raw.takeWhile { it.isDigit() }.toIntOrNull()
        if (slot == null || slot !in 1..6) {
            ctx.source.method_9213(class_2561.method_43470("Party slot must start with a number from 1 to 6."))
            return null
        }
        return slot
    }

    /**
     * Best-effort lookup for suggestions. A missing partySlot argument, a word without a leading
     * digit or a source where method_9207 throws each yield null, and unlike
     * parsePartySlotArgument nothing is reported.
     */
    private fun getPokemonForBodySuggestion(ctx: CommandContext<class_2168>): Pokemon? {
        val rawSlot = runCatching { StringArgumentType.getString(ctx, "partySlot") }.getOrNull() ?: return null
        val slot = rawSlot.takeWhile { it.isDigit() }.toIntOrNull() ?: return null
        val player = runCatching { ctx.source.method_9207() }.getOrNull() ?: return null
        val party = Cobblemon.storage.getParty(player)
        return party.get(slot - 1)
    }

    /**
     * Shared gate for the flag and body commands. The slot must hold a Pokémon that
     * ChimeraSpecies.isSupported accepts, and each failure is reported before null is returned.
     */
    private fun getSupportedPokemon(source: class_2168, partySlot: Int): Pokemon? {
        val (pokemon, _) = getPokemonInSlot(source, partySlot)
        if (pokemon == null) return null

        if (!ChimeraSpecies.isSupported(pokemon)) {
            source.method_9213(class_2561.method_43470(
                "Unsupported species for chimerism: ${pokemon.species.resourceIdentifier}"
            ))
            return null
        }

        return pokemon
    }

    /**
     * Plain-text variant: the same string is logged and sent to the source.
     */
    private fun sendInfo(source: class_2168, msg: String) {
        LOGGER.info(msg)
        source.method_9226({ class_2561.method_43470(msg) }, false)
    }

    /**
     * Variant for styled text. The styled component goes to the source, while logMessage, a flat
     * string with the same fields, goes to the log.
     */
    private fun sendInfo(source: class_2168, message: class_2561, logMessage: String) {
        LOGGER.info(logMessage)
        source.method_9226({ message }, false)
    }

    /**
     * Shows the mask before and after when normalizeChimeraFlagsForSpecies reported a change,
     * together with the species' ChimeraSpecies.slotCount.
     */
    private fun sendNormalizedWarning(source: class_2168, pokemon: Pokemon, requestedBits4: String, appliedBits4: String) {
        sendInfo(source, "⚠ Adjusted chimera flags for this species (slotCount=${ChimeraSpecies.slotCount(pokemon)}). Requested=$requestedBits4 -> applied=$appliedBits4.")
    }

    /**
     * The order of steps matters. One flag is written, the requested mask is captured before
     * normalization so the warning can show what was asked for, and the aspects are recomputed
     * from the final flags before observers are synced and the state is printed.
     */
    private fun executeSet(ctx: CommandContext<class_2168>, partySlot: Int): Int {
        val source = ctx.source
        val pokemon = getSupportedPokemon(source, partySlot) ?: return 0
        // Checks getUnderlyingShiny, not pokemon.shiny. sendPokemonState prints both values
        // because they are read separately.
        if (!pokemon.getUnderlyingShiny()) {
            source.method_9213(class_2561.method_43470("Chimeric aspects are shiny-only. This Pokémon is not shiny."))
            return 0
        }
        val slot = StringArgumentType.getString(ctx, "slot").lowercase()
        val value = BoolArgumentType.getBool(ctx, "value")

        pokemon.ensureChimeraKeysExist(false, false, false, false)

        when (slot) {
            "a" -> pokemon.setChimeraA(value)
            "b" -> pokemon.setChimeraB(value)
            "c" -> pokemon.setChimeraC(value)
            "d" -> pokemon.setChimeraD(value)
            else -> {
                source.method_9213(class_2561.method_43470("Slot must be 'a', 'b', 'c', or 'd'."))
                return 0
            }
        }

        // The mask is printed as four binary digits. toString(2) drops leading zeros, so mask 5
        // becomes "101", and padStart restores "0101".
        val requestedBits4 = pokemon.getChimeraMask().toString(2).padStart(4, '0')
        // A true result means the species rules changed the flags. In that case the mask is read
        // again afterwards to get the applied value for the warning.
        val normalized = pokemon.normalizeChimeraFlagsForSpecies()

        // Aspects are rebuilt before syncing, so observers receive the normalized flags rather
        // than the raw request.
        pokemon.updateChimeraAspects()
        pokemon.syncPartyStateToObservers()

        sendPokemonState(source, "Set chimera-$slot=$value", partySlot, pokemon)

        if (normalized) {
            val appliedBits4 = pokemon.getChimeraMask().toString(2).padStart(4, '0')
            sendNormalizedWarning(source, pokemon, requestedBits4, appliedBits4)
        }

        return 1
    }

    /**
     * All four flags are written false and normalization still runs. Its return value is ignored
     * here, so no adjustment warning is sent.
     */
    private fun executeClear(ctx: CommandContext<class_2168>, partySlot: Int): Int {
        val source = ctx.source
        val pokemon = getSupportedPokemon(source, partySlot) ?: return 0
        pokemon.setChimeraA(false)
        pokemon.setChimeraB(false)
        pokemon.setChimeraC(false)
        pokemon.setChimeraD(false)
        pokemon.normalizeChimeraFlagsForSpecies()
        pokemon.updateChimeraAspects()
        pokemon.syncPartyStateToObservers()
        sendPokemonState(source, "Cleared chimera flags", partySlot, pokemon)
        return 1
    }

    private fun executeGet(ctx: CommandContext<class_2168>, partySlot: Int): Int {
        val source = ctx.source
        val pokemon = getSupportedPokemon(source, partySlot) ?: return 0
        sendPokemonState(source, "Chimera state", partySlot, pokemon)
        return 1
    }

    private fun executeBodyGet(ctx: CommandContext<class_2168>, partySlot: Int): Int {
        val source = ctx.source
        val pokemon = getPokemonWithBodyVariants(source, partySlot) ?: return 0
        sendPokemonState(source, "Chimera body state", partySlot, pokemon)
        return 1
    }

    /**
     * Only clearBodyVariant is called here; clearSubBodyVariant is not. Aspects are refreshed and
     * synced afterwards, and the chimera flags are left as they are.
     */
    private fun executeBodyClear(ctx: CommandContext<class_2168>, partySlot: Int): Int {
        val source = ctx.source
        val pokemon = getPokemonWithBodyVariants(source, partySlot) ?: return 0
        pokemon.clearBodyVariant()
        pokemon.updateChimeraAspects()
        pokemon.syncPartyStateToObservers()
        sendPokemonState(source, "Cleared chimera body variant", partySlot, pokemon)
        return 1
    }

    /**
     * Validates in a fixed order. The variant name is checked against this Pokémon's list before
     * the flag requirement, so an invalid name is reported even on a Pokémon without flags. The
     * flags are not normalized because this command does not change them.
     */
    private fun executeBodySet(ctx: CommandContext<class_2168>, partySlot: Int, variant: String): Int {
        val source = ctx.source
        val pokemon = getPokemonWithBodyVariants(source, partySlot) ?: return 0
        val validVariants = ChimeraBodyVariantRules.variantsFor(pokemon)
        if (variant !in validVariants) {
            source.method_9213(class_2561.method_43470(
                "Invalid body variant '$variant' for ${pokemon.species.resourceIdentifier}. Valid: ${validVariants.joinToString()}"
            ))
            return 0
        }
        // A body variant is accepted only while hasAnyChimeraFlag is true. A Pokémon with all
        // flags clear is refused.
        if (!pokemon.hasAnyChimeraFlag()) {
            source.method_9213(class_2561.method_43470("Body variants only apply while this Pokémon has chimera flags."))
            return 0
        }

        pokemon.setBodyVariant(variant)
        pokemon.updateChimeraAspects()
        pokemon.syncPartyStateToObservers()
        sendPokemonState(source, "Set chimera body=$variant", partySlot, pokemon)
        return 1
    }

    /**
     * Builds on getSupportedPokemon and adds the rule that ChimeraBodyVariantRules must list at
     * least one variant for this Pokémon.
     */
    private fun getPokemonWithBodyVariants(source: class_2168, partySlot: Int): Pokemon? {
        val pokemon = getSupportedPokemon(source, partySlot) ?: return null
        val validVariants = ChimeraBodyVariantRules.variantsFor(pokemon)
        if (validVariants.isEmpty()) {
            source.method_9213(class_2561.method_43470(
                "${pokemon.species.resourceIdentifier} does not support chimera body variants."
            ))
            return null
        }
        return pokemon
    }

    /**
     * Accepts a decimal digit or 2 to 4 binary digits and returns a value from 0 to 15. On failure
     * it reports the error and returns null, and the caller returns 0.
     */
    private fun parseBitsInput(raw: String, source: class_2168): Int? {
        val s = raw.trim()

        // The single-digit test must come before the binary check, otherwise "2" to "9" would be
        // rejected as non-binary. "12" fails because it is two characters and contains a 2.
        if (s.length == 1 && s[0] in '0'..'9') return s.toInt()
        if (s.any { it != '0' && it != '1' }) {
            source.method_9213(class_2561.method_43470("bits must be 0..9, 2 bits like 01, 3 bits like 010, or 4 bits like 1010"))
            return null
        }

        // Right-padding means short inputs fill the high bits: "11" becomes "1100", which is 12,
        // and "011" becomes "0110", which is 6. Any other length, including an empty string after
        // trimming, reaches the error branch.
        return when (s.length) {
            2 -> (s + "00").toInt(2)
            3 -> (s + "0").toInt(2)
            4 -> s.toInt(2)
            else -> {
                source.method_9213(class_2561.method_43470("bits must be 0..9, 2 bits (00..11), 3 bits (000..111), or 4 bits (0000..1111)"))
                null
            }
        }
    }

    /**
     * Applies the whole mask at once and then runs the same normalize, refresh, sync and report
     * steps as executeSet. The requested value comes from the parsed input, so the warning
     * compares the input with the result.
     */
    private fun executeBits(ctx: CommandContext<class_2168>, bits: Int, partySlot: Int): Int {
        val source = ctx.source

        val pokemon = getSupportedPokemon(source, partySlot) ?: return 0
        if (!pokemon.getUnderlyingShiny()) {
            source.method_9213(class_2561.method_43470("Chimeric aspects are shiny-only. This Pokémon is not shiny."))
            return 0
        }
        pokemon.applyChimeraMask(bits)

        val normalized = pokemon.normalizeChimeraFlagsForSpecies()

        pokemon.updateChimeraAspects()
        pokemon.syncPartyStateToObservers()

        // The value is at most 15, so padStart(4) always gives exactly four digits. Decimal input
        // 9 prints as "1001".
        val requestedBits4 = bits.toString(2).padStart(4, '0')
        sendPokemonState(source, "Set chimera bits=$requestedBits4", partySlot, pokemon)

        if (normalized) {
            val appliedBits4 = pokemon.getChimeraMask().toString(2).padStart(4, '0')
            sendNormalizedWarning(source, pokemon, requestedBits4, appliedBits4)
        }

        return 1
    }

    /**
     * Any exception is logged with all arguments and the stack trace and reported with its
     * message, or its class name when the message is null. The command then returns 0. Entities
     * already added before the failure stay in the world.
     */
    private fun executeSpawn(
        ctx: CommandContext<class_2168>,
        aspectArg: String,
        variantArg: String?,
        bodyArg: String?,
        quantity: Int
    ): Int {
        return try {
            executeSpawnUnsafe(ctx, aspectArg, variantArg, bodyArg, quantity)
        } catch (e: Exception) {
            // Wrapped in runCatching so that the error path does not throw again if the species
            // argument itself cannot be read.
            val speciesArg = runCatching { StringArgumentType.getString(ctx, "species") }.getOrDefault("<unknown>")
            LOGGER.error(
                "Failed to execute /chimera spawn species={} aspect={} variant={} body={} quantity={}",
                speciesArg,
                aspectArg,
                variantArg ?: "<default>",
                bodyArg ?: "<default>",
                quantity,
                e
            )
            ctx.source.method_9213(class_2561.method_43470(
                "Failed to spawn chimera variants: ${e.message ?: e.javaClass.simpleName}"
            ))
            0
        }
    }

    /**
     * Checks the species, lookup, aspect, variant word and body word before any entity is created.
     * Only then does it spawn every combination of aspect, variant, body selection and quantity.
     * Returns the number spawned, which becomes the command result.
     */
    private fun executeSpawnUnsafe(
        ctx: CommandContext<class_2168>,
        aspectArg: String,
        variantArg: String?,
        bodyArg: String?,
        quantity: Int
    ): Int {

        val source = ctx.source

        // Resolve species
        val speciesArg = StringArgumentType.getString(ctx, "species")
        val speciesId = normalizeSpeciesId(speciesArg)

        // The support check uses the normalized id, so a bare word and its "cobblemon:"-prefixed
        // form behave the same.
        if (!ChimeraSpecies.supportedSpeciesIds().contains(speciesId)) {
            source.method_9213(class_2561.method_43470("Unsupported species for chimerism: $speciesArg"))
            return 0
        }

        // The species lookup uses only the part after the colon, so the namespace matters only for
        // the support check above.
        val species = PokemonSpecies.getByName(speciesId.substringAfter(":"))
        if (species == null) {
            source.method_9213(class_2561.method_43470("Unknown species: $speciesArg"))
            return 0
        }

        val valid = ChimeraSpecies.validChimeraAspects(speciesId)
        // "all" takes every valid aspect. A named aspect must appear in validChimeraAspects
        // exactly as typed, with no case folding.
        val aspects = if (aspectArg == "all") {
            valid
        } else if (valid.contains(aspectArg)) {
            listOf(aspectArg)
        } else {
            source.method_9213(class_2561.method_43470(
                "Invalid chimera aspect '$aspectArg' for $speciesId. Valid: all, ${valid.joinToString()}"
            ))
            return 0
        }

        // This filtering is the same as in suggestSpawnResolverVariants, so accepted ids and
        // suggested ids agree.
        val supportedFormVariants = ChimeraSpecies.spawnFormVariants(speciesId)
        val speciesFormAspects = LinkedHashSet<String>()
        supportedFormVariants.forEach { speciesFormAspects.addAll(it.formAspects) }
        val supportedResolverVariants = ChimeraResolverVariantRules.variantsFor(speciesId).filter { variant ->
            variant.genderOverride != null || variant.forcedAspects.any { it !in speciesFormAspects }
        }
        val selectedFormVariants = selectSpawnVariants(
            speciesId = speciesId,
            formVariants = supportedFormVariants,
            resolverVariants = supportedResolverVariants,
            requested = variantArg
        )
        // selectSpawnVariants returns null only for a variant word that matches nothing. That word
        // is then tried as a body name and any explicit body word is ignored. When variantArg is
        // null a list is always returned, so bodyArg is used as typed.
        val variantBodyArg = if (selectedFormVariants != null) bodyArg else variantArg ?: bodyArg

        val bodyVariants = ChimeraBodyVariantRules.variantsFor(speciesId)
        // Checks variantBodyArg against the species-wide body list. The combinations actually
        // spawned come from spawnBodySelectionsForMask further down.
        val selectedBodyVariants: List<String?> = when {
            bodyVariants.isEmpty() -> {
                if (variantBodyArg != null && variantBodyArg != "all") {
                    // When the unmatched word could have named a variant, the variant error is
                    // reported rather than the body error.
                    if (variantArg != null && selectedFormVariants == null && hasSpawnVariants(supportedFormVariants, supportedResolverVariants)) {
                        source.method_9213(class_2561.method_43470(
                            "Invalid variant '$variantArg' for $speciesId. Valid: all, ${spawnVariantIds(supportedFormVariants, supportedResolverVariants).joinToString()}"
                        ))
                        return 0
                    }
                    source.method_9213(class_2561.method_43470(
                        "$speciesId does not support chimera body variants."
                    ))
                    return 0
                }
                // A single null entry lets the species pass this check with no body selection.
                listOf(null)
            }
            variantBodyArg == null || variantBodyArg == "all" -> bodyVariants
            variantBodyArg in bodyVariants -> listOf(variantBodyArg)
            else -> {
                if (variantArg != null && selectedFormVariants == null && hasSpawnVariants(supportedFormVariants, supportedResolverVariants)) {
                    source.method_9213(class_2561.method_43470(
                        "Invalid variant '$variantArg' for $speciesId. Valid: all, ${spawnVariantIds(supportedFormVariants, supportedResolverVariants).joinToString()}"
                    ))
                    return 0
                }
                source.method_9213(class_2561.method_43470(
                    "Invalid body variant '$variantBodyArg' for $speciesId. Valid: all, ${bodyVariants.joinToString()}"
                ))
                return 0
            }
        }

        // Catches an unmatched variant word that happened to be a valid body name. For a species
        // with no variant choices, "variant <body>" is accepted as a body. With choices, it is
        // rejected here.
        if (variantArg != null && selectedFormVariants == null && hasSpawnVariants(supportedFormVariants, supportedResolverVariants)) {
            source.method_9213(class_2561.method_43470(
                "Invalid variant '$variantArg' for $speciesId. Valid: all, ${spawnVariantIds(supportedFormVariants, supportedResolverVariants).joinToString()}"
            ))
            return 0
        }

        // Only a species without variant choices reaches this fallback. It gets one plain
        // selection with no id, no form aspects and no resolver.
        val selectedVariants = selectedFormVariants ?: listOf(SpawnVariantSelection(id = null, formAspects = emptySet(), resolverVariant = null))
        // Body and sub-body eligibility depend on each aspect's mask, so they are computed per
        // aspect. An aspect that ChimeraAspects.maskFor does not know is treated as mask 0 here.
        val selectedBodySelectionsByAspect = aspects.associateWith { aspect ->
            spawnBodySelectionsForMask(
                speciesId = speciesId,
                mask = ChimeraAspects.maskFor(aspect) ?: 0,
                requestedBody = variantBodyArg
            )
        }

        // Precomputed so the ring layout can size its last ring. For example, two aspects with 2
        // and 1 body selections, 3 variants and quantity 4 give (2+1)*3*4 = 36.
        val total = aspects.sumOf { (selectedBodySelectionsByAspect[it] ?: emptyList()).size } * selectedVariants.size * quantity
        // Not guarded here. If method_9207 throws for a non-player source, executeSpawn's catch
        // reports it.
        val player = source.method_9207()
        val world = source.method_9225()
        var spawned = 0

        // Entities fill rings of 24. The first ring sits 4.0 from the player, and each later ring
        // is 2.5 farther out.
        val ringSize = 24
        val baseRadius = 4.0

        for (aspect in aspects) {
            for (variant in selectedVariants) {
                for (bodySelection in selectedBodySelectionsByAspect[aspect] ?: emptyList()) {
                    for (i in 0 until quantity) {
                        // With total 30, entities 0 to 23 form ring 0 at radius 4.0, spaced 15
                        // degrees apart. Entities 24 to 29 form ring 1, where ringCount = min(24,
                        // 30-24) = 6, so they sit 60 degrees apart at radius 6.5. The partial last
                        // ring still closes the circle.
                        val ring = spawned / ringSize
                        val ringIndex = spawned % ringSize
                        val ringCount = minOf(ringSize, total - (ring * ringSize))
                        val angle = (2.0 * Math.PI) * (ringIndex.toDouble() / ringCount.toDouble())
                        val radius = baseRadius + (ring * 2.5)
                        val dx = kotlin.math.cos(angle) * radius
                        val dz = kotlin.math.sin(angle) * radius

                        // Each entity starts as a fresh level-1 Pokémon marked shiny. Form
                        // aspects, the resolver variant, the chimera mask and the body parts are
                        // applied in that order. Normalization and the aspect refresh run last so
                        // they see every change.
                        val pokemon = species.create(level = 1)
                        pokemon.setUnderlyingShiny(true)
                        pokemon.ensureChimeraKeysExist()
                        applyChimeraFormAspects(pokemon, variant.formAspects)
                        pokemon.applyResolverVariant(variant.resolverVariant)
                        applyChimeraAspect(pokemon, aspect)
                        // A null choice clears the body, and below the sub-body, instead of
                        // keeping whatever creation produced.
                        bodySelection.bodyVariant?.let { pokemon.setBodyVariant(it) } ?: pokemon.clearBodyVariant()
                        bodySelection.subBodyVariant?.let { pokemon.setSubBodyVariant(it) } ?: pokemon.clearSubBodyVariant()
                        pokemon.normalizeChimeraFlagsForSpecies()
                        pokemon.updateChimeraAspects()

                        // Only the first and third position arguments get the ring offsets dx and
                        // dz. The middle position and the two rotation arguments are copied from
                        // the player, and the entity is then handed to world.method_8649.
                        val entity = PokemonEntity(world, pokemon)
                        entity.method_5808(
                            player.method_23317() + dx,
                            player.method_23318(),
                            player.method_23321() + dz,
                            player.method_36454(),
                            player.method_36455()
                        )
                        world.method_8649(entity)
                        // Incremented after each add. Its value drives the ring and position math
                        // for the next entity.
                        spawned++
                    }
                }
            }
        }

        // Ids are deduplicated, the id-less plain selection is dropped, and an empty result prints
        // as "none". The body and sub-body summaries below follow the same rules across all
        // aspects.
        val selectedVariantSummary = selectedVariants.mapNotNull { it.id }.distinct().joinToString().ifEmpty { "none" }
        val selectedBodySummary = selectedBodySelectionsByAspect.values.flatten().mapNotNull { it.bodyVariant }.distinct().joinToString().ifEmpty { "none" }
        val selectedSubBodySummary = selectedBodySelectionsByAspect.values.flatten().mapNotNull { it.subBodyVariant }.distinct().joinToString().ifEmpty { "none" }

        val message = class_2561.method_43473()
            .method_10852(label("Spawned "))
            .method_10852(value(spawned.toString()))
            .method_10852(label(" chimera(s)\nSpecies: "))
            .method_10852(value(speciesId))
            .method_10852(label("\nAspects: "))
            .method_10852(value(aspects.joinToString()))
            .method_10852(label("\nVariants: "))
            .method_10852(value(selectedVariantSummary))
            .method_10852(label("\nBodies: "))
            .method_10852(value(selectedBodySummary))
            .method_10852(label("\nSub-bodies: "))
            .method_10852(value(selectedSubBodySummary))
            .method_10852(label("\nQuantity: "))
            .method_10852(value("x$quantity"))

        val logMessage = "Spawned $spawned $speciesId chimera(s): aspects=${aspects.joinToString()} variants=$selectedVariantSummary bodies=$selectedBodySummary subBodies=$selectedSubBodySummary x$quantity."
        sendInfo(source, message, logMessage)
        // The count is returned as the command result, so spawning N entities yields N.
        return spawned
    }

    /**
     * Handles three kinds of request: none, "all", or a specific id. It returns null only for an
     * id that matches no form or resolver variant.
     */
    private fun selectSpawnVariants(
        speciesId: String,
        formVariants: List<ChimeraSpawnFormVariant>,
        resolverVariants: List<ChimeraResolverVariant>,
        requested: String?
    ): List<SpawnVariantSelection>? {
        val hasVariantChoices = formVariants.size > 1
        val defaultFormVariant = formVariants.firstOrNull { it.id == "default" } ?: formVariants.firstOrNull()

        return when (requested) {
            // With no request, form variants are used whenever any exist, and without resolvers.
            // Resolver variants are used only when there are no form variants. Otherwise one empty
            // selection is returned.
            null -> when {
                hasVariantChoices -> formVariants.map {
                    SpawnVariantSelection(id = it.id, formAspects = it.formAspects, resolverVariant = null)
                }
                formVariants.isNotEmpty() -> formVariants.map {
                    SpawnVariantSelection(id = it.id, formAspects = it.formAspects, resolverVariant = null)
                }
                resolverVariants.isNotEmpty() -> resolverVariants.map {
                    SpawnVariantSelection(id = it.id, formAspects = emptySet(), resolverVariant = it)
                }
                else -> listOf(SpawnVariantSelection(id = null, formAspects = emptySet(), resolverVariant = null))
            }
            "all" -> {
                // "all" crosses forms with resolvers. No forms becomes a synthetic "default" form,
                // and no resolvers becomes a single null.
                val formChoices = formVariants.ifEmpty {
                    listOf(ChimeraSpawnFormVariant("default", emptySet()))
                }
                val resolverChoices = if (resolverVariants.isEmpty()) {
                    listOf(null)
                } else {
                    resolverVariants
                }
                // The id joins the non-default form id and the resolver id. Forms [default, x]
                // with resolver r give "r" and "x+r". Without resolvers they give "default" and
                // "x".
                formChoices.flatMap { formVariant ->
                    resolverChoices.map { resolverVariant ->
                        val selectedId = listOfNotNull(
                            formVariant.id.takeIf { it != "default" },
                            resolverVariant?.id
                        ).joinToString("+").ifEmpty { "default" }
                        SpawnVariantSelection(
                            id = selectedId,
                            formAspects = formVariant.formAspects,
                            resolverVariant = resolverVariant
                        )
                    }
                }
            }
            else -> {
                // Form ids are checked first, so an id shared by a form and a resolver selects the
                // form.
                val requestedFormVariant = formVariants.firstOrNull { it.id == requested }
                if (requestedFormVariant != null) {
                    listOf(SpawnVariantSelection(
                        id = requestedFormVariant.id,
                        formAspects = requestedFormVariant.formAspects,
                        resolverVariant = null
                    ))
                } else {
                    // A resolver match keeps the aspects of the form named "default", or of the
                    // first form when none has that id.
                    val resolverVariant = resolverVariants.firstOrNull { it.id == requested }
                    if (resolverVariant != null) {
                        listOf(SpawnVariantSelection(
                            id = resolverVariant.id,
                            formAspects = defaultFormVariant?.formAspects ?: emptySet(),
                            resolverVariant = resolverVariant
                        ))
                    } else {
                        null
                    }
                }
            }
        }
    }

    /**
     * Returns true when there is a real choice: more than one form variant, or any resolver
     * variant. A single form variant alone does not count.
     */
    private fun hasSpawnVariants(
        formVariants: List<ChimeraSpawnFormVariant>,
        resolverVariants: List<ChimeraResolverVariant>
    ): Boolean {
        return formVariants.size > 1 || resolverVariants.isNotEmpty()
    }

    /**
     * Form ids come first, then resolver ids, with duplicates removed. Forms [default, x] and
     * resolvers [x, r] give default, x, r, and two empty lists give ["default"].
     */
    private fun spawnVariantIds(
        formVariants: List<ChimeraSpawnFormVariant>,
        resolverVariants: List<ChimeraResolverVariant>
    ): List<String> {
        return (formVariants.map { it.id } + resolverVariants.map { it.id }).distinct().ifEmpty {
            listOf("default")
        }
    }

    /**
     * Builds every body and sub-body pair that is eligible for one mask.
     */
    private fun spawnBodySelectionsForMask(
        speciesId: String,
        mask: Int,
        requestedBody: String?
    ): List<SpawnBodySelection> {
        val bodyChoices = spawnVariantOptions(ChimeraSpecies.eligibleBodyVariants(speciesId, mask), requestedBody)
        val subBodyChoices = spawnVariantOptions(ChimeraSpecies.eligibleSubBodyVariants(speciesId, mask), requestedBody)
        // The same requested word filters both lists. For example, with bodies [p, q] and
        // sub-bodies [s], a null request gives (p,s) and (q,s). A request of "p" gives (p,null),
        // because "p" is not an eligible sub-body.
        return bodyChoices.flatMap { body ->
            subBodyChoices.map { subBody ->
                SpawnBodySelection(body, subBody)
            }
        }
    }

    /**
     * An empty eligible list yields a single null so the pairing still produces an entry. A
     * request missing from a non-empty list also yields null instead of an error.
     */
    private fun spawnVariantOptions(eligibleVariants: List<String>, requested: String?): List<String?> {
        if (eligibleVariants.isEmpty()) return listOf(null)
        return when (requested) {
            null, "all" -> eligibleVariants
            in eligibleVariants -> listOf(requested)
            else -> listOf(null)
        }
    }

    /**
     * Builds a plain log line and a styled message with the same fields. Derived values that come
     * back null are shown as "none".
     */
    private fun sendPokemonState(source: class_2168, title: String, partySlot: Int, pokemon: Pokemon) {

        val maskBits = pokemon.getChimeraMask().toString(2).padStart(4, '0')
        val derived = pokemon.getDerivedChimeraAspect() ?: "none"
        val appearanceAspect = pokemon.getDerivedChimeraAppearanceAspect() ?: "none"
        val bodyVariant = pokemon.getDerivedChimeraBodyAspect() ?: "none"
        val subBodyVariant = pokemon.getDerivedChimeraSubBodyAspect() ?: "none"
        // Shows the Pokémon's whole aspect set, which includes whatever updateChimeraAspects
        // added.
        val aspectsStr = pokemon.aspects.joinToString(prefix = "[", postfix = "]")
        val logMessage = "$title slot=$partySlot species=${pokemon.species.resourceIdentifier} " +
            "shiny=${pokemon.shiny} rawShiny=${pokemon.getUnderlyingShiny()} A=${pokemon.chimeraA} B=${pokemon.chimeraB} " +
            "C=${pokemon.chimeraC} D=${pokemon.chimeraD} mask=$maskBits derived=$derived appearance=$appearanceAspect body=$bodyVariant subBody=$subBodyVariant aspects=$aspectsStr"

        val message = class_2561.method_43473()
            .method_10852(header(title))
            .method_10852(label("\nSlot: "))
            .method_10852(value(partySlot.toString()))
            .method_10852(label("  Species: "))
            .method_10852(value(pokemon.species.resourceIdentifier.toString()))
            .method_10852(label("\nVisible shiny: "))
            .method_10852(booleanValue(pokemon.shiny))
            .method_10852(label("  Raw shiny: "))
            .method_10852(booleanValue(pokemon.getUnderlyingShiny()))
            .method_10852(label("\nFlags: "))
            .method_10852(flag("A", pokemon.chimeraA))
            .method_10852(label(" "))
            .method_10852(flag("B", pokemon.chimeraB))
            .method_10852(label(" "))
            .method_10852(flag("C", pokemon.chimeraC))
            .method_10852(label(" "))
            .method_10852(flag("D", pokemon.chimeraD))
            .method_10852(label("  Mask: "))
            .method_10852(value(maskBits))
            .method_10852(label("\nDerived: "))
            .method_10852(value(derived))
            .method_10852(label("  Appearance: "))
            .method_10852(value(appearanceAspect))
            .method_10852(label("\nBody: "))
            .method_10852(value(bodyVariant))
            .method_10852(label("  Sub-body: "))
            .method_10852(value(subBodyVariant))
            .method_10852(label("\nAspects: "))
            .method_10852(value(aspectsStr))

        sendInfo(source, message, logMessage)
    }

    /**
     * Styling helpers shared by sendPokemonState and the spawn summary. Each wraps the text and
     * applies class_124 constants.
     */
    private fun header(text: String): class_5250 =
        class_2561.method_43470(text).method_27695(class_124.field_1065, class_124.field_1067)

    private fun label(text: String): class_5250 =
        class_2561.method_43470(text).method_27692(class_124.field_1080)

    private fun value(text: String): class_5250 =
        class_2561.method_43470(text).method_27692(class_124.field_1075)

    /**
     * true and false get different class_124 constants. flag below uses another constant for false
     * than booleanValue does.
     */
    private fun booleanValue(value: Boolean): class_5250 =
        class_2561.method_43470(value.toString()).method_27692(if (value) class_124.field_1060 else class_124.field_1061)

    private fun flag(label: String, enabled: Boolean): class_5250 =
        class_2561.method_43470("$label=$enabled").method_27692(if (enabled) class_124.field_1060 else class_124.field_1063)

    /**
     * Any colon marks the id as already namespaced. Otherwise "cobblemon:" is prefixed, so "abc"
     * becomes "cobblemon:abc".
     */
    private fun normalizeSpeciesId(speciesArg: String): String =
        if (speciesArg.contains(":")) speciesArg else "cobblemon:${speciesArg}"

    /**
     * An aspect unknown to ChimeraAspects.maskFor returns early and leaves the flags untouched.
     */
    private fun applyChimeraAspect(pokemon: Pokemon, aspect: String) {
        val mask = ChimeraAspects.maskFor(aspect) ?: return
        pokemon.applyChimeraMask(mask)
    }

    /**
     * Splits form aspects into those that map to a species feature and the rest, which are added
     * to forcedAspects. For example, {"maushold-family-four", "x"} sets the maushold_family
     * feature to "four" and adds only "x".
     */
    private fun applyChimeraFormAspects(pokemon: Pokemon, formAspects: Set<String>) {
        if (formAspects.isEmpty()) return

        // The predicate has a side effect: applyChoiceFeatureAspect applies the feature while
        // deciding whether the aspect belongs to the filtered set.
        val choiceFeatureAspects = formAspects.filterTo(LinkedHashSet()) { aspect ->
            applyChoiceFeatureAspect(pokemon, aspect)
        }
        val renderOnlyAspects = formAspects - choiceFeatureAspects

        if (renderOnlyAspects.isNotEmpty()) {
            // Set plus builds a new set, so existing forced aspects are kept and the new ones are
            // added.
            pokemon.forcedAspects = pokemon.forcedAspects + renderOnlyAspects
        }
    }

    /**
     * Only the two maushold family aspects map to a feature value. Any other aspect returns false
     * without touching the Pokémon.
     */
    private fun applyChoiceFeatureAspect(pokemon: Pokemon, aspect: String): Boolean {
        val mausholdFamily = when (aspect) {
            "maushold-family-three" -> "three"
            "maushold-family-four" -> "four"
            else -> return false
        }

        // Earlier maushold_family features are removed first so only one value remains. Aspects
        // and form are then refreshed to reflect the new feature.
        pokemon.features.removeIf { it.isMausholdFamilyFeature() }
        pokemon.features.add(StringSpeciesFeature("maushold_family", mausholdFamily))
        pokemon.updateAspects()
        pokemon.updateForm()
        return true
    }

    /**
     * Matches on the feature name alone, whatever the feature's type or value.
     */
    private fun SpeciesFeature.isMausholdFamilyFeature(): Boolean = name == "maushold_family"
}
