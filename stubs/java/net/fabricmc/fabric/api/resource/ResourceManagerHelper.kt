// Stand-in for Fabric API's built-in resource packs, written from the mod's calls: a pack is
// registered only when resourcepacks/<path> exists in the mod, as the real helper does.
package net.fabricmc.fabric.api.resource

import net.fabricmc.loader.api.ModContainer
import net.minecraft.class_2561
import net.minecraft.class_2960
import java.nio.file.Files

enum class ResourcePackActivationType { NORMAL, DEFAULT_ENABLED, ALWAYS_ENABLED }

interface ResourceManagerHelper {
    data class BuiltinPack(val id: class_2960, val name: String, val activationType: ResourcePackActivationType)

    companion object {
        val registeredPacks = mutableListOf<BuiltinPack>()

        fun registerBuiltinResourcePack(
            id: class_2960,
            container: ModContainer,
            displayName: class_2561,
            activationType: ResourcePackActivationType,
        ): Boolean {
            val found = container.rootPaths.any { Files.isDirectory(it.resolve("resourcepacks/${id.path}")) }
            if (found) registeredPacks += BuiltinPack(id, displayName.string, activationType)
            return found
        }
    }
}
