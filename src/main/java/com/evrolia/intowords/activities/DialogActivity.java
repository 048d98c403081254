package com.evrolia.intowords.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.evrolia.intowords.R;
import com.evrolia.intowords.util.Constants;
import com.evrolia.intowords.util.DialogManager;

/*
    Generic dialog for showing errors and messages
 */
public class DialogActivity extends AppCompatActivity {

    public static final String MESSAGE_TYPE = "message_type";
    public static final int MESSAGE_TYPE_ERROR = 0;
    public static final int MESSAGE_TYPE_OTHER = 1;
    public static final String OK_STARTS_ACTIVITY = "dialog_osa";
    public static final int MESSAGE_TYPE_DICT_NO_SELECTION = 2;

    int mActivityToStart = 0;

    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        Intent intent = getIntent();

        int messageType = intent.getIntExtra(MESSAGE_TYPE, MESSAGE_TYPE_ERROR);

        if(messageType == MESSAGE_TYPE_ERROR)
        {
            handleError();
        }
        else
        {
            handleOther(messageType);
        }
    }

    /**
     * Only MESSAGE_TYPE_DICT_NO_SELECTION shows a dialog here; any other type shows nothing.
     */
    private void handleOther(int messageType)
    {
        switch(messageType)
        {
            case MESSAGE_TYPE_DICT_NO_SELECTION:
            {
                showMessage(messageType);
            }
            break;
        }
    }

    private void handleError()
    {
        Intent intent = getIntent();
        // Both extras default to 0 when absent. The OK listener receives mActivityToStart.
        int serviceError = intent.getIntExtra("error_payload", Constants.NO_ERROR);
        mActivityToStart = intent.getIntExtra(OK_STARTS_ACTIVITY, DialogManager.START_ACTIVITY_NONE);

        DialogManager.showServiceErrorDialog(this, serviceError, DialogManager.getServiceOkClickListener(this, mActivityToStart), null,
                new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                // This activity only hosts the dialog, so closing the dialog in any way also ends
                // the activity.
                finish();
            }
        });
    }

    private void showMessage(int messageType)
    {
        String title = "";
        String message = "";

        if(messageType == MESSAGE_TYPE_DICT_NO_SELECTION)
        {
            title = getResources().getString(R.string.select_popup_dictionary);
            message = getResources().getString(R.string.dictionary_no_selection);
        }
        else
        {
            title = getResources().getString(R.string.error_general_title);
            message = getResources().getString(R.string.error_general);
        }

        AlertDialog.Builder builder = DialogManager.buildMinimalUnifiedDialog(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                finish();
            }
        });
        // Back or a tap outside also closes the dialog, and with it this activity.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            public void onCancel(DialogInterface dialog)
            {
                finish();
            }
        });
        builder.show();
    }

}
