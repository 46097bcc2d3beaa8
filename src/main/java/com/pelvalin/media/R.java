package com.pelvalin.media;

public final class R {
	
	private R() {}

}
