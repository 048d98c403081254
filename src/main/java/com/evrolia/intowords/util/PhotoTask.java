package com.evrolia.intowords.util;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Launches the camera app to write a photo to a given file Uri, asking for WRITE_EXTERNAL_STORAGE
 * first if needed. Keeps the intent and Uri so the launch can resume after the permission answer.
 */
public class PhotoTask {
    private Activity        mAct;          //Activity used by PhotoTask
    private ProcessFailure  mProcessFailure;
    private Intent          mIntent;
    private Uri             mUri;
    private FileSupport     mFileSupport;

    public PhotoTask( Activity act )
    {      //constructor
        mAct            = act;
        mProcessFailure = new ProcessFailure();
        mFileSupport    = new FileSupport( mAct );

        MvLog.log("PhotoTask started");
    } // ()


    ///////////////////////////////////////////////////////////////////////////////
    //  Save intent and Uri
    //  If possible to start Photo app, then do so
    //  If not, then ask for permissions
    //  If UI gets response for that question, then start photo app //
    ///////////////////////////////////////////////////////////////////////////////
    public void photoTask( Uri uri, Intent intent )
    {
        // Stored first so askForPermissionsDone can reuse them. uri is expected to be a file Uri,
        // such as one from FileSupport.desiredPhotoFilename.
        mUri    = uri;
        mIntent = intent;

        if( uri == null )
        {
            mProcessFailure.reportErrorToDeveloper( "uri is null", mAct );
            return;
        }

        attemptToStartPhotoApp( permissionWork());
    } // ()


    /**
     * 1 means permission is granted and the app starts now. 0 means a request is pending, and the
     * start waits for askForPermissionsDone.
     */
    private int permissionWork()
    {
        if( writePermissionGranted() )
        {
            return 1;
        }
        else
        {
            askForPermissions();
            MvLog.log("we have asked for permissions");
            return 0;
        }
    } // ()


    //
    //  After user manual granted permission, this method is called to
    //  start the photo activity
    //
    public void askForPermissionsDone()
    {
        if( writePermissionGranted() )
        {
            attemptToStartPhotoApp( 1);
        }
        else
        {
            MvLog.log("   but still no write permissions");
        }
    } // ()


    private void attemptToStartPhotoApp( int permissionStatus )
    {
        if ( permissionStatus == 1 )
        {
            startPhotoApp(mIntent);
        }
    } // ()


    //////////////////////////////////////////////////////////////////////////////
    //                                                                          //
    //  Start the photo application using Uri                                   //
    //                                                                          //
    //////////////////////////////////////////////////////////////////////////////
    private void startPhotoApp( Intent intent ) {
        // From API 24, passing a file Uri to another app throws FileUriExposedException, so a
        // FileProvider content Uri is used instead.
        if (Build.VERSION.SDK_INT >= 24 ) {
            startFPUPhotoApp( intent );
        }
        else {
            startSimplePhotoApp( intent );
        }
    } // ()


    //////////////////////////////////////////////////////////////////////////////
    //  Use FileProvider
    //////////////////////////////////////////////////////////////////////////////


    //The Uri is temporarily hijacked here, being used for the filePath as SDcard File
    private void startFPUPhotoApp( Intent intent )
    {
        // mUri must be a file Uri so that its path is a real filesystem path inside the provider's
        // configured paths.
        String          filePath = mUri.getPath();
        Uri             uri;

        MvLog.log("use filePath " + filePath );

        uri = mFileSupport.fileProviderUri( filePath );

        logUriInfo( uri );

        mFileSupport.allowFullFileAccess( intent );
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri );
        // Request code 11 is also used for the permission request. The two results arrive through
        // different activity callbacks.
        mAct.startActivityForResult( intent, 11);

    } // ()


    //////////////////////////////////////////////////////////////
    //                                                          //
    //  Run the Photo activity with the file Uri directly.      //
    //  Used if API level is before 24.                         //
    //                                                          //
    //////////////////////////////////////////////////////////////
    private void startSimplePhotoApp( Intent intent ) {
        MvLog.log("startSimplePhotoApp");
        logUriInfo( mUri);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, mUri );
        mAct.startActivityForResult( intent, 11);
    } // ()


    /////////////////////////////////////////////////////////////////////////
    //                                                                     //
    //  Ask user for permissions, first ever time this happens.  User may NOT permit!
    //                                                                     //
    /////////////////////////////////////////////////////////////////////////
    private void askForPermissions() {
        MvLog.log("now ask for permissions");
        // Returns at once. The user's answer arrives later in the activity's
        // onRequestPermissionsResult with code 11.
        ActivityCompat.requestPermissions( mAct, new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE},
                11 );
        MvLog.log("done asking for permissions");

    } // ()

    private boolean writePermissionGranted() {
        return ContextCompat.checkSelfPermission( mAct, Manifest.permission.WRITE_EXTERNAL_STORAGE ) == PackageManager.PERMISSION_GRANTED;
    } // ()



    private void logUriInfo( Uri uri ) {
        MvLog.log("logUriInfo: Uri path " + uri.getPath() );
        MvLog.log("logUriInfo: Uri string " + uri.toString() );
    }


} // class
