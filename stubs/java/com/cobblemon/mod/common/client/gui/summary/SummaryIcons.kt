// Stand-in part of Cobblemon's summary screen: read through the companion's getter, as code
// outside the class reads it.
package com.cobblemon.mod.common.client.gui.summary

internal inline fun shinyIconResource() = Summary.iconShinyResource
