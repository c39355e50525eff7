/*
 * Shows the signed-in user's id number, name and organisation from shared preferences, with a QR
 * image encoding the organisation code. The back icon just closes the screen. Switching user opens
 * the login screen and finishes this screen, the settings screen if it is still referenced, and
 * the home screen through their static handles.
 */
package com.soldalio.jdsmdj.config;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.soldalio.jdsmdj.MainActivity;
import com.soldalio.jdsmdj.login.LoginMainActivity;
import com.soldalio.jdsmdj.tools.LoadingDialog;
import com.soldalio.jdsmdj.tools.QRCodeUtil;
import com.soldalio.jdsmdj.tools.SharedPrefsUtil;
import com.soldalio.jdsmdj_zz.R;

import java.util.Map;

/**
 * 当前用户信息  Activity
 */
public class CurUserActivity extends Activity implements View.OnClickListener {
    private ImageView back_btn_imageview,xtuser_et_qyewm;
    private Button changeUserBtn;
    private TextView xtuser_et_account,xtuser_et_xb,xtuser_et_csrq,xtuser_et_xm,
            xtuser_et_ssdw,xtuser_et_cjsj;
    Context mContext;
    FrameLayout rootFrameLayout;
    LoadingDialog loadingDialog;
    Handler handler;
    Map dataMap;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        setContentView(R.layout.htja_sfzhy_sysconfig_curuser_detail_activity);
        back_btn_imageview = (ImageView) findViewById(R.id.back_btn_imageview);
        xtuser_et_account = (TextView)findViewById(R.id.xtuser_et_account);
        xtuser_et_xm = (TextView)findViewById(R.id.xtuser_et_xm);
        xtuser_et_ssdw = (TextView)findViewById(R.id.xtuser_et_ssdw);
        xtuser_et_qyewm = (ImageView) findViewById(R.id.qyewm_imageview);
        changeUserBtn = (Button) findViewById(R.id.changeUserBtn);
        changeUserBtn.setOnClickListener(this);
        back_btn_imageview.setOnClickListener(this);
        xtuser_et_account.setText(SharedPrefsUtil.getValue(mContext,"GMSFHM",""));
        xtuser_et_xm.setText(SharedPrefsUtil.getValue(mContext,"CYRYXM",""));
        xtuser_et_ssdw.setText(SharedPrefsUtil.getValue(mContext,"QYMC",""));
        //生成二维码并展示
        Bitmap image= QRCodeUtil.createQRImage("QYBM:"+SharedPrefsUtil.getValue(mContext,"QYBM",""),800,800,null);
        xtuser_et_qyewm.setImageBitmap(image);
    }
    String id = "";
    @Override
    public void onClick(View arg0) {

        switch (arg0.getId()) {
            case R.id.back_btn_imageview:
                CurUserActivity.this.finish();
                break;
            case R.id.changeUserBtn:
                //切换用户，返回登录界面
                Intent intent = new Intent ( CurUserActivity.this, LoginMainActivity.class );
                CurUserActivity.this.startActivity ( intent );
                CurUserActivity.this.finish();
                if (SysconfigMainActivity.thisActivity != null) {
                    SysconfigMainActivity.thisActivity.finish();
                }
                // Relies on MainActivity having run onCreate, since mainActivity is not
                // null-checked here, unlike the settings handle above.
                MainActivity.mainActivity.finish();
                break;
            default:
                break;
        }
    }
}
