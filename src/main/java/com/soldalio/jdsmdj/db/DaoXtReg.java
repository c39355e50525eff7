/*
 * Keeps pairs of machine number and registration number in the xt_reg table, with machineno as the
 * key for upserts. saveXtReg looks up one row by machineno and then calls updateXtReg or
 * insertXtReg. selectXtReg and selectXtRegCount share dynamicWhere to turn a filter map into bound
 * equality conditions. Each method opens its own handle from dbHelper and closes it before
 * returning, so no handle is kept between calls.
 */
package com.soldalio.jdsmdj.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class DaoXtReg {

    private DBHelper dbHelper;

    private String tag = "DaoXtReg";

    public DaoXtReg(Context context) {
        DatabaseContext mContext = new DatabaseContext(context);
        dbHelper = new DBHelper(mContext);
    }

    /**
     * 保存机器码、注册码
     *
     * @param machineno 机器码
     * @param regno    注册码
     */
    public void saveXtReg(String machineno, String regno) throws Exception {
        try {
            Map sel = new HashMap();
            sel.put("machineno", machineno);
            // Page size 1 and page 1 fetch at most the newest matching row; a non-empty result
            // means machineno is already stored.
            List list = selectXtReg(sel, 1, 1);
            if (list.size() > 0) {
                updateXtReg(machineno, regno);
            } else {
                insertXtReg(machineno, regno);
            }
        } catch (Exception ex) {
            Log.e(tag, ex.getMessage());
            // Failures from the lookup or the write are logged again here and rethrown with the
            // same message and the original exception as cause.
            throw new Exception(ex.getMessage(), ex);
        }
    }

    /**
     * 保存机器码、注册码
     *
     * @param machineno 机器码
     * @param regno    注册码
     */
    public void insertXtReg(String machineno, String regno) throws Exception {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        if (db.isOpen()) {
            try {
                String id = UUID.randomUUID().toString();
                String sql = "insert into xt_reg(id,machineno,regno,cjsj)values(?,?,?,datetime('now','localtime'))";
                // The bound values follow the placeholder order id, machineno, regno; cjsj is not
                // bound but computed by SQLite at insert time.
                db.execSQL(sql, new Object[]{id, machineno, regno});
            } catch (Exception ex) {
                Log.e(tag, ex.getMessage());
                throw new Exception(ex.getMessage(), ex);
            } finally {
                db.close();
            }
        }
    }

    /**
     * 更新机器码、注册码
     *
     * @param machineno 机器码
     * @param regno    注册码
     */
    public void updateXtReg(String machineno, String regno) throws Exception {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        if (db.isOpen()) {
            try {
                String sql = "update xt_reg set regno = ? where machineno = ? ";
                // regno is bound first because its placeholder comes first in the SQL; swapping
                // the two would write the machine number into regno.
                db.execSQL(sql, new Object[]{regno, machineno});
            } catch (Exception ex) {
                Log.e(tag, ex.getMessage());
                throw new Exception(ex.getMessage(), ex);
            } finally {
                db.close();
            }
        }
    }

    /**
     * 查询机器码、注册码
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public List selectXtReg(Map sel, int pageSize, int pageIndex) throws Exception {
        List list = new ArrayList();
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        if (db.isOpen()) {
            try {
                // Clamping keeps page 0 or a negative page from producing a negative offset; both
                // behave as page 1.
                if (pageIndex < 1) {
                    pageIndex = 1;
                }
                String sql = "select id,machineno,regno,cjsj from xt_reg where 1=1 ";
                List arg = new ArrayList();
                if (sel != null) {
                    sql = dynamicWhere(sel, sql, arg);
                }

                sql += " order by cjsj desc limit ? offset ? ";
                arg.add(String.valueOf(pageSize));
                // For pageSize 5 and pageIndex 2 the offset is 5, so rows 6 to 10 of the
                // newest-first order are returned. Limit and offset are bound as strings after the
                // filter values because their placeholders come last.
                arg.add(String.valueOf((pageIndex - 1) * pageSize));

                Cursor cursor = db.rawQuery(sql, (String[]) arg.toArray(new String[arg.size()]));
                String[] columnName = cursor.getColumnNames();

                while (cursor.moveToNext()) {
                    Map map = new HashMap();
                    for (int i = 0; i < columnName.length; i++) {
                        String tempCol = columnName[i];
                        // The column index is looked up by name, so the map keys are exactly the
                        // selected names id, machineno, regno and cjsj.
                        String value = cursor.getString(cursor.getColumnIndex(tempCol));
                        map.put(tempCol, value);
                    }
                    list.add(map);
                }
                cursor.close();
            } catch (Exception ex) {
                Log.e(tag, ex.getMessage());
                throw new Exception(ex.getMessage(), ex);
            } finally {
                db.close();
            }
        }
        return list;
    }

    /**
     * 查询机器码、注册码
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public int selectXtRegCount(Map sel) throws Exception {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        int count = 0;
        if (db.isOpen()) {
            try {
                String sql = "select count(1) from xt_reg where 1=1 ";
                List arg = new ArrayList();
                if (sel != null) {
                    sql = dynamicWhere(sel, sql, arg);
                }

                // With no filter the argument array is empty and the count covers the whole table.
                Cursor cursor = db.rawQuery(sql, (String[]) arg.toArray(new String[arg.size()]));
                cursor.moveToNext();
                count = cursor.getInt(0);
                cursor.close();
            } catch (Exception ex) {
                Log.e(tag, ex.getMessage());
                throw new Exception(ex.getMessage(), ex);
            } finally {
                db.close();
            }
        }
        return count;
    }

    /**
     * 动态Sql拼写
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private String dynamicWhere(Map sel, String sql, List arg) {
        // Filters are appended in a fixed order, id then machineno then regno, and each value is
        // added to arg at the same time, keeping placeholders and values aligned. For example, sel
        // with machineno M and regno R yields "and machineno = ? and regno = ?" with args [M, R].
        String sqlTmp = sql;
        if (sel.containsKey("id")) {
            sqlTmp += " and id = ? ";
            Object o = sel.get("id");
            arg.add("" + o);
        }
        if (sel.containsKey("machineno")) {
            sqlTmp += " and machineno = ? ";
            Object o = sel.get("machineno");
            arg.add("" + o);
        }
        if (sel.containsKey("regno")) {
            sqlTmp += " and regno = ? ";
            Object o = sel.get("regno");
            arg.add("" + o);
        }
        return sqlTmp;
    }

    /**
     * Deletes by the generated id, not by machineno; the id to pass is the id value found in a
     * selectXtReg row.
     */
    public void delete(String id) throws Exception {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        if (db.isOpen()) {
            try {
                String sql = "delete from xt_reg where id = ? ";
                db.execSQL(sql, new Object[]{id});
            } catch (Exception ex) {
                Log.e(tag, ex.getMessage());
                throw new Exception(ex.getMessage(), ex);
            } finally {
                db.close();
            }
        }
    }
}
