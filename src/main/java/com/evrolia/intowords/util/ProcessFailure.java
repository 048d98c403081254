package com.evrolia.intowords.util;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.evrolia.intowords.R;

/**
 * Process failures are presented in a dialog, either to the user or,
 * with the name of the reporting method, to the developer.
 */

public class ProcessFailure {
    /**
     * Replaced on every report, so these fields hold only the latest dialog.
     */
    public AlertDialog.Builder mDialogBuilder;
    public AlertDialog mDialog;

    public ProcessFailure(){ //constructor
    } // ()

    public void testError( Activity act ) {
        reportErrorToDeveloper( "Test error message", act );
    } // ()


    /////////////////////////////////////////////////////////////////
    //                                                             //
    //  Report error to User, through reusable subroutine, so that //
    //    it has uniform feel to it, and also to minimize extra    //
    //    work.  Trick is to choose a sensible Title to user       //
    //                                                             //
    /////////////////////////////////////////////////////////////////
    public void reportErrorToUser(int title, int msg, Activity act ) { //external interface
        reportError( act.getString(title), act.getString(msg), act);
    } // ()

    public void reportErrorToUser(String title, String msg, Activity act) { //external interface
        reportError(title,msg,act);
    }



    //////////////////////////////////////////////////////////////
    //                                                          //
    //  Obtain the method name numLevelsBack frames from the    //
    //  bottom of the stack                                     //
    //                                                          //
    /////////////////////////////////////////////////////////////
    public static String getMethodName( int numLevelsBack) {

        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        int                 index      = stackTrace.length - 1 - numLevelsBack;

        if ( index >= 0 ) {
            return stackTrace[ index ].getMethodName();
        }

        return "";
    } // getMethodName()


    //////////////////////////////////////////////////////////////
    //                                                          //
    //  Identify the name of the method that called             //
    //      reportErrorToDeveloper.                             //
    //                                                          //
    //////////////////////////////////////////////////////////////
    private String callingMethodName() {
        String      prev = "";
        String      current = "";

        boolean     foundHere = false;
        int         maxLevels = Thread.currentThread().getStackTrace().length;
        int         level     = 0;
        String      nameHere;

        // Frames are searched from the outermost one up the whole stack. A match at level 1
        // returns "".
        while( !foundHere && level < maxLevels ) { //find what we are looking for
            level += 1;
            nameHere   = getMethodName( level );

            foundHere = nameHere.equals("reportErrorToDeveloper");

            prev = current;
            current = nameHere;
        } // for()

        return prev;
    } // callingMethodName()


    //////////////////////////////////////////////////////////////
    //                                                          //
    //  Report error to developer.  This routine is the one     //
    //    to apply.  The msg is what also goes to logs.         //
    //////////////////////////////////////////////////////////////
    public void reportErrorToDeveloper( String msg, Activity act ) { //external interface
        // The title names the caller, for example "Message from UriExists".
        reportError( "Message from " + callingMethodName(), msg, act );
    } // ()


    //////////////////////////////////////////////////////////////
    //                                                          //
    //  Wait some millisecond.                                  //
    //                                                          //
    //////////////////////////////////////////////////////////////
    private void wait( int millisec) {
        try {
            Thread.sleep(millisec);
        } catch ( InterruptedException e ) { }
    } // ()


    ///////////////////////////////////////////////////////////////////////////
    //                                                                       //
    //     Error to user implementation. This is now a spiced up version     //
    //        with more flexible reusable dialog box.                        //
    //                                                                       //
    ///////////////////////////////////////////////////////////////////////////
    private void reportError(String title, String msg, Activity act) { //internal processing
        // Every call opens a new dialog; there is no queue. act must be a live activity, because
        // showing a dialog for a finished one throws WindowManager.BadTokenException.
        MvLog.log(title + ": " + msg);

        mDialogBuilder = new AlertDialog.Builder(act,R.style.AlertDialogStyle);

        mDialogBuilder.setTitle(       title       );
        mDialogBuilder.setMessage(     msg );

        mDialogBuilder.setNeutralButton( android.R.string.ok, null);
        mDialogBuilder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                MvLog.log("ProcessFailure dismiss finish");
            }//method
        });//callback method
        mDialog = mDialogBuilder.show();
    } // ()

} // class
