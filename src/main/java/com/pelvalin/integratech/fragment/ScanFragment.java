/*
 * Shows a full-screen ZXing camera scanner and passes the decoded text of a result to the listener
 * set through setQRCodeListener, then navigates back through the activity. Flash, auto-focus,
 * selected formats and camera id are written to the instance state and read back when the view is
 * recreated. The camera starts in onResume with those settings and stops in onPause.
 */
package com.pelvalin.integratech.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.zxing.Result;
import com.pelvalin.integratech.FragmentStateManager;
import com.pelvalin.integratech.R;

import java.util.ArrayList;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

public class ScanFragment extends Fragment implements ZXingScannerView.ResultHandler {

    private static final String FLASH_STATE = "FLASH_STATE";

    private static final String AUTO_FOCUS_STATE = "AUTO_FOCUS_STATE";

    private static final String SELECTED_FORMATS = "SELECTED_FORMATS";

    private static final String CAMERA_ID = "CAMERA_ID";

    private ZXingScannerView mScannerView;

    private boolean mFlash;

    private QRCodeListener qrCodeListener;

    private ArrayList<Integer> mSelectedIndices;

    /**
     * -1 is the value for a fresh start and the fallback when restoring from a saved state.
     */
    private int mCameraId = -1;

    private boolean mAutoFocus;


    public ScanFragment() {
    }

    public void setQRCodeListener(QRCodeListener qrCodeListener) {
        this.qrCodeListener = qrCodeListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A new scanner view is created each time the view is built. State comes from the saved
        // bundle or from fresh defaults: flash off, auto-focus on, no formats and camera -1.
        mScannerView = new ZXingScannerView(getActivity());
        if (savedInstanceState != null) {
            mFlash = savedInstanceState.getBoolean(FLASH_STATE, false);
            mAutoFocus = savedInstanceState.getBoolean(AUTO_FOCUS_STATE, true);
            mSelectedIndices = savedInstanceState.getIntegerArrayList(SELECTED_FORMATS);
            mCameraId = savedInstanceState.getInt(CAMERA_ID, -1);
        } else {
            mFlash = false;
            mAutoFocus = true;
            mSelectedIndices = null;
            mCameraId = -1;
        }
        return mScannerView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu is replaced with the overflow menu only while the QR camera state is active.
        if (FragmentStateManager.getInstance().isState(FragmentStateManager.FragmentState.QR_CAMERA)) {
            menu.clear();
            if (this.getActivity() != null) {
                this.getActivity().getMenuInflater().inflate(R.menu.overflow_menu, menu);
            }
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is not called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The result handler is attached on every resume, and flash and auto-focus are applied
        // after the camera has started.
        mScannerView.setResultHandler(this);
        // Start camera on resume
        mScannerView.startCamera(mCameraId);
        mScannerView.setFlash(mFlash);
        mScannerView.setAutoFocus(mAutoFocus);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(FLASH_STATE, mFlash);
        outState.putBoolean(AUTO_FOCUS_STATE, mAutoFocus);
        outState.putIntegerArrayList(SELECTED_FORMATS, mSelectedIndices);
        outState.putInt(CAMERA_ID, mCameraId);
    }

    @Override
    public void handleResult(Result rawResult) {
        // Passes the decoded text on, then goes back. The back press is skipped when the fragment
        // has no activity.
        qrCodeListener.onQRReceived(rawResult.getText());
        if (getActivity() != null) {
            getActivity().onBackPressed();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Releases the camera while paused. onResume starts it again.
        mScannerView.stopCamera();           // Stop camera on pause
    }

    public interface QRCodeListener {
        void onQRReceived(String qr);
    }
}
