/*
 * A Student with its school, class, section and srNo, where academicSession defaults to empty.
 */
package com.brarerex.parents.models

data class LinkedStudent(
    val schoolId: String,
    val schoolName: String,
    val className: String,
    val sectionName: String,
    val srNo: String,
    val student: Student,
    val academicSession: String = ""
)
