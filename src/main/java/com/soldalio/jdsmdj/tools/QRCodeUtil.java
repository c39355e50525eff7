/*
 * Encodes text as a QR bitmap of exactly the requested size, with black modules on white and UTF-8
 * text, and can draw an optional logo in the centre.
 */
package com.soldalio.jdsmdj.tools;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.HashMap;
import java.util.Map;

/**
 * 二维码生成
 */
public class QRCodeUtil {

	/**
	 * 生成二维码图片
	 * @param content 内容
	 * @param width 宽
	 * @param height 高
	 * @param logo 居中绘制的图标，可为 null
	 * @return 二维码图片，生成失败时为 null
	 */
	public static Bitmap createQRImage(String content, int width, int height, Bitmap logo) {
		try {
			Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
			hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
			// A centred logo hides modules, so the highest error correction level H is used to
			// keep the code readable; M is used without a logo.
			hints.put(EncodeHintType.ERROR_CORRECTION, logo == null ? ErrorCorrectionLevel.M : ErrorCorrectionLevel.H);
			// Quiet zone of one module around the code.
			hints.put(EncodeHintType.MARGIN, 1);
			BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, width, height, hints);
			// The matrix was requested at width by height, so it maps pixel for pixel onto this
			// row-major array.
			int[] pixels = new int[width * height];
			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					pixels[y * width + x] = matrix.get(x, y) ? 0xff000000 : 0xffffffff;
				}
			}
			Bitmap bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
			if (logo != null) {
				// 图标缩放到二维码宽度的 1/5，画在正中
				int logoSize = width / 5;
				Bitmap scaled = Bitmap.createScaledBitmap(logo, logoSize, logoSize, true);
				// A bitmap built from a pixel array is immutable, and Canvas needs a mutable one,
				// so the logo is drawn on a copy.
				Bitmap withLogo = bitmap.copy(Bitmap.Config.ARGB_8888, true);
				// Centres the logo: for a 500 by 500 code the logo is 100 pixels and is drawn at
				// 200, 200.
				new Canvas(withLogo).drawBitmap(scaled, (width - logoSize) / 2f, (height - logoSize) / 2f, null);
				bitmap = withLogo;
			}
			return bitmap;
		} catch (WriterException e) {
			e.printStackTrace();
			// Callers must handle a null bitmap when encoding fails.
			return null;
		}
	}
}
