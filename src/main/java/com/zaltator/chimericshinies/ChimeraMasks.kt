/*
 * One bit flag per letter; ABCD combines all four into 15.
 */
package com.zaltator.chimericshinies

object ChimeraMasks {
    const val A: Int = 8
    const val B: Int = 4
    const val C: Int = 2
    const val D: Int = 1
    const val ABCD: Int = A or B or C or D
}
