/*
 * Creates and migrates the app's local SQLite database through SQLiteOpenHelper. A fresh install
 * runs onCreate, which builds the tables, loads the region code list from an asset script and
 * seeds the person-type dictionary and one admin account. An existing database with a lower
 * version instead runs onUpgrade, whose version steps reuse the same builder methods. The builders
 * issue plain create statements without an existence check, so each must run only when its table
 * does not yet exist.
 */
package com.soldalio.jdsmdj.db;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.AssetManager;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.UUID;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

@SuppressLint("NewApi")
public class DBHelper extends SQLiteOpenHelper {
	
	private String tag="DBHelper";

	/**
	 * Kept so insertDmXzqh can open the bundled asset script.
	 */
	private Context mContext;

	public DBHelper(Context context) {
		// Raising the version number, 20 here, makes SQLiteOpenHelper call onUpgrade with the
		// stored version on the next open. Null selects the default cursor factory.
		super(context, "jdsmjg.db", null, 20);
		this.mContext = context;
	}

	// 数据库第一次被创建时OnCreate会被调用
	@Override
	public void onCreate(SQLiteDatabase db) {
		// SQLiteOpenHelper runs onCreate inside one transaction, so an exception that escapes any
		// step leaves no half-built database behind.
		Log.d(tag, "onCreate.....");
		//创建在逃人员基本信息表
		db.execSQL("create table ztry (personid varchar(30),xm varchar(100),cym varchar(500),xb varchar(2),csrq date,sfzh varchar(20),xzqh varchar(10),dz varchar(500),rylxdm varchar(20))");
		//创建人员类型字典表
		db.execSQL("create table ztry_rylx (id varchar(36),rylxdm varchar(20),rylxmc varchar(100),cjsj date,status varchar(2) )");
		//创建人证一致核验表
		db.execSQL("create table rzyzhy_record (id varchar(36),xm varchar(100),xb varchar(2),mz varchar(2),csrq date,sfzh varchar(20),zz varchar(500),qfjg varchar(100),yxqx_q date,yxqx_z date,sfzzp BLOB,zwxx varchar(50),rylxdms varchar(500),rylxdmmcs varchar(500),rxbdjg varchar(2),rxbdjginfo varchar(500),rxbdzp BLOB,cjsj date)");
		//创建车辆情况表
		creatTable_clxxhy_cldqk(db);
		//创建车牌比对表
		db.execSQL("create table clxxhy_record (id varchar(36),cph varchar(10),cjh varchar(30),czxm varchar(100),clxh varchar(50),cpys varchar(20),czdh varchar(20),hyjg varchar(2),cldqjlid varchar(36),cjsj date)");
		//人脸识别注册人员信息表
		db.execSQL("create table rlsbhy_ryxx (id varchar(36),sfzh varchar(18),xm varchar(100),xb varchar(5),mz varchar(20),csrq date,zz varchar(500),rx BLOB,cjsj date,status varchar(2))");
		
		//创建区划代码表
		creatTable_dm_xzqh(db);
		//加载区划代码数据
		insertDmXzqh(db);
		
		//创建重点人核验记录表
		creatTable_zjsbhy_cardinfo2(db);
		//创建用户表
		creatTable_xt_user(db);
		//创建注册信息表
		creatTable_xt_reg(db);
		//创建配置信息表
		creatTable_xt_config(db);
		
		
		// The same table is created by the oldVersion < 20 upgrade step.
		creatTable_ctidsfrzhy_record(db);
		
		//插入人员类型字典数据
		initRylxSql(db);
	}
	//数据库升级时onUpgrade会被调用
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// The steps are independent ifs, not else-ifs, so every step above the stored version runs
		// in ascending order. Upgrading from 12, for example, runs the 13, 14, 15, 18, 19 and 20
		// steps.
		if(oldVersion < 3){
			//初始化插入数据
			initRylxSql(db);
		}
		if(oldVersion < 8){
			//创建人脸识别注册人员信息表
			db.execSQL("create table rlsbhy_ryxx (id varchar(36),sfzh varchar(18),xm varchar(100),xb varchar(5),mz varchar(20),csrq date,zz varchar(500),rx BLOB,cjsj date,status varchar(2))");
		}
		if(oldVersion < 9){
			//重建车辆情况表
			db.execSQL("drop table clxxhy_cldqk ");
			creatTable_clxxhy_cldqk(db);
		}
		if(oldVersion < 12){
			//创建区划代码表
			creatTable_dm_xzqh(db);
			//加载区划数据
			insertDmXzqh(db);
		}
		if(oldVersion < 13){
			creatTable_zjsbhy_cardinfo2(db);
		}
		if(oldVersion < 14){
			// A database at version 13 has its table dropped and rebuilt here. One below 13
			// reaches this step just after the step above created the table, so it is created,
			// dropped and created again, and it ends empty either way.
			db.execSQL("drop table zjsbhy_cardinfo2 ");
			creatTable_zjsbhy_cardinfo2(db);
		}
		if(oldVersion < 15){
			creatTable_xt_user(db);
		}
		if(oldVersion < 18){
			creatTable_xt_reg(db);
		}
		if(oldVersion < 19){
			creatTable_xt_config(db);
		}
		if(oldVersion < 20){
			creatTable_ctidsfrzhy_record(db);
		}
	}
	// 每次成功打开数据库后首先被执行
	@Override
	public void onConfigure(SQLiteDatabase db) {
		super.onConfigure(db);
	}
	//初始化人员类型字典sql
	public void initRylxSql(SQLiteDatabase db){
		// Two rows, each with a fresh random UUID as id and status 1. The creation time is filled
		// in by SQLite when the insert runs.
		String[][] params = {{UUID.randomUUID().toString(),"01","在逃人员","1"},
				{UUID.randomUUID().toString(),"02","重点人员","1"}
		};
		String sql  = "insert into ztry_rylx (id,rylxdm,rylxmc,cjsj,status) values(?,?,?,datetime('now','localtime'),?)";
		// One compiled statement is reused for both rows, and clearBindings resets its parameters
		// between inserts.
		SQLiteStatement stat = db.compileStatement(sql);
		// This nests inside the transaction SQLiteOpenHelper already holds during onCreate or
		// onUpgrade, so these inserts commit together with the outer transaction.
		db.beginTransaction(); //手动设置开始事务   
		for(int i = 0,len=params.length;i<len;i++){
			stat.bindString(1, params[i][0]);
			stat.bindString(2, params[i][1]);
			stat.bindString(3, params[i][2]);
			stat.bindString(4, params[i][3]);
			stat.executeInsert();
			stat.clearBindings();    
		}
		db.setTransactionSuccessful();
		db.endTransaction(); 
	}
	//创建车辆情况表
	public void creatTable_clxxhy_cldqk(SQLiteDatabase db){
		StringBuffer clxxhy_cldqk_sql = new StringBuffer();
		clxxhy_cldqk_sql.append("create table clxxhy_cldqk (");
		clxxhy_cldqk_sql.append("id varchar(36),");
		clxxhy_cldqk_sql.append("ajbh varchar(30),");
		clxxhy_cldqk_sql.append("ajxz varchar(10),");
		clxxhy_cldqk_sql.append("cllx varchar(10),");
		clxxhy_cldqk_sql.append("clpp varchar(50),");
		clxxhy_cldqk_sql.append("clxh varchar(30),");
		clxxhy_cldqk_sql.append("cphzl varchar(10),");
		clxxhy_cldqk_sql.append("cph varchar(10),");
		clxxhy_cldqk_sql.append("clys varchar(10),");
		clxxhy_cldqk_sql.append("syr varchar(50),");
		clxxhy_cldqk_sql.append("ccdjrq date,");
		clxxhy_cldqk_sql.append("fdjh varchar(30),");
		clxxhy_cldqk_sql.append("clsbdm varchar(30),");
		clxxhy_cldqk_sql.append("cjh varchar(30),");
		clxxhy_cldqk_sql.append("sfbx varchar(10),");
		clxxhy_cldqk_sql.append("bar varchar(50),");
		clxxhy_cldqk_sql.append("la_dwqh varchar(50),");
		clxxhy_cldqk_sql.append("la_dwdm varchar(50),");
		clxxhy_cldqk_sql.append("la_dwmc varchar(50),");
		clxxhy_cldqk_sql.append("lasj date,");
		clxxhy_cldqk_sql.append("la_jbr varchar(50),");
		clxxhy_cldqk_sql.append("ladh varchar(50),");
		clxxhy_cldqk_sql.append("sl_dwqh varchar(20),");
		clxxhy_cldqk_sql.append("sl_dwdm varchar(30),");
		clxxhy_cldqk_sql.append("sl_dwmc varchar(50),");
		clxxhy_cldqk_sql.append("sl_jbr varchar(50),");
		clxxhy_cldqk_sql.append("sl_dh varchar(30),");
		clxxhy_cldqk_sql.append("bz varchar(100),");
		clxxhy_cldqk_sql.append("cjsj date");
		clxxhy_cldqk_sql.append(")");
		
		db.execSQL(clxxhy_cldqk_sql.toString());
	}
	//创建行政区划代码表
	public void creatTable_dm_xzqh(SQLiteDatabase db){
		StringBuffer dm_xzqh_sql = new StringBuffer();
		dm_xzqh_sql.append("create table dm_xzqh (");
		dm_xzqh_sql.append("id varchar(36),");
		dm_xzqh_sql.append("code varchar(10),");
		dm_xzqh_sql.append("name varchar(100),");
		dm_xzqh_sql.append("pinyin varchar(100),");
		dm_xzqh_sql.append("cjsj date");
		dm_xzqh_sql.append(")");
		
		db.execSQL(dm_xzqh_sql.toString());
	}
	//加载区划代码表
	public void insertDmXzqh(SQLiteDatabase db){
		AssetManager assetMgr = mContext.getResources().getAssets();
		InputStream is = null;
		BufferedReader reader = null;
		try {
			is = assetMgr.open("sfxxhy"+File.separator+"xzqh.sql", AssetManager.ACCESS_RANDOM);
			reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
			String tempString = null;
			while ((tempString = reader.readLine()) != null) {
				db.execSQL(tempString);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (reader != null) {
					reader.close();
				}
				if (is != null) {
					is.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	//创建重点人核验记录表
	public void creatTable_zjsbhy_cardinfo2(SQLiteDatabase db){
		StringBuffer sql = new StringBuffer();
		sql.append("create table zjsbhy_cardinfo2 (");
		sql.append("id varchar(36),");
		sql.append("sfzh varchar(18),");
		sql.append("xm varchar(100),");
		sql.append("xb varchar(5),");
		sql.append("mz varchar(50),");
		sql.append("csrq date,");
		sql.append("zz varchar(200),");
		sql.append("qfjg varchar(100),");
		sql.append("yxqx_q date,");
		sql.append("yxqx_z date,");
		sql.append("rylxdm varchar(10),");
		sql.append("rylxdmmc varchar(100),");
		sql.append("cjsj date");
		sql.append(")");
		
		db.execSQL(sql.toString());
	}
	//用户表
	public void creatTable_xt_user(SQLiteDatabase db){
		StringBuffer sql = new StringBuffer();
		sql.append("create table xt_user (");
		sql.append("id varchar(36),");
		sql.append("account varchar(20),");
		sql.append("xm varchar(100),");
		sql.append("password varchar(50),");
		sql.append("xb varchar(10),");
		sql.append("csrq date,");
		sql.append("ssdw varchar(200),");
		sql.append("cjsj date,");
		sql.append("status varchar(2)");
		sql.append(")");
		
		db.execSQL(sql.toString());
		
		// Seeds one active admin account with status 1. The creation time comes from SQLite.
		String insertSql  = "insert into xt_user(id,account,xm,password,xb,csrq,ssdw,cjsj,status)"
				+ "values(?,?,?,?,?,?,?,datetime('now','localtime'),?)";
		SQLiteStatement stat = db.compileStatement(insertSql);
		db.beginTransaction(); //手动设置开始事务   
		stat.bindString(1, UUID.randomUUID().toString());
		stat.bindString(2, "admin");
		stat.bindString(3, "系统管理员");
		//不设默认口令：口令每次安装随机生成，只存加盐的 PBKDF2 摘要（盐:摘要，Base64）
		byte[] salt = new byte[16];
		// Sixteen random bytes from SecureRandom serve as the salt.
		new SecureRandom().nextBytes(salt);
		String pass;
		try {
			// PBKDF2 with HMAC-SHA1, 10000 iterations and a 160-bit (20-byte) key. The input is a
			// new random UUID string that is neither stored nor returned, so only the digest
			// survives.
			byte[] hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(
					new PBEKeySpec(UUID.randomUUID().toString().toCharArray(), salt, 10000, 160)).getEncoded();
			// Stored as the Base64 salt, a colon and the Base64 hash, without line breaks. The 16
			// salt bytes give 24 characters and the 20 hash bytes give 28, so the value is 53
			// characters long. SQLite does not enforce the varchar(50) length.
			pass = Base64.encodeToString(salt, Base64.NO_WRAP) + ":" + Base64.encodeToString(hash, Base64.NO_WRAP);
		} catch (GeneralSecurityException e) {
			// Turns a missing algorithm into an unchecked exception, which aborts the surrounding
			// create or upgrade.
			throw new IllegalStateException(e);
		}
		stat.bindString(4, pass);
		stat.bindString(5, "男");
		stat.bindString(6, "1970-01-01");
		stat.bindString(7, "管理员");
		stat.bindString(8, "1");
		stat.executeInsert();
		stat.clearBindings();    
		db.setTransactionSuccessful();
		db.endTransaction(); 
	}
	//注册表
	public void creatTable_xt_reg(SQLiteDatabase db){
		StringBuffer sql = new StringBuffer();
		sql.append("create table xt_reg (");
		sql.append("id varchar(36),");
		sql.append("machineno varchar(100),");
		sql.append("regno varchar(500),");
		sql.append("cjsj date");
		sql.append(")");
		
		db.execSQL(sql.toString());
	}
	//配置信息表
	public void creatTable_xt_config(SQLiteDatabase db){
		StringBuffer sql = new StringBuffer();
		sql.append("create table xt_config (");
		// Configuration is held as one row per item name with its value.
		sql.append("id varchar(36),");
		sql.append("conf_item varchar(100),");
		sql.append("conf_value varchar(500),");
		sql.append("cjsj date");
		sql.append(")");
		
		db.execSQL(sql.toString());
	}
	
	//身份认证核验记录表
	public void creatTable_ctidsfrzhy_record(SQLiteDatabase db){
		StringBuffer sql = new StringBuffer();
		sql.append("create table ctidsfrzhy_record (");
		sql.append("id varchar(36),");
		sql.append("xm varchar(100),");
		sql.append("sfzh varchar(18),");
		sql.append("rx BLOB,");
		sql.append("rzjg varchar(10),");
		sql.append("rzjgms varchar(500),");
		sql.append("rylxdms varchar(500),");
		sql.append("rylxdmmcs varchar(500),");
		sql.append("cjsj date");
		sql.append(")");
		
		db.execSQL(sql.toString());
	}
}
