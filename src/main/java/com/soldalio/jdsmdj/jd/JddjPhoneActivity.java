/*
 * Runs a mobile-number check screen: one button asks the server to send a code to the number in
 * jdsmdj_et_sjhm, and the other submits that number with the code from jdsmdj_et_yzm. An icon
 * opens SysAddressConfigActivity. Each request is checked on the UI thread and shown with a
 * progress dialog. It is then posted from a new thread to the system URL's /ws/expService
 * endpoint, whose XML reply holds a JSON object in its return element. Worker threads touch no
 * views and report through hanler, which shows the result and dismisses the dialog on every
 * message.
 */
package com.soldalio.jdsmdj.jd;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.soldalio.jdsmdj.config.SysAddressConfigActivity;
import com.soldalio.jdsmdj.tools.HttpUtils;
import com.soldalio.jdsmdj.tools.Tools;
import com.soldalio.jdsmdj.tools.ValidatorUtils;
import com.soldalio.jdsmdj.tools.loading.MyProgressDialog;
import com.soldalio.jdsmdj.updateApk.GetServerUrl;
import com.soldalio.jdsmdj_zz.R;

import java.util.HashMap;
import java.util.Map;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.json.JSONObject;

public class JddjPhoneActivity extends Activity implements View.OnClickListener {

	private Button jdsmdj_fsyzm_Btn;
	private Button jdsmdj_next_Btn;
	private EditText jdsmdj_et_yzm;

	private EditText jdsmdj_et_sjhm;
	private Context mContext;
	/**
	 * Replaced by each new request, so the handler dismisses only the most recently shown progress
	 * dialog.
	 */
	private MyProgressDialog dialog;
	private ImageView jdsmdj_uploadAddress;
	private final int ACTIVITY_REQUEST_CODE_PAIZHAO = 100;
	private final int ACTIVITY_REQUEST_CODE_PAIZHAO_TURUI = 101;

	private final int ACTIVITY_REQUEST_CODE_SCAN = 200;
	private final int ACTIVITY_REQUEST_CODE_READCARD = 300;
	private final int ACTIVITY_REQUEST_CODE_PAIZHAO_WP = 400;
	private final int ACTIVITY_REQUEST_CODE_PAIZHAO_WP_SELECT = 401;
	final int ACTIVITY_REQUEST_CODE_FACE_LIVE = 500;//人脸识别拍照返回
	final int ACTIVITY_REQUEST_CODE_SFHY_PAIZHAO = 600;
	private static final String SCAN_ACTION = "com.android.server.scannerservice.broadcast.htja";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.htja_jdsmdj_jddj_sjhm_activity);
		
		mContext=this;
		jdsmdj_fsyzm_Btn=(Button) findViewById(R.id.jdsmdj_fsyzm_Btn);
		jdsmdj_next_Btn=(Button) findViewById(R.id.jdsmdj_next_Btn);
		jdsmdj_fsyzm_Btn.setOnClickListener(this);
		jdsmdj_next_Btn.setOnClickListener(this);
		jdsmdj_et_sjhm=(EditText) findViewById(R.id.jdsmdj_et_sjhm);
		jdsmdj_et_yzm=(EditText) findViewById(R.id.jdsmdj_et_yzm);
		jdsmdj_uploadAddress=(ImageView) findViewById(R.id.jdsmdj_uploadAddress);
		jdsmdj_uploadAddress.setOnClickListener(this);
	}

	@Override
	public void onClick(View arg0) {
		switch(arg0.getId()){
			case R.id.jdsmdj_uploadAddress:
				Intent configintent=new Intent(mContext,SysAddressConfigActivity.class);
				JddjPhoneActivity.this.startActivity(configintent);
				break;
			case R.id.jdsmdj_fsyzm_Btn:
				sendYzm();
				break;
			case R.id.jdsmdj_next_Btn:
				validYzm();
				break;
		}
	}
	
	/**
	 * 发送验证码
	 */
	public void sendYzm(){
		// Checks the number before any network work; an empty or malformed number only shows a
		// toast and returns without a dialog or thread.
		Map paramMap = new HashMap();
		if("".equals(this.jdsmdj_et_sjhm.getText().toString())) {
			Toast.makeText(mContext,"寄件人手机号码不能为空",Toast.LENGTH_SHORT).show();
			return;
		}

		if(!ValidatorUtils.isMobileNO(this.jdsmdj_et_sjhm.getText().toString())) {
			Toast.makeText(mContext,"请输入正确的手机号码",Toast.LENGTH_SHORT).show();
			return;
		}

		// Stays 0 if the package lookup throws, so the request is still sent with appversion 0.
		int app_version = 0;
		try {
			PackageManager packageManager = mContext.getPackageManager();
			PackageInfo packageInfo = packageManager.getPackageInfo(mContext.getPackageName(),0);

			app_version = packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		paramMap.put("appversion",app_version);
		paramMap.put("functioncode","004");
		paramMap.put("sjhm", this.jdsmdj_et_sjhm.getText().toString());


		// Built on the UI thread and captured as final so the worker thread reads a fixed string
		// rather than the live EditText.
		final String paramStr = HttpUtils.genParamter(paramMap);
		dialog = new MyProgressDialog(mContext, "发送中...", R.anim.loading);
		dialog.show();
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Sends a -1 message and ends the thread when the server URL cannot be
					// reached, so the dialog is still dismissed by the handler.
					if(!Tools.checkConnection(GetServerUrl.getSystemUrl(mContext))) {
						Message msg = new Message();
						msg.what = -1;
						Bundle data = new Bundle();
						data.putString("info","无法连接网络，请检查网络连接是否正常！");
						msg.setData(data);
						hanler.sendMessage(msg);
						
						return;
					}

					String url = GetServerUrl.getSystemUrl(mContext) + "/ws/expService?wsdl";
					String rtn = HttpUtils.post(url, paramStr);
					// The reply is parsed as XML, the first element named return anywhere in the
					// tree is located, and its text is read as JSON whose integer state decides
					// the outcome.
					org.dom4j.Document document = DocumentHelper.parseText(rtn.trim());
					Element root = document.getRootElement();
					org.dom4j.Element eleRtn = (org.dom4j.Element) root.selectSingleNode("//return");
					JSONObject rtnJson = new JSONObject(eleRtn.getText());
					int rtnCode = rtnJson.getInt("state");
					// Only negative states are failures, so a state of 0 counts as success; for
					// example state -2 shows the server's result string in an alert.
					if(rtnCode < 0) {
						Message msg = new Message();
						msg.what = -1;
						Bundle data = new Bundle();
						data.putString("info",rtnJson.getString("result"));
						msg.setData(data);
						hanler.sendMessage(msg);
						
						return;
					}	
					
					Message msg = new Message();
					msg.what = 1;
					Bundle data = new Bundle();
					// Type "1" tells the handler this was a send, so it only toasts instead of
					// moving to the next screen.
					data.putString("type","1");
					data.putString("info","发送成功");
					msg.setData(data);
					hanler.sendMessage(msg);
				} catch(Exception ee) {
					// Any parse, network or JSON error, such as a missing state key, falls back to
					// an alert showing the exception message.
					Message msg = new Message();
					msg.what = -1;
					Bundle data = new Bundle();
					data.putString("info",ee.getMessage());
					msg.setData(data);
					hanler.sendMessage(msg);
				}
			}
        }).start();
	}
	
	/**
	 * 验证验证码
	 */
	public void validYzm(){
		Map paramMap = new HashMap();
		if("".equals(this.jdsmdj_et_sjhm.getText().toString())) {
			Toast.makeText(mContext,"寄件人手机号码不能为空",Toast.LENGTH_SHORT).show();
			return;
		}

		if(!ValidatorUtils.isMobileNO(this.jdsmdj_et_sjhm.getText().toString())) {
			Toast.makeText(mContext,"请输入正确的手机号码",Toast.LENGTH_SHORT).show();
			return;
		}

		// Unlike sending, verification also requires a non-empty code, checked after the number.
		if("".equals(this.jdsmdj_et_yzm.getText().toString())) {
			Toast.makeText(mContext,"验证码不能为空",Toast.LENGTH_SHORT).show();
			return;
		}
		int app_version = 0;
		try {
			PackageManager packageManager = mContext.getPackageManager();
			PackageInfo packageInfo = packageManager.getPackageInfo(mContext.getPackageName(),0);

			app_version = packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		paramMap.put("appversion",app_version);
		// Same request shape as sendYzm, with a different function code and the extra yzm
		// parameter.
		paramMap.put("functioncode","005");
		paramMap.put("sjhm", this.jdsmdj_et_sjhm.getText().toString());
		paramMap.put("yzm", this.jdsmdj_et_yzm.getText().toString());
		
		final String paramStr = HttpUtils.genParamter(paramMap);
		dialog = new MyProgressDialog(mContext, "验证中...", R.anim.loading);
		dialog.show();
		
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					if(!Tools.checkConnection(GetServerUrl.getSystemUrl(mContext))) {
						Message msg = new Message();
						msg.what = -1;
						Bundle data = new Bundle();
						data.putString("info","无法连接网络，请检查网络连接是否正常！");
						msg.setData(data);
						hanler.sendMessage(msg);
	
						return;
					}
					
					String url = GetServerUrl.getSystemUrl(mContext) + "/ws/expService?wsdl";
					String rtn = HttpUtils.post(url, paramStr);
					org.dom4j.Document document = DocumentHelper.parseText(rtn.trim());
					Element root = document.getRootElement();
					org.dom4j.Element eleRtn = (org.dom4j.Element) root.selectSingleNode("//return");
					JSONObject rtnJson = new JSONObject(eleRtn.getText());
					int rtnCode = rtnJson.getInt("state");
					Log.i("rtnCode","rtnCode = " + rtnCode);
					// A negative state keeps the user on this screen with the server's result text
					// in an alert.
					if(rtnCode < 0) {
						Message msg = new Message();
						msg.what = -1;
						Bundle data = new Bundle();
						data.putString("info",rtnJson.getString("result"));
						msg.setData(data);
						hanler.sendMessage(msg);
						
						return;
					}

					Message msg = new Message();
					msg.what = 1;
					Bundle data = new Bundle();
					// Type "2" makes the handler open the next step instead of toasting.
					data.putString("type","2");
					data.putString("info","验证成功");
					msg.setData(data);
					hanler.sendMessage(msg);
				} catch(Exception ee) {
					Message msg = new Message();
					msg.what = -1;
					Bundle data = new Bundle();
					data.putString("info",ee.getMessage());
					msg.setData(data);
					hanler.sendMessage(msg);
				}
			}
        }).start();
	}
	
	/**
	 * Created during field initialisation on the activity's thread, so handleMessage runs on the
	 * UI thread and may safely show dialogs and start activities.
	 */
	private Handler hanler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Bundle data = msg.getData();
			// Skips the alert when the activity is finishing, since a dialog cannot be shown on a
			// closing window.
			if(msg.what == -1 && !isFinishing()) {
				new AlertDialog.Builder(mContext)
				.setTitle("提示")  
				.setMessage(data.getString("info"))  
				.setPositiveButton("确定",null)
				.show();
			} else if(msg.what == 1) {
				String type = data.getString("type");
				if("1".equals(type)) {
					Toast.makeText(mContext,data.getString("info"),Toast.LENGTH_SHORT).show();
				} else {
					Intent next_intent = new Intent(JddjPhoneActivity.this,JddjPhoneSetp2Activity.class);
					// Reads the number from the field at the moment the reply arrives, so an edit
					// made while waiting would be passed on instead of the one verified.
					next_intent.putExtra("sjhm", jdsmdj_et_sjhm.getText().toString());
					JddjPhoneActivity.this.startActivity(next_intent);
                }
			}
			// Runs for both outcomes and also when the alert was skipped, so the progress dialog
			// never stays open after a reply.
			if(dialog != null) 
				dialog.dismiss();
		}
		
	};
}
