/*
 * Resolves a sync play from the intent extra or the shared DataManagement, shows its title, and
 * starts its video through the overridable playVideo hook. It then registers itself as the
 * BeatSync service listener and asks the service to sync that play id. The service's status and
 * play-time callbacks update two fields and redraw a single status line from both. onDestroy
 * undoes the setup in reverse: it stops the video, stops the sync, and makes
 * MainActivity.appContext the service listener again.
 */
package com.prilenex.triples.beatsync;

import android.bluetooth.BluetoothDevice;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import com.prilenex.service.BeatSyncServiceInterface;
import com.prilenex.service.BeatSyncServiceManager;
import com.prilenex.service.beatlight.classmodels.BeatlightInfo;
import com.prilenex.service.utils.LogHelper;
import com.prilenex.triples.MainActivity;
import com.prilenex.triples.MainApplication;
import com.prilenex.triples.R;
import com.prilenex.triples.classmodels.SyncPlayInfo;

/**
 * Plays the selected VOD or live sync play: its video under its title, while the light stick follows
 * the same play through the BeatSync service. The service's player status and play time show below;
 * closing stops the sync and hands the service back to MainActivity.
 */
public class BeatsyncVodLivePlayerActivity extends AppCompatActivity implements BeatSyncServiceInterface {

    private static final String logTag = "[BeatsyncPlayer]";

    private VideoView videoView;
    private TextView statusText;
    /**
     * Starts empty so the status line can be drawn when a play-time callback arrives before any
     * player status.
     */
    private String playerStatus = "";
    /**
     * Holds whatever the service last reported, in the service's own unit.
     */
    private int playTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.beatsync_activity_player);

        // MainActivity passes the play as an extra only on its resume path; otherwise it is the stored selection.
        SyncPlayInfo syncPlayInfo = getIntent().hasExtra("EXTRA_KEY_DATA_SYNCPLAYER")
                ? (SyncPlayInfo) getIntent().getSerializableExtra("EXTRA_KEY_DATA_SYNCPLAYER")
                : MainApplication.dataManagement.getSyncPlayInfo();
        // If there is neither an extra nor a stored selection, syncPlayInfo is null and this line
        // throws.
        LogHelper.log(false, logTag, "onCreate", syncPlayInfo.getSyncPlayId() + " " + syncPlayInfo.getPlayType());

        ((TextView) findViewById(R.id.beatsync_player_title)).setText(syncPlayInfo.getTitle());
        statusText = findViewById(R.id.beatsync_player_status);
        videoView = findViewById(R.id.beatsync_player_video);
        // This is the subclass hook; the realtime player hides the view here instead of loading a
        // URL.
        playVideo(videoView, syncPlayInfo);

        // Without a service manager no sync starts and no status arrives, so the status line stays
        // blank while the video still plays.
        if (MainApplication.beatSyncServiceManager != null) {
            // The listener is set before startSync so callbacks produced by starting the sync
            // reach this screen.
            MainApplication.beatSyncServiceManager.setServiceInterface(this);
            MainApplication.beatSyncServiceManager.startSync(syncPlayInfo.getSyncPlayId());
        }
    }

    protected void playVideo(VideoView videoView, SyncPlayInfo syncPlayInfo) {
        videoView.setVideoURI(Uri.parse(syncPlayInfo.getContentUrl()));
        videoView.start();
    }

    @Override
    protected void onDestroy() {
        LogHelper.log(false, logTag, "ACTIVITY", "onDestroy");
        videoView.stopPlayback();
        if (MainApplication.beatSyncServiceManager != null) {
            MainApplication.beatSyncServiceManager.stopSync();
            // The cast requires appContext to be an object that implements
            // BeatSyncServiceInterface.
            MainApplication.beatSyncServiceManager.setServiceInterface((BeatSyncServiceInterface) MainActivity.appContext);
        }
        super.onDestroy();
    }

    private void showStatus() {
        // Service callbacks may arrive off the main thread, so the text is set on the UI thread;
        // each redraw combines the latest status text and playTime, for example 42, in one format
        // string.
        runOnUiThread(() -> statusText.setText(getString(R.string.beatsync_player_status, playerStatus, playTime)));
    }

    @Override
    public void onBeatSyncPlayerStatus(BeatSyncServiceManager.SyncPlayerStatus syncPlayerStatus) {
        LogHelper.log(false, logTag, "onBeatSyncPlayerStatus", syncPlayerStatus.toString());
        // The text is kept so later play-time redraws still show the last status.
        playerStatus = syncPlayerStatus.toString();
        showStatus();
    }

    @Override
    public void onBeatSyncPlayTime(int currentPlayTime) {
        playTime = currentPlayTime;
        showStatus();
    }

    @Override
    public void onBeatSyncConnectionStatus(BeatSyncServiceManager.ConnectionStatus connectionStatus) {
        LogHelper.log(false, logTag, "onBeatSyncConnectionStatus", connectionStatus.toString());
    }

    /**
     * Button and device-info events are ignored on this screen.
     */
    @Override
    public void onBeatSyncButtonStatus(BluetoothDevice device, int rssiValue, BeatSyncServiceManager.ButtonStatus buttonStatus) {
    }

    @Override
    public void onBeatSyncErrorStatus(BeatSyncServiceManager.ErrorStatus errorStatus) {
        LogHelper.log(false, logTag, "onBeatSyncErrorStatus", errorStatus.toString());
    }

    @Override
    public void onBeatlightInfo(BluetoothDevice device, BeatlightInfo beatlightInfo) {
    }
}
