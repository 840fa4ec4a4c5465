package common;

/**
 * One decoded text and its format code, equal by both.
 */
public final class RecentResult {
	public String text;
	public int format;

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof RecentResult))
			return false;
		RecentResult other = (RecentResult) o;
		return format == other.format && (text == null ? other.text == null : text.equals(other.text));
	}

	@Override
	public int hashCode() {
		// Uses the same two fields as equals, so equal results hash alike; null text counts as 0.
		return (text == null ? 0 : text.hashCode()) * 31 + format;
	}
}
