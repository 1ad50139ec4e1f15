/*
 * Shows a voice-note strip inside a host LinearLayout: it records audio to a file in the app's
 * private files directory through a Recorder, then plays that file back with a MediaPlayer, a seek
 * bar and elapsed and total time labels. setRecorderView must supply the host before
 * addVoiceRecorder inflates the layout and wires every control, and destroyView ends the object's
 * use. Recorder callbacks, click handlers, audio-focus and call-state listeners all share the same
 * mutable state: mRecording, mMediaPlayer, mMediaPlayerPrepared, mWakeLock and mFilename. Expanded
 * control rows collapse on their own after five idle seconds through delayed runnables, and
 * cancelling deletes the file and tells the VoiceRecorderListener the recorder is gone.
 */
package com.velnenor.notes.recorder;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.LayoutTransition;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.PowerManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.velnenor.notes.R;
import com.velnenor.notes.configuration.AppConfig;

import java.io.File;

/**
 * Registers itself with each Recorder it creates, so recording progress arrives through
 * onStateChanged, onError and onTimerUpdate.
 */
public class RecorderView extends ViewGroup implements Recorder.RecorderListener {
    /**
     * A new recording is named prefix + System.currentTimeMillis() + extension, for example
     * notes_recording_123456.amr.
     */
    private static final String VOICE_FILE_PREFIX = "notes_recording_";
    private static final String VOICE_FILE_EXTENSION = ".amr";
    /**
     * Delay in milliseconds before an expanded record or play row collapses by itself.
     */
    private static final int SHRINK_TIME = 5000;
    /**
     * Divisor that turns milliseconds into whole seconds in setTime.
     */
    private static final int TIME_MS = 1000;
    /**
     * Seconds per minute, used by setTime to split seconds into minutes and the remainder.
     */
    private static final int TIME_S = 60;
    private static final int TIME_MIN = 60;
    private SeekBar mSeekBar = null;
    private ImageButton mPlayButton = null;
    private ImageView mPlayIndicator = null;
    private ImageButton mDeletePlayButton = null;
    private ImageButton mDeleteRecordButton = null;
    private ViewGroup mRecordIndicator = null;
    private ImageView mIndicatorRadio = null;

    /**
     * Host layout; its visibility is what isRecorderAdded reports, and cancelVoiceRecording hides
     * it.
     */
    LinearLayout mParent;
    /**
     * Format string loaded in createVoiceRecorder; setTime formats with it, so it must be loaded
     * before any timer label is set.
     */
    String mTimerFormat;
    private MediaPlayer mMediaPlayer;
    private PowerManager.WakeLock mWakeLock;
    private Recorder mRecorder;
    private TextView mPlayingTime;
    private TextView mAllTime;
    /**
     * True only between onPrepared and releaseMediaPlayer; play does nothing until it is set,
     * because prepareAsync finishes later.
     */
    private boolean mMediaPlayerPrepared = false;
    private TextView mTimerText;
    private ImageView mRecordDivider;
    private ImageView mPlayDivider;
    private ImageButton mRecordButton;
    private ViewGroup mRecordItem;
    private ViewGroup mPlayPauseItem;
    /**
     * Set from the call-state listener; while true, the record button will not start a new
     * recording.
     */
    private boolean mOnGoingCall = false;

    /**
     * Mirrors the Recorder's callbacks: true from STATE_STARTED until STATE_STOPPED or
     * STATE_FAILED.
     */
    private boolean mRecording;
    private VoiceRecorderListener mVoiceRecorderListener;
    /**
     * Either the last path segment of a new recording or the string form of the Uri given to
     * addVoiceRecorder; getAbsoluteUri resolves it against the files directory.
     */
    private String mFilename;

    private ViewGroup mVoiceLayout;
    /**
     * Selectors for showTransition that choose which indicator gets animated.
     */
    private static final int RECORD_TRANSITION = 0;
    private static final int PLAY_TRANSITION = 1;

    /**
     * Three separate handlers, so cancelling one kind of pending runnable never removes the
     * others; mHandler drives the playback progress loop.
     */
    private final Handler mRecordShrinkHandler = new Handler();
    private final Handler mPlayShrinkHandler = new Handler();
    private Handler mHandler = new Handler();

    private TelephonyManager mTelephonyManager = null;
    private AudioManager mAudioManager;

    /**
     * Collapses the record row only while a recording is running, leaving just the indicator and
     * timer visible.
     */
    private Runnable mRecordShrink = new Runnable() {
        @Override
        public void run() {
            if (mRecording) {
                mRecordButton.setVisibility(View.GONE);
                mRecordDivider.setVisibility(View.GONE);
                mDeleteRecordButton.setVisibility(View.GONE);
                showTransition(false, RECORD_TRANSITION);
            }
        }
    };

    /**
     * Acts only when the play row is expanded: it stops the progress loop, hides the controls and
     * runs the shrink animation.
     */
    private Runnable mPlayShrink = new Runnable() {
        @Override
        public void run() {
            if (mSeekBar.getVisibility() == View.VISIBLE || mPlayingTime.getVisibility() == View.VISIBLE) {
                mHandler.removeCallbacks(updateThread);
                // The elapsed-time label stays visible during playback, so the collapsed strip
                // still shows progress.
                if (mMediaPlayer == null || !mMediaPlayer.isPlaying()) {
                    mPlayingTime.setVisibility(View.GONE);
                }
                mPlayButton.setVisibility(View.GONE);
                mPlayDivider.setVisibility(View.GONE);
                mSeekBar.setVisibility(View.GONE);
                mAllTime.setVisibility(View.GONE);
                mDeletePlayButton.setVisibility(View.GONE);
                showTransition(false, PLAY_TRANSITION);
                // The loop removed above is restarted after one second when audio is still
                // playing, so the visible time keeps ticking.
                if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                    mHandler.postDelayed(updateThread, TIME_MS);
                }
            }
        }
    };

    /**
     * Only CALL_STATE_IDLE and CALL_STATE_OFFHOOK change the flag; a ringing state leaves it as it
     * was.
     */
    private PhoneStateListener mCallStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String ignored) {
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    mOnGoingCall = false;
                    break;

                case TelephonyManager.CALL_STATE_OFFHOOK:
                    mOnGoingCall = true;
                    break;
            }
        }
    };

    /**
     * When playback reaches the end, it drops the wake lock, stops the progress loop and collapses
     * the play row through resetSeekBar.
     */
    private final MediaPlayer.OnCompletionListener mediaPlayerOnCompletionListener =
            new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(final MediaPlayer mp) {
                    if (mWakeLock != null && mWakeLock.isHeld()) {
                        mWakeLock.release();
                    }

                    if (mHandler != null) {
                        mHandler.removeCallbacks(updateThread);
                    }
                    resetSeekBar();
                }
            };

    /**
     * Because the player is prepared asynchronously, the duration is only known here. The seek
     * bar's max is set in milliseconds, so progress and player position share units; a 12500 ms
     * clip gives max 12500 and a total label of 0 minutes 12 seconds.
     */
    private final MediaPlayer.OnPreparedListener mediaPlayerOnPreparedListener =
            new MediaPlayer.OnPreparedListener() {
                public void onPrepared(MediaPlayer mp) {
                    mMediaPlayerPrepared = true;
                    if (mSeekBar != null) {
                        mSeekBar.setMax(mMediaPlayer.getDuration());
                    }
                    if (mAllTime != null) {
                        setTime(mAllTime, mMediaPlayer.getDuration());
                    }
                    if (mPlayingTime != null) {
                        setTime(mPlayingTime, mMediaPlayer.getCurrentPosition());
                    }
                }
            };

    /**
     * Toggles between play and pause; it does nothing when no player was created, for example when
     * the file name was empty.
     */
    private final View.OnClickListener mPlayButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mMediaPlayer != null) {
                if (mMediaPlayer.isPlaying()) {
                    pause();
                } else {
                    play();
                }
            }
        }
    };

    private final View.OnClickListener mDeleteButtonClickListenerPlay = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The pending collapse is cancelled so the controls stay expanded while the
            // confirmation dialog is open.
            mPlayShrinkHandler.removeCallbacks(mPlayShrink);
            DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // A playing player is stopped and released here; a paused one is released
                    // inside cancelVoiceRecording instead.
                    if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                        mMediaPlayer.stop();
                        releaseMediaPlayer();
                        if (mWakeLock != null && mWakeLock.isHeld()) {
                            mWakeLock.release();
                        }
                    }
                    cancelVoiceRecording();
                }
            };
            createDeleteDialog(okListener);
        }
    };

    /**
     * The delete-record button cancels at once without confirmation; any other view given this
     * listener gets the confirmation dialog first.
     */
    private final View.OnClickListener mDeleteButtonClickListenerRecord = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A click on this button runs only while not recording, because onStateChanged
            // disables it from STATE_STARTED until STATE_STOPPED.
            if (v.getId() == R.id.delete_record) {
                cancelVoiceRecording();
            } else {
                mRecordShrinkHandler.removeCallbacks(mRecordShrink);
                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        cancelVoiceRecording();
                    }
                };
                createDeleteDialog(okListener);
            }
        }
    };
    /**
     * Toggles the record row: expanding shows the record, divider and delete buttons and schedules
     * a collapse after SHRINK_TIME, while collapsing hides them and cancels the pending collapse.
     */
    private final View.OnClickListener mRecordIndicatorClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mRecordButton.getVisibility() == View.GONE
                    && mDeleteRecordButton.getVisibility() == View.GONE) {
                showTransition(true, RECORD_TRANSITION);
                mRecordButton.setVisibility(View.VISIBLE);
                mRecordDivider.setVisibility(View.VISIBLE);
                mDeleteRecordButton.setVisibility(View.VISIBLE);
                mRecordShrinkHandler.removeCallbacks(mRecordShrink);
                mRecordShrinkHandler.postDelayed(mRecordShrink, SHRINK_TIME);
            } else if (mRecordButton.getVisibility() == View.VISIBLE
                    && mDeleteRecordButton.getVisibility() == View.VISIBLE) {
                mRecordButton.setVisibility(View.GONE);
                mRecordDivider.setVisibility(View.GONE);
                mDeleteRecordButton.setVisibility(View.GONE);
                mRecordShrinkHandler.removeCallbacks(mRecordShrink);
                showTransition(false, RECORD_TRANSITION);
            }
        }
    };
    /**
     * Toggles the play row; it is attached to both the play indicator and the elapsed-time label.
     */
    private final View.OnClickListener mPlayIndicatorClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The progress loop is stopped first and restarted after one second at the end, so
            // there is at most one loop whichever branch runs.
            mHandler.removeCallbacks(updateThread);
            if (mSeekBar.getVisibility() == View.GONE) {
                mPlayButton.setVisibility(View.VISIBLE);
                mSeekBar.setVisibility(View.VISIBLE);
                mDeletePlayButton.setVisibility(View.VISIBLE);
                mPlayDivider.setVisibility(View.VISIBLE);
                mAllTime.setVisibility(View.VISIBLE);
                mPlayingTime.setVisibility(View.VISIBLE);
                showTransition(true, PLAY_TRANSITION);
                mPlayShrinkHandler.removeCallbacks(mPlayShrink);
                mPlayShrinkHandler.postDelayed(mPlayShrink, SHRINK_TIME);
            } else if (mSeekBar.getVisibility() == View.VISIBLE) {
                mPlayShrinkHandler.removeCallbacks(mPlayShrink);
                mPlayButton.setVisibility(View.GONE);
                mPlayDivider.setVisibility(View.GONE);
                mSeekBar.setVisibility(View.GONE);
                mDeletePlayButton.setVisibility(View.GONE);
                mAllTime.setVisibility(View.GONE);
                showTransition(false, PLAY_TRANSITION);
                // While audio is playing, the elapsed-time label stays visible after collapsing,
                // as in mPlayShrink.
                if (mMediaPlayer == null || !mMediaPlayer.isPlaying()) {
                    mPlayingTime.setVisibility(View.GONE);
                }
            }

            if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                mHandler.postDelayed(updateThread, TIME_MS);
            }
        }
    };
    /**
     * Seeks on user drags, or on any progress change while the player is idle, so resetSeekBar's
     * setProgress(0) also rewinds a finished player. The updateThread's own updates during
     * playback are not user changes and the player is playing, so they cause no seek.
     */
    private final SeekBar.OnSeekBarChangeListener mSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if ((mMediaPlayer != null && fromUser) ||
                    (mMediaPlayer != null && !mMediaPlayer.isPlaying())) {
                mMediaPlayer.seekTo(progress);
                setTime(mPlayingTime, mMediaPlayer.getCurrentPosition());
            }
        }

        // Dragging holds the row open; releasing restarts the full collapse delay.
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            mPlayShrinkHandler.removeCallbacks(mPlayShrink);
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            mPlayShrinkHandler.removeCallbacks(mPlayShrink);
            mPlayShrinkHandler.postDelayed(mPlayShrink, SHRINK_TIME);
        }
    };
    /**
     * Starts a recording when none is running and no call is active; otherwise it stops the
     * animation and the recorder.
     */
    private final View.OnClickListener mRecordButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Context context = getContext();
            // The indicator background is reset to the animation drawable on every click, so the
            // cast below yields an AnimationDrawable.
            mIndicatorRadio.setBackgroundResource(R.drawable.record_animation);
            AnimationDrawable anim =
                    (AnimationDrawable) mIndicatorRadio.getBackground();

            if (!mRecording && !mOnGoingCall) {
                // Other music is asked to pause before the microphone is used.
                stopAudioPlayback();
                mRecordButton.setBackgroundResource(R.drawable.notes_sound_stop_button);
                mRecordButton.setContentDescription(getResources().getString(
                        R.string.notes_description_stop_recording_txt));
                File file = createFile(context);
                // The animation, the stored file name and the collapse timer are set only if the
                // recorder reports that it started.
                if (mRecorder.startRecording(file, context)) {
                    anim.start();
                    // Only the last path segment is stored; getAbsoluteUri later rebuilds the full
                    // Uri from the files directory.
                    String filename = Uri.fromFile(file).getLastPathSegment();
                    setFilename(filename);
                    mRecordShrinkHandler.removeCallbacks(mRecordShrink);
                    mRecordShrinkHandler.postDelayed(mRecordShrink, SHRINK_TIME);
                }
            } else {
                anim.stop();
                mRecorder.stop();
                mIndicatorRadio.setBackgroundResource(R.drawable.notes_sound_record_indicator_off);
            }
        }
    };

    /**
     * Copies the player position to the seek bar and elapsed label, then reposts itself every 200
     * ms until a removeCallbacks call stops it.
     */
    private Runnable updateThread = new Runnable() {
        public void run() {
            if (mSeekBar != null && mMediaPlayer != null) {
                mSeekBar.setProgress(mMediaPlayer.getCurrentPosition());
                setTime(mPlayingTime, mMediaPlayer.getCurrentPosition());
            }
            mHandler.postDelayed(updateThread, 200);
        }
    };

    /**
     * A transient loss pauses and a regained focus resumes; a permanent loss gives up focus before
     * pausing.
     */
    private final AudioManager.OnAudioFocusChangeListener mAudioFocusListener =
            new AudioManager.OnAudioFocusChangeListener() {
                @Override
                public void onAudioFocusChange(int focusChange) {
                    if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                        pause();
                    } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                        play();
                    } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                        abandonAudioFocus();
                        pause();
                    }
                }
            };

    /**
     * Call-state listening starts here and is turned off in destroyView.
     */
    public RecorderView(Context context) {
        super(context);
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        mTelephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        mTelephonyManager.listen(mCallStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.layout(l, t, r, b);
    }

    /**
     * Lets the host learn when the recorder strip appears or disappears and when the current
     * recording's Uri changes, including a change to null after deletion.
     */
    public interface VoiceRecorderListener {
        void onVoiceRecorderEnabledChanged(boolean isVisible);
        void onUpdateVoiceUri(Uri voiceUri);
    }

    /**
     * Must be called before addVoiceRecorder, which adds the inflated views to this layout.
     */
    public void setRecorderView(LinearLayout parent) {
        mParent = parent;
    }

    public void setVoiceRecorderListener(VoiceRecorderListener listener) {
        mVoiceRecorderListener = listener;
    }

    /**
     * A null Uri opens the strip for a new recording; a non-null one opens it for playback of that
     * file, with the play row left in its layout default state.
     */
    public void addVoiceRecorder(Uri filename) {
        setFilename(filename != null ? filename.toString() : null);

        createVoiceRecorder();

        if (filename != null) {
            initRecorderForPlaying(false);
        } else {
            initRecorderForRecording();
        }

        if (mVoiceRecorderListener != null) {
            mVoiceRecorderListener.onVoiceRecorderEnabledChanged(true);
        }
    }

    /**
     * Returns false when no host was set or the host is hidden.
     */
    public boolean isRecorderAdded() {
        boolean added = false;
        if (mParent != null) {
            if (mParent.getVisibility() == View.VISIBLE) {
                added = true;
            } else {
                added = false;
            }
        }
        return added;
    }

    public void pauseRecorder() {
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            pause();
        }
        // Stopping through the recorder is expected to come back as STATE_STOPPED, which switches
        // the strip to playback.
        if (mRecording) {
            mRecorder.stop();
        }
    }

    /**
     * Removes pending callbacks and nulls the runnables and mHandler, releases the player, empties
     * and forgets the host and stops call-state listening, so this must be the last call on the
     * object.
     */
    public void destroyView() {
        if (mHandler != null && updateThread != null) {
            mHandler.removeCallbacks(updateThread);
            updateThread = null;
            mHandler = null;
        }

        if (mRecordShrinkHandler != null && mRecordShrink != null) {
            mRecordShrinkHandler.removeCallbacks(mRecordShrink);
            mRecordShrink = null;
        }

        if (mPlayShrinkHandler != null && mPlayShrink != null) {
            mPlayShrinkHandler.removeCallbacks(mPlayShrink);
            mPlayShrink = null;
        }

        releaseMediaPlayer();
        mParent.removeAllViews();
        mParent = null;
        mTelephonyManager.listen(mCallStateListener, PhoneStateListener.LISTEN_NONE);
    }

    /**
     * The listener is notified only when the name really changes, compared ignoring case: null to
     * "a.amr" notifies, "a.amr" to "A.AMR" does not, and null to null does not.
     */
    private void setFilename(String filename) {
        if ((mFilename != null && !mFilename.equalsIgnoreCase(filename))
                || (mFilename == null && filename != null)) {
            mFilename = filename;
            if (mVoiceRecorderListener != null) {
                mVoiceRecorderListener.onUpdateVoiceUri(filename != null ? Uri.parse(filename) : null);
            }
        }
    }

    /**
     * Replaces any earlier strip with a freshly inflated one and binds every control and listener.
     * The init methods and handlers all use these fields, so this must run first.
     */
    private void createVoiceRecorder() {
        mParent.removeAllViews();

        Context context = getContext();
        mVoiceLayout = (ViewGroup) LayoutInflater.from(context).inflate(
                R.layout.recorder, null);

        mRecordItem = ((ViewGroup) mVoiceLayout.findViewById(R.id.record_voice));
        mPlayPauseItem = ((ViewGroup) mVoiceLayout.findViewById(R.id.playpause_voice));

        mTimerFormat = getResources().getString(R.string.timer_format);
        mParent.addView(mVoiceLayout);
        mParent.setVisibility(VISIBLE);

        mRecordIndicator = (ViewGroup) mVoiceLayout.findViewById(R.id.record_indicator);
        mRecordIndicator.setOnClickListener(mRecordIndicatorClickListener);
        mIndicatorRadio = (ImageView) mVoiceLayout.findViewById(R.id.indicate_radio);
        mTimerText = (TextView) mVoiceLayout.findViewById(R.id.recording_time);

        mRecordButton = (ImageButton) mVoiceLayout.findViewById(R.id.record_button);
        mRecordButton.setOnClickListener(mRecordButtonClickListener);

        mRecordDivider = (ImageView) mVoiceLayout.findViewById(R.id.record_divider);
        mDeleteRecordButton = (ImageButton) mVoiceLayout.findViewById(R.id.delete_record);
        mDeleteRecordButton.setOnClickListener(mDeleteButtonClickListenerRecord);

        mPlayIndicator = (ImageView) mVoiceLayout.findViewById(R.id.play_indicator);
        mPlayIndicator.setOnClickListener(mPlayIndicatorClickListener);

        mPlayingTime = (TextView) mVoiceLayout.findViewById(R.id.play_time);
        mPlayingTime.setOnClickListener(mPlayIndicatorClickListener);

        mPlayButton = (ImageButton) mVoiceLayout.findViewById(R.id.playpause);
        mPlayButton.setOnClickListener(mPlayButtonClickListener);

        mPlayDivider = (ImageView) mVoiceLayout.findViewById(R.id.play_divider);
        mSeekBar = (SeekBar) mVoiceLayout.findViewById(R.id.seekbar);
        mSeekBar.setOnSeekBarChangeListener(mSeekBarChangeListener);

        mAllTime = (TextView) mVoiceLayout.findViewById(R.id.all_time);
        mDeletePlayButton = (ImageButton) mVoiceLayout.findViewById(R.id.delete_play);
        mDeletePlayButton.setOnClickListener(mDeleteButtonClickListenerPlay);
    }

    /**
     * Prepares the strip for a new recording: a fresh wake lock, any existing player paused and
     * released, only the record row shown, a new Recorder that reports back to this view, and the
     * timer at zero.
     */
    private void initRecorderForRecording() {
        mWakeLock = ((PowerManager) getContext().getSystemService(Context.POWER_SERVICE))
                .newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "NotesRecorder");

        if (mMediaPlayer != null) {
            mMediaPlayer.pause();
            releaseMediaPlayer();
        }

        mRecordItem.setVisibility(View.VISIBLE);
        mPlayPauseItem.setVisibility(View.GONE);

        mRecorder = new Recorder();
        mRecorder.setRecorderListener(this);
        setTime(mTimerText, 0);
    }

    /**
     * Prepares the strip for playback. true, used after a recording stops, forces the play
     * controls open; false keeps the layout defaults. Duration labels show zero until onPrepared
     * fills them in, unless the player is already prepared.
     */
    private void initRecorderForPlaying(boolean viewOpenForPlaying) {
        initMediaPlayer();

        mWakeLock = ((PowerManager) getContext().getSystemService(Context.POWER_SERVICE))
                .newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "NotesRecorder");

        mRecordItem.setVisibility(View.GONE);
        mPlayPauseItem.setVisibility(View.VISIBLE);

        mSeekBar.setProgress(0);
        if (mMediaPlayer != null && mMediaPlayerPrepared) {
            mSeekBar.setMax(mMediaPlayer.getDuration());
            setTime(mAllTime, mMediaPlayer.getDuration());
            setTime(mPlayingTime, mMediaPlayer.getCurrentPosition());
        } else {
            mSeekBar.setMax(0);
            setTime(mAllTime, 0);
            setTime(mPlayingTime, 0);
        }

        if (viewOpenForPlaying) {
            mPlayIndicator.setVisibility(View.VISIBLE);
            mPlayButton.setVisibility(View.VISIBLE);
            mSeekBar.setVisibility(View.VISIBLE);
            mAllTime.setVisibility(View.VISIBLE);
            mPlayingTime.setVisibility(View.VISIBLE);
            mPlayDivider.setVisibility(View.VISIBLE);
            mDeletePlayButton.setVisibility(View.VISIBLE);
            mPlayIndicator.setBackgroundResource(R.drawable.notes_sound_play_indicator_inactive);
        }

        // Any earlier collapse is cancelled before a new one is scheduled, so only one is pending.
        mPlayShrinkHandler.removeCallbacks(mPlayShrink);
        mPlayShrinkHandler.postDelayed(mPlayShrink, SHRINK_TIME);
    }

    /**
     * Does nothing for a null or empty name, leaving mMediaPlayer null so the play toggle has no
     * effect.
     */
    private void initMediaPlayer() {
        if (!TextUtils.isEmpty(mFilename)) {
            try {
                mMediaPlayer = new MediaPlayer();
                mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mMediaPlayer.setDataSource(getContext(), getAbsoluteUri(mFilename));

                // The prepared flag is cleared before prepareAsync, so play waits for this
                // player's onPrepared.
                mMediaPlayerPrepared = false;
                mMediaPlayer.setOnPreparedListener(mediaPlayerOnPreparedListener);
                mMediaPlayer.prepareAsync();

                mMediaPlayer.setOnCompletionListener(mediaPlayerOnCompletionListener);
            } catch (Exception e) {
                onError(R.string.notes_toast_unable_create_recording_txt);
                Log.e(AppConfig.LOGTAG, "Failed to init Media Player", e);
            }
        }
    }

    /**
     * Also clears the prepared flag, so play will not run against a stale state.
     */
    private void releaseMediaPlayer() {
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
            mMediaPlayerPrepared = false;
        }
    }

    /**
     * Hides the strip, stops any recording, releases the player, deletes the file in the
     * background and clears the name, so the listener receives a null Uri, then reports the
     * recorder as disabled.
     */
    private void cancelVoiceRecording() {
        mParent.setVisibility(GONE);
        if (mRecording) {
            mRecorder.stop();
        }
        releaseMediaPlayer();
        deleteVoiceRecording(mFilename);
        mPlayShrinkHandler.removeCallbacks(mPlayShrink);

        if (mVoiceRecorderListener != null) {
            mVoiceRecorderListener.onVoiceRecorderEnabledChanged(false);
        }
    }

    private void play() {
        // Focus is requested even when the player is not yet prepared; in that case nothing else
        // happens.
        requestAudioFocus();
        if (mMediaPlayer != null && mMediaPlayerPrepared) {
            mWakeLock.acquire();
            // The position is saved before start and seeked to after it, so playback resumes where
            // it was paused.
            int tempPosition = mMediaPlayer.getCurrentPosition();

            stopAudioPlayback();

            mMediaPlayer.start();
            mMediaPlayer.seekTo(tempPosition);

            mPlayButton.setBackground(getResources().getDrawable(R.drawable.notes_sound_pause_button));
            mPlayButton.setContentDescription(getResources().getString(
                    R.string.notes_description_pause_recording_txt));
            mPlayIndicator.setBackgroundResource(R.drawable.notes_sound_play_indicator_active);
            // Starts the progress loop at once; pause, completion and the collapse paths remove it
            // again.
            mHandler.post(updateThread);
            mPlayShrinkHandler.removeCallbacks(mPlayShrink);
            mPlayShrinkHandler.postDelayed(mPlayShrink, SHRINK_TIME);
        }
    }

    /**
     * Gives up audio focus on every call, but changes the UI and wake lock only if audio is
     * actually playing.
     */
    private void pause() {
        abandonAudioFocus();
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
            mPlayButton.setBackgroundResource(R.drawable.notes_sound_play_button);
            mPlayButton.setContentDescription(getResources().getString(
                    R.string.notes_description_play_recording_txt));
            mPlayIndicator.setBackgroundResource(R.drawable.notes_sound_play_indicator_inactive);
            mHandler.removeCallbacks(updateThread);
            mPlayShrinkHandler.removeCallbacks(mPlayShrink);
            mPlayShrinkHandler.postDelayed(mPlayShrink, SHRINK_TIME);

            if (mWakeLock.isHeld()) {
                mWakeLock.release();
            }
        }
    }

    /**
     * Called when playback ends: it collapses the play row and rewinds the seek bar, and the seek
     * listener then seeks the idle player back to zero.
     */
    private void resetSeekBar() {
        abandonAudioFocus();
        mPlayShrinkHandler.removeCallbacks(mPlayShrink);
        showTransition(false, PLAY_TRANSITION);
        if (mSeekBar != null) {
            mPlayButton.setBackground(getResources().getDrawable(R.drawable.notes_sound_play_button));
            mPlayButton.setContentDescription(getResources().getString(
                    R.string.notes_description_play_recording_txt));
            mPlayButton.setVisibility(View.GONE);
            mSeekBar.setProgress(0);
            mSeekBar.setVisibility(View.GONE);
            mAllTime.setVisibility(View.GONE);
            mPlayingTime.setVisibility(View.GONE);
            mPlayDivider.setVisibility(View.GONE);
            mDeletePlayButton.setVisibility(View.GONE);
            mPlayIndicator.setBackgroundResource(R.drawable.notes_sound_play_indicator_inactive);
        }
    }

    /**
     * Broadcasts a pause command to whatever receiver listens for this music-service action.
     */
    private void stopAudioPlayback() {
        Intent i = new Intent("com.android.music.musicservicecommand");
        i.putExtra("command", "pause");
        getContext().sendBroadcast(i);
    }

    /**
     * Called after STATE_STOPPED; it switches the strip to playback of the file just recorded,
     * with the controls open.
     */
    private void recordingStopped() {
        mRecordButton.setBackgroundResource(R.drawable.notes_sound_stop_button);
        mRecordButton.setContentDescription(getResources().getString(
                R.string.notes_description_stop_recording_txt));
        initRecorderForPlaying(true);
    }

    //Recorder.RecorderListener
    @Override
    public void onStateChanged(int state) {
        switch (state) {
            // recording started
            case Recorder.STATE_STARTED :
                // Delete stays disabled for the whole recording and is enabled again on stop.
                mDeleteRecordButton.setEnabled(false);
                mRecording = true;
                // The wake lock is held while recording and released on stop or failure.
                mWakeLock.acquire();
                break;

            // recording stopped
            case Recorder.STATE_STOPPED :
                mDeleteRecordButton.setEnabled(true);
                mRecording = false;
                if (mWakeLock.isHeld()) {
                    mWakeLock.release();
                }
                recordingStopped();
                break;

            // recording failed
            case Recorder.STATE_FAILED :
                // The delete button is not re-enabled here because cancelVoiceRecording hides the
                // whole strip.
                mRecording = false;
                if (mWakeLock.isHeld()) {
                    mWakeLock.release();
                }
                cancelVoiceRecording();
                Toast.makeText(getContext(), R.string.notes_toast_recording_failed_txt,
                        Toast.LENGTH_LONG).show();
                break;

            default :
                break;
        }
    }

    @Override
    public void onError(int errorStringId) {
        // Shows the error, drops the wake lock, cancels and deletes the recording, and resets the
        // record button to its start image and description.
        Toast.makeText(getContext(), errorStringId, Toast.LENGTH_LONG).show();

        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
        }

        cancelVoiceRecording();

        mRecordButton.setBackgroundResource(R.drawable.notes_sound_record_button);
        mRecordButton.setContentDescription(getResources().getString(
                R.string.notes_description_start_recording_txt));
    }

    @Override
    public void onTimerUpdate(long time) {
        // setTime treats the value as milliseconds.
        setTime(mTimerText, time);
    }

    /**
     * Both animators are loaded, but only the one matching transitionType is targeted and played.
     * When it ends, both rows get a LayoutTransition, so later visibility changes in them are
     * animated.
     */
    private void showTransition(final boolean show, int transitionType) {
        AnimatorSet recordItemAni;
        AnimatorSet playButtonAni;
        AnimatorSet animSet = new AnimatorSet();

        animSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                LayoutTransition lt = new LayoutTransition();
                mPlayPauseItem.setLayoutTransition(lt);
                mRecordItem.setLayoutTransition(lt);
            }
        });

        if (show) {
            playButtonAni = (AnimatorSet) AnimatorInflater.loadAnimator(getContext(),
                    R.animator.play_button_expand);
            recordItemAni = (AnimatorSet) AnimatorInflater.loadAnimator(getContext(),
                    R.animator.record_item_expand);
        } else {
            playButtonAni = (AnimatorSet) AnimatorInflater.loadAnimator(getContext(),
                    R.animator.play_button_shrink);
            recordItemAni = (AnimatorSet) AnimatorInflater.loadAnimator(getContext(),
                    R.animator.record_item_shrink);
        }

        if (transitionType == PLAY_TRANSITION) {
            playButtonAni.setTarget(mPlayIndicator);
            animSet.play(playButtonAni);
        } else if (transitionType == RECORD_TRANSITION) {
            recordItemAni.setTarget(mRecordIndicator);
            animSet.play(recordItemAni);
        }

        animSet.start();
    }

    /**
     * The file is deleted off the main thread; the stored name is cleared even when it was empty.
     */
    private void deleteVoiceRecording(String filename) {
        if (!TextUtils.isEmpty(filename)) {
            new DeleteFileTask(getContext(), filename).execute();
        }
        setFilename(null);
    }

    private void requestAudioFocus() {
        mAudioManager.requestAudioFocus(mAudioFocusListener,
                AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    }

    private void abandonAudioFocus() {
        mAudioManager.abandonAudioFocus(mAudioFocusListener);
    }

    /**
     * Cancelling reposts the record-row collapse, whichever delete button opened the dialog.
     */
    private void createDeleteDialog(DialogInterface.OnClickListener okListener) {
        DialogInterface.OnClickListener cancelListener =
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mRecordShrinkHandler.postDelayed(mRecordShrink, SHRINK_TIME);
                    }
                };

        new AlertDialog.Builder(getContext())
                .setMessage(R.string.notes_dlg_delete_voice_txt)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, cancelListener)
                .create().show();
    }

    /**
     * Builds a timestamped file in the app's private files directory; the file itself is created
     * later by the recorder.
     */
    private File createFile(Context context) {
        String filename = VOICE_FILE_PREFIX + System.currentTimeMillis() + VOICE_FILE_EXTENSION;
        return new File(context.getFilesDir(), filename);
    }

    /**
     * Context.deleteFile takes a bare name, so only the last path component is used, and only a
     * file in the private files directory can be removed.
     */
    private static class DeleteFileTask extends AsyncTask<Void, Void, Void> {
        private String mFileName;
        private Context mContext;

        public DeleteFileTask(Context context, String filename) {
            mContext = context;
            mFileName = filename;
        }

        @Override
        protected Void doInBackground(Void... params) {
            mContext.deleteFile(new File(mFileName).getName());
            return null;
        }
    }

    /**
     * Appends the stored name to the files directory Uri; for notes_recording_123.amr this gives
     * the files directory's file Uri plus /notes_recording_123.amr, and a null name gives null.
     */
    private Uri getAbsoluteUri(String filename) {
        Uri absUri = null;
        if (filename != null) {
            Uri baseUri = Uri.fromFile(getContext().getFilesDir());
            absUri = Uri.withAppendedPath(baseUri, filename);
        }
        return absUri;
    }

    /**
     * Splits milliseconds into minutes and seconds for mTimerFormat: 125000 ms gives 125 s, which
     * becomes 2 minutes and 5 seconds; values below one second show as zero.
     */
    private void setTime(TextView view, long time_ms) {
        long time_s = time_ms / TIME_MS;
        String timeStr = String.format(mTimerFormat,
                time_s / TIME_S, time_s % TIME_S);
        view.setText(timeStr);
    }

}
