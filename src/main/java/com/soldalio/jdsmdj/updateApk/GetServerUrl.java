/*
 * Looks up service base addresses in the app's local parameter-config table by conf_item, takes
 * conf_value from the first row returned, and falls back to hard-coded addresses when no value is
 * found. getUpdateUrl builds on getSystemUrl and stores each result in a shared static field.
 */
package com.soldalio.jdsmdj.updateApk;

import android.content.Context;

import com.soldalio.jdsmdj.db.DaoXtParamConfig;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GetServerUrl {
	/**
	 * Shared by all callers and overwritten on every getUpdateUrl call.
	 */
	private static String updateUrl = "";

	/**
	 * 获取系统服务地址，未配置时使用默认地址，出错时返回空串
	 * @param mContext 
	 * @return 系统服务地址
	 */
	public static String getSystemUrl(Context mContext) {
		String sysUrl = "";
		try {
			Map<String,String> whereMap = new HashMap<String,String>();
			whereMap.put("conf_item", "SYS_ADDRESS");
			List<Map<String,Object>> xtConfigList = new DaoXtParamConfig(mContext).selectXtParamConfig(whereMap, 1, 1);
			if (xtConfigList.size()>0 && xtConfigList.get(0).get("conf_value") != null) {
				// Only the first row is used; a row without a value falls back to the default.
				sysUrl = sysUrl + xtConfigList.get(0).get("conf_value");
			}else{
				sysUrl = "http://api.example:9191/app_shd";
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return sysUrl;
	}
	
	/**
	 * 获取更新描述文件地址
	 * @param mContext 
	 * @return 更新描述文件地址
	 */
	public static String getUpdateUrl(Context mContext) {
		updateUrl = getSystemUrl(mContext) + "/app/update/xml/updateJdsmdj_zz.xml";
		return updateUrl;
	}

	/**
	 * 获取CTID身份认证服务地址，未配置时使用默认地址
	 * @param mContext 
	 * @return CTID身份认证服务地址
	 */
	public static String getCtidSfrzUrl(Context mContext) {
		// The default is assigned before the query, so unlike getSystemUrl an exception still
		// returns this address.
		String ctidurl = "http://api.example:9191/appservice";
		try {
			Map<String,String> whereMap = new HashMap<String,String>();
			whereMap.put("conf_item", "CTIDSFRZ_ADDRESS");
			List<Map<String,Object>> xtConfigList = new DaoXtParamConfig(mContext).selectXtParamConfig(whereMap, 1, 1);
			if (xtConfigList.size()>0 && xtConfigList.get(0).get("conf_value") != null) {
				// Concatenating with "" turns the stored Object into its string form.
				ctidurl = "" + xtConfigList.get(0).get("conf_value");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ctidurl;
	}
}
