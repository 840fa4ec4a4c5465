package engine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the app's native engine (the libraries loaded with System.loadLibrary, which can't be had here).
 * The Robolectric shadows in this package answer the engine's native methods: each callback that the Java layer
 * hands to the engine is recorded here (name and arguments), and natives that feed data from the engine to Java
 * return what a run or a test put into {@link #data}.
 */
public final class Engine {
	/** Every callback received, in order, as "Name[arg1, arg2, ...]". */
	public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
	/** Values handed to the Java layer by natives, keyed by what the shadow names (usually a handle or a key). */
	public static final Map<Object, Object> data = Collections.synchronizedMap(new HashMap<Object, Object>());
	/** What NativeLoadLibs answers; a run can make the load fail. */
	public static volatile boolean loadLibs = true;

	private Engine() {
	}

	public static void record(String name, Object... args) {
		calls.add(name + Arrays.deepToString(args));
	}

	/** The recorded calls whose name is {@code name}. */
	public static List<String> calls(String name) {
		List<String> found = new ArrayList<String>();
		synchronized (calls) {
			for (String c : calls)
				if (c.startsWith(name + "["))
					found.add(c);
		}
		return found;
	}

	public static void reset() {
		calls.clear();
		data.clear();
		loadLibs = true;
	}
}
