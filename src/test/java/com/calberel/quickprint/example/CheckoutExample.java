/*
 * Runs an app's whole checkout flow in Robolectric. It binds WagPrintService by hand, creates and
 * inits the context with listeners that print each event, and uploads the files named in the
 * images property. It then waits for the batch to end, posts the cart and prints the checkout URL,
 * status and cookies. The volatile flag set by the status listener is what lets the test thread
 * leave its wait loop.
 */
package com.calberel.quickprint.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import com.calberel.quickprint.QuickPrintTestRunner;
import com.calberel.quickprint.sdk.CustomerInfo;
import com.calberel.quickprint.sdk.RemoteCart;
import com.calberel.quickprint.sdk.UploadStatus;
import com.calberel.quickprint.sdk.UploadStatusListener;
import com.calberel.quickprint.sdk.WagCheckoutContext;
import com.calberel.quickprint.sdk.WagCheckoutContextException;
import com.calberel.quickprint.sdk.WagCheckoutContextFactory;
import com.calberel.quickprint.sdk.core.WagPrintService;

import java.io.File;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's example: an app's use of the SDK against the stand-ins, run in Robolectric with
 * mvn -Pexample test -Dimages=a.jpg,b.png
 * Robolectric plays Android's part: it creates WagPrintService and hands its binder to bindService.
 */
@RunWith(QuickPrintTestRunner.class)
public class CheckoutExample {

	/**
	 * The listener sets this on completion or on cancel, and the polling loop on the test thread
	 * reads it, hence volatile.
	 */
	private volatile boolean mUploadDone;

	@Test
	public void checkout() throws Throwable {
		Application application = RuntimeEnvironment.getApplication();
		WagPrintService service = Robolectric.buildService(WagPrintService.class).create().get();
		// Registers the service's binder for this component, so a later bindService call from the
		// SDK connects to this instance.
		shadowOf(application).setComponentNameAndServiceForBindService(new ComponentName(application, WagPrintService.class),
				service.onBind(WagPrintService.getLaunchIntent(application)));

		WagCheckoutContext context = WagCheckoutContextFactory.createContext(application);
		context.setUploadProgressListener((percentage, file) -> System.out.printf("progress %s %.0f%%%n", file.getName(), percentage));
		context.setUploadStatusListener(new UploadStatusListener() {
			public void onSuccess(File file) {
				System.out.println("uploaded " + file);
			}

			public void onError(WagCheckoutContextException e, File file) {
				System.out.println("error " + e.getErrorCode() + " " + e.getMessage() + (file != null ? " " + file : ""));
			}

			public void onComplete(ArrayList<UploadStatus> uploadList) {
				for (UploadStatus status : uploadList) {
					System.out.println("status " + status.getStatusCode() + " " + status.getFile());
				}
				mUploadDone = true;
			}

			public void onCancelUpload() {
				mUploadDone = true;
			}
		});
		context.init("aff-1", "key-1", new CustomerInfo("Ada", "Lovelace", "ada@example.com", "555-0100"),
				WagCheckoutContext.EnvironmentType.DEVELOPMENT, "1.0");

		ArrayList<File> images = new ArrayList<>();
		// With no images property, the default empty string splits into one empty name, which
		// becomes the working directory's absolute path.
		for (String name : System.getProperty("images", "").split(",")) {
			images.add(new File(name.trim()).getAbsoluteFile());
		}
		context.uploadImages(images);
		// Waits at most 120 seconds; on timeout the loop just ends and the cart is posted anyway.
		long end = System.currentTimeMillis() + 120_000;
		while (!mUploadDone && System.currentTimeMillis() < end) {
			// Runs the messages queued on the main looper, which is where the listener callbacks
			// arrive.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}

		context.setCouponCode("SAVE10");
		RemoteCart cart = context.postCart(null);
		System.out.println("checkout URL " + cart.getCheckoutUrl());
		System.out.println("status " + cart.getStatus() + (cart.getErrorCode() != null ? " " + cart.getErrorCode() : ""));
		System.out.println("cookies " + cart.getCookies());
		context.destroy();
	}
}
