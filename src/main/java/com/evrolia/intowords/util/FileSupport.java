package com.evrolia.intowords.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Helpers for the photo file: directories, Uris, and a check that the photo app wrote the file.
 * Failures are shown through a ProcessFailure dialog.
 */
public class FileSupport {
    Activity                    mAct;
    ProcessFailure              mProcessFailure;

    public FileSupport( Activity act ) {
        mAct            = act;
        mProcessFailure = new ProcessFailure();
    }

    /////////////////////////////////////////////////////////////////////////
    //                                                                     //
    //  Allow other apps to have access to the file                        //
    //      Seems to need to be applied to all activity, before a          //
    //      client acttivity is started.  This is why its convenient to    //
    //      allow it as soon as the intent is created;                     //
    //      The other way to do it is to add it to the same place where    //
    //      putExtra() is done                                             //
    //                                                                     //
    /////////////////////////////////////////////////////////////////////////
    public void  allowFullFileAccess( Intent photoIntent ) {
        // The write grant is what lets the camera app write into the content Uri passed as
        // EXTRA_OUTPUT.
        photoIntent.addFlags( Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION );
    } // ()


    //////////////////////////////////////////////////////////////////////////
    //                                                                      //
    //  Build a content Uri for the file through the app's FileProvider.    //
    //                                                                      //
    //////////////////////////////////////////////////////////////////////////
    public Uri fileProviderUri( String filePath ) {
        File        file = new File(filePath);
        // The authority must match the FileProvider declared in the manifest. getUriForFile throws
        // IllegalArgumentException if the file lies outside the provider's configured paths.
        return FileProvider.getUriForFile(mAct, mAct.getApplicationContext().getPackageName() + ".provider", file);
    } // ()


    //////////////////////////////////////////////////////////////////////////
    //                                                                      //
    //  Create a common form of desired photo filename and make a Uri from it //
    //                                                                      //
    //////////////////////////////////////////////////////////////////////////
    public Uri desiredPhotoFilename() {
        // The name is always x.jpg, so each new photo overwrites the previous one in
        // Pictures/IntoWords.
        String      filename = directoryWithFullUserAccess( "IntoWords").getAbsolutePath() + File.separator + "x.jpg";

        MvLog.log("finally filename=" + filename);
        // Returns a file Uri. On API 24 and above, PhotoTask reads its path back to build the
        // content Uri.
        return  uriFromFilename( filename );
    } // ()


    //////////////////////////////////////////////////////////////////////////
    //                                                                      //
    //  Return null if exception occurs                                     //
    //                                                                      //
    //////////////////////////////////////////////////////////////////////////
    public Uri uriFromFilename( String filename ) {
        File                file;

        try {
            file = new File( filename );
        } catch ( IllegalArgumentException e ) {
            mProcessFailure.reportErrorToDeveloper("convert filename " + filename + " to Uri", mAct );
            return null;
        }

        return Uri.fromFile(file);
    } // ()


    /////////////////////////////////////////////////////////////////////////
    //                                                                     //
    //  The app's internal files directory.                                //
    //                                                                     //
    /////////////////////////////////////////////////////////////////////////
    public File directoryWithUserAccess() {
        // App-private storage; using it needs no storage permission.
        return mAct.getFilesDir();
    } // ()



    /////////////////////////////////////////////////////////////////////////
    //                                                                     //
    //  To make a directory and all its parent directory                   //
    //    inside the public pictures directory.                            //
    //                                                                     //
    /////////////////////////////////////////////////////////////////////////
    public File directoryWithFullUserAccess(String publicSubFolder) {
        MvLog.log("directoryWithFullUserAccess");


        // Get the directory for the user's public pictures directory.
        File file = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), publicSubFolder);

        // mkdirs also returns false when the directory already exists, so "not created" is normal
        // on every call after the first. The File is returned in both cases.
        if ( file.mkdirs()) {
            MvLog.log("Directory created");
        } else {
            MvLog.log( "Directory not created" );
        }

        return file;
    } // ()

    /////////////////////////////////////////////////////////////////////////
    //                                                                     //
    //  App specific external pictures directory, falling back to the      //
    //  internal files directory when it is not available                  //
    //                                                                     //
    /////////////////////////////////////////////////////////////////////////
    public File  directoryWithoutUserAccess() {
        // getExternalFilesDir returns null when shared storage is unavailable. The fallback keeps
        // the result non-null.
        File file = mAct.getExternalFilesDir(Environment.DIRECTORY_PICTURES);

        if ( null == file ) {
            file = mAct.getFilesDir();
        }

        return file;
    } // ()


    public void displayDataInfo( Intent data ) {
        if ( null == data ) {
            MvLog.log( "displayDataInfo: path from photo app is null");
        } else {
            MvLog.log("path from photo app=" + data.getDataString());
        }
    } // ()


    //////////////////////////////////////////////////////////////////////////
    //                                                                      //
    //  Check if file seems to be there.                                    //
    //                                                                      //
    //////////////////////////////////////////////////////////////////////////
    public boolean  UriExists( Uri uri ) {
        FileInputStream inputStream = null;
        String          filePath;

        if ( null == uri ) {
            mProcessFailure.reportErrorToDeveloper("Uri is null",mAct);
            return false;
        }

        try {
            filePath = uri.getPath();

            MvLog.log("verify file " + filePath);

            inputStream = new FileInputStream( filePath );
            // The stream is opened only to prove the file exists and can be read. Nothing is read
            // from it.
            inputStream.close();

            return true;
        } catch ( IOException e) {
            String              path = uri.getPath();

            mProcessFailure.reportErrorToDeveloper("No file found after photo app " + path,mAct);
            return false;
        }
    } // ()


} // class
