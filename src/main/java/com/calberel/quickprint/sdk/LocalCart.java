package com.calberel.quickprint.sdk;

import java.io.File;
import java.util.ArrayList;

/**
 *  This interface helps to update the status of the uploaded images.
 */
public interface LocalCart {

	/**
	 * API to get the maximum cart size.
	 * It returns the maximum images that can be uploaded in the cart.
	 * 
	 * @return max cart size
	 * @throws WagCheckoutContextException
	 */
	int getMaxCartSize() throws WagCheckoutContextException;

	/**
	 * The getImages method returns the list of successfully uploaded images as an ArrayList of Strings.
	 *
	 * @return list of images (ArrayList)
	 */
	ArrayList<String> getImages();

	/**
	 * This operation is used to delete selected image files from the web server.
	 * The Image Path array contains the filepath of images uploaded in the web server that are needed to be deleted.
	 * After this operation, the images are deleted from the uploaded list.
	 * removeImages can be called only if the images are already uploaded to the server.
	 * Otherwise, WagCheckoutContextException with error code ERR_CODE_EMPTY_CART  is thrown.
	 * The catch block of the ERR_CODE_EMPTY_CART  must show a message to say the cart is empty.
	 * 
	 * @param deleteImageList
	 * @throws WagCheckoutContextException
	 */
	void removeImages(ArrayList<File> deleteImageList) throws WagCheckoutContextException;

}
