/*
 * Scans barcodes from the back-camera preview. Frames are requested one at a time with
 * setOneShotPreviewCallback and decoded by a zxing reader limited to QR and common 1D formats.
 * When nothing is found, the frame is decoded again after a 90-degree rotation of its luminance
 * plane. The first text found is returned under "result" with RESULT_OK; otherwise the next frame
 * is requested. As in RectPhoto, the camera opens in onResume, is released in onPause, and preview
 * starts once camera and surface both exist. RectPhoto also uses the static openBackCamera.
 */
package com.soldalio.jdsmdj.tools.zxing;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.soldalio.jdsmdj_zz.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/*
 * 扫描货运单号：摄像头预览帧用 zxing 解码，结果放在 "result" 里返回
 */
public class MipcaActivityCapture extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {

	private Camera camera;
	private SurfaceHolder surfaceHolder;
	private boolean hasSurface = false;
	/**
	 * Read once when the camera opens; onPreviewFrame assumes every frame has this size.
	 */
	private int previewWidth, previewHeight;
	private MultiFormatReader reader;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.htja_zxing_scan_capture);

		SurfaceView previewView = (SurfaceView) findViewById(R.id.preview_view);
		surfaceHolder = previewView.getHolder();
		surfaceHolder.addCallback(this);

		//二维码和常见的一维运单条码
		List<BarcodeFormat> formats = new ArrayList<BarcodeFormat>();
		formats.add(BarcodeFormat.QR_CODE);
		formats.add(BarcodeFormat.CODE_128);
		formats.add(BarcodeFormat.CODE_39);
		formats.add(BarcodeFormat.CODE_93);
		formats.add(BarcodeFormat.EAN_13);
		formats.add(BarcodeFormat.EAN_8);
		formats.add(BarcodeFormat.UPC_A);
		formats.add(BarcodeFormat.ITF);
		formats.add(BarcodeFormat.CODABAR);
		// TRY_HARDER spends more time per frame in return for better detection.
		Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
		hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
		reader = new MultiFormatReader();
		reader.setHints(hints);
	}

	@Override
	protected void onResume() {
		super.onResume();
		openCamera();
		if (hasSurface) {
			startPreview();
		}
	}

	@Override
	protected void onPause() {
		releaseCamera();
		super.onPause();
	}

	public void surfaceCreated(SurfaceHolder holder) {
		hasSurface = true;
		startPreview();
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		hasSurface = false;
		if (camera != null) {
			// Only stops preview; the camera is kept until onPause releases it.
			camera.stopPreview();
		}
	}

	private void openCamera() {
		if (camera != null) {
			return;
		}
		camera = openBackCamera(this);
		if (camera != null) {
			// The camera's current preview size; this class never changes it.
			Camera.Size size = camera.getParameters().getPreviewSize();
			previewWidth = size.width;
			previewHeight = size.height;
		}
	}

	/*
	 * 打开后置摄像头，预览画面随屏幕方向旋转；打不开时提示并关闭页面，返回 null
	 */
	public static Camera openBackCamera(Activity activity) {
		// Picks the first back-facing camera. If there is none, cameraId stays 0 and the first
		// camera, possibly a front one, is used.
		int count = Camera.getNumberOfCameras();
		int cameraId = 0;
		Camera.CameraInfo info = new Camera.CameraInfo();
		for (int i = 0; i < count; i++) {
			Camera.getCameraInfo(i, info);
			if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
				cameraId = i;
				break;
			}
		}
		Camera camera;
		try {
			// Camera.open throws RuntimeException when the camera is busy or access is denied;
			// that case and a device with no camera both reach the null branch.
			camera = count == 0 ? null : Camera.open(cameraId);
		} catch (RuntimeException e) {
			camera = null;
		}
		if (camera == null) {
			Toast.makeText(activity, "无法打开摄像头", Toast.LENGTH_SHORT).show();
			// Callers get null and must not touch the camera; this class and RectPhoto just leave
			// their field null.
			activity.finish();
			return null;
		}
		// Read again because, when no back camera was found, info still holds the last camera
		// looped over, not cameraId.
		Camera.getCameraInfo(cameraId, info);
		int degrees = 0;
		switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
			case Surface.ROTATION_90: degrees = 90; break;
			case Surface.ROTATION_180: degrees = 180; break;
			case Surface.ROTATION_270: degrees = 270; break;
			default: break;
		}
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			// Front cameras are mirrored. For sensor orientation 270 and display rotation 0:
			// (270+0)%360 is 270, and (360-270)%360 gives 90.
			camera.setDisplayOrientation((360 - (info.orientation + degrees) % 360) % 360);
		} else {
			// Adding 360 keeps the value non-negative. Sensor 90 at rotation 0 gives 90, and at
			// rotation 270 gives (90-270+360)%360, which is 180.
			camera.setDisplayOrientation((info.orientation - degrees + 360) % 360);
		}
		return camera;
	}

	private void startPreview() {
		if (camera == null) {
			return;
		}
		try {
			camera.setPreviewDisplay(surfaceHolder);
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		camera.startPreview();
		// One frame only; onPreviewFrame asks for the next, so a new frame comes only after the
		// last one has been decoded.
		camera.setOneShotPreviewCallback(this);
	}

	private void releaseCamera() {
		if (camera != null) {
			camera.stopPreview();
			// Clears any callback before release, so no frame reaches a released camera.
			camera.setPreviewCallback(null);
			camera.release();
			camera = null;
		}
	}

	/*
	 * 每一帧预览画面（NV21）解码，解不出就再要一帧
	 */
	public void onPreviewFrame(byte[] data, Camera cam) {
		// A frame that arrives after release or finish is ignored, and no new frame is requested.
		if (camera == null || isFinishing()) {
			return;
		}
		String text = null;
		// NV21 starts with width*height luminance bytes, and only those are read: for 640x480 the
		// first 307200 bytes. A shorter buffer skips decoding and asks for another frame.
		if (data != null && data.length >= previewWidth * previewHeight) {
			text = decode(data, previewWidth, previewHeight);
			// In the retry, width and height swap because rotateY turns a 640x480 plane into
			// 480x640.
			if (text == null) {
				//竖屏拿手机时横着的条码在画面里是竖的，转 90 度再试一次
				text = decode(rotateY(data, previewWidth, previewHeight), previewHeight, previewWidth);
			}
		}
		if (text != null) {
			Intent intent = new Intent();
			intent.putExtra("result", text);
			setResult(RESULT_OK, intent);
			finish();
		} else {
			// No code found, so another single frame is requested.
			camera.setOneShotPreviewCallback(this);
		}
	}

	private String decode(byte[] y, int width, int height) {
		// Uses the whole frame with no crop or mirroring.
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(y, width, height, 0, 0, width, height, false);
		try {
			Result result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
			return result.getText();
		} catch (ReaderException e) {
			return null;
		} finally {
			// Clears the reader's state after every attempt, success or failure, so the next frame
			// starts afresh with the same hints.
			reader.reset();
		}
	}

	/*
	 * 亮度平面顺时针转 90 度
	 */
	private static byte[] rotateY(byte[] data, int width, int height) {
		// Only the luminance plane is rotated, and the result is height wide. With width 4 and
		// height 2, pixel x=0,y=0 lands at index 1 (top right) and x=3,y=1 at index 6 (bottom
		// left), which is a clockwise turn.
		byte[] rotated = new byte[width * height];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				rotated[x * height + (height - 1 - y)] = data[y * width + x];
			}
		}
		return rotated;
	}
}
