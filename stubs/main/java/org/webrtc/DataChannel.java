// Stand-in for WebRTC's org.webrtc Android API (native peer connection library), written from this
// project's callers: only the members they use. Everything runs inside one process.
package org.webrtc;

import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Messages reach the far channel's observer in order, on one delivery thread. */
public class DataChannel {
	/**
	 * Takes no options here, unlike WebRTC's Init with ordering, retransmit and id fields.
	 */
	public static class Init {
	}

	public static class Buffer {
		public final ByteBuffer data;
		public final boolean binary;

		public Buffer(ByteBuffer data, boolean binary) {
			this.data = data;
			this.binary = binary;
		}
	}

	public interface Observer {
		void onBufferedAmountChange(long previousAmount);

		void onStateChange();

		void onMessage(Buffer buffer);
	}

	public enum State { CONNECTING, OPEN, CLOSING, CLOSED }

	private static final ExecutorService NETWORK = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "DataChannelNetwork");
		t.setDaemon(true);
		return t;
	});

	private final String label;
	private volatile DataChannel other;
	private volatile Observer observer;
	private volatile State state = State.CONNECTING;

	DataChannel(String label) {
		this.label = label;
	}

	public String label() {
		return label;
	}

	public State state() {
		return state;
	}

	public void registerObserver(Observer observer) {
		this.observer = observer;
	}

	public void unregisterObserver() {
		observer = null;
	}

	public boolean send(Buffer buffer) {
		DataChannel far = other;
		if (state != State.OPEN || far == null) return false;
		ByteBuffer data = buffer.data.duplicate();
		byte[] bytes = new byte[data.remaining()];
		data.get(bytes);
		NETWORK.execute(() -> {
			Observer o = far.observer;
			if (o != null && far.state == State.OPEN) o.onMessage(new Buffer(ByteBuffer.wrap(bytes), buffer.binary));
		});
		return true;
	}

	void open(DataChannel far) {
		other = far;
		setState(State.OPEN);
	}

	/** Both ends close when the connection that carried them goes away. */
	void close() {
		DataChannel far = other;
		setState(State.CLOSED);
		if (far != null && far.state != State.CLOSED) far.setState(State.CLOSED);
	}

	private void setState(State newState) {
		state = newState;
		Observer o = observer;
		if (o != null) o.onStateChange();
	}
}
