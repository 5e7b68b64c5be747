/*
 * Holds the string aspect ids for chimera slot combinations, appearance toggles and lead/sub body
 * variants, plus lookups over them. validForSlots chooses which combination ids apply for a slot
 * count. maskFor and aspectForMask convert a combination id to a four-bit mask and back, so
 * callers can combine or test slots with bit operations.
 */
package com.zaltator.chimericshinies

/** Aspect ids used by Chimeric Shinies. */
object ChimeraAspects {
    const val A = "chimera-a"
    const val B = "chimera-b"
    const val C = "chimera-c"
    const val D = "chimera-d"
    const val AB = "chimera-ab"
    const val AC = "chimera-ac"
    const val AD = "chimera-ad"
    const val BC = "chimera-bc"
    const val BD = "chimera-bd"
    const val CD = "chimera-cd"
    const val ABC = "chimera-abc"
    const val ABD = "chimera-abd"
    const val ACD = "chimera-acd"
    const val BCD = "chimera-bcd"

    // Appearance toggles
    const val APPEARANCE_A = "chimera-appearance-a"
    const val APPEARANCE_B = "chimera-appearance-b"

    // Lead body × sub-body shiny variant
    const val BODY_SHINY = "chimera-body-shiny"
    const val BODY_MIXED = "chimera-body-mixed"
    const val BODY_NORMAL_DOMINANT = "chimera-body-normal-dominant"
    const val BODY_NORMAL = "chimera-body-normal"
    const val SUB_BODY_SHINY = "chimera-sub-body-shiny"
    const val SUB_BODY_MIXED = "chimera-sub-body-mixed"
    const val SUB_BODY_NORMAL_DOMINANT = "chimera-sub-body-normal-dominant"
    const val SUB_BODY_NORMAL = "chimera-sub-body-normal"

    val TWO_SLOT = listOf(A, B)
    val THREE_SLOT = listOf(A, B, C, AB, AC, BC)
    val FOUR_SLOT = listOf(A, B, C, D, AB, AC, AD, BC, BD, CD, ABC, ABD, ACD, BCD)

    /**
     * Any slot count other than 2, 3 or 4, including zero or negative, falls back to the
     * three-slot list.
     */
    fun validForSlots(slots: Int): List<String> = when (slots) {
        2 -> TWO_SLOT
        3 -> THREE_SLOT
        4 -> FOUR_SLOT
        else -> THREE_SLOT
    }

    /** Bitmask is (a<<3) | (b<<2) | (c<<1) | d, MSB = A. Null for invalid aspect. */
    fun maskFor(aspect: String): Int? = when (aspect) {
        A -> 8
        B -> 4
        C -> 2
        D -> 1
        AB -> 12
        AC -> 10
        AD -> 9
        BC -> 6
        BD -> 5
        CD -> 3
        ABC -> 14
        // Each letter adds its bit, so ABD is A 8 + B 4 + D 1 = 13.
        ABD -> 13
        ACD -> 11
        BCD -> 7
        else -> null
    }

    /**
     * Inverse of maskFor. Mask 0 (no slot), 15 (all four) and anything outside 1..14 return null.
     */
    fun aspectForMask(mask: Int): String? = when (mask) {
        1 -> D
        2 -> C
        3 -> CD
        4 -> B
        5 -> BD
        6 -> BC
        7 -> BCD
        8 -> A
        9 -> AD
        10 -> AC
        11 -> ACD
        12 -> AB
        13 -> ABD
        14 -> ABC
        else -> null
    }
}
