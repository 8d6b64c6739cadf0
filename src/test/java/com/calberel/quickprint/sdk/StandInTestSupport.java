/*
 * Base class for the tests that run the SDK against the local servers started from stubs. It gives
 * them a shared affiliate id, key and customer, a context inited in development mode, and the
 * binding of WagPrintService that Android would otherwise make. It also provides looper polling,
 * image files in the cache directory and a Recorder that keeps every listener call. After each
 * test it clears the SDK's static state, so tests do not see one another's context or flags.
 */
package com.calberel.quickprint.sdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import com.calberel.quickprint.sdk.connection.HttpPoster;
import com.calberel.quickprint.sdk.core.WagCheckoutContextImpl;
import com.calberel.quickprint.sdk.core.WagPrintService;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * Shared by the tests that run the SDK against the stand-ins (stubs/start). It does the part that
 * Android does for an app: it creates WagPrintService and hands its binder to bindService.
 */
public abstract class StandInTestSupport {

	protected static final String AFFILIATE_ID = "aff-1";
	protected static final String API_KEY = "key-1";
	protected static final CustomerInfo CUSTOMER = new CustomerInfo("Ada", "Lovelace", "ada@example.com", "555-0100");

	protected final Application mApplication = RuntimeEnvironment.getApplication();
	protected final Recorder mRecorder = new Recorder();

	/** A setting of the checkout stand-in, from stubs/checkout.conf. */
	protected static String standInSetting(String name) throws IOException {
		// Reads stubs/checkout.conf from the working directory on each call, so tests follow the
		// servers' own settings such as upload.limit.
		Properties settings = new Properties();
		try (InputStream in = new FileInputStream("stubs/checkout.conf")) {
			settings.load(in);
		}
		return settings.getProperty(name);
	}

	/** Creates the context with the recorder as its listeners and inits it against the stand-in. */
	protected WagCheckoutContext initContext() throws WagCheckoutContextException {
		WagCheckoutContext context = WagCheckoutContextFactory.createContext(mApplication);
		context.setUploadStatusListener(mRecorder);
		context.setUploadProgressListener(mRecorder);
		// assertTrue makes a false return from init fail the test here instead of later.
		assertTrue(context.init(AFFILIATE_ID, API_KEY, CUSTOMER, WagCheckoutContext.EnvironmentType.DEVELOPMENT, "1.0"));
		return context;
	}

	/** Android's part of binding: the service that bindService connects to. */
	protected void bindPrintService() {
		WagPrintService service = Robolectric.buildService(WagPrintService.class).create().get();
		// Maps the service's component to the binder from onBind, so a bindService call for it
		// from the SDK connects to this service instance.
		shadowOf(mApplication).setComponentNameAndServiceForBindService(
				new ComponentName(mApplication, WagPrintService.class), service.onBind(WagPrintService.getLaunchIntent(mApplication)));
	}

	/** Runs the main looper until the condition holds, for at most 60 seconds. */
	protected static void idleUntil(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 60_000;
		while (!condition.getAsBoolean()) {
			// The check comes before idling, so a condition that already holds returns at once; a
			// false one fails only after 60 seconds of polling every 20 ms.
			assertTrue("timed out", System.currentTimeMillis() < end);
			// Runs the messages queued on the main looper, where callbacks from background tasks
			// are delivered.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	protected static File image(String name, byte[] bytes) throws IOException {
		// Files go into the app's cache directory; a name used twice overwrites the earlier bytes.
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
		Files.write(file.toPath(), bytes);
		return file;
	}

	@After
	public void resetSdkStatics() {
		// createContext hands out one context per application, so these fields are reset by
		// reflection; without this, the next test's init would meet a context that is already
		// inited.
		ReflectionHelpers.setStaticField(WagCheckoutContextImpl.class, "sApiContext", null);
		ReflectionHelpers.setStaticField(HttpPoster.class, "sHttpPoster", null);
		ReflectionHelpers.setStaticField(WagPrintService.class, "isImageUploadRetry", true);
		WagPrintService.disableImageCompression = false;
		WagCheckoutContextImpl.sCouponCode = null;
		WagCheckoutContextImpl.sAffNotes = null;
	}

	/** Records every listener call. */
	protected static class Recorder implements UploadStatusListener, UploadProgressListener {
		/**
		 * CopyOnWriteArrayList lets the test thread read and iterate these lists while callbacks
		 * append to them.
		 */
		public final List<File> successes = new CopyOnWriteArrayList<>();
		public final List<Integer> errors = new CopyOnWriteArrayList<>();
		public final List<ArrayList<UploadStatus>> completions = new CopyOnWriteArrayList<>();
		public final List<Double> progress = new CopyOnWriteArrayList<>();
		public volatile int cancels;

		@Override
		public void onSuccess(File file) {
			successes.add(file);
		}

		@Override
		public void onError(WagCheckoutContextException e, File file) {
			errors.add(e.getErrorCode());
		}

		@Override
		public void onComplete(ArrayList<UploadStatus> uploadList) {
			completions.add(uploadList);
		}

		@Override
		public void onCancelUpload() {
			cancels++;
		}

		@Override
		public void onProgress(double percentage, File file) {
			progress.add(percentage);
		}
	}
}
