/*
 * Room migrations, with kind choosing both the version pair and the SQL run. Kind 0 rebuilds the
 * stations and route tables with a new dataType column. Any other kind rebuilds StartPopup. Each
 * rebuild creates a new table, copies rows across, drops the old table and renames the new one,
 * the usual SQLite way to change a table's columns.
 */
package unnamed;

import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

import kotlin.jvm.internal.Intrinsics;

public final class DatabaseMigration extends Migration {
    public final int kind;

    // Kind 1 migrates 23 -> 24, any other kind 21 -> 22.
    public DatabaseMigration(int kind) {
        super(kind != 1 ? 21 : 23, kind != 1 ? 22 : 24);
        this.kind = kind;
    }

    @Override
    public final void migrate(SupportSQLiteDatabase database) {
        // Only kind 0 gets the station and route rebuild. Every other kind, including 1, gets the
        // StartPopup rebuild.
        switch (this.kind) {
            case 0:
                Intrinsics.checkNotNullParameter(database, "database");
                database.execSQL("CREATE TABLE new_stations (id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, stationId INTEGER NOT NULL, description TEXT, stationType INTEGER, altitude TEXT, isActive INTEGER, latitude TEXT, longitude TEXT, distance REAL, selected INTEGER NOT NULL, cityNo INTEGER NOT NULL, dataType TEXT)");
                // id is left out of the copy, so AUTOINCREMENT assigns fresh ids. Every copied row
                // gets the literal dataType 'STATION'.
                database.execSQL("INSERT INTO new_stations (stationId, description, stationType, altitude, isActive, latitude, longitude, distance, selected, cityNo, dataType) SELECT stationId, description, stationType, altitude, isActive, latitude, longitude, distance, selected, cityNo, 'STATION' FROM stations");
                // The old table is dropped only after its rows are copied, so the data exists in
                // the new table first.
                database.execSQL("DROP TABLE stations");
                database.execSQL("ALTER TABLE new_stations RENAME TO stations");
                database.execSQL("CREATE TABLE new_route (id INTEGER NOT NULL, code TEXT NOT NULL, description TEXT, routeNo INTEGER, routeCodeDescription TEXT, transportType TEXT, transportTypeName TEXT, directionType TEXT, cityNo INTEGER NOT NULL, dataType TEXT, PRIMARY KEY(id))");
                // id is not copied. As an INTEGER PRIMARY KEY it aliases the SQLite rowid, so each
                // row gets a new value. dataType is set to 'ROUTE' on every row.
                database.execSQL("INSERT INTO new_route (code, description, routeNo, routeCodeDescription, transportType, transportTypeName, directionType, cityNo, dataType) SELECT code, description, routeNo, routeCodeDescription, transportType, transportTypeName, directionType, cityNo, 'ROUTE' FROM route");
                database.execSQL("DROP TABLE route");
                database.execSQL("ALTER TABLE new_route RENAME TO route");
                return;
            default:
                Intrinsics.checkNotNullParameter(database, "database");
                database.execSQL("CREATE TABLE new_StartPopup (id INTEGER NOT NULL, popupId TEXT DEFAULT 0 NOT NULL, popupType TEXT, title TEXT, message TEXT, url TEXT, imageUrl TEXT, urlButtonText TEXT, isShowAgain INTEGER NOT NULL, PRIMARY KEY(id))");
                // id, popupId and popupType are not copied. id gets a new rowid, popupId takes its
                // declared default 0, and popupType becomes NULL.
                database.execSQL("INSERT INTO new_StartPopup (title, message, url, imageUrl, urlButtonText, isShowAgain) SELECT title, message, url, imageUrl, urlButtonText, isShowAgain FROM StartPopup");
                database.execSQL("DROP TABLE StartPopup");
                database.execSQL("ALTER TABLE new_StartPopup RENAME TO StartPopup");
                return;
        }
    }
}
