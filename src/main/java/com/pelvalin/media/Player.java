/*
 * Declares channel creation from a parameter map, channel removal and a reset.
 */
package com.pelvalin.media;

import java.util.Map;

public interface Player {

	Channel createChannel(Map<String, Object> parameters) throws IllegalArgumentException, IllegalStateException;

	void destroyChannel(Channel channel) throws IllegalArgumentException, IllegalStateException;

	void reset();

}
