/*
 * Builds a two-button upgrade prompt: when created it reads the master device's current firmware
 * revision and the master theme device's firmware version from DataManagement, shows both, and
 * reports the choice through the listener. setListener must be called before either button is
 * pressed.
 */
package com.prilenex.triples.dfu;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import com.prilenex.service.utils.LogHelper;
import com.prilenex.triples.R;
import com.prilenex.triples.classmodels.DataManagement;
import com.prilenex.triples.classmodels.DeviceInfo;

/** Shows the master device's firmware next to the theme's and offers the upgrade. */
public class DeviceUpgradeDialog extends Dialog {
    private final String logTag = "DeviceUpgradeDialog";
    private final DataManagement dataManagement;
    private DeviceUpgradeDialogListener listener;

    public interface DeviceUpgradeDialogListener {
        void onUpgrade(DeviceInfo deviceInfo);
        void onCancel();
    }

    public DeviceUpgradeDialog(Context context, DataManagement dataManagement) {
        super(context);
        this.dataManagement = dataManagement;
    }

    public void setListener(DeviceUpgradeDialogListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dfu_dialog_device_upgrade);

        // The same DeviceInfo object read here is the one later passed to onUpgrade.
        DeviceInfo masterDeviceInfo = dataManagement.getMasterDeviceInfo();
        String currentVersion = masterDeviceInfo.getFirmwareRevision();
        // The two versions are only shown; nothing here compares them.
        String nextVersion = dataManagement.getMasterThemeDevice().getFirmwareInfo().getVersion();
        LogHelper.log(false, logTag, "onCreate", currentVersion + " -> " + nextVersion);
        ((TextView) findViewById(R.id.dfu_text_current)).setText(getContext().getString(R.string.dfu_current_version, currentVersion));
        ((TextView) findViewById(R.id.dfu_text_next)).setText(getContext().getString(R.string.dfu_next_version, nextVersion));

        // cancel() rather than dismiss(), so any OnCancelListener the caller set runs as well,
        // before onCancel.
        findViewById(R.id.btnCancel).setOnClickListener(v -> {
            cancel();
            listener.onCancel();
        });
        findViewById(R.id.btnConfirm).setOnClickListener(v -> {
            dismiss();
            listener.onUpgrade(masterDeviceInfo);
        });
    }
}
