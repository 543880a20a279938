package com.dortarix.playbilling;

public final class R {
	private R() {
	}
}
