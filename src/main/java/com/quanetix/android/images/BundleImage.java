package com.quanetix.android.images;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.quanetix.android.UBActivity;
import com.quanetix.android.resource.ResourceDB;
import com.quanetix.android.resource.ResourceRec;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class BundleImage extends ContentImage{
	
	/**
	 * Constructor 
	 * There is no file for this image, so it is extracted from the resource blob
	 * into the temp images directory if it is not there yet.
	 * @param context
	 * @param fileName
	 * @param blobID
	 * @param dataLength
	 * @param dataOffset
	 * @throws NullPointerException
	 * @throws IOException
	 */
	public BundleImage(Context context, String fileName, int blobID, int dataLength, int dataOffset) throws NullPointerException, IOException {
		// Only IOException is caught here, so that it is logged before being rethrown. A missing
		// resource's NullPointerException passes through unlogged.
		try{
			this.fileName = fileName;
			File tempDir = new File(UBActivity.getDataTempDir(context));
			imageFile = new File(tempDir, IMAGE_DIR_NAME + this.fileName);
			fileUri = Uri.fromFile(imageFile);
			// An existing file is reused as is. A later call with the same fileName but different
			// blob data keeps the old bytes until deleteImagesDir runs.
			if(!imageFile.exists()){
				ResourceDB resourceDB = ResourceDB.getResourceDB(context);
				ResourceRec resourceRec = resourceDB.getResourceByID(context, blobID);
				if(resourceRec == null){
					throw new NullPointerException("Resource ID " + blobID + " could not be found.");
				}
				File imagesDirectory = new File(tempDir, IMAGE_DIR_NAME );
				imagesDirectory.mkdirs();
				// add .nomedia file
				File noMediaFile = new File( imagesDirectory, ".nomedia");
				// The .nomedia marker keeps the Android media scanner from listing these images.
				// createNewFile just returns false when the file already exists.
				noMediaFile.createNewFile();
				// retrieve the image from the resource table
				byte[] blob = resourceRec.getBlob();
				byte[] dataBlob = new byte[dataLength];
				// This copies dataLength bytes starting at dataOffset. For example, offset 100 and
				// length 2048 copy blob[100..2147]. A range past the end of the blob throws and is
				// not caught.
				System.arraycopy(blob, dataOffset, dataBlob, 0, dataLength);
				FileOutputStream fos = new FileOutputStream(imageFile);
				fos.write( dataBlob );
				fos.flush();
				fos.close();
			}
		}catch(IOException e){
			Log.e("ub","new Image: " + e);
			throw e;
		}
	}

	/**
	 * Example: "img:12:photo.png/x" gives ["img", "12", "photo.png"]. String.split drops trailing
	 * empty parts.
	 */
	public static String[] processImageUrl(String imageUrl) {
		
		// split using ':' as delimiter, dropping anything after a '/' in the last part
		String[] components = imageUrl.split(":");
		if (components != null) {
			int lastIndex = components.length-1;
			int slashIndex = components[lastIndex].indexOf('/');
			if (slashIndex != -1) {
				components[lastIndex] = components[lastIndex].substring(0, slashIndex);
			}
		}
		return components;
	}

	/**
	 * This splits exactly like processImageUrl.
	 */
	public static String[] processVideoUrl(String videoUrl) {
		
		// split using ':' as delimiter, dropping anything after a '/' in the last part
		String[] components = videoUrl.split(":");
		if (components != null) {
			int lastIndex = components.length-1;
			int slashIndex = components[lastIndex].indexOf('/');
			if (slashIndex != -1) {
				components[lastIndex] = components[lastIndex].substring(0, slashIndex);
			}
		}
		return components;
	}

	public static boolean isProperImageUrl(String url) {
		String[] components = url.split(":");
		// Because split drops trailing empty parts, "a:b:" yields two parts and fails this check.
		return (components.length == 3);
	}
	
	public static void deleteImagesDir(Context context){
		File tmpDir = new File(UBActivity.getDataTempDir(context));
		File imagesDir = new File(tmpDir, IMAGE_DIR_NAME );
		// Later BundleImage constructions re-extract their files from the resource blobs.
		UBActivity.deleteDir(imagesDir);
	}

}
