/*
 * Runs a full-screen capture screen that takes a photo, records a video or records audio for
 * native code, then reports one result back when the activity is destroyed. The static show method
 * packs the caller's settings into intent extras, and onCreate reads them back to build one of two
 * interfaces: an audio screen with a microphone icon, chronometer and record button, or a camera
 * screen driven by a VideoCaptureController picked by reflection. onClick acts as a state machine
 * keyed on mode and controllerActive. It moves from live capture to a review screen with play,
 * seek, confirm and close controls, and back again. Every exit path fills outputPath, resultMime,
 * resultCode and resultExtra before finish(), and onDestroy hands them to NativeOnResult. Static
 * rotation fields are shared with the orientation helpers and decide where controls sit and how
 * they animate.
 */
package com.app.mobile;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Chronometer;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ndu.IE2024timing.R;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.Timer;

import compat.ResourceHelper;

/**
 * Implementing View.OnClickListener lets the close, shutter, play and confirm buttons share the
 * single onClick dispatcher below. The switch-camera, flash and video-surface clicks are routed
 * through ClickHandler instances instead.
 */
public class CaptureActivity extends Activity implements View.OnClickListener
{
    /**
     * Relative to the cache directory: onCreate recursively deletes cacheDir/multimedia on every
     * creation, so anything stored under these subpaths lasts only until the next capture session
     * starts.
     */
    public static final String multimediaDir = "multimedia";
    /**
     * Video recordings are created here through Utils.createCacheFile with an .mp4 suffix.
     */
    public static final String videoDir = multimediaDir + "/video";
    public static final String photoDir = multimediaDir + "/photo";

    /**
     * Lazily filled by getCameraImplClass and static, so every instance and the static capability
     * queries reuse the same choice after the first successful lookup.
     */
    public static Class cameraImplClass;

    /**
     * Returns CameraNewImpl only on API 22 or later when its isCamera2ApiSupported reports true,
     * and otherwise CameraOldImpl. If reflection throws before the fallback line runs, the
     * exception is printed, null is returned and the next call tries again. Callers reach methods
     * on the returned class by reflection inside their own catch blocks, so a null result ends up
     * as their default value.
     */
    public static Class getCameraImplClass()
    {
        if (cameraImplClass == null)
        {
            try
            {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1)
                {
                    Method isCamera2ApiSupported = CameraNewImpl.class.getDeclaredMethod("isCamera2ApiSupported");
                    // The reflective result is unboxed on the next line. A null or a reflection
                    // failure throws into the catch below, and cameraImplClass keeps its previous
                    // value.
                    Boolean isCamera2ApiSupported_result = (Boolean)isCamera2ApiSupported.invoke(CameraNewImpl.class);
                    if (isCamera2ApiSupported_result)
                    {
                        cameraImplClass = CameraNewImpl.class;
                    }
                }

                if (cameraImplClass == null)
                {
                    cameraImplClass = CameraOldImpl.class;
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

        }
        return cameraImplClass;
    }

    /**
     * Called from onDestroy with the handle and the four result fields, once per handle because
     * onDestroy zeroes nativeHandle afterwards.
     */
    public static native void NativeOnResult(long nativeHandle, String filepath, String mimeType, int resultCode, String extra);

    /**
     * Every caller treats a null return as "no audio tools": startAudioRecording finishes with
     * resultCode 5, and onPause ends the recording through showRecordedPreview.
     */
    public static native MultimediaToolsImpl NativeGetMultimediaToolsImpl(long nativeHandle);

    /**
     * Read from the "native" extra. A value of zero means no result callback is sent, which is
     * also the state when onCreate bails out early.
     */
    public long nativeHandle;

    public FrameLayout rootLayout;
    public TextView durationText;
    public TextView elapsedText;
    public SeekBar seekBar;
    public ImageButton playButton;
    public ImageButton confirmButton;
    public ImageButton closeButton;

    /**
     * Created reflectively in onCreate for the photo and video modes only. Its onResume and
     * onPause calls start and stop the live preview.
     */
    public VideoCaptureController cameraController;
    /**
     * True while the live camera preview is shown, and false while a captured photo or video is
     * being reviewed. restartCapture and onClick branch on it.
     */
    public boolean controllerActive;
    public ImageButton shutterButton;
    public ZoomImageView overlay;
    public RotatableFrameLayout previewContainer;
    public RotatableFrameLayout secondaryPreview;
    public ImageButton switchCameraButton;
    public ImageButton flashButton;
    public Chronometer recordChronometer;
    /**
     * SystemClock.elapsedRealtime at the moment a foreground audio recording was paused. Zero
     * means there is nothing to compensate for in onResume.
     */
    public long pausedAtMillis;

    /**
     * Defaults to 0, which is also the value written on a confirmed capture. Other paths write 1
     * through 5 or a code returned by the native recorder.
     */
    public int resultCode = 0;
    public String resultMime;
    public String resultExtra;
    /**
     * Path of the captured media reported to native code. It is nulled on cancel and on a failed
     * MediaRecorder.stop, and a null here makes the review step fall back to restartCapture.
     */
    public String outputPath;

    public static final int MODE_TAKE_PHOTO = 0;
    public static final int MODE_RECORD_AUDIO = 1;
    public static final int MODE_RECORD_VIDEO = 2;
    public int photoWidth;
    public int photoHeight;
    public int quality;
    public boolean monochrome;
    /**
     * Chooses the initial flash icon in setupControls: 0 gives the off drawable, 1 gives the on
     * drawable, and any other value gives the auto drawable.
     */
    public int flashlightMode;
    public String photostampText;
    public boolean autoRotate;
    public boolean disableListening;

    public Timer recordTimer;
    public int pendingOrientation = -1;

    public ProgressBar progressSpinner;

    /**
     * playing tracks review playback, recorderPrepared guards MediaRecorder.reset, recording marks
     * an active capture, backRecording keeps audio running without the keep-screen-on flag, and
     * pictureRequested is set just before takePicture.
     */
    public boolean playing, recorderPrepared, recording, backRecording, pictureRequested;
    public MediaRecorder mediaRecorder;
    public MediaPlayer mediaPlayer;
    public ImageView micIcon;
    public Handler uiHandler;
    public int mode, audioFormat, audioSampleRate, audioBitRate;
    public boolean startRecording, audioStereo;
    public String audioOutputPath;
    /**
     * Playback position is tracked by wall clock rather than by querying the player.
     * lastTickMillis is the System.currentTimeMillis of the last start or pause, and playedMillis
     * is the position accumulated so far.
     */
    public long lastTickMillis, playedMillis;

    public SaveImageTask saveTask;

    public OrientationWatcher orientationListener;

    /**
     * currentRotation and initialRotation are degrees, while displayRotation is the raw
     * Display.getRotation index from 0 to 3 captured in show. onCreate turns the index into
     * degrees by multiplying it by 90.
     */
    public static int initialRotation, currentRotation, displayRotation;
    /**
     * Copied from Utils.isNaturalPortrait in onCreate for camera modes. When false, every control
     * angle passes through adjustRotation's extra 90 degrees.
     */
    public static boolean isPortrait = true;

    /**
     * Converts a device rotation into the angle applied to views. Naturally portrait devices get
     * it unchanged. Naturally landscape devices get 90 added and wrapped below 360, so 0 becomes
     * 90 and 270 becomes 0. Inputs are expected in the 0 to 270 range.
     */
    public static int adjustRotation(int rotation)
    {
        if (!isPortrait)
        {
            rotation += 90;
            while (rotation >= 360)
                rotation -= 360;
        }
        return rotation;
    }

    /**
     * Shared and mutated by every formatTime call, so formatting must stay on one thread; in this
     * class it is called only from UI callbacks.
     */
    public final Calendar calendar = Calendar.getInstance();
    public final TimeZone utcZone = TimeZone.getTimeZone("UTC");

    /**
     * Formats a duration by treating millis as a UTC instant, so the calendar's hour field equals
     * the whole hours elapsed. Negative input is clamped to 0. Under one hour it gives mm:ss, for
     * example 75000 gives "01:15". Otherwise it gives HH:mm:ss, for example 3725000 gives
     * "01:02:05".
     */
    public final String formatTime(long millis)
    {
        if (millis < 0)
            millis = 0;

        Date date = new Date(millis);

        calendar.setTimeZone(utcZone);
        calendar.setTime(date);

        // A new SimpleDateFormat is built on every call, and its zone is set to UTC so the local
        // offset is not added to the duration.
        DateFormat dateFormat = new SimpleDateFormat(calendar.get(Calendar.HOUR) == 0 ? "mm:ss" : "HH:mm:ss");
        dateFormat.setTimeZone(utcZone);
        return dateFormat.format(date);
    }

    /**
     * Audio review counterpart of resetPlayButton: it also switches the large icon back to the
     * speaker-off image.
     */
    public final void resetPlayback()
    {
        playing = false;
        micIcon.setImageResource(R.drawable.speaker_off);
        playButton.setImageDrawable(ResourceHelper.getDrawable(this, R.drawable.play_start));
    }

    /**
     * Ends a running audio recording without building the review screen. removeControls runs first
     * so the shutter and close buttons are detached and nulled; restartCapture later uses the null
     * shutterButton to recognise the review state. The blink timer, chronometer and native
     * recorder are then stopped in turn.
     */
    public final void stopAudioCapture()
    {
        removeControls();

        if (recordTimer != null)
        {
            // Timer.cancel stops RecordBlinkTask from firing again, purge drops it from the queue,
            // and nulling the field keeps a second stop from touching a dead timer.
            recordTimer.cancel();
            recordTimer.purge();
            recordTimer = null;
        }

        recordChronometer.stop();
        recordChronometer.setVisibility(View.GONE);
        recording = false;

        MultimediaToolsImpl multimediaToolsImpl = NativeGetMultimediaToolsImpl(nativeHandle);
        if (multimediaToolsImpl != null)
        {
            multimediaToolsImpl.stopAudioRecording(false);
        }
    }

    /**
     * Video review counterpart of resetPlayback. Clearing the animation undoes the fade-out that
     * is started when playback begins.
     */
    public final void resetPlayButton()
    {
        playing = false;
        playButton.setAnimation(null);
        playButton.setImageDrawable(ResourceHelper.getDrawable(this, R.drawable.play_start));
    }

    /**
     * Drops any captured path and MIME type, finishes with resultCode 4, and leaves delivery of
     * the result to onDestroy.
     */
    public final void cancelCapture()
    {
        outputPath = null;
        resultMime = null;
        resultCode = 4;
        finish();
    }

    /**
     * Returns to live capture from a review state and reports whether it did so; onBackPressed
     * treats false as "leave the activity". Audio review is detected by a null shutterButton, and
     * video review by an inactive controller. Photo review also requires no progress spinner, so
     * back does nothing while a confirmed photo is still being saved.
     */
    public final boolean restartCapture()
    {
        if (mode == MODE_RECORD_AUDIO)
        {
            if (shutterButton == null)
            {
                releasePlayer();

                // The audio review removed the close and shutter buttons, so both are recreated
                // here before a new recording can start.
                addCloseButton(rootLayout, false);
                addShutterButton();

                // Resetting the base to now makes the idle chronometer read 00:00 again for the
                // next take.
                recordChronometer.setBase(SystemClock.elapsedRealtime());
                recordChronometer.setVisibility(View.VISIBLE);
                micIcon.setImageResource(R.drawable.microphone_off);

                return true;
            }
        }
        else if (mode == MODE_RECORD_VIDEO)
        {
            if (controllerActive == false)
            {
                // Tears down the video player and its rotatable container before the camera
                // preview is resumed underneath.
                stopPlayback();
                addTimerView();
                cameraController.onResume();
                controllerActive = true;
                return true;
            }
        }
        else if (controllerActive == false && progressSpinner == null)
        {
            // For photos only the preview overlay has to be removed before the controller restarts
            // the live preview.
            removePreviewOverlay();
            cameraController.onResume();
            controllerActive = true;
            return true;
        }

        return false;
    }

    /**
     * Asks the native audio tools to start writing to audioOutputPath. On a 0 result the recording
     * UI is switched on. A non-zero result is passed through as resultCode and the activity
     * finishes. A missing tools object finishes with code 5.
     */
    public final void startAudioRecording()
    {
        MultimediaToolsImpl multimediaToolsImpl = NativeGetMultimediaToolsImpl(nativeHandle);
        if (multimediaToolsImpl != null)
        {
            // This local shadows the resultCode field, which is why the failure branch writes
            // through CaptureActivity.this.
            final int resultCode = multimediaToolsImpl.startAudioRecording(audioOutputPath, audioFormat, audioStereo, audioSampleRate, audioBitRate, false, backRecording);
            if (resultCode == 0)
            {
                outputPath = audioOutputPath;
                recorderPrepared = true;
                recording = true;

                shutterButton.setOnClickListener(this);
                micIcon.setImageResource(R.drawable.microphone_on);
                shutterButton.setImageDrawable(ResourceHelper.getDrawable(this, R.drawable.record_stop));
                shutterButton.setColorFilter(0xFFA62720); //dark red

                recordTimer = new Timer();
                // RecordBlinkTask first runs 500 ms after start and then every 500 ms until
                // stopAudioCapture cancels the timer.
                recordTimer.schedule(new RecordBlinkTask(this), 500, 500);

                recordChronometer.setBase(SystemClock.elapsedRealtime());
                recordChronometer.start();

                // Only a foreground recording keeps the display awake. showRecordedPreview clears
                // the flag under the same condition, so a background recording never sets or
                // clears it.
                if (backRecording == false)
                {
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }

            }
            else
            {
                multimediaToolsImpl.stopAudioRecording(false);
                outputPath = null;
                resultMime = null;
                CaptureActivity.this.resultCode = resultCode;
                finish();
            }
        }
        else
        {
            outputPath = null;
            resultMime = null;
            CaptureActivity.this.resultCode = 5;
            finish();
        }
    }

    /**
     * Finishes an audio recording and shows its review screen. It is reached from the shutter
     * while recording and from onPause when native pausing fails. With disableListening it skips
     * review and finishes at once with resultCode 0. Otherwise it builds play, confirm, close, two
     * time labels and a seek bar on rootLayout and prepares a MediaPlayer for the file.
     */
    public final void showRecordedPreview()
    {
        if (backRecording == false)
        {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        stopAudioCapture();

        if (disableListening)
        {
            // audioFormat 0 is reported as audio/mp4 and any other value as audio/wav; the same
            // mapping is used on confirm in onClick.
            resultMime = audioFormat == 0 ? "audio/mp4" : "audio/wav";
            resultCode = 0;
            finish();
        }
        else
        {
            // A null outputPath means the recording never started successfully, so there is
            // nothing to review and the screen goes straight back to capture.
            if (outputPath != null)
            {
                int margin = Utils.dpToPx(this, 10);
                playedMillis = 0;

                playButton = new ImageButton(this);
                playButton.setBackgroundResource(R.drawable.round_btn_back);
                playButton.setOnClickListener(this);
                int playSide = Utils.dpToPx(this, 96);

                FrameLayout.LayoutParams playParams = new FrameLayout.LayoutParams(playSide, playSide);
                playParams.gravity = Gravity.CENTER;
                rootLayout.addView(playButton, playParams);

                addConfirmButton(rootLayout);

                addCloseButton(rootLayout, false);

                elapsedText = new TextView(this);
                elapsedText.setTextSize(20);
                elapsedText.setText("00:00");
                elapsedText.setTextColor(Color.BLACK);
                FrameLayout.LayoutParams elapsedParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                elapsedParams.gravity = Gravity.LEFT | Gravity.BOTTOM;
                // The time labels use a 30 dp side inset (three times the 10 dp margin) and sit
                // 100 dp above the bottom, which places them just above the seek bar at 88 dp.
                elapsedParams.rightMargin = 3 * margin;
                elapsedParams.leftMargin = 3 * margin;
                elapsedParams.bottomMargin = Utils.dpToPx(this, 100);
                rootLayout.addView(elapsedText, elapsedParams);

                durationText = new TextView(this);
                durationText.setTextSize(20);
                durationText.setTextColor(Color.BLACK);
                FrameLayout.LayoutParams durationParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                durationParams.gravity = Gravity.RIGHT | Gravity.BOTTOM;
                durationParams.rightMargin = 3 * margin;
                durationParams.leftMargin = 3 * margin;
                durationParams.bottomMargin = Utils.dpToPx(this, 100);
                rootLayout.addView(durationText, durationParams);

                seekBar = new SeekBar(this);
                // The second argument is 1 here and 0 in the video review; ProgressUpdater below
                // is given the same split.
                seekBar.setOnSeekBarChangeListener(new SeekBarListener(this, 1));
                FrameLayout.LayoutParams seekParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                seekParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
                seekParams.rightMargin = margin;
                seekParams.leftMargin = margin;
                seekParams.bottomMargin = Utils.dpToPx(this, 88);
                rootLayout.addView(seekBar, seekParams);

                resetPlayback();
                // prepare() is synchronous, so by the time the updater runs the player has either
                // loaded the file or the IOException has been logged.
                mediaPlayer = new MediaPlayer();
                try
                {
                    mediaPlayer.setDataSource(outputPath);
                    mediaPlayer.setOnPreparedListener(new PreparedListener(1, CaptureActivity.this));
                    mediaPlayer.prepare();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }

                uiHandler = new Handler();
                // The first progress update runs 50 ms later on the UI thread. releasePlayer and
                // stopPlayback stop further updates by removing every callback from this handler.
                uiHandler.postDelayed(new ProgressUpdater(this, 1), 50);
            }
            else
            {
                restartCapture();
            }
        }
    }

    /**
     * Adds a 64 dp green OK button at the bottom-end corner with 10 dp margins. The container
     * parameter lets the video review place it inside the rotating preview container instead of
     * rootLayout.
     */
    public final void addConfirmButton(FrameLayout container)
    {
        confirmButton = new ImageButton(this);
        confirmButton.setBackgroundResource(R.drawable.round_btn_back_green);
        confirmButton.setImageDrawable(ResourceHelper.getDrawable(this, R.drawable.btn_ok));
        confirmButton.setOnClickListener(this);
        int confirmSide = Utils.dpToPx(this, 64);
        FrameLayout.LayoutParams confirmParams = new FrameLayout.LayoutParams(confirmSide, confirmSide);
        int confirmMargin = Utils.dpToPx(this, 10);

        confirmParams.setMargins(confirmMargin, confirmMargin, confirmMargin, confirmMargin);
        confirmParams.gravity = Gravity.END | Gravity.BOTTOM;
        container.addView(confirmButton, confirmParams);
    }

    /**
     * Does nothing if a close button already exists, so every teardown path nulls closeButton
     * before it can be recreated. A reversed button gets the plain round background, as does any
     * audio-mode button; other buttons get the grey one. Only the reversed button is positioned by
     * rotation and turned to match the device.
     */
    public final void addCloseButton(FrameLayout container, boolean reversedButton)
    {
        if (closeButton == null)
        {
            closeButton = new ImageButton(this);
            closeButton.setBackgroundResource(reversedButton || mode == MODE_RECORD_AUDIO ? R.drawable.round_btn_back : R.drawable.round_btn_back_grey);
            closeButton.setImageDrawable(ResourceHelper.getDrawable(this, R.drawable.btn_close));
            closeButton.setOnClickListener(this);
            FrameLayout.LayoutParams params = createCloseParams(currentRotation, reversedButton);
            container.addView(closeButton, params);
            if (reversedButton)
            {
                closeButton.setRotation(adjustRotation(currentRotation));
            }
        }
    }

    /**
     * Tears down the photo review overlay, clearing both rotatable containers and removing them
     * from rootLayout. It expects secondaryPreview to be set whenever previewContainer is.
     */
    public final void removePreviewOverlay()
    {
        if (previewContainer != null)
        {
            previewContainer.removeAllViews();

            overlay = null;

            rootLayout.removeView(previewContainer);

            previewContainer = null;

            secondaryPreview.removeAllViews();

            // The confirm and close buttons lived inside the containers, so only the references
            // remain; nulling them lets addCloseButton and onClick treat the buttons as gone.
            confirmButton = closeButton = null;

            rootLayout.removeView(secondaryPreview);

            secondaryPreview = null;
        }
    }

    /**
     * Tears down the video review screen. Player callbacks are cancelled before the player is
     * stopped and released. Because the review views all live inside previewContainer, clearing
     * and removing that one container disposes of them, and only the references need nulling.
     */
    public final void stopPlayback()
    {
        playing = false;

        if (uiHandler != null)
        {
            uiHandler.removeCallbacksAndMessages(null);
            uiHandler = null;
        }

        if (mediaPlayer != null)
        {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }

        if (previewContainer != null)
        {
            previewContainer.removeAllViews();
            confirmButton = closeButton = null;
            seekBar = null;
            elapsedText = durationText = null;
            playButton = null;
            rootLayout.removeView(previewContainer);
            previewContainer = null;
        }
    }

    /**
     * Tears down the audio review screen. Those views were added straight to rootLayout, so each
     * one is removed individually. The player is released without stop().
     */
    public final void releasePlayer()
    {
        playing = false;

        if (uiHandler != null)
        {
            uiHandler.removeCallbacksAndMessages(null);
            uiHandler = null;
        }

        if (mediaPlayer != null)
        {
            mediaPlayer.release();
            mediaPlayer = null;
        }

        // The seek bar, time labels and play button are always created together, so a non-null
        // seekBar stands for the whole group.
        if (seekBar != null)
        {
            rootLayout.removeView(seekBar);
            seekBar = null;
            rootLayout.removeView(elapsedText);
            elapsedText = null;
            rootLayout.removeView(durationText);
            durationText = null;
            rootLayout.removeView(playButton);
            playButton = null;
        }

        if (confirmButton != null)
        {
            rootLayout.removeView(confirmButton);
            confirmButton = null;
            rootLayout.removeView(closeButton);
            closeButton = null;
        }
    }

    /**
     * Returns the resolution array reported by the chosen camera implementation for cameraId. It
     * returns null when that camera is not supported or when the reflective call fails for any
     * reason.
     */
    public static int[] getSupportedCameraResolutions(int cameraId)
    {
        int[] res = null;
        if (isSpecificDeviceCameraSupported(cameraId))
        {
            DeviceToolsManager.turnOffFlashlight();
            try
            {
                Class cls = getCameraImplClass();
                Method getSupportedCameraResolutions = cls.getDeclaredMethod("getSupportedCameraResolutions", new Class[]{int.class});
                res = (int[])getSupportedCameraResolutions.invoke(cls, cameraId);
            }
            catch (Exception ignored)
            {
            }
        }
        return res;
    }

    /**
     * True only when Camera.getNumberOfCameras reports at least one camera. Any exception from the
     * query yields false.
     */
    public static boolean isCameraSupported()
    {
        boolean isCameraSupported = false;
        DeviceToolsManager.turnOffFlashlight();
        try
        {
            isCameraSupported = Camera.getNumberOfCameras() > 0;
        }
        catch (Exception ignored)
        {
        }
        return isCameraSupported;
    }

    /**
     * Checks that the device has a camera at all and then asks the camera implementation about the
     * given id by reflection. Any failure yields false.
     */
    public static boolean isSpecificDeviceCameraSupported(int cameraId)
    {
        boolean isSpecificDeviceCameraSupported = false;
        if (isCameraSupported())
        {
            DeviceToolsManager.turnOffFlashlight();
            try
            {
                Class cls = getCameraImplClass();
                Method isSpecificDeviceCameraSupported_method = cls.getDeclaredMethod("isSpecificDeviceCameraSupported", new Class[]{int.class});
                Boolean isSpecificDeviceCameraSupported_result = (Boolean)isSpecificDeviceCameraSupported_method.invoke(cls, cameraId);
                isSpecificDeviceCameraSupported = isSpecificDeviceCameraSupported_result;
            }
            catch (Exception ignored)
            {
            }
        }
        return isSpecificDeviceCameraSupported;
    }

    /**
     * Finishes with resultCode 2 and the URI as the extra, with no file path or MIME type.
     */
    public final void finishWithUri(String uri)
    {
        outputPath = null;
        resultMime = null;
        resultCode = 2;
        resultExtra = uri;
        finish();
    }

    /**
     * Same shape as finishWithUri but with resultCode 3.
     */
    public final void finishWithSavedFile(String uri)
    {
        outputPath = null;
        resultMime = null;
        resultCode = 3;
        resultExtra = uri;
        finish();
    }

    /**
     * Back first tries to leave a review state by calling restartCapture. Only when that returns
     * false does it leave the activity with resultCode 1 and no path. An audio recording in
     * progress is stopped in native code first, so its file is not reported.
     */
    @Override
    public final void onBackPressed()
    {
        if (restartCapture() == false)
        {
            if (mode == MODE_RECORD_AUDIO && recording)
                stopAudioCapture();

            outputPath = null;
            resultMime = null;
            resultCode = 1;
            removeControls();
            finish();
        }
    }

    /**
     * Creates the shutter at most once per lifetime of the reference. Audio gets a grey background
     * and every mode but photo gets the record icon. The photo icon is padded 3 dp and fit to
     * centre. The button is positioned for the current rotation and turned by adjustRotation.
     */
    public final void addShutterButton()
    {
        if (shutterButton == null)
        {
            shutterButton = new ImageButton(this);
            shutterButton.setBackground(ResourceHelper.getDrawable(this, mode == MODE_RECORD_AUDIO ? R.drawable.round_btn_back_grey : R.drawable.round_btn_back));
            shutterButton.setImageDrawable(ResourceHelper.getDrawable(this, mode == MODE_TAKE_PHOTO ? R.drawable.photo_capture : R.drawable.record_start));
            shutterButton.setOnClickListener(this);
            if (mode == MODE_TAKE_PHOTO)
            {
                int padding = Utils.dpToPx(this, 3);
                shutterButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
                shutterButton.setPadding(padding, padding, padding, padding);
            }

            FrameLayout.LayoutParams params = createShutterParams(currentRotation);
            rootLayout.addView(shutterButton, params);
            shutterButton.setRotation(adjustRotation(currentRotation));
        }
    }

    /**
     * Builds a 48 dp square with 10 dp margins, placed top-left by default. For a reversed button
     * the corner follows the rotation: 90 gives top-right, 270 gives bottom-left and 180 gives
     * bottom-right; anything else stays top-left.
     */
    public final FrameLayout.LayoutParams createCloseParams(int rotation, boolean reversedButton)
    {
        int side = Utils.dpToPx(this, 48);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(side, side);
        int margin = Utils.dpToPx(this, 10);
        params.setMargins(margin, margin, margin, margin);
        int gravity = Gravity.TOP | Gravity.LEFT;
        if (reversedButton)
        {
            if (rotation == 90)
                gravity = Gravity.TOP | Gravity.RIGHT;
            else if (rotation == 270)
                gravity = Gravity.BOTTOM | Gravity.LEFT;
            else if (rotation == 180)
                gravity = Gravity.BOTTOM | Gravity.RIGHT;
        }
        params.gravity = gravity;
        return params;
    }

    /**
     * Builds a 64 dp square with 10 dp margins, centred horizontally at the bottom. At rotation
     * 180 it moves to the top.
     */
    public final FrameLayout.LayoutParams createShutterParams(int rotation)
    {
        int side = Utils.dpToPx(this, 64);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(side, side);
        int margin = Utils.dpToPx(this, 10);
        params.setMargins(margin, margin, margin, margin);
        int gravity = rotation == 180 ? Gravity.TOP : Gravity.BOTTOM;
        params.gravity = gravity | Gravity.CENTER_HORIZONTAL;
        return params;
    }

    /**
     * Builds a 56 dp square at the bottom-right. At rotation 180 it moves to the top-left,
     * diagonally opposite the flash button's default corner.
     */
    public final FrameLayout.LayoutParams createSwitchParams(int rotation)
    {
        int side = Utils.dpToPx(this, 56);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(side, side);
        int margin = Utils.dpToPx(this, 10);
        params.setMargins(margin, margin, margin, margin);
        int gravity = rotation == 180 ? Gravity.TOP : Gravity.BOTTOM;
        params.gravity = gravity | (rotation == 180 ? Gravity.LEFT : Gravity.RIGHT);
        return params;
    }

    /**
     * Wrap-content params for the video chronometer, centred on whichever screen edge is "top" for
     * the rotation: 90 gives the right edge, 270 the left edge and 180 the bottom; anything else
     * gives the top.
     */
    public static FrameLayout.LayoutParams createTimerParams(int rotation)
    {
        int wrap = ViewGroup.LayoutParams.WRAP_CONTENT;
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(wrap, wrap);
        int gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        if (rotation == 90)
            gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
        else if (rotation == 270)
            gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
        else if (rotation == 180)
            gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;

        params.gravity = gravity;
        return params;
    }

    /**
     * Builds a 56 dp square at the bottom-left, moved to the top-right at 180 and the top-left at
     * 270. Rotation 90 keeps the default corner.
     */
    public final FrameLayout.LayoutParams createFlashParams(int rotation)
    {
        int side = Utils.dpToPx(this, 56);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(side, side);
        int margin = Utils.dpToPx(this, 10);
        params.setMargins(margin, margin, margin, margin);
        int gravity = Gravity.BOTTOM | Gravity.LEFT;
        if (rotation == 180)
            gravity = Gravity.TOP | Gravity.RIGHT;
        else if (rotation == 270)
            gravity = Gravity.TOP | Gravity.LEFT;

        params.gravity = gravity;
        return params;
    }

    /**
     * Adds the small white video chronometer only once. The pivot is taken from the current width
     * and height, halved with a shift, so the turn happens around the view's centre as measured at
     * that moment.
     */
    public final void addTimerView()
    {
        if (recordChronometer == null)
        {
            recordChronometer = new Chronometer(this);
            recordChronometer.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
            recordChronometer.setTextColor(Color.WHITE);
            FrameLayout.LayoutParams timerParams = createTimerParams(currentRotation);
            rootLayout.addView(recordChronometer, timerParams);
            recordChronometer.setPivotX(recordChronometer.getWidth() >> 1);
            recordChronometer.setPivotY(recordChronometer.getHeight() >> 1);
            recordChronometer.setRotation(adjustRotation(currentRotation));
        }
    }

    /**
     * Builds a 300 ms turn around an absolute pixel pivot, taking the short way across the 0/270
     * seam. Going from 0 to 270 becomes 360 to 270, a 90 degree turn back rather than 270 forward.
     * Going from 270 to 0 becomes 270 to 360. Fill-after keeps the end angle once the animation
     * completes.
     */
    public static RotateAnimation createRotateAnimation(float x, float y, int from, int to)
    {
        if (from == 0 && to == 270)
            from = 360;
        else if (from == 270 && to == 0)
            to = 360;

        RotateAnimation animation = new RotateAnimation(from, to, x, y);
        animation.setDuration(300);
        animation.setFillAfter(true);
        animation.setFillEnabled(true);
        return animation;
    }

    /**
     * Maps currentRotation, the device's natural orientation and the camera facing to an angle.
     * For example, a naturally portrait device at rotation 0 gives 90 for the back camera and 270
     * for the front. Rotations other than 0, 90, 180 and 270 give 0.
     */
    public static int computeRotation(boolean isBackCamera)
    {
        switch (currentRotation)
        {
            case 0:
                return isPortrait ? (isBackCamera ? 90 : 270) : 0;
            case 90:
                return isPortrait ? 0 : (isBackCamera ? 270 : 90);
            case 180:
                return isPortrait ? (isBackCamera ? 270 : 90) : 180;
            case 270:
                return isPortrait ? 180 : isBackCamera ? 90 : 270;
        }

        return 0;
    }

    /**
     * Moves and turns the controls after a device rotation. First each control gets layout params
     * for the target rotation. Then both angles go through adjustRotation, and the buttons animate
     * from the old angle to the new one. The chronometer and the review containers are set to the
     * new angle directly.
     */
    public final void rotateControls(int from, int to)
    {
        if (shutterButton != null)
            shutterButton.setLayoutParams(createShutterParams(to));

        if (switchCameraButton != null)
            switchCameraButton.setLayoutParams(createSwitchParams(to));

        if (flashButton != null)
            flashButton.setLayoutParams(createFlashParams(to));

        if (mode == MODE_RECORD_VIDEO && recordChronometer != null)
            recordChronometer.setLayoutParams(createTimerParams(to));

        // The reversed close button is moved only while there is no preview container. In review
        // the close button lives inside that container and turns with it.
        if (mode != MODE_RECORD_AUDIO && previewContainer == null && closeButton != null)
            closeButton.setLayoutParams(createCloseParams(to, true));

        from = adjustRotation(from);
        to = adjustRotation(to);

        if (shutterButton != null)
        {
            // Clearing the static rotation set by the add methods first is needed because the
            // animation's fill-after end angle would otherwise be added on top of it.
            shutterButton.setRotation(0);
            shutterButton.startAnimation(createRotateAnimation(shutterButton.getWidth() >> 1, shutterButton.getHeight() >> 1, from, to));
        }

        if (flashButton != null)
        {
            flashButton.setRotation(0);
            flashButton.startAnimation(createRotateAnimation(flashButton.getWidth() >> 1, flashButton.getHeight() >> 1, from, to));
        }

        if (switchCameraButton != null)
        {
            switchCameraButton.setRotation(0);
            switchCameraButton.startAnimation(createRotateAnimation(switchCameraButton.getWidth() >> 1, switchCameraButton.getHeight() >> 1, from, to));
        }

        if (mode == MODE_RECORD_VIDEO && recordChronometer != null)
        {
            recordChronometer.setPivotX(recordChronometer.getWidth() >> 1);
            recordChronometer.setPivotY(recordChronometer.getHeight() >> 1);
            recordChronometer.setRotation(to);
        }

        // The review containers carry all their children, so rotating them turns the player,
        // buttons and labels together. Otherwise the bare close button is animated like the other
        // controls.
        if (previewContainer != null)
        {
            previewContainer.setRotation(to);

            if (secondaryPreview != null)
                secondaryPreview.setRotation(to);
        }
        else if (closeButton != null)
        {
            closeButton.setRotation(0);
            closeButton.startAnimation(createRotateAnimation(closeButton.getWidth() >> 1, closeButton.getHeight() >> 1, from, to));
        }
    }

    /**
     * With add true, builds the camera controls: a reversed close button, the shutter, a switch
     * button when the implementation reports several cameras, a flash button in photo mode, and
     * the timer in video mode. Each is guarded by a null check, so repeated calls do not duplicate
     * views. With add false it removes them all.
     */
    public final void setupControls(boolean add)
    {
        if (add)
        {
            addCloseButton(rootLayout, true);
            addShutterButton();

            boolean hasSeveralCameras = false;
            try
            {
                Class cls = getCameraImplClass();
                // Any reflection failure leaves hasSeveralCameras false, so no switch button is
                // shown.
                Method hasSeveralCameras_method = cls.getDeclaredMethod("hasSeveralCameras");
                Boolean hasSeveralCameras_result = (Boolean)hasSeveralCameras_method.invoke(cls);
                hasSeveralCameras = hasSeveralCameras_result;
            }
            catch (Exception ignored)
            {
            }

            if (hasSeveralCameras && switchCameraButton == null)
            {
                switchCameraButton = new ImageButton(this);
                switchCameraButton.setBackgroundResource(R.drawable.round_btn_back);
                switchCameraButton.setImageDrawable(ResourceHelper.getDrawable(this, R.drawable.camera_switch));
                FrameLayout.LayoutParams switchParams = createSwitchParams(currentRotation);
                rootLayout.addView(switchCameraButton, switchParams);
                // Switch and flash clicks go through ClickHandler with codes 1 and 2 rather than
                // through this activity's onClick.
                switchCameraButton.setOnClickListener(new ClickHandler(1, this));
                switchCameraButton.setRotation(adjustRotation(currentRotation));
            }

            if (mode == MODE_TAKE_PHOTO)
            {
                boolean hasFlashLight = getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
                // The flash button also requires cameraController.hasFlashModes() to be true.
                hasFlashLight = hasFlashLight && cameraController != null && cameraController.hasFlashModes();

                if (hasFlashLight && flashButton == null)
                {
                    flashButton = new ImageButton(this);
                    flashButton.setBackgroundResource(R.drawable.round_btn_back);
                    int imgResId = flashlightMode == 0 ? R.drawable.camera_flash_off_btn
                            : (flashlightMode == 1 ? R.drawable.camera_flash_on_btn
                            : R.drawable.camera_flash_auto_btn);
                    flashButton.setImageDrawable(ResourceHelper.getDrawable(this, imgResId));
                    flashButton.setScaleType(ImageView.ScaleType.FIT_CENTER);

                    rootLayout.addView(flashButton, createFlashParams(currentRotation));
                    flashButton.setOnClickListener(new ClickHandler(2, this));
                    flashButton.setRotation(adjustRotation(currentRotation));
                }
            }


            if (mode == MODE_RECORD_VIDEO)
            {
                addTimerView();
            }
        }
        else
        {
            removeControls();
        }
    }

    /**
     * Detaches each listener before removing and nulling its view. The add methods check for null,
     * so the controls can be rebuilt afterwards. The chronometer is removed only in video mode
     * because the audio chronometer lives in the centre column and is reused for every take.
     */
    public final void removeControls()
    {
        if (closeButton != null)
        {
            closeButton.setOnClickListener(null);
            rootLayout.removeView(closeButton);
            closeButton = null;
        }

        if (shutterButton != null)
        {
            shutterButton.setOnClickListener(null);
            rootLayout.removeView(shutterButton);
            shutterButton = null;
        }

        if (switchCameraButton != null)
        {
            switchCameraButton.setOnClickListener(null);
            rootLayout.removeView(switchCameraButton);
            switchCameraButton = null;
        }

        if (flashButton != null)
        {
            flashButton.setOnClickListener(null);
            rootLayout.removeView(flashButton);
            flashButton = null;
        }

        if (mode == MODE_RECORD_VIDEO && recordChronometer != null)
        {
            recordChronometer.stop();
            rootLayout.removeView(recordChronometer);
            recordChronometer = null;
        }
    }

    /**
     * Stops and frees the video MediaRecorder in the order the class requires: stop only while
     * recording, reset only if prepare succeeded, then release. A RuntimeException from stop nulls
     * outputPath, so no review is built and capture restarts. The keep-screen-on flag is cleared
     * afterwards.
     */
    public final void releaseRecorder()
    {
        if (mediaRecorder != null)
        {
            if (recording)
            {
                try
                {
                    mediaRecorder.stop();
                }
                catch (RuntimeException e)
                {
                    outputPath = null;
                }
                recording = false;
            }
            if (recorderPrepared)
            {
                mediaRecorder.reset();
                recorderPrepared = false;
            }
            mediaRecorder.release();
            mediaRecorder = null;
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * Close is checked before the mode switch, so in every mode and state it behaves exactly like
     * the back key.
     */
    @Override
    public void onClick(View view)
    {
        if (view == closeButton)
        {
            onBackPressed();
            return;
        }

        switch (mode)
        {
            case MODE_RECORD_AUDIO:
                if (view == shutterButton)
                {
                    if (recording)
                    {
                        showRecordedPreview();
                    }
                    else
                    {
                        startAudioRecording();
                    }
                }
                else if (view == playButton)
                {
                    // Pausing adds the wall-clock time since the last tick to playedMillis, capped
                    // at the duration. For example, played 2000, last tick 10000, now 11500 and
                    // duration 3000 gives min(3500, 3000) = 3000.
                    if (playing && mediaPlayer.isPlaying())
                    {
                        if (mediaPlayer != null)
                        {
                            long currentTimeMillis = System.currentTimeMillis();
                            playedMillis = Math.min(playedMillis + currentTimeMillis - lastTickMillis, mediaPlayer.getDuration());
                            elapsedText.setText(formatTime(playedMillis));
                            seekBar.setProgress((int)playedMillis);
                            lastTickMillis = currentTimeMillis;
                            mediaPlayer.pause();
                            resetPlayback();
                        }
                    }
                    else
                    {
                        // Starting records the tick used by the next pause calculation and
                        // switches both the speaker icon and the button image.
                        if (mediaPlayer != null)
                        {
                            mediaPlayer.start();
                            lastTickMillis = System.currentTimeMillis();
                            playing = true;
                            micIcon.setImageResource(R.drawable.speaker_on);
                            playButton.setImageDrawable(ResourceHelper.getDrawable(this, R.drawable.play_pause));
                        }
                    }
                }
                else if (view == confirmButton)
                {
                    releasePlayer();
                    resultMime = audioFormat == 0 ? "audio/mp4" : "audio/wav";
                    resultCode = 0;
                    finish();
                }

                break;
            case MODE_TAKE_PHOTO:
                // No view check happens here: any click that reaches this branch while the live
                // preview is showing takes the picture. The controls are removed first so a second
                // click cannot repeat the request.
                if (controllerActive)
                {
                    if (cameraController.isPreviewing())
                    {
                        removeControls();
                        pictureRequested = true;
                        cameraController.takePicture();
                    }
                }
                else if (view == confirmButton)
                {
                    // A non-null saveTask means the picture is still being written. Instead of
                    // finishing, a white indeterminate spinner is shown and the window stops
                    // taking touches. While progressSpinner is set, restartCapture refuses to
                    // leave this state.
                    if (saveTask != null)
                    {
                        //waiting capture saved locally
                        progressSpinner = new ProgressBar(this);
                        progressSpinner.setIndeterminate(true);
                        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        params.gravity = Gravity.CENTER;
                        rootLayout.addView(progressSpinner, params);
                        Window wnd = getWindow();
                        wnd.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                        progressSpinner.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
                    }
                    else
                    {
                        // The save has already completed, so the overlay is removed and the
                        // activity finishes with image/jpeg and resultCode 0.
                        removePreviewOverlay();
                        resultMime = "image/jpeg";
                        resultCode = 0;
                        finish();
                    }
                }
                break;
            case MODE_RECORD_VIDEO:
                if (controllerActive)
                {
                    if (view == shutterButton && cameraController.isPreviewing())
                    {
                        if (recording)
                        {
                            // Marking the controller inactive first keeps onPause and onResume
                            // from touching the camera during teardown. releaseRecorder may null
                            // outputPath if stopping failed. removeAllViews then clears the camera
                            // preview views from rootLayout before the review screen is built.
                            controllerActive = false;
                            removeControls();
                            releaseRecorder();
                            cameraController.onPause();
                            rootLayout.removeAllViews();

                            // The video review goes into a full-screen RotatableFrameLayout, so
                            // one setRotation at the end turns the player, buttons and labels
                            // together.
                            if (outputPath != null)
                            {
                                playedMillis = 0;
                                previewContainer = new RotatableFrameLayout(this);
                                FrameLayout.LayoutParams previewParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                                previewParams.gravity = Gravity.CENTER;
                                rootLayout.addView(previewContainer, previewParams);

                                playButton = new ImageButton(this);
                                playButton.setBackgroundResource(R.drawable.round_btn_back);
                                playButton.setOnClickListener(this);
                                int playSide = Utils.dpToPx(this, 96);

                                FrameLayout.LayoutParams playParams = new FrameLayout.LayoutParams(playSide, playSide);
                                playParams.gravity = Gravity.CENTER;
                                previewContainer.addView(playButton, playParams);

                                addConfirmButton(previewContainer);

                                addCloseButton(previewContainer, false);

                                int margin = Utils.dpToPx(this, 10);

                                elapsedText = new TextView(this);
                                elapsedText.setTextSize(20);
                                elapsedText.setText("00:00");
                                elapsedText.setTextColor(Color.WHITE);
                                FrameLayout.LayoutParams elapsedParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                elapsedParams.gravity = Gravity.LEFT | Gravity.BOTTOM;
                                elapsedParams.rightMargin = 3 * margin;
                                elapsedParams.leftMargin = 3 * margin;
                                // Labels sit 108 dp up and the seek bar 96 dp up, slightly higher
                                // than in the audio review. This keeps them above the 64 dp
                                // confirm button plus its margins.
                                elapsedParams.bottomMargin = Utils.dpToPx(this, 108);
                                previewContainer.addView(elapsedText, elapsedParams);

                                durationText = new TextView(this);
                                durationText.setTextSize(20);
                                durationText.setTextColor(Color.WHITE);
                                FrameLayout.LayoutParams durationParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                durationParams.gravity = Gravity.RIGHT | Gravity.BOTTOM;
                                durationParams.rightMargin = 3 * margin;
                                durationParams.leftMargin = 3 * margin;
                                durationParams.bottomMargin = Utils.dpToPx(this, 108);
                                previewContainer.addView(durationText, durationParams);

                                seekBar = new SeekBar(this);
                                seekBar.setOnSeekBarChangeListener(new SeekBarListener(this, 0));
                                FrameLayout.LayoutParams seekParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                seekParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
                                seekParams.rightMargin = margin;
                                seekParams.leftMargin = margin;
                                seekParams.bottomMargin = Utils.dpToPx(this, 96);
                                previewContainer.addView(seekBar, seekParams);

                                resetPlayButton();

                                // Inserted at index 0 so the video surface draws beneath the
                                // controls already added to the container.
                                VideoTextureView videoView = new VideoTextureView(this);
                                videoView.setOnClickListener(new ClickHandler(0, this));
                                videoView.setSurfaceTextureListener(new VideoSurfaceListener(this, videoView));

                                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                                params.gravity = Gravity.CENTER;
                                previewContainer.addView(videoView, 0, params);

                                uiHandler = new Handler();
                                // Same 50 ms progress loop as the audio review, with mode argument
                                // 0. stopPlayback cancels it through uiHandler.
                                uiHandler.postDelayed(new ProgressUpdater(this, 0), 50);
                                previewContainer.setRotation(adjustRotation(currentRotation));
                            }
                            else
                            {
                                // With no file to show, the recording attempt is abandoned and the
                                // camera preview is restarted.
                                restartCapture();
                            }
                        }
                        else
                        {
                            // The shutter listener is detached while recording starts. Any failure
                            // releases the recorder and gives the listener back, and isHandled
                            // stays false so the UI stays in its non-recording state.
                            boolean isHandled = false;
                            try
                            {
                                shutterButton.setOnClickListener(null);
                                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                                mediaRecorder = new MediaRecorder();
                                cameraController.prepareRecorder(mediaRecorder);
                                File tmpFile = Utils.createCacheFile(videoDir, ".mp4");
                                // The cache path becomes the captured result if the user later
                                // confirms the review.
                                outputPath = tmpFile != null ? tmpFile.getAbsolutePath() : null;

                                mediaRecorder.setOutputFile(outputPath);
                                mediaRecorder.prepare();
                                recorderPrepared = true;
                                cameraController.startRecording(mediaRecorder);
                                isHandled = true;
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                                releaseRecorder();
                                shutterButton.setOnClickListener(this);
                            }

                            if (isHandled)
                            {
                                // The switch-camera button is removed for the rest of the
                                // recording. On success the shutter turns into a red stop button.
                                if (switchCameraButton != null)
                                {
                                    rootLayout.removeView(switchCameraButton);
                                    switchCameraButton = null;
                                }

                                shutterButton.setImageDrawable(ResourceHelper.getDrawable(this, R.drawable.record_stop));
                                shutterButton.setColorFilter(0xFFFF0000); //red
                            }
                        }
                    }
                }
                else
                {
                    if (view == playButton)
                    {
                        if (playing && mediaPlayer.isPlaying())
                        {
                            if (mediaPlayer != null)
                            {
                                long currentTimeMillis = System.currentTimeMillis();
                                playedMillis = Math.min(playedMillis + currentTimeMillis - lastTickMillis, mediaPlayer.getDuration());
                                elapsedText.setText(formatTime(playedMillis));
                                seekBar.setProgress((int)playedMillis);
                                lastTickMillis = currentTimeMillis;
                                mediaPlayer.pause();
                                resetPlayButton();
                            }
                        }
                        else
                        {
                            if (mediaPlayer != null)
                            {
                                mediaPlayer.start();
                                lastTickMillis = System.currentTimeMillis();
                                playing = true;
                                playButton.setImageDrawable(ResourceHelper.getDrawable(this, R.drawable.play_pause));

                                // The pause icon stays fully visible for 500 ms and then fades
                                // over 1 s. Fill-after keeps it invisible until resetPlayButton
                                // clears the animation.
                                Animation animation = new AlphaAnimation(1.0f, 0.0f); //fade out from 100% to 0%

                                animation.setStartOffset(500);
                                animation.setDuration(1000);
                                animation.setFillAfter(true);

                                playButton.setAnimation(animation);
                            }
                        }
                    }
                    else if (view == confirmButton)
                    {
                        // Confirming a video tears down the player and container first, then
                        // reports video/mp4 with resultCode 0.
                        stopPlayback();
                        resultMime = "video/mp4";
                        resultCode = 0;
                        finish();
                    }
                }

                break;
        }
    }

    /**
     * The orientation watcher runs only between onStart and onStop, and it exists only in the
     * camera modes.
     */
    @Override
    public final void onStart()
    {
        super.onStart();
        if (orientationListener != null)
        {
            orientationListener.enable();
        }
    }

    @Override
    public final void onStop()
    {
        if (orientationListener != null)
        {
            orientationListener.disable();
        }
        super.onStop();
    }

    /**
     * Resumes an audio recording that onPause interrupted. The chronometer base is shifted by the
     * time spent paused, so the paused interval is not counted. For example, base 1000, paused at
     * 5000 and resumed at 8000 gives base 4000, and at 8000 the display still shows the 4000
     * recorded before the pause. The native recorder is then resumed. Camera modes restart the
     * preview only while the controller is active.
     */
    @Override
    public final void onResume()
    {
        super.onResume();

        if (mode == MODE_RECORD_AUDIO)
        {
            if (recording)
            {
                if (pausedAtMillis > 0)
                {
                    recordChronometer.setBase(recordChronometer.getBase() + SystemClock.elapsedRealtime() - pausedAtMillis);
                    pausedAtMillis = 0;
                    recordChronometer.start();
                }

                MultimediaToolsImpl multimediaToolsImpl = NativeGetMultimediaToolsImpl(nativeHandle);
                if (multimediaToolsImpl != null)
                {
                    multimediaToolsImpl.resumeRecording(this);
                }
            }
        }
        else
        {
            if (controllerActive)
            {
                cameraController.onResume();
            }
        }
    }

    /**
     * An audio recording keeps running through onPause only if native pausing succeeds. A
     * foreground recording also freezes its chronometer, while a background one keeps counting. If
     * the tools are missing or pauseRecording returns false, the recording is ended and moved to
     * review. In camera modes an in-progress video recorder is always released, which may null
     * outputPath.
     */
    @Override
    public final void onPause()
    {
        if (mode == MODE_RECORD_AUDIO)
        {
            if (recording)
            {
                if (backRecording == false)
                {
                    pausedAtMillis = SystemClock.elapsedRealtime();
                    recordChronometer.stop();
                }

                MultimediaToolsImpl multimediaToolsImpl = NativeGetMultimediaToolsImpl(nativeHandle);
                if (multimediaToolsImpl == null || multimediaToolsImpl.pauseRecording(this) == false)
                {
                    showRecordedPreview();
                }
            }
        }
        else
        {
            releaseRecorder();
        }

        if (controllerActive)
        {
            cameraController.onPause();
        }

        super.onPause();
    }

    /**
     * Releases the camera controller before the superclass teardown. The result is delivered
     * afterwards, and the handle is zeroed so it is sent at most once.
     */
    @Override
    public final void onDestroy()
    {
        if (cameraController != null)
        {
            cameraController.release();
            cameraController = null;
        }
        super.onDestroy();
        if (nativeHandle != 0)
        {
            NativeOnResult(nativeHandle, outputPath, resultMime, resultCode, resultExtra);
            nativeHandle = 0;
        }
    }

    /**
     * Static entry point used by native code to open the capture screen. The display rotation of
     * App.sActivity is read before launching so onCreate can derive the starting angle. Only the
     * extras relevant to the chosen mode are written, and the rest are left out of the bundle.
     */
    public static void show(long nativeHandle, int mode, int cameraSlot, int width, int height, int quality, boolean monochrome, int flashlightMode,
            String photostamp, String audioOutputPath, int audioFormat, boolean audioStereo, int audioSampleRate, int audioBitRate,
            boolean startRecording, boolean disableListening, boolean autoRotate, boolean backRecording)
    {
        DeviceToolsManager.turnOffFlashlight();
        displayRotation = App.sActivity.getWindowManager().getDefaultDisplay().getRotation();

        Activity screen = App.sActivity;
        Intent intent = new Intent(screen, CaptureActivity.class);
        Bundle b = new Bundle();
        b.putLong("native", nativeHandle);
        b.putInt("mode", mode);
        switch (mode)
        {
            case MODE_TAKE_PHOTO:
                b.putInt("camera_type", cameraSlot);
                b.putInt("width", width);
                b.putInt("height", height);
                b.putInt("quality", quality);
                b.putBoolean("monochrome", monochrome);
                b.putInt("flashlight", flashlightMode);
                b.putString("photostamp", photostamp);
                b.putBoolean("autorotate", autoRotate);
                // Camera modes are kept out of the recents list, while audio uses SINGLE_TOP. Both
                // replace any flags already set on the intent.
                intent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                break;
            case MODE_RECORD_VIDEO:
                b.putInt("camera_type", cameraSlot);
                b.putInt("quality", quality);
                intent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                break;
            case MODE_RECORD_AUDIO:
                b.putString("audio_output_filepath", audioOutputPath);
                b.putInt("audio_format", audioFormat);
                b.putBoolean("audio_stereo", audioStereo);
                b.putInt("audio_sample_rate", audioSampleRate);
                b.putInt("audio_encoding_bit_rate", audioBitRate);
                b.putBoolean("startrecording", startRecording);
                b.putBoolean("disablelistening", disableListening);
                b.putBoolean("back_recording", backRecording);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                break;
        }

        intent.putExtras(b);
        // Restricting the intent to this app's own package keeps it from resolving to another
        // application.
        intent.setPackage(screen.getPackageName());
        screen.startActivity(intent);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        try
        {
            // If this native probe throws, the activity finishes before any setup. nativeHandle is
            // still 0 at that point, so onDestroy sends no result.
            PushNotificationService.NativeFake();
        }
        catch (Throwable ignored)
        {
            super.finish();

            return;
        }

        // requestWindowFeature must run before setContentView, so the title removal and
        // full-screen flags come first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Stays -1 unless a photo or video extra supplies a camera, which is always the case for
        // audio.
        int cameraSlot = -1;
        Bundle b = getIntent().getExtras();
        if (b != null)
        {
            nativeHandle = b.getLong("native");
            mode = b.getInt("mode");
            switch (mode)
            {
                case MODE_TAKE_PHOTO:
                    cameraSlot = b.getInt("camera_type");
                    photoWidth = b.getInt("width");
                    photoHeight = b.getInt("height");
                    quality = b.getInt("quality");
                    monochrome = b.getBoolean("monochrome");
                    flashlightMode = b.getInt("flashlight");
                    photostampText = b.getString("photostamp");
                    autoRotate = b.getBoolean("autorotate");
                    break;
                case MODE_RECORD_VIDEO:
                    cameraSlot = b.getInt("camera_type");
                    quality = b.getInt("quality");
                    break;
                case MODE_RECORD_AUDIO:
                    audioOutputPath = b.getString("audio_output_filepath");
                    audioFormat = b.getInt("audio_format");
                    audioStereo = b.getBoolean("audio_stereo");
                    audioSampleRate = b.getInt("audio_sample_rate");
                    audioBitRate = b.getInt("audio_encoding_bit_rate");
                    startRecording = b.getBoolean("startrecording");
                    disableListening = b.getBoolean("disablelistening");
                    backRecording = b.getBoolean("back_recording");
                    break;
            }
        }

        rootLayout = new FrameLayout(this);
        setContentView(rootLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        String tmpDir = Utils.getCacheDirectory();
        // Clears everything left under cacheDir/multimedia by earlier sessions before a new
        // capture can write there.
        Utils.deleteRecursively(new File(tmpDir + "/" + multimediaDir));

        if (mode == MODE_RECORD_AUDIO)
        {
            // Audio mode takes the orientation of the activity underneath. Camera modes lock to
            // portrait and rotate their controls manually instead.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_BEHIND);

            LinearLayout linearLayout = new LinearLayout(this);
            linearLayout.setOrientation(LinearLayout.VERTICAL);
            linearLayout.setHorizontalGravity(Gravity.CENTER_HORIZONTAL);
            FrameLayout.LayoutParams linParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            linParams.gravity = Gravity.CENTER;
            rootLayout.addView(linearLayout, linParams);

            micIcon = new ImageView(this);
            micIcon.setAdjustViewBounds(true);
            micIcon.setImageResource(R.drawable.microphone_off);

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(Utils.dpToPx(this, 256), ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.gravity = Gravity.CENTER;
            linearLayout.addView(micIcon, layoutParams);

            recordChronometer = new Chronometer(this);
            recordChronometer.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 50);
            recordChronometer.setGravity(Gravity.CENTER);
            recordChronometer.setTextColor(Color.BLACK);
            recordChronometer.setPadding(0, 0, 0, 0);
            LinearLayout.LayoutParams recordParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            linearLayout.addView(recordChronometer, recordParams);
            // The close and shutter buttons are added after the centre column so they draw above
            // it.
            addCloseButton(rootLayout, false);
            addShutterButton();
            rootLayout.setBackgroundColor(Color.WHITE);

            if (startRecording)
            {
                // With startRecording set, recording begins during onCreate without waiting for a
                // shutter press.
                startAudioRecording();
            }
        }
        else
        {
            // Converts the display index into degrees, for example 1 gives 90. On naturally
            // landscape devices the starting rotation is then forced to 270, matching
            // adjustRotation's extra 90 degrees.
            initialRotation = currentRotation = displayRotation * 90;

            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            isPortrait = Utils.isNaturalPortrait;
            if (isPortrait == false)
            {
                initialRotation = 270;
            }
            rootLayout.setBackgroundColor(Color.BLACK);

            cameraController = null;
            try
            {
                Class<?> cls = getCameraImplClass();
                Constructor ctor = cls.getDeclaredConstructor();
                // The implementation is created through its no-argument constructor. init runs
                // only if construction succeeded; on failure the exception is printed and
                // cameraController stays null.
                cameraController = (VideoCaptureController)ctor.newInstance();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            if (cameraController != null)
                cameraController.init(this, rootLayout, cameraSlot, mode, quality, photoWidth, photoHeight, monochrome, flashlightMode, photostampText, autoRotate);

            // Camera modes start in the live-preview state, which onResume, onPause, onClick and
            // restartCapture all key on.
            controllerActive = true;

            if (orientationListener == null)
                orientationListener = new OrientationWatcher(this, this);
        }

        // On API 24 and later a global layout listener is also attached to the root view.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(new OrientationLayoutListener(this));
        }
    }
}
