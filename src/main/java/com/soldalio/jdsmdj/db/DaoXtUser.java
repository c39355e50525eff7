/*
 * Registers login users in the xt_user table and lists or counts them by equality filters.
 * insertXtUser writes one row with a generated id, creation time and status 1. selectXtUser
 * returns newest-first pages of string maps, and selectXtUserCount returns the matching total;
 * both build their conditions through dynamicWhere. Every method opens and closes its own database
 * handle, so no handle is kept between calls.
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

public class DaoXtUser {

    private DBHelper dbHelper;

    private String tag = "DaoXtUser";

    public DaoXtUser(Context context) {
        DatabaseContext mContext = new DatabaseContext(context);
        dbHelper = new DBHelper(mContext);
    }

    /**
     * 系统登录用户注册
     *
     * @param account  登录账号
     * @param xm 姓名
     * @param password 密码
     * @param xb  性别
     * @param csrq  出生日期
     * @param ssdw 所属单位
     */
    public void insertXtUser(String account, String xm, String password, String xb, String csrq, String ssdw) throws Exception {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        if (db.isOpen()) {
            try {
                // No lookup by account precedes the insert; each call adds a new row under a new
                // random UUID.
                String id = UUID.randomUUID().toString();
                String sql = "insert into xt_user(id,account,xm,password,xb,csrq,ssdw,cjsj,status)values(?,?,?,?,?,?,?,datetime('now','localtime'),?)";
                // Values follow the column list, with status fixed to 1 for every new user and
                // cjsj left to SQLite's datetime('now','localtime').
                db.execSQL(sql, new Object[]{id, account, xm, password, xb, csrq, ssdw, "1"});
            } catch (Exception ex) {
                Log.e(tag, ex.getMessage());
                throw new Exception(ex.getMessage(), ex);
            } finally {
                db.close();
            }
        }
    }

    /**
     * 查询系统登录用户
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public List selectXtUser(Map sel, int pageSize, int pageIndex) throws Exception {
        List list = new ArrayList();
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        if (db.isOpen()) {
            try {
                if (pageIndex < 1) {
                    pageIndex = 1;
                }
                // The password column is part of the selection, so each returned map includes it
                // alongside the other columns.
                String sql = "select id,account,xm,password,xb,csrq,ssdw,cjsj,status from xt_user where 1=1 ";
                List arg = new ArrayList();
                if (sel != null) {
                    sql = dynamicWhere(sel, sql, arg);
                }

                sql += " order by cjsj desc limit ? offset ? ";
                arg.add(String.valueOf(pageSize));
                // offset = (pageIndex - 1) * pageSize after pageIndex is clamped to at least 1;
                // pageSize 20 and pageIndex 1 give offset 0, the first 20 rows.
                arg.add(String.valueOf((pageIndex - 1) * pageSize));

                Cursor cursor = db.rawQuery(sql, (String[]) arg.toArray(new String[arg.size()]));
                String[] columnName = cursor.getColumnNames();

                while (cursor.moveToNext()) {
                    Map map = new HashMap();
                    for (int i = 0; i < columnName.length; i++) {
                        String tempCol = columnName[i];
                        // All columns, including cjsj and status, are read as strings and stored
                        // under their column names.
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
     * 查询系统登录用户数量
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public int selectXtUserCount(Map sel) throws Exception {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        int count = 0;
        if (db.isOpen()) {
            try {
                String sql = "select count(1) from xt_user where 1=1 ";
                List arg = new ArrayList();
                // Passing the same sel here and to selectXtUser gives a total over exactly the
                // rows those pages draw from, since both build the same conditions.
                if (sel != null) {
                    sql = dynamicWhere(sel, sql, arg);
                }

                Cursor cursor = db.rawQuery(sql, (String[]) arg.toArray(new String[arg.size()]));
                // count(1) always returns one row, so the single moveToNext and getInt(0) read the
                // total.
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
        // The filterable keys are id, account, xm, xb and status; password, csrq, ssdw and cjsj in
        // sel are ignored. Each value is bound as "" + o, so a status filter of integer 1 is bound
        // as the string 1, the same value insertXtUser stores.
        String sqlTmp = sql;
        if (sel.containsKey("id")) {
            sqlTmp += " and id = ? ";
            Object o = sel.get("id");
            arg.add("" + o);
        }
        if (sel.containsKey("account")) {
            sqlTmp += " and account = ? ";
            Object o = sel.get("account");
            arg.add("" + o);
        }
        if (sel.containsKey("xm")) {
            sqlTmp += " and xm = ? ";
            Object o = sel.get("xm");
            arg.add("" + o);
        }
        if (sel.containsKey("xb")) {
            sqlTmp += " and xb = ? ";
            Object o = sel.get("xb");
            arg.add("" + o);
        }
        if (sel.containsKey("status")) {
            sqlTmp += " and status = ? ";
            Object o = sel.get("status");
            arg.add("" + o);
        }
        return sqlTmp;
    }

    /**
     * Deletion is by id only; a missing id removes nothing and raises no error.
     */
    public void delete(String id) throws Exception {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        if (db.isOpen()) {
            try {
                String sql = "delete from xt_user where id = ? ";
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
