package com.dormeto.framework;

import android.app.Application;
import android.content.Intent;

import com.dormeto.util.Engine;

/**
 * The instance is set in the constructor, so getInstance is null only before the application
 * object exists.
 */
public class FrameworkApplication extends Application{

	private static FrameworkApplication instance = null;
	
	public static FrameworkApplication getInstance(){
		return instance;
	}
	
	public FrameworkApplication(){
		instance = this;
	}
	
	private Intent engineIntent = null;
	@Override
	public void onCreate() {
		super.onCreate();
		// The Engine service is started for the whole app lifetime; download uses its thread pool.
		engineIntent = new Intent(this, Engine.class);
		startService(engineIntent);
	}
	
	@Override
	public void onTerminate() {
		if(engineIntent != null){
			stopService(engineIntent);
		}
		super.onTerminate();
	}
}
