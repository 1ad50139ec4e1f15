package com.velnenor.notes.recorder;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.Handler;

import com.velnenor.notes.R;

import java.io.File;
import java.io.IOException;

/**
 * Records microphone audio to an AMR narrowband file and reports elapsed time, state changes and
 * errors to a single listener. The timer Handler is created with the object, so it must be
 * constructed on a thread that has a Looper.
 */
public class Recorder {
    /**
     * 1800000 ms is 30 minutes; on reaching it MediaRecorder reports MAX_DURATION_REACHED and
     * stop() is called.
     */
    private static final int MAX_RECORDING_DURATION = 1800000;
    private static final int TIMER_UPDATE_INTERVALL = 1000;
    
    /** State reported to {@link RecorderListener#onStateChanged(int)} */
    public static final int STATE_STARTED = 0;
    /** State reported to {@link RecorderListener#onStateChanged(int)} */
    public static final int STATE_STOPPED = 1;
    /** State reported to {@link RecorderListener#onStateChanged(int)} */
    public static final int STATE_FAILED = 2;
    
    private MediaRecorder mMediaRecorder;

    /**
     * Wall-clock time in ms taken just after start() succeeded; elapsed time is measured from it.
     */
    private long mSampleStart;
    private RecorderListener mRecorderListener = null;
    private final Handler mTimerHandler = new Handler();
    private final Runnable mUpdateTimer = new Runnable(){

        @Override
        public void run() {
            notifyTimerUpdate();
        }
    };



    public interface RecorderListener{
        /**
         * Notifies that the time of recording has been updated.
         * @param time The time which has passed since recording started
         */
        public void onTimerUpdate(long time);
        /**Notifies that the state of the recorder has changed. 
         * @param state One of {@link Recorder#STATE_FAILED}, {@link Recorder#STATE_STARTED} or {@link Recorder#STATE_STOPPED}.*/
        public void onStateChanged(int state);
        /**Notifies that an error has occurred.
         * @param stringId String resource id of the error message
         */
        public void onError(int stringId);
    }

    
    /**
     * Only one listener is kept, and a new one replaces the old. With a null listener no events
     * are sent and the timer is not re-posted.
     */
    public void setRecorderListener(RecorderListener recorderListener) {
        mRecorderListener  = recorderListener;
    }

    /**
     * Start a recording to file
     * @param file the file to record to
     * @param context A context, currently unused.
     * @return True if starting was successful.
     */
    public boolean startRecording(File file, Context context) {
        boolean ret = false;

        // A null file returns false without notifying the listener.
        if (file != null) {
            mMediaRecorder = new MediaRecorder();
            // Set before prepare() so that the max duration event reaches this object.
            mMediaRecorder.setOnInfoListener(mMediaRecorderListener);
            // MediaRecorder requires the audio source before the output format and the format
            // before the encoder; reordering these calls throws IllegalStateException.
            mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            mMediaRecorder.setOutputFile(file.getAbsolutePath());
            mMediaRecorder.setMaxDuration(MAX_RECORDING_DURATION);

            try {
                mMediaRecorder.prepare();
            } catch (IOException exception) {
                notifyError(R.string.notes_toast_unable_create_recording_txt);
                // On failure the recorder is released and the field cleared, so a later stop()
                // does nothing.
                mMediaRecorder.reset();
                mMediaRecorder.release();
                mMediaRecorder = null;
                return false;
            }

            try {
                mMediaRecorder.start();
            } catch (RuntimeException stateException) {
                notifyError(R.string.notes_toast_unable_create_recording_txt);
                mMediaRecorder.reset();
                mMediaRecorder.release();
                mMediaRecorder = null;
                return false;
            }

            // Taken only after start() succeeded, so setup time is not counted as elapsed.
            mSampleStart = System.currentTimeMillis();

            notifyStateChanged(STATE_STARTED);
            // Guarantee that the first update is given within given update time.
            mTimerHandler.postDelayed(mUpdateTimer, TIMER_UPDATE_INTERVALL);
            ret = true;
        }

        return ret;
    }


    


    /**
     * Stops recording.
     */
    public void stop() {
        if (mMediaRecorder != null) {
            try{
                // stop() throws a RuntimeException when no valid audio was captured, for example
                // when it is called right after start(); the listener then gets STATE_FAILED. The
                // recorder is released either way.
                mMediaRecorder.stop();
                notifyStateChanged(STATE_STOPPED);
            }catch(RuntimeException re){
                notifyStateChanged(STATE_FAILED);
            }
            mMediaRecorder.release();
            
            mMediaRecorder = null;
            
            // Clear up timer events
            mTimerHandler.removeCallbacks(mUpdateTimer);
        }
    }
    
    //---------------------------------------------------------------------------------------------
    // Privates and Internals
    //---------------------------------------------------------------------------------------------



    private void notifyStateChanged(int state) {
        if (mRecorderListener != null) {
            mRecorderListener.onStateChanged(state);
        }
    }

    private void notifyError(int stringId) {
        if (mRecorderListener != null) {
            mRecorderListener.onError(stringId);
        }
    }

    private void notifyTimerUpdate() {
        if (mRecorderListener != null) {
            // Started at 10000 and now 13000 gives an elapsed time of 3000 ms.
            long time = System.currentTimeMillis() - mSampleStart;
            mRecorderListener.onTimerUpdate(time);
            // Ticks keep re-posting themselves until stop() removes the callback.
            mTimerHandler.postDelayed(mUpdateTimer, TIMER_UPDATE_INTERVALL);
            
        }
    }

    private final MediaRecorder.OnInfoListener mMediaRecorderListener =
            new MediaRecorder.OnInfoListener() {

        /* (non-Javadoc)
         * @see android.media.MediaRecorder.OnInfoListener#onInfo(android.media.MediaRecorder, int,
         * int)
         */
        @Override
        public void onInfo(MediaRecorder mr, int what, int extra) {
            switch (what) {
                // The recorder is released and the timer cancelled, then STATE_FAILED is
                // reported, which also tells the user.
                case MediaRecorder.MEDIA_RECORDER_INFO_UNKNOWN:
                    mMediaRecorder.release();
                    mMediaRecorder = null;
                    mTimerHandler.removeCallbacks(mUpdateTimer);
                    notifyStateChanged(STATE_FAILED);
                    break;
                case MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED:
                    // stop() reports STATE_STOPPED, releases the recorder and cancels the timer.
                    stop();
                    break;
                default: //Do nothing
                    break;
            }
        }
    };
}
