/*
 * Collects a waybill number for the sender phone number passed in by the previous screen,
 * optionally with a photo of the item, and posts them to a web service. onCreate binds the views
 * and hides the photo area unless the stored LX value is "1". The number can be typed, returned by
 * the capture screen through onActivityResult, or, when isDj is set, delivered by a scanner
 * broadcast. Photos from the camera or gallery pass through compress into wpzpBitmap, and
 * uploadData validates the form and posts it on a worker thread whose outcome goes to hanler on
 * the main thread.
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
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.soldalio.jdsmdj.config.SysAddressConfigActivity;
import com.soldalio.jdsmdj.tools.HttpUtils;
import com.soldalio.jdsmdj.tools.SharedPrefsUtil;
import com.soldalio.jdsmdj.tools.Tools;
import com.soldalio.jdsmdj.tools.ValidatorUtils;
import com.soldalio.jdsmdj.tools.loading.MyProgressDialog;
import com.soldalio.jdsmdj.tools.location.baidu.BaiduLocation;
import com.soldalio.jdsmdj.tools.zxing.MipcaActivityCapture;
import com.soldalio.jdsmdj.updateApk.GetServerUrl;
import com.soldalio.jdsmdj_zz.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.dom4j.DocumentHelper;
import org.json.JSONObject;

public class JddjPhoneSetp2Activity extends Activity implements View.OnClickListener {

	private Context mContext;

	private Button jdsmdj_upload_Btn;

	private ImageView jdsmdj_dh_scan_imageview;

	private EditText jdsmdj_et_dh;

	private Button jdsmdj_wppz_Btn;

	private Button jdsmdj_wppz_clear_Btn;

	private ImageView jdsmdj_wpzp_imageview;

	/**
	 * Compressed item photo waiting to be uploaded; null means no photo. It is set by
	 * onActivityResult, cleared by the clear button and after a successful upload, and must be
	 * non-null before uploading when LX is "1".
	 */
	private Bitmap wpzpBitmap;

	private final int ACTIVITY_REQUEST_CODE_PAIZHAO = 100;

	private final int ACTIVITY_REQUEST_CODE_PAIZHAO_TURUI = 101;

	private final int ACTIVITY_REQUEST_CODE_SCAN = 200;

	private final int ACTIVITY_REQUEST_CODE_READCARD = 300;

	private final int ACTIVITY_REQUEST_CODE_PAIZHAO_WP = 400;

	private final int ACTIVITY_REQUEST_CODE_PAIZHAO_WP_SELECT = 401;

	final int ACTIVITY_REQUEST_CODE_FACE_LIVE = 500;

	final int ACTIVITY_REQUEST_CODE_SFHY_PAIZHAO = 600;

	private ImageView jdsmdj_uploadAddress;

	private TextView jdsmdj_et_sjhm_view;


	/**
	 * Nothing in this class assigns it, so it keeps its initial value; when true it hides the scan
	 * icon and switches to the broadcast scanner in onResume and onPause.
	 */
	private boolean isDj = false;

	private LinearLayout lineWpzpBtn;
	private LinearLayout lineWpzpImg;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.htja_jdsmdj_jddj_sjhm_setp2_activity);
		mContext = this;
		jdsmdj_upload_Btn = (Button) findViewById(R.id.jdsmdj_upload_Btn);
		jdsmdj_dh_scan_imageview = (ImageView) findViewById(R.id.jdsmdj_dh_scan_imageview);
		jdsmdj_wpzp_imageview = (ImageView) findViewById(R.id.jdsmdj_wpzp_imageview);
		jdsmdj_wppz_Btn = (Button) findViewById(R.id.jdsmdj_wppz_Btn);
		jdsmdj_wppz_clear_Btn = (Button) findViewById(R.id.jdsmdj_wppz_clear_Btn);
		jdsmdj_upload_Btn.setOnClickListener(this);
		jdsmdj_dh_scan_imageview.setOnClickListener(this);
		jdsmdj_wppz_Btn.setOnClickListener(this);
		jdsmdj_wppz_clear_Btn.setOnClickListener(this);
		jdsmdj_et_dh = (EditText) findViewById(R.id.jdsmdj_et_dh);
		jdsmdj_et_sjhm_view = (TextView)findViewById(R.id.jdsmdj_et_sjhm_view);
		// The sender phone number comes only from the launching intent and is shown read-only;
		// uploadData rejects an empty value.
		String sjhm = this.getIntent().getStringExtra("sjhm");
		jdsmdj_et_sjhm_view.setText(sjhm);
		jdsmdj_uploadAddress = (ImageView) findViewById(R.id.jdsmdj_uploadAddress);
		jdsmdj_uploadAddress.setOnClickListener(this);
		if (isDj) {
			jdsmdj_dh_scan_imageview.setVisibility(View.GONE);
		}

		//物品照片的按钮和拍照区域
		lineWpzpBtn = (LinearLayout)findViewById(R.id.lineWpzpBtn);
		lineWpzpImg = (LinearLayout)findViewById(R.id.lineWpzpImg);

		//获取类型
		String lx = SharedPrefsUtil.getValue(mContext, "LX", "");
		//类型不为1时不显示拍照
		if(!"1".equals(lx)){
			lineWpzpBtn.setVisibility(View.GONE);
			lineWpzpImg.setVisibility(View.GONE);
		}
	}

	private static final String SCAN_ACTION = "com.android.server.scannerservice.broadcast.htja";

	/**
	 * Receives codes pushed by the scanner service once onResume has configured it; the extra key
	 * "scannerdata" must match the key_barcode_broadcast value sent there.
	 */
	private BroadcastReceiver scanReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(SCAN_ACTION)) {
				String code = intent.getStringExtra("scannerdata");
				jdsmdj_et_dh.setText(code);
			}

		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		if (isDj) {
			// Tells the scanner service to deliver each code as a broadcast with SCAN_ACTION and
			// no end character, then registers the receiver that listens for it.
			Intent intent = new Intent("com.android.scanner.service_settings");
			intent.putExtra("barcode_send_mode", "BROADCAST");// 广播
			intent.putExtra("endchar", "NONE");// 不输出结束符
			intent.putExtra("action_barcode_broadcast", SCAN_ACTION);// 设置 广播Action
			intent.putExtra("key_barcode_broadcast", "scannerdata");// 设置 广播 的 KEYNAME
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
		if (isDj) {
			// Unregistering here balances the registration in onResume, so each resume and pause
			// pair adds and removes exactly one registration.
			unregisterReceiver(scanReceiver);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.jdsmdj_uploadAddress:
			// 打开系统地址配置
			Intent configintent = new Intent(mContext,
					SysAddressConfigActivity.class);
			startActivity(configintent);
			break;
		case R.id.jdsmdj_dh_scan_imageview:
			Intent intent = new Intent();
			intent.setClass(mContext, MipcaActivityCapture.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivityForResult(intent, ACTIVITY_REQUEST_CODE_SCAN);
			break;
		case R.id.jdsmdj_wppz_Btn:
			// 物品拍照
			String[] typeItems = {"拍照","从相册选择"};
			// Item 0 takes a new photo with the camera; any other item opens a content picker for
			// an existing image. Each result comes back to onActivityResult under its own request
			// code.
			new AlertDialog.Builder(mContext)
			.setTitle("")
			.setItems(typeItems, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (which == 0) {
						if (Environment.getExternalStorageState().equals(
								Environment.MEDIA_MOUNTED)) {
							try {
								// The camera writes to a fixed file, wpzp.jpg, under the app's
								// folder on external storage, so each new photo overwrites the
								// previous one; onActivityResult rebuilds the same path to read it
								// back.
								String path = Environment
										.getExternalStorageDirectory()
										.getAbsolutePath()
										+ File.separator
										+ mContext.getPackageName()
										+ File.separator + "image"
										+ File.separator;
								File dir = new File(path);
								if (!dir.exists()) {
									dir.mkdirs();
								}

								Intent wppz_intent = new Intent(
										MediaStore.ACTION_IMAGE_CAPTURE);
								File f = new File(dir, "wpzp.jpg");
								Uri u = Uri.fromFile(f);
								wppz_intent
										.putExtra(
												"orientation",
												0/* screenOrientation */);
								// EXTRA_OUTPUT makes the camera save the full image to the file
								// instead of returning a thumbnail in the result intent.
								wppz_intent.putExtra(MediaStore.EXTRA_OUTPUT, u);
								startActivityForResult(wppz_intent,
										ACTIVITY_REQUEST_CODE_PAIZHAO_WP);
							} catch (ActivityNotFoundException e) {
								Toast.makeText(mContext, "没有找到储存目录",
										Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(mContext, "没有储存卡", Toast.LENGTH_LONG)
									.show();
						}
					} else {
						Intent intent = new Intent(Intent.ACTION_GET_CONTENT); 
					    intent.addCategory(Intent.CATEGORY_OPENABLE); 
					    intent.setType("image/*"); 
				        startActivityForResult(Intent.createChooser(intent, "选择图片"),
						        ACTIVITY_REQUEST_CODE_PAIZHAO_WP_SELECT);
					}
				}
			})
			.setNegativeButton("取消", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			}).show();
			break;
		case R.id.jdsmdj_wppz_clear_Btn:
			// Clearing both the view and the field keeps them in step; uploadData checks only the
			// field.
			jdsmdj_wpzp_imageview.setImageBitmap(null);
			wpzpBitmap = null;
			break;
		case R.id.jdsmdj_upload_Btn:
	        // 上传信息
			uploadData();
			break;
		}
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 扫描二维码/条码返回
		if (resultCode == RESULT_OK
				&& requestCode == ACTIVITY_REQUEST_CODE_SCAN) {

			if (data != null) {
				Bundle bundle = data.getExtras();
				jdsmdj_et_dh.setText(bundle.getString("result"));
			}
		} else if (resultCode == RESULT_OK
				&& requestCode == ACTIVITY_REQUEST_CODE_PAIZHAO_WP) {
			// This path must match the one built in onClick for ACTIVITY_REQUEST_CODE_PAIZHAO_WP,
			// or the photo just taken is not found.
			String path = Environment.getExternalStorageDirectory()
					.getAbsolutePath()
					+ File.separator
					+ mContext.getPackageName()
					+ File.separator
					+ "image" + File.separator + "wpzp.jpg";
			Bitmap bitmap = BitmapFactory.decodeFile(path);
			bitmap = compress(bitmap);
			jdsmdj_wpzp_imageview.setImageBitmap(bitmap);
			wpzpBitmap = bitmap;

		}else if(resultCode == RESULT_OK
				&& requestCode == ACTIVITY_REQUEST_CODE_PAIZHAO_WP_SELECT){
			Uri uri = data.getData();
			ContentResolver cr = this.getContentResolver();
			Bitmap bitmap = null;
			try {
				// A FileNotFoundException shows its message in a dialog and returns, leaving any
				// earlier photo in place.
				bitmap = Tools.decodeBitmap(cr, uri);
			} catch (FileNotFoundException e) { 
				e.printStackTrace();
				new AlertDialog.Builder(mContext).setTitle("错误提示").setMessage(e.getMessage())
				.setPositiveButton("确定", null).show();
				return;
			}
			bitmap = compress(bitmap);
			jdsmdj_wpzp_imageview.setImageBitmap(bitmap);
			wpzpBitmap = bitmap;
		}
	}

	/**
	 * 图片压缩
	 */
	public Bitmap compress(Bitmap bmp) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		// 获得图片的宽，高
		int bmpWidth = bmp.getWidth();
		int bmpHeight = bmp.getHeight();
		// 设置想要的大小
		int newWidth = 1024;
		// 计算缩放比例
		float scaleWidth = ((float) newWidth) / bmpWidth;
		// 取得想要缩放的matrix参数
		Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth, scaleWidth);
		// 得到新的图片
		Bitmap newbm = Bitmap.createBitmap(bmp, 0, 0, bmpWidth, bmpHeight,
				matrix, false);
		int i = 100;
		int k = 10;
		newbm.compress(CompressFormat.JPEG, i, baos);
		// Quality steps down 100, 90, down to 10; when subtracting would reach zero, k shrinks to
		// 9 and quality becomes 1. After the pass at quality 1, i becomes -7 and the loop ends, so
		// the last bytes are kept even if they still exceed 100 KB.
		while (baos.toByteArray().length > 100 * 1024 && i >= 0) {
			baos.reset();// 重置baos即清空baos
			newbm.compress(CompressFormat.JPEG, i, baos);// 以质量i压缩，把压缩后的数据存放到baos中
			i -= k;
			if (i <= 0) {
				i += k;
				k--;
				i -= k;
			}
			if (k <= 0) {
				break;
			}
		}
		return Tools.Bytes2Bimap(baos.toByteArray());
	}

	// 等待加载进度条
	private MyProgressDialog dialog;

	/**
	 * Checks, in order: sender number present, waybill number present and only digits or letters,
	 * photo present when LX is "1", and login values QYBM, GMSFHM and CYRYXM stored. The first
	 * failure shows a toast and returns before any network work. Otherwise it builds the
	 * parameters, shows the progress dialog and starts the worker thread.
	 */
	public void uploadData() {
    	// 组织参数 然后走网络请求上传
        Map<String, Object> paramMap = new HashMap<String, Object>();
        // 验证寄件人手机号码
		if ("".equals(jdsmdj_et_sjhm_view.getText().toString())) {
			Toast.makeText(mContext, "寄件人手机号码不能为空", Toast.LENGTH_SHORT).show();
			return;
		}

		// 验证货运单号
		if ("".equals(jdsmdj_et_dh.getText().toString())) {
			Toast.makeText(mContext, "货运单号不能为空", Toast.LENGTH_SHORT).show();
			return;
		}
		if (!ValidatorUtils.isNumberAndChar(jdsmdj_et_dh.getText().toString())) {
			Toast.makeText(mContext, "货运单号填写不正确，只能为数字或字母组合!",
					Toast.LENGTH_SHORT).show();
			return;
		}

		//获取类型
		String lx = SharedPrefsUtil.getValue(mContext, "LX", "");
		//类型为1时必须拍摄物品照片
		if("1".equals(lx)){
			if (wpzpBitmap == null) {
				Toast.makeText(mContext, "请拍摄物品照片", Toast.LENGTH_SHORT).show();
				return;
			}
		}

        String qybm = SharedPrefsUtil.getValue(mContext, "QYBM", "");
        String ljrgmsfhm = SharedPrefsUtil.getValue(mContext, "GMSFHM", "");
	    String ljrxm = SharedPrefsUtil.getValue(mContext, "CYRYXM", "");
		
		if("".equals(qybm)||"".equals(ljrgmsfhm)||"".equals(ljrxm)){
			Toast.makeText(mContext,"请先登录系统", Toast.LENGTH_SHORT).show();
			return;
		}
		// 获取版本号
		PackageManager packageManager = mContext.getPackageManager();
        PackageInfo packageInfo = null;
		// If the package lookup fails, the version sent stays 0 rather than stopping the upload.
		int app_version = 0;
		try {
			packageInfo = packageManager.getPackageInfo(mContext.getPackageName(), 0);
			app_version = packageInfo.versionCode;
		} catch (NameNotFoundException e1) {
			e1.printStackTrace();
		}
        paramMap.put("appversion", app_version);
        paramMap.put("functioncode", "1001");
		paramMap.put("hydh", jdsmdj_et_dh.getText().toString());
		paramMap.put("qybm", qybm);
		paramMap.put("ljrgmsfhm", ljrgmsfhm);
		paramMap.put("ljrxm", ljrxm);
		paramMap.put("jjrzjlx", "51");
		paramMap.put("jjrzjhm", jdsmdj_et_sjhm_view.getText().toString());
		paramMap.put("jjrxm", "");
		// The collection time is the device clock at the moment of upload, formatted as yyyy-MM-dd
		// HH:mm:ss.
		paramMap.put("ljrq", Tools.getDateFormat(new Date(),"yyyy-MM-dd HH:mm:ss"));
		paramMap.put("sjlx", SharedPrefsUtil.getValue(mContext, "LX", ""));
		if (wpzpBitmap != null) {
			byte[] wpzp = Tools.Bimap2Bytes(wpzpBitmap);
			// The photo is sent as Base64 text; Base64.DEFAULT inserts line breaks in long output.
			// The key is left out entirely when there is no photo.
			paramMap.put("jdwpzp", Base64.encodeToString(wpzp, Base64.DEFAULT));
		}
		//添加揽收地址
		String latitude = BaiduLocation.latitude;
		String longitude = BaiduLocation.longitude;
		String locAddr = BaiduLocation.locationAddr;
		paramMap.put("ljdz_x", latitude);
		paramMap.put("ljdz_y", longitude);
		paramMap.put("ljdz",locAddr);

        // The parameter string is built on the main thread before the worker starts, so the thread
        // reads no views itself.
        final String paramStr = HttpUtils.genParamter(paramMap);
        dialog = new MyProgressDialog(mContext, "上传中...", R.anim.loading);
        dialog.show();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Network work runs off the main thread; every outcome, including a failed
                    // connection check, is posted to hanler as a message whose what is 1 for
                    // success or -1 for failure, with the text under "info".
                    if(!Tools.checkConnection(GetServerUrl.getSystemUrl(mContext))){
                    	Message msg = new Message();
        				msg.what = -1;
        				Bundle data = new Bundle();
        				data.putString("info", "无法连接网络，请检查网络连接是否正常！");
        				msg.setData(data);
        				hanler.sendMessage(msg);
        				return;
                    }
                    String url = GetServerUrl.getSystemUrl(mContext)+"/ws/expService?wsdl";
                    String rtn = HttpUtils.post(url,paramStr);
                    rtn = rtn.trim();
                    // The reply is XML whose return element holds a JSON string; its state field
                    // decides the outcome, with a negative value meaning failure and result
                    // carrying the error text.
                    org.dom4j.Document document = DocumentHelper.parseText(rtn);
                    // 获取根
                    org.dom4j.Element root = document.getRootElement();
                    // 获取return节点
                    org.dom4j.Element ele = (org.dom4j.Element)root
                            .selectSingleNode("//return");

                    JSONObject rtnJson = new JSONObject(ele.getText());
					int rtnCode = rtnJson.getInt("state");
					// 小于0 出错 其他 成功
					if (rtnCode<0){
						//出错
						Message msg = new Message();
						msg.what = -1;
						Bundle data = new Bundle();
						data.putString("info", "出错："+rtnJson.getString("result"));
						msg.setData(data);
						hanler.sendMessage(msg);
					}else{
						// 成功
						Message msg = new Message();
						msg.what = 1;
						Bundle data = new Bundle();
					    data.putString("info", "上传成功");
						msg.setData(data);
						hanler.sendMessage(msg);
					}
                } catch (Exception e) {
	                Message msg = new Message();
					msg.what = -1;
					Bundle data = new Bundle();
					data.putString("info", e.getMessage());
					msg.setData(data);
					hanler.sendMessage(msg);
                }
            }
        }).start();
	}


	/**
	 * Created on the main thread, so handleMessage runs there and may touch views. The isFinishing
	 * checks avoid showing dialogs on a closing activity.
	 */
	private Handler hanler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			String result = msg.getData().getString("info");
			if (msg.what != 1) {
				if (!isFinishing()) {
					new AlertDialog.Builder(mContext).setTitle("提示").setMessage(result)
							.setPositiveButton("确定", null).show();
				}
			} else if (!isFinishing()) {
				// 上传成功，清空单号和照片
				jdsmdj_et_dh.setText("");
				wpzpBitmap = null;
				jdsmdj_wpzp_imageview.setImageBitmap(null);
				new AlertDialog.Builder(JddjPhoneSetp2Activity.this).setTitle("上传成功，是否继续添加信息？")
						.setIcon(android.R.drawable.ic_dialog_info)
						.setPositiveButton("寄件人相同，继续添加",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {

							}
						})
						.setNegativeButton("返回",
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										finish();
									}
								})
						.show();
			}
			// The progress dialog is dismissed for both success and failure, so it never stays up
			// after a result arrives.
			if (dialog != null) {
				dialog.dismiss();
			}
		}
	};
}
