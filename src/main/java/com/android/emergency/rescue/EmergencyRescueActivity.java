/*
 * Hosts the rescue settings fragment and three toggle buttons. Location sharing, the torch and the
 * sound all live in EmergencyRescueService, which onCreate both starts and binds. Until
 * onServiceConnected sets mService, clicks are ignored; that callback registers this screen for
 * state changes and refreshes the labels. Location sharing passes two gates before the service
 * starts it: first the required runtime permissions, then the system location settings check,
 * whose dialog answer comes back through onActivityResult. onStart and onStop report visibility to
 * the service, and onDestroy unregisters and unbinds.
 */
package com.android.emergency.rescue;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.emergency.R;
import com.ixlalor.emergency.util.OPPermissionHelper;
import com.ixlalor.emergency.util.PermissionUtil;

/**
 * The emergency rescue screen: its settings, and controls that start and stop sharing location,
 * the SOS torch and the SOS sound of EmergencyRescueService.
 */
public class EmergencyRescueActivity extends AppCompatActivity
        implements EmergencyRescueService.IStateChange, View.OnClickListener {
    private static final int REQUEST_PERMISSIONS = 1;
    private static final int REQUEST_CHECK_SETTINGS = 2;

    /**
     * Null until the binding connects, and null again after onServiceDisconnected.
     */
    private EmergencyRescueService mService;
    private OPPermissionHelper mPermissionHelper;
    private Button mLocationButton;
    private Button mLampButton;
    private Button mVoiceButton;

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            mService = ((EmergencyRescueService.EmergencyRescueBinder) binder).getService();
            mService.addStateChange(EmergencyRescueActivity.this);
            // onStart finds mService still null while the binding has not connected, so the start
            // state is also reported here.
            mService.setActivityStart();
            updateButtons();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }
    };

    /**
     * Receives the result of the location settings check. On success, sharing starts at once.
     */
    private final LocationHelper.CheckLocationSettingsListener mSettingsListener =
            new LocationHelper.CheckLocationSettingsListener() {
                @Override
                public void onSuccess() {
                    mService.startLocation();
                }

                @Override
                public void onActivityRequest() {
                    // The answer comes back in onActivityResult.
                }

                @Override
                public void onFailure(String error) {
                    Toast.makeText(EmergencyRescueActivity.this, error, Toast.LENGTH_SHORT).show();
                }
            };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.emergency_rescue_activity);
        // Only on a fresh launch. After recreation, the fragment manager restores the fragment
        // that was already added.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.rescue_settings, new EmergencyRescueSettingFragment())
                    .commit();
        }
        // Owns the permission request dialogs, which onDestroy releases.
        mPermissionHelper = new OPPermissionHelper(this);
        mLocationButton = findViewById(R.id.rescue_location_button);
        mLampButton = findViewById(R.id.rescue_lamp_button);
        mVoiceButton = findViewById(R.id.rescue_voice_button);
        mLocationButton.setOnClickListener(this);
        mLampButton.setOnClickListener(this);
        mVoiceButton.setOnClickListener(this);
        // Started as well as bound, so sharing, torch and sound go on when this screen closes.
        Intent intent = new Intent(this, EmergencyRescueService.class);
        startService(intent);
        bindService(intent, mConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (mService != null) {
            mService.setActivityStart();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mService != null) {
            mService.setActivityStop();
        }
    }

    @Override
    protected void onDestroy() {
        // Unregistering before unbinding stops the service from calling back into a destroyed
        // screen.
        if (mService != null) {
            mService.removeStateChange(this);
        }
        unbindService(mConnection);
        mPermissionHelper.releaseDialog();
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        // Taps before the binding connects do nothing.
        if (mService == null) {
            return;
        }
        if (view == mLocationButton) {
            // If sharing is on, stop it. If it is off, ask for the missing permissions first, or
            // go straight to the settings check when all are granted.
            if (mService.isStartLocation()) {
                mService.stopLocation();
            } else if (!PermissionUtil.hasAllRequirePermissions(this)) {
                mPermissionHelper.requestPermissions(PermissionUtil.mRequirePermissions,
                        REQUEST_PERMISSIONS);
            } else {
                LocationUtils.checkLocationSettings(this, mSettingsListener, REQUEST_CHECK_SETTINGS);
            }
        } else if (view == mLampButton) {
            if (mService.isLamp()) {
                mService.stopLamp();
            } else {
                mService.startLamp();
            }
        } else if (mService.isVoice()) {
            mService.stopVoice();
        } else {
            mService.startVoice();
        }
        // Refreshes all three labels from the service. A location start that still waits on the
        // settings check is not shown yet; locationOn refreshes the labels when it is called.
        updateButtons();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Goes on to the settings check only when the helper does not report handling the result,
        // the request code is this screen's own, and all required permissions are now held.
        if (!mPermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults)
                && requestCode == REQUEST_PERMISSIONS
                && PermissionUtil.hasAllRequirePermissions(this)) {
            LocationUtils.checkLocationSettings(this, mSettingsListener, REQUEST_CHECK_SETTINGS);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The user's answer to the location settings dialog.
        if (requestCode == REQUEST_CHECK_SETTINGS && resultCode == RESULT_OK && mService != null) {
            mService.startLocation();
        }
    }

    @Override
    public void locationOn(boolean locationStart) {
        updateButtons();
    }

    /**
     * Needs a connected service. Each label names the action the next tap will take, for example
     * the stop text while sharing is on.
     */
    private void updateButtons() {
        mLocationButton.setText(mService.isStartLocation()
                ? R.string.stop_share_location_btn : R.string.share_location_btn);
        mLampButton.setText(mService.isLamp()
                ? R.string.rescue_sos_lamp_stop : R.string.rescue_sos_lamp_start);
        mVoiceButton.setText(mService.isVoice()
                ? R.string.rescue_sos_voice_stop : R.string.rescue_sos_voice_start);
    }
}
