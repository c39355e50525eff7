/*
 * Photographs an ID card and returns the fields read from it. The back camera is opened in
 * onResume and released in onPause, and preview starts in onResume or surfaceCreated, whichever
 * runs last; hasSurface and previewing track which has happened. The shutter button takes one
 * JPEG, passes it to the engine from the "data" bundle, and finishes with RESULT_OK. A CardInfo
 * goes under "cardinfo" only when at least four fields came back. The close button finishes
 * without setting a result, so the caller gets RESULT_CANCELED.
 */
package com.soldalio.jdsmdj.jd.tuiri_ocr;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.idcard.Demo;
import com.soldalio.jdsmdj.tools.zxing.MipcaActivityCapture;
import com.soldalio.jdsmdj_zz.R;

import java.io.IOException;

/*
 * 身份证拍照识别：预览，拍照，交给识别引擎，结果放在 "cardinfo" 里返回
 */
public class RectPhoto extends Activity implements SurfaceHolder.Callback, View.OnClickListener {

	private Camera camera;
	private SurfaceHolder surfaceHolder;
	private boolean hasSurface = false;
	/**
	 * True only between a successful startPreview and the next stop, capture or release. It keeps
	 * preview from starting twice and blocks a second capture while one is pending.
	 */
	private boolean previewing = false;
	private Demo engine;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_rect_photo);

		SurfaceView previewSV = (SurfaceView) findViewById(R.id.previewSV);
		surfaceHolder = previewSV.getHolder();
		surfaceHolder.addCallback(this);
		findViewById(R.id.photoImgBtn).setOnClickListener(this);
		findViewById(R.id.closeBtn).setOnClickListener(this);

		// Without this bundle engine stays null, and every photo then returns RESULT_OK with no
		// "cardinfo" extra.
		Bundle data = getIntent().getBundleExtra("data");
		if (data != null) {
			engine = (Demo) data.getSerializable("engine");
		}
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
			camera.stopPreview();
			previewing = false;
		}
	}

	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.photoImgBtn://拍照
				if (camera != null && previewing) {
					// Cleared before takePicture, so further taps are ignored until the callback
					// finishes the activity.
					previewing = false;
					camera.takePicture(null, null, jpegCallback);
				}
				break;
			case R.id.closeBtn://关闭
				finish();
				break;
			default:
				break;
		}
	}

	/*
	 * 拍好的 JPEG 交给引擎识别，结果返回给调用的页面
	 */
	private Camera.PictureCallback jpegCallback = new Camera.PictureCallback() {
		// Runs once per capture.
		public void onPictureTaken(byte[] jpeg, Camera cam) {
			// A picture delivered after the activity has already begun finishing is dropped, and
			// no result is set.
			if (isFinishing()) {
				return;
			}
			String[] answer = null;
			if (engine != null && jpeg != null) {
				answer = engine.recognize(jpeg);
			}
			Intent intent = new Intent();
			// A null answer, or one with fewer than four entries, still gives RESULT_OK, so
			// callers must check for the extra.
			if (answer != null && answer.length >= 4) {
				intent.putExtra("cardinfo", new CardInfo(answer[0], answer[1], answer[2], answer[3]));
			}
			setResult(RESULT_OK, intent);
			finish();
		}
	};

	private void openCamera() {
		if (camera == null) {
			// Stays null when no camera opens; openBackCamera has then already shown a toast and
			// finished this activity.
			camera = MipcaActivityCapture.openBackCamera(this);
		}
	}

	private void startPreview() {
		if (camera == null || previewing) {
			return;
		}
		try {
			camera.setPreviewDisplay(surfaceHolder);
		} catch (IOException e) {
			e.printStackTrace();
			// previewing stays false, so the next surfaceCreated or onResume tries again.
			return;
		}
		camera.startPreview();
		previewing = true;
	}

	private void releaseCamera() {
		if (camera != null) {
			camera.stopPreview();
			camera.release();
			camera = null;
		}
		// Reset even when no camera was open, so the next onResume can start preview.
		previewing = false;
	}
}
