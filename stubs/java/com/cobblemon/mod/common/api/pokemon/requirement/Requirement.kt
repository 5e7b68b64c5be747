// Stand-in for Cobblemon's evolution requirements.
package com.cobblemon.mod.common.api.pokemon.requirement

import com.cobblemon.mod.common.pokemon.Pokemon

interface Requirement {
    fun check(pokemon: Pokemon): Boolean
}
