package com.calberel.quickprint;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric's runner with httpclient kept out of the sandbox: android-all's trimmed
 * org.apache.http classes would otherwise replace the ones that the AWS SDK and HttpPoster use.
 */
public class QuickPrintTestRunner extends RobolectricTestRunner {

	public QuickPrintTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("org.apache.http.").build();
	}
}
