/*
 * School record whose fields all default, so it builds without arguments.
 */
package com.brarerex.parents.models

data class School(
    val id: String = "",
    val schoolName: String = "",
    val emailId: String = "",
    val pinCode: String = "",
    val students: List<Student> = emptyList()
)
