/*
 * Covers the two icons on the registration screen. One test feeds a synthetic Code 128 frame
 * through Robolectric's fake camera into the capture activity and follows the decoded waybill back
 * into the form field. The other expects the card icon to end in the engine-expired toast. Camera
 * info added through ShadowCamera is static state, so tearDown clears it to keep it out of later
 * tests.
 */
package com.soldalio.jdsmdj.jd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.EditText;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;
import com.soldalio.jdsmdj.tools.zxing.MipcaActivityCapture;
import com.soldalio.jdsmdj_zz.R;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ScanAndCardTest {

	@After
	public void tearDown() {
		ShadowCamera.clearCameraInfo();
	}

	@Test
	public void scannedWaybillFillsTheField() {
		// 一个后置摄像头
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		info.orientation = 90;
		ShadowCamera.addCameraInfo(0, info);

		JddjActivity jddj = Robolectric.buildActivity(JddjActivity.class).setup().get();
		jddj.findViewById(R.id.jdsmdj_dh_scan_imageview).performClick();
		// The returned IntentForResult holds the started intent. The same intent is passed to
		// receiveResult later, so Robolectric delivers the result as the answer to this request.
		ShadowActivity.IntentForResult started = shadowOf(jddj).getNextStartedActivityForResult();
		assertEquals(MipcaActivityCapture.class.getName(), started.intent.getComponent().getClassName());

		MipcaActivityCapture capture = Robolectric.buildActivity(MipcaActivityCapture.class, started.intent).setup().get();
		// Robolectric 的 SurfaceView 不会自己创建 surface：手动通知
		ShadowSurfaceView.FakeSurfaceHolder holder =
				shadowOf((SurfaceView) capture.findViewById(R.id.preview_view)).getFakeSurfaceHolder();
		// Every registered callback gets surfaceCreated, including the activity's own. The preview
		// is asserted only after this.
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
		}

		// Reads the private field named "camera" by reflection. Renaming that field in the capture
		// activity breaks this test.
		Camera camera = ReflectionHelpers.getField(capture, "camera");
		assertTrue(shadowOf(camera).isPreviewing());
		// The frame is built with the preview size the activity configured, because NV21 bytes are
		// read as exactly width by height.
		Camera.Size size = camera.getParameters().getPreviewSize();
		// invokePreviewCallback delivers the bytes as one preview frame. The assertions right
		// after it expect decoding and finishing to be done already.
		shadowOf(camera).invokePreviewCallback(nv21Barcode("SF1234567890", size.width, size.height));

		assertTrue(capture.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());
		Intent result = shadowOf(capture).getResultIntent();
		assertEquals("SF1234567890", result.getStringExtra("result"));

		// Hands the capture result to the registration activity as if the capture screen had
		// returned, which fills the waybill field.
		shadowOf(jddj).receiveResult(started.intent, Activity.RESULT_OK, result);
		assertEquals("SF1234567890", ((EditText) jddj.findViewById(R.id.jdsmdj_et_dh)).getText().toString());
	}

	@Test
	public void cardIconSaysEngineExpired() {
		JddjActivity jddj = Robolectric.buildActivity(JddjActivity.class).setup().get();
		jddj.findViewById(R.id.jdsmdj_getsfzxx_imageview).performClick();
		assertEquals("引擎过期！", ShadowToast.getTextOfLatestToast());
	}

	/*
	 * Code 128 条码画在白底上，转成 NV21：Y 平面黑 0 白 255，色度 128
	 */
	private static byte[] nv21Barcode(String text, int width, int height) {
		// Asks for a barcode three quarters as wide and a third as high as the frame. For a
		// 640x480 preview that is 480x160.
		BitMatrix matrix = new Code128Writer().encode(text, BarcodeFormat.CODE_128, width * 3 / 4, height / 3);
		// NV21 is a full-size Y plane followed by interleaved chroma at a quarter size, so it
		// needs width*height*3/2 bytes. At 640x480 that is 460800.
		byte[] nv21 = new byte[width * height * 3 / 2];
		Arrays.fill(nv21, 0, width * height, (byte) 255);
		Arrays.fill(nv21, width * height, nv21.length, (byte) 128);
		// Centres the barcode. At 640x480 with a 480x160 matrix, left = 80 and top = 160.
		int left = (width - matrix.getWidth()) / 2;
		int top = (height - matrix.getHeight()) / 2;
		for (int y = 0; y < matrix.getHeight(); y++) {
			for (int x = 0; x < matrix.getWidth(); x++) {
				if (matrix.get(x, y)) {
					// Only the Y plane is written, at row*width+column. Chroma stays neutral, so
					// the frame is grey-scale.
					nv21[(top + y) * width + left + x] = 0;
				}
			}
		}
		return nv21;
	}
}
