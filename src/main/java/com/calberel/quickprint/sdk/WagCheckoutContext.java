package com.calberel.quickprint.sdk;

import android.location.Location;

import java.io.File;
import java.util.ArrayList;

/**
 * This interface encapsulates most of the functions required for the developer integration.
 * All the upload characteristics can be controlled from the interface.
 */
public interface WagCheckoutContext {

	/**
	 * The application should call this method as part of the first context interaction.
	 * 
	 * @param affiliateId
	 * @param apiKey 
	 * @param customerInfo
	 * @param environmentType
	 * @param appVersion
	 * @return boolean
	 */
	boolean init(String affiliateId, String apiKey,
			CustomerInfo customerInfo, EnvironmentType environmentType, String appVersion) throws WagCheckoutContextException;

	/**
	 * The application should call this method as part of the first context interaction.
	 * 
	 * @param affiliateId
	 * @param apiKey 
	 * @param customerInfo
	 * @param publisherId
	 * @param productGroupId
	 * @param environmentType
	 * @param appVersion
	 * @return boolean
	 */
	boolean init(String affiliateId, String apiKey, CustomerInfo customerInfo,
			String publisherId, String productGroupId,
			EnvironmentType environmentType, String appVersion)
			throws WagCheckoutContextException;

	/**
	 * The application should call this method as part of the first context interaction.
	 * 
	 * @param affiliateId
	 * @param apiKey 
	 * @param authUrl optional url to use the non-default server url
	 * @param customerInfo
	 * @param publisherId
	 * @param productGroupId
	 * @param environmentType
	 * @param appVersion
	 * @return boolean
	 */
	boolean init(String affiliateId, String apiKey, String authUrl,
			CustomerInfo customerInfo, String publisherId,
			String productGroupId, EnvironmentType environmentType, String appVersion)
			throws WagCheckoutContextException;

	/**
	 * This method sets the UploadProgressListener object for the context.
	 * 
	 * @param listener
	 */
	void setUploadProgressListener(UploadProgressListener listener);

	/**
	 * This method sets the UploadStatusListener object for the context.
	 * It helps to access the state of SDK of different stages of Image uploads.
	 * 
	 * @param listener
	 */
	void setUploadStatusListener(UploadStatusListener listener);

	/**
	 * Before developers can call this API, they should initialize SDK with {@link #init} methods.
	 * This API uploads files to remote cart server and developers can track the progress with {@link UploadProgressListener} and {@link UploadStatusListener}
	 * 
	 * @param fileList
	 */
	void uploadImages(ArrayList<File> fileList);

	/**
	 * This API is used to add existing remote image urls into local cart object. This will be used to work with pre-uploaded images using {@link #postCart} call.
	 * This API doesn't upload files, instead it just add the given remote image urls into local cart.
	 * 
	 * @param remoteImageUrlList
	 */
	void addRemoteImageUrls(ArrayList<String> remoteImageUrlList);

	/**
	 * This API is used to remove remote image urls from local cart object.
	 * 
	 * @param remoteImageUrlList
	 */
	void removeImages(ArrayList<String> remoteImageUrlList);

	/**
	 * The operation is used to delete the selected image files from the web server. 
	 * The Image Path array contains the filePath of all images uploaded on the web server that are to be deleted.
	 * The images on the uploaded list are deleted on the operation and the status icon on the Images Upload Status section updates to reflect this. 
	 * DeleteImages can be called only if the images are in the process of uploading or are already uploaded. 
	 * Otherwise an error will be thrown. The user can call this method only after having uploaded the image atleast once.
	 * In the delete call, the image list on the server is sought and the delete image is removed from the list.
	 * If images or file paths are not available,WagCheckoutContextException with error code ERR_CODE_INVALID_IMAGE will be thrown.
	 * The catch block of the ERR_CODE_INVALID_IMAGE must show a message to say that the file is not present. 
	 * If the file is empty, WagCheckoutContextException with error code ERR_CODE_EMPTY_CART will be thrown. 
	 * The catch block of the ERR_CODE_EMPTY_CART must show message to say that the Shopping Cart is empty.
	 * 
	 * @param deleteImageList
	 */
	void deleteImages(ArrayList<File> deleteImageList) throws WagCheckoutContextException;

	/**
	 * Use the method to Stop the uploading of the current and the pending images.
	 * This method can be called only when the other images are uploaded or uploading.
	 * If the Upload Status is idle and no other images are uploaded, WagCheckoutContext Exception with error code ERR_CODE_EMPTY_CART 
	 * will be thrown.The catch block of the ERR_CODE_EMPTY_CART must show a message to say that the Shopping Cart is empty.
	 */
	void cancelUploads() throws WagCheckoutContextException;

	/**
	 * Returns a boolean whether compression of image was disabled or not.
	 * 
	 * @return boolean
	 */
	boolean isDisableImageCompression();

	/**
	 * Enable or disable image compression.
	 * 
	 * @param disablecompression - where true means disable compression
	 */
	void setDisableImageCompression(boolean disablecompression);

	/**
	 * This method sets a coupon code on the cart
	 * It can be called at any point of the SDK call flow [init->uploadimages()].
	 * 
	 * @param couponCode
	 */
	void setCouponCode(String couponCode);

	/**
	 * This method used to get a coupon code currently set, if it is set.
	 * 
	 * @return couponcode
	 */
	String getCouponCode();

	/**
	 * This method sets a value in a field/attribute of the order to the print lab vendors 
	 * which is available as part of the initialization.
	 * 
	 * @param notes
	 */
	void setAffNotes(String notes);

	/**
	 * This method can be used to get the notes if it is set.
	 * 
	 * @return notes
	 */
	String getAffNotes();

	/**
	 * Call this method if the developer wants to change the productgroup id inside the call.
	 * 
	 * @param productGroupId
	 */
	void setProductGroupId(String productGroupId);

	/**
	 * Returns the productgroup id currently set.
	 * 
	 * @return productGroupId
	 */
	String getProductGroupId();

	/**
	 * Call this method if the developer wants to change the publisher id inside the call.
	 * 
	 * @param publisherId
	 */
	void setPublisherId(String publisherId);

	/**
	 * Returns the publisher id currently set.
	 * 
	 * @return publisherId
	 */
	String getPublisherId();

	/**
	 * By calling getLocalCart() method, user can get local cart instance. LocalCart instance provides user to know about his uploaded images at local.
	 * 
	 * @return {@link LocalCart}
	 */
	LocalCart getLocalCart() throws WagCheckoutContextException;

	/**
	 * WagCheckoutContextException with error code ERR_CODE_EMPTY_CART will be thrown 
	 * if there are no uploaded images to convert it to cart. 
	 * The catch block of the ERR_CODE_EMPTY_CART must display a message to indicate in a way the 
	 * end user wants to show that none of the images have been uploaded.
	 * 
	 * @param location
	 * @return {@link RemoteCart}
	 */
	RemoteCart postCart(Location location) throws WagCheckoutContextException;

	/**
	 * WagCheckoutContextException with error code ERR_CODE_EMPTY_CART will be thrown 
	 * if there are no uploaded images to convert it to cart. 
	 * The catch block of the ERR_CODE_EMPTY_CART must display a message to indicate in a way the 
	 * end user wants to show that none of the images have been uploaded.
	 * 
	 * @param location
	 * @param preferredStore
	 * @return {@link RemoteCart}
	 */
	RemoteCart postCart(Location location, String preferredStore) throws WagCheckoutContextException;

	/**
	 * Developer can destroy the current SDK context and initialize a new context by calling init.
	 */
	void destroy() throws WagCheckoutContextException;

	/**
	 * This method will help you to query the current SDK Version.
	 * @return SDK version
	 */
	String getSDKVersion();

	/**
	 * This method will help you to set the Device Information. Please use this method if you are not able to retrieve the device information.
	 * @param deviceInfo
	 */
	void setDeviceInfo(String deviceInfo);

	/**
	 * Chooses the environment passed to every init overload. ERR_CODE_INVALID_ENVIROLMENT in
	 * WagCheckoutContextException is the code kept for a rejected environment argument, so a value
	 * added here has to be one that init accepts.
	 */
	public enum EnvironmentType {
		DEVELOPMENT, PRODUCTION
	}

	/**
	 * Fields declared in an interface are implicitly public, static and final, so this is a
	 * compile-time constant even without the final keyword. Code compiled against it copies the
	 * value in, so a change reaches callers only when they are recompiled. It matches the per-POST
	 * image limit that ERR_CODE_EXCEED_BATCH_IMAGE_COUNT reports. The message for that code in
	 * WagCheckoutContextException spells out the number 5 as literal text and does not read this
	 * field. If this value changes, that message still states 5 unless it is edited as well.
	 */
	public static int MAX_BATCH_SIZE = 5;

}
