/*
 * Launches MainActivity under Robolectric with no connection configured and checks that it opens
 * on the login screen, offering local notes and connection settings.
 */
package com.norredex.app

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun startsAtTheLoginScreenWithoutAConnection() {
        // Startup may still be loading, so the test waits up to ten seconds for the login field's
        // label before asserting.
        compose.waitUntil(10_000) { compose.onAllNodes(androidx.compose.ui.test.hasText("아이디 또는 이메일")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("로컬 노트 사용").assertExists()
        compose.onNodeWithText("Supabase 연결 설정").assertExists()
    }
}
