// Stand-in for Fabric Loader: finds the mods by their fabric.mod.json in the class path's folders, with
// their root paths and main entrypoints, beside the host's own mods and the extra ids set.
package standin.game

import com.google.gson.JsonParser
import net.fabricmc.api.EnvType
import net.fabricmc.loader.api.FabricLoader
import net.fabricmc.loader.api.ModContainer
import java.nio.file.Path
import java.nio.file.Paths
import java.util.Optional

class Loader(settings: Settings) : FabricLoader {
    class Mod(override val id: String, override val rootPaths: List<Path>, val entrypoints: List<String>) : ModContainer

    val mods: List<Mod> = ClassLoader.getSystemResources("fabric.mod.json").toList().map { url ->
        val json = url.openStream().reader().use { JsonParser.parseReader(it).asJsonObject }
        val root = Paths.get(url.toURI()).parent
        // Entries are read as plain strings, so an entry written as an object with an adapter and
        // a value, which Fabric Loader accepts, cannot be read here.
        val main = json.getAsJsonObject("entrypoints")?.getAsJsonArray("main")?.map { it.asString }.orEmpty()
        Mod(json.get("id").asString, listOf(root), main)
    } + (HOST_MODS + settings.extraMods).map { Mod(it, emptyList(), emptyList()) }

    override val gameDir: Path = settings.gameDir.toAbsolutePath()
    override val configDir: Path = gameDir.resolve("config")
    private val environment = if (settings.client) EnvType.CLIENT else EnvType.SERVER

    override fun getEnvironmentType() = environment
    override fun getModContainer(id: String): Optional<ModContainer> = Optional.ofNullable(mods.firstOrNull { it.id == id })
    override fun isModLoaded(id: String) = mods.any { it.id == id }

    companion object {
        val HOST_MODS = listOf("minecraft", "fabricloader", "fabric-api", "fabric-language-kotlin", "cobblemon")
    }
}

/** The game's settings: game folder, client or dedicated server, extra mod ids, operator level. */
data class Settings(
    val gameDir: Path = Paths.get("run"),
    val client: Boolean = true,
    val extraMods: Set<String> = emptySet(),
    val opLevel: Int = 4,
) {
    companion object {
        fun parse(args: Array<String>): Settings {
            var settings = Settings()
            var i = 0
            while (i < args.size) {
                when (args[i++]) {
                    "--dir" -> settings = settings.copy(gameDir = Paths.get(args[i++]))
                    "--server" -> settings = settings.copy(client = false)
                    "--mods" -> settings = settings.copy(extraMods = args[i++].split(',').filter { it.isNotBlank() }.toSet())
                    "--op" -> settings = settings.copy(opLevel = args[i++].toInt())
                    else -> throw IllegalArgumentException("Usage: [--dir <game folder>] [--server] [--mods <id,...>] [--op <level>]")
                }
            }
            return settings
        }
    }
}
