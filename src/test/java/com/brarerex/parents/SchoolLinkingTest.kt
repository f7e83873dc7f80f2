/*
 * Drives SchoolViewModel's phone-and-PIN linking, its school search and SessionPathHelper against
 * the seeded in-memory database. Each test starts from freshly seeded data and ends by clearing
 * the view models it made, so database listeners from one test cannot reach the next. Linking is
 * checked in four places: the view model's flows, the schools SchoolRepository stores, the cached
 * result reused on a later start, and the messaging token written for each linked student.
 */
package com.brarerex.parents

import android.util.Base64
import com.brarerex.parents.repository.SchoolRepository
import com.brarerex.parents.viewmodels.SchoolViewModel
import com.google.firebase.messaging.FirebaseMessaging
import java.util.Calendar
import java.util.Locale
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith

/** Jobs 3, 14 and 17: school linking from the phone, token sync after it, school search. */
@RunWith(InstallProvidersRunner::class)
class SchoolLinkingTest {
    @Before
    fun setUp() = seedSampleData()

    @After
    fun tearDown() = closeLaunched()

    /**
     * Makes a fresh view model through the default factory and requires the link call to accept
     * its input. It then drains the main looper, where the database delivers its callbacks, so the
     * state is final before any assertion.
     */
    private fun link(phone: String = PHONE): SchoolViewModel =
        newViewModel(SchoolViewModel::class.java).also {
            assertTrue(it.ensureLinkedSchoolsForPhone(phone, PIN))
            idle()
        }

    @Test
    fun phoneIndexLinksThePinsSchoolsAndThePhonesStudents() {
        val viewModel = link()
        // SCH003 is in the index too, but under another PIN code.
        assertEquals(listOf("SCH001", "SCH002"), viewModel.addedSchools.value.map { it.id })
        assertEquals(listOf("101", "205"), viewModel.linkedStudents.value.map { it.srNo })
        assertEquals("Aarav Sharma", viewModel.selectedLinkedStudent.value?.student?.studentName)
        assertFalse(viewModel.isAutoLinkingSchools.value)
        // A new SchoolRepository reads the stored list, so this shows that linking also stores the
        // schools, not only the flow.
        assertEquals(listOf("SCH001", "SCH002"), SchoolRepository(app).getAddedSchools().map { it.id })
    }

    @Test
    fun withoutAnIndexEntryTheFallbackKeepsThePinsSchoolsWithAStudentOfThePhone() {
        // With the phone index gone, linking has to find schools by PIN and then keep only those
        // that hold a student with this phone.
        db.child("parent_phone_index").setValue(null)
        val viewModel = link()
        // SCH004 has the PIN code but no student of this phone.
        assertEquals(setOf("SCH001", "SCH002"), viewModel.addedSchools.value.map { it.id }.toSet())
        assertEquals(setOf("101", "205"), viewModel.linkedStudents.value.map { it.srNo }.toSet())
    }

    @Test
    fun samePhoneAndPinAgainUseTheCachedSchools() {
        link()
        // Both sources are wiped after the first link, so the second link can only get its schools
        // and students from what the first one cached.
        db.child("parent_phone_index").setValue(null)
        db.child("allschool").setValue(null)
        val nextStart = link()
        assertEquals(listOf("SCH001", "SCH002"), nextStart.addedSchools.value.map { it.id })
        assertEquals(2, nextStart.linkedStudents.value.size)
    }

    @Test
    fun emptyPhoneOrPinThatIsNotSixDigitsIsRefused() {
        val viewModel = newViewModel(SchoolViewModel::class.java)
        // A phone of only whitespace normalises to empty and is refused before any lookup, and the
        // debug text names the reason.
        assertFalse(viewModel.ensureLinkedSchoolsForPhone(" ", PIN))
        assertEquals("Phone empty after normalize", viewModel.autoLinkDebug.value)
        // "11-001" has a hyphen and only five digits, so it fails the six-digit PIN check.
        assertFalse(viewModel.ensureLinkedSchoolsForPhone(PHONE, "11-001"))
        assertEquals("Invalid pin code", viewModel.autoLinkDebug.value)
        // Refused calls leave no school added.
        assertTrue(viewModel.addedSchools.value.isEmpty())
    }

    @Test
    fun phonesMatchAcrossFormatsByTheirLastTenDigits() {
        // The index keeps the bare 10 digits; the students keep the number in other forms.
        db.child("parent_phone_index").setValue(mapOf("9876543210" to mapOf("SCH004" to true)))
        db.child("SCH004/2026-27/school_student/2/C").setValue(
            mapOf(
                "78" to mapOf("studentName" to "Zero first", "mobileNo" to "098765 43210"),
                "79" to mapOf("studentName" to "Country code", "mobileNumber" to "91-98765-43210"),
                "80" to mapOf("studentName" to "Other number", "mobileNo" to "9876543211"),
            )
        )
        // Worked match: "+91 98765 43210" keeps the digits 919876543210, whose last ten are
        // 9876543210. "098765 43210" gives 09876543210 and "91-98765-43210" gives 919876543210,
        // and both end in the same ten. 9876543211 differs in its last digit, so it is left out.
        val viewModel = link("+91 98765 43210")
        assertEquals(listOf("SCH004"), viewModel.addedSchools.value.map { it.id })
        val linked = viewModel.linkedStudents.value
        // Student 80 is excluded, and a number is found under either mobileNo or mobileNumber.
        assertEquals(listOf("78", "79"), linked.map { it.srNo })
        // Class and section come from the student's path when the record has none.
        assertEquals("2" to "C", linked.first().className to linked.first().sectionName)
    }

    @Test
    fun sessionPathsFollowThePatternTheCacheAndTheFallback() {
        val year = Calendar.getInstance().get(Calendar.YEAR)
        // The fallback is the current year, then the next year's last two digits. The % 100
        // together with %02d keeps that part two digits wide, so a year ending in 99 is followed
        // by 00.
        val fallback = String.format(Locale.US, "%d-%02d", year, (year + 1) % 100)
        assertEquals("2024-25", SessionPathHelper.normalizeSession(" 2024-25 "))
        // After trimming, only the four-digit, dash, two-digit form is accepted.
        assertNull(SessionPathHelper.normalizeSession("2024-2025"))
        assertNull(SessionPathHelper.normalizeSession(null))
        assertEquals(fallback, SessionPathHelper.buildFallbackSession())

        SessionPathHelper.cacheSessionForSchool(app, "SCH009", "2023-24")
        // An invalid session is not cached, so the valid one set before it is kept.
        SessionPathHelper.cacheSessionForSchool(app, "SCH009", "next year")
        assertEquals("2023-24", SessionPathHelper.getCachedOrFallback(app, "SCH009"))
        // The root reference is the school id followed by its cached session.
        assertEquals("/SCH009/2023-24", SessionPathHelper.schoolSessionRootRef(app, "SCH009").path)
        // An empty school id caches nothing and reads back the fallback, as does an id that was
        // never cached.
        SessionPathHelper.cacheSessionForSchool(app, "", "2023-24")
        assertEquals(fallback, SessionPathHelper.getCachedOrFallback(app, ""))
        assertEquals(fallback, SessionPathHelper.getCachedOrFallback(app, "SCH404"))
    }

    @Test
    fun linkingSyncsTheTokenForEachLinkedStudent() {
        link()
        val token = FirebaseMessaging.getInstance().token.result
        // The token's key is its URL-safe Base64 with no line breaks, which replaces '/' and '+',
        // so the key holds no path separator.
        val tokenKey = Base64.encodeToString(token.toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP)
        // Each student's token is written under its school, and also under the legacy map keyed by
        // the student alone.
        for (path in listOf("parent_token_map/SCH001/101", "parent_token_map/SCH002/205", "parent_token_map_legacy/101", "parent_token_map_legacy/205")) {
            assertEquals(token, valueAt("$path/$tokenKey/token"))
            assertEquals("android", valueAt("$path/$tokenKey/platform"))
            // The in-memory database stores ServerValue.TIMESTAMP and any whole number as a Long.
            assertTrue(valueAt("$path/$tokenKey/updatedAt") is Long)
        }
    }

    @Test
    fun searchByPinCodeAndAddingASchoolOnce() {
        val viewModel = newViewModel(SchoolViewModel::class.java)
        viewModel.searchSchools(PIN)
        idle()
        // SCH004 shares the PIN, so the search lists it even though it has no student with this
        // phone.
        assertEquals(listOf("SCH001", "SCH002", "SCH004"), viewModel.schools.value.map { it.id })
        val school = viewModel.schools.value.last()
        assertEquals("Lotus Convent", school.schoolName)

        viewModel.addSchoolToUser(school)
        // Adding the same school a second time is ignored, both in the flow and in the stored
        // list.
        viewModel.addSchoolToUser(school)
        assertEquals(listOf("SCH004"), viewModel.addedSchools.value.map { it.id })
        assertEquals(listOf("SCH004"), SchoolRepository(app).getAddedSchools().map { it.id })
    }
}
