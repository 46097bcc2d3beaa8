/*
 * Publishes a namespace string and a fixed list of six error condition names.
 */
package com.pelvalin.virt;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class VirtualErrorElement {
	
	public static final String NAMESPACE = "urn:hermess:virt";
	
	private static final List<String> errors = Arrays.asList(new String[] {
		"instance-active",
		"instance-inactive",
		"invalid-arguments",
		"missing-arguments",
		"unknown-definition",
		"invalid-definition"
	});
	
	/**
	 * Returns the same fixed-size list each time; it cannot grow or shrink.
	 */
	public static Collection<String> getErrors() {
		return errors;
	}
	
}
