package com.pelvalin.protocol.timestamp;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Milliseconds since the epoch in UTC. Long.MAX_VALUE stands for the literal "live" in both
 * directions.
 */
public class Timestamp {

	private static final String TIMESTAMP_HERMESS = "yyyy-MM-dd'T'HH:mm:ss";
	private long timestamp;
	/**
	 * Switched to UTC in the static block below before any instance is built.
	 */
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat(TIMESTAMP_HERMESS, Locale.US);

	static {
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	/**
	 * Timestamp constructor. Throws an exception for invalid format
	 * @param timestamp
	 * @throws IllegalArgumentException
	 */
	public Timestamp(String timestamp) throws IllegalArgumentException {
		// Null or unparseable text throws IllegalArgumentException. "live" maps to Long.MAX_VALUE.
		if (timestamp != null) {
			if (timestamp.equals("live")) {
				this.timestamp = Long.MAX_VALUE;
			} else {
				try {
					// Everything from the first dot onward is dropped, so "...:05.5Z" parses as
					// second 05. DateFormat.parse ignores trailing text, so a dotless "...:05Z"
					// also parses.
					synchronized (dateFormat) {
						this.timestamp = dateFormat.parse(timestamp.replaceAll("\\.(.*)","")).getTime();;
					}
				} catch (Exception ParseException) {
					throw new IllegalArgumentException();
				}
			}
		} else {
			throw new IllegalArgumentException();
		}
	}

	/**
	 * Negative values are rejected. Zero is accepted.
	 */
	public Timestamp(long timestamp) throws IllegalArgumentException {
		if (timestamp >= 0) {
			this.timestamp = timestamp;
		} else {
			throw new IllegalArgumentException();
		}
	}

	/**
	 * Convert timestamp in millisecond
	 * @return milliseconds
	 * @throws IllegalArgumentException
	 */
	public long toTime() throws IllegalArgumentException {
		return this.timestamp;
	}

	/**
	 * Extend the time with the specified arg in milliseconds
	 * @param s add s milliseconds
	 */
	public void add(long s) {
		this.timestamp += s;
	}

	public String toString() {
		// Prints whole seconds in UTC followed by a fixed ".000000Z". For example, 1500 ms prints
		// second 01 with ".000000Z", losing the 500 ms.
		synchronized (dateFormat) {
			return (this.timestamp == Long.MAX_VALUE) ? "live" : dateFormat.format(new Date(this.timestamp)) + ".000000Z";
		}
	}

}
