/*
 * Tests RoomEventStore on a fresh in-memory database per test. It covers idempotent append, exact
 * aggregate-prefix lookup and moving events and queued outbox rows from a guest subject to a user.
 * It also covers pruning anonymous events together with their outbox rows, and outbox attempts and
 * removal seen through a second store on the same dao.
 */
package ev.mana.stetick.android.data

import android.app.Application
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import ev.mana.eventsync.core.EventEnvelope
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class RoomEventStoreTest {
    private val db = Room.inMemoryDatabaseBuilder(ApplicationProvider.getApplicationContext(), StetickDatabase::class.java).build()
    private val store = RoomEventStore(db.dao())

    @After
    fun close() = db.close()

    /** One id serves as event id and key, as the engine makes them; [at] is the second of occurredAt. */
    private fun env(n: Int, aggregate: String = "habit:1", user: String = "anon:g", at: Int = n) = EventEnvelope(
        "ev-$n", "ev-$n", aggregate, "stetick", "DayCountSet", user, null,
        "2024-05-01T00:00:%02dZ".format(at), JsonObject(emptyMap()),
    )

    @Test
    fun appendIsIdempotentAndPrefixIsExact() = runBlocking {
        assertEquals(2, store.appendEvents(listOf(env(1), env(2, "habits:1"))))
        // ev-1 is already stored, so its second copy is skipped although its aggregate differs;
        // the returned count is of inserted rows only.
        assertEquals(1, store.appendEvents(listOf(env(1, "habit:9"), env(3, "habit:10"))))
        assertEquals(3, store.countEvents())
        // The prefix matches habit:1 and habit:10 but not habits:1, so the match stops at the
        // colon rather than at a plain string start.
        assertEquals(setOf("habit:1", "habit:10"), store.eventsForAggregatePrefix("habit").keys)
    }

    @Test
    fun reattributeMovesEventsAndQueuedRows() = runBlocking {
        val events = listOf(env(1), env(2), env(3, user = "user:b"))
        store.appendEvents(events)
        events.forEach { store.enqueueOutbox(it) }
        store.reattribute("anon:g", "user:a")
        assertFalse(store.hasEventsAttributedTo("anon:g"))
        assertTrue(store.hasEventsAttributedTo("user:a"))
        val owners = listOf("user:a", "user:a", "user:b")
        assertEquals(owners, store.eventsForAggregate("habit:1").map { it.attributedToUserId })
        assertEquals(owners, store.pendingOutbox(10).map { it.envelope.attributedToUserId })
    }

    @Test
    fun pruneAnonymousDropsByCutoffAndCapWithOutbox() = runBlocking {
        // A user's old event is never pruned.
        val events = (1..5).map { env(it) } + env(0, user = "user:b")
        store.appendEvents(events)
        events.forEach { store.enqueueOutbox(it) }
        // Worked: anonymous ev-1 to ev-5 sit at seconds 1 to 5. The cutoff at second 2 and the cap
        // of 2 together leave only ev-4 and ev-5, while user:b's ev-0 at second 0 stays.
        store.pruneAnonymous(maxEvents = 2, cutoffIso = "2024-05-01T00:00:02Z")
        assertEquals(listOf("ev-0", "ev-4", "ev-5"), store.eventsForAggregate("habit:1").map { it.eventId })
        // Sorted, since queue order is not what this test checks.
        assertEquals(listOf("ev-0", "ev-4", "ev-5"), store.pendingOutbox(10).map { it.eventId }.sorted())
    }

    @Test
    fun outboxActsOnTheQueuedRowAndKeepsRisingAcrossStores() = runBlocking {
        (1..3).forEach { store.enqueueOutbox(env(it)) }
        store.incrementOutboxAttempt("ev-2", "HTTP 500")
        store.removeOutbox(listOf("ev-1"))
        val next = RoomEventStore(db.dao())
        next.enqueueOutbox(env(4))
        val pending = next.pendingOutbox(10)
        // The second store continues the queue after ev-3 and sees both ev-1's removal and ev-2's
        // recorded attempt.
        assertEquals(listOf("ev-2", "ev-3", "ev-4"), pending.map { it.eventId })
        assertEquals(listOf(1, 0, 0), pending.map { it.attempts })
        assertEquals("HTTP 500", pending[0].lastError)
    }
}
