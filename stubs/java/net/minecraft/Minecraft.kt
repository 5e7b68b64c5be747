// Stand-in for Minecraft 1.21.1 under its intermediary names: only the classes and members the
// mod and the stand-in host call, written from those calls. Not the game.
package net.minecraft

import com.mojang.brigadier.arguments.ArgumentType
import com.mojang.brigadier.builder.LiteralArgumentBuilder
import com.mojang.brigadier.builder.RequiredArgumentBuilder
import com.mojang.brigadier.exceptions.CommandSyntaxException
import java.util.Optional
import java.util.UUID
import java.util.function.Supplier

/** Identifier: `namespace:path`. */
data class class_2960(val namespace: String, val path: String) {
    override fun toString() = "$namespace:$path"

    companion object {
        fun method_60655(namespace: String, path: String) = class_2960(namespace, path)

        /** Parses `ns:path`; a bare path takes the `minecraft` namespace. */
        fun method_60654(id: String): class_2960 =
            if (":" in id) class_2960(id.substringBefore(":"), id.substringAfter(":")) else class_2960("minecraft", id)
    }
}

/** Text: keeps its string. */
interface class_2561 {
    val string: String

    companion object {
        fun method_43470(text: String) = class_5250(StringBuilder(text))
        fun method_43473() = class_5250(StringBuilder())
    }
}

/** Mutable text; formatting is kept apart from the string. */
class class_5250(private val text: StringBuilder) : class_2561 {
    val formatting = mutableListOf<class_124>()
    override val string: String get() = text.toString()
    fun method_10852(sibling: class_2561): class_5250 = apply { text.append(sibling.string) }
    fun method_27695(vararg formats: class_124): class_5250 = apply { formatting += formats }
    fun method_27692(format: class_124): class_5250 = apply { formatting += format }
    override fun toString() = string
}

/** Formatting codes the mod uses. */
enum class class_124 { field_1065, field_1067, field_1080, field_1075, field_1060, field_1061, field_1063 }

/** Command source: the player (or none, for the console), the world, feedback and errors. */
class class_2168(
    private val player: class_3222?,
    private val world: class_3218,
    private val permissionLevel: Int,
    private val output: (String, Boolean) -> Unit,
) {
    fun method_9207(): class_3222 = player
        ?: throw CommandSyntaxException("A player is required to run this command here")
    fun method_9225(): class_3218 = world
    fun method_9259(level: Int): Boolean = permissionLevel >= level
    fun method_9213(message: class_2561) = output(message.string, true)
    fun method_9226(feedback: Supplier<class_2561>, broadcastToOps: Boolean) = output(feedback.get().string, false)
}

/** Command manager: node builders. */
object class_2170 {
    fun method_9247(name: String): LiteralArgumentBuilder<class_2168> = LiteralArgumentBuilder.literal(name)
    fun <T> method_9244(name: String, type: ArgumentType<T>): RequiredArgumentBuilder<class_2168, T> =
        RequiredArgumentBuilder.argument(name, type)

    /** Registration environment. */
    enum class class_5364 { field_25419, field_25420, field_25421 }
}

/** Command registry access. */
class class_7157

/** Dynamic registry manager. */
class class_5455

/** Entity: position, angles and tracked data. */
open class class_1297(val world: class_1937) {
    val uuid: UUID = UUID.randomUUID()
    private var x = 0.0
    private var y = 0.0
    private var z = 0.0
    private var yaw = 0f
    private var pitch = 0f
    private val dataTracker = class_2945(this)
    fun method_23317() = x
    fun method_23318() = y
    fun method_23321() = z
    fun method_36454() = yaw
    fun method_36455() = pitch
    fun method_5841() = dataTracker
    fun method_5808(x: Double, y: Double, z: Double, yaw: Float, pitch: Float) {
        this.x = x; this.y = y; this.z = z; this.yaw = yaw; this.pitch = pitch
    }
    open fun onTrackedDataSet(data: class_2940<*>) {}
}

open class class_1309(world: class_1937) : class_1297(world)
open class class_1657(world: class_1937, val name: String) : class_1309(world)
class class_3222(world: class_3218, name: String) : class_1657(world, name)

/** World: the entities in it. */
open class class_1937 {
    val entities = mutableListOf<class_1297>()
    open fun method_8649(entity: class_1297): Boolean = entities.add(entity)
}

/** Server world; what it spawns is mirrored to the client world by the host. */
class class_3218(private val onSpawn: (class_1297) -> Unit) : class_1937() {
    override fun method_8649(entity: class_1297): Boolean = super.method_8649(entity).also { onSpawn(entity) }
}

/** Tracked data key and tracker. */
class class_2940<T>(val id: Int)
class class_2945(private val entity: class_1297) {
    private val values = HashMap<class_2940<*>, Any?>()
    fun <T> method_12778(key: class_2940<T>, value: T) {
        values[key] = value
        entity.onTrackedDataSet(key)
    }
    @Suppress("UNCHECKED_CAST")
    fun <T> get(key: class_2940<T>): T? = values[key] as T?
}

/** NBT compound: keeps typed values. */
class class_2487 {
    private val values = LinkedHashMap<String, Any>()
    fun method_10545(key: String) = key in values
    fun method_10577(key: String) = values[key] as? Boolean ?: false
    fun method_10556(key: String, value: Boolean) { values[key] = value }
    fun method_10558(key: String) = values[key] as? String ?: ""
    fun method_10582(key: String, value: String) { values[key] = value }
    fun method_10551(key: String) { values.remove(key) }
    fun method_10553() = class_2487().also { it.values.putAll(values) }
}

/** Item convertible, item and its settings. */
interface class_1935 {
    fun method_8389(): class_1792
}

open class class_1792(settings: class_1793) : class_1935 {
    override fun method_8389() = this
    class class_1793
}

/** Registry entry, entry list, key. */
class class_6880<T>(val value: T)
class class_6885<T>(val entries: List<class_6880<T>>) {
    companion object {
        fun <T> method_40246(vararg entries: class_6880<T>) = class_6885(entries.toList())
    }
}
data class class_5321<T>(val registry: class_2960, val value: class_2960)

/** Registry: registers and looks up by id; an unregistered entry has the default id. */
class class_2378<T> {
    private val byId = LinkedHashMap<class_2960, T>()
    fun method_10221(entry: T): class_2960 = byId.entries.firstOrNull { it.value === entry }?.key ?: class_2960("minecraft", "air")
    fun method_47983(entry: T) = class_6880(entry)
    fun method_10223(id: class_2960): T? = byId[id]

    companion object {
        fun <V, T : V> method_10230(registry: class_2378<V>, id: class_2960, entry: T): T {
            registry.byId[id] = entry
            return entry
        }
    }
}

object class_7923 {
    val field_41178 = class_2378<class_1792>()
}

/** Item group and the entries a group is built from. */
class class_1761
interface class_7704 {
    fun method_45421(item: class_1935)
}

/** Item predicate: the items it accepts. */
data class class_2073(
    val items: Optional<class_6885<class_1792>>,
    val count: class_2096.class_2100,
    val components: class_9329,
    val subPredicates: Map<Any, Any>,
) {
    fun test(item: class_1792?) = item != null && items.map { list -> list.entries.any { it.value === item } }.orElse(true)
}

class class_2096 {
    /** Int range; ANY accepts every count. */
    class class_2100 {
        companion object {
            val field_9708 = class_2100()
        }
    }
}

class class_9329 {
    companion object {
        val field_49597 = class_9329()
    }
}

/** Matrix stack of a draw context. */
class class_4587(val context: class_332)

/** Draw context: records what is drawn, since the renderer is not rebuilt. */
class class_332 {
    val drawn = mutableListOf<String>()
    private val matrices = class_4587(this)
    fun method_51448() = matrices
}

/** Screen. */
abstract class class_437(val title: class_2561) {
    open fun method_25394(context: class_332, mouseX: Int, mouseY: Int, delta: Float) {}
}
