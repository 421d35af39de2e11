package tools.amply.sdk.storage

import androidx.room.immediateTransaction
import androidx.room.useWriterConnection
import tools.amply.sdk.storage.database.AmplyDatabase
import tools.amply.sdk.storage.database.dao.CustomPropertyDao
import tools.amply.sdk.storage.database.dao.EventDao
import tools.amply.sdk.storage.database.dao.SessionDao
import tools.amply.sdk.storage.database.entity.CustomPropertyEntity
import tools.amply.sdk.storage.database.entity.SessionEntity
import tools.amply.sdk.storage.database.entity.VersionEntity

/**
 * The local store over [database]: its DAOs, plus the writes that span several tables and so run
 * in one transaction.
 */
internal class SessionStorage(private val database: AmplyDatabase) {
    val sessionDao: SessionDao = database.sessionDao()
    val eventDao: EventDao = database.eventDao()
    val customPropertyDao: CustomPropertyDao = database.customPropertyDao()

    /**
     * Stores a new session of [versionNumber], numbered after the sessions already stored (in the
     * app and in that version). A version seen for the first time is stored with the session's
     * start.
     */
    suspend fun createSession(id: String, versionNumber: String, startTimestampMs: Long): SessionEntity =
        inTransaction {
            database.versionDao().insert(VersionEntity(versionNumber, startTimestampMs))
            val session = SessionEntity(
                id = id,
                startTimestampMs = startTimestampMs,
                endTimestampMs = null,
                isReported = false,
                appVersionNumber = versionNumber,
                numberInApp = sessionDao.count() + 1L,
                numberInVersion = sessionDao.countInVersion(versionNumber) + 1L,
            )
            sessionDao.insert(session)
            session
        }

    /** Every stored custom property. */
    suspend fun getAllCustomPropertyEntities(): List<CustomPropertyEntity> = customPropertyDao.getAll()

    /**
     * Shifts the stored timestamps `<= writtenBeforeMs` by [offsetMs]: events, aggregates and
     * versions ([EventDao.rebaseTimestamps]) and sessions. An offset of 0 changes nothing.
     */
    suspend fun rebaseTimestamps(offsetMs: Long, writtenBeforeMs: Long) {
        if (offsetMs == 0L) return
        inTransaction {
            eventDao.rebaseTimestamps(offsetMs, writtenBeforeMs)
            sessionDao.shiftTimestamps(offsetMs, writtenBeforeMs)
        }
    }

    /** Runs [block] in one write transaction; the DAO calls it makes join it. */
    private suspend fun <R> inTransaction(block: suspend () -> R): R =
        database.useWriterConnection { transactor -> transactor.immediateTransaction { block() } }
}
