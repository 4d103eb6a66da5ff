/*
 * Generates random codes from a 32-character alphabet with SecureRandom: product codes carrying a
 * position-weighted check character, and shorter hyphenated handover codes.
 */
package com.garvatec.mobile

import java.security.SecureRandom

internal object LocalCodes {
    private const val ALPHABET = "0123456789ABCDEFGHJKMNPQRSTVWXYZ"
    private val random = SecureRandom()

    fun productCode(): String {
        val body = buildString {
            repeat(16) {
                append(ALPHABET[random.nextInt(ALPHABET.length)])
            }
        }
        // Check character: position-weighted sum of alphabet indices, modulo the alphabet size
        val weightedSum = body.withIndex().sumOf { (index, char) ->
            ALPHABET.indexOf(char) * (index + 1)
        }
        val checksum = ALPHABET[weightedSum % ALPHABET.length]
        val fullBody = body + checksum
        // Yields PIC- then four hyphen-joined groups of four, and a final hyphen before the check
        // character.
        return "PIC-" + fullBody.take(16).chunked(4).joinToString("-") + "-" + fullBody[16]
    }

    fun handover(): String {
        val value = buildString {
            repeat(10) {
                append(ALPHABET[random.nextInt(ALPHABET.length)])
            }
        }
        // Splits the ten characters into two groups of five around a hyphen.
        return value.take(5) + "-" + value.drop(5)
    }
}
