package com.calberel.quickprint.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import com.calberel.quickprint.QuickPrintTestRunner;
import com.calberel.quickprint.sdk.html5.LocalCartImpl;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ThreadPoolExecutor;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * uploadImages through the bound WagPrintService to the storage stand-in.
 */
@RunWith(QuickPrintTestRunner.class)
public class UploadTest extends StandInTestSupport {

	static byte[] imageBytes(String format) throws Exception {
		BufferedImage image = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
		Random noise = new Random(7);
		for (int x = 0; x < 320; x++) {
			for (int y = 0; y < 240; y++) {
				image.setRGB(x, y, x * 3 / 4 << 16 | y << 8 | noise.nextInt(64));
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, format, out);
		return out.toByteArray();
	}

	private static byte[] fetch(String url) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		assertEquals(url, 200, connection.getResponseCode());
		return connection.getInputStream().readAllBytes();
	}

	private void uploadAndWait(WagCheckoutContext context, File... files) throws Exception {
		int done = mRecorder.completions.size();
		context.uploadImages(new ArrayList<>(Arrays.asList(files)));
		idleUntil(() -> mRecorder.completions.size() > done);
	}

	@Test
	public void uploadsEachFileAndTheCartHoldsItsReadUrl() throws Throwable {
		WagCheckoutContext context = initContext();
		bindPrintService();
		File jpeg = image("one.jpg", imageBytes("jpg"));
		File png = image("two.png", imageBytes("png"));

		uploadAndWait(context, jpeg, png);

		assertEquals(Arrays.asList(), mRecorder.errors);
		assertEquals(Arrays.asList(jpeg, png), mRecorder.successes);
		assertFalse(mRecorder.progress.isEmpty());
		assertEquals(1, mRecorder.completions.size());
		assertEquals(2, mRecorder.completions.get(0).size());
		for (UploadStatus status : mRecorder.completions.get(0)) {
			assertEquals(UploadStatus.STATUS_UPLOADED, status.getStatusCode());
		}
		LocalCartImpl cart = (LocalCartImpl) context.getLocalCart();
		assertTrue(cart.getImages().containsAll(Arrays.asList(jpeg.getAbsolutePath(), png.getAbsolutePath())));
		for (String url : cart.getLocalCartImageMap().values()) {
			assertNotNull(ImageIO.read(new ByteArrayInputStream(fetch(url))));
		}
	}

	@Test
	public void compressionFlagReachesTheUpload() throws Throwable {
		WagCheckoutContext context = initContext();
		bindPrintService();
		byte[] original = imageBytes("jpg");
		File squeezed = image("squeezed.jpg", original);
		File plain = image("plain.jpg", original);
		LocalCartImpl cart = (LocalCartImpl) context.getLocalCart();

		uploadAndWait(context, squeezed);
		assertTrue(fetch(cart.getLocalCartImageMap().get(squeezed.getAbsolutePath())).length < original.length);

		context.setDisableImageCompression(true);
		uploadAndWait(context, plain);
		assertTrue(context.isDisableImageCompression());
		assertTrue(Arrays.equals(original, fetch(cart.getLocalCartImageMap().get(plain.getAbsolutePath()))));
		assertEquals("3.3", context.getSDKVersion());
	}

	@Test
	public void uploadedFilesAreRefusedAgainAndLeaveTheCartWhenDeleted() throws Throwable {
		WagCheckoutContext context = initContext();
		bindPrintService();
		File jpeg = image("one.jpg", imageBytes("jpg"));
		File png = image("two.png", imageBytes("png"));
		uploadAndWait(context, jpeg, png);

		uploadAndWait(context, jpeg);
		assertEquals(Arrays.asList(907, 921), mRecorder.errors);

		context.deleteImages(new ArrayList<>(Arrays.asList(jpeg)));
		context.getLocalCart().removeImages(new ArrayList<>(Arrays.asList(png)));
		assertEquals(Arrays.asList(), context.getLocalCart().getImages());
	}

	@Test
	public void anUploadInProgressRefusesAnotherBatchAndIsCanceled() throws Throwable {
		WagCheckoutContext context = initContext();
		bindPrintService();
		File jpeg = image("one.jpg", imageBytes("jpg"));
		File png = image("two.png", imageBytes("png"));
		context.uploadImages(new ArrayList<>(Arrays.asList(jpeg)));
		shadowOf(Looper.getMainLooper()).idle();

		context.uploadImages(new ArrayList<>(Arrays.asList(png)));
		assertEquals(Arrays.asList(918), mRecorder.errors);
		assertEquals(UploadStatus.STATUS_FAILED, mRecorder.completions.get(0).get(0).getStatusCode());

		context.cancelUploads();
		assertEquals(1, mRecorder.cancels);
		idleUntil(() -> ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0);
	}

	@Test
	public void uploadChecksTheFilesBeforeStarting() throws Throwable {
		WagCheckoutContext context = initContext();
		File jpeg = image("one.jpg", imageBytes("jpg"));
		File gif = image("three.gif", imageBytes("gif"));

		context.uploadImages(null);
		context.uploadImages(new ArrayList<>());
		context.uploadImages(new ArrayList<>(Arrays.asList(jpeg, jpeg, jpeg, jpeg, jpeg, jpeg)));
		context.uploadImages(new ArrayList<>(Arrays.asList(gif)));
		assertEquals(Arrays.asList(916, 917, 919, 920, 921), mRecorder.errors);

		mRecorder.errors.clear();
		List<String> urls = new ArrayList<>();
		for (int i = 0; i < Integer.parseInt(standInSetting("upload.limit")); i++) {
			urls.add("https://example.com/" + i + ".jpg");
		}
		context.addRemoteImageUrls(new ArrayList<>(urls));
		context.uploadImages(new ArrayList<>(Arrays.asList(jpeg)));
		assertEquals(Arrays.asList(903, 921), mRecorder.errors);
	}
}
