/*
 * Builds and shows the app's styled AlertDialogs for errors. Every error dialog starts from
 * buildUnifiedErrorDialog, which sets a title and message on a builder using the shared dialog
 * style. The simple error variant adds one neutral OK button. showServiceErrorDialog turns an
 * external-service error code into string resources, then adds OK and Cancel buttons and a dismiss
 * listener. getServiceOkClickListener supplies an OK handler that can restart the app at the guide
 * screen.
 */
package com.evrolia.intowords.util;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.evrolia.intowords.R;
import com.evrolia.intowords.activities.GuideActivity;

public class DialogManager {
    public static final int START_ACTIVITY_NONE = 0;
    public static final int START_ACTIVITY_GUIDE = 1;

    /**
     * Returns an unconfigured builder so callers can add their own title, message and buttons on
     * top of the shared AlertDialogStyle theme.
     */
    public static AlertDialog.Builder buildMinimalUnifiedDialog(Context cont){
        return new AlertDialog.Builder(cont,R.style.AlertDialogStyle);
    }

    /**
     * Shows a one-button error dialog; the OK button has no click listener, so tapping it just
     * dismisses, and the optional listener runs on any dismissal.
     */
    public static void showUnifiedErrorDialog(
            Context context,
            String title,
            String message,
            @Nullable final DialogInterface.OnDismissListener listener) {
        AlertDialog.Builder builder =  buildUnifiedErrorDialog(context, title, message);
        builder.setNeutralButton(android.R.string.ok, null);
        builder.setOnDismissListener(listener);
        builder.show();
    }

    /**
     * Resolves both string resource ids through the context before delegating, so the title and
     * message must be valid string ids.
     */
    public static void showUnifiedErrorDialog(
            Context context, int title, int message,
            @Nullable final DialogInterface.OnDismissListener listener) {
        showUnifiedErrorDialog(context, context.getString(title), context.getString(message), listener);
    }


    private static AlertDialog.Builder buildUnifiedErrorDialog(Context cont, String title, String msg) {
        AlertDialog.Builder builder =  buildMinimalUnifiedDialog(cont);
        builder.setTitle(title);
        builder.setMessage(msg);
        return builder;
    }



    /**
     * Mutates and returns the same builder; OK and Cancel each get their own listener, and a null
     * listener just closes the dialog.
     */
    private static AlertDialog.Builder addDualButtons(
            AlertDialog.Builder builder,
            @Nullable final DialogInterface.OnClickListener okListener,
            @Nullable final DialogInterface.OnClickListener cancelListener,
            @Nullable final DialogInterface.OnDismissListener dissListener) {

        builder.setPositiveButton(android.R.string.ok, okListener);
        builder.setNegativeButton(android.R.string.cancel, cancelListener);
        builder.setOnDismissListener(dissListener);
        return builder;
    }

    /**
     * Maps the error code to a title and message, then shows it with OK and Cancel; the three
     * listeners are passed straight through to the buttons and dismissal.
     */
    public static void showServiceErrorDialog(
            Context context,
            int errorCode,
            @Nullable final DialogInterface.OnClickListener successOkListener,
            @Nullable final DialogInterface.OnClickListener cancelListener,
            @Nullable final DialogInterface.OnDismissListener dissListener
    ) {
        String errorMessage;
        AlertDialog.Builder builder = null;
        // Codes with no case of their own, such as ERROR_MALFORMED_REPLY (3), ERROR_OTHER (13) or
        // NO_ERROR (0), reach the default branch and show the generic other-error text.
        switch (errorCode) {
            case Constants.ERROR_NO_DEV_HASH:
                builder = buildUnifiedErrorDialog(
                        context,
                        context.getString(R.string.error_general_title),
                        context.getString(R.string.error_missing_dev_hash));
                break;

            case Constants.ERROR_CONNECTION:
                errorMessage = context.getString(R.string.error_connection_message);
                builder = buildUnifiedErrorDialog(
                        context,
                        context.getString(R.string.error_connection_title),
                        errorMessage);
                break;

            case Constants.ERROR_NO_PERMISSION:
                builder =  buildUnifiedErrorDialog(
                        context,
                        context.getString(R.string.error_permission_title),
                        context.getString(R.string.error_permission_message));
                break;

            case Constants.ERROR_COMM_FAULT:
                builder = buildUnifiedErrorDialog(
                        context,
                        context.getString(R.string.error_general_title),
                        context.getString(R.string.error_service_comm));
                break;

            // Catch-all branch, so every code, known or not, produces a dialog.
            default:
                builder = buildUnifiedErrorDialog(
                        context,
                        context.getString(R.string.error_other_title),
                        context.getString(R.string.error_other_message));
        }

        if(null != builder) {
            addDualButtons(builder, successOkListener, cancelListener, dissListener);
            builder.show();
        }
    }

    /**
     * act selects what OK does: START_ACTIVITY_GUIDE opens the guide, while START_ACTIVITY_NONE or
     * any other value makes the listener do nothing.
     */
    public static DialogInterface.OnClickListener getServiceOkClickListener(final Context context, final int act) {
        return new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if(act == START_ACTIVITY_GUIDE){
                    Intent intent = new Intent(context, GuideActivity.class);
                    // CLEAR_TASK only takes effect together with NEW_TASK; it clears the existing
                    // task so the guide becomes its root. NEW_TASK also lets a non-activity
                    // context start the activity.
                    intent.setFlags(
                            Intent.FLAG_ACTIVITY_NEW_TASK |
                            Intent.FLAG_ACTIVITY_CLEAR_TOP |
                            Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    context.startActivity(intent);
                }
            }
        };
    }
}
