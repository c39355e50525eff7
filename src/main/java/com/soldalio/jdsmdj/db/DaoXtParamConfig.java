/*
 * Persists named settings in the xt_config table and reads them back as lists of string maps.
 * saveXtParamConfig is the upsert path: a one-row selectXtParamConfig on conf_item decides between
 * updateXtParamConfig and insertXtParamConfig. Both queries build their filter through
 * dynamicWhere, which appends each placeholder and its bound value together so they stay aligned.
 * Every method takes a fresh handle from dbHelper and closes it in finally. If that handle is not
 * open, writes do nothing and queries return an empty list or zero.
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

public class DaoXtParamConfig {

    private DBHelper dbHelper;

    private String tag = "DaoXtParamConfig";

    public DaoXtParamConfig(Context context) {
        DatabaseContext mContext = new DatabaseContext(context);
        dbHelper = new DBHelper(mContext);
    }

    /**
     * 保存系统参数配置
     *
     * @param conf_item 配置项目
     * @param conf_value 配置项值
     */
    public void saveXtParamConfig(String conf_item, String conf_value) throws Exception {
        // Only one row is fetched, since only its presence matters. The update that follows then
        // changes every row carrying this conf_item.
        try {
            Map sel = new HashMap();
            sel.put("conf_item", conf_item);
            List list = selectXtParamConfig(sel, 1, 1);
            if (list.size() > 0) {
                updateXtParamConfig(conf_item, conf_value);
            } else {
                insertXtParamConfig(conf_item, conf_value);
            }
        } catch (Exception ex) {
            Log.e(tag, ex.getMessage());
            throw new Exception(ex.getMessage(), ex);
        }
    }

    /**
     * 保存系统参数配置
     *
     * @param conf_item 配置项目
     * @param conf_value 配置项值
     */
    public void insertXtParamConfig(String conf_item, String conf_value) throws Exception {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        if (db.isOpen()) {
            try {
                // Each insert gets a fresh random UUID string as id, and conf_item is written
                // without a prior lookup.
                String id = UUID.randomUUID().toString();
                // SQLite fills cjsj with local time as YYYY-MM-DD HH:MM:SS text, which sorts
                // chronologically as a string and drives the newest-first order of the queries.
                String sql = "insert into xt_config(id,conf_item,conf_value,cjsj)values(?,?,?,datetime('now','localtime'))";
                db.execSQL(sql, new Object[]{id, conf_item, conf_value});
            } catch (Exception ex) {
                Log.e(tag, ex.getMessage());
                throw new Exception(ex.getMessage(), ex);
            } finally {
                db.close();
            }
        }
    }

    /**
     * 更新系统参数配置
     *
     * @param conf_item 配置项目
     * @param conf_value 配置项值
     */
    public void updateXtParamConfig(String conf_item, String conf_value) throws Exception {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        if (db.isOpen()) {
            try {
                // Rows are matched by conf_item, not id; when none match, nothing changes and no
                // error is raised.
                String sql = "update xt_config set conf_value = ? where conf_item = ? ";
                db.execSQL(sql, new Object[]{conf_value, conf_item});
            } catch (Exception ex) {
                Log.e(tag, ex.getMessage());
                throw new Exception(ex.getMessage(), ex);
            } finally {
                db.close();
            }
        }
    }

    /**
     * 查询系统参数配置
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public List selectXtParamConfig(Map sel, int pageSize, int pageIndex) throws Exception {
        List list = new ArrayList();
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        if (db.isOpen()) {
            try {
                if (pageIndex < 1) {
                    pageIndex = 1;
                }
                // The constant 1=1 lets dynamicWhere append each filter with a leading and,
                // whether it adds none or several.
                String sql = "select id,conf_item,conf_value,cjsj from xt_config where 1=1 ";
                List arg = new ArrayList();
                if (sel != null) {
                    sql = dynamicWhere(sel, sql, arg);
                }

                sql += " order by cjsj desc limit ? offset ? ";
                arg.add(String.valueOf(pageSize));
                // A pageIndex below 1 was already raised to 1, so offset is (pageIndex - 1) *
                // pageSize: pageSize 10 and pageIndex 3 give offset 20, rows 21 to 30. These two
                // values go after any filter values, matching the placeholder order, e.g. args [x,
                // 10, 20] for conf_item x.
                arg.add(String.valueOf((pageIndex - 1) * pageSize));

                Cursor cursor = db.rawQuery(sql, (String[]) arg.toArray(new String[arg.size()]));
                String[] columnName = cursor.getColumnNames();

                // Each row becomes a map keyed by column name (id, conf_item, conf_value, cjsj),
                // with every value read as a string.
                while (cursor.moveToNext()) {
                    Map map = new HashMap();
                    for (int i = 0; i < columnName.length; i++) {
                        String tempCol = columnName[i];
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
     * 查询系统参数配置
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public int selectXtParamConfigCount(Map sel) throws Exception {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        int count = 0;
        if (db.isOpen()) {
            try {
                String sql = "select count(1) from xt_config where 1=1 ";
                List arg = new ArrayList();
                if (sel != null) {
                    sql = dynamicWhere(sel, sql, arg);
                }

                Cursor cursor = db.rawQuery(sql, (String[]) arg.toArray(new String[arg.size()]));
                // count(1) without grouping yields exactly one row, so one move and a read of
                // column 0 suffice.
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
        // Only id, conf_item and conf_value are recognised as filters; other keys in sel are
        // ignored. Values are bound as "" + o, so a null value becomes the text null.
        String sqlTmp = sql;
        if (sel.containsKey("id")) {
            sqlTmp += " and id = ? ";
            Object o = sel.get("id");
            arg.add("" + o);
        }
        if (sel.containsKey("conf_item")) {
            sqlTmp += " and conf_item = ? ";
            Object o = sel.get("conf_item");
            arg.add("" + o);
        }
        if (sel.containsKey("conf_value")) {
            sqlTmp += " and conf_value = ? ";
            Object o = sel.get("conf_value");
            arg.add("" + o);
        }
        return sqlTmp;
    }

    public void delete(String id) throws Exception {
        // An id that matches no row deletes nothing and raises no error.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        if (db.isOpen()) {
            try {
                String sql = "delete from xt_config where id = ? ";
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
