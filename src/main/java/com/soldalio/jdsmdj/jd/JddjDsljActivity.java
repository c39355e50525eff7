/*
 * Collects a parcel registration record and sends it to a server: the tracking number (typed or
 * scanned), item name and count, recipient name and phone, a destination chosen as province, city
 * and county, an agreement customer, and an item photo. The destination picker is a three-column
 * grid built from a bundled JSON asset; picking a level stores its code and clears the levels
 * below it. Photos from the camera or the gallery are rescaled and JPEG-compressed toward 100 KB
 * before they are kept. uploadData validates the form, then posts it on a worker thread. The
 * hanler Handler receives the outcome on the main thread, shows it, and resets the form after a
 * success.
 */
package com.soldalio.jdsmdj.jd;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.soldalio.jdsmdj.config.SysAddressConfigActivity;
import com.soldalio.jdsmdj.tools.HttpUtils;
import com.soldalio.jdsmdj.tools.SharedPrefsUtil;
import com.soldalio.jdsmdj.tools.SpinnerItem;
import com.soldalio.jdsmdj.tools.Tools;
import com.soldalio.jdsmdj.tools.ValidatorUtils;
import com.soldalio.jdsmdj.tools.commpent.ClickControlledSpinner;
import com.soldalio.jdsmdj.tools.loading.MyProgressDialog;
import com.soldalio.jdsmdj.tools.zxing.MipcaActivityCapture;
import com.soldalio.jdsmdj.updateApk.GetServerUrl;
import com.soldalio.jdsmdj_zz.R;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.json.JSONArray;
import org.json.JSONObject;

public class JddjDsljActivity extends Activity implements View.OnClickListener{
	private Context mContext;
	/**
	 * Broadcast action that onResume tells the scanner service to use, and the only action
	 * scanReceiver accepts.
	 */
	private static final String SCAN_ACTION = "com.android.server.scannerservice.broadcast.htja";// 扫描结束action
    /**
     * Request codes that onActivityResult uses to tell apart the activities started for a result;
     * each startActivityForResult call passes one of them.
     */
    private final int ACTIVITY_REQUEST_CODE_PAIZHAO = 100;
    private final int ACTIVITY_REQUEST_CODE_PAIZHAO_TURUI = 101;
    private final int ACTIVITY_REQUEST_CODE_SCAN = 200;
    private final int ACTIVITY_REQUEST_CODE_READCARD = 300;
    private final int ACTIVITY_REQUEST_CODE_PAIZHAO_WP = 400;
    private final int ACTIVITY_REQUEST_CODE_PAIZHAO_WP_SELECT = 401;
    private final int ACTIVITY_REQUEST_CODE_GETXYKHXX = 500;
	private long exitTime = System.currentTimeMillis();
	private MyProgressDialog dialog;
	
	/**
	 * Which level the grid is picking for right now; set in onClick and read by initGridView and
	 * ItemClickListener.
	 */
	private String selType="";//sheng 省，shi 市，xian 县
	/**
	 * An empty string marks a level as not yet chosen; onClick refuses city or county until the
	 * level above has a code.
	 */
	private String shengDm = "";//省代码
	private String shiDm = "";//市代码
	private String xianDm = "";//县代码
	
	private GridView gv_jwd;
	private LinearLayout gv_jwd_lineer;
	/**
	 * Parsed region data, filled the first time initGridView needs it and reused afterwards.
	 */
	private JSONObject xzqhJson;
	
	private ImageView jdsmdj_uploadAddress;
	
	private Button jdsmdj_upload_Btn;//上传按钮
	private ImageView jdsmdj_dh_scan_imageview;//运单号扫描
	private ImageView jdsmdj_wpzp_imageview;
	private Button jdsmdj_wppz_Btn,jdsmdj_wppz_clear_Btn;
	private EditText jdsmdj_et_dh,jdsmdj_et_wpmc,jdsmdj_et_sl,jdsmdj_et_sjrxm,jdsmdj_et_sjrlxdh;
	private EditText jdsmdj_et_jwd_sheng,jdsmdj_et_jwd_shi,jdsmdj_et_jwd_xian;
	
	private ClickControlledSpinner dsqy_sp;
	/**
	 * Backing list of the customer spinner; it is replaced as a whole together with a new adapter,
	 * never edited in place.
	 */
	private List<SpinnerItem> data_list;
	private ArrayAdapter<SpinnerItem> arr_adapter;
	/**
	 * Switches the hardware-scanner mode: it hides the camera scan icon and registers scanReceiver
	 * between onResume and onPause.
	 */
	private boolean isDj=false;
	
	//物品照片Bitmap
	private Bitmap wpzpBitmap;
	//获取到的当事企业Json集合
	private JSONArray dsqyDataJson;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The views have to be looked up before initDsqySp and the grid and level set-up below use
		// them; initGridView("xzqh") fills the grid with provinces from the start.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.htja_jdsmdj_jddj_dslj_activity);
		mContext = this;
		jdsmdj_upload_Btn = (Button)findViewById(R.id.jdsmdj_upload_Btn);
		jdsmdj_dh_scan_imageview = (ImageView)findViewById(R.id.jdsmdj_dh_scan_imageview);
		jdsmdj_wpzp_imageview = (ImageView)findViewById(R.id.jdsmdj_wpzp_imageview);
		jdsmdj_wppz_Btn = (Button)findViewById(R.id.jdsmdj_wppz_Btn);
		jdsmdj_wppz_clear_Btn = (Button)findViewById(R.id.jdsmdj_wppz_clear_Btn);
		
		jdsmdj_upload_Btn.setOnClickListener(this);
		jdsmdj_dh_scan_imageview.setOnClickListener(this);
		jdsmdj_wppz_Btn.setOnClickListener(this);
		jdsmdj_wppz_clear_Btn.setOnClickListener(this);
		
		jdsmdj_et_dh = (EditText)findViewById(R.id.jdsmdj_et_dh);
		jdsmdj_et_wpmc = (EditText)findViewById(R.id.jdsmdj_et_wpmc);
		jdsmdj_et_sl = (EditText)findViewById(R.id.jdsmdj_et_sl);
		jdsmdj_et_sjrxm = (EditText)findViewById(R.id.jdsmdj_et_sjrxm);
		jdsmdj_et_sjrlxdh = (EditText)findViewById(R.id.jdsmdj_et_sjrlxdh);
		
		jdsmdj_et_jwd_sheng = (EditText)findViewById(R.id.jdsmdj_et_jwd_sheng);
		jdsmdj_et_jwd_shi = (EditText)findViewById(R.id.jdsmdj_et_jwd_shi);
		jdsmdj_et_jwd_xian = (EditText)findViewById(R.id.jdsmdj_et_jwd_xian);
		jdsmdj_et_jwd_sheng.setOnClickListener(this);
		jdsmdj_et_jwd_shi.setOnClickListener(this);
		jdsmdj_et_jwd_xian.setOnClickListener(this);
		gv_jwd_lineer = (LinearLayout)findViewById(R.id.gv_jwd_lineer);
		
		jdsmdj_uploadAddress = (ImageView)findViewById(R.id.jdsmdj_uploadAddress);
		jdsmdj_uploadAddress.setOnClickListener(this);
		
		if(isDj){
			jdsmdj_dh_scan_imageview.setVisibility(View.GONE);
		}
		
		initDsqySp();
		initGridView("xzqh");
		initJwdSheng();
		initJwdShi();
		initJwdXian();
	}
	
	/**
	 * Puts the province back to its placeholder text with an empty code, which onClick and
	 * ItemClickListener read as "not chosen".
	 */
	public void initJwdSheng(){
		shengDm = "";
		jdsmdj_et_jwd_sheng.setText("省");
	}
	
	public void initJwdShi(){
		shiDm = "";
		jdsmdj_et_jwd_shi.setText("市");
	}
	
	public void initJwdXian(){
		xianDm = "";
		jdsmdj_et_jwd_xian.setText("县(区)");
	}
	
	/**
	 * The key "xzqh" lists the provinces and "xzqh" plus a code lists the children of that code.
	 * Every entry becomes a map with "dm" (code) and "mc" (name). The grid is then padded with
	 * blank cells to full rows of three. Any failure, such as bad JSON, ends up as a toast.
	 */
	public void initGridView(String xzqyJsonKey){
		try{
			// If the asset cannot be read, getXzqhJsonData returns an empty or partial string, the
			// JSONObject constructor throws, and xzqhJson stays null, so the next call tries
			// again.
			if(xzqhJson==null){
				xzqhJson = new JSONObject(getXzqhJsonData());
			}
			List<Map<String,Object>> items = new ArrayList<Map<String,Object>>();
			int itemNum = 0;
			if(!xzqhJson.has(xzqyJsonKey)){//无下级数据时，只显示上级本身
				itemNum = 1;
				String dm="";
				String mc="";
				// With no child list, the parent level's own code and name are offered as the only
				// choice. For "sheng" both stay empty, and that blank cell is ignored when it is
				// tapped.
				if("shi".equals(selType)){
					dm = shengDm;
					mc = jdsmdj_et_jwd_sheng.getText().toString();
				}else if("xian".equals(selType)){
					dm = shiDm;
					mc = jdsmdj_et_jwd_shi.getText().toString();
				}
				Map<String,Object> item = new HashMap<String,Object>();
				item.put("dm", dm);
				item.put("mc", mc);
				items.add(item);
			}else{
				JSONArray xzqhItemJson = xzqhJson.getJSONArray(xzqyJsonKey);
				itemNum = xzqhItemJson.length();
				for(int i=0;i<itemNum;i++){
					Map<String,Object> item = new HashMap<String,Object>();
					JSONObject sheng = (JSONObject) xzqhItemJson.get(i);
					item.put("dm", sheng.getString("dm"));
					item.put("mc", sheng.getString("mc"));
					items.add(item);
				}
			}
			// Pads up to a multiple of three. For example, 7 items give 7 % 3 = 1, so 3 - 1 = 2
			// blank cells are added for 9 in total, while 9 items give 0 and nothing is added.
			int lastNum = itemNum%3;
			if(lastNum!=0){
				lastNum = 3-lastNum;
			}
			for(int i=0;i<lastNum;i++){
				Map<String,Object> item = new HashMap<String,Object>();
				item.put("dm", "");
				item.put("mc", "");
				items.add(item);
			}
			// Only "mc" is shown in text_item; "dm" stays in the map so that ItemClickListener can
			// read it from the tapped item.
			SimpleAdapter adapter = new SimpleAdapter(this,items,R.layout.htja_jdsmdj_jddj_xzqh_gridview_item,new String[]{"mc"},new int[]{R.id.text_item});
			gv_jwd = (GridView)findViewById(R.id.gv_jwd);  
			gv_jwd.setAdapter(adapter);
			gv_jwd.setOnItemClickListener(new ItemClickListener());
			// Gives the grid an explicit height that covers every row, because the grid does not
			// size itself to its content.
			setListViewHeightBasedOnChildren(gv_jwd);
		}catch(Exception e){
			e.printStackTrace();
			Toast.makeText(mContext, e.getMessage(), Toast.LENGTH_SHORT).show();
		}
	}
	//强制安卓动态计算GridView高度  
  	public static void setListViewHeightBasedOnChildren(GridView listView) {  
  	    // Measures the first cell of each row with unspecified size limits and sums those heights.
  	    // For example, 9 cells measure positions 0, 3 and 6, which is three rows. This assumes all
  	    // cells in a row are equally tall. col must match the grid's column count. The layout
  	    // params must be MarginLayoutParams, or the cast below throws.
  	    ListAdapter listAdapter = listView.getAdapter();   
  	    if (listAdapter == null) {  
  	        // pre-condition  
  	        return;  
  	    }  
  	    int col = 3;// GridView每行包含的数目    
  	    int totalHeight = 0;  
  	    for (int i = 0; i < listAdapter.getCount(); i+=col) {  
  	        // A null convertView makes the adapter inflate a new view for every measurement.
  	        View listItem = listAdapter.getView(i, null, listView);  
  	        listItem.measure(0, 0);  // 计算子项View 的宽高  
  	        totalHeight += listItem.getMeasuredHeight();  // 统计所有子项的总高度   
  	    }  
  	    ViewGroup.LayoutParams params = listView.getLayoutParams();  
  	    params.height = totalHeight;  
  	    // 设置margin   
  	    ((ViewGroup.MarginLayoutParams) params).setMargins(10, 10, 10, 10);  
  	    // 设置GridView布局参数   
  	    listView.setLayoutParams(params);  
  	}  
  	
  	/**
	 * 读取省市县三级json数据
	 * @return 
	 */
	public String getXzqhJsonData(){
		// Reads the asset xzqh/xzqh.json as UTF-8 line by line and joins the lines without line
		// breaks. Exceptions are only logged, so a failure returns whatever was read so far,
		// possibly an empty string.
		AssetManager assetMgr = mContext.getResources().getAssets();
		InputStream is = null;
		BufferedReader mReader = null;
		StringBuffer sb = new StringBuffer();
		try {
			is = assetMgr.open("xzqh"+File.separator+"xzqh.json",AssetManager.ACCESS_RANDOM);
			mReader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            String tempString = null;
            while ((tempString = mReader.readLine()) != null) {
                sb.append(tempString);
            }
		} catch (IOException e) {
			e.printStackTrace();
		} catch(Exception e){
			e.printStackTrace(); 
		} finally {  
            // The reader is closed first; a BufferedReader closes the stream it wraps along with
            // itself.
            try {
            	if(mReader!=null){
            		mReader.close();
            	}
            	if(is!=null){
                    is.close();
            	}
            } catch (IOException e) {
				e.printStackTrace();
			}  
        } 
		return sb.toString();
	}
	
	/**
	 * 初始化协议客户Spinner
	 */
	public void initDsqySp(){
		// A click on the spinner starts JddjXykhSearchActivity for a result instead of choosing in
		// place. The list starts with one placeholder item whose code "-1" uploadData treats as
		// "no customer chosen".
		dsqy_sp=(ClickControlledSpinner) findViewById(R.id.dsqy_sp);
		dsqy_sp.setOnClickMyListener(new ClickControlledSpinner.OnClickMyListener() {
			@Override
			public void onClick() {
				Intent intent = new Intent(mContext, JddjXykhSearchActivity.class);
				startActivityForResult(intent, ACTIVITY_REQUEST_CODE_GETXYKHXX);
			}
		});
		
		data_list = new ArrayList<SpinnerItem>();
		data_list.add(new SpinnerItem("-1", "请选择协议客户"));
		arr_adapter= new ArrayAdapter<SpinnerItem>(mContext, android.R.layout.simple_spinner_item,data_list);
		arr_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		dsqy_sp.setAdapter(arr_adapter);
	}
	
	public void initTuruiOcr(){
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Tells the scanner service to deliver barcodes as a broadcast with SCAN_ACTION and the
		// extra "scannerdata", which is what scanReceiver reads. The receiver is registered here
		// and unregistered in onPause under the same flag, so the two calls stay paired while the
		// activity is in the foreground.
		if(isDj){
			Intent intent = new Intent("com.android.scanner.service_settings");
	        intent.putExtra("barcode_send_mode", "BROADCAST");
	        intent.putExtra("endchar", "NONE");
	        intent.putExtra("action_barcode_broadcast", SCAN_ACTION);
	        intent.putExtra("key_barcode_broadcast", "scannerdata");
	        sendBroadcast(intent);
	        
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(SCAN_ACTION);
			intentFilter.setPriority(Integer.MAX_VALUE);
			registerReceiver(scanReceiver, intentFilter);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if(isDj){
			unregisterReceiver(scanReceiver);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		// Routes every click registered in onCreate; the grid opens only for a level whose parent
		// is already chosen.
		switch (v.getId()) {
		case R.id.jdsmdj_uploadAddress:
			Intent configintent = new Intent(mContext, SysAddressConfigActivity.class);  
			startActivity(configintent); 
			break;
		case R.id.jdsmdj_dh_scan_imageview:
			Intent _intent = new Intent();
        	_intent.setClass(mContext, MipcaActivityCapture.class);
        	_intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        	startActivityForResult(_intent, ACTIVITY_REQUEST_CODE_SCAN);
			break;
		case R.id.jdsmdj_et_jwd_sheng:
			selType="sheng";
			gv_jwd_lineer.setVisibility(View.VISIBLE);
        	initGridView("xzqh");
			break;
		case R.id.jdsmdj_et_jwd_shi:
			// With no province chosen, the grid stays as it is and only a toast appears.
			if("".equals(shengDm)){
				Toast.makeText(mContext, "请先选择省", Toast.LENGTH_SHORT).show();
        		break;
			}
			selType="shi";
			gv_jwd_lineer.setVisibility(View.VISIBLE);
			// Children are looked up under "xzqh" plus the parent code; for example, province code
			// "11" gives the key "xzqh11".
			initGridView("xzqh"+shengDm);
			break;
		case R.id.jdsmdj_et_jwd_xian:
			if("".equals(shiDm)){
				Toast.makeText(mContext, "请先选择市", Toast.LENGTH_SHORT).show();
        		break;
			}
			selType="xian";
			gv_jwd_lineer.setVisibility(View.VISIBLE);
			initGridView("xzqh"+shiDm);
			break;
		case R.id.jdsmdj_wppz_Btn:
			String[] _items = {"拍照","从相册选择"};  
			new AlertDialog.Builder(mContext).setTitle("")
					.setItems(_items,new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Item 0 of the dialog takes a new photo; any other item picks an
							// existing image.
							if(which==0){
								if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
									try{
										// The camera writes to a fixed file, <external
										// storage>/<package>/image/wpzp.jpg. The PAIZHAO_WP branch
										// of onActivityResult reads the same path back, and each
										// new photo overwrites the last one.
										String filepath = Environment.getExternalStorageDirectory().getAbsolutePath()+File.separator+mContext.getPackageName()+File.separator+"image"+File.separator;  
										File path = new File(filepath);
										if(!path.exists()){
											path.mkdirs();
										}
										Intent wppz_intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);     //android提供的照相机功能    
										File f = new File(path,"wpzp.jpg");
										Uri uri = Uri.fromFile(f);   //File转为Uri
										wppz_intent.putExtra("orientation", 0);
										wppz_intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
										startActivityForResult(wppz_intent, ACTIVITY_REQUEST_CODE_PAIZHAO_WP);//ACTIVITY_REQUEST_CODE_PAIZHAO_WP为返回时的标识
									} catch (ActivityNotFoundException e) {  
										Toast.makeText(mContext, "没有找到储存目录", Toast.LENGTH_LONG).show();    
									}  
								}else{    
									Toast.makeText(mContext, "没有储存卡", Toast.LENGTH_LONG).show();   
								}
							}else{
								// Asks for any openable image through a chooser; the returned Uri
								// is decoded in onActivityResult.
								Intent intent_ = new Intent(Intent.ACTION_GET_CONTENT);
					            intent_.addCategory(Intent.CATEGORY_OPENABLE);
					            intent_.setType("image/*");
					            startActivityForResult(Intent.createChooser(intent_,"选择图片"), ACTIVITY_REQUEST_CODE_PAIZHAO_WP_SELECT);
							}
						}
						}).setNegativeButton("取消", new DialogInterface.OnClickListener(){
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
					}).show();
			break;
		case R.id.jdsmdj_wppz_clear_Btn:
			// With the bitmap set to null, uploadData refuses to send until a new photo is taken.
			jdsmdj_wpzp_imageview.setImageBitmap(null);
			wpzpBitmap = null;
			break;
		case R.id.jdsmdj_upload_Btn://上传
			uploadData();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Reads the code and name from the tapped cell. Blank padding cells have an empty code, so
	 * they do nothing and the grid stays open. Choosing a different province than before clears
	 * city and county, and a different city clears county; choosing the same one keeps the lower
	 * levels. When shengDm is empty, the lower levels are already empty, because city and county
	 * can only be set after it.
	 */
	class ItemClickListener implements AdapterView.OnItemClickListener {  
        @SuppressWarnings("unchecked")
		@Override  
        public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,long arg3) {  
        	Map<String, Object> map = (Map<String,Object>) arg0.getItemAtPosition(arg2);
        	String dm = String.valueOf(map.get("dm"));
        	String mc = String.valueOf(map.get("mc"));
        	if(!"".equals(dm)){
        		if("sheng".equals(selType)){
            		if(!"".equals(shengDm)){
            			if(!dm.equals(shengDm)){
            				initJwdShi();
            				initJwdXian();
            			}
            		}
    				jdsmdj_et_jwd_sheng.setText(mc);
            		shengDm = dm;
            	}else if("shi".equals(selType)){
            		if(!"".equals(shiDm)){
            			if(!dm.equals(shiDm)){
            				initJwdXian();
            			}
            		}
            		jdsmdj_et_jwd_shi.setText(mc);
            		shiDm = dm;
            	}else if("xian".equals(selType)){
            		jdsmdj_et_jwd_xian.setText(mc);
            		xianDm = dm;
            	}
        		// The grid closes only after a real choice.
        		gv_jwd_lineer.setVisibility(View.GONE);
        	}
        }  
  
    }
	
    /**
     * Puts the scanned text into the tracking number field, replacing what was there.
     */
    private BroadcastReceiver scanReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(SCAN_ACTION)) {
				String scanResult = intent.getStringExtra("scannerdata");
				jdsmdj_et_dh.setText(scanResult);
			}
		}
	};
	
	@SuppressWarnings("unchecked")
	@Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The result is JSON with "sfzh" and "qfjg". An empty sfzh with a non-empty qfjg means the
		// back of the card was read, so the user is asked to use the front; if both are empty, a
		// recognition error is shown. A missing key throws and is only logged.
		if (RESULT_OK == resultCode && ACTIVITY_REQUEST_CODE_PAIZHAO==requestCode) {//身份证识别
			String jsonStr = data.getStringExtra("result");
			try {
				JSONObject json = new JSONObject(jsonStr);
				if("".equals(json.getString("sfzh"))){
					if(!"".equals(json.getString("qfjg"))){
						new AlertDialog.Builder(mContext).setTitle("提示").setMessage("请对准身份证正面识别").setPositiveButton("确定",null).show();
					}else{
						new AlertDialog.Builder(mContext).setTitle("提示").setMessage("识别错误").setPositiveButton("确定",null).show();
					}
				} 
			}catch (Exception e) {
				e.printStackTrace();
			} 
		} else if(ACTIVITY_REQUEST_CODE_PAIZHAO_TURUI==requestCode){//回执识别
			
		}else if(RESULT_OK == resultCode && ACTIVITY_REQUEST_CODE_SCAN==requestCode){//二维码扫描
			// The scanner returns the code in the extras under "result".
			if(data != null){
				Bundle bundle = data.getExtras();
				jdsmdj_et_dh.setText(bundle.getString("result"));
			}
		}else if(RESULT_OK == resultCode && ACTIVITY_REQUEST_CODE_READCARD==requestCode){//读卡
			try {
				String jsonStr = data.getStringExtra("result");
				JSONObject json = new JSONObject(jsonStr);
			} catch (Exception e) {
				new AlertDialog.Builder(mContext).setTitle("错误提示").setMessage(e.getMessage()).setPositiveButton("确定",null).show();
			}
		}else if(RESULT_OK == resultCode && ACTIVITY_REQUEST_CODE_PAIZHAO_WP==requestCode){//物品拍照
			// Must be the same path the camera intent was given in onClick.
			String filepath = Environment.getExternalStorageDirectory().getAbsolutePath()+File.separator+mContext.getPackageName()+File.separator+"image"+File.separator+"wpzp.jpg";  
			Bitmap bitmap_ = BitmapFactory.decodeFile(filepath);
			
			Bitmap bitmap = compress(bitmap_);
			jdsmdj_wpzp_imageview.setImageBitmap(bitmap);
			wpzpBitmap = bitmap;
		}else if(RESULT_OK == resultCode && ACTIVITY_REQUEST_CODE_PAIZHAO_WP_SELECT==requestCode){//从相册中取图片
			Uri uri = data.getData();
			ContentResolver cr = getContentResolver();
	        Bitmap bitmap_ = null;
			try {
				// A URI that can no longer be opened, or a file that is no picture, shows an error
				// and leaves the current photo in place.
				bitmap_ = Tools.decodeBitmap(cr, uri);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				new AlertDialog.Builder(mContext).setTitle("错误提示").setMessage(e.getMessage()).setPositiveButton("确定",null).show();
				return;
			}
			// Gallery images go through the same scaling and compression as camera photos.
			Bitmap bitmap = compress(bitmap_);
			jdsmdj_wpzp_imageview.setImageBitmap(bitmap);
			wpzpBitmap = bitmap;
		}else if(RESULT_OK == resultCode && ACTIVITY_REQUEST_CODE_GETXYKHXX==requestCode){//搜索协议客户
			// Replaces the spinner list with the single chosen customer, so getSelectedItem in
			// uploadData returns it and its code is sent as dsqybm.
			String id = data.getStringExtra("ID");
			String qymc = data.getStringExtra("QYMC");
			data_list = new ArrayList<SpinnerItem>();
			data_list.add(new SpinnerItem(id, qymc));
			arr_adapter= new ArrayAdapter<SpinnerItem>(mContext, android.R.layout.simple_spinner_item,data_list);
			arr_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			dsqy_sp.setAdapter(arr_adapter);
		}
	}
	
	@SuppressWarnings("deprecation")
	public Bitmap compress(Bitmap bitmap) {
        ByteArrayOutputStream bitStream = new ByteArrayOutputStream();
        int bmpWidth = bitmap.getWidth();
        int bmpHeight = bitmap.getHeight();
        // 设置想要的大小
        int newWidth = 1024;
        // 计算缩放比例
        float scaleWidth = ((float)newWidth) / bmpWidth;
        // 取得想要缩放的matrix参数
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleWidth);
        // 得到新的图片 
        Bitmap newbm = Bitmap.createBitmap(bitmap, 0, 0, bmpWidth, bmpHeight, matrix,false);
        
        // Traced: qualities 100, 100, 90, 80, down to 10. After 10, options reaches 0, so it goes
        // back to 10, delNum becomes 9, and options becomes 1. After encoding at 1, options ends
        // at -7 and the loop ends. Encoding stops at the first size within 100 KB; otherwise the
        // quality-1 output is kept.
        int options = 100;
        int delNum = 10;
        newbm.compress(Bitmap.CompressFormat.JPEG, options,bitStream);
        while(bitStream.toByteArray().length>100*1024&&options>=0){
        	bitStream.reset();
        	newbm.compress(Bitmap.CompressFormat.JPEG, options, bitStream);
        	options = options-delNum;
        	if(options<=0){
        		options = options + delNum;
        		delNum = delNum-1;
        		options = options-delNum;
        	}
        	if(delNum<=0){
        		break;
        	}
        }
        return Tools.Bytes2Bimap(bitStream.toByteArray());
    }
	
	/**
	 * 上传登记记录
	 */
	public void uploadData() {
		// The checks run in order, and each failure shows a toast and returns before anything is
		// sent. The destination must be set down to the county. The login values come from shared
		// preferences, and the photo is sent as Base64. The parameter string is built on the main
		// thread; only the network work runs on the worker thread.
		Map<String, Object> paramMap = new HashMap<String, Object>();
		// The spinner always holds at least one item, either the placeholder or a chosen customer.
		SpinnerItem spinnerItem = (SpinnerItem) dsqy_sp.getSelectedItem();
		if("-1".equals(spinnerItem.code)){
			Toast.makeText(mContext, "请选择协议客户", Toast.LENGTH_SHORT).show();
			return;
		}
		if ("".equals(jdsmdj_et_dh.getText().toString())) {
			Toast.makeText(mContext, "货运单号不能为空", Toast.LENGTH_SHORT).show();
			return;
		}
		if(!ValidatorUtils.isNumberAndChar(jdsmdj_et_dh.getText().toString())){
			Toast.makeText(mContext, "货运单号填写不正确，只能为数字或字母组合!", Toast.LENGTH_SHORT).show();
			return;
		}
		if ("".equals(jdsmdj_et_wpmc.getText().toString())) {
			Toast.makeText(mContext, "物品名称不能为空", Toast.LENGTH_SHORT).show();
			return;
		}
		if ("".equals(jdsmdj_et_sl.getText().toString())) {
			Toast.makeText(mContext, "物品数量不能为空", Toast.LENGTH_SHORT).show();
			return;
		}
		if(!ValidatorUtils.isZDouble(jdsmdj_et_sl.getText().toString())){
			Toast.makeText(mContext, "物品数量输入错误", Toast.LENGTH_SHORT).show();
			return;
		}
		if ("".equals(jdsmdj_et_sjrxm.getText().toString())) {
			Toast.makeText(mContext, "收件人姓名不能为空", Toast.LENGTH_SHORT).show();
			return;
		}
		if ("".equals(jdsmdj_et_sjrlxdh.getText().toString())) {
			Toast.makeText(mContext, "收件人联系电话不能为空", Toast.LENGTH_SHORT).show();
			return;
		}
		if(!ValidatorUtils.isDhNO(jdsmdj_et_sjrlxdh.getText().toString())){
			Toast.makeText(mContext, "收件人联系电话不是有效格式", Toast.LENGTH_SHORT).show();
			return;
		}
		// A county code can only be set after a city and a province, so a non-empty xianDm means
		// the whole chain was chosen.
		if ("".equals(xianDm)) {
			Toast.makeText(mContext, "请选择寄往地，具体到县区！", Toast.LENGTH_SHORT).show();
			return;
		}
		if (wpzpBitmap == null) {
			Toast.makeText(mContext, "请拍摄物品照片", Toast.LENGTH_SHORT).show();
			return;
		}
		// These are empty until a login has stored them, and any empty one blocks the upload.
		String qybm = SharedPrefsUtil.getValue(mContext, "QYBM", "");
		String ljrgmsfhm = SharedPrefsUtil.getValue(mContext, "GMSFHM", "");
		String ljrxm = SharedPrefsUtil.getValue(mContext, "CYRYXM", "");
		if("".equals(qybm)||"".equals(ljrgmsfhm)||"".equals(ljrxm)){
			Toast.makeText(mContext, "请先登录系统", Toast.LENGTH_SHORT).show();
			return;
		}
		// If the package lookup fails, the version is sent as 0.
		int app_version=0;
		try {
			PackageManager packageManager = mContext.getPackageManager();
			PackageInfo packageInfo = packageManager.getPackageInfo(mContext.getPackageName(), 0);
			app_version = packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		paramMap.put("appversion", app_version);
		paramMap.put("functioncode", "1002");
		paramMap.put("hydh", jdsmdj_et_dh.getText().toString());
		paramMap.put("qybm", qybm);
		paramMap.put("ljrgmsfhm", ljrgmsfhm);
		paramMap.put("ljrxm", ljrxm);
		paramMap.put("dsqybm", spinnerItem.code);
		paramMap.put("jdwpmc", jdsmdj_et_wpmc.getText().toString());
		paramMap.put("jdwpsl", jdsmdj_et_sl.getText().toString());
		paramMap.put("sjrxm", jdsmdj_et_sjrxm.getText().toString());
		paramMap.put("sjrlxdh", jdsmdj_et_sjrlxdh.getText().toString());
		paramMap.put("jwdbm", xianDm);
		paramMap.put("ljrq", Tools.getDateFormat(new Date(), "yyyy-MM-dd HH:mm:ss"));
		if(wpzpBitmap != null) {
			paramMap.put("jdwpzp", Base64.encodeToString(Tools.Bimap2Bytes(wpzpBitmap), Base64.DEFAULT));
		}
		// final so that the worker thread's Runnable can capture it.
		final String paramStr = HttpUtils.genParamter(paramMap);
		// The progress dialog stays up until hanler handles the outcome message, which dismisses
		// it in every case.
		dialog = new MyProgressDialog(mContext,"上传中...",R.anim.loading);
		dialog.show();
		// Every path in the worker ends by posting one message to hanler: what -1 with an error
		// text, or what 1 on success.
		Thread thread = new Thread(new Runnable(){
		    @Override
		    public void run(){
		    	try{
		    		//检测网络是否可用
					if(!Tools.checkConnection(GetServerUrl.getSystemUrl(mContext))){
						Message msg = new Message();
						msg.what = -1;
						Bundle bundle = new Bundle();
						bundle.putString("info", "无法连接网络，请检查网络连接是否正常！");
						msg.setData(bundle);
						hanler.sendMessage(msg);
						return;
					}
			    	String url = GetServerUrl.getSystemUrl(mContext)+"/ws/expService?wsdl";
			    	// The reply is XML. The text of the first "return" element anywhere in it is a
			    	// JSON object whose "state" is negative on error, with "result" holding the
			    	// reason. A missing element or field throws and is reported through the catch
			    	// below.
			    	String resultXmlStr = HttpUtils.post(url, paramStr).trim();
		    		Document doc = DocumentHelper.parseText(resultXmlStr); 
					Element root = doc.getRootElement();
					Element node = (Element) root.selectSingleNode("//return");
					
					JSONObject rtnJson  = new JSONObject(node.getText());
					int rtnCode = rtnJson.getInt("state");
					if(rtnCode<0){
						Message msg = new Message();
						msg.what = -1;
						Bundle bundle = new Bundle();
						bundle.putString("info", "出错："+rtnJson.getString("result"));
						msg.setData(bundle);
						hanler.sendMessage(msg);
						return;
					}else{
						Message msg = new Message();
						msg.what = 1;
						Bundle bundle = new Bundle();
						bundle.putString("info", "上传成功");
						msg.setData(bundle);
						hanler.sendMessage(msg);
					}
		    	}catch(Exception e){
		    		Message msg = new Message();
					msg.what=-1;
					Bundle bundle = new Bundle();
					bundle.putString("info",e.getMessage());
					msg.setData(bundle);
					hanler.sendMessage(msg);
		    	}
		    }
		});
		thread.start();
	}
	
	/**
	 * 发送数据结束回调方法
	 */
	private Handler hanler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			String info = msg.getData().getString("info");
			// No dialog is shown once the activity is finishing.
			if(!isFinishing()){
				new AlertDialog.Builder(mContext).setTitle("提示").setMessage(info).setPositiveButton("确定",null).show();
			}
			// After a success, the text fields, the destination levels and the photo are cleared,
			// while the selected customer stays.
			if(msg.what==1){
				jdsmdj_et_dh.setText("");
				jdsmdj_et_wpmc.setText("");
				jdsmdj_et_wpmc.setText("");
				jdsmdj_et_sl.setText("");
				jdsmdj_et_sjrxm.setText("");
				jdsmdj_et_sjrlxdh.setText("");
				initJwdSheng();
    			initJwdShi();
    			initJwdXian();
    			wpzpBitmap = null;
				jdsmdj_wpzp_imageview.setImageBitmap(null);
			}
			if(dialog!=null){
				dialog.dismiss();
			}
		};
	};
	
	/**
	 * Rebuilds the customer spinner from dsqyDataJson: first a "-1" placeholder, then one item per
	 * element from its "ID" and "QYMC". dsqyDataJson must be filled before a what == 1 message
	 * arrives, and any JSON error shows as a toast.
	 */
	private Handler dsqy_sp_hanler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			String info = msg.getData().getString("info");
			if(msg.what==1){
				try{
					data_list = new ArrayList<SpinnerItem>();
					data_list.add(new SpinnerItem("-1","请选择"));
					int len = dsqyDataJson.length();
					for(int i=0;i<len;i++){
						JSONObject json = (JSONObject) dsqyDataJson.get(i);
						data_list.add(new SpinnerItem(json.getString("ID"),json.getString("QYMC")));
					}
					arr_adapter= new ArrayAdapter<SpinnerItem>(mContext, android.R.layout.simple_spinner_item,data_list);
					arr_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					dsqy_sp.setAdapter(arr_adapter);
				}catch(Exception e){
					Toast.makeText(mContext, e.getMessage(), Toast.LENGTH_SHORT).show();
				}
			}
			if(dialog!=null){
				dialog.dismiss();
			}
		};
	};
	
}
