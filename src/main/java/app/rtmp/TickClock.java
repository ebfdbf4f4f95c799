/*
 * Turns a tick count at a fixed ticks-per-second frequency into elapsed nanoseconds and
 * milliseconds.
 */
package app.rtmp;

public final class TickClock {

	public final int frequency;

	private long baseNanos = 0;
	private long tickCount = 0;

	public TickClock() {
		this(0);
	}

	public TickClock(int frequency) {
		this.frequency = frequency;
	}

	public TickClock(int frequency, TickClock other) {
		this.frequency = frequency;
		baseNanos = other.baseNanos;
	}

	public int advance(int ticks) {
		// Example: frequency 44100, advancing 1024 ticks from zero returns 23 ms.
		long millis = getMillis();
		tickCount += ticks;
		return (int) (getMillis() - millis);
	}

	public long getMillis() {
		return getNanos() / 1000000;
	}

	public long getNanos() {
		return baseNanos + 1000000000l * tickCount / frequency;
	}

}
