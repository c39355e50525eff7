/*
 * Shows the currently configured system address in an editable field and stores the edited value
 * as a parameter record. onCreate opens the DaoXtParamConfig, binds the views, fills the field
 * through GetServerUrl.getSystemUrl and then wires the buttons. onClick either closes the screen
 * or saves the text under the key SYS_ADDRESS and closes it.
 */
package com.soldalio.jdsmdj.config;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.soldalio.jdsmdj.db.DaoXtParamConfig;
import com.soldalio.jdsmdj.tools.Tools;
import com.soldalio.jdsmdj.updateApk.GetServerUrl;
import com.soldalio.jdsmdj_zz.R;

/**
 * 系统地址配置
 */
public class SysAddressConfigActivity extends Activity implements View.OnClickListener {
	
	private Context mContext;
	
	private EditText jdsmdj_et_upload_address;//上传地址
	
	private ImageView back_btn_imageview;
	private Button jdsmdj_save_Btn;
	private Button jdsmdj_cancel_Btn;
	
	private String tag = "ParamConfigActivity";
	
	private DaoXtParamConfig daoXtParamConfig;
	@Override
	protected void onCreate (Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.htja_sys_address_config_activity);
	    mContext = this;
	    
	    // Created before any listener is attached, so a save click always finds it set.
	    daoXtParamConfig = new DaoXtParamConfig(mContext);
	    
	    
	    jdsmdj_et_upload_address = (EditText)findViewById(R.id.jdsmdj_et_upload_address);
	    
	    back_btn_imageview = (ImageView)findViewById(R.id.back_btn_imageview);
	    back_btn_imageview.setOnClickListener(this);
	    
	    jdsmdj_save_Btn = (Button)findViewById(R.id.jdsmdj_save_Btn);
	    jdsmdj_cancel_Btn = (Button)findViewById(R.id.jdsmdj_cancel_Btn);
	    
	    initUploadAddress();
	    
	    jdsmdj_save_Btn.setOnClickListener(this);
	    jdsmdj_cancel_Btn.setOnClickListener(this);
	}
	
	/**
	 * 初始化
	 * 上传地址
	 */
	private void initUploadAddress(){
		try {
			// A failure while reading the address is only logged, and the field then keeps
			// whatever the layout gives it.
			jdsmdj_et_upload_address.setText(GetServerUrl.getSystemUrl(mContext));
		} catch (Exception e) {
			Log.e(tag, e.getMessage());
		}
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		// The back image and the cancel button fall through to the same case, so both close the
		// screen without saving.
		case R.id.back_btn_imageview:
		case R.id.jdsmdj_cancel_Btn:
			finish();
			break;
		case R.id.jdsmdj_save_Btn:
			String upload_url = jdsmdj_et_upload_address.getText().toString();
			// An empty entry stops here with a prompt, so a blank address is never written.
			if(Tools.isEmpty(upload_url)){
				Toast.makeText(mContext, "请填写地址", Toast.LENGTH_SHORT).show();
				return;
			}
			
			try {
				// The screen closes only after a successful save. On failure it stays open and the
				// toast carries the exception message, so the user can correct the entry and
				// retry.
				daoXtParamConfig.saveXtParamConfig("SYS_ADDRESS", upload_url);
				Toast.makeText(mContext, "保存成功", Toast.LENGTH_SHORT).show();
				finish();
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(mContext, "保存失败"+e.getMessage(), Toast.LENGTH_SHORT).show();
			}
			
			break;
		}
	}
}
