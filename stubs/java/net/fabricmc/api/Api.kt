// Stand-in for Fabric Loader's entrypoint API, written from the mod's calls.
package net.fabricmc.api

enum class EnvType { CLIENT, SERVER }

fun interface ModInitializer {
    fun onInitialize()
}
