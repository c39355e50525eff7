/*
 * Checks for a newer app build and installs it. checkUpdate fetches an XML description from
 * GetServerUrl.getUpdateUrl on a worker thread, compares its versionCode with the installed one,
 * and posts the outcome to a Handler on the main looper. That Handler shows a dialog whose button
 * starts downloadApk, which saves the APK to external storage, posts progress, and then opens the
 * file with the system installer. Worker threads never touch the UI; each outcome goes through one
 * of the message codes read in hanler.
 */
package com.soldalio.jdsmdj.updateApk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * 检查更新：读取服务器上的更新描述文件，版本较新时提示下载并安装
 */
public class UpdateInfoService {

	/**
	 * Used for dialogs, toasts and starting the installer; the update dialog needs it to be an
	 * Activity.
	 */
	private Context mContext;
	/**
	 * Created only by downloadApk; handler codes 2 and 3 rely on it existing.
	 */
	private ProgressDialog progressDialog;

	public UpdateInfoService(Context context) {
		this.mContext = context;
	}

	/**
	 * 检查更新
	 * @param type "0" 静默检查（登录时），"1" 手动检查（提示已是最新版本或失败原因）
	 */
	public void checkUpdate(final String type) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// The XML root is read for versionCode, versionName, description and url.
					HttpURLConnection connection = (HttpURLConnection) new URL(GetServerUrl.getUpdateUrl(mContext)).openConnection();
					connection.setConnectTimeout(5000);
					connection.setReadTimeout(5000);
					Element root;
					try {
						Document doc = new SAXReader().read(connection.getInputStream());
						root = doc.getRootElement();
					} finally {
						// Disconnects only after the whole document is parsed, so root stays
						// usable afterwards.
						connection.disconnect();
					}
					// A missing or non-numeric versionCode throws here and ends in the catch
					// below.
					int versionCode = Integer.parseInt(root.elementTextTrim("versionCode"));
					int curVersionCode = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
					// Only a strictly higher code counts as new: a server code of 2 against an
					// installed 2 counts as up to date.
					if (versionCode > curVersionCode) {
						Message msg = new Message();
						msg.what = 1;
						Bundle data = new Bundle();
						data.putString("versionName", root.elementTextTrim("versionName"));
						data.putString("description", root.elementTextTrim("description"));
						data.putString("url", root.elementTextTrim("url"));
						msg.setData(data);
						hanler.sendMessage(msg);
					} else if ("1".equals(type)) {
						sendMessage(0, "info", "当前已是最新版本");
					}
				} catch (Exception e) {
					// The silent check ("0") ignores every failure.
					if ("1".equals(type)) {
						sendMessage(-1, "info", "检查更新失败：" + e.getMessage());
					}
				}
			}
		}).start();
	}

	/**
	 * 下载新版本，完成后交给系统安装
	 */
	private void downloadApk(final String url) {
		// Runs on the main thread, since its only caller is the update dialog's button.
		progressDialog = new ProgressDialog(mContext);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setTitle("正在下载");
		progressDialog.setCancelable(false);
		progressDialog.show();
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					File dir = new File(Environment.getExternalStorageDirectory(), mContext.getPackageName() + File.separator + "apk");
					if (!dir.exists()) {
						dir.mkdirs();
					}
					// Named after the last path segment of the url, so ".../app.apk" becomes
					// "app.apk"; an existing file of that name is overwritten.
					File file = new File(dir, url.substring(url.lastIndexOf('/') + 1));
					HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
					connection.setConnectTimeout(5000);
					connection.setReadTimeout(5000);
					// -1 when the server sends no length; then no progress messages are sent and
					// the bar stays at 0.
					int total = connection.getContentLength();
					InputStream is = connection.getInputStream();
					FileOutputStream fos = new FileOutputStream(file);
					try {
						byte[] buffer = new byte[8192];
						int len;
						int done = 0;
						while ((len = is.read(buffer)) != -1) {
							fos.write(buffer, 0, len);
							done += len;
							if (total > 0) {
								// Percentage in arg1: 4096 bytes done of 8192 gives 50.
								hanler.sendMessage(hanler.obtainMessage(2, done * 100 / total, 0));
							}
						}
					} finally {
						// Streams and connection are closed whether the copy loop ends normally or
						// throws.
						fos.close();
						is.close();
						connection.disconnect();
					}
					// Sent only after the streams are closed, so the installer gets the complete
					// file.
					sendMessage(3, "file", file.getAbsolutePath());
				} catch (Exception e) {
					sendMessage(-1, "info", "下载失败：" + e.getMessage());
				}
			}
		}).start();
	}

	/**
	 * 子线程把一项结果交给主线程
	 */
	private void sendMessage(int what, String key, String value) {
		// The key must match what the handler reads: "info" for codes 0 and -1, "file" for code 3.
		Message msg = new Message();
		msg.what = what;
		Bundle data = new Bundle();
		data.putString(key, value);
		msg.setData(data);
		hanler.sendMessage(msg);
	}

	/**
	 * 子线程的结果回到主线程处理：1 有新版本，0 已是最新，-1 出错，2 下载进度，3 下载完成
	 */
	private Handler hanler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			final Bundle data = msg.getData();
			switch (msg.what) {
				case 1:
					// 检查时所在的页面（如登录页）已关闭，就不再提示
					if (mContext instanceof Activity && ((Activity) mContext).isFinishing()) {
						break;
					}
					new AlertDialog.Builder(mContext)
							.setTitle("发现新版本 " + data.getString("versionName"))
							.setMessage(data.getString("description"))
							.setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									downloadApk(data.getString("url"));
								}
							})
							.setNegativeButton("以后再说", null)
							.show();
					break;
				case 2:
					// arg1 carries the percentage computed in downloadApk.
					progressDialog.setProgress(msg.arg1);
					break;
				case 3:
					progressDialog.dismiss();
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(Uri.fromFile(new File(data.getString("file"))), "application/vnd.android.package-archive");
					// Needed because mContext may not be an Activity.
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					mContext.startActivity(intent);
					break;
				default:
					// Covers codes 0 and -1; progressDialog is null when no download was ever
					// started, as in check-only failures.
					if (progressDialog != null) {
						progressDialog.dismiss();
					}
					Toast.makeText(mContext, data.getString("info"), Toast.LENGTH_SHORT).show();
					break;
			}
		}
	};
}
