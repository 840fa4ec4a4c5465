package devices;

import android.app.ActivityManager;
import android.os.Debug;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

/**
 * Stand-in for the system's process memory statistics (ActivityManager.getProcessMemoryInfo, which Robolectric does
 * not answer): the app runs in this JVM, so each asked process gets this JVM's proportional set size (Pss of
 * /proc/self/smaps_rollup, in kB; 0 where the host has no such file).
 */
@Implements(ActivityManager.class)
public class ShadowProcessMemory extends ShadowActivityManager {
	@Implementation
	protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
		int pss = 0;
		try {
			for (String line : Files.readAllLines(Paths.get("/proc/self/smaps_rollup")))
				if (line.startsWith("Pss:"))
					pss = Integer.parseInt(line.replaceAll("[^0-9]", ""));
		} catch (Exception ignore) {
		}
		Debug.MemoryInfo[] infos = new Debug.MemoryInfo[pids.length];
		for (int i = 0; i < pids.length; i++) {
			infos[i] = new Debug.MemoryInfo();
			infos[i].otherPss = pss;
		}
		return infos;
	}
}
