// Stand-in for Cobblemon's event priorities: HIGHEST runs first, LOWEST last.
package com.cobblemon.mod.common.api

enum class Priority { HIGHEST, HIGH, NORMAL, LOW, LOWEST }
