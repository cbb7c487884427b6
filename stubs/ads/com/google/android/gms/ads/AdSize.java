// Stand-in for Google Mobile Ads' AdSize, which can't be had here: only the size the app names.
package com.google.android.gms.ads;

public final class AdSize {

	public static final AdSize BANNER = new AdSize();

	private AdSize() {
	}
}
