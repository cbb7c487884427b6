/*
 * Feeds the framework activity its ad unit id, asset file name and storage root from string
 * resources. This must happen before super.onCreate, which reads them at once.
 */
package com.weltano;

import android.os.Bundle;

import com.adsjfoasd.fjadsio.ztu;
import com.dormeto.framework.FrameworkActivity;

public class Words300Activity extends FrameworkActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setUnitId(getResources().getString(R.string.banner_ad_unit_id));
		setResName(getResources().getString(R.string.resource_txt));
		setDefaultRoot(getResources().getString(R.string.default_root));
		super.onCreate(savedInstanceState);
		ztu.init(this);
	}

}
