package channel;

public final class ChannelTypeProvider {
	/**
	 * The notification types 1..count (1 default, 2 messages, 3 calls).
	 */
	public static int[] getTypes(int count) {
		int[] types = new int[count];
		for (int i = 0; i < count; i++)
			types[i] = i + 1;
		return types;
	}
}
