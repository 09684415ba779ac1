/*
 * Builds the upload and photo directory paths once, when the class loads, under the external
 * storage root, with photo nested inside upload.
 */
package com.welbelio.app.appstorymall.bridge;

import android.os.Environment;

import java.io.File;

public class StoragePaths {

    public static final 	String 		uploadDir;			//업로드 사진이 저장되는 곳
    public static final 	String 		photoDir;			//사진 폴더

    static {
        String rootDir = String.valueOf(Environment.getExternalStorageDirectory());
        uploadDir = rootDir + File.separator + "upload";
        photoDir = uploadDir + File.separator + "photo";
    }
}
