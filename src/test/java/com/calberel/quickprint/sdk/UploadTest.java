/*
 * Tests uploadImages through the bound WagPrintService to the storage server. Files are written to
 * the cache directory and uploaded in batches, then checked through the recorder's callbacks, the
 * local cart's image map and a fetch of each stored URL. Most tests wait for a batch's onComplete
 * through uploadAndWait. Others count finished tasks in AsyncTask's shared thread pool to stop at
 * points inside a batch, and a test that leaves tasks running waits for the pool to drain.
 */
package com.calberel.quickprint.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import java.net.URLConnection;
import java.nio.file.Files;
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

	/**
	 * AsyncTask's shared pool, cast so that its active and completed task counts can be read.
	 */
	private static final ThreadPoolExecutor TASKS = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;

	static byte[] imageBytes(String format) throws Exception {
		// A fixed 320 by 240 picture. Red rises with x (x 319 gives 319*3/4 = 239), green equals
		// y, and blue is seeded noise below 64, so each call gives the same bytes for a given
		// format.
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
		// The URL is the failure message, so a stored image that cannot be read names itself.
		assertEquals(url, 200, connection.getResponseCode());
		return connection.getInputStream().readAllBytes();
	}

	private void uploadAndWait(WagCheckoutContext context, File... files) throws Exception {
		// Counts completions before the batch, so the wait is for this batch's onComplete even
		// after earlier batches.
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
		// One onComplete for the batch, holding one status per file.
		assertEquals(2, mRecorder.completions.get(0).size());
		for (UploadStatus status : mRecorder.completions.get(0)) {
			assertEquals(UploadStatus.STATUS_UPLOADED, status.getStatusCode());
		}
		LocalCartImpl cart = (LocalCartImpl) context.getLocalCart();
		assertTrue(cart.getImages().containsAll(Arrays.asList(jpeg.getAbsolutePath(), png.getAbsolutePath())));
		// Every stored read URL must return bytes that ImageIO decodes as an image.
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
		// With compression left on, as the base class resets it, the stored JPEG is smaller than
		// the file.
		assertTrue(fetch(cart.getLocalCartImageMap().get(squeezed.getAbsolutePath())).length < original.length);

		// Quality 30 barely shrinks a JPEG that was saved at 30, so lower qualities are tried.
		ByteArrayOutputStream lowQuality = new ByteArrayOutputStream();
		BitmapFactory.decodeByteArray(original, 0, original.length).compress(Bitmap.CompressFormat.JPEG, 30, lowQuality);
		File low = image("low.jpg", lowQuality.toByteArray());
		uploadAndWait(context, low);
		assertTrue(fetch(cart.getLocalCartImageMap().get(low.getAbsolutePath())).length < lowQuality.size());

		context.setDisableImageCompression(true);
		File png = image("two.png", imageBytes("png"));
		uploadAndWait(context, plain, png);
		assertTrue(context.isDisableImageCompression());
		// With compression disabled, the stored bytes equal the file's and the PNG is served with
		// the image/png type.
		assertTrue(Arrays.equals(original, fetch(cart.getLocalCartImageMap().get(plain.getAbsolutePath()))));
		URLConnection pngRead = new URL(cart.getLocalCartImageMap().get(png.getAbsolutePath())).openConnection();
		assertEquals("image/png", pngRead.getContentType());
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
		// Uploading an already uploaded file yields 907 and then 921.
		assertEquals(Arrays.asList(907, 921), mRecorder.errors);

		context.deleteImages(new ArrayList<>(Arrays.asList(jpeg)));
		// The PNG is taken out through the cart itself, not through deleteImages, and the cart
		// ends empty either way.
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
		// Issued while the first upload is running; the PNG was never uploaded.
		context.deleteImages(new ArrayList<>(Arrays.asList(png)));
		shadowOf(Looper.getMainLooper()).idle();

		// A batch started while another runs is refused with 918 and gets its own onComplete
		// marking the PNG failed, while the running JPEG batch goes on to its own completion.
		context.uploadImages(new ArrayList<>(Arrays.asList(png)));
		assertEquals(Arrays.asList(918), mRecorder.errors);
		assertEquals(UploadStatus.STATUS_FAILED, mRecorder.completions.get(0).get(0).getStatusCode());
		idleUntil(() -> mRecorder.completions.size() == 2);
		assertEquals(1, mRecorder.completions.get(1).size());
		assertEquals(jpeg, mRecorder.completions.get(1).get(0).getFile());
		assertEquals(UploadStatus.STATUS_UPLOADED, mRecorder.completions.get(1).get(0).getStatusCode());

		context.uploadImages(new ArrayList<>(Arrays.asList(png)));
		shadowOf(Looper.getMainLooper()).idle();
		context.cancelUploads();
		assertEquals(1, mRecorder.cancels);
		// Waits for the canceled tasks to end so they do not run into the next test.
		idleUntil(() -> TASKS.getActiveCount() == 0);
	}

	@Test
	public void aBatchWithoutStatusListenerLetsTheNextOneStart() throws Throwable {
		WagCheckoutContext context = WagCheckoutContextFactory.createContext(mApplication);
		assertTrue(context.init(AFFILIATE_ID, API_KEY, CUSTOMER, WagCheckoutContext.EnvironmentType.DEVELOPMENT, "1.0"));
		bindPrintService();
		File jpeg = image("one.jpg", imageBytes("jpg"));
		File png = image("two.png", imageBytes("png"));
		LocalCart cart = context.getLocalCart();
		context.uploadImages(new ArrayList<>(Arrays.asList(jpeg)));
		// Without a status listener there is no onComplete to wait on, so the wait is for the
		// file's path in the cart.
		idleUntil(() -> cart.getImages().contains(jpeg.getAbsolutePath()));

		context.setUploadStatusListener(mRecorder);
		// If the first batch still counted as running, this one would be refused with 918 instead
		// of succeeding.
		uploadAndWait(context, png);
		assertEquals(Arrays.asList(png), mRecorder.successes);
	}

	/** Waits, with the main looper held, until the background tasks have finished count in all. */
	private static void awaitTasks(long count) throws InterruptedException {
		long end = System.currentTimeMillis() + 60_000;
		// Only sleeps and never idles the main looper, so callbacks stay queued until the test
		// runs them.
		while (TASKS.getCompletedTaskCount() < count) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	@Test
	public void eachFileThatFailsOnceIsRetried() throws Throwable {
		WagCheckoutContext context = initContext();
		bindPrintService();
		byte[] bytes = imageBytes("jpg");
		File first = image("first.jpg", new byte[0]);
		File second = image("second.jpg", new byte[0]);
		// Lets earlier tasks finish, so the completed count taken next is a stable base.
		idleUntil(() -> TASKS.getActiveCount() == 0);
		long done = TASKS.getCompletedTaskCount();
		context.uploadImages(new ArrayList<>(Arrays.asList(first, second)));
		shadowOf(Looper.getMainLooper()).idle();

		// Each file is empty at its first attempt and filled before its retry. The tasks are the
		// bucket check, then each attempt. One task on the main looper reports the first file and
		// starts the second, whose quick failure must wait until the file is filled.
		awaitTasks(done + 2);
		Files.write(first.toPath(), bytes);
		shadowOf(Looper.getMainLooper()).idle();
		// The third task is the first file's retry, which now reads the filled file.
		awaitTasks(done + 3);
		// Running one task only, not idling, keeps the second file's retry from starting before
		// its bytes are written.
		shadowOf(Looper.getMainLooper()).runOneTask();
		// The fourth task is the second file's first, failing attempt.
		awaitTasks(done + 4);
		Files.write(second.toPath(), bytes);
		idleUntil(() -> !mRecorder.completions.isEmpty());
		assertEquals(Arrays.asList(first, second), mRecorder.successes);
	}

	@Test
	public void uploadChecksTheFilesBeforeStarting() throws Throwable {
		WagCheckoutContext context = initContext();
		File jpeg = image("one.jpg", imageBytes("jpg"));
		File gif = image("three.gif", imageBytes("gif"));

		// null, an empty list, six copies of one file and a GIF are each refused before any
		// upload; together they give five codes in this order, so one of these calls reports two.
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
		// With the cart filled to the limit by URLs, one more file gives 903 and then 921.
		context.uploadImages(new ArrayList<>(Arrays.asList(jpeg)));
		assertEquals(Arrays.asList(903, 921), mRecorder.errors);
	}
}
