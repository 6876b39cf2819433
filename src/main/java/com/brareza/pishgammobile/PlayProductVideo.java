/*
 * Plays one video whose address arrives in the launching intent under "videoAddress". The URI is
 * set on the VideoView during creation, but playback starts only when the play image is tapped.
 * That tap also attaches playback controls and hides the image. Across recreation, the playback
 * position is saved in the state bundle and sought back to on restore.
 */
package com.brareza.pishgammobile;

import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.VideoView;

public class PlayProductVideo extends AppCompatActivity {

    VideoView productVideo;

    MediaController mediaController;

    /**
     * Holds the position read back from the saved state, in milliseconds as VideoView reports it.
     */
    private int videoPosition=0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_play_product_video);
        FrameLayout videoBox= (FrameLayout) findViewById(R.id.video_box);
        videoBox.setVisibility(View.VISIBLE);
        productVideo= (VideoView) findViewById(R.id.product_video);

        String videoAddress=getIntent().getStringExtra("videoAddress");

        productVideo.setVideoURI(Uri.parse(videoAddress));

        final ImageView mPlayButton= (ImageView) findViewById(R.id.play_button);
        mPlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checking isPlaying keeps a repeat tap from building another controller while
                // playback runs, though the button is hidden after the first start anyway.
                if(!productVideo.isPlaying()) {
                    mediaController = new MediaController(PlayProductVideo.this);
                    mediaController.setAnchorView(productVideo);
                    productVideo.setMediaController(mediaController);
                    productVideo.start();
                    mediaController.show();
                    mPlayButton.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The position is read before pausing, so the saved value is where playback stood.
        savedInstanceState.putInt("videoPosition", productVideo.getCurrentPosition());
        productVideo.pause();
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        videoPosition = savedInstanceState.getInt("videoPosition");
        productVideo.seekTo(videoPosition);
    }

    public void manageClicks(View v){
        switch (v.getId()){
            case R.id.back_button:
                finish();
                break;
        }
    }
}
