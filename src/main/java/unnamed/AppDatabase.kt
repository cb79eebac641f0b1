/*
 * Declares the Room database over three tables, one per entity class below, and builds it as
 * app.db with two registered migrations. When the database opens, Room checks the stored version
 * against 24 and runs migrations to reach it.
 */
package unnamed

import android.content.Context
import androidx.room.ColumnInfo
import androidx.room.Database
import androidx.room.Entity
import androidx.room.PrimaryKey
import androidx.room.Room
import androidx.room.RoomDatabase

/** The app's own database: stations, routes and the start pop-up, at the schema DatabaseMigration leads to. */
@Database(entities = [Station::class, Route::class, StartPopup::class], version = 24, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {
    companion object {
        /**
         * Each call returns a new instance. With no destructive fallback set, an upgrade that has
         * no migration path fails on open rather than wiping data.
         */
        fun create(context: Context): AppDatabase =
            Room.databaseBuilder(context, AppDatabase::class.java, "app.db")
                .addMigrations(DatabaseMigration(0), DatabaseMigration(1))
                .build()
    }
}

/**
 * id is generated, so a row inserted with the default 0 gets the next key from SQLite.
 */
@Entity(tableName = "stations")
data class Station(
    @PrimaryKey(autoGenerate = true) val id: Int = 0,
    val stationId: Int,
    val description: String?,
    val stationType: Int?,
    val altitude: String?,
    val isActive: Boolean?,
    val latitude: String?,
    val longitude: String?,
    val distance: Double?,
    val selected: Boolean,
    val cityNo: Int,
    val dataType: String?,
)

@Entity(tableName = "route")
data class Route(
    @PrimaryKey val id: Int,
    val code: String,
    val description: String?,
    val routeNo: Int?,
    val routeCodeDescription: String?,
    val transportType: String?,
    val transportTypeName: String?,
    val directionType: String?,
    val cityNo: Int,
    val dataType: String?,
)

/**
 * defaultValue shapes only the SQL column definition; Room's own inserts always supply popupId.
 */
@Entity(tableName = "StartPopup")
data class StartPopup(
    @PrimaryKey val id: Int,
    @ColumnInfo(defaultValue = "(0)") val popupId: String,
    val popupType: String?,
    val title: String?,
    val message: String?,
    val url: String?,
    val imageUrl: String?,
    val urlButtonText: String?,
    val isShowAgain: Boolean,
)
