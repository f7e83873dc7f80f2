/*
 * Groups exam type, title and marks summary as strings, each defaulting to empty.
 */
package com.brarerex.parents.models

data class ResultHighlight(
    val examType: String = "",
    val examTitle: String = "",
    val marksSummary: String = ""
)
