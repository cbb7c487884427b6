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
	
	private Intent engineInstance = null;
	@Override
	public void onCreate() {
		super.onCreate();
		// The Engine service is started for the whole app lifetime; upload uses its thread pool.
		engineInstance = new Intent(this, Engine.class);
		startService(engineInstance);
	}
	
	@Override
	public void onTerminate() {
		if(engineInstance != null){
			stopService(engineInstance);
		}
		super.onTerminate();
	}
}
