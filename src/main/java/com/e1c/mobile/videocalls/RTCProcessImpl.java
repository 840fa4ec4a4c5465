/*
 * Bridges a JSON text protocol to a WebRTC call engine held in one CallController. sendMessage
 * reads a command into locals that start at defaults, maps its "type" to a code and then, through
 * EnumSwitchMaps.eventKindSwitch, to one action. Those actions create or close peer connections,
 * set up local camera and screen media, exchange SDP and ICE, mute tracks and request stats.
 * receiveMessage blocks until the controller's event queue holds a CallEvent and returns it as a
 * JSON object. Both methods share the controller, its connections map and the WebRtcRegistry
 * singleton.
 */
package com.e1c.mobile.videocalls;

import com.app.mobile.CapturerManager;
import com.app.mobile.ControlPacketSender;
import com.app.mobile.MultimediaToolsImpl;
import com.app.mobile.RemoteCanvas;
import com.app.mobile.ScreenFrameInfo;
import com.app.mobile.ScreenOpenTask;
import com.app.mobile.TaskExecutor;
import com.app.mobile.VideoCapturerAdapter;
import com.app.mobile.WebRtcRegistry;

import common.EnumUtils;

import app.videocall.CallController;
import app.videocall.CallEvent;
import app.videocall.CreateSessionDescriptionObserver;
import app.videocall.EnumSwitchMaps;
import app.videocall.IceServerConfig;
import app.videocall.StatsCallback;
import app.videocall.VideoCallConnection;
import app.videocall.VideoSize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpParameters;
import org.webrtc.RtpTransceiver;
import org.webrtc.SessionDescription;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

import rtc.SdpObserverBase;

/**
 * Holds no state besides the controller: the static helpers translate protocol strings and
 * numbers, and the instance methods drive the controller.
 */
public class RTCProcessImpl {

  /**
   * Created once in the constructor and never replaced, so every receiveMessage and sendMessage
   * call on this instance works on the same event queue, connection map and media tracks.
   */
  public final CallController controller;

  public RTCProcessImpl() {
    this.controller = new CallController();
  }

  /**
   * Returns a new list with one IceServerConfig for each array element that is a JSON object
   * holding all three keys url, username and password. Other elements are skipped without error,
   * so an empty or all-invalid array yields an empty list. Example: an array of one full entry and
   * one object with only "url" gives a one-element list.
   */
  public static ArrayList parseIceServers(JSONArray jsonArray) {
    ArrayList list = new ArrayList();

    for (int i = 0; i < jsonArray.length(); ++i) {
      JSONObject jsonObj = jsonArray.optJSONObject(i);
      if (jsonObj != null && jsonObj.has("url") && jsonObj.has("username") && jsonObj.has("password")) {
        IceServerConfig config = new IceServerConfig();
        config.iceUrl = jsonObj.optString("url");
        config.username = jsonObj.optString("username");
        config.password = jsonObj.optString("password");
        list.add(config);
      }
    }

    return list;
  }

  /**
   * Maps the protocol's command names to the integers 1 to 19, which sendMessage then passes
   * through eventKindSwitch. Any other name, including a different case such as "Connect", throws
   * IllegalStateException. sendMessage catches it and leaves messageType at 0, so the command is
   * ignored.
   */
  public static int parseMessageType(String s) {
    switch (s) {
      case "connect": return 3;
      case "receive": return 4;
      case "closeMediaStream": return 5;
      case "openScreenStream": return 6;
      case "closeScreenStream": return 7;
      case "startScreenSharing": return 8;
      case "stopScreenSharing": return 9;
      case "mute": return 10;
      case "setSDPOffer": return 11;
      case "setSDPAnswer": return 12;
      case "setIceCandidate": return 13;
      case "setMediaInfo": return 14;
      case "setMediaProfile": return 15;
      case "shutdown": return 16;
      case "setCaptureDevice": return 17;
      case "setProximityState": return 18;
      case "makeLocalStream": return 1;
      case "makeScreenStream": return 2;
      case "updatePeersStats": return 19;
      default:
        throw new IllegalStateException(String.format("Deserialize message: %1$s: %2$s = %3$s", "Unexpected message type", "message.type", s));
    }
  }

  /**
   * The known names give 1, 2 and 4. Any other string, for example "medium", falls to 3, the same
   * value sendMessage uses when no profile key is present.
   */
  public static int parseVideoProfile(String s) {
    switch (s) {
      case "off": return 1;
      case "low": return 2;
      case "high": return 4;
      default: return 3;
    }
  }

  /**
   * Turns a device state code into the status word sent in onChangeMediaStream. The code is
   * one-based: value 3 reads deviceStatuses[2], and that entry picks the word, with entries
   * outside 1 to 4 giving "notFound". Zero throws NullPointerException through throw null. A
   * negative value, or one past the table's length, throws ArrayIndexOutOfBoundsException.
   */
  public static String statusName(int value) {
    int[] statuses = EnumSwitchMaps.deviceStatuses;
    if (value == 0) {
      throw null;
    }
    switch (statuses[value - 1]) {
      case 1: return "busy";
      case 2: return "Error";
      case 3: return "unknown";
      case 4: return "acquired";
      default: return "notFound";
    }
  }

  /**
   * Blocks the calling thread until it can take one event from controller.events, then returns
   * exactly that event as JSON text, never null. The emptiness check and the poll run under the
   * list's lock, so they are atomic with respect to other code that synchronises on the same list.
   */
  public String receiveMessage() {
    CallController controller = this.controller;
    // Starts false so the first pass checks the queue without taking a permit. After any empty
    // check it stays true, so each later pass first takes a permit from commandPermits.
    boolean waiting = false;
    while (true) {
      // Once the queue has been found empty, wait for the next event signal
      if (waiting) {
        try {
          // When the wait is interrupted, the trace is printed and the loop checks the queue
          // again. If the queue is still empty the next pass waits again, so an interrupt does not
          // end the call.
          controller.commandPermits.acquire();
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
      }
      CallEvent event;
      LinkedList<CallEvent> events = controller.events;
      synchronized (events) {
        if (controller.events.isEmpty()) {
          waiting = true;
          continue;
        }
        event = controller.events.poll();
      }
      // A fresh object is built for each event. If a put throws JSONException, the fields already
      // written are still returned, and an unmapped kind returns an object with no fields.
      JSONObject json = new JSONObject();

      try {
        // The wire type string comes from the event's type through eventKindSwitch, not from the
        // type value itself.
        int enumValue = EnumSwitchMaps.eventKindSwitch[EnumUtils.ordinal(event.type)];
        // Read before the switch, but only the onChangeMediaStream, onOpenScreen and
        // onMediaInfoChanged branches use it.
        VideoSize vSize = event.videoSize;
        switch (enumValue) {
          case 19:
            json.put("type", "onSDPOffer");
            json.put("peerId", event.callId);
            json.put("sdp", event.sdp);
            break;
          case 20:
            json.put("type", "onSDPAnswer");
            json.put("peerId", event.callId);
            json.put("sdp", event.sdp);
            break;
          case 21:
            json.put("type", "onIceCandidate");
            json.put("peerId", event.callId);
            json.put("sdp", event.sdp);
            json.put("sdpMid", event.sdpMid);
            json.put("sdpMLineIndex", event.sdpMLineIndex);
            break;
          case 22:
            json.put("type", "onNewMediaStream");
            json.put("peerId", event.callId);
            break;
          case 23:
            json.put("type", "onChangeMediaStream");
            json.put("peerId", event.callId);
            json.put("videoTrack", event.videoTrackId);
            // Both codes go through statusName, so a zero code here throws NullPointerException
            // out of receiveMessage, which only catches JSONException.
            json.put("micStatus", statusName(event.audioState));
            json.put("webcamStatus", statusName(event.videoState));
            json.put("width", vSize.width);
            json.put("height", vSize.height);
            break;
          case 24:
            json.put("type", "onCloseMediaStream");
            json.put("peerId", event.callId);
            break;
          case 25:
            json.put("type", "onMediaStreamFailure");
            json.put("peerId", event.callId);
            break;
          case 26:
            json.put("type", "onLocalScreenSharing");
            json.put("peerId", event.callId);
            json.put("enabled", event.sharingEnabled);
            break;
          case 27:
            json.put("type", "onRemoteScreenSharing");
            json.put("peerId", event.callId);
            json.put("enabled", event.sharingEnabled);
            break;
          case 28:
            json.put("type", "onOpenScreen");
            json.put("peerId", event.callId);
            json.put("videoTrack", event.videoTrackId);
            json.put("width", vSize.width);
            json.put("height", vSize.height);
            json.put("dpi", event.dpi);
            break;
          case 29:
            json.put("type", "onCloseScreen");
            json.put("peerId", event.callId);
            break;
          case 30:
            json.put("type", "onMute");
            json.put("peerId", event.callId);
            json.put("video", event.videoMuted);
            json.put("audio", event.audioMuted);
            break;
          case 31:
            json.put("type", "onMediaInfoChanged");
            json.put("peerId", event.callId);
            json.put("width", vSize.width);
            json.put("height", vSize.height);
            json.put("frameRate", vSize.frameRate);
            json.put("defaultProfile", vSize.defaultProfile);
            break;
          case 32:
            json.put("type", "onVideoQualityChanged");
            json.put("peerId", event.callId);
            // The level is mapped through qualityLevels by its ordinal. A code outside 1 to 3
            // writes no quality key, but stalled is still written.
            switch (EnumSwitchMaps.qualityLevels[event.quality.level.ordinal()]) {
              case 1: json.put("quality", "good"); break;
              case 2: json.put("quality", "average"); break;
              case 3: json.put("quality", "bad"); break;
              default: break;
            }
            json.put("stalled", event.quality.frozen);
            break;
          case 33:
            // Unlike the other kinds, onShutdown carries no peerId.
            json.put("type", "onShutdown");
            break;
          case 34:
            json.put("type", "onChangeCaptureDevice");
            json.put("peerId", event.callId);
            // An unmapped device code omits the captureDevice key while type and peerId stay in
            // the object.
            switch (EnumSwitchMaps.captureDevices[EnumUtils.ordinal(event.captureDevice)]) {
              case 1: json.put("captureDevice", "frontCamera"); break;
              case 2: json.put("captureDevice", "backCamera"); break;
              case 3: json.put("captureDevice", "none"); break;
              default: break;
            }
            break;
          case 35:
            json.put("type", "onPeerTalking");
            json.put("peerId", event.callId);
            json.put("isTalking", event.speaking);
            break;
          default:
            break;
        }
      } catch (JSONException e) {
        e.printStackTrace();
      }

      String result = json.toString();
      return result;
    }
  }

  /**
   * Parses one JSON command and acts on it on the calling thread, in two phases. First every field
   * is read into a local that starts at a default. Then the type code selects one action, which
   * reads only the locals it needs. Absent keys keep defaults such as peerId 0, videoProfile 3,
   * captureDevice 1 and callConnType 1.
   */
  public void sendMessage(String json) {
    int messageType = 0;
    int peerId = 0;
    int localPeerId = 0;
    // Holds connType shifted up by one, so 0 to 3 become 1 to 4. In the connection branch, 3 skips
    // attaching local media and 4 adds a RemoteCanvas.
    int callConnType = 1;
    String sdp = null;
    String sdpMid = null;
    int sdpMLineIndex = 0;
    int videoProfile = 3;
    int outVideoProfile = 3;
    int captureDevice = 1;
    ArrayList iceServers = null;
    boolean useSimulcast = false;
    VideoSize videoSize = new VideoSize();
    boolean muteVideo = false;
    boolean muteAudio = false;
    // Values parsed before a failure are kept, the rest stay at their defaults
    try {
      // Malformed text throws JSONException here, before messageType is set, so the whole call
      // becomes a no-op.
      JSONObject jsonObj = new JSONObject(json);
      String device;
      // Mandatory type string
      if (!jsonObj.has("type")) {
        throw new Exception("deserialize");
      }
      // The type is read first, so if a later key fails, the command still runs with the fields
      // read so far. A wrongly typed key such as "peerId":"x" throws and stops parsing of every
      // key after it.
      messageType = parseMessageType(jsonObj.getString("type"));
      if (jsonObj.has("peerId")) {
        peerId = jsonObj.getInt("peerId");
      }
      if (jsonObj.has("localPeerId")) {
        localPeerId = jsonObj.getInt("localPeerId");
      }
      if (jsonObj.has("sdp")) {
        sdp = jsonObj.getString("sdp");
      }
      if (jsonObj.has("sdpMid")) {
        sdpMid = jsonObj.getString("sdpMid");
      }
      if (jsonObj.has("sdpMLineIndex")) {
        sdpMLineIndex = jsonObj.getInt("sdpMLineIndex");
      }
      // These are the wanted mute states, not toggles. A mute message with no "audio" key leaves
      // muteAudio false and so enables the microphone track.
      if (jsonObj.has("video")) {
        muteVideo = jsonObj.getBoolean("video");
      }
      if (jsonObj.has("audio")) {
        muteAudio = jsonObj.getBoolean("audio");
      }
      if (jsonObj.has("width")) {
        videoSize.width = jsonObj.getInt("width");
      }
      if (jsonObj.has("height")) {
        videoSize.height = jsonObj.getInt("height");
      }
      if (jsonObj.has("frameRate")) {
        videoSize.frameRate = jsonObj.getInt("frameRate");
      }
      if (jsonObj.has("defaultProfile")) {
          videoSize.defaultProfile = jsonObj.getBoolean("defaultProfile");
      }
      // Parse profiles
      if (jsonObj.has("inVideoProfile")) {
      videoProfile = parseVideoProfile(jsonObj.getString("inVideoProfile"));
      }
      if (jsonObj.has("outVideoProfile")) {
        outVideoProfile = parseVideoProfile(jsonObj.getString("outVideoProfile"));
      }
      if (jsonObj.has("inAudioProfile")) {
        parseVideoProfile(jsonObj.getString("inAudioProfile"));
      }
      if (jsonObj.has("outAudioProfile")) {
        parseVideoProfile(jsonObj.getString("outAudioProfile"));
      }
      // Determine capture device for the 'setCaptureDevice' message
      if (jsonObj.has("captureDevice")) {
        // Example: "backCamera" gives 3. An unrecognised name gives 1, the same as when the key is
        // absent.
        device = jsonObj.getString("captureDevice");
        switch (device) {
          case "frontCamera":
            captureDevice = 2;
            break;
          case "backCamera":
            captureDevice = 3;
            break;
          default:
            captureDevice = 1;
            break;
        }
      }
      if (jsonObj.has("iceServers")) {
        iceServers = parseIceServers(jsonObj.getJSONArray("iceServers"));
      }
      if (jsonObj.has("proximityState")) {
        jsonObj.getBoolean("proximityState");
      }
      if (jsonObj.has("connType")) {
        int cType = jsonObj.getInt("connType");
        // Example: connType 2 becomes 3. Any value outside 0 to 3 throws, and the catch below
        // swallows it; useSimulcast then stays false because it is read after this point.
        switch (cType) {
          case 0:
            callConnType = 1; break;
          case 1:
            callConnType = 2; break;
          case 2:
            callConnType = 3; break;
          case 3:
            callConnType = 4; break;
          default:
            throw new IllegalStateException("Deserialize message: Unexpected connectionType = " + cType);
        }
      }
      if (jsonObj.has("useSimulcast")) {
        useSimulcast = jsonObj.getBoolean("useSimulcast");
      }
    } catch (Exception e) {
      // Only the input text is printed. Execution falls through to the dispatch with whatever was
      // parsed.
      System.out.println("Deserialize exception in " + json);
    }

    CallController controller = this.controller;
    // messageType 0 means the type was missing or unknown. It is kept away from the switch-map
    // lookup and gives eventCode 0, which hits the default branch and does nothing.
    int eventCode = messageType == 0 ? 0 : EnumSwitchMaps.eventKindSwitch[EnumUtils.ordinal(messageType)];

    switch (eventCode) {
      case 1:
        // Records which peer id names the local camera stream. The connection, close and mute
        // branches compare incoming ids against it.
        controller.localPeerId = peerId;
        controller.initMedia();
        CallEvent localVideoEvent = new CallEvent();
        localVideoEvent.type = 20;
        localVideoEvent.callId = peerId;
        controller.dispatch(localVideoEvent);
        // switchDevice(2) runs only when the controller reports an active camera.
        if (controller.active) {
          controller.switchDevice(2);
        }
        CallEvent evtVideo = new CallEvent();
        evtVideo.type = 21;
        evtVideo.callId = peerId;
        if (controller.active) {
          evtVideo.videoTrackId = peerId;
          WebRtcRegistry registry = WebRtcRegistry.getInstance();
          VideoTrack localTrack = controller.videoTrack;
          // The track is stored in the registry under peerId, the same number placed in
          // videoTrackId, so the event and the registry stay keyed alike.
          registry.localPeerId = peerId;
          registry.videoTracks.put(peerId, localTrack);
          evtVideo.videoState = 5;
          VideoSize vs = evtVideo.videoSize;
          vs.width = controller.captureSize.width;
          vs.height = controller.captureSize.height;
        } else {
          evtVideo.videoState = 2;
        }
        // The audio state is 5 when an audio track exists and 2 otherwise, whatever the camera
        // result.
        evtVideo.audioState = (controller.audioTrack != null) ? 5 : 2;
        controller.dispatch(evtVideo);
        break;
      case 2:
        controller.screenPeerId = peerId;
        CapturerManager capMgr = controller.capturerManager;
        if (capMgr != null) {
          capMgr.addListener(controller);
          capMgr.addListener(controller.frameListener);
          PeerConnectionFactory pcFactory = controller.peerConnectionFactory;
          // createVideoSource(true) marks the source as a screencast. The adapter built on it is
          // registered with the capturer manager next to the controller and its frameListener, and
          // the close branch removes all three.
          VideoSource videoSource = pcFactory.createVideoSource(true);
          controller.screenTrack = pcFactory.createVideoTrack("screen", videoSource);
          VideoCapturerAdapter adapter = new VideoCapturerAdapter(videoSource);
          controller.screenCapturer = adapter;
          capMgr.addListener(adapter);
        }
        // Dispatched even when no capturer manager exists. In that case screenTrack may stay
        // unset, and connections for this peer then send no video.
        CallEvent localScreenEvent = new CallEvent();
        localScreenEvent.type = 20;
        localScreenEvent.callId = peerId;
        controller.dispatch(localScreenEvent);
        break;
      case 3:
      case 4:
        // The ICE server list is null when the message had no iceServers key.
        VideoCallConnection connection = new VideoCallConnection(peerId, controller, iceServers, controller.peerConnectionFactory);
        PeerConnection peerConnection = connection.peerConnection;
        if (callConnType != 3) {
          controller.initMedia();
          VideoTrack sentTrack = null;
          // localPeerId selects what is sent. Matching the camera peer sends the audio track, if
          // present, plus the camera video; matching the screen peer sends only the screen track;
          // matching neither sends nothing. Example: after a local stream on peer 5, a message
          // with localPeerId 5 sends mic and camera.
          if (localPeerId == controller.localPeerId) {
            if (controller.audioTrack != null) {
              peerConnection.addTrack(controller.audioTrack, Collections.singletonList("stream"));
            }
            sentTrack = controller.videoTrack;
          } else if (localPeerId == controller.screenPeerId) {
            sentTrack = controller.screenTrack;
          }
          if (sentTrack != null) {
            connection.simulcast = useSimulcast;
                    if (useSimulcast) {
              // Three simulcast layers with rids h, m and l scale resolution down by 1, 2 and 8
              // and cap bitrate at 1,000,000, 330,000 and 130,000 bps. A 1280x720 source thus
              // gives 1280x720, 640x360 and 160x90 layers. They are added to encList from low to
              // high.
              RtpParameters.Encoding highLayer = new RtpParameters.Encoding("h", true, 1.0D);
              RtpParameters.Encoding midLayer = new RtpParameters.Encoding("m", true, 2.0D);
              RtpParameters.Encoding lowLayer = new RtpParameters.Encoding("l", true, 8.0D);
              highLayer.maxBitrateBps = 1000000;
              midLayer.maxBitrateBps = 330000;
              lowLayer.maxBitrateBps = 130000;
              ArrayList<RtpParameters.Encoding> encList = new ArrayList<>();
              encList.add(lowLayer);
              encList.add(midLayer);
              encList.add(highLayer);
              // The transceiver is send-only. Only the non-simulcast path stores the returned
              // sender in videoSender.
              RtpTransceiver.RtpTransceiverInit transInit = new RtpTransceiver.RtpTransceiverInit(RtpTransceiver.RtpTransceiverDirection.SEND_ONLY, Collections.singletonList("stream"), encList);
              peerConnection.addTransceiver(sentTrack, transInit);
            } else {
              connection.videoSender = peerConnection.addTrack(sentTrack, Collections.singletonList("stream"));
            }
          }
        }
        // The connection is stored before the offer is requested, so later SDP, ICE, profile and
        // close messages for this peerId find it.
        controller.connections.put(peerId, connection);
        CallEvent connEvent = new CallEvent();
        connEvent.type = 20;
        connEvent.callId = peerId;
        controller.dispatch(connEvent);
        // Only "connect" (messageType 3) starts an offer here. The branch's other code relies on a
        // remote offer arriving later through the offer branch.
        boolean createOffer = (messageType == 3);
        if (callConnType == 4) {
          connection.channelListener = new RemoteCanvas(connection, controller.frameListener);
          if (createOffer) {
            // Only the offering side opens the "desktop" data channel and hands it to the
            // RemoteCanvas. On the answering side no channel is set on the canvas here.
            DataChannel remoteChannel = peerConnection.createDataChannel("desktop", new DataChannel.Init());
            connection.channelListener.setChannel(remoteChannel);
          }
        }
        if (createOffer) {
          // Observer mode 0 is used for offers here, and mode 1 for answers in the offer branch
          // below.
          CreateSessionDescriptionObserver offerObs = new CreateSessionDescriptionObserver(connection, 0);
          MediaConstraints constraints = new MediaConstraints();
          peerConnection.createOffer(offerObs, constraints);
        }
        break;
      case 5:
        // The close target is chosen by peer id: the local camera peer, then the screen peer,
        // otherwise a remote connection. In every case the registry entries and the remote-stream
        // notification for that id are cleared afterwards.
        if (peerId == controller.localPeerId) {
          // -1 unbinds the id, so later mute and connection messages no longer match the camera
          // peer.
          controller.localPeerId = -1;
          if (controller.initialized) {
            controller.initialized = false;
            if (controller.active) {
              // Camera resources are released only when the camera was active. The audio track is
              // dropped and NativeUnlockDevices(1) is called whenever media had been initialised.
              controller.stopCapture();
              controller.videoSource = null;
              controller.videoTrack = null;
              MultimediaToolsImpl.NativeUnlockDevices(2);
            }
            controller.audioTrack = null;
            MultimediaToolsImpl.NativeUnlockDevices(1);
          }
        } else if (peerId == controller.screenPeerId) {
          controller.screenPeerId = -1;
          CapturerManager screenCapMgr = controller.capturerManager;
          if (screenCapMgr != null) {
            VideoCapturer capInstance = screenCapMgr.capturer;
            if (capInstance != null) {
              // stopCapture must finish before dispose. If it is interrupted, dispose and the
              // reset are skipped and the capturer stays set, but the listeners are still removed
              // below.
              try {
                capInstance.stopCapture();
                screenCapMgr.capturer.dispose();
                screenCapMgr.capturer = null;
              } catch (InterruptedException ie) {
                ie.printStackTrace();
              }
            }
            screenCapMgr.removeListener(controller);
            screenCapMgr.removeListener(controller.frameListener);
            controller.screenTrack = null;
            // screenCapturer is removed from the listeners before it is nulled, because the
            // removal needs the same reference.
            screenCapMgr.removeListener(controller.screenCapturer);
            controller.screenCapturer = null;
          }
        } else {
          VideoCallConnection remoteConn = controller.connections.get(peerId);
          if (remoteConn != null) {
            remoteConn.close();
            controller.connections.remove(peerId);
          }
        }
        WebRtcRegistry.getInstance().videoTracks.remove(peerId);
        WebRtcRegistry.getInstance().frameHolders.remove(peerId);
        controller.onRemoteStreamRemoved(peerId);
        break;
      case 6:
        VideoCallConnection videoConn = controller.connections.get(peerId);
        if (videoConn == null) break;
        RemoteCanvas canvas = videoConn.channelListener;
        if (canvas == null) break;
        ScreenFrameInfo info = canvas.header;
        short chunkVal = info.index;
        // The header and its index are read now, on the calling thread, while the task runs on
        // TaskExecutor.executor. A missing connection, or a connection without a canvas, makes
        // this a no-op.
        TaskExecutor.executor.execute(new ScreenOpenTask(canvas, info, chunkVal));
        break;
      case 7:
        VideoCallConnection screenConn = controller.connections.get(peerId);
        if (screenConn == null) break;
        RemoteCanvas dispCanvas = screenConn.channelListener;
        if (dispCanvas == null) break;
        short flag = dispCanvas.closeFlag;
        // The close flag is read now and sent by a task on the shared executor. The same no-op
        // rules as the open branch apply.
        TaskExecutor.executor.execute(new ControlPacketSender(dispCanvas, flag));
        break;
      case 8:
        // note: here no peer check is done
        controller.capturerManager.startCapture();
        break;
      case 9:
        CapturerManager capturerManager = controller.capturerManager;
        VideoCapturer capturer = capturerManager.capturer;
        // With no capturer set there is nothing to stop. After a successful stop the capturer is
        // disposed and cleared, so a repeated stop message does nothing.
        if (capturer == null) break;
        try {
          capturer.stopCapture();
          capturerManager.capturer.dispose();
          capturerManager.capturer = null;
        } catch (InterruptedException ie) {
          ie.printStackTrace();
        }
        break;
      case 10:
        // For the camera peer, the audio and video enables follow the flags. Video is changed only
        // while the camera is active.
        if (peerId == controller.localPeerId) {
          if (controller.audioTrack != null) {
            controller.audioTrack.setEnabled(!muteAudio);
          }
          if (controller.active) {
            controller.videoTrack.setEnabled(!muteVideo);
            if (muteVideo) {
              controller.stopCapture();
              // Stops the camera, then calls pushBlankFrame with blankFrames set to 2. The stats
              // handler below pushes another while the track is disabled and blankFrames is
              // positive.
              controller.blankFrames = 2;
              controller.pushBlankFrame();
            } else {
              // Unmuting restarts capture only when facing is not 1. Example: facing 3 calls
              // switchDevice(3) with blankFrames at -1, while facing 1 leaves capture as it is.
              int curDevice = controller.facing;
              if (curDevice != 1) {
                // -1 keeps the stats handler from pushing blank frames while the device is
                // switched back.
                controller.blankFrames = -1;
                controller.switchDevice(curDevice);
              }
            }
          }
        } else if (peerId == controller.screenPeerId && controller.screenTrack != null) {
          controller.screenTrack.setEnabled(!muteVideo);
        }
        // The type 28 event carrying both flags is dispatched for any peer id, even one that
        // matches no stream.
        CallEvent muteEvent = new CallEvent();
        muteEvent.type = 28;
        muteEvent.callId = peerId;
        muteEvent.audioMuted = muteAudio;
        muteEvent.videoMuted = muteVideo;
        controller.dispatch(muteEvent);
        break;
      case 11:
        VideoCallConnection offerConn = controller.connections.get(peerId);
        if (offerConn == null) break;
        // The remote offer is applied before createAnswer, since the answer is generated against
        // the remote description. An unknown peerId drops the SDP.
        SessionDescription offerDesc = new SessionDescription(SessionDescription.Type.OFFER, sdp);
        offerConn.peerConnection.setRemoteDescription(new SdpObserverBase(), offerDesc);
        CreateSessionDescriptionObserver answerObs = new CreateSessionDescriptionObserver(offerConn, 1);
        MediaConstraints answerConstraints = new MediaConstraints();
        offerConn.peerConnection.createAnswer(answerObs, answerConstraints);
        break;
      case 12:
        VideoCallConnection answerConn = controller.connections.get(peerId);
        if (answerConn == null) break;
        SessionDescription answerDesc = new SessionDescription(SessionDescription.Type.ANSWER, sdp);
        answerConn.peerConnection.setRemoteDescription(new SdpObserverBase(), answerDesc);
        break;
      case 13:
        VideoCallConnection iceConn = controller.connections.get(peerId);
        if (iceConn == null) break;
        // The sdp field carries the candidate line. An absent sdpMid stays null and an absent
        // sdpMLineIndex stays 0.
        IceCandidate iceCandidate = new IceCandidate(sdpMid, sdpMLineIndex, sdp);
        iceConn.peerConnection.addIceCandidate(iceCandidate);
        break;
      case 14:
        VideoCallConnection mediaConn = controller.connections.get(peerId);
        if (mediaConn == null) break;
        // All three values must be nonzero. For example, width 640, height 480 and frameRate 0
        // keep the previous localSize.
        if (videoSize.width != 0 && videoSize.height != 0 && videoSize.frameRate != 0) {
          mediaConn.localSize = videoSize;
        }
        break;
      case 15:
        VideoCallConnection profConn = controller.connections.get(peerId);
        if (profConn == null) break;
        // inVideoProfile goes to resolutionLevel and outVideoProfile to requestedLevel, each 3
        // when absent, and applyBitrateLimit is then called with both set.
        profConn.resolutionLevel = videoProfile;
        profConn.requestedLevel = outVideoProfile;
        profConn.applyBitrateLimit();
        break;
      case 16:
        // Shutdown drops all registry tracks and frame holders and releases the shared EGL context
        // before it closes the connections.
        WebRtcRegistry reg = WebRtcRegistry.getInstance();
        reg.videoTracks.clear();
        reg.frameHolders.clear();
        reg.eglBase.release();
        reg.eglBase = null;
        // Connections are closed by index through keyAt, and the map is cleared only after the
        // loop, so no entry shifts while iterating.
        for (int i = 0; i < controller.connections.size(); ++i) {
          VideoCallConnection closingConn = controller.connections.get(controller.connections.keyAt(i));
          closingConn.close();
        }
        controller.connections.clear();
        CallEvent shutdownEvent = new CallEvent();
        shutdownEvent.type = 34;
        controller.dispatch(shutdownEvent);
        break;
      case 17:
        // Example: with the camera active on 2 and captureDevice 3, capture stops and switches to
        // 3. An inactive camera, or the same device, only calls notifyCaptureDevice.
        if (!controller.active || controller.facing == captureDevice) {
          controller.notifyCaptureDevice();
        } else {
          controller.stopCapture();
          controller.switchDevice(captureDevice);
        }
        break;
      case 18:
        // Each connection gets its own StatsCallback for getStats. The same message also updates
        // the capture rotation and, below, the blank frames.
        for (int i = 0; i < controller.connections.size(); ++i) {
          VideoCallConnection statsConn = controller.connections.get(controller.connections.keyAt(i));
          statsConn.peerConnection.getStats(new StatsCallback(statsConn));
        }
        CapturerManager cm = controller.capturerManager;
        if (cm != null) {
          cm.updateRotation();
        }
        // The blank-frame path for a muted camera needs an active camera and an existing track.
        if (controller.active) {
          MediaStreamTrack vTrack = controller.videoTrack;
          if (vTrack != null) {
            // A disabled camera track gets a blank frame on each stats message while blankFrames
            // stays positive.
            if (!vTrack.enabled() && controller.blankFrames > 0) {
              controller.pushBlankFrame();
            }
          }
        }
        break;
      default:
        break;
    }
  }
}
