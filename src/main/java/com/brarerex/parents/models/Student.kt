/*
 * Student record whose string fields all default to empty, with two mobile fields reconciled by
 * effectiveMobile.
 */
package com.brarerex.parents.models

data class Student(
    val srNo: String = "",
    val studentName: String = "",
    val fatherName: String = "",
    val motherName: String = "",
    val classes: String = "",
    val section: String = "",
    val rollNo: String = "",
    val dateOfBirth: String = "",
    val bloodGroup: String = "",
    val addressPta: String = "",
    val profileImageId: String = "",
    val mobileNumber: String = "",
    val mobileNo: String = ""
) {
    /**
     * Returns mobileNumber unless it is blank or whitespace-only, otherwise mobileNo, which may
     * itself be blank.
     */
    fun effectiveMobile(): String = mobileNumber.ifBlank { mobileNo }
}
