package notification;

public final class NotificationTypes {
	public static final String[] TYPE_NAMES = {"DEFAULT", "MESSAGES", "CALLS"};

	/**
	 * The name of notification type 1, 2 or 3, as in the channel ids and the
	 * NOTIFICATION_CHANNEL_NAME_* strings.
	 */
	public static String getTypeName(int type) {
		// Type 0 or any type above 3 throws ArrayIndexOutOfBoundsException.
		return TYPE_NAMES[type - 1];
	}
}
