/*
 * Static helpers: empty and null checks, bitmap decoding from a content Uri or bytes, JPEG
 * encoding, masking of names and ID numbers, date formatting, and a reachability probe over HTTP
 * GET.
 */
package com.soldalio.jdsmdj.tools;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 通用工具
 */
public class Tools {

	/**
	 * 为 null 或文字为空
	 */
	public static boolean isEmpty(Object obj) {
		// Goes through toString, so any object whose text is empty counts as empty; whitespace
		// alone does not.
		return obj == null || "".equals(obj.toString());
	}

	/**
	 * 为 null 时返回默认值
	 */
	public static String toNvl(Object obj, String defValue) {
		return obj == null ? defValue : obj.toString();
	}

	/**
	 * 读取 uri 指向的图片，读完即关闭流
	 * @throws FileNotFoundException 打不开，或不是可解码的图片
	 */
	public static Bitmap decodeBitmap(ContentResolver cr, Uri uri) throws FileNotFoundException {
		InputStream is = cr.openInputStream(uri);
		try {
			Bitmap bitmap = BitmapFactory.decodeStream(is);
			if (bitmap == null) {
				// decodeStream gives null for data that is not an image; this is turned into the
				// declared exception so callers handle a single type.
				throw new FileNotFoundException("所选文件不是可读取的图片");
			}
			return bitmap;
		} finally {
			try {
				// Runs whether decoding succeeded or threw.
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 检查服务地址能否连通：在短时间内收到 HTTP 应答即为连通（须在子线程调用）
	 */
	public static boolean checkConnection(String address) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(address).openConnection();
			connection.setConnectTimeout(5000);
			connection.setReadTimeout(5000);
			connection.setRequestMethod("GET");
			// Any HTTP status, even 404 or 500, counts as reachable; timeouts, refused
			// connections, bad URLs and a reply that is not HTTP (code -1) give false.
			return connection.getResponseCode() > 0;
		} catch (Exception e) {
			return false;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * 隐藏姓名：只显示第一个字
	 */
	public static String hideXm(String xm) {
		if (isEmpty(xm)) {
			return "";
		}
		// "张三丰" becomes "张**"; a one-character name comes back unchanged.
		StringBuilder sb = new StringBuilder(xm.substring(0, 1));
		for (int i = 1; i < xm.length(); i++) {
			sb.append('*');
		}
		return sb.toString();
	}

	/**
	 * 隐藏证件号码：只显示前 6 位和后 4 位
	 */
	public static String hideSfzh(String sfzh) {
		// Strings of 10 characters or fewer come back unchanged because nothing would be hidden.
		// An 18-character number keeps 6, gets 8 stars, then keeps 4.
		if (isEmpty(sfzh) || sfzh.length() <= 10) {
			return toNvl(sfzh, "");
		}
		StringBuilder sb = new StringBuilder(sfzh.substring(0, 6));
		for (int i = 6; i < sfzh.length() - 4; i++) {
			sb.append('*');
		}
		return sb.append(sfzh.substring(sfzh.length() - 4)).toString();
	}

	public static String getDateFormat(Date date, String pattern) {
		// A new formatter per call uses the default locale and avoids sharing SimpleDateFormat
		// across threads.
		return new SimpleDateFormat(pattern).format(date);
	}

	public static Bitmap Bytes2Bimap(byte[] b) {
		if (b == null || b.length == 0) {
			return null;
		}
		return BitmapFactory.decodeByteArray(b, 0, b.length);
	}

	public static byte[] Bimap2Bytes(Bitmap bm) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// Encodes at full JPEG quality; transparency is lost.
		bm.compress(Bitmap.CompressFormat.JPEG, 100, baos);
		return baos.toByteArray();
	}
}
