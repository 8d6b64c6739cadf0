package com.calberel.quickprint.sdk.core;

import com.calberel.quickprint.sdk.core.IUploadProgressListener;
import com.calberel.quickprint.sdk.core.IUploadStatusListener;

/**
 * The interface that WagPrintService binds; the context drives uploads through it.
 */
interface IImageUploadService {
	void uploadImages(in List<String> filePathList, int environment);
	void deleteImages(in List<String> filePathList);
	void cancelUpload();
	void destroy();
	void registerUploadProgressListener(IUploadProgressListener listener);
	void unRegisterUploadProgressListener(IUploadProgressListener listener);
	void registerUploadStatusListener(IUploadStatusListener listener);
	void unRegisterUploadStatusListener(IUploadStatusListener listener);
}
