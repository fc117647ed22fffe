/*
 * Full-screen activity that streams a video from an address passed in intent extras and reports
 * each outcome to Unity by messaging the CrossPromoAdsManager object (VideoClicked, VideoCanceled,
 * VideoSuccess or VideoFail). onCreate reads the extras and wires the views, surfaceCreated builds
 * one static MediaPlayer and prepares it asynchronously, and onPrepared sizes the surface, resumes
 * from any saved position, starts playback and schedules the close button. The player is released
 * on each pause and on destroy, and savedPosition carries playback across that rebuild. The static
 * mActivity, set in onCreate, serves as the player's listener and as the dialog context.
 */
package com.lannozo.cpads;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import com.unity3d.player.UnityPlayer;

public class CPVideoPlayer extends Activity implements SurfaceHolder.Callback,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Null means no player exists; surfaceCreated checks this before building one, and
     * releaseMediaPlayer resets it to null.
     */
    private static MediaPlayer mediaPlayer = null;
    /**
     * Milliseconds captured on pause; onPrepared seeks here only when it is nonzero, so zero means
     * play from the start.
     */
    private int savedPosition = 0;
    private boolean isLooping = false;
    private SurfaceHolder vidHolder;
    private SurfaceView vidSurface;
    private ProgressBar spinner;
    /**
     * Lets onResume rebuild the player only when a surface is already there to draw on.
     */
    private boolean hasSurface = false;
    /**
     * Delay in seconds before the close button appears; onPrepared multiplies it by 1000, so the
     * default 2 gives 2000 ms.
     */
    private int mExitTime = 2;

    public static CPVideoPlayer mActivity;

    String vidAddress = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = this;
        Log.d("CPVIDEO", "creating activity!");
        setContentView(R.layout.video_player);
        spinner = findViewById(R.id.progressBar1);

        // Extras are optional; without them the address stays empty and the looping and exit-time
        // defaults stand.
        Bundle b = getIntent().getExtras();
        if(b != null)
        {
            vidAddress = b.getString("source");
            String loop = b.getString("loop");
            // Only the exact string "TRUE" enables looping; the plugin upper-cases its value, so a
            // caller's "true" still matches.
            if(loop != null && loop.equals("TRUE"))
                isLooping =true;
            else
                isLooping =false;

            String exitTime = b.getString("exitTime");
            // parseInt throws on null or non-numeric input such as "abc", and the catch falls back
            // to 2 seconds.
            try
            {
                 mExitTime = Integer.parseInt(exitTime);
            }
            catch (Exception e)
            {
                mExitTime = 2;
            }
        }

        vidSurface = findViewById(R.id.surfView);

        vidSurface.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Tapping the video counts as a click and closes the player.
                UnityPlayer.UnitySendMessage("CrossPromoAdsManager", "VideoClicked", "");
                finish();
            }
        });

        vidHolder = vidSurface.getHolder();
        vidHolder.addCallback(this);

        spinner.setVisibility(View.VISIBLE);

        Button clickButton = findViewById(R.id.cvpCloseBtn);
        // Stays hidden until the delayed task in onPrepared, or onError, shows it.
        clickButton.setVisibility(View.GONE);
        clickButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing while the video still plays reports a cancel; once playback has stopped
                // it reports success.
                if(mediaPlayer != null && mediaPlayer.isPlaying())
                    UnityPlayer.UnitySendMessage("CrossPromoAdsManager", "VideoCanceled", "");
                else
                    UnityPlayer.UnitySendMessage("CrossPromoAdsManager", "VideoSuccess", "");
                finish();
            }
        });
    }

    public void onPause() {
        if (mediaPlayer != null) {
            Log.d("CPVIDEO", "PAUZUJE PLAYER!");
            // Read before the release below, so that onPrepared can seek back to this point.
            savedPosition = mediaPlayer.getCurrentPosition();
        }

        // The player is released on every pause; surfaceCreated, or onResume while the surface
        // stayed, builds a new one on return.
        releaseMediaPlayer();
        super.onPause();
    }


    @Override
    protected void onDestroy() {
        releaseMediaPlayer();
        super.onDestroy();
    }

    public void onResume() {
        super.onResume();
        if (mediaPlayer != null) {
            Log.d("CPVIDEO", "STARTUJE PLAYER!");
        } else if (hasSurface) {
            // The surface survived the pause, so surfaceCreated will not fire again; calling it
            // directly rebuilds the player.
            surfaceCreated(vidHolder);
        }
    }

    private void releaseMediaPlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.d("CPVIDEO", "create surface!");
        hasSurface = true;

        try {
            if (mediaPlayer == null) {
                Log.d("CPVIDEO", "NEW PLAYER!");
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setOnPreparedListener(mActivity);
                mediaPlayer.setOnErrorListener(mActivity);
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mediaPlayer.setDataSource(vidAddress);
                // prepareAsync returns at once, and onPrepared finishes the setup when the stream
                // is ready.
                mediaPlayer.prepareAsync();
            }


            // Runs for an existing player as well as a new one, so the display is attached either
            // way.
            mediaPlayer.setDisplay(vidHolder);
        } catch (Exception e) {
            // Any setup failure, such as a bad data source, reports VideoFail and closes the
            // activity.
            e.printStackTrace();
            UnityPlayer.UnitySendMessage("CrossPromoAdsManager", "VideoFail", "");
            finish();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        hasSurface = false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        int videoWidth = mediaPlayer.getVideoWidth();
        // Get the height of the movie
        int videoHeight = mediaPlayer.getVideoHeight();
        //Get the width of the screen
        int screenWidth = getWindowManager().getDefaultDisplay().getWidth();
        int screenHeight = getWindowManager().getDefaultDisplay().getHeight();
        // Get the SurfaceView layout parameters
        android.view.ViewGroup.LayoutParams lp = vidSurface.getLayoutParams();
        // In portrait the video fills the width and the height keeps the aspect ratio: a 1280x720
        // video on a 1080x1920 screen gets 720/1280*1080 = 607. The float cast matters, because
        // integer 720/1280 would give 0.
        if(screenHeight > screenWidth)
        {
            lp.width = screenWidth;
            lp.height = (int) ((float) videoHeight / videoWidth * screenWidth);
        }
        else
        {
            // In landscape, or on a square screen, the video fills the height: a 640x480 video on
            // a 1920x1080 screen gets 640/480*1080 = 1440 wide.
            lp.width = (int) ((float) videoWidth / videoHeight * screenHeight);
            lp.height = screenHeight;
        }

        vidSurface.setLayoutParams(lp);

        if (savedPosition != 0) {
            mediaPlayer.seekTo(savedPosition);
        }

        mediaPlayer.setLooping(isLooping);

        try {
            // If start fails, the spinner is hidden, VideoFail is sent, and the method returns
            // before the close button is scheduled.
            mediaPlayer.start();
        } catch (Exception e) {
            UnityPlayer.UnitySendMessage("CrossPromoAdsManager", "VideoFail", "");
            if (spinner != null) {
                spinner.setVisibility(View.GONE);
            }
            finish();
            return;
        }

        // Shows the close button after mExitTime seconds; it is looked up again and null-checked,
        // because the activity may have finished by then.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Button exitButton = findViewById(R.id.cvpCloseBtn);
                if(exitButton != null)
                    exitButton.setVisibility(View.VISIBLE);
            }
        }, mExitTime * 1000);

        if (vidSurface != null) {
            vidSurface.setKeepScreenOn(true);
        }
        if (spinner != null) {
            spinner.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
    }

    @Override
    public void onBackPressed()
    {
        Log.d("CPVIDEO", "onBackPressed Called");
        // Follows the same rule as the close button: cancel while playing, success otherwise.
        if(mediaPlayer != null && mediaPlayer.isPlaying())
            UnityPlayer.UnitySendMessage("CrossPromoAdsManager", "VideoCanceled", "");
        else
            UnityPlayer.UnitySendMessage("CrossPromoAdsManager", "VideoSuccess", "");
        super.onBackPressed();
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        Log.e("CPVIDEO", "Streaming error " + what + " extra " + extra);

        // On error the close button is shown at once, so the user always has a way out.
        Button exitButton = findViewById(R.id.cvpCloseBtn);
        if(exitButton != null)
            exitButton.setVisibility(View.VISIBLE);

        AlertDialog.Builder alert;
        // The Material alert theme only exists from API 21, so older devices get the default
        // dialog.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            alert = new AlertDialog.Builder(mActivity, android.R.style.Theme_Material_Dialog_Alert);
        }
        else
        {
            alert = new AlertDialog.Builder(mActivity);
        }

        alert
                .setTitle("Error")
                .setMessage("what " + what + " extra " + extra)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    // Both dialog buttons end the same way, reporting VideoFail and closing the
                    // activity.
                    public void onClick(DialogInterface dialog, int id) {
                                    UnityPlayer.UnitySendMessage("CrossPromoAdsManager", "VideoFail", "");
                                    finish();
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                UnityPlayer.UnitySendMessage("CrossPromoAdsManager", "VideoFail", "");
                                finish();
                            }
                        })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();

        // Returning true marks the error as handled; returning false would make MediaPlayer invoke
        // its completion listener.
        return true;
    }
}
