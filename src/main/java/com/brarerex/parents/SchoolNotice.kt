/*
 * Pairs a Notice with its school's name and optional logo.
 */
package com.brarerex.parents

data class SchoolNotice(
    val schoolName: String,
    val schoolLogo: String = "",
    val notice: Notice
)
