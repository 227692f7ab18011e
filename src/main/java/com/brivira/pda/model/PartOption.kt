/*
 * Pairs a part code with the name shown for it.
 */
package com.brivira.pda.model

data class PartOption(val part: String, val name: String)
