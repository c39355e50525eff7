/*
 * Builds the home screen: a six-cell menu grid whose taps open the certificate, phone-number,
 * settings and user-info screens or end the process, plus a three-cell grid of upload counts. The
 * counts start as "--" placeholders. getSjtjData hands a main-thread Handler to getSjtj, whose
 * worker thread posts to the web service and sends back either what == 1 with three counts or what
 * == -1 with a message. The handler rewrites the shared sjtjGvItems list in place and notifies the
 * adapter. User name, organisation and role are read from shared preferences, and BaiduLocation is
 * started in onCreate and stopped in onDestroy.
 */
package com.soldalio.jdsmdj;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.soldalio.jdsmdj.config.CurUserActivity;
import com.soldalio.jdsmdj.config.SysconfigMainActivity;
import com.soldalio.jdsmdj.jd.JddjActivity;
import com.soldalio.jdsmdj.jd.JddjPhoneActivity;
import com.soldalio.jdsmdj.tools.HttpUtils;
import com.soldalio.jdsmdj.tools.SharedPrefsUtil;
import com.soldalio.jdsmdj.tools.Tools;
import com.soldalio.jdsmdj.tools.location.baidu.BaiduLocation;
import com.soldalio.jdsmdj.updateApk.GetServerUrl;
import com.soldalio.jdsmdj_zz.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.json.JSONObject;

public class MainActivity extends Activity {
    private GridView gv;
    private ImageView imageView;
    private TextView tv_curuser;
    private TextView tv_curuserrole;
    Context mContext;
    /**
     * Static handle to the live home screen so other screens, such as CurUserActivity when
     * switching user, can finish it; it is set in onCreate and is not cleared here.
     */
    public static Activity mainActivity;
    /**
     * Time of the last back press for the double-press exit; it starts at construction time, so a
     * back press within 2000 ms of the activity being created finishes it at once.
     */
    private long exitTime = System.currentTimeMillis();
    /**
     * Indexes in images and text line up one-to-one and give the grid positions handled in
     * ItemClickListener, e.g. index 3 is the settings icon with its label.
     */
    private int[] images = { R.drawable.sjls,R.drawable.phone_number,
            R.drawable.scan, R.drawable.system_config,R.drawable.exit, R.drawable.user_male, };
    private String[] text = { "有效证件揽收","手机号码","二维码电子身份证","系统设置","退出系统","用户信息", };
    SimpleAdapter sjtjGvAdapter;
    /**
     * Backing list of sjtjGvAdapter; it is changed in place rather than replaced, because the
     * adapter keeps this same list reference.
     */
    List<Map<String, Object>> sjtjGvItems = new ArrayList<Map<String, Object>>();
    /*主函数*/
    @Override
    protected void onCreate ( Bundle savedInstanceState )
    {
        super.onCreate ( savedInstanceState );
        // Must come before setContentView, since window features cannot be requested once content
        // is set.
        requestWindowFeature ( Window.FEATURE_NO_TITLE );
        setContentView ( R.layout.activity_main );
        // Published here so screens started later can reach back to this activity.
        mainActivity = this;
        mContext = this;
        imageView = ( ImageView ) findViewById ( R.id.image_top );
        imageView.setImageResource ( R.drawable.top );

        // Each map pairs a drawable id with a label under the keys the SimpleAdapter below binds
        // to image_item and text_item.
        List<Map<String, Object>> items = new ArrayList<Map<String, Object>> ();
        for (int i = 0; i < images.length; i++) {
            Map<String, Object> item = new HashMap<String, Object> ();
            item.put ( "imageItem", images[i] );
            item.put ( "textItem", text[i] );
            items.add ( item );
        }
        // Pads the grid up to six cells with blank entries; with the six current images the loop
        // runs zero times.
        for (int i = images.length; i < 6; i++) {
            Map<String, Object> item = new HashMap<String, Object> ();
            item.put ( "imageItem", null );
            item.put ( "textItem", "" );
            items.add ( item );
        }
        SimpleAdapter adapter = new SimpleAdapter ( this, items, R.layout.activity_main_gridview_item, new String[] {
                "imageItem", "textItem" }, new int[] { R.id.image_item, R.id.text_item } );
        gv = ( GridView ) findViewById ( R.id.gv_words );
        gv.setAdapter ( adapter );
        gv.setOnItemClickListener ( new ItemClickListener () );
        // The statistics grid is set up before the user info, and its setup already launches the
        // first network query.
        initSjtjGridView ();
        initUserInfo ();
        //定位
        BaiduLocation.initLoc ( mContext );
    }

    class ItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick ( AdapterView<?> arg0, View v, int position, long id )
        {
            // Position 2 has no screen yet and falls through to the default toast.
            switch (position) {
                case(0):
                    // 选择邮件业务
                    Intent jdsmdj_intent = new Intent ( MainActivity.this, JddjActivity.class );
                    MainActivity.this.startActivity ( jdsmdj_intent );
                    break;
                case(1):
                    // 手机号码揽收
                    Intent phone_intent = new Intent ( MainActivity.this, JddjPhoneActivity.class );
                    MainActivity.this.startActivity ( phone_intent );
                    break;
                case(3):
                    // 系统配置
                    Intent config_intent = new Intent ( MainActivity.this, SysconfigMainActivity.class );
                    MainActivity.this.startActivity ( config_intent );
                    break;
                case(4):
                    //退出系统
                    System.exit ( 0 );
                    break;
                case(5):
                    //用户信息
                    Intent curuser_intent = new Intent ( MainActivity.this, CurUserActivity.class );
                    MainActivity.this.startActivity ( curuser_intent );
                    break;
                default:
                    Toast.makeText ( MainActivity.this, "暂未启用", Toast.LENGTH_SHORT ).show ();
                    break;
            }
        }
    }
    // 初始化用户信息
    public void initUserInfo()
    {
        tv_curuser = (TextView) findViewById(R.id.tv_curuser);
        tv_curuserrole = (TextView) findViewById(R.id.tv_curuserrole);

        // Values come from shared preferences with empty-string defaults; e.g. name A and
        // organisation B give 当前用户：A(B), and with nothing stored the label reads 当前用户：().
        String yhxm = SharedPrefsUtil.getValue(mContext, "CYRYXM", "");
        String yhjg = SharedPrefsUtil.getValue(mContext, "QYMC", "");
        tv_curuser.setText("当前用户："+yhxm+"("+yhjg+")");

        String lx = SharedPrefsUtil.getValue(mContext, "LX", "");
        String roleName = "";
        // LX values "1" and "2" select a role label; any other value, including the empty default,
        // leaves the role blank.
        if("1".equals(lx)){
            roleName = "快递揽件员";
        }else if("2".equals(lx)){
            roleName = "物流揽件员";
        }
        tv_curuserrole.setText("用户角色："+roleName);

    }
    //初始化上传量统计列表
    public void initSjtjGridView(){
        // Three placeholder cells showing -- are added first so the grid has its final shape
        // before data arrives; they remain if the query fails.
        Map<String , Object> item1 = new HashMap<String, Object> ();
        item1.put ( "numberItem", "--" );
        item1.put ( "textItem","今日上传量" );
        sjtjGvItems.add(item1);
        Map<String , Object> item2 = new HashMap<String, Object> ();
        item2.put ( "numberItem", "--" );
        item2.put ( "textItem","昨日上传量" );
        sjtjGvItems.add(item2);
        Map<String , Object> item3 = new HashMap<String, Object> ();
        item3.put ( "numberItem", "--" );
        item3.put ( "textItem","历史总上传量" );
        sjtjGvItems.add(item3);
        sjtjGvAdapter = new SimpleAdapter ( this, sjtjGvItems, R.layout.activity_main_sjtj_gridview_item, new String[] {
                "numberItem", "textItem" }, new int[] { R.id.number_item, R.id.text_item } );
        GridView sjtjGv = ( GridView ) findViewById ( R.id.gv_sjtj );
        sjtjGv.setAdapter ( sjtjGvAdapter );
        // Tapping any statistics cell, whatever its position, re-runs the query as a manual
        // refresh.
        sjtjGv.setOnItemClickListener ( new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View view, int position,
                                    long id) {
                getSjtjData();
            }
        });

        /*初始化数据，联网查询*/
        getSjtjData();
    }

    /*
        获取上传量统计数据
    */
    public void getSjtjData(){
        // The Handler is created here on the calling main thread, so handleMessage runs on the UI
        // thread and may touch views and the adapter.
        getSjtj ( new Handler () {
            public void handleMessage ( Message msg )
            {
                super.handleMessage ( msg );
                Bundle bundle = msg.getData ();
                // Error dialogs open only while the activity is not finishing; a what == -1 reply
                // arriving after that is dropped.
                if (msg.what == -1 && !isFinishing()) {
                    String result = bundle.getString ( "info" );
                    new AlertDialog.Builder ( mContext )
                            .setTitle ( "提示" )
                            .setMessage ( result )
                            .setPositiveButton ( "确定", null )
                            .show ();
                }else if (msg.what == 1) {
                    String today_num = bundle.getString ( "today_num" );
                    String yesterday_num = bundle.getString ( "yesterday_num" );
                    String all_num = bundle.getString ( "all_num" );

                    // Clearing and re-adding rebuilds the same three cells in the same order:
                    // today, yesterday, history total.
                    sjtjGvItems.clear();

                    Map<String , Object> item1 = new HashMap<String, Object> ();
                    item1.put ( "numberItem", today_num );
                    item1.put ( "textItem", "今日上传量" );
                    sjtjGvItems.add(item1);
                    Map<String , Object> item2 = new HashMap<String, Object> ();
                    item2.put ( "numberItem", yesterday_num );
                    item2.put ( "textItem", "昨日上传量" );
                    sjtjGvItems.add(item2);
                    Map<String , Object> item3 = new HashMap<String, Object> ();
                    item3.put ( "numberItem", all_num );
                    item3.put ( "textItem", "历史总上传量" );
                    sjtjGvItems.add(item3);
                    // Makes the GridView re-read the list it shares with sjtjGvAdapter.
                    sjtjGvAdapter.notifyDataSetChanged ();
                }
            }
        } );
    }
    /*
        联网查询上传量统计数据
    */
    public void getSjtj(final Handler hanler ){

        // Network and parsing run on a new thread so the UI thread is not blocked; each path
        // through run sends exactly one message to hanler.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try{
                    // Reachability of the configured server is checked before the request is
                    // built; on failure a what == -1 message with a fixed network-error text is
                    // sent.
                    if (!Tools.checkConnection(GetServerUrl.getSystemUrl(mContext))) {
                        Message msg = new Message();
                        msg.what = -1;
                        Bundle bundle = new Bundle();
                        bundle.putString("info", "无法连接网络，请检查网络连接是否正常！");
                        msg.setData(bundle);
                        hanler.sendMessage(msg);
                    }else{
                        //提取参数
                        String qybm = SharedPrefsUtil.getValue(mContext, "QYBM", "");
                        String ljrgmsfhm = SharedPrefsUtil.getValue(mContext, "GMSFHM", "");

                        // Function code 006 selects the upload-count query; the organisation code
                        // and the collector's id number come from shared preferences, defaulting
                        // to empty.
                        Map paramMap = new HashMap<String,String>();
                        paramMap.put("functioncode", "006");
                        paramMap.put("qybm", qybm);
                        paramMap.put("ljrgmsfhm", ljrgmsfhm);
                        String paramStr = HttpUtils.genParamter(paramMap);
                        String url = GetServerUrl.getSystemUrl(mContext) + "/ws/expService?wsdl";

                        // The reply is XML whose return element holds a JSON string; a missing
                        // element or key throws and ends in the catch block.
                        Document document = DocumentHelper.parseText(HttpUtils.post(url, paramStr).trim());
                        Element rtnele = (Element)document.getRootElement().selectSingleNode("//return");
                        JSONObject rtnJson = new JSONObject(rtnele.getText());
                        int rtnCode = rtnJson.getInt("state");
                        // A negative state is a server-side error described by result; any other
                        // state is read as success carrying TODAY_NUM, YESTERDAY_NUM and ALL_NUM.
                        if (rtnCode < 0) {
                            //服务器返回错误
                            Message msg = new Message();
                            msg.what = -1;
                            Bundle bundle = new Bundle();
                            bundle.putString("info", "出错：" + rtnJson.getString("result"));
                            msg.setData(bundle);
                            hanler.sendMessage(msg);
                        }else{
                            //查询成功
                            Message msg = new Message();
                            msg.what = 1;
                            Bundle bundle = new Bundle();
                            bundle.putString("today_num",   rtnJson.getString("TODAY_NUM"));
                            bundle.putString("yesterday_num",   rtnJson.getString("YESTERDAY_NUM"));
                            bundle.putString("all_num",   rtnJson.getString("ALL_NUM"));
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
    //双击退出程序功能
    @Override
    public boolean onKeyDown ( int keyCode, KeyEvent event )
    {
        boolean b_return = false;
        // Only the key-down of Back is handled here; other keys go to the default handling.
        if ( keyCode == KeyEvent.KEYCODE_BACK && event.getAction () == KeyEvent.ACTION_DOWN ) {
            // More than 2000 ms since the last recorded press means warn and restart the window.
            // Example: presses at t=0 and t=1500 ms finish the activity; at t=0 and t=2500 ms the
            // second press only warns again.
            if ( System.currentTimeMillis () - exitTime > 2000 ) {
                Toast.makeText ( getApplicationContext (), "再按一次退出程序", Toast.LENGTH_SHORT ).show ();
                exitTime = System.currentTimeMillis ();
            } else {
                finish ();
                onSystemExit ();
            }
            // Returning true consumes Back so the default finish does not also run on the first
            // press.
            b_return = true;
        } else
            b_return = super.onKeyDown ( keyCode, event );
        return b_return;
    }
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Pairs with BaiduLocation.initLoc in onCreate.
        BaiduLocation.stopLocation();/*停止定位服务*/
    }
    private void onSystemExit()
    {
    }
}
