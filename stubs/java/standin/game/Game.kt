// The stand-in game: plays the server and the client of a single-player world with one player,
// loads the mods through the stand-in loader, and turns the player's lines into commands and
// host actions. Not Minecraft: only what the mod's jobs need to be tried.
package standin.game

import com.cobblemon.mod.common.Cobblemon
import com.cobblemon.mod.common.CobblemonItems
import com.cobblemon.mod.common.api.drop.EvolutionItemDropEntry
import com.cobblemon.mod.common.api.events.CobblemonEvents
import com.cobblemon.mod.common.api.events.FossilRevivedEvent
import com.cobblemon.mod.common.api.events.SpawnEvent
import com.cobblemon.mod.common.api.events.TradeEvent
import com.cobblemon.mod.common.api.events.pokemon.evolution.EvolutionAcceptedEvent
import com.cobblemon.mod.common.api.events.pokemon.evolution.EvolutionCompleteEvent
import com.cobblemon.mod.common.api.events.pokemon.evolution.EvolutionDisplayEvent
import com.cobblemon.mod.common.api.events.pokemon.evolution.EvolutionTestedEvent
import com.cobblemon.mod.common.api.pokemon.PokemonProperties
import com.cobblemon.mod.common.api.pokemon.PokemonSpecies
import com.cobblemon.mod.common.api.pokemon.evolution.DefaultEvolutionDisplay
import com.cobblemon.mod.common.client.CobblemonClient
import com.cobblemon.mod.common.client.gui.pc.PCGUI
import com.cobblemon.mod.common.client.gui.summary.Summary
import com.cobblemon.mod.common.client.gui.trade.TradeGUI
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity
import com.cobblemon.mod.common.item.group.CobblemonItemGroups
import com.cobblemon.mod.common.pokemon.Pokemon
import com.google.gson.JsonParser
import com.mojang.brigadier.CommandDispatcher
import com.mojang.brigadier.arguments.StringArgumentType
import com.mojang.brigadier.context.CommandContext
import com.mojang.brigadier.exceptions.CommandSyntaxException
import net.fabricmc.api.ModInitializer
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback
import net.fabricmc.fabric.api.itemgroup.v1.FabricItemGroupEntries
import net.fabricmc.fabric.api.itemgroup.v1.ItemGroupEvents
import net.fabricmc.fabric.api.resource.ResourceManagerHelper
import net.fabricmc.loader.api.FabricLoader
import net.minecraft.class_1792
import net.minecraft.class_2168
import net.minecraft.class_2170
import net.minecraft.class_2561
import net.minecraft.class_2960
import net.minecraft.class_3218
import net.minecraft.class_3222
import net.minecraft.class_332
import net.minecraft.class_437
import net.minecraft.class_7157
import net.minecraft.class_7923
import org.slf4j.LoggerFactory
import kotlin.random.Random

class Game(val settings: Settings, private val echo: (String) -> Unit = {}) {
    private val logger = LoggerFactory.getLogger("StandInGame")
    val loader = Loader(settings)
    val world = class_3218 { if (it is PokemonEntity) CobblemonClient.spawn(it) }
    val player = class_3222(world, "Player").apply { method_5808(0.0, 64.0, 0.0, 0F, 0F) }
    val dispatcher = CommandDispatcher<class_2168>()
    val party get() = Cobblemon.storage.getParty(player)
    val inventory = mutableListOf<class_1792>()
    private val source = class_2168(player, world, settings.opLevel) { text, error -> Output.line(if (error) "[error] $text" else text) }
    private var summary: Summary? = null

    /** Loads the mods by their main entrypoints, then registers the commands, as a server start does. */
    fun start() {
        FabricLoader.setInstance(loader)
        ResourceManagerHelper.registeredPacks.clear()
        CobblemonClient.active = settings.client
        // Each main entrypoint runs by creating its class through a no-argument constructor, in
        // the order the mods were found. Fabric Loader also accepts member references and language
        // adapters, such as Kotlin objects.
        for (entrypoint in loader.mods.flatMap { it.entrypoints }) {
            (Class.forName(entrypoint).getDeclaredConstructor().newInstance() as ModInitializer).onInitialize()
        }
        registerHostCommands()
        val environment = if (settings.client) class_2170.class_5364.field_25420 else class_2170.class_5364.field_25421
        CommandRegistrationCallback.EVENT.listeners.forEach { it.register(dispatcher, class_7157(), environment) }
    }

    /** Handles one line of the player's and returns what it printed. */
    fun input(line: String): List<String> {
        val printed = mutableListOf<String>()
        Output.sink = { printed += it; echo(it) }
        try {
            val (action, rest) = line.trimStart().split(Regex("\\s+"), limit = 2).let { it[0] to it.getOrElse(1) { "" } }
            val args = rest.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
            when {
                action.startsWith("/") -> command(line.trim().substring(1))
                action == "suggest" -> Output.line("suggestions: " + dispatcher.getCompletionSuggestions(rest.removePrefix("/"), source).joinToString(" "))
                action == "evolve" && args.size >= 2 -> evolve(slot(args[0]), args[1], args.getOrNull(2))
                action == "trade" && args.size >= 2 -> trade(slot(args[0]), rest.trim().substringAfter(' '))
                action == "revive" && args.isNotEmpty() -> revive(rest.trim())
                action == "sendout" && args.size == 1 -> sendOut(slot(args[0]))
                action == "properties" && args.isNotEmpty() ->
                    Output.line("aspects: " + PokemonProperties.parse(rest.trim()).providedAspects().sorted().joinToString(" "))
                action == "entities" -> entities()
                action == "items" -> items()
                action == "packs" -> ResourceManagerHelper.registeredPacks.forEach { Output.line("pack ${it.id} \"${it.name}\" ${it.activationType}") }
                action == "reload" -> PokemonSpecies.reload().also { Output.line("Species reloaded") }
                action == "help" -> Output.line(HELP)
                action in CLIENT_ACTIONS && !settings.client -> error("A dedicated server has no client screens")
                action == "party" -> CobblemonClient.storage.party.slots.forEachIndexed { i, p -> p?.let { Output.line("${i + 1}: ${describe(it)}") } }
                action == "summary" -> summary(args.firstOrNull()?.let(::slot))
                action == "pc" && args.size == 1 -> render(PCGUI(CobblemonClient.storage.party.get(slot(args[0]) - 1)))
                action == "tradescreen" && args.size == 1 -> render { TradeGUI().renderPokemonInfo(CobblemonClient.storage.party.get(slot(args[0]) - 1), it) }
                action == "effects" && args.size == 1 -> effects(args[0].toIntOrNull() ?: error("Entity number must be a number"))
                else -> error("Unknown action or missing arguments: $line (type help)")
            }
        } catch (e: GameError) {
            Output.line("[error] ${e.message}")
        } finally {
            Output.sink = ::println
        }
        return printed
    }

    private class GameError(message: String) : Exception(message)

    private fun error(message: String): Nothing = throw GameError(message)

    private fun slot(text: String) = text.toIntOrNull()?.takeIf { it in 1..6 } ?: error("Party slot must be a number from 1 to 6")

    private fun partyPokemon(slot: Int) = party.get(slot - 1) ?: error("No Pokémon in party slot $slot")

    private fun describe(pokemon: Pokemon) = "${pokemon.species.translatedName.string} ${pokemon.aspects.sorted()}"

    private fun create(properties: String) = PokemonProperties.parse(properties).create() ?: error("Unknown species in '$properties'")

    private fun command(line: String) {
        try {
            dispatcher.execute(line, source)
        } catch (e: CommandSyntaxException) {
            Output.line("[error] ${e.message}")
            e.context?.let { Output.line("[error] $it") }
        } catch (e: Exception) {
            logger.error("Command /{} failed", line, e)
            Output.line("[error] An unexpected error occurred trying to execute that command")
        }
    }

    /** Cobblemon's own commands that a tester needs. */
    private fun registerHostCommands() {
        fun register(name: String, run: (CommandContext<class_2168>, String) -> Int) = dispatcher.register(
            class_2170.method_9247(name).requires { it.method_9259(2) }.then(
                class_2170.method_9244("properties", StringArgumentType.greedyString())
                    .executes { run(it, StringArgumentType.getString(it, "properties")) }
            )
        )
        register("givepokemon") { ctx, properties ->
            val pokemon = PokemonProperties.parse(properties).create()
            when {
                pokemon == null -> 0.also { ctx.source.method_9213(class_2561.method_43470("Unknown species in '$properties'")) }
                !party.add(pokemon) -> 0.also { ctx.source.method_9213(class_2561.method_43470("The party is full")) }
                else -> 1.also { ctx.source.method_9226({ class_2561.method_43470("Gave ${describe(pokemon)} to Player") }, true) }
            }
        }
        register("pokespawn") { ctx, properties ->
            val pokemon = PokemonProperties.parse(properties).create()
                ?: return@register 0.also { ctx.source.method_9213(class_2561.method_43470("Unknown species in '$properties'")) }
            val entity = PokemonEntity(world, pokemon)
            entity.method_5808(player.method_23317() + 2, player.method_23318(), player.method_23321(), 0F, 0F)
            if (CobblemonEvents.POKEMON_ENTITY_SPAWN.emit(SpawnEvent(entity)).isCanceled) return@register 0
            world.method_8649(entity)
            ctx.source.method_9226({ class_2561.method_43470("Spawned ${describe(pokemon)}") }, true)
            1
        }
    }

    private fun evolve(slot: Int, evolutionId: String, itemId: String?) {
        val pokemon = partyPokemon(slot)
        val evolution = pokemon.species.evolutions.firstOrNull { it.id == evolutionId }
            ?: error("${pokemon.species.translatedName.string} has no evolution $evolutionId")
        val item = itemId?.let { class_7923.field_41178.method_10223(class_2960.method_60654(it)) ?: error("Unknown item $it") }
        if (!CobblemonEvents.EVOLUTION_TESTED.emit(EvolutionTestedEvent(pokemon, evolution, evolution.test(pokemon, item))).result) {
            error("The requirements of $evolutionId are not met")
        }
        val result = PokemonSpecies.getByName(evolution.result.species!!)!!
        val display = CobblemonEvents.EVOLUTION_DISPLAY.emit(
            EvolutionDisplayEvent(pokemon, evolution, DefaultEvolutionDisplay(evolution.id, result, pokemon.aspects))
        ).display
        Output.line("Evolution preview: ${display.id} ${display.species.translatedName.string} ${display.aspects.sorted()}")
        if (CobblemonEvents.EVOLUTION_ACCEPTED.emit(EvolutionAcceptedEvent(pokemon, evolution)).isCanceled) {
            return Output.line("The evolution was cancelled")
        }
        val before = pokemon.species.translatedName.string
        pokemon.species = result
        Output.line("$before evolved into ${result.translatedName.string}!")
        for (drop in evolution.drops.entries.filterIsInstance<EvolutionItemDropEntry>()) {
            if (drop.requirements.all { it.check(pokemon) } && Random.nextFloat() * 100 < drop.percentage) {
                val dropped = class_7923.field_41178.method_10223(drop.item!!) ?: continue
                inventory += dropped
                Output.line("Received ${itemName(dropped)}")
            }
        }
        CobblemonEvents.EVOLUTION_COMPLETE.emit(EvolutionCompleteEvent(pokemon, evolution))
    }

    private fun trade(slot: Int, properties: String) {
        val mine = partyPokemon(slot)
        val theirs = create(properties)
        if (CobblemonEvents.TRADE_EVENT_PRE.emit(TradeEvent.Pre(mine, theirs)).isCanceled) error("The trade was cancelled")
        party.set(slot - 1, theirs)
        Output.line("Traded ${describe(mine)} for ${describe(theirs)}")
    }

    private fun revive(properties: String) {
        val pokemon = create(properties)
        CobblemonEvents.FOSSIL_REVIVED.emit(FossilRevivedEvent(pokemon, player))
        if (!party.add(pokemon)) error("The party is full")
        Output.line("Revived ${describe(pokemon)}")
    }

    private fun sendOut(slot: Int) {
        val pokemon = partyPokemon(slot)
        Output.line("Go! ${pokemon.species.translatedName.string}!")
        pokemon.sendOutWithAnimation(player, world)
    }

    private fun entities() = world.entities.filterIsInstance<PokemonEntity>().forEachIndexed { i, entity ->
        val owner = if (entity.method_6139() == null) "wild" else "owned"
        Output.line("#${i + 1} $owner ${describe(entity.pokemon)} at (%.1f, %.1f, %.1f)".format(entity.method_23317(), entity.method_23318(), entity.method_23321()))
    }

    private fun effects(number: Int) {
        val entity = world.entities.filterIsInstance<PokemonEntity>().getOrNull(number - 1) ?: error("No entity #$number")
        val delegate = CobblemonClient.delegateOf(entity)!!
        delegate.playWildShinySounds()
        delegate.playAmbientShinyEffect()
    }

    /** The creative evolution items group: Cobblemon's items, then what the mods add. */
    private fun items() {
        val entries = FabricItemGroupEntries()
        CobblemonItems.evolutionItems.forEach(entries::method_45421)
        ItemGroupEvents.modifyEntriesEvent(CobblemonItemGroups.EVOLUTION_ITEMS_KEY).listeners.forEach { it.modifyEntries(entries) }
        entries.items.forEach { Output.line("${itemName(it)} (${class_7923.field_41178.method_10221(it)})") }
    }

    /** An item's name from the lang files; its key when none names it. */
    private fun itemName(item: class_1792): String {
        val id = class_7923.field_41178.method_10221(item)
        val key = "item.${id.namespace}.${id.path}"
        return ClassLoader.getSystemResources("assets/${id.namespace}/lang/en_us.json").toList().firstNotNullOfOrNull { url ->
            url.openStream().reader().use { JsonParser.parseReader(it).asJsonObject.get(key)?.asString }
        } ?: key
    }

    /** Opens the summary on a slot, or renders the open one again. */
    private fun summary(slot: Int?) {
        val slots = CobblemonClient.storage.party.slots
        if (slot != null || summary == null) {
            if (slots.all { it == null }) error("The party is empty")
            summary = Summary(slots, (slot ?: 1) - 1)
        }
        render(summary!!)
    }

    // Draws one frame with the pointer at 0, 0 and a zero frame delta, where a running client
    // passes the real pointer position and partial tick on every frame.
    private fun render(screen: class_437) = render { screen.method_25394(it, 0, 0, 0F) }

    private fun render(draw: (class_332) -> Unit) {
        val context = class_332()
        draw(context)
        context.drawn.forEach { Output.line("draws $it") }
    }

    companion object {
        private val CLIENT_ACTIONS = setOf("party", "summary", "pc", "tradescreen", "effects")
        private val HELP = """
            |Actions: /<command> | suggest <partial command> | evolve <slot> <evolution id> [item id]
            |  trade <slot> <properties> | revive <properties> | sendout <slot> | properties <properties>
            |  entities | effects <entity number> | items | packs | reload | party | summary [slot]
            |  pc <slot> | tradescreen <slot> | quit
        """.trimMargin()
    }
}
