package tools.amply.sdk.storage.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import tools.amply.sdk.storage.database.entity.SessionEntity
import tools.amply.sdk.storage.database.entity.VersionedFullSessionEntity

/**
 * Data Access Object for the sessions table.
 */
@Dao
interface SessionDao {
    /**
     * Inserts a session. Its app version must already be stored (foreign key).
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insert(session: SessionEntity)

    /** Number of stored sessions. */
    @Query("SELECT COUNT(*) FROM sessions")
    suspend fun count(): Int

    /** Number of stored sessions of one app version. */
    @Query("SELECT COUNT(*) FROM sessions WHERE app_version_number = :versionNumber")
    suspend fun countInVersion(versionNumber: String): Int

    @Query("UPDATE sessions SET end_timestamp_ms = :endTimestampMs WHERE id = :sessionId")
    suspend fun setEndTimestamp(sessionId: String, endTimestampMs: Long)

    /**
     * Ends every open session other than [currentSessionId] (null spares none) at its last event,
     * or at its start when it has none. Such sessions were left open by a process that ended
     * without stopping them.
     */
    @Query(
        """
        UPDATE sessions
        SET end_timestamp_ms = COALESCE(
            (SELECT MAX(e.timestamp_ms) FROM events e WHERE e.session_id = sessions.id),
            start_timestamp_ms)
        WHERE end_timestamp_ms IS NULL AND id IS NOT :currentSessionId
    """
    )
    suspend fun endOpenSessionsExcept(currentSessionId: String?)

    /**
     * Marks every unreported session other than [currentSessionId] (null spares none) as
     * reported, ending any still open as [endOpenSessionsExcept] does.
     */
    @Query(
        """
        UPDATE sessions
        SET is_reported = 1,
            end_timestamp_ms = COALESCE(end_timestamp_ms,
                (SELECT MAX(e.timestamp_ms) FROM events e WHERE e.session_id = sessions.id),
                start_timestamp_ms)
        WHERE is_reported = 0 AND id IS NOT :currentSessionId
    """
    )
    suspend fun markReportedExcept(currentSessionId: String?)

    /**
     * Marks the session as reported when none of its events is left unreported.
     */
    @Query(
        """
        UPDATE sessions SET is_reported = 1
        WHERE id = :sessionId
          AND NOT EXISTS (SELECT 1 FROM events e WHERE e.session_id = :sessionId AND e.is_reported = 0)
    """
    )
    suspend fun markReportedIfDelivered(sessionId: String)

    /**
     * Unreported sessions, oldest first, each with all its events.
     */
    @Transaction
    @Query("SELECT * FROM sessions WHERE is_reported = 0 ORDER BY start_timestamp_ms ASC")
    suspend fun getNotReportedSessions(): List<VersionedFullSessionEntity>

    /**
     * Shifts session start and end timestamps `<= writtenBeforeMs` by [offsetMs], with the same
     * inclusive cutoff as [EventDao.shiftEventTimestamps].
     */
    @Query(
        """
        UPDATE sessions
        SET start_timestamp_ms = CASE WHEN start_timestamp_ms <= :writtenBeforeMs
                THEN start_timestamp_ms + :offsetMs ELSE start_timestamp_ms END,
            end_timestamp_ms = CASE WHEN end_timestamp_ms <= :writtenBeforeMs
                THEN end_timestamp_ms + :offsetMs ELSE end_timestamp_ms END
    """
    )
    suspend fun shiftTimestamps(offsetMs: Long, writtenBeforeMs: Long)
}
