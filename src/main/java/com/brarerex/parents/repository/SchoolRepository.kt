/*
 * Keeps the added schools as Gson JSON, plus the last synced phone number and PIN code as plain
 * strings, all in one private SharedPreferences file. Getters return null or an empty list for
 * keys never written. clearSchoolLinkingCache drops all three keys at once.
 */
package com.brarerex.parents.repository

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.brarerex.parents.models.School

class SchoolRepository(context: Context) {
    private val sharedPreferences: SharedPreferences =
        context.getSharedPreferences("brarerex_pro_parents", Context.MODE_PRIVATE)
    private val gson = Gson()

    fun getAddedSchools(): List<School> {
        val json = sharedPreferences.getString("addedSchools", null)
        // When the key is absent, the result is an empty list. Otherwise the stored JSON is parsed
        // back into a School list.
        return if (json != null) {
            val type = object : TypeToken<List<School>>() {}.type
            gson.fromJson(json, type)
        } else {
            emptyList()
        }
    }

    fun saveAddedSchools(schools: List<School>) {
        val json = gson.toJson(schools)
        // apply updates the in-memory preferences at once and writes to disk in the background.
        sharedPreferences.edit().putString("addedSchools", json).apply()
    }

    fun getLastSyncedPhoneNumber(): String? {
        return sharedPreferences.getString("lastSyncedPhoneNumber", null)
    }

    fun saveLastSyncedPhoneNumber(phoneNumber: String?) {
        // Passing null removes the key, so the getter returns null afterwards.
        sharedPreferences.edit().putString("lastSyncedPhoneNumber", phoneNumber).apply()
    }

    fun getLastSyncedPinCode(): String? {
        return sharedPreferences.getString("lastSyncedPinCode", null)
    }

    fun saveLastSyncedPinCode(pinCode: String?) {
        sharedPreferences.edit().putString("lastSyncedPinCode", pinCode).apply()
    }

    fun clearSchoolLinkingCache() {
        // Removes only these three keys, in a single edit. Any other entries in the file stay.
        sharedPreferences.edit()
            .remove("addedSchools")
            .remove("lastSyncedPhoneNumber")
            .remove("lastSyncedPinCode")
            .apply()
    }
}
