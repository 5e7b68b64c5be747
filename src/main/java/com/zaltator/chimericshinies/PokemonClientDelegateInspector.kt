/*
 * Pulls a Pokemon or PokemonEntity out of an arbitrary object by reflection, taking the first
 * field of a matching type among its class's declared fields and caching that field per class.
 * findPokemon prefers a direct Pokemon field and falls back to the entity's pokemon; findEntity
 * shares the entity cache.
 */
package com.zaltator.chimericshinies

import com.cobblemon.mod.common.entity.pokemon.PokemonEntity
import com.cobblemon.mod.common.pokemon.Pokemon
import java.lang.reflect.Field
import java.util.concurrent.ConcurrentHashMap

object PokemonClientDelegateInspector {
    fun findPokemon(delegate: Any): Pokemon? {
        // If a Pokemon field exists but holds null, null is returned without trying the entity
        // field; computeIfAbsent stores nothing when no field matches, so such classes are scanned
        // again on each call.
        pokemonFieldCache.computeIfAbsent(delegate.javaClass) { clazz ->
            clazz.declaredFields.firstOrNull { Pokemon::class.java.isAssignableFrom(it.type) }?.apply {
                isAccessible = true
            }
        }?.let { return it.get(delegate) as? Pokemon }

        val field = entityFieldCache.computeIfAbsent(delegate.javaClass) { clazz ->
            clazz.declaredFields.firstOrNull { PokemonEntity::class.java.isAssignableFrom(it.type) }?.apply {
                isAccessible = true
            }
        } ?: return null
        return (field.get(delegate) as? PokemonEntity)?.pokemon
    }

    fun findEntity(delegate: Any): PokemonEntity? {
        val field = entityFieldCache.computeIfAbsent(delegate.javaClass) { clazz ->
            clazz.declaredFields.firstOrNull { PokemonEntity::class.java.isAssignableFrom(it.type) }?.apply {
                isAccessible = true
            }
        } ?: return null
        return field.get(delegate) as? PokemonEntity
    }

    // Reflected fields per delegate class, so the declared fields are scanned only once.
    private val pokemonFieldCache = ConcurrentHashMap<Class<*>, Field?>()
    private val entityFieldCache = ConcurrentHashMap<Class<*>, Field?>()
}
