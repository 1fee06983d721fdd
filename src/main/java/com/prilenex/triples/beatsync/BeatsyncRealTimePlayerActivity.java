package com.prilenex.triples.beatsync;

import android.view.View;
import android.widget.VideoView;

import com.prilenex.triples.classmodels.SyncPlayInfo;

/**
 * Plays the selected REALTIME sync play: the light stick follows the live show through the BeatSync
 * service, with the title, status and play time shown as for VOD/live but no video.
 */
public class BeatsyncRealTimePlayerActivity extends BeatsyncVodLivePlayerActivity {

    @Override
    protected void playVideo(VideoView videoView, SyncPlayInfo syncPlayInfo) {
        // Nothing is played; the stick follows the sync started in the base onCreate.
        videoView.setVisibility(View.GONE);
    }
}
