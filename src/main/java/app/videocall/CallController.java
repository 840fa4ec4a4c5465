/*
 * Initializes WebRTC and builds a PeerConnectionFactory on construction, then creates the local
 * audio and camera tracks, switches between front and back cameras, and turns local and remote
 * media changes into CallEvent objects. Every event goes through dispatch, which appends it to the
 * events list and releases one permit on commandPermits for it. initMedia must run before
 * switchDevice or pushBlankFrame, because both use videoSource, and pushBlankFrame also needs the
 * captureSize that switchDevice sets. Camera state is held in capturing, facing and
 * cameraCapturer, which switchDevice and stopCapture keep in step.
 */
package app.videocall;

import android.content.pm.PackageManager;
import android.os.Build;
import android.util.SparseArray;

import com.app.mobile.App;
import com.app.mobile.BooleanResultConsumer;
import com.app.mobile.MultimediaToolsImpl;
import com.app.mobile.Utils;
import com.app.mobile.RtcAudioManager;
import com.app.mobile.VideoFrameListener;
import com.app.mobile.CapturerManager;
import com.app.mobile.WebRtcRegistry;
import com.app.mobile.VideoFrameBuffer;
import com.app.mobile.VideoCapturerAdapter;
import com.app.mobile.SignalLock;
import com.e1c.mobile.videocalls.CallService;

import compat.Api23Compat;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Semaphore;

import org.webrtc.AudioTrack;
import org.webrtc.Camera1Enumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.JavaI420Buffer;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.Size;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

/**
 * Owns the WebRTC factory, local audio and camera tracks, and a command queue; every state change
 * reaches consumers as a CallEvent through dispatch.
 */
public final class CallController implements CallEventSink, VideoFrameListener {
   public final PeerConnectionFactory peerConnectionFactory;
   public final VideoFrameBuffer frameListener;
   public final CapturerManager capturerManager;
   public final SparseArray<VideoCallConnection> connections = new SparseArray<>();
   /**
    * Starts with one permit, and dispatch adds one more for each event it queues.
    */
   public final Semaphore commandPermits = new Semaphore(1);
   /**
    * Pending events; dispatch holds this list's lock while adding to it.
    */
   public final LinkedList<CallEvent> events = new LinkedList<>();
   /**
    * EGL context from the WebRtcRegistry singleton, shared by both codec factories and the capture
    * SurfaceTextureHelper.
    */
   public final EglBase eglBase = WebRtcRegistry.getInstance().eglBase;
   /**
    * Set on the first initMedia call before any device lock is tried, so every later call returns
    * at once, even when the first one stopped early.
    */
   public boolean initialized = false;
   /**
    * Result of the second device lock in initMedia; videoSource and videoTrack are created only
    * when it is true.
    */
   public boolean active = false;
   /**
    * -1 means no local peer, and notifyCaptureDevice then sends nothing.
    */
   public int localPeerId = -1;
   public int screenPeerId = -1;
   /**
    * Matched in switchDevice as 2 for front and 3 for back; 1 is both the start value and the
    * value left after no camera matched.
    */
   public int facing = 1;
   public VideoCapturerAdapter screenCapturer;
   /**
    * True from a successful startCapture until stopCapture, and switchDevice reads it together
    * with facing to skip a switch that would change nothing.
    */
   public boolean capturing = false;
   public int blankFrames = -1;
   public AudioTrack audioTrack = null;
   public VideoTrack videoTrack = null;
   public VideoTrack screenTrack;
   public VideoSource videoSource;
   /**
    * Set to 720x720 at 30 fps on every camera switch.
    */
   public Size captureSize;
   public int frameRate;
   public CameraVideoCapturer cameraCapturer;

   public CallController() {
      // WebRTC needs this global initialize call before any PeerConnectionFactory is built.
      PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(App.sActivity.getApplicationContext()).createInitializationOptions());
      // Both codec factories share the registry's EGL context, and the two true flags enable Intel
      // VP8 and H.264 High Profile encoding.
      DefaultVideoEncoderFactory encoderFactory = new DefaultVideoEncoderFactory(this.eglBase.getEglBaseContext(), true, true);
      DefaultVideoDecoderFactory decoderFactory = new DefaultVideoDecoderFactory(this.eglBase.getEglBaseContext());
      this.peerConnectionFactory = PeerConnectionFactory.builder().setOptions(new PeerConnectionFactory.Options())
              .setVideoEncoderFactory(encoderFactory)
              .setVideoDecoderFactory(decoderFactory)
              .createPeerConnectionFactory();
      this.capturerManager = new CapturerManager();
      this.frameListener = new VideoFrameBuffer();
   }

   @Override
   public final void onStart() {
      // Type 24 event for the local peer with sharingEnabled true; onStop sends the same event
      // with false.
      CallEvent event = new CallEvent();
      event.type = 24;
      event.callId = this.localPeerId;
      event.sharingEnabled = true;
      this.dispatch(event);
   }

   @Override
   public final void onStop() {
      CallEvent event = new CallEvent();
      event.type = 24;
      event.callId = this.localPeerId;
      event.sharingEnabled = false;
      this.dispatch(event);
   }

   public final void onRemoteVideo(int streamId, MediaStream stream, int width, int height) {
      CallEvent event = new CallEvent();
      event.type = 21;
      event.callId = streamId;
      List<VideoTrack> videoTracks = stream.videoTracks;
      // Only the first video track is stored in the registry, keyed by streamId, with videoState 5
      // and the given size; a stream without video gets videoState 2 and no track id.
      if (videoTracks != null && videoTracks.size() > 0) {
         event.videoTrackId = streamId;
         WebRtcRegistry registry = WebRtcRegistry.getInstance();
         VideoTrack track = stream.videoTracks.get(0);
         registry.videoTracks.put(streamId, track);
         event.videoState = 5;
         event.videoSize.width = width;
         event.videoSize.height = height;
      } else {
         event.videoState = 2;
      }

      // audioTracks is read without a null check, so the stream must carry an audio list; one or
      // more tracks give audioState 2, none give 5.
      if (stream.audioTracks.size() > 0) {
         event.audioState = 2;
      } else {
         event.audioState = 5;
      }

      this.dispatch(event);
   }

   public final void switchDevice(int facing) {
      // Runs only when the camera is idle or a different facing is asked for. For example, while
      // capturing with facing 2, switchDevice(2) does nothing, and switchDevice(3) stops the front
      // camera and opens the first back-facing device.
      if (!this.capturing || facing != this.facing) {
         // A running camera is stopped and released before another one is chosen.
         this.stopCapture();
         this.captureSize = new Size(720, 720);
         this.frameRate = 30;
         CameraVideoCapturer capturer = null;

         SurfaceTextureHelper surfaceTextureHelper = SurfaceTextureHelper.create("CaptureThread", this.eglBase.getEglBaseContext());
         // The false argument turns off capture to texture, so frames arrive as byte buffers.
         Camera1Enumerator enumerator = new Camera1Enumerator(false);
         String[] deviceNames = enumerator.getDeviceNames();
         for (int i = 0; i < deviceNames.length; ++i) {
            String deviceName = deviceNames[i];
            boolean frontFacing = enumerator.isFrontFacing(deviceName);
            boolean backFacing = enumerator.isBackFacing(deviceName);
            // 2 selects the front camera, 3 the back camera
            if (frontFacing && facing == 2 || backFacing && facing == 3) {
               capturer = enumerator.createCapturer(deviceName, new FirstFrameListener(this));
               break;
            }
         }

         this.cameraCapturer = capturer;
         if (this.cameraCapturer != null) {
            // videoSource must already exist, and initMedia creates it only when the second device
            // lock succeeds.
            this.cameraCapturer.initialize(surfaceTextureHelper, App.sActivity.getApplicationContext(), this.videoSource.getCapturerObserver());
            this.cameraCapturer.startCapture(this.captureSize.width, this.captureSize.height, this.frameRate);
            // The source is asked to output the same 720x720 at 30 fps that was requested from the
            // camera.
            this.videoSource.adaptOutputFormat(this.captureSize.width, this.captureSize.height, this.frameRate);
            this.facing = facing;
            this.capturing = true;
         } else {
            // No matching camera: facing resets to 1, and that value is reported in the
            // capture device event.
            this.facing = 1;
            this.notifyCaptureDevice();
         }
      }
   }

   public final void dispatch(CallEvent command) {
      synchronized(this.events) {
         // The event is added before the permit is released, both under the list lock, so whoever
         // acquires the permit finds the event already queued.
         this.events.add(command);
         this.commandPermits.release();
      }
   }

   public final void initMedia() {
      if (!this.initialized) {
         this.initialized = true;
         // Audio is created only when the first native device lock succeeds, and the second lock
         // then decides video.
         if(MultimediaToolsImpl.NativeTryLockDevices(1, 1)) {
            // Each processing flag is an optional constraint, so the audio source is still created
            // where a flag can't be honoured.
            MediaConstraints audioConstraints = new MediaConstraints();
            audioConstraints.optional.add(new MediaConstraints.KeyValuePair("googEchoCancellation", "true"));
            audioConstraints.optional.add(new MediaConstraints.KeyValuePair("googAutoGainControl", "true"));
            audioConstraints.optional.add(new MediaConstraints.KeyValuePair("googHighpassFilter", "true"));
            audioConstraints.optional.add(new MediaConstraints.KeyValuePair("googNoiseSuppression", "true"));
            audioConstraints.optional.add(new MediaConstraints.KeyValuePair("googNoiseSuppression2", "true"));
            audioConstraints.optional.add(new MediaConstraints.KeyValuePair("googEchoCancellation2", "true"));
            audioConstraints.optional.add(new MediaConstraints.KeyValuePair("googAutoGainControl2", "true"));
            audioTrack = peerConnectionFactory.createAudioTrack("audio", peerConnectionFactory.createAudioSource(audioConstraints));
            active = MultimediaToolsImpl.NativeTryLockDevices(2, 1);
            if (active) {
               videoSource = peerConnectionFactory.createVideoSource(false);
               videoTrack = peerConnectionFactory.createVideoTrack("video", videoSource);
            }

                        // From API 31, Bluetooth audio routing needs the runtime BLUETOOTH_CONNECT
                        // permission.
                        if (Build.VERSION.SDK_INT >= 31) {
               String[] permission = new String[]{"android.permission.BLUETOOTH_CONNECT"};
               String message = Utils.NativeLoadString("IDS_PERMISSION_REQUEST_BLUETOOTH_CONNECT");
               boolean[] result = new boolean[]{true};
               SignalLock signalLock = new SignalLock();
               synchronized(signalLock) {
                  signalLock.signaled = true;
               }

               BooleanResultConsumer booleanResultConsumer = new BooleanResultConsumer(result, signalLock);
               // If the helper returns true, the method goes on without waiting; if it returns
               // false, it blocks for the answer, and a denial returns early with Bluetooth left
               // unstarted.
               if (!App.requestPermissionGroupWithConsumer(0L, permission, message, 12360, false, booleanResultConsumer)) {
                  // wait for the permission answer
                  signalLock.await();

                  if (!result[0]) {
                     return;
                  }
               }
            }

            // Bluetooth starts only if the call service exists and its audio manager is already
            // started, and from API 31 only once the permission is granted.
            CallService service = CallService.instance;
            if (service != null) {
               RtcAudioManager audioManager = service.audioManager;
               if (audioManager.started) {
                  boolean enabled;
                  if(Build.VERSION.SDK_INT >= 31) {
                     if(Api23Compat.checkBluetoothPermission(App.sActivity) == PackageManager.PERMISSION_GRANTED) {
                        enabled = true;
                     } else {
                        enabled = false;
                     }
                  } else {
                     enabled = true;
                  }

                  if (enabled) {
                     audioManager.bluetoothManager.start();
                     audioManager.updateAudioDevice();
                  }
               }
            }
         }
      }

   }

   public final void notifyCaptureDevice() {
      if (this.localPeerId != -1) {
         CallEvent notificationEvent = new CallEvent();
         // Type 35 carries the current facing value, for example 1 after a switch that found no
         // camera.
         notificationEvent.type = 35;
         notificationEvent.callId = this.localPeerId;
         notificationEvent.captureDevice = this.facing;
         this.dispatch(notificationEvent);
      }
   }

   public final void onRemoteStreamRemoved(int streamId) {
      CallEvent removeEvent = new CallEvent();
      removeEvent.type = 22;
      removeEvent.callId = streamId;
      // Registry entries are dropped before the type 22 event is queued, so the stream's track and
      // frame holder are already gone when the event is queued.
      WebRtcRegistry.getInstance().videoTracks.remove(streamId);
      WebRtcRegistry.getInstance().frameHolders.remove(streamId);
      this.dispatch(removeEvent);
   }

   public final void pushBlankFrame() {
      // Requires captureSize, which only switchDevice sets. Each call uses up one of
      // blankFrames.
      JavaI420Buffer javaI420Buffer = JavaI420Buffer.allocate(this.captureSize.width, this.captureSize.height);
      // Rotation 0 and timestamp 0; the frame takes over the buffer's reference, and the release
      // after delivery frees it unless the observer kept its own reference.
      VideoFrame videoFrame = new VideoFrame(javaI420Buffer, 0, 0L);
      this.videoSource.getCapturerObserver().onFrameCaptured(videoFrame);
      videoFrame.release();
      --this.blankFrames;
   }

   public final void stopCapture() {
      if (this.capturing) {
         try {
            // Stop comes before dispose, and the capturer is nulled so no later call reuses it.
            this.cameraCapturer.stopCapture();
            this.cameraCapturer.dispose();
            this.cameraCapturer = null;
         } catch (InterruptedException e) {
            // interrupted while stopping; capture is treated as stopped
         }
         // Cleared even when interrupted, so the next switchDevice creates a fresh capturer.
         this.capturing = false;
      }
   }

   @Override
   public final void onFrame(VideoFrame videoFrame) {
   }
}
