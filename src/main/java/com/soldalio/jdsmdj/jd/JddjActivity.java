/*
 * Collects a sender's ID type and number, name and waybill number, plus a goods photo when the
 * stored LX setting is "1", checks them, and posts them to a server web service. The fields are
 * filled by launching capture screens (ID camera recognition, barcode scanner, camera or gallery)
 * and handling their results in onActivityResult by request code. When isDj is set, a
 * hardware-scanner broadcast can fill the waybill field instead. uploadData validates on the UI
 * thread and builds a parameter map from the fields and shared preferences. It then posts from a
 * worker thread, and the handler reports the outcome on the main thread. The static recognition
 * engine is initialised in onCreate and released in onDestroy.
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.soldalio.jdsmdj.config.SysAddressConfigActivity;
import com.soldalio.jdsmdj.jd.tuiri_ocr.CardInfo;
import com.soldalio.jdsmdj.jd.tuiri_ocr.RectPhoto;
import com.soldalio.jdsmdj.tools.HttpUtils;
import com.soldalio.jdsmdj.tools.SharedPrefsUtil;
import com.soldalio.jdsmdj.tools.SpinnerItem;
import com.soldalio.jdsmdj.tools.Tools;
import com.soldalio.jdsmdj.tools.ValidatorUtils;
import com.soldalio.jdsmdj.tools.loading.MyProgressDialog;
import com.soldalio.jdsmdj.tools.location.baidu.BaiduLocation;
import com.soldalio.jdsmdj.tools.zxing.MipcaActivityCapture;
import com.soldalio.jdsmdj.updateApk.GetServerUrl;
import com.soldalio.jdsmdj_zz.R;
import com.idcard.Demo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.json.JSONObject;

public class JddjActivity extends Activity implements View.OnClickListener{
	
	/**
	 * Request codes matched in onActivityResult, where every branch also requires RESULT_OK, so
	 * cancelled screens are ignored.
	 */
	private final int ACTIVITY_REQUEST_CODE_PAIZHAO        = 100;
	private final int ACTIVITY_REQUEST_CODE_PAIZHAO_TURUI  = 101;
	private final int ACTIVITY_REQUEST_CODE_SCAN = 200;
    private final int ACTIVITY_REQUEST_CODE_READCARD = 300;
    private final int ACTIVITY_REQUEST_CODE_PAIZHAO_WP = 400;
    private final int ACTIVITY_REQUEST_CODE_PAIZHAO_WP_SELECT = 401;
    final int ACTIVITY_REQUEST_CODE_FACE_LIVE = 500;
    final int ACTIVITY_REQUEST_CODE_SFHY_PAIZHAO = 600;
    private ImageView jdsmdj_getsfzxx_imageview;
    private ImageView jdsmdj_dh_scan_imageview,jdsmdj_wpzp_imageview,jdsmdj_uploadAddress;
    private Button jdsmdj_upload_Btn,jdsmdj_wppz_Btn,jdsmdj_wppz_clear_Btn;
    private EditText jdsmdj_et_sfzh,jdsmdj_et_xm,jdsmdj_et_dh;
    private TextView jdsmdj_et_xm_view,jdsmdj_et_sfzh_view;
    private EditText jdsmdj_et_sjrxm,jdsmdj_et_sjhm,jdsmdj_et_wpmc,jdsmdj_et_sjrlxdh,jdsmdj_et_sl,jdsmdj_et_zz,jdsmdj_et_mz,jdsmdj_et_jwd_sheng,jdsmdj_et_jwd_shi,jdsmdj_et_jwd_xian;
    private GridView gv_jwd;
    private LinearLayout gv_jwd_lineer;
    /**
     * Compressed goods photo. It is set by the camera and gallery results and cleared by the clear
     * button and after a successful upload. uploadData requires it when LX is "1".
     */
    private Bitmap wpzpBitmap;
    
    private Context mContext;
    private Spinner jdsmdj_zjlx;
    private MyProgressDialog dialog;
    
    private LinearLayout lineWpzpBtn,lineWpzpImg;
    
    private long exitTime = System.currentTimeMillis();
    
    /**
     * Both onResume and onPause test this same flag, so receiver registration and unregistration
     * stay paired. It starts false.
     */
    private boolean isDj = false;
    private String selType = "";
    
    private String shengDm = "";
    private String shiDm = "";
    private String xianDm = "";
    
    private JSONObject xzqhJson;
    
    /**
     * Static, so every instance shares one engine object; it is handed to RectPhoto as a
     * Serializable extra and released in onDestroy.
     */
    public static Demo engineDemo = new Demo();
    /**
     * Return value of initengine, read by the ID icon handler; it stays 0 until onCreate runs
     * initTuruiOcr.
     */
    private int bootret = 0;
    
    /**
     * Used both as the broadcast action configured in onResume and as the action scanReceiver
     * filters on, so the two always match.
     */
    private static final String SCAN_ACTION = "com.android.server.scannerservice.broadcast.htja";
    
    private BroadcastReceiver scanReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			
			// The barcode is read from the scannerdata extra, the same key that onResume tells the
			// scanner service to use.
			if (intent.getAction().equals(SCAN_ACTION)){
				   String code = intent.getStringExtra("scannerdata");
				   jdsmdj_et_dh.setText(code);
			   }
			
		}
	};
    
    
    
	/**
	 * Runs on the main thread, so the upload worker sends results here instead of touching views.
	 * A what of 1 means success and also clears the name, ID number, waybill and photo; -1 only
	 * shows the message.
	 */
	private Handler hanler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			String result = msg.getData().getString("info");
		    // Avoids showing a dialog on an activity that is closing; the progress dialog is still
		    // dismissed below either way.
		    if(!isFinishing()){
		    	new AlertDialog.Builder(mContext).setTitle("提示").setMessage(result).setPositiveButton("确定", null).show();
		    }
		    if(msg.what == 1){
		    	jdsmdj_et_xm.setText("");
		    	jdsmdj_et_sfzh.setText("");
		    	jdsmdj_et_dh.setText("");
		    	wpzpBitmap = null;
				jdsmdj_wpzp_imageview.setImageBitmap(null);
		    }
		    
			// dialog stays null until the first upload starts.
			if(dialog!=null){
				dialog.dismiss();
			}
		}		
	};


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.htja_jdsmdj_jddj_sfzocr_activity);
		mContext = this;
		
		jdsmdj_upload_Btn = (Button) findViewById(R.id.jdsmdj_upload_Btn);
		jdsmdj_getsfzxx_imageview = (ImageView) findViewById(R.id.jdsmdj_getsfzxx_imageview);
		jdsmdj_dh_scan_imageview = (ImageView) findViewById(R.id.jdsmdj_dh_scan_imageview);
		jdsmdj_wpzp_imageview = (ImageView) findViewById(R.id.jdsmdj_wpzp_imageview);
		jdsmdj_wppz_Btn = (Button) findViewById(R.id.jdsmdj_wppz_Btn);
		jdsmdj_wppz_clear_Btn = (Button) findViewById(R.id.jdsmdj_wppz_clear_Btn);
		jdsmdj_upload_Btn.setOnClickListener(this);
		jdsmdj_getsfzxx_imageview.setOnClickListener(this);
		jdsmdj_dh_scan_imageview.setOnClickListener(this);
		jdsmdj_wppz_Btn.setOnClickListener(this);
		jdsmdj_wppz_clear_Btn.setOnClickListener(this);
		
		jdsmdj_et_sfzh = (EditText) findViewById(R.id.jdsmdj_et_sfzh);
		jdsmdj_et_xm = (EditText) findViewById(R.id.jdsmdj_et_xm);
		jdsmdj_et_dh = (EditText) findViewById(R.id.jdsmdj_et_dh);
		jdsmdj_uploadAddress = (ImageView) findViewById(R.id.jdsmdj_uploadAddress);
		jdsmdj_uploadAddress.setOnClickListener(this);
		
		// In scanner mode the hardware broadcast fills the waybill, so the camera scan icon is
		// hidden.
		if(isDj){
			jdsmdj_dh_scan_imageview.setVisibility(View.GONE);
		}
		
		// Must run before any tap on the ID icon, because onClick branches on bootret.
		initZjlxSpinner();
		initTuruiOcr();
		lineWpzpBtn = (LinearLayout)findViewById(R.id.lineWpzpBtn);
		lineWpzpImg = (LinearLayout)findViewById(R.id.lineWpzpImg);
		
		//LX为1时才显示物品照片
		String lx = SharedPrefsUtil.getValue(mContext,"LX","");
		// Any LX other than "1", including the empty default, hides the photo controls. uploadData
		// uses the same test to decide whether a photo is required.
		if(!"1".equals(lx)){
			lineWpzpBtn.setVisibility(View.GONE);
			lineWpzpImg.setVisibility(View.GONE);
			
		}
	}


	/**
	 * Offers four ID types as code/label pairs; the selected code is later sent as jjrzjlx. Code
	 * 10 shows the ID capture icon and the other codes hide it.
	 */
	public void initZjlxSpinner(){
		jdsmdj_zjlx = (Spinner)findViewById(R.id.jdsmdj_zjlx);
		List<SpinnerItem> dataList=new ArrayList<SpinnerItem>();
		
	     dataList.add(new SpinnerItem("10", "居民身份证"));
	     dataList.add(new SpinnerItem("11", "护照"));
	     dataList.add(new SpinnerItem("12", "军人身份证件"));
	     dataList.add(new SpinnerItem("13", "港澳台通行证"));
	     
	     // The simple spinner layouts display each SpinnerItem through its toString.
	     ArrayAdapter<SpinnerItem> sp_arr_adapter=new ArrayAdapter<SpinnerItem>(this, android.R.layout.simple_spinner_item , dataList);
	     sp_arr_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	     jdsmdj_zjlx.setAdapter(sp_arr_adapter);
	     jdsmdj_zjlx.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			public void onItemSelected(AdapterView<?> parent, View view, int pos,
					long id) {
				SpinnerItem spItem = (SpinnerItem)jdsmdj_zjlx.getItemAtPosition(pos);
				
				if(spItem.code == "10"){
					jdsmdj_getsfzxx_imageview.setVisibility(View.VISIBLE);
				} else {
					jdsmdj_getsfzxx_imageview.setVisibility(View.GONE);
				}
				
			}

			public void onNothingSelected(AdapterView<?> arg0) {

			}
		});
	}
	//初始化引擎
	public void initTuruiOcr() {
		bootret = engineDemo.initengine(mContext);
	}


	@Override
	protected void onResume() {
		super.onResume();
		 // Configures the scanner service to deliver barcodes as a SCAN_ACTION broadcast carrying
		 // the scannerdata extra, with no key event after each scan. It then registers the
		 // receiver at maximum priority, and onPause unregisters it, so scans reach this screen
		 // only while it is in front.
		 if (isDj){
			    // 设置PDA，处于扫描模式。
			    Intent intent = new Intent("com.android.scanner.service_settings");
			    intent.putExtra("barcode_send_mode", "BROADCAST");
			    intent.putExtra("endchar", "NONE"); // 扫描后不自动触发某个按键事件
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
		if (isDj){
			unregisterReceiver(scanReceiver);
	    }
	}
	
	@Override
	protected void onDestroy() {
		// A return of 1 means the engine was released; any other value only shows a toast. Because
		// the engine is static, this releases the shared instance.
		if (engineDemo.uinitengine() == 1) {
        } else {
            Toast.makeText(this,"引擎释放失败",Toast.LENGTH_SHORT).show();
        }
		super.onDestroy();
	}


	/*
	 * 点击事件
	 */
	public void onClick(View view) {

		switch(view.getId()){
			case R.id.jdsmdj_uploadAddress://系统地址设置
				Intent configintent = new Intent(mContext,SysAddressConfigActivity.class);
				startActivity(configintent);
				break;
			case R.id.jdsmdj_getsfzxx_imageview://证件图标
				// A bootret of 1 opens the capture screen. 100 and any other value each show their
				// own toast and launch nothing.
				if (bootret == 100){
					Toast.makeText(getApplicationContext(), "引擎过期！", Toast.LENGTH_SHORT).show();
				}
				else if(bootret == 1)
				{
					// The extras turn off the head image and pass the engine itself. RectPhoto
					// returns a CardInfo under cardinfo, which the PAIZHAO_TURUI branch reads.
					Intent orc_intent = new Intent(mContext,RectPhoto.class);
					Bundle data = new Bundle();
					data.putBoolean("useHeadImg",false);
					data.putSerializable("engine",engineDemo);
					orc_intent.putExtra("data", data);
					startActivityForResult(orc_intent,ACTIVITY_REQUEST_CODE_PAIZHAO_TURUI);
				} else {
					Toast.makeText(getApplicationContext(), "引擎初始化失败！", Toast.LENGTH_SHORT).show();
				} 

				break;
			case R.id.jdsmdj_dh_scan_imageview://扫单号
				Intent intent = new Intent();
				intent.setClass(mContext, MipcaActivityCapture.class);
				// CLEAR_TOP makes the launch reuse an existing scanner activity in the task rather
				// than stacking a new one.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
				startActivityForResult(intent, ACTIVITY_REQUEST_CODE_SCAN);
				break;

			case R.id.jdsmdj_wppz_Btn://物品拍照

				// Index 0 of these items takes a new photo; any other index opens the gallery.
				final String[] typeItems = {"拍照","从相册选择"}; 
				new AlertDialog.Builder(mContext)
            	.setTitle("") 
            	.setItems(typeItems, new DialogInterface.OnClickListener() {
            		public void onClick(DialogInterface dialog, int which) {  
            	
            			if(which == 0){
    						String state = Environment.getExternalStorageState();  
    	            		// The camera target lives on external storage, so capture is offered
    	            		// only when it is mounted.
    	            		if(state.equals(Environment.MEDIA_MOUNTED)){
    	            			try
    	            			{
    	            				// The camera writes to <external
    	            				// storage>/<package>/image/wpzp.jpg, and each capture
    	            				// overwrites the last one. The PAIZHAO_WP result branch
    	            				// rebuilds this same path, so both places must change
    	            				// together.
    	            				String sdpath = Environment.getExternalStorageDirectory().getAbsolutePath()+ File.separator + mContext.getPackageName() + File.separator + "image" + File.separator;
    	            				File path = new File(sdpath);
    	            				if(path.exists()==false){
    	            	                path.mkdirs();
    	            	            }
    	            				Intent wppz_intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE );
    	            		        File f = new File(path, "wpzp.jpg");
    	            		        Uri u = Uri.fromFile(f);
    	            		        wppz_intent.putExtra("orientation", 0);
    	            		        wppz_intent.putExtra(MediaStore.EXTRA_OUTPUT, u);
    	            		        startActivityForResult(wppz_intent, ACTIVITY_REQUEST_CODE_PAIZHAO_WP);
    	            		         
    	            			}
    	            			catch (android.content.ActivityNotFoundException e)
    	            			{
    	            				Toast.makeText(mContext, "没有找到储存目录", Toast.LENGTH_LONG).show();
    	            			}
    	            		}else{
    	            			Toast.makeText(mContext, "没有储存卡", Toast.LENGTH_LONG).show();
    	            		}
    					}else{ //从相册选择
	            			// OPENABLE limits the choice to content that can be opened as a
	            			// stream, which Tools.decodeBitmap later reads through the content
	            			// resolver.
	            			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);  
	            	        intent.addCategory(Intent.CATEGORY_OPENABLE);  
	            	        intent.setType("image/*");  
	            	        startActivityForResult(Intent.createChooser(intent, "选择图片"),ACTIVITY_REQUEST_CODE_PAIZHAO_WP_SELECT);
    					}
    	
            		}
            	})
            	.setNegativeButton("取消", new DialogInterface.OnClickListener() {

            		public void onClick(DialogInterface dialog, int which) {
            			dialog.dismiss();
            		}
            	}).show();
				break;
			case R.id.jdsmdj_wppz_clear_Btn://清除物品拍照
				// Clears both the preview and the field, so uploadData sees no photo.
				jdsmdj_wpzp_imageview.setImageBitmap(null);
				wpzpBitmap = null;
				break;
			case R.id.jdsmdj_upload_Btn://上传数据
				uploadData();
				break;
			
			default:
				break;
		
		}

	}
	
	/*
	 * 拍照页面等回调
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode==RESULT_OK && requestCode==ACTIVITY_REQUEST_CODE_PAIZHAO){
			String jsonStr = data.getStringExtra("result");
			try
			{
				JSONObject json = new JSONObject(jsonStr);
				// The result extra is JSON. A non-empty sfzh fills the form, while a non-empty
				// qfjg alone prompts the user to aim at the front side. A missing key or bad JSON
				// throws, and the exception is only printed.
				if(!"".equals(json.getString("sfzh"))){//在照片上返回了身份证号码
					jdsmdj_et_xm.setText(json.getString("xm"));
					jdsmdj_et_sfzh.setText(json.getString("sfzh"));
					// The visible labels get masked values from Tools.hideXm and hideSfzh, while
					// the edit fields keep the full values that uploadData sends.
					jdsmdj_et_xm_view.setText(Tools.hideXm(json.getString("xm")));
					jdsmdj_et_sfzh_view.setText(Tools.hideSfzh(json.getString("sfzh")));
					jdsmdj_et_mz.setText(json.getString("mz"));//补充民族
					jdsmdj_et_zz.setText(json.getString("zz"));//补充证件地址
				}
				else if(!"".equals(json.getString("qfjg"))){//照片识别不出号码但返回了签发机构
					new AlertDialog.Builder(mContext) 
			    	.setTitle("提示") 
			    	.setMessage("请对准身份证正面识别")
			    	.setPositiveButton("确定", null).show();
				}
				else
				{
					new AlertDialog.Builder(mContext) 
			    	.setTitle("提示") 
			    	.setMessage("识别错误")
			    	.setPositiveButton("确定", null).show();
				}
				
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		/*turui添加回调*/
		else if(resultCode == RESULT_OK && requestCode == ACTIVITY_REQUEST_CODE_PAIZHAO_TURUI)
		{
			try {
			    CardInfo cardInfo = (CardInfo)data.getSerializableExtra("cardinfo");
			    // A missing cardinfo extra returns early with a toast, leaving the form unchanged.
			    if (cardInfo == null) {
			    	Toast.makeText(mContext, "未识别到结果，请重新识别", Toast.LENGTH_SHORT).show();
			    	return;
			    }
			    jdsmdj_et_xm.setText(cardInfo.getName());
				jdsmdj_et_sfzh.setText(cardInfo.getCardNum());
				jdsmdj_et_xm_view.setText(Tools.hideXm(cardInfo.getName()));
				jdsmdj_et_sfzh_view.setText(Tools.hideSfzh(cardInfo.getCardNum()));
				jdsmdj_et_mz.setText(cardInfo.getFolk());//补充民族
				jdsmdj_et_zz.setText(cardInfo.getAddress());//补充证件地址
			  }
			  catch(Exception e){
				  e.printStackTrace();
			  	} 
		}
		/*跳转扫描页面的回调*/
		else if(resultCode ==      RESULT_OK && requestCode == ACTIVITY_REQUEST_CODE_SCAN){
			// The scanner result arrives in the extras bundle under result; a null intent leaves
			// the waybill unchanged.
			if (data != null) {
                Bundle bundle = data.getExtras();
                jdsmdj_et_dh.setText(bundle.getString("result"));
            }
		}
		/*读取身份证的回调*/
		else if(resultCode == RESULT_OK && requestCode == ACTIVITY_REQUEST_CODE_READCARD){
			try
			{
				// Here a missing key or parse error is shown to the user in a dialog instead of
				// only being printed.
				String jsonStr = data.getStringExtra("result");
				JSONObject json = new JSONObject(jsonStr);
				jdsmdj_et_xm.setText(json.getString("xm"));
				jdsmdj_et_sfzh.setText(json.getString("sfzh"));
				jdsmdj_et_xm_view.setText(Tools.hideXm(json.getString("xm")));
				jdsmdj_et_sfzh_view.setText(Tools.hideSfzh(json.getString("sfzh")));
				jdsmdj_et_mz.setText(json.getString("mz"));//补充民族
				jdsmdj_et_zz.setText(json.getString("zz"));//补充证件地址
			}
			catch(Exception e)
			{
				new AlertDialog.Builder(mContext) 
    	    	.setTitle("错误提示") 
    	    	.setMessage(e.getMessage())
    	    	.setPositiveButton("确定", null).show();
			}
			
		}
		else if(resultCode == RESULT_OK && requestCode == ACTIVITY_REQUEST_CODE_PAIZHAO_WP){ //物品拍照
			// Rebuilds the path that the capture intent was given and reads the full-size file
			// back before compressing it.
			String path = Environment.getExternalStorageDirectory().getAbsolutePath()+ File.separator + mContext.getPackageName() + File.separator + "image" + File.separator + "wpzp.jpg";
			Bitmap bitmap = BitmapFactory.decodeFile(path);
			bitmap = compress(bitmap);
			jdsmdj_wpzp_imageview.setImageBitmap(bitmap);
			wpzpBitmap = bitmap;
		}else if(resultCode == RESULT_OK && requestCode == ACTIVITY_REQUEST_CODE_PAIZHAO_WP_SELECT){
			Uri uri = data.getData();  
			ContentResolver contentResolver =getContentResolver();  
			Bitmap bitmap;  
            try {  
                // If the content cannot be opened, the method returns after the dialog, so
                // compress never runs without a bitmap.
                bitmap  = Tools.decodeBitmap(contentResolver, uri);  
            } catch (FileNotFoundException e) {  
                e.printStackTrace();  
                new AlertDialog.Builder(mContext) 
	        	.setTitle("错误提示") 
	        	.setMessage(e.getMessage())
	        	.setPositiveButton("确定", null).show();
	        	return;
            } 
			bitmap = compress(bitmap);
			jdsmdj_wpzp_imageview.setImageBitmap(bitmap);
			wpzpBitmap = bitmap;
		}
		
	}
	
	/*
	 * 读取文件的全部字节
	 */
	public byte[] readSDFile(String fileName) throws IOException {   
		  // The buffer size comes from available(), and the file is filled with a single read
		  // call.
		  File file = new File(fileName);   
		  FileInputStream fis = new FileInputStream(file);   
		  int length = fis.available();   
		     
		  byte [] buffer = new byte[length];   
		  fis.read(buffer);     
		 
		  fis.close();      
		  return buffer;   
	} 
	
	
	/**
	 * Scales the bitmap to a width of 1024 pixels, scaling the height by the same factor. It then
	 * JPEG-encodes the result, lowering quality until the output is at most 102400 bytes or the
	 * step runs out, and decodes the last bytes back into a Bitmap. For example, 4096x3072 becomes
	 * 1024x768 at a factor of 0.25, and a 512-wide image is scaled up by 2.
	 */
	public Bitmap compress(Bitmap bitmap){
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int bmpWidth = bitmap.getWidth();

		int bmpHeight = bitmap.getHeight();
		// 缩放比
		float scalePercent = 1024/ (float)bmpWidth;
		// 缩放图片动作
		Matrix matrix = new Matrix();
		matrix.postScale(scalePercent, scalePercent);
		Bitmap compressBitmap = Bitmap.createBitmap(bitmap, 0, 0, bmpWidth,bmpHeight, matrix, false);

		// If the first encode at quality 100 is already 102400 bytes or less, the loop is skipped.
		int quality = 100;
		int gradient = 10;
		compressBitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
		//100k
		while(baos.toByteArray().length > 102400 && quality >= 0 ){
			baos.reset();
			compressBitmap.compress(Bitmap.CompressFormat.JPEG,quality,baos);
			quality -= gradient;
			if(quality <= 0){
				quality += gradient;
				gradient --;
				quality -= gradient;

			}
			if(gradient <= 0){
				break;
			}

		}

		return Tools.Bytes2Bimap(baos.toByteArray());
	}
	
	
	/*
	 * 上传数据
	 */
	public void uploadData(){
		final Map paramMap = new HashMap();
		
		SpinnerItem spItem = (SpinnerItem)jdsmdj_zjlx.getSelectedItem();
		if(Tools.isEmpty(spItem)){
			Toast.makeText(mContext, "请选择证件类型", Toast.LENGTH_SHORT).show();
			return;
		}
		if("".equals(jdsmdj_et_sfzh.getText().toString())){
			Toast.makeText(mContext, "寄件人证件号码不能为空", Toast.LENGTH_SHORT).show();
			return;
		}
		
		// For type 10, characters 7 to 14 of the number are read as a yyyyMMdd birth date. For
		// example, 19900307 passes, because it must fall strictly after 1900-01-01 and strictly
		// before the current time.
		if(spItem.code == "10"){//身份证
			if(!ValidatorUtils.isIdCardNo(jdsmdj_et_sfzh.getText().toString())){
				Toast.makeText(mContext, "寄件人身份证号输入不正确！", Toast.LENGTH_SHORT).show();
				return;
			}
			
			try {
				String birthday = jdsmdj_et_sfzh.getText().toString().substring(6, 14);
				SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
				Date birthDate = sdf.parse(birthday);
				Date xtDate = new Date();
				
				String kssj = "19000101";
				Date ksDate = sdf.parse(kssj);
				
				if(!birthDate.before(xtDate)){//生日必须小于系统日期
					Toast.makeText(mContext, "寄件人身份证号输入不正确！", Toast.LENGTH_SHORT).show();
					return;
				}
				
				if(!birthDate.after(ksDate)){
					Toast.makeText(mContext, "寄件人身份证号输入不正确！", Toast.LENGTH_SHORT).show();
					return;
				}
				
			} catch (ParseException e) {
				// A date that does not parse is only printed, and validation goes on to the
				// waybill checks.
				e.printStackTrace();
			}
			
			
		}
		else {//其他证件
			// Other ID types accept repeated groups of word characters, characters in U+4E00 to
			// U+9FFF, underscores, hyphens and parentheses. An empty number was already rejected
			// above.
			Pattern pattern = Pattern.compile("^(\\w*[\\u4E00-\\u9FFF]*[\\_\\-\\(\\)]*\\w*)*$");
			Matcher match = pattern.matcher(jdsmdj_et_sfzh.getText().toString());
			
			if(!match.matches()){
				Toast.makeText(mContext, "证件号码不合规则", Toast.LENGTH_SHORT).show();
				return;
			}
		}
		
		if("".equals(jdsmdj_et_dh.getText().toString())){
			Toast.makeText(mContext, "货运单号不能为空", Toast.LENGTH_SHORT).show();
			return;
		}
		if(!ValidatorUtils.isNumberAndChar(jdsmdj_et_dh.getText().toString())){
			Toast.makeText(mContext, "货运单号填写不正确，只能为数字或字母组合!", Toast.LENGTH_SHORT).show();
			return;
		}
		
		String lx = SharedPrefsUtil.getValue(mContext, "LX", "");
		if("1".equals(lx) && wpzpBitmap == null){
			Toast.makeText(mContext, "请拍摄物品照片", Toast.LENGTH_SHORT).show();
			return;
		}
		
		String qybm = SharedPrefsUtil.getValue(mContext, "QYBM", "");
		String ljrgmsfhm = SharedPrefsUtil.getValue(mContext, "GMSFHM", "");
		String ljrxm = SharedPrefsUtil.getValue(mContext, "CYRYXM", "");
		
		// All three login values must be non-empty; otherwise nothing is sent.
		if(!"".equals(qybm) && !"".equals(ljrgmsfhm) && !"".equals(ljrxm) ){
			PackageManager packageManager = mContext.getPackageManager(); 
			// Stays 0 if the package lookup throws.
			int app_version = 0;
	        try {
				PackageInfo packageInfo = packageManager.getPackageInfo(mContext.getPackageName(), 0);
				app_version = packageInfo.versionCode;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
	        paramMap.put("appversion",app_version);
	        
	        paramMap.put("functioncode", "1001");
	    	paramMap.put("hydh",jdsmdj_et_dh.getText().toString());
	    	paramMap.put("qybm",qybm);
	    	paramMap.put("ljrgmsfhm",ljrgmsfhm);
	    	paramMap.put("ljrxm",ljrxm);
	    	paramMap.put("jjrxm", jdsmdj_et_xm.getText().toString());
	    	paramMap.put("jjrzjlx", spItem.code);
	    	paramMap.put("jjrzjhm", jdsmdj_et_sfzh.getText().toString());
	    	// The registration time is the device clock at the moment of upload.
	    	paramMap.put("ljrq", Tools.getDateFormat(new Date(),"yyyy-MM-dd HH:mm:ss"));
	    	paramMap.put("sjlx", SharedPrefsUtil.getValue(mContext, "LX", ""));
	    	
	    	if(wpzpBitmap != null){
	        	// The photo is re-encoded through Tools.Bimap2Bytes and sent as Base64 text; the
	        	// DEFAULT flag inserts line breaks into the output.
	        	byte[] wpzp =  Tools.Bimap2Bytes(wpzpBitmap);
	        	paramMap.put("jdwpzp", Base64.encodeToString(wpzp, Base64.DEFAULT));
	        }
	    	
	    	// These static location values are read as they stand at this moment; nothing here
	    	// waits for a fresh fix.
	    	String latitude = BaiduLocation.latitude;
	        String longitude  = BaiduLocation.longitude;
	        String locAddr  = BaiduLocation.locationAddr;
	        
	    	paramMap.put("ljdz_x", latitude);
	    	paramMap.put("ljdz_y", longitude);
	    	paramMap.put("ljdz", locAddr);
	    	
	    	// Built on the UI thread and kept final, so the worker only captures finished strings.
	    	final String paramStr = HttpUtils.genParamter(paramMap);
	    	

	        //等待效果
	    	dialog = new MyProgressDialog(mContext,"上传中...",R.anim.loading);
	    	dialog.show();
	    	//请求服务器上传上去并返回结果
	    	//webService请求
	    	new Thread(new Runnable() {
				public void run() {
					
					try
					{
						// A failed reachability check reports -1 without posting anything.
						if(!Tools.checkConnection(GetServerUrl.getSystemUrl(mContext))){
		    				Message msg = new Message();
					        msg.what = -1;
					        Bundle data = new Bundle();
					        data.putString("info", "无法连接网络，请检查网络连接是否正常！");  
					        msg.setData(data);
					        hanler.sendMessage(msg);
		    			}else{
							
							// Posts the parameters to the expService endpoint, takes the first
							// return element anywhere in the XML reply and parses its text as
							// JSON. A negative state reports the server's result text as an error,
							// and any other state counts as success.
							String url = GetServerUrl.getSystemUrl(mContext) + "/ws/expService?wsdl" ;
							String xmlDoc = HttpUtils.post(url,paramStr).trim();
					        Element rootElm = DocumentHelper.parseText(xmlDoc).getRootElement();
					        Element ele = (Element) rootElm.selectSingleNode("//return");
					        JSONObject rtnJson = new JSONObject(ele.getText());
					        int rtnCode = rtnJson.getInt("state");
					        if(rtnCode < 0){
					        	Message msg = new Message();
						        msg.what = -1;
						        Bundle data = new Bundle();
						        data.putString("info", "出错：" + rtnJson.getString("result"));  
						        msg.setData(data);
						        hanler.sendMessage(msg); 
					        }else{
					        	Message msg = new Message();
						        msg.what = 1;
						        Bundle data = new Bundle();
						        data.putString("info", "上传成功");  
						        msg.setData(data);
						        hanler.sendMessage(msg);
					        }
			    				
		    			}
	                    
					}
					catch(Exception e){
						// Any failure, including an unreadable reply or a missing return element,
						// is reported with the exception's message and what -1, so the form is
						// kept.
						Message msg = new Message();
				        msg.what = -1;
				        Bundle data = new Bundle();
				        data.putString("info", e.getMessage());  
				        msg.setData(data);
				        hanler.sendMessage(msg);
					}
						
				}
			}).start();
	        
		}else{
			// Reached when any stored login value is empty.
			Toast.makeText(mContext, "请先登录系统", Toast.LENGTH_SHORT).show();
			return;
		}
	}
	
	
}
