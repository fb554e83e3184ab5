/*
 * Plays one Video, passed as the "video" extra, in a VideoView with a toolbar and a control
 * container that hide themselves. Two main-thread Handlers work here: sleepHandler runs
 * videoSleepRunnable to hide the controls 3 s after the latest show or play/pause tap, and
 * videoUpdateHandler moves the seek bar to the playback position every second. toolbarHidden
 * records whether the controls are hidden; it is flipped by taps and set by the hide runnable and
 * by playback completion. The seek bar seeks on release, and onDestroy drops both handlers'
 * pending work.
 */
package com.dn.forefront2;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

public class VideoPlayer extends AppCompatActivity
{

    Toolbar toolbar;

    FrameLayout videoContainer;

    RelativeLayout container01;

    TextView videoName;

    VideoView videoView;
    ImageView playIcon;
    SeekBar videoProgress;

    Video video;

    Handler sleepHandler;
    /**
     * Shared by the touch listeners, the hide runnable and the completion listener; true means the
     * toolbar and container01 are invisible.
     */
    boolean toolbarHidden = false;
    public Runnable videoSleepRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // The handler lives on the main thread, so runOnUiThread here runs the body at once;
            // it keeps the view changes on the UI thread.
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    toolbar.setVisibility(View.INVISIBLE);
                    container01.setVisibility(View.INVISIBLE);

                    toolbarHidden = true;
                }
            });
        }
    };

    Handler videoUpdateHandler;



    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_player);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("Video");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        // The extra must hold a Video; without it, video is null and the next use of it below
        // throws.
        video = (Video) getIntent().getSerializableExtra("video");

        videoContainer = (FrameLayout) findViewById(R.id.video_container);
        container01 = (RelativeLayout) findViewById(R.id.container01);

        videoName = (TextView) findViewById(R.id.name);
        videoName.setText(video.getDisplayName());

        videoView = (VideoView) findViewById(R.id.video);
        videoView.setVideoPath(video.getPath());
        // VideoView remembers the start request and begins playing once the player is prepared.
        videoView.start(); // start playing as soon as activity launches

        playIcon = (ImageView) findViewById(R.id.play_icon);

        videoProgress = (SeekBar) findViewById(R.id.video_progress);
        videoProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            // Holds the last progress reported; seeking waits until the finger lifts. Progress is
            // in milliseconds because onPrepared sets max to the duration, so on a 120000 ms
            // video, releasing at the middle seeks to 60000, one minute in.
            int position;

            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b)
            {
                position = i;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
                videoView.seekTo(position);
            }
        });


        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
        {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer)
            {
                // Completion brings the controls back and shows the play icon, so a tap on it
                // starts playback again.
                toolbar.setVisibility(View.VISIBLE);
                container01.setVisibility(View.VISIBLE);

                playIcon.setImageResource(R.drawable.play_white);
                toolbarHidden = false; // just to set state
            }
        });


        videoView.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View view, MotionEvent event)
            {
                if(event.getAction() == MotionEvent.ACTION_DOWN)
                {
                    // Tapping the video toggles the controls. As in the container listener
                    // below, a show drops the pending hide and schedules a new one.
                    toolbarHidden = !toolbarHidden;

                    if (toolbarHidden)
                    {
                        toolbar.setVisibility(View.INVISIBLE);
                        container01.setVisibility(View.INVISIBLE);
                    }
                    else
                    {
                        toolbar.setVisibility(View.VISIBLE);
                        container01.setVisibility(View.VISIBLE);

                        sleepHandler.removeCallbacks(videoSleepRunnable);
                        sleepHandler.postDelayed(videoSleepRunnable, 3000);
                    }
                }

                // The touch is consumed, so the container's listener below does not toggle the
                // controls back.
                return true;
            }
        });


        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
        {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer)
            {
                // Until preparation finishes, the bar keeps the max from its layout.
                videoProgress.setMax(mediaPlayer.getDuration());
            }
        });


        videoContainer.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View view, MotionEvent event)
            {
                if(event.getAction() == MotionEvent.ACTION_DOWN)
                {
                    toolbarHidden = !toolbarHidden;

                    if (toolbarHidden)
                    {
                        toolbar.setVisibility(View.INVISIBLE);
                        container01.setVisibility(View.INVISIBLE);
                    }
                    else
                    {
                        toolbar.setVisibility(View.VISIBLE);
                        container01.setVisibility(View.VISIBLE);

                        // A pending hide is dropped first, so the controls hide 3 s after the
                        // latest show.
                        sleepHandler.removeCallbacks(videoSleepRunnable);
                        sleepHandler.postDelayed(videoSleepRunnable, 3000);
                    }
                }

                return false;
            }
        });


        // Created after the listeners that use it; they can only run after onCreate returns, when
        // it is already set. The first hide is scheduled 3 s after launch.
        sleepHandler = new Handler();
        sleepHandler.postDelayed(videoSleepRunnable, 3000);


        videoUpdateHandler = new Handler();
        // Updates the seek bar every 1000 ms while the activity is alive; onDestroy removes it.
        videoUpdateHandler.postDelayed(new Runnable() {
            @Override
            public void run()
            {
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        videoProgress.setProgress(videoView.getCurrentPosition());
                    }
                });

                // Re-posts this same runnable, so the update repeats every 1000 ms until onDestroy
                // removes it.
                videoUpdateHandler.postDelayed(this, 1000);
            }
        }, 1000);

    }



    /**
     * After the inversion the flag means "play now": a paused video gives false, flipped to true,
     * so it starts and shows the pause icon; a playing one is paused and shows the play icon.
     */
    public void playOrPauseVideo(View view)
    {
        boolean isPlaying = videoView.isPlaying();
        if (!isPlaying)
            isPlaying = true;
        else
            isPlaying = false;

        if (isPlaying)
        {
            videoView.start();
            playIcon.setImageResource(R.drawable.pause_white);
        }
        else
        {
            videoView.pause();
            playIcon.setImageResource(R.drawable.play_white);
        }

        // schedule hiding the controls, 3 s after this tap
        sleepHandler.removeCallbacks(videoSleepRunnable);
        sleepHandler.postDelayed(videoSleepRunnable, 3000);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem itm)
    {
        switch (itm.getItemId())
        {
            case android.R.id.home:
                // Stops the player before closing the activity; this path and onBackPressed do the
                // same.
                if (videoView.isPlaying())
                    videoView.stopPlayback();
                finish();
                break;
        }
        return false;
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Removing every callback stops the repeating seek bar update and any pending hide from
        // touching views after the activity is gone.
        videoUpdateHandler.removeCallbacksAndMessages(null);
        sleepHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onBackPressed()
    {
        if (videoView.isPlaying())
            videoView.stopPlayback();
        super.onBackPressed();
    }

}
