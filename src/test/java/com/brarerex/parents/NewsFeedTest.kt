/*
 * Exercises the news feed two ways: through the launched app, paging and opening notices, and
 * through NewsFeedViewModel directly. The direct tests check the cached copy, its six-hour age
 * limit and a blank school id.
 */
package com.brarerex.parents

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.brarerex.parents.models.School
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Job 5: the news feed of all linked schools. */
@RunWith(InstallProvidersRunner::class)
class NewsFeedTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @After
    fun tearDown() = closeLaunched()

    @Test
    fun noticesShowNewestFirstPageByPageAndOpenFullScreen() {
        rule.launchLinkedApp()
        rule.onNodeWithContentDescription("News Feed").performClick()
        rule.waitForText("Science fair results")
        rule.onNodeWithText("Sunrise Academy").assertExists()
        // The counter shows position and total: three notices across both schools, one per page.
        rule.onNodeWithText("1 / 3").assertExists()

        rule.onNodeWithContentDescription("Next").performClick()
        rule.waitForText("2 / 3")
        rule.onNodeWithText("Winter break from 24 December").assertExists()
        rule.onNodeWithContentDescription("Previous").performClick()
        rule.waitForText("1 / 3")
        rule.onNodeWithContentDescription("Next").performClick()
        rule.waitForText("2 / 3")

        rule.onNodeWithText("Winter break from 24 December").performClick()
        // The viewer appears asynchronously; fetchSemanticsNodes returns a list instead of
        // throwing, so polling can wait for the node without failing while it is absent.
        rule.waitUntil(10_000) { rule.onAllNodesWithContentDescription("Close").fetchSemanticsNodes().isNotEmpty() }
        // The viewer starts at the tapped notice: its title stands on the card and in the viewer.
        rule.onAllNodesWithText("Winter break from 24 December").assertCountEquals(2)
        rule.onNodeWithContentDescription("Close").performClick()
        rule.waitUntil(10_000) { rule.onAllNodesWithContentDescription("Close").fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun schoolsWithoutNoticesShowTheEmptyText() {
        rule.launchLinkedApp()
        // Setting null deletes both schools' notices before the feed is opened.
        db.child("SCH001/Notice").setValue(null)
        db.child("SCH002/Notice").setValue(null)
        rule.onNodeWithContentDescription("News Feed").performClick()
        rule.waitForText("No notice/news has been uploaded for this school yet.")
    }

    @Test
    fun cachedNoticesShowFirstForSixHoursAndBlankIdsClearTheList() {
        seedSampleData()
        val schools = listOf(School(id = "SCH001", schoolName = "Green Valley Public School"), School(id = "SCH002"))
        // The first model's load is allowed to finish so its notices are cached before SCH001's
        // are deleted on the server.
        newViewModel(NewsFeedViewModel::class.java).loadNoticesForAddedSchools(schools)
        idle()
        db.child("SCH001/Notice").setValue(null)

        val nextStart = newViewModel(NewsFeedViewModel::class.java)
        nextStart.loadNoticesForAddedSchools(schools)
        // Right after the call, before pending work runs, the new model already holds the three
        // cached notices and is not loading.
        assertEquals(3, nextStart.schoolNotices.value.size)
        assertFalse(nextStart.isLoading.value)
        idle()
        // Once the fresh read finishes, the cached list is replaced and only SCH002's notice
        // remains.
        assertEquals(listOf("Science fair results"), nextStart.schoolNotices.value.map { it.notice.title })

        // At exactly six hours old the cache no longer counts, so the next model starts empty and
        // loading.
        ageCache(Duration.ofHours(6))
        val later = newViewModel(NewsFeedViewModel::class.java)
        later.loadNoticesForAddedSchools(schools)
        assertTrue(later.isLoading.value)
        assertTrue(later.schoolNotices.value.isEmpty())

        // An id of only spaces counts as no school: the list stays empty and debugInfo gives the
        // reason.
        later.loadNoticesForAddedSchools(listOf(School(id = " ")))
        assertTrue(later.schoolNotices.value.isEmpty())
        assertEquals("No valid linked schools for notice load", later.debugInfo.value)
    }
}
