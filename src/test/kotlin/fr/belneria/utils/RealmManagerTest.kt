package fr.belneria.utils

import fr.belneria.StradaApp
import fr.belneria.models.CardIdentification
import fr.belneria.models.CardNumber
import fr.belneria.models.LectureHistory
import fr.belneria.models.LoginHistory
import fr.belneria.models.User
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class RealmManagerTest {

    private fun entry(file: String, email: String = "j@x.fr", ms: Long = 1_600_000_000_000) =
        LectureHistory(file, null, Date(ms).toString(), email)

    @Before
    fun signIn() = (RuntimeEnvironment.getApplication() as StradaApp).saveUser(User("d-100", "j@x.fr", "3"))

    // Another driver's sign-in is seen; history: this driver's only, newest first.
    @Test
    fun signInsAndHistoryByUser() {
        RealmManager.saveLoginHistory(LoginHistory("d-100", 1))
        // Only d-100 has signed in, so there is no second user yet.
        assertFalse(RealmManager.isAppLoginHistoryContainTwoUsers("d-100"))
        RealmManager.saveLoginHistory(LoginHistory("d-200", 2))
        assertTrue(RealmManager.isAppLoginHistoryContainTwoUsers("d-100"))
        RealmManager.saveHistory(entry("a"))
        RealmManager.saveHistory(entry("b", ms = 1_700_000_000_000))
        RealmManager.saveHistory(entry("c", ms = 1_650_000_000_000))
        RealmManager.saveHistory(entry("p", "p@x.fr", 1_800_000_000_000))
        assertEquals(listOf("b", "c", "a"), RealmManager.loadHistoryByUser("d-100").sorted().map { it.file })
        // Asking for d-200 gives none of these entries.
        assertEquals(0, RealmManager.loadHistoryByUser("d-200").size)
    }

    // clear() wipes the card only; a sent entry replaces its file's entry.
    @Test
    fun clearKeepsRecordsAndSentEntryReplaces() {
        RealmManager.saveCardIdentification(CardIdentification(CardNumber("F1")))
        RealmManager.saveLoginHistory(LoginHistory("d-200", 2))
        RealmManager.saveHistory(entry("a"))
        RealmManager.clear()
        // clear removes the card, but the d-200 login record survives.
        assertNull(RealmManager.getCardIdentification())
        assertTrue(RealmManager.isAppLoginHistoryContainTwoUsers("d-100"))
        // Same file "a": the sent entry replaces the stored one instead of adding a second.
        RealmManager.saveOrUpdateHistory(entry("a").apply { sentedToTFD = true })
        val history = RealmManager.loadHistoryByUser("d-100")
        assertEquals(1, history.size)
        assertTrue(history[0].sentedToTFD)
    }
}
