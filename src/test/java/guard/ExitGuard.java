package guard;

import java.security.Permission;

/**
 * Refuses System.exit while installed, so a test can run code that ends the process (CrashHandler). It lives outside
 * the instrumented packages: Robolectric must not instrument a security manager.
 */
public final class ExitGuard extends SecurityManager {
	/**
	 * Empty, so every permission except exit is granted.
	 */
	@Override
	public void checkPermission(Permission perm) {
	}

	@Override
	public void checkExit(int status) {
		throw new SecurityException("exit " + status);
	}
}
