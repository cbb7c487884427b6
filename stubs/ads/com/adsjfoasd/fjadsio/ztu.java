// Stand-in for the ad library that Words300Activity starts with ztu.init, which can't be had
// here: it starts nothing.
package com.adsjfoasd.fjadsio;

import android.content.Context;

public class ztu {

	public static void init(Context context) {
	}
}
