package com.pelvalin.logger;

public final class R {
	private R() {

	}
}
