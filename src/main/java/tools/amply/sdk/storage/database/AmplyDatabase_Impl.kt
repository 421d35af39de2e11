package tools.amply.sdk.storage.database

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.dropFtsSyncTriggers
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection
import javax.annotation.processing.Generated
import tools.amply.sdk.storage.database.dao.CustomPropertyDao
import tools.amply.sdk.storage.database.dao.CustomPropertyDao_Impl
import tools.amply.sdk.storage.database.dao.EventDao
import tools.amply.sdk.storage.database.dao.EventDao_Impl
import tools.amply.sdk.storage.database.dao.SessionDao
import tools.amply.sdk.storage.database.dao.SessionDao_Impl
import tools.amply.sdk.storage.database.dao.VersionDao
import tools.amply.sdk.storage.database.dao.VersionDao_Impl
import kotlin.reflect.KClass

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class AmplyDatabase_Impl : AmplyDatabase() {
  private val _sessionDao: Lazy<SessionDao> = lazy {
    SessionDao_Impl(this)
  }

  private val _eventDao: Lazy<EventDao> = lazy {
    EventDao_Impl(this)
  }

  private val _versionDao: Lazy<VersionDao> = lazy {
    VersionDao_Impl(this)
  }

  private val _customPropertyDao: Lazy<CustomPropertyDao> = lazy {
    CustomPropertyDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(4,
        "a18de68c7bde52d07c3cc288291a5dbd", "8a4f7ba8aaac7769dbf1f463d97ef1ff") {
      public override fun createAllTables(connection: SQLiteConnection) {
        connection.execSQL("CREATE TABLE IF NOT EXISTS `sessions` (`id` TEXT NOT NULL, `start_timestamp_ms` INTEGER NOT NULL, `end_timestamp_ms` INTEGER, `is_reported` INTEGER NOT NULL, `app_version_number` TEXT NOT NULL, `number_in_app` INTEGER NOT NULL, `number_in_version` INTEGER NOT NULL, PRIMARY KEY(`id`), FOREIGN KEY(`app_version_number`) REFERENCES `versions`(`number`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_sessions_app_version_number` ON `sessions` (`app_version_number`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `events` (`id` TEXT NOT NULL, `session_id` TEXT NOT NULL, `event_name` TEXT NOT NULL, `timestamp_ms` INTEGER NOT NULL, `event_type` TEXT NOT NULL, `is_reported` INTEGER NOT NULL, PRIMARY KEY(`id`), FOREIGN KEY(`session_id`) REFERENCES `sessions`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_events_session_id` ON `events` (`session_id`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_events_event_name` ON `events` (`event_name`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_events_timestamp_ms` ON `events` (`timestamp_ms`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_events_event_name_event_type_timestamp_ms` ON `events` (`event_name`, `event_type`, `timestamp_ms`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `event_attributes` (`id` TEXT NOT NULL, `event_id` TEXT NOT NULL, `attribute_key` TEXT NOT NULL, `value_type` TEXT NOT NULL, `string_value` TEXT, `long_value` INTEGER, `double_value` REAL, `boolean_value` INTEGER, PRIMARY KEY(`id`), FOREIGN KEY(`event_id`) REFERENCES `events`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_event_attributes_event_id` ON `event_attributes` (`event_id`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_event_attributes_attribute_key` ON `event_attributes` (`attribute_key`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_event_attributes_attribute_key_string_value` ON `event_attributes` (`attribute_key`, `string_value`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_event_attributes_attribute_key_long_value` ON `event_attributes` (`attribute_key`, `long_value`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_event_attributes_attribute_key_double_value` ON `event_attributes` (`attribute_key`, `double_value`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_event_attributes_attribute_key_boolean_value` ON `event_attributes` (`attribute_key`, `boolean_value`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `versions` (`number` TEXT NOT NULL, `start_timestamp_ms` INTEGER NOT NULL, PRIMARY KEY(`number`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `custom_properties` (`property_key` TEXT NOT NULL, `value_type` TEXT NOT NULL, `string_value` TEXT, `long_value` INTEGER, `double_value` REAL, `boolean_value` INTEGER, `datetime_value` INTEGER, `updated_at_ms` INTEGER NOT NULL, PRIMARY KEY(`property_key`))")
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_custom_properties_property_key` ON `custom_properties` (`property_key`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `event_aggregates` (`event_name` TEXT NOT NULL, `event_type` TEXT NOT NULL, `count` INTEGER NOT NULL, `first_ts` INTEGER NOT NULL, `last_ts` INTEGER NOT NULL, PRIMARY KEY(`event_name`, `event_type`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'a18de68c7bde52d07c3cc288291a5dbd')")
      }

      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `sessions`")
        connection.execSQL("DROP TABLE IF EXISTS `events`")
        connection.execSQL("DROP TABLE IF EXISTS `event_attributes`")
        connection.execSQL("DROP TABLE IF EXISTS `versions`")
        connection.execSQL("DROP TABLE IF EXISTS `custom_properties`")
        connection.execSQL("DROP TABLE IF EXISTS `event_aggregates`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        connection.execSQL("PRAGMA foreign_keys = ON")
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsSessions: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsSessions.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSessions.put("start_timestamp_ms", TableInfo.Column("start_timestamp_ms", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSessions.put("end_timestamp_ms", TableInfo.Column("end_timestamp_ms", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSessions.put("is_reported", TableInfo.Column("is_reported", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSessions.put("app_version_number", TableInfo.Column("app_version_number", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSessions.put("number_in_app", TableInfo.Column("number_in_app", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSessions.put("number_in_version", TableInfo.Column("number_in_version", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSessions: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysSessions.add(TableInfo.ForeignKey("versions", "CASCADE", "NO ACTION", listOf("app_version_number"), listOf("number")))
        val _indicesSessions: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesSessions.add(TableInfo.Index("index_sessions_app_version_number", false, listOf("app_version_number"), listOf("ASC")))
        val _infoSessions: TableInfo = TableInfo("sessions", _columnsSessions, _foreignKeysSessions, _indicesSessions)
        val _existingSessions: TableInfo = read(connection, "sessions")
        if (!_infoSessions.equals(_existingSessions)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |sessions(tools.amply.sdk.storage.database.entity.SessionEntity).
              | Expected:
              |""".trimMargin() + _infoSessions + """
              |
              | Found:
              |""".trimMargin() + _existingSessions)
        }
        val _columnsEvents: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsEvents.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEvents.put("session_id", TableInfo.Column("session_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEvents.put("event_name", TableInfo.Column("event_name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEvents.put("timestamp_ms", TableInfo.Column("timestamp_ms", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEvents.put("event_type", TableInfo.Column("event_type", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEvents.put("is_reported", TableInfo.Column("is_reported", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysEvents: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysEvents.add(TableInfo.ForeignKey("sessions", "CASCADE", "NO ACTION", listOf("session_id"), listOf("id")))
        val _indicesEvents: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesEvents.add(TableInfo.Index("index_events_session_id", false, listOf("session_id"), listOf("ASC")))
        _indicesEvents.add(TableInfo.Index("index_events_event_name", false, listOf("event_name"), listOf("ASC")))
        _indicesEvents.add(TableInfo.Index("index_events_timestamp_ms", false, listOf("timestamp_ms"), listOf("ASC")))
        _indicesEvents.add(TableInfo.Index("index_events_event_name_event_type_timestamp_ms", false, listOf("event_name", "event_type", "timestamp_ms"), listOf("ASC", "ASC", "ASC")))
        val _infoEvents: TableInfo = TableInfo("events", _columnsEvents, _foreignKeysEvents, _indicesEvents)
        val _existingEvents: TableInfo = read(connection, "events")
        if (!_infoEvents.equals(_existingEvents)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |events(tools.amply.sdk.storage.database.entity.EventEntity).
              | Expected:
              |""".trimMargin() + _infoEvents + """
              |
              | Found:
              |""".trimMargin() + _existingEvents)
        }
        val _columnsEventAttributes: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsEventAttributes.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEventAttributes.put("event_id", TableInfo.Column("event_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEventAttributes.put("attribute_key", TableInfo.Column("attribute_key", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEventAttributes.put("value_type", TableInfo.Column("value_type", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEventAttributes.put("string_value", TableInfo.Column("string_value", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEventAttributes.put("long_value", TableInfo.Column("long_value", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEventAttributes.put("double_value", TableInfo.Column("double_value", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEventAttributes.put("boolean_value", TableInfo.Column("boolean_value", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysEventAttributes: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysEventAttributes.add(TableInfo.ForeignKey("events", "CASCADE", "NO ACTION", listOf("event_id"), listOf("id")))
        val _indicesEventAttributes: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesEventAttributes.add(TableInfo.Index("index_event_attributes_event_id", false, listOf("event_id"), listOf("ASC")))
        _indicesEventAttributes.add(TableInfo.Index("index_event_attributes_attribute_key", false, listOf("attribute_key"), listOf("ASC")))
        _indicesEventAttributes.add(TableInfo.Index("index_event_attributes_attribute_key_string_value", false, listOf("attribute_key", "string_value"), listOf("ASC", "ASC")))
        _indicesEventAttributes.add(TableInfo.Index("index_event_attributes_attribute_key_long_value", false, listOf("attribute_key", "long_value"), listOf("ASC", "ASC")))
        _indicesEventAttributes.add(TableInfo.Index("index_event_attributes_attribute_key_double_value", false, listOf("attribute_key", "double_value"), listOf("ASC", "ASC")))
        _indicesEventAttributes.add(TableInfo.Index("index_event_attributes_attribute_key_boolean_value", false, listOf("attribute_key", "boolean_value"), listOf("ASC", "ASC")))
        val _infoEventAttributes: TableInfo = TableInfo("event_attributes", _columnsEventAttributes, _foreignKeysEventAttributes, _indicesEventAttributes)
        val _existingEventAttributes: TableInfo = read(connection, "event_attributes")
        if (!_infoEventAttributes.equals(_existingEventAttributes)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |event_attributes(tools.amply.sdk.storage.database.entity.EventAttributeEntity).
              | Expected:
              |""".trimMargin() + _infoEventAttributes + """
              |
              | Found:
              |""".trimMargin() + _existingEventAttributes)
        }
        val _columnsVersions: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsVersions.put("number", TableInfo.Column("number", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVersions.put("start_timestamp_ms", TableInfo.Column("start_timestamp_ms", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysVersions: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesVersions: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoVersions: TableInfo = TableInfo("versions", _columnsVersions, _foreignKeysVersions, _indicesVersions)
        val _existingVersions: TableInfo = read(connection, "versions")
        if (!_infoVersions.equals(_existingVersions)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |versions(tools.amply.sdk.storage.database.entity.VersionEntity).
              | Expected:
              |""".trimMargin() + _infoVersions + """
              |
              | Found:
              |""".trimMargin() + _existingVersions)
        }
        val _columnsCustomProperties: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsCustomProperties.put("property_key", TableInfo.Column("property_key", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCustomProperties.put("value_type", TableInfo.Column("value_type", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCustomProperties.put("string_value", TableInfo.Column("string_value", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCustomProperties.put("long_value", TableInfo.Column("long_value", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCustomProperties.put("double_value", TableInfo.Column("double_value", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCustomProperties.put("boolean_value", TableInfo.Column("boolean_value", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCustomProperties.put("datetime_value", TableInfo.Column("datetime_value", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCustomProperties.put("updated_at_ms", TableInfo.Column("updated_at_ms", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysCustomProperties: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesCustomProperties: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesCustomProperties.add(TableInfo.Index("index_custom_properties_property_key", true, listOf("property_key"), listOf("ASC")))
        val _infoCustomProperties: TableInfo = TableInfo("custom_properties", _columnsCustomProperties, _foreignKeysCustomProperties, _indicesCustomProperties)
        val _existingCustomProperties: TableInfo = read(connection, "custom_properties")
        if (!_infoCustomProperties.equals(_existingCustomProperties)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |custom_properties(tools.amply.sdk.storage.database.entity.CustomPropertyEntity).
              | Expected:
              |""".trimMargin() + _infoCustomProperties + """
              |
              | Found:
              |""".trimMargin() + _existingCustomProperties)
        }
        val _columnsEventAggregates: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsEventAggregates.put("event_name", TableInfo.Column("event_name", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEventAggregates.put("event_type", TableInfo.Column("event_type", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEventAggregates.put("count", TableInfo.Column("count", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEventAggregates.put("first_ts", TableInfo.Column("first_ts", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEventAggregates.put("last_ts", TableInfo.Column("last_ts", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysEventAggregates: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesEventAggregates: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoEventAggregates: TableInfo = TableInfo("event_aggregates", _columnsEventAggregates, _foreignKeysEventAggregates, _indicesEventAggregates)
        val _existingEventAggregates: TableInfo = read(connection, "event_aggregates")
        if (!_infoEventAggregates.equals(_existingEventAggregates)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |event_aggregates(tools.amply.sdk.storage.database.entity.EventAggregateEntity).
              | Expected:
              |""".trimMargin() + _infoEventAggregates + """
              |
              | Found:
              |""".trimMargin() + _existingEventAggregates)
        }
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "sessions", "events", "event_attributes", "versions", "custom_properties", "event_aggregates")
  }

  public override fun clearAllTables() {
    super.performClear(true, "sessions", "events", "event_attributes", "versions",
        "custom_properties", "event_aggregates")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(SessionDao::class, SessionDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(EventDao::class, EventDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(VersionDao::class, VersionDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(CustomPropertyDao::class, CustomPropertyDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>,
      AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  public override fun sessionDao(): SessionDao = _sessionDao.value

  public override fun eventDao(): EventDao = _eventDao.value

  public override fun versionDao(): VersionDao = _versionDao.value

  public override fun customPropertyDao(): CustomPropertyDao = _customPropertyDao.value
}
