/*
 * Exercises the local SQLite data-access classes directly on the application context, with no test
 * server involved. Save methods must update an existing key instead of adding a row. User rows can
 * be inserted, counted and deleted by id. A freshly created database already holds an admin user
 * with a salted password digest and a region table. Counts assume each test starts from the
 * database as first created.
 */
package com.soldalio.jdsmdj.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DaoTest {

    /**
     * Every DAO and the DBHelper here are built on this context.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Builds a one-entry column-to-value map, the form the select and count methods take as their
     * filter.
     */
    private static Map<String, String> where(String key, String value) {
        Map<String, String> sel = new HashMap<String, String>();
        sel.put(key, value);
        return sel;
    }

    @Test
    public void paramConfigSaveInsertsThenUpdates() throws Exception {
        DaoXtParamConfig dao = new DaoXtParamConfig(context);
        dao.saveXtParamConfig("SYS_ADDRESS", "http://127.0.0.1:1/a");
        // The second save with the same key replaces the value, so one row remains and it holds
        // the later address.
        dao.saveXtParamConfig("SYS_ADDRESS", "http://127.0.0.1:2/b");
        List<Map<String, Object>> rows = dao.selectXtParamConfig(where("conf_item", "SYS_ADDRESS"), 10, 1);
        assertEquals(1, rows.size());
        assertEquals("http://127.0.0.1:2/b", rows.get(0).get("conf_value"));
        // A null filter counts the whole table; one row means the save did not insert a duplicate.
        assertEquals(1, dao.selectXtParamConfigCount(null));
    }

    @Test
    public void userInsertSelectCountDelete() throws Exception {
        DaoXtUser dao = new DaoXtUser(context);
        dao.insertXtUser("zhangsan", "张三", "pw", "男", "1990-01-01", "一部");
        List<Map<String, Object>> rows = dao.selectXtUser(where("account", "zhangsan"), 10, 1);
        assertEquals(1, rows.size());
        assertEquals("张三", rows.get(0).get("xm"));
        // The count is two, not one: the new row plus the admin user the database is created with.
        assertEquals(2, dao.selectXtUserCount(null));
        // delete takes the id as a String, read from the selected row's id column.
        dao.delete((String) rows.get(0).get("id"));
        assertEquals(0, dao.selectXtUserCount(where("account", "zhangsan")));
    }

    @Test
    public void regSaveTwiceKeepsOneRow() throws Exception {
        DaoXtReg dao = new DaoXtReg(context);
        dao.saveXtReg("M1", "R1");
        dao.saveXtReg("M1", "R2");
        assertEquals(1, dao.selectXtRegCount(where("machineno", "M1")));
        // The single row must carry the second regno, so saveXtReg updated the row for M1 rather
        // than adding one.
        assertEquals("R2", ((Map) dao.selectXtReg(null, 10, 1).get(0)).get("regno"));
    }

    @Test
    public void createdDatabaseHoldsAdminAndRegions() throws Exception {
        List<Map<String, Object>> admin = new DaoXtUser(context).selectXtUser(where("account", "admin"), 10, 1);
        // no trivial default: a salted PBKDF2 digest of a random password, not the MD5 of "111111"
        String password = (String) admin.get(0).get("password");
        // The pattern accepts base64 of 16 bytes, a colon and base64 of 20 bytes: 24 characters
        // ending in == encode 16 bytes, and 28 characters ending in one = encode 20 bytes.
        assertTrue(password.matches("[A-Za-z0-9+/]{22}==:[A-Za-z0-9+/]{27}="));
        // The region table is read through DatabaseContext and DBHelper directly, since no DAO
        // here queries dm_xzqh.
        SQLiteDatabase db = new DBHelper(new DatabaseContext(context)).getReadableDatabase();
        Cursor cursor = db.rawQuery("select name from dm_xzqh where code = ?", new String[]{"330106"});
        cursor.moveToNext();
        // The seeded region row for code 330106 is the same county code the pickup upload sends as
        // jwdbm.
        assertEquals("西湖区", cursor.getString(0));
        cursor.close();
        db.close();
    }
}
