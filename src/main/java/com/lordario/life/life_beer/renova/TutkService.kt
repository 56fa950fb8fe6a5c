/*
 * Holds a timeout constant for this package.
 */
package com.lordario.life.life_beer.renova

/**
 * Computes 120 * 1000 = 120000 as Int, then widens to Long.
 */
const val timeoutClose: Long = 120 * 1000
