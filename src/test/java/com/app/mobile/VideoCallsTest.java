package com.app.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.hardware.Camera;
import android.os.Looper;
import android.util.SparseArray;

import com.e1c.mobile.videocalls.RTCProcessImpl;

import engine.Engine;
import engine.ShadowDeviceLocks;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.webrtc.AudioSource;
import org.webrtc.JavaI420Buffer;
import org.webrtc.VideoFrame;

/** Video calls (signalling, stats, renderer views) through the WebRTC stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDeviceLocks.class)
public class VideoCallsTest {
	/**
	 * A fresh pair for each test: A is local peer 1, B is local peer 2.
	 */
	RTCProcessImpl a, b;

	@Before
	public void setUp() throws Exception {
		AppRun.start();
		// Grants the Bluetooth permission and registers camera 0 as a front camera, so a local
		// stream has a camera to open. The back camera exists only where a test adds it.
		shadowOf((Application) App.sActivity.getApplicationContext()).grantPermissions("android.permission.BLUETOOTH_CONNECT");
		Camera.CameraInfo front = new Camera.CameraInfo();
		front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		ShadowCamera.addCameraInfo(0, front);
		// Static and shared by every track: a value left over from an earlier test would make
		// peers talk.
		AudioSource.microphoneLevel = 0;
		a = new RTCProcessImpl();
		b = new RTCProcessImpl();
	}

	/** Every event queued so far, as the engine reads them. */
	static List<JSONObject> drain(RTCProcessImpl p) throws Exception {
		List<JSONObject> events = new ArrayList<>();
		while (!p.controller.events.isEmpty()) events.add(new JSONObject(p.receiveMessage()));
		return events;
	}

	static JSONObject find(List<JSONObject> events, String type, int peerId) {
		// The default of -99 matches none of the ids used here, so an event without a peerId is
		// never found for a peer.
		for (JSONObject e : events) if (e.optString("type").equals(type) && e.optInt("peerId", -99) == peerId) return e;
		return null;
	}

	static void send(RTCProcessImpl p, String json) {
		p.sendMessage(json);
	}

	/** Relays one side's signalling events to the other side as the engine does. */
	static void relay(List<JSONObject> events, RTCProcessImpl to, int toPeerId) throws Exception {
		for (JSONObject e : events) {
			String type = e.getString("type");
			// Every relayed message carries the receiving side's id for the sender, plus the sdp
			// (an empty string when the event has none). Event types other than offer, answer and
			// candidate are not passed on.
			JSONObject m = new JSONObject().put("peerId", toPeerId).put("sdp", e.optString("sdp"));
			if (type.equals("onSDPOffer")) send(to, m.put("type", "setSDPOffer").toString());
			else if (type.equals("onSDPAnswer")) send(to, m.put("type", "setSDPAnswer").toString());
			else if (type.equals("onIceCandidate"))
				send(to, m.put("type", "setIceCandidate").put("sdpMid", e.getString("sdpMid")).put("sdpMLineIndex", e.getInt("sdpMLineIndex")).toString());
		}
	}

	/** A (local 1) calls B (local 2); A knows B as peer 20, B knows A as peer 10. Returns A's and B's events. */
	List<List<JSONObject>> call(int connType) throws Exception {
		send(a, "{\"type\":\"makeLocalStream\",\"peerId\":1}");
		send(b, "{\"type\":\"makeLocalStream\",\"peerId\":2}");
		send(a, "{\"type\":\"connect\",\"peerId\":20,\"localPeerId\":1,\"connType\":" + connType
				+ ",\"iceServers\":[{\"url\":\"turn:relay\",\"username\":\"u\",\"password\":\"p\"}]}");
		send(b, "{\"type\":\"receive\",\"peerId\":10,\"localPeerId\":2,\"connType\":" + connType + "}");
		// Order matters: A's offer and candidates must reach B before B can answer, and B's answer
		// and candidates go back to A. The last two drains collect what each side queued after
		// that exchange, such as the remote stream events.
		List<JSONObject> ea = drain(a), eb = new ArrayList<>();
		relay(ea, b, 10);
		eb.addAll(drain(b));
		relay(eb, a, 20);
		ea.addAll(drain(a));
		eb.addAll(drain(b));
		List<List<JSONObject>> both = new ArrayList<>();
		both.add(ea);
		both.add(eb);
		return both;
	}

	static void frames(RTCProcessImpl p, int count, int width, int height) {
		// Each frame gets a new buffer, with rotation 0 and timestamps 0 to count-1.
		for (int i = 0; i < count; i++)
			p.controller.videoSource.getCapturerObserver().onFrameCaptured(new VideoFrame(JavaI420Buffer.allocate(width, height), 0, i));
	}

	@Test
	public void twoPeersConnectAndHangUp() throws Exception {
		List<List<JSONObject>> both = call(0);
		List<JSONObject> ea = both.get(0), eb = both.get(1);
		JSONObject local = find(ea, "onChangeMediaStream", 1);
		assertEquals("acquired", local.getString("webcamStatus"));
		assertEquals("acquired", local.getString("micStatus"));
		assertEquals(720, local.getInt("width"));
		assertNotNull(find(ea, "onSDPOffer", 20));
		assertNotNull(find(eb, "onSDPAnswer", 10));
		assertEquals(10, find(eb, "onChangeMediaStream", 10).getInt("videoTrack"));
		assertEquals("acquired", find(ea, "onChangeMediaStream", 20).getString("webcamStatus"));

		// mute on A: the event, and B hears A no more
		AudioSource.microphoneLevel = 0.5;
		send(b, "{\"type\":\"updatePeersStats\"}");
		assertTrue(find(drain(b), "onPeerTalking", 10).getBoolean("isTalking"));
		send(a, "{\"type\":\"mute\",\"peerId\":1,\"audio\":true,\"video\":false}");
		JSONObject mute = find(drain(a), "onMute", 1);
		assertTrue(mute.getBoolean("audio"));
		assertFalse(mute.getBoolean("video"));
		send(b, "{\"type\":\"updatePeersStats\"}");
		assertFalse(find(drain(b), "onPeerTalking", 10).getBoolean("isTalking"));

		// hang up
		send(a, "{\"type\":\"closeMediaStream\",\"peerId\":20}");
		send(a, "{\"type\":\"closeMediaStream\",\"peerId\":1}");
		send(a, "{\"type\":\"shutdown\"}");
		List<JSONObject> end = drain(a);
		assertNotNull(find(end, "onCloseMediaStream", 20));
		assertEquals("onShutdown", end.get(end.size() - 1).getString("type"));
		// Closing the local stream and shutting down frees both device locks, device 2 before
		// device 1.
		assertEquals("[NativeUnlockDevices[2], NativeUnlockDevices[1]]", Engine.calls("NativeUnlockDevices").toString());
	}

	@Test
	public void statsGiveRemoteSizeQualityAndFreeze() throws Exception {
		call(0);
		send(a, "{\"type\":\"setMediaInfo\",\"peerId\":20,\"width\":720,\"height\":720,\"frameRate\":30}");
		frames(b, 5, 720, 720);
		send(a, "{\"type\":\"updatePeersStats\"}");
		List<JSONObject> ea = drain(a);
		// 5 frames in 0.5 s = 10 fps of 30 at full size: 33, average
		assertEquals("average", find(ea, "onVideoQualityChanged", 20).getString("quality"));
		assertEquals(720, find(ea, "onChangeMediaStream", 20).getInt("height"));
		// By the same count, 15 frames give 30 fps, all of the 30 asked for, which the test
		// expects to be good.
		frames(b, 15, 720, 720);
		send(a, "{\"type\":\"updatePeersStats\"}");
		assertEquals("good", find(drain(a), "onVideoQualityChanged", 20).getString("quality"));
		// no frames: bad at once; the freeze score grows 0.5 a report and stalls at 4
		send(a, "{\"type\":\"updatePeersStats\"}");
		JSONObject bad = find(drain(a), "onVideoQualityChanged", 20);
		assertEquals("bad", bad.getString("quality"));
		assertFalse(bad.getBoolean("stalled"));
		// The first empty report gave 0.5. The next six reach 3.5 and queue no quality event while
		// quality stays bad. The eighth reaches 4 and reports the stall.
		for (int i = 0; i < 6; i++) {
			send(a, "{\"type\":\"updatePeersStats\"}");
			assertEquals(null, find(drain(a), "onVideoQualityChanged", 20));
		}
		send(a, "{\"type\":\"updatePeersStats\"}");
		assertTrue(find(drain(a), "onVideoQualityChanged", 20).getBoolean("stalled"));
	}

	@Test
	public void rendererViewShowsRemoteTrackFitted() throws Exception {
		call(0);
		UIRTCVideoRendererView view = (UIRTCVideoRendererView) UIRTCVideoRendererView.create(77);
		view.setBounds(0, 0, 1000, 500);
		// On A's side, peer 20 is B, so this is B's camera track as A receives it. The frames are
		// therefore pushed into B's source.
		view.addVideoTrack(20, false);
		view.setVideoMode(2);
		frames(b, 1, 1280, 720);
		// The frame reaches the renderer through the main looper, so it must run before the size
		// is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1280, view.renderer.getSize().width);
		// 16:9 fitted into 1000x500: 889 wide, centred
		assertEquals(56, view.renderer.getLeft());
		// The left edge is (1000 - 889) / 2 = 55.5, rounded to 56. The right edge is 56 + 889 =
		// 945.
		assertEquals(945, view.renderer.getRight());
		// Mode 1 puts the renderer's left edge at 0, not centred.
		view.setVideoMode(1);
		assertEquals(0, view.renderer.getLeft());
		view.detachNative();
		// Detaching drops the renderer.
		assertEquals(null, view.renderer);
	}

	static Camera cameraOf(RTCProcessImpl p) throws Exception {
		// Reads the private camera field of the stub's capturer. A new Camera is opened each time
		// capture starts, so the tests fetch it again after a restart.
		java.lang.reflect.Field f = p.controller.cameraCapturer.getClass().getDeclaredField("camera");
		f.setAccessible(true);
		return (Camera) f.get(p.controller.cameraCapturer);
	}

	@Test
	public void cameraFramesReachTheLocalViewAndVideoMuteStopsTheCamera() throws Exception {
		send(a, "{\"type\":\"makeLocalStream\",\"peerId\":1}");
		drain(a);
		UIRTCVideoRendererView view = (UIRTCVideoRendererView) UIRTCVideoRendererView.create(79);
		view.addVideoTrack(1, true);
		Camera camera = cameraOf(a);
		// 720 * 720 * 3 / 2 is the NV21 size of a 720x720 preview. That is exactly the smallest
		// buffer the capturer turns into a frame; a shorter one is dropped.
		shadowOf(camera).invokePreviewCallback(new byte[720 * 720 * 3 / 2]);
		assertEquals(720, view.renderer.getSize().width);
		// the first frame reports the device in use
		assertEquals("frontCamera", find(drain(a), "onChangeCaptureDevice", 1).getString("captureDevice"));
		// Counts the buffers not yet released before muting. After the stats report, the count
		// must be back to the same value.
		int held = JavaI420Buffer.unreleased.get();
		send(a, "{\"type\":\"mute\",\"peerId\":1,\"video\":true}");
		assertTrue(shadowOf(camera).isReleased());
		assertFalse(a.controller.videoTrack.enabled());
		// the blank frames pushed while muted are released once delivered
		send(a, "{\"type\":\"updatePeersStats\"}");
		assertEquals(held, JavaI420Buffer.unreleased.get());
		send(a, "{\"type\":\"mute\",\"peerId\":1,\"video\":false}");
		assertTrue(a.controller.videoTrack.enabled());
		// Unmuting opens a new camera, so it is read again rather than reusing the released one.
		assertTrue(shadowOf(cameraOf(a)).isPreviewing());
	}

	@Test
	public void switchingCameraWhileCapturingReleasesTheRunningOne() throws Exception {
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		ShadowCamera.addCameraInfo(1, back);
		send(a, "{\"type\":\"makeLocalStream\",\"peerId\":1}");
		send(a, "{\"type\":\"setCaptureDevice\",\"captureDevice\":\"backCamera\"}");
		Camera backCamera = cameraOf(a);
		// a new local stream asks for the front camera while the back one runs
		send(a, "{\"type\":\"makeLocalStream\",\"peerId\":1}");
		// A second makeLocalStream stops the running back capturer, which releases its camera
		// before the front one starts previewing.
		assertTrue(shadowOf(backCamera).isReleased());
		assertTrue(shadowOf(cameraOf(a)).isPreviewing());
	}

	@Test
	public void withoutAMicrophoneTheCallConnectsAndMutes() throws Exception {
		// The engine test double answers the lock request for device 1 with false. This test
		// treats device 1 as the microphone.
		Engine.data.put("NativeTryLockDevices1", false);
		List<JSONObject> ea = call(0).get(0);
		assertEquals("notFound", find(ea, "onChangeMediaStream", 1).getString("micStatus"));
		assertNotNull(find(ea, "onSDPOffer", 20));
		send(a, "{\"type\":\"mute\",\"peerId\":1,\"audio\":true}");
		assertNotNull(find(drain(a), "onMute", 1));
	}

	@Test
	public void commandRules() throws Exception {
		// unknown peers are ignored, a type with no case queues nothing, a bad type gives no event
		send(a, "{\"type\":\"setIceCandidate\",\"peerId\":99,\"sdp\":\"candidate:1 1 udp 1 127.0.0.1 1 typ host\",\"sdpMid\":\"0\",\"sdpMLineIndex\":0}");
		send(a, "{\"type\":\"setProximityState\",\"proximityState\":true}");
		assertTrue(drain(a).isEmpty());
		// without a camera lock the stream is audio only, and connect still makes an offer
		Engine.data.put("NativeTryLockDevices2", false);
		List<JSONObject> ea = call(0).get(0);
		assertEquals("notFound", find(ea, "onChangeMediaStream", 1).getString("webcamStatus"));
		assertEquals("acquired", find(ea, "onChangeMediaStream", 1).getString("micStatus"));
		assertNotNull(find(ea, "onSDPOffer", 20));
		// an unknown or a missing type does nothing, and the call goes on
		int engineCalls = Engine.calls.size();
		send(a, "{\"type\":\"dance\"}");
		send(a, "{\"peerId\":1}");
		assertTrue(drain(a).isEmpty());
		assertEquals(engineCalls, Engine.calls.size());
		send(a, "{\"type\":\"mute\",\"peerId\":1,\"audio\":true}");
		assertNotNull(find(drain(a), "onMute", 1));
		// setCaptureDevice without a camera only reports the device
		send(a, "{\"type\":\"setCaptureDevice\",\"captureDevice\":\"backCamera\"}");
		assertEquals("none", find(drain(a), "onChangeCaptureDevice", 1).getString("captureDevice"));
		// a second shutdown finds a fresh EGL base and reports again
		send(a, "{\"type\":\"shutdown\"}");
		send(a, "{\"type\":\"shutdown\"}");
		// Each shutdown queues exactly one event, and nothing else was left pending.
		assertEquals(2, drain(a).size());
	}

	@Test
	public void profilesSetBitrateLimits() throws Exception {
		call(0);
		// Connections are keyed by the remote peer's id, 20 on A's side.
		app.videocall.VideoCallConnection c = a.controller.connections.get(20);
		String[] profiles = {"off", "low", "medium", "high"};
		int[] kbps = {1, 130, 330, 1000};
		for (int i = 0; i < profiles.length; i++) {
			send(a, "{\"type\":\"setMediaProfile\",\"peerId\":20,\"outVideoProfile\":\"" + profiles[i] + "\"}");
			org.webrtc.RtpParameters.Encoding e = c.videoSender.getParameters().encodings.get(0);
			// Limits are set in bits per second, hence the factor of 1000. "off" keeps a limit of
			// 1 kbps but marks the encoding inactive.
			assertEquals(kbps[i] * 1000, e.maxBitrateBps.intValue());
			assertEquals(i != 0, e.active);
		}
		// an inactive encoding sends nothing: B's remote track gets no frames
		send(a, "{\"type\":\"setMediaProfile\",\"peerId\":20,\"outVideoProfile\":\"off\"}");
		UIRTCVideoRendererView view = (UIRTCVideoRendererView) UIRTCVideoRendererView.create(78);
		view.addVideoTrack(10, false);
		// On B's side, peer 10 is A, so the frames pushed into A's source are what this view would
		// show.
		frames(a, 2, 64, 64);
		assertEquals(0, view.renderer.getSize().width);
	}
}
