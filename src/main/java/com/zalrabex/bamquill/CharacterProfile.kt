/*
 * Immutable value holding a character's name, role and description, all required strings.
 */
package com.zalrabex.bamquill

data class CharacterProfile(
    val name: String,
    val role: String,
    val description: String
)
