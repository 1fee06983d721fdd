/*
 * Drives a firmware update in two stages: a background thread copies the firmware url stored in
 * preferences into cache/firmware.zip, then on the UI thread DfuServiceInitiator starts DfuService
 * on that zip for the master device's address. Progress arrives through a listener registered in
 * onCreate and unregistered in onDestroy, which updates the status text and progress bar. A failed
 * download and a DFU error both end with an error message in the status text; nothing retries.
 */
package com.prilenex.triples.dfu;

import android.os.Bundle;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.prilenex.service.utils.LogHelper;
import com.prilenex.triples.MainApplication;
import com.prilenex.triples.PreferenceManager;
import com.prilenex.triples.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuProgressListenerAdapter;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

/**
 * Firmware update of the master device: downloads the firmware file named in the preferences to
 * the cache, then runs the Nordic DFU service for the master's address and shows its progress and
 * result.
 */
public class DfuActivity extends AppCompatActivity {
    private final String logTag = "DfuActivity";

    private TextView statusText;
    private ProgressBar progressBar;

    /**
     * The adapter lets only the callbacks of interest be overridden; the rest keep the library's
     * empty defaults.
     */
    private final DfuProgressListener dfuProgressListener = new DfuProgressListenerAdapter() {
        @Override
        public void onDeviceConnecting(String deviceAddress) {
            statusText.setText(R.string.dfu_status_connecting);
        }

        @Override
        public void onProgressChanged(String deviceAddress, int percent, float speed, float avgSpeed, int currentPart, int partsTotal) {
            // The same percent drives both the bar and the text, e.g. 42 sets the bar to 42 and
            // formats the progress string with 42.
            progressBar.setProgress(percent);
            statusText.setText(getString(R.string.dfu_status_progress, percent));
        }

        @Override
        public void onDfuCompleted(String deviceAddress) {
            LogHelper.log(false, logTag, "onDfuCompleted", deviceAddress);
            progressBar.setProgress(100);
            statusText.setText(R.string.dfu_status_completed);
        }

        @Override
        public void onDfuAborted(String deviceAddress) {
            statusText.setText(R.string.dfu_status_aborted);
        }

        @Override
        public void onError(String deviceAddress, int error, int errorType, String message) {
            LogHelper.log(false, logTag, "onError", error + " " + message);
            statusText.setText(getString(R.string.dfu_status_error, message));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dfu_activity);
        setTitle(R.string.dfu_title);
        statusText = findViewById(R.id.dfu_text_status);
        progressBar = findViewById(R.id.dfu_progress);
        findViewById(R.id.dfu_button_close).setOnClickListener(v -> finish());

        String dfuImage = PreferenceManager.getString(this, "SHARED_KEY_MASTER_DEVICE_DFU_IMAGE");
        // An empty preference skips Glide and leaves the image view as laid out.
        if (!dfuImage.equals(""))
            Glide.with(this).load(dfuImage).into((ImageView) findViewById(R.id.dfu_image));

        // Registered before the download starts, so the listener is in place by the time startDfu
        // launches the service.
        DfuServiceListenerHelper.registerProgressListener(this, dfuProgressListener);
        downloadFirmware(PreferenceManager.getString(this, "SHARED_KEY_MASTER_DEVICE_FIRMWARE"));
    }

    @Override
    protected void onDestroy() {
        DfuServiceListenerHelper.unregisterProgressListener(this, dfuProgressListener);
        super.onDestroy();
    }

    private void downloadFirmware(String fileUrl) {
        LogHelper.log(false, logTag, "downloadFirmware", fileUrl);
        statusText.setText(R.string.dfu_status_downloading);
        // Fixed name in the app cache; FileOutputStream truncates it, so each run overwrites the
        // previous download.
        File file = new File(getCacheDir(), "firmware.zip");
        // Network I/O runs on a plain thread because Android forbids it on the main thread;
        // results return through runOnUiThread.
        new Thread(() -> {
            // try-with-resources closes both streams even when copying fails, before the catch
            // reports the error.
            try (InputStream in = new URL(fileUrl).openStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                // Copies in 8 KB chunks until read returns -1 at end of stream.
                int count;
                while ((count = in.read(buffer)) > 0) out.write(buffer, 0, count);
                // Reached only when the whole copy finished without an exception.
                runOnUiThread(() -> startDfu(file.getPath()));
            } catch (IOException e) {
                // Also covers a malformed url, since MalformedURLException is an IOException.
                LogHelper.log(false, logTag, "downloadFirmware", e.toString());
                runOnUiThread(() -> statusText.setText(getString(R.string.dfu_status_error, e.toString())));
            }
        }).start();
    }

    private void startDfu(String filePath) {
        // The address comes from the shared DataManagement at start time, not from anything passed
        // into the download.
        String address = MainApplication.dataManagement.getMasterDeviceInfo().getDeviceAddress();
        LogHelper.log(false, logTag, "startDfu", address + " " + filePath);
        statusText.setText(R.string.dfu_status_starting);
        // setZip hands the downloaded package to the library; DfuService is the app's
        // DfuBaseService subclass that performs the transfer.
        new DfuServiceInitiator(address).setZip(filePath).start(this, DfuService.class);
    }
}
