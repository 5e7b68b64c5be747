// Stand-in for Fabric Loader's FabricLoader and ModContainer, written from the mod's calls. The
// stand-in host (standin.game.Loader) is the instance.
package net.fabricmc.loader.api

import net.fabricmc.api.EnvType
import java.nio.file.Path
import java.util.Optional

interface FabricLoader {
    val gameDir: Path
    val configDir: Path
    fun getEnvironmentType(): EnvType
    fun getModContainer(id: String): Optional<ModContainer>
    fun isModLoaded(id: String): Boolean

    companion object {
        private lateinit var loader: FabricLoader
        fun getInstance(): FabricLoader = loader
        fun setInstance(instance: FabricLoader) {
            loader = instance
        }
    }
}

interface ModContainer {
    val id: String
    val rootPaths: List<Path>
}
