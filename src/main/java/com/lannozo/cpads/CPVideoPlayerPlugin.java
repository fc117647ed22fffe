/*
 * Static bridge that launches the video player activity. LoadStream stores the stream settings,
 * turning nulls into defaults (source "", exit time "2", loop "FALSE"). StartVideo then packs the
 * source, loop and exit-time settings into extras and starts CPVideoPlayer from the given
 * activity. Calling StartVideo before LoadStream sends the initial empty strings.
 */
package com.lannozo.cpads;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class CPVideoPlayerPlugin {
    private static Activity mMainActivity = null;

    private static String mSource = "";
    private static String mDuration = "";
    private static String mExitTime = "";
    private static String mLoop = "";

    public static void LoadStream(String source, String duration, String exitTime, String loop)
    {
        if(source != null)
            mSource = source;
        else
            mSource = "";

        mDuration = duration;

        if(exitTime != null)
            mExitTime = exitTime;
        else
            mExitTime = "2";

        if(loop != null)
            mLoop = loop.toUpperCase();
        else
            mLoop = "FALSE";

    }

    public static void StartVideo(Activity act)
    {
        mMainActivity = act;
        Intent playVideo = new Intent(mMainActivity, CPVideoPlayer.class);
        Bundle b = new Bundle();
        b.putString("source", mSource);
        b.putString("loop", mLoop);
        b.putString("exitTime", mExitTime);
        playVideo.putExtras(b);
        mMainActivity.startActivity(playVideo);
    }
}
