package abs.ra.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import abs.ra.AppHost;
import abs.ra.dao.TransactionDTO;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.table.DatabaseTable;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The local database the app creates at its start, and the transactions every job writes into it. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

    @Test
    public void createsATableForEveryEntity() throws Exception {
        AppHost.launch();
        SQLiteDatabase db = DatabaseHelper.getInstance().getReadableDatabase();
        Set<String> tables = new HashSet<>();
        try (Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table'", null)) {
            while (c.moveToNext()) {
                tables.add(c.getString(0).toLowerCase());
            }
        }
        File dao = new File(getClass().getClassLoader().getResource("abs/ra/dao").toURI());
        int entities = 0;
        for (String file : dao.list((dir, name) -> name.endsWith(".class"))) {
            Class<?> type = Class.forName("abs.ra.dao." + file.replace(".class", ""));
            DatabaseTable table = type.getAnnotation(DatabaseTable.class);
            if (table != null) {
                entities++;
                String name = table.tableName().isEmpty() ? type.getSimpleName() : table.tableName();
                assertTrue("no table for " + type.getSimpleName(), tables.contains(name.toLowerCase()));
            }
        }
        assertTrue(entities > 80);
    }

    @Test
    public void transactionReadsBackWithItsFields() throws Exception {
        AppHost.launch();
        TransactionDBManager transactions = DatabaseHelper.getInstance().getTransactionDBManager();
        TransactionDTO t = new TransactionDTO();
        t.setType(103);
        t.setStatus(1);
        t.setCreationTimestamp(20261218101500L);
        t.setString1("Gate code 4711");
        t.setLong1(42L);
        t.setDouble1(12.5);
        t.setLongDate1(20261218L);
        assertEquals(1, transactions.create(t));

        TransactionDTO back = transactions.queryForId(t.getId().longValue());
        assertEquals(Integer.valueOf(103), back.getType());
        assertEquals(Integer.valueOf(1), back.getStatus());
        assertEquals(Long.valueOf(20261218101500L), back.getCreationTimestamp());
        assertEquals("Gate code 4711", back.getString1());
        assertEquals(Long.valueOf(42L), back.getLong1());
        assertEquals(Double.valueOf(12.5), back.getDouble1());
        assertEquals(Long.valueOf(20261218L), back.getLongDate1());
    }
}
