/*
 * Plays a looping alert sound from an mp3 asset for a set time, with the music stream raised to
 * its maximum, then restores the user's volume. playAlertSound and stopPlay only post messages.
 * The handler thread does the work: startPlaying prepares the player asynchronously, onPrepared
 * starts it, and a delayed stop message ends playback after the requested time.
 */
package com.mivevex.app3.service;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;

import com.mivevex.app3.util.TrackLog;

public class AlertPlayer {
    private static final String LOG_TAG = "Services.Play";

    private static final int MSG_START_PLAYER = 203;
    private static final int MSG_STOP_PLAYER = 202;

    /**
     * Created on the first singleInstance call; the context passed then is kept for all later
     * calls.
     */
    private static AlertPlayer mSinglePlayer;

    private MediaPlayer mMediaPlayer;
    private String mSoundFileName;

    /**
     * A Handler built with no Looper binds to the thread that constructs AlertPlayer, so that
     * thread must have a Looper, and all playback runs on it.
     */
    private Handler mHandler = new PlayerHandler();
    private float mPhoneVolum;

    Context mContext;

    public static AlertPlayer singleInstance(Context context) {
        if (mSinglePlayer == null) {
            mSinglePlayer = new AlertPlayer(context);
        }
        return mSinglePlayer;
    }

    public AlertPlayer(Context context) {
        mContext = context;
    }

    /**
     * Returns false while the player is still preparing, because MediaPlayer only reports playing
     * after start.
     */
    public boolean isPlaying() {
        if (mMediaPlayer == null) {
            return false;
        } else {
            return mMediaPlayer.isPlaying();
        }
    }

    public void stopPlay() {
        mHandler.sendEmptyMessage(MSG_STOP_PLAYER);
    }

    public void playAlertSound(int timeInSec, String soundFileName) {
        Message msg = mHandler.obtainMessage(MSG_START_PLAYER);
        // Seconds become milliseconds for the auto-stop delay; for example, 30 becomes 30000.
        msg.obj = new Integer(timeInSec * 1000);
        // The file name is stored at once, not in the message, so a second call before this
        // message is handled changes the sound that is used.
        mSoundFileName = soundFileName;
        mHandler.sendMessage(msg);
    }

    public class PlayerHandler extends Handler implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener {
        /**
         * -1 means no user volume is saved.
         */
        private int mCurrentVolume = -1;

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_STOP_PLAYER:
                    stopPlaying();
                    break;
                case MSG_START_PLAYER:
                    startPlaying((Integer) msg.obj);
                    break;
                default:
                    break;

            }
        }

        private void stopPlaying() {
            // Drops any pending auto-stop so that it cannot fire later against a newer player.
            mHandler.removeMessages(MSG_STOP_PLAYER);
            if (mMediaPlayer == null) {
                return;
            }
            if (mMediaPlayer.isPlaying()) {
                try {
                    mMediaPlayer.stop();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // The player is released and set to null, which isPlaying and startPlaying read as "no
            // player".
            mMediaPlayer.reset();
            mMediaPlayer.release();
            mMediaPlayer = null;
            TrackLog.d(LOG_TAG, "playe alert sound, ended:");

            // The saved volume is restored only when one was saved, then marked as cleared.
            if (mCurrentVolume != -1) {
                AudioManager am = (AudioManager) (mContext.getSystemService(Context.AUDIO_SERVICE));
                if (am != null) {
                    am.setStreamVolume(AudioManager.STREAM_MUSIC, mCurrentVolume, 0);
                }
                mCurrentVolume = -1;
            }
        }

        private void startPlaying(int playtime) {

            // A request during playback is ignored, including its new duration; the earlier
            // auto-stop stays in place.
            if((mMediaPlayer != null) && (mMediaPlayer.isPlaying())) {
                TrackLog.i(LOG_TAG, "playe alert detected last is not complete, return");
                return;
            }

            try {
                // The asset name gets ".mp3" appended, so "alarm" opens "alarm.mp3". A missing
                // asset throws, and the catch below handles it.
                AssetFileDescriptor afd = mContext.getAssets().openFd(mSoundFileName + ".mp3");
                if (afd == null) {
                    TrackLog.e(LOG_TAG, "playe alert init error");
                    return;
                }

                // A player still preparing or left after an error is released before the new one.
                if (mMediaPlayer != null) {
                    mMediaPlayer.release();
                }
                mMediaPlayer = new MediaPlayer();
                mMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd
                        .getLength());
                afd.close();
                // Looping keeps the sound repeating until the stop message releases the player.
                mMediaPlayer.setLooping(true);
                mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mMediaPlayer.setOnPreparedListener(this);
                mMediaPlayer.setOnErrorListener(this);
                // prepareAsync returns at once, and onPrepared starts playback when the player is
                // ready.
                mMediaPlayer.prepareAsync();

                AudioManager am = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
                if (am != null) {
                    // The user's volume is saved before the music stream is raised to maximum, so
                    // stopPlaying can restore it; a request before that stop keeps the saved one.
                    if (mCurrentVolume == -1) {
                        mCurrentVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
                    }
                    am.setStreamVolume(AudioManager.STREAM_MUSIC, am
                            .getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);

                }
                // Player gain of 0.8 on the left channel and 1.0 on the right.
                mMediaPlayer.setVolume(0.8f, 1.0f);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The auto-stop is still scheduled after a failed setup, so stopPlaying later releases
            // the player and restores any saved volume.
            TrackLog.i(LOG_TAG, "start playe alert ready complete, time:" + playtime);
            // stop playe automially after playtime.
            mHandler.removeMessages(MSG_STOP_PLAYER);
            mHandler.sendEmptyMessageDelayed(MSG_STOP_PLAYER, playtime);

        }

        @Override
        public void onPrepared(MediaPlayer player) {
            TrackLog.d(LOG_TAG, "start playe alert sound.");
            mMediaPlayer.start();
        }

        @Override
        public boolean onError(MediaPlayer player, int what, int extra) {
            TrackLog.e(LOG_TAG, "start playe alert error." + what + ":" + extra);
            // Returning true marks the error as handled; the failed player remains until the stop
            // message releases it.
            return true;
        }
    }
}
