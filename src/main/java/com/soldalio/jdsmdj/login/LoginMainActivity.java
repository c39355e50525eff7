/*
 * Shows a login screen that fills in the saved account and password when the remember flag is "1",
 * shows the app version and starts an update check. On the login button it checks that both fields
 * are non-empty, wraps the credentials in a SOAP envelope and posts it from a background thread to
 * the configured server. The reply's return element carries JSON. A non-negative state stores the
 * returned user fields and the remember choice, then opens the main screen through the handler.
 * Every failure path instead posts what -1 with an "info" text, which the handler shows in an
 * alert.
 */
package com.soldalio.jdsmdj.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.soldalio.jdsmdj.MainActivity;
import com.soldalio.jdsmdj.config.SysAddressConfigActivity;
import com.soldalio.jdsmdj.tools.HttpUtils;
import com.soldalio.jdsmdj.tools.SharedPrefsUtil;
import com.soldalio.jdsmdj.tools.Tools;
import com.soldalio.jdsmdj.tools.loading.MyProgressDialog;
import com.soldalio.jdsmdj.updateApk.GetServerUrl;
import com.soldalio.jdsmdj.updateApk.UpdateInfoService;
import com.soldalio.jdsmdj_zz.R;

import java.util.HashMap;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.json.JSONObject;

/**
 * 登录页面
 * */
public class LoginMainActivity extends Activity implements View.OnClickListener{
	private Context mContext;
	
	//用户名
	private EditText login_account;
	//密码
	private EditText login_password;
	//登陆按钮
	private Button login_btn;
	
	private TextView version_bottom;
	
	//进度条
	private MyProgressDialog dialog;
	
	private ImageView jdsmdj_uploadAddress;
	
	//是否记住密码
	private CheckBox login_sfjzmm;
	
	
	//消息处理
	private Handler hanler = new Handler(){
		// Runs on the main thread, because the handler is created while the activity is
		// constructed, so worker threads can only reach the UI through it. Only what 1 counts as
		// success; any other value is treated as an error carrying an "info" string.
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			Bundle bundle = msg.getData();
			
			// Finishing the login screen after starting the main screen keeps Back from returning
			// to the login form.
			if(msg.what == 1){
				Intent intent = new Intent(LoginMainActivity.this, MainActivity.class);
				startActivity(intent);
				finish();
			}else if(!isFinishing()){
				// The alert is skipped while the activity is finishing, because a dialog cannot be
				// shown on a window that is going away.
				String result = bundle.getString("info");
				
				new AlertDialog.Builder(mContext)
	            .setTitle("提示")
	            .setMessage(result)
	            .setPositiveButton("确定",null)
	            .show();
			}
			
			// Runs after either branch, so the progress dialog closes on success and on failure.
			// It is null if no request was ever started.
			if(dialog != null){
				dialog.dismiss();
			}
		}
	};
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.htja_sfzhy_login_main_activity);
		mContext = LoginMainActivity.this;
		
		login_account = (EditText) findViewById(R.id.login_account);
		login_password = (EditText) findViewById(R.id.login_password);
		login_btn = (Button) findViewById(R.id.login_btn);
		version_bottom = (TextView) findViewById(R.id.version_bottom);
		jdsmdj_uploadAddress = (ImageView) findViewById(R.id.jdsmdj_uploadAddress);
		login_sfjzmm = (CheckBox) findViewById(R.id.login_sfjzmm);
		
		jdsmdj_uploadAddress.setOnClickListener(this);
		login_btn.setOnClickListener(this);
		
		PackageManager packageManager = mContext.getPackageManager();
		// 获取当前应用的版本信息
		PackageInfo info;
		try {
			// Flag 0 asks for basic package info only. If the lookup fails, the stack trace is
			// printed and the version text stays as the layout set it.
			info = packageManager.getPackageInfo(mContext.getPackageName(), 0);
			version_bottom.setText("Ver:"+info.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		// Must come after the findViewById calls above, since it writes into the two input fields.
		setLoginInfo();
		
		
		//检查更新
		UpdateInfoService updateInfoService = new UpdateInfoService(this);
		updateInfoService.checkUpdate("0");	
	}
	
	/**
	 * 设置登录信息
	 * */
	public void setLoginInfo(){
		// ISJZMM is written as "1" or "0" only after a successful login. On first run the empty
		// default leaves both fields blank. The account filled in is the GMSFHM value returned by
		// the server, not the text that was typed.
		String isjzmm = SharedPrefsUtil.getValue(mContext, "ISJZMM", "");
		
		if("1".equals(isjzmm)){
			login_account.setText(SharedPrefsUtil.getValue(mContext, "GMSFHM", ""));
			login_password.setText(SharedPrefsUtil.getValue(mContext, "PWD", ""));
		}
		
	}
	
	@Override
	public void onClick(View view) {
		
		// Only the address-config image and the login button register this listener.
		switch(view.getId()){
			case R.id.jdsmdj_uploadAddress:
				Intent configintent = new Intent(mContext, SysAddressConfigActivity.class);
				startActivity(configintent);
				break;
				
			case R.id.login_btn:
				doLogin();
				break;
		}
	}
	
	/**
	 * 提交  登录信息
	 */
	public void doLogin(){
		try {
			String account = login_account.getText().toString();
			final String password = login_password.getText().toString();
			
			// The checkbox and the password are read here on the UI thread, and are final so the
			// worker thread can use them later.
			final boolean sfjzmm = login_sfjzmm.isChecked();
			
			if (Tools.isEmpty(account)) {
				Toast.makeText(mContext, "请输入用户名", Toast.LENGTH_SHORT).show();
			} else if(Tools.isEmpty(password)){
				Toast.makeText(mContext, "请输入密码", Toast.LENGTH_SHORT).show();
			}else{
				// These three keys become the JSON object placed inside the SOAP body by
				// genParamter.
				Map paramMap = new HashMap<>();
				
				paramMap.put("functioncode", "001");
				paramMap.put("sfzh", account);
				paramMap.put("psw", password);
				
				//参数
				final String paramStr = HttpUtils.genParamter(paramMap);
				
				// Created before the thread starts, so every message the worker sends can dismiss
				// it in the handler.
				dialog = new MyProgressDialog(mContext, "登录中...", R.anim.loading);
				dialog.show();
				
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							
							//校验连接状态
							if (!Tools.checkConnection(GetServerUrl.getSystemUrl(mContext))) {
								Message msg = new Message();
								msg.what = -1;
								Bundle bundle = new Bundle();
								bundle.putString("info", "无法连接网络，请检查网络连接是否正常！");
								msg.setData(bundle);
								hanler.sendMessage(msg);
							} else {
								
								//webservice服务器路径
								final String urlString = GetServerUrl.getSystemUrl(mContext)+"/ws/expService?wsdl";
								// The string overload sends paramStr unchanged as the request body
								// and throws on network errors or a 404. Those errors reach the
								// catch below.
								String resultStr = HttpUtils.post(urlString, paramStr);
						
								Document dom = DocumentHelper.parseText(resultStr.trim());
								Element rootElt = dom.getRootElement();// 获取根节点
								
								// The XPath //return matches a return element at any depth. If
								// none exists, rtnEle is null and the next line throws, which the
								// catch below reports.
								Element rtnEle = (Element)rootElt.selectSingleNode("//return");
								
								JSONObject rtnJson = new JSONObject(rtnEle.getText());
								
								int rtnCode = rtnJson.getInt("state");
								
								// A negative state is an error whose text is in "result". For
								// example, state -1 with result "abc" shows "出错：abc". Zero or
								// above is success.
								if (rtnCode < 0) {
									Message msg = new Message();
									msg.what = -1;
									Bundle bundle = new Bundle();
									bundle.putString("info", "出错：" + rtnJson.getString("result"));
									msg.setData(bundle);
									hanler.sendMessage(msg);
								} else {
									
									// getString throws JSONException when a key is missing, and
									// the catch below reports it. Keys already written before the
									// failure stay stored.
									JSONObject cyryData = rtnJson.getJSONObject("data");
									
									SharedPrefsUtil.putValue(mContext, "CYRYID", cyryData.getString("CYRYID"));
									SharedPrefsUtil.putValue(mContext, "GMSFHM", cyryData.getString("GMSFHM"));
									SharedPrefsUtil.putValue(mContext, "CYRYXM", cyryData.getString("CYRYXM"));
									SharedPrefsUtil.putValue(mContext, "QYBM", cyryData.getString("QYBM"));
									SharedPrefsUtil.putValue(mContext, "QYMC", cyryData.getString("QYMC"));
									SharedPrefsUtil.putValue(mContext, "LX", cyryData.getString("LX"));
									// The password is kept only when "remember" is checked;
									// otherwise an empty string overwrites any earlier saved one.
									SharedPrefsUtil.putValue(mContext, "PWD", sfjzmm ? password : "");
									
									if(sfjzmm){
										SharedPrefsUtil.putValue(mContext, "ISJZMM", "1");
									}else{
										SharedPrefsUtil.putValue(mContext, "ISJZMM", "0");
									}
									
									Message msg = new Message();
									msg.what = 1;
									Bundle bundle = new Bundle();
									bundle.putString("info", "上传成功");
									msg.setData(bundle);
									hanler.sendMessage(msg);
								}
							}
							
						} catch (Exception e) {
							// Any failure on the worker thread, including parse and JSON errors,
							// becomes an error message whose text is the exception message.
							Message msg = new Message();
							msg.what = -1;
							Bundle bundle = new Bundle();
							bundle.putString("info", e.getMessage());
							msg.setData(bundle);
							hanler.sendMessage(msg);
						}
						
					}
				}).start();	
			
			}
		} catch (Exception e) {
			// Covers only the UI-thread work before the thread starts; exceptions inside the
			// thread never reach here.
			new AlertDialog.Builder(mContext)
            .setTitle("错误提示")
            .setMessage(e.getMessage())
            .setPositiveButton("确定",null)
            .show();
		}
		
	}



}
