package com.brivira.pda.model

/** A damage entry being composed. */
data class DamageDraft(
    var part: String = "shell",
    var level: Int = 1,
    var description: String = "",
    val images: MutableList<String> = mutableListOf(),
)
