/*
 * Plain notice record; empty-string defaults allow database deserialization.
 */
package com.brarerex.parents

data class Notice(
    val date: String = "",
    val image: String = "",
    val key: String = "",
    val time: String = "",
    val title: String = ""
)
