/*
 * Configures the Nordic DFU background service that DfuManager launches: its notification targets
 * DfuActivity, and isDebug returns true so the library runs in debug mode.
 */
package com.zenlator.cgmlib.dfu;

import android.app.Activity;

import androidx.annotation.Nullable;

import com.zenlator.cgmlib.DfuActivity;

import no.nordicsemi.android.dfu.DfuBaseService;

public class CgmDfuService extends DfuBaseService {
    @Nullable
    @Override
    protected Class<? extends Activity> getNotificationTarget() {
        return DfuActivity.class;
    }

    @Override
    protected boolean isDebug() {
        return true;
    }
}
