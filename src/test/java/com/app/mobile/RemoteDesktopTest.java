/*
 * Checks remote desktop sharing at two levels. The first test wires two RTCProcessImpl instances,
 * one sharing the activity's screen and one viewing it, by relaying their drained events to each
 * other. It then checks that the shared layout's colours reach the viewer's frame holder and
 * renderer view, and that closing the stream from either side removes the sharer's frame listener.
 * The second test drives RemoteCanvas over a pair of local peer connections and reads the typed
 * messages off the data channel. Work runs on other threads, so waitFor polls while idling the
 * main looper.
 */
package com.app.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;

import com.e1c.mobile.videocalls.RTCProcessImpl;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.JavaI420Buffer;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SessionDescription;
import org.webrtc.VideoFrame;

import app.videocall.PeerConnectionObserverBase;
import rtc.SdpObserverBase;

/** Remote desktop over the "desktop" data channel. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RemoteDesktopTest {
	/**
	 * Events accumulate here across polls, so an event drained by an earlier poll can still be
	 * found.
	 */
	final List<JSONObject> viewerEvents = new ArrayList<>();

	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Up to 1000 rounds of idling the looper and sleeping 5 ms, about 5 s in all; the final
		// assert fails the test if the condition is still false.
		for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
		assertTrue(condition.getAsBoolean());
	}

	JSONObject awaitEvent(RTCProcessImpl p, String type) throws Exception {
		waitFor(() -> {
			try {
				viewerEvents.addAll(VideoCallsTest.drain(p));
			} catch (Exception e) {
				// BooleanSupplier cannot throw checked exceptions, so they are wrapped.
				throw new RuntimeException(e);
			}
			return VideoCallsTest.find(viewerEvents, type, 10) != null;
		});
		return VideoCallsTest.find(viewerEvents, type, 10);
	}

	static boolean near(int pixel, int color) {
		// Red, green and blue may each differ by at most 11: (250, 6, 3) counts as RED because 5,
		// 6 and 3 are all below 12.
		return Math.abs(Color.red(pixel) - Color.red(color)) < 12 && Math.abs(Color.green(pixel) - Color.green(color)) < 12
				&& Math.abs(Color.blue(pixel) - Color.blue(color)) < 12;
	}

	@Test
	public void viewerRebuildsTheSharedScreen() throws Exception {
		AppRun.start();
		shadowOf((Application) App.sActivity.getApplicationContext()).grantPermissions("android.permission.BLUETOOTH_CONNECT");
		// the shared screen: red left half, blue right half
		LinearLayout screen = new LinearLayout(App.sActivity);
		View left = new View(App.sActivity), right = new View(App.sActivity);
		left.setBackgroundColor(Color.RED);
		right.setBackgroundColor(Color.BLUE);
		// Width 0 with weight 1 on both views splits the width in halves; height -1 is
		// MATCH_PARENT.
		screen.addView(left, new LinearLayout.LayoutParams(0, -1, 1));
		screen.addView(right, new LinearLayout.LayoutParams(0, -1, 1));
		App.sActivity.setContentView(screen);
		// Lets the content view be laid out before any capture starts.
		shadowOf(Looper.getMainLooper()).idle();

		// a makes a screen stream as peer 3 and connects to 20, while b receives from 10; both use
		// connType 3.
		RTCProcessImpl a = new RTCProcessImpl(), b = new RTCProcessImpl();
		a.sendMessage("{\"type\":\"makeScreenStream\",\"peerId\":3}");
		a.sendMessage("{\"type\":\"connect\",\"peerId\":20,\"localPeerId\":3,\"connType\":3}");
		b.sendMessage("{\"type\":\"receive\",\"peerId\":10,\"localPeerId\":0,\"connType\":3}");
		List<JSONObject> ea = VideoCallsTest.drain(a);
		// a's events go to b as coming from peer 10 and b's go to a as from peer 20, so each side
		// sees the other under the id it was given; the second drain of b picks up what a's
		// replies caused.
		VideoCallsTest.relay(ea, b, 10);
		List<JSONObject> eb = VideoCallsTest.drain(b);
		VideoCallsTest.relay(eb, a, 20);
		VideoCallsTest.drain(a);
		eb.addAll(VideoCallsTest.drain(b));
		assertEquals("acquired", VideoCallsTest.find(eb, "onChangeMediaStream", 10).getString("webcamStatus"));

		CallAudioTest.startSharing(a);
		// Advancing the looper clock by 100 ms lets delayed work scheduled by sharing run before
		// the viewer asks for the screen.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		b.sendMessage("{\"type\":\"openScreenStream\",\"peerId\":10}");
		JSONObject open = awaitEvent(b, "onOpenScreen");
		// The open event must report the capturer's size and the display's densityDpi.
		int width = a.controller.capturerManager.captureSize.width, height = a.controller.capturerManager.captureSize.height;
		assertEquals(width, open.getInt("width"));
		assertEquals(height, open.getInt("height"));
		assertEquals(App.sActivity.getResources().getDisplayMetrics().densityDpi, open.getInt("dpi"));

		UIRTCScreenRendererView view = (UIRTCScreenRendererView) UIRTCScreenRendererView.create(55);
		// Frame holders are looked up by the int track id from the open event.
		FrameHolder holder = WebRtcRegistry.getInstance().frameHolders.get(open.getInt("videoTrack"));
		// Samples at mid-height, a quarter and three quarters across the width, inside the red and
		// blue halves.
		waitFor(() -> near(holder.bitmap.getPixel(width / 4, height / 2), Color.RED) && near(holder.bitmap.getPixel(width * 3 / 4, height / 2), Color.BLUE));
		view.setScreenTrack(open.getLong("videoTrack"));
		assertNotNull(view.contentImage);

		// a change on the shared screen reaches the view
		left.setBackgroundColor(Color.GREEN);
		// Kept so that the wait below requires a new drawable object, not only a changed colour.
		Object before = view.contentImage.drawable;
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		waitFor(() -> view.contentImage.drawable != before && near(((Bitmap) view.contentImage.drawable).getPixel(width / 4, height / 2), Color.GREEN));
		assertTrue(near(((Bitmap) view.contentImage.drawable).getPixel(width * 3 / 4, height / 2), Color.BLUE));

		b.sendMessage("{\"type\":\"closeScreenStream\",\"peerId\":10}");
		awaitEvent(b, "onCloseScreen");
		// Closing from the viewer leaves the sharer with no frame listeners.
		waitFor(() -> a.controller.frameListener.listeners.isEmpty());
		// closing the sharer's connection unsubscribes its canvas
		b.sendMessage("{\"type\":\"openScreenStream\",\"peerId\":10}");
		waitFor(() -> a.controller.frameListener.listeners.size() == 1);
		// Closing the sharer's media stream to peer 20 also removes the listener added by the
		// reopen above.
		a.sendMessage("{\"type\":\"closeMediaStream\",\"peerId\":20}");
		waitFor(() -> a.controller.frameListener.listeners.isEmpty());
	}

	/** A stand-in connection pair; the second side's data channel lands in channels. */
	static PeerConnection[] pair(List<DataChannel> channels) {
		// Both connections come from one factory, and candidates from either observer go into one
		// list.
		PeerConnectionFactory factory = PeerConnectionFactory.builder().createPeerConnectionFactory();
		List<IceCandidate> candidates = new ArrayList<>();
		PeerConnection[] pcs = new PeerConnection[2];
		for (int i = 0; i < 2; i++) {
			pcs[i] = factory.createPeerConnection(new PeerConnection.RTCConfiguration(new ArrayList<>()), new PeerConnectionObserverBase() {
				public void onIceCandidate(IceCandidate c) { candidates.add(c); }
				public void onAddStream(MediaStream s) {}
				public void onRemoveStream(MediaStream s) {}
				public void onDataChannel(DataChannel d) { channels.add(d); }
			});
		}
		// channels[0] is created here before negotiation; channels[1] arrives later through the
		// second connection's onDataChannel.
		channels.add(pcs[0].createDataChannel("desktop", new DataChannel.Init()));
		SessionDescription[] sdp = new SessionDescription[1];
		// sdp[0] is read right after createOffer and createAnswer, so their success callbacks must
		// have run by then.
		pcs[0].createOffer(new SdpObserverBase() { public void onCreateSuccess(SessionDescription d) { sdp[0] = d; } }, null);
		pcs[0].setLocalDescription(new SdpObserverBase(), sdp[0]);
		pcs[1].setRemoteDescription(new SdpObserverBase(), sdp[0]);
		pcs[1].createAnswer(new SdpObserverBase() { public void onCreateSuccess(SessionDescription d) { sdp[0] = d; } }, null);
		pcs[1].setLocalDescription(new SdpObserverBase(), sdp[0]);
		pcs[0].setRemoteDescription(new SdpObserverBase(), sdp[0]);
		// Only the first gathered candidate is passed to the second connection.
		pcs[1].addIceCandidate(candidates.get(0));
		return pcs;
	}

	static VideoFrame frame(int width, int height, int leftY, int rightY) {
		JavaI420Buffer buffer = JavaI420Buffer.allocate(width, height);
		for (int j = 0; j < height; j++)
			for (int i = 0; i < width; i++) buffer.getDataY().put(j * width + i, (byte) (i < 64 ? leftY : rightY));
		return new VideoFrame(buffer, 0, 0);
	}

	/** Only the tiles that changed are sent; a new size or a new subscriber gets every tile; stop ends the stream. */
	@Test
	public void sharerSendsChangedTilesOnly() throws Exception {
		AppRun.start();
		List<DataChannel> channels = new ArrayList<>();
		pair(channels);
		List<String> got = new ArrayList<>();
		channels.get(1).registerObserver(new DataChannel.Observer() {
			public void onBufferedAmountChange(long l) {}
			public void onStateChange() {}
			// Synchronized so messages land in got one at a time; each becomes "T" plus the short
			// at offset 1, "S" plus the shorts at offsets 1 and 3, or the type byte's number.
			public synchronized void onMessage(DataChannel.Buffer b) {
				byte type = b.data.get(0);
				got.add(type == RemoteCanvas.TILE ? "T" + b.data.getShort(1) : type == RemoteCanvas.SIZE ? "S" + b.data.getShort(1) + "x" + b.data.getShort(3) : "" + type);
			}
		});
		VideoFrameBuffer frames = new VideoFrameBuffer();
		RemoteCanvas sharer = new RemoteCanvas(null, frames);
		sharer.setChannel(channels.get(0));
		frames.onStart();
		// The update task is queued before any frame arrives.
		TaskExecutor.executor.execute(new BitmapUpdateTask(sharer, 1));
		frames.onFrame(frame(128, 64, 100, 100));
		waitFor(() -> got.size() == 4);
		// The first 128x64 frame sends its size, then tiles 0 and 1, then the FRAME marker.
		assertEquals("[S128x64, T0, T1, " + RemoteCanvas.FRAME + "]", got.toString());
		frames.onFrame(frame(128, 64, 100, 100));
		frames.onFrame(frame(128, 64, 100, 200));
		// An unchanged frame, then one whose right half goes from 100 to 200, add only two
		// messages: tile 1 and FRAME.
		waitFor(() -> got.size() == 6);
		assertEquals("[T1, " + RemoteCanvas.FRAME + "]", got.subList(4, 6).toString());
		frames.onFrame(frame(64, 64, 100, 100));
		frames.onStop();
		// The 64x64 frame resends the size and its single tile 0, and onStop ends the stream with
		// STOP and clears active.
		waitFor(() -> got.size() == 10);
		assertEquals("[S64x64, T0, " + RemoteCanvas.FRAME + ", " + RemoteCanvas.STOP + "]", got.subList(6, 10).toString());
		assertTrue(!sharer.active);
	}
}
