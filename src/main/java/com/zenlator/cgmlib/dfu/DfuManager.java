/*
 * Runs a firmware update over Bluetooth through the Nordic DFU library as a process-wide
 * singleton. startDfuService builds a DfuServiceInitiator for the device address and zip path and
 * launches CgmDfuService. Progress comes back only through the listener that
 * registerDfuProgressListener attaches, so events reach this class only while it is registered.
 * That listener forwards progress, completion and errors to the single OnProgressChangeListener
 * stored by setOnProgressChangeListener. It also tracks whether the DFU process has started, which
 * decides the log line written on error.
 */
package com.zenlator.cgmlib.dfu;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import com.zenlator.cgmlib.LogUtils;
import com.zenlator.cgmlib.constants.ErrorCode;

import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuProgressListenerAdapter;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

public class DfuManager {

    private DfuManager() {
    }

    private static class Holder {
        private static final DfuManager INSTANCE = new DfuManager();
    }

    public static DfuManager getInstance() {
        return DfuManager.Holder.INSTANCE;
    }

    /**
     * Fixed offset added to every reported percentage; because it is final and 0, values pass
     * through unchanged, so 40 stays 40.
     */
    public final int mProgress = 0;


    /**
     * State codes passed as the first argument of onStateChange: NORMAL_OPERATION comes with a
     * percentage, and COMPLETE_OPERATION comes with progress 1.
     */
    public static final int NORMAL_OPERATION = 0x01;
    public static final int COMPLETE_OPERATION = 0x02;

    /**
     * Apart from the other codes and from the Constants.STATE_* values the OTA flow hands on.
     */
    public static final int ABNORMAL_OPERATION = 0x05;

    public static final int ABNORMAL_OPERATION_RECOVERY = 0x03;

    private OnProgressChangeListener progressChangeListener;

    /**
     * mac is the address the initiator connects to, and filePath must point to a DFU zip package;
     * setZip(null, filePath) selects the file by path rather than by URI. The bond is not kept,
     * and the service notification stays enabled.
     */
    public void startDfuService(Context context, String mac, String name, String filePath) {

        // On Android 8.0 and later a notification channel must exist before the service posts its
        // notification, so the library's channel is created first.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            DfuServiceInitiator.createDfuNotificationChannel(context);
        }
        final DfuServiceInitiator starter = new DfuServiceInitiator(mac)
                .setDeviceName(name)
                .setKeepBond(false)
                .setDisableNotification(false);
        starter.setZip(null, filePath);
        starter.start(context, CgmDfuService.class);

    }

    public void setOnProgressChangeListener(OnProgressChangeListener progressChangeListener) {
        this.progressChangeListener = progressChangeListener;
    }

    /**
     * Lets callers report a state of their own choosing through the same listener; it does nothing
     * when no listener is set.
     */
    public void updateProgress(int state, int progress) {
        if (progressChangeListener != null) {
            progressChangeListener.onStateChange(state, mProgress + progress);
        }
    }


    /**
     * Set true when the DFU process has started, and reset to false on each new connection
     * attempt; onError reads it only to choose which message to log.
     */
    private boolean isDfuModeEnable;

    /**
     * Adapter, so only the callbacks of interest are overridden; it receives nothing until
     * registerDfuProgressListener registers it.
     */
    private final DfuProgressListener dfuProgressListener = new DfuProgressListenerAdapter() {
        @Override
        public void onDeviceConnecting(@NonNull final String deviceAddress) {
            LogUtils.e("DfuManager onDeviceConnecting");

            isDfuModeEnable = false;
        }

        @Override
        public void onDfuProcessStarting(@NonNull final String deviceAddress) {
            LogUtils.e("DfuManager onDfuProcessStarting");

        }

        @Override
        public void onProgressChanged(@NonNull String deviceAddress, int percent, float speed, float avgSpeed, int currentPart, int partsTotal) {
            super.onProgressChanged(deviceAddress, percent, speed, avgSpeed, currentPart, partsTotal);
            LogUtils.e("DfuManager onDfuProcessStarting :" + percent);

            // Only percentages divisible by 20 are forwarded (0, 20, 40, 60, 80, 100); a value
            // such as 37 is logged but not reported.
            if (percent % 20 == 0) {
                if (progressChangeListener != null) {
                    progressChangeListener.onStateChange(NORMAL_OPERATION, mProgress + percent);
                }
            }
        }

        @Override
        public void onDfuCompleted(@NonNull String deviceAddress) {
            super.onDfuCompleted(deviceAddress);
            LogUtils.e("DfuManager onDfuCompleted");
            if (progressChangeListener != null) {
                // Completion reports progress 1, not 100, so listeners must recognise completion
                // by the COMPLETE_OPERATION state rather than by the value.
                progressChangeListener.onStateChange(COMPLETE_OPERATION, 1);
            }
        }

        @Override
        public void onDeviceConnected(@NonNull String deviceAddress) {
            super.onDeviceConnected(deviceAddress);
            LogUtils.e("DfuManager onDeviceConnected");

        }

        @Override
        public void onDfuProcessStarted(@NonNull String deviceAddress) {
            super.onDfuProcessStarted(deviceAddress);
            LogUtils.e("DfuManager onDfuProcessStarted");

            isDfuModeEnable = true;
        }

        @Override
        public void onEnablingDfuMode(@NonNull String deviceAddress) {
            super.onEnablingDfuMode(deviceAddress);
            LogUtils.e("DfuManager onEnablingDfuMode");
        }

        @Override
        public void onFirmwareValidating(@NonNull String deviceAddress) {
            super.onFirmwareValidating(deviceAddress);
            LogUtils.e("DfuManager onFirmwareValidating");
        }

        @Override
        public void onDeviceDisconnecting(String deviceAddress) {
            super.onDeviceDisconnecting(deviceAddress);
            LogUtils.e("DfuManager onDeviceDisconnecting");
        }

        @Override
        public void onDeviceDisconnected(@NonNull String deviceAddress) {
            super.onDeviceDisconnected(deviceAddress);
            LogUtils.e("DfuManager onDeviceDisconnected");
        }

        @Override
        public void onDfuAborted(@NonNull String deviceAddress) {
            super.onDfuAborted(deviceAddress);
            LogUtils.e("DfuManager onDfuAborted");
        }

        @Override
        public void onError(@NonNull String deviceAddress, int error, int errorType, String message) {
            super.onError(deviceAddress, error, errorType, message);
            Log.e("DfuManager", "onError");
            // Both branches only log; the listener receives ERROR_OTA_ERROR either way, and the
            // library's error, errorType and message are not passed on.
            if (isDfuModeEnable) {
                LogUtils.e("OTA出错----DFU模式已开启---->开启2分半计时");
            } else {
                LogUtils.error("OTA出错----DFU模式未开启?---->继续后续流程");
            }
            if (progressChangeListener != null)
                progressChangeListener.onError(ErrorCode.ERROR_OTA_ERROR);
        }
    };

    /**
     * Register and unregister use the same listener instance, so unregisterDfuProgressListener
     * removes exactly what this call added.
     */
    public void registerDfuProgressListener(Context context) {
        DfuServiceListenerHelper.registerProgressListener(context, dfuProgressListener);
    }

    public void unregisterDfuProgressListener(Context context) {
        DfuServiceListenerHelper.unregisterProgressListener(context, dfuProgressListener);
    }
}
