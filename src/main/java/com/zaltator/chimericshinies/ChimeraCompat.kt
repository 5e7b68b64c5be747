/*
 * Records whether three optional mods are loaded, using Fabric's loader lookup by mod id.
 */
package com.zaltator.chimericshinies

import net.fabricmc.loader.api.FabricLoader

/**
 * Detects optional compatible mods (Special Fossils, Poke-Fusion, Spaceworld Mons).
 */
object ChimeraCompat {
    private const val SPECIAL_FOSSILS_MOD_ID = "cobblemon-special-fossils"
    private const val POKE_FUSION_MOD_ID = "cobblemonpokefusion"
    private const val SPACEWORLDMONS_MOD_ID = "spaceworldmons"

    /**
     * All three flags stay false until detect runs, so reads made before it see no optional mods.
     */
    var hasSpecialFossils: Boolean = false
        private set
    var hasPokeFusion: Boolean = false
        private set
    var hasSpaceworldMons: Boolean = false
        private set

    /**
     * Each call re-queries the loader and overwrites every flag.
     */
    fun detect() {
        hasSpecialFossils = FabricLoader.getInstance().isModLoaded(SPECIAL_FOSSILS_MOD_ID)
        hasPokeFusion = FabricLoader.getInstance().isModLoaded(POKE_FUSION_MOD_ID)
        hasSpaceworldMons = FabricLoader.getInstance().isModLoaded(SPACEWORLDMONS_MOD_ID)
    }
}
