/*
 * Lets the signed-in user change their password: the account shown is the id number from shared
 * preferences, and the three password fields are checked locally before any request. Valid input
 * is posted with function code 003 from a worker thread while a progress dialog shows. The worker
 * sends exactly one message to the field handler hanler, what == 1 on success and -1 with a text
 * otherwise. The handler closes the screen on success or shows the text in a dialog, then
 * dismisses the progress dialog.
 */
package com.soldalio.jdsmdj.config;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.soldalio.jdsmdj.tools.HttpUtils;
import com.soldalio.jdsmdj.tools.SharedPrefsUtil;
import com.soldalio.jdsmdj.tools.Tools;
import com.soldalio.jdsmdj.tools.loading.MyProgressDialog;
import com.soldalio.jdsmdj.updateApk.GetServerUrl;
import com.soldalio.jdsmdj_zz.R;

import java.util.HashMap;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.json.JSONObject;

/**
 * 改变用户密码
 */
public class ChangePwdActivity extends Activity implements View.OnClickListener {
    private EditText changepwd_et_oldpwd,changepwd_et_newpwd,changepwd_et_renewpwd;
    private Button changePwdBtn;
    private TextView xtuser_et_account;
    Context mContext;
    /**
     * Created only when a request starts; it stays null if validation fails, which is why the
     * handler checks it before dismissing.
     */
    private MyProgressDialog dialog = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        setContentView(R.layout.htja_sfzhy_sysconfig_changepwd_activity);
        back_btn_imageview = (ImageView) findViewById(R.id.back_btn_imageview);
        xtuser_et_account = (TextView)findViewById(R.id.xtuser_et_account);
        changepwd_et_oldpwd = (EditText)findViewById(R.id.changepwd_et_oldpwd);
        changepwd_et_newpwd = (EditText) findViewById(R.id.changepwd_et_newpwd);
        changepwd_et_renewpwd = (EditText)findViewById(R.id.changepwd_et_renewpwd);
        changePwdBtn = (Button) findViewById(R.id.changePwdBtn);
        changePwdBtn.setOnClickListener(this);
        back_btn_imageview.setOnClickListener(this);
        // The account sent to the server is read back from this label, so it is the stored GMSFHM
        // value, or empty if none was saved.
        xtuser_et_account.setText(SharedPrefsUtil.getValue(mContext,"GMSFHM",""));
    }
    private ImageView back_btn_imageview;
    @Override
    public void onClick(View arg0) {
        switch (arg0.getId()) {
            case R.id.back_btn_imageview:
                ChangePwdActivity.this.finish();
                break;
            case R.id.changePwdBtn:
                //修改密码
                doChangePwd();
                break;
            default:
                break;
        }
    }

    public void doChangePwd(){

        try {
            String account = xtuser_et_account.getText().toString();
            String oldpsw = changepwd_et_oldpwd.getText().toString();
            String newpsw = changepwd_et_newpwd.getText().toString();
            String renewpsw = changepwd_et_renewpwd.getText().toString();

            // Checks run in order and stop at the first failure with a toast, so a mismatch is
            // reported only once all three fields are filled.
            if(Tools.isEmpty(oldpsw)){
                Toast.makeText(mContext, "请输入旧密码", Toast.LENGTH_SHORT).show ();
            }else if(Tools.isEmpty(newpsw)){
                Toast.makeText(mContext, "请输入新密码", Toast.LENGTH_SHORT).show ();
            }else if(Tools.isEmpty(renewpsw)){
                Toast.makeText(mContext, "请重复输入新密码", Toast.LENGTH_SHORT).show ();
            }else if(!newpsw.equals(renewpsw)){
                Toast.makeText(mContext, "两次密码输入密码不一致", Toast.LENGTH_SHORT).show ();
            }else{
                Map paramMap = new HashMap<String,String>();
                paramMap.put("functioncode", "003");
                paramMap.put("sfzh", account);
                paramMap.put("oldpsw", oldpsw);
                paramMap.put("newpsw", newpsw);
                String paramStr = HttpUtils.genParamter(paramMap);
                // The progress dialog is shown on the UI thread before the worker starts; the
                // handler dismisses it after each reply.
                dialog = new MyProgressDialog(mContext,"处理中...",R.anim.loading);
                dialog.show();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try{
                            // The network check, the post and the XML/JSON parsing all happen off
                            // the UI thread; the reply's return element carries JSON whose state
                            // decides the outcome.
                            if (!Tools.checkConnection(GetServerUrl.getSystemUrl(mContext))) {
                                Message msg = new Message();
                                msg.what = -1;
                                Bundle bundle = new Bundle();
                                bundle.putString("info", "无法连接网络，请检查网络连接是否正常！");
                                msg.setData(bundle);
                                hanler.sendMessage(msg);
                            }else{
                                String url = GetServerUrl.getSystemUrl(mContext) + "/ws/expService?wsdl";
                                Document document = DocumentHelper.parseText(HttpUtils.post(url, paramStr).trim());
                                Element rtnele = (Element)document.getRootElement().selectSingleNode("//return");
                                JSONObject rtnJson = new JSONObject(rtnele.getText());
                                int rtnCode = rtnJson.getInt("state");
                                // For a negative state the server's result text is passed on as
                                // is; otherwise a success message is sent.
                                if (rtnCode < 0) {
                                    //服务器返回错误
                                    Message msg = new Message();
                                    msg.what = -1;
                                    Bundle bundle = new Bundle();
                                    bundle.putString("info", rtnJson.getString("result"));
                                    msg.setData(bundle);
                                    hanler.sendMessage(msg);
                                }else{
                                    Message msg = new Message();
                                    msg.what = 1;
                                    Bundle bundle = new Bundle();
                                    bundle.putString("info", "修改成功");
                                    msg.setData(bundle);
                                    hanler.sendMessage(msg);

                                }
                            }
                        }catch ( Exception e) {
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
            new AlertDialog.Builder ( mContext )
                    .setTitle ( "错误提示" )
                    .setMessage (e.getMessage() )
                    .setPositiveButton ( "确定", null )
                    .show ();
        }
    }
    /**
     * Built on the main thread as the activity is constructed, so messages from the worker are
     * handled on the UI thread.
     */
    private Handler hanler = new Handler () {
        public void handleMessage ( Message msg )
        {
            super.handleMessage ( msg );
            Bundle bundle = msg.getData ();
            // On success the screen simply closes; the 修改成功 text in the bundle is not displayed
            // here.
            if (msg.what == 1) {
                ChangePwdActivity.this.finish();
            }else if(!isFinishing()){
                String result = bundle.getString ( "info" );
                new AlertDialog.Builder ( mContext )
                        .setTitle ( "提示" )
                        .setMessage ( result )
                        .setPositiveButton ( "确定", null )
                        .show ();
            }
            // Runs for every message, success or error, so the progress dialog is dismissed after
            // each reply.
            if(dialog != null){
                dialog.dismiss();
            }
        }
    };
}
