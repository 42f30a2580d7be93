package com.zenrotro.belnevia.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.zenrotro.belnevia.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

public class AuthorizationActivity extends Activity implements DialogInterface.OnCancelListener
{
    /**
     * Returns true only on SUCCESS. A user-resolvable error shows the Play services dialog (result
     * code 1002, cancel routed to onCancel) and returns false. Any other error returns false with
     * no message.
     */
    private boolean checkPlayServices()
    {
        final int resCode;
        GoogleApiAvailability googleApi = GoogleApiAvailability.getInstance();
        resCode = googleApi.isGooglePlayServicesAvailable(this);
        if (googleApi.isUserResolvableError(resCode))
        {
            googleApi.showErrorDialogFragment(this, resCode, 1002, this);
            return false;
        } // if (userResolvableError)

        return resCode == ConnectionResult.SUCCESS;
    } // End of checkPlayServices method.

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            // 1001 is the wrapped intent launched from onResume; the activity closes whatever the
            // result, with a toast only on failure.
            case 1001:
                if (resultCode != RESULT_OK)
                {
                    Toast.makeText(this, R.string.auth_failed, Toast.LENGTH_SHORT).show();
                }
                // Dismiss the activity.
                this.finish();
            break;

            // On failure the check is repeated, which can show the dialog again; on success
            // onResume runs next and launches the wrapped intent.
            case 1002:
                if (resultCode != RESULT_OK)
                    checkPlayServices();
            break;
        } // End of switch statement
    } // End of onActivityResult method.

    @Override
    public void onCancel(DialogInterface dialog)
    {
        dialog.dismiss();
        // Cancelling the Play services dialog leaves nothing to do.
        this.finish(); // Unable to run beyond this point.
    } // End of onCancel method.

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    } // End of onCreate method.

    @Override
    protected void onResume()
    {
        super.onResume();

        // Check Google play services.
        if (checkPlayServices())
        {
            // Start the new intent.
            if (getIntent().hasExtra("com.zenrotro.mailtask.extra.INTENT_RES"))
                startActivityForResult(getIntent().getParcelableExtra("com.zenrotro.mailtask.extra.INTENT_RES"), 1001);
        } // End of if statement
    } // End of onResume method.
} // End of AuthorizationActivity class.
