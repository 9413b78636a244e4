/*
 * Checks under Robolectric that, once the app has been launched, the local database has a table
 * for each class in the abs.ra.dao package that carries an ORMLite DatabaseTable annotation.
 */
package abs.ra.db;

import static org.junit.Assert.assertTrue;

import abs.ra.AppHost;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.table.DatabaseTable;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The local database the app creates at its start. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

    @Test
    public void createsATableForEveryEntity() throws Exception {
        AppHost.launch();
        // The helper is fetched only after AppHost.launch, so the tables checked are the ones
        // present once the launch has run.
        SQLiteDatabase db = DatabaseHelper.getInstance().getReadableDatabase();
        Set<String> tables = new HashSet<>();
        try (Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table'", null)) {
            while (c.moveToNext()) {
                // Both sides are lower-cased because SQLite matches table names without regard to
                // case; a table named Route and an entity name route count as the same.
                tables.add(c.getString(0).toLowerCase());
            }
        }
        // The compiled classes are listed from the test class path, which works only when
        // abs/ra/dao is a directory, since File cannot take a jar URI.
        File dao = new File(getClass().getClassLoader().getResource("abs/ra/dao").toURI());
        int entities = 0;
        for (String file : dao.list((dir, name) -> name.endsWith(".class"))) {
            Class<?> type = Class.forName("abs.ra.dao." + file.replace(".class", ""));
            DatabaseTable table = type.getAnnotation(DatabaseTable.class);
            if (table != null) {
                entities++;
                // An empty tableName makes ORMLite use the class's simple name as the table name,
                // so the test uses that name too.
                String name = table.tableName().isEmpty() ? type.getSimpleName() : table.tableName();
                assertTrue("no table for " + type.getSimpleName(), tables.contains(name.toLowerCase()));
            }
        }
        // Guards against a vacuous pass, because the loop asserts nothing when it finds no
        // annotated classes.
        assertTrue(entities > 80);
    }
}
