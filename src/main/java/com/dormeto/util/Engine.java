/*
 * Engine is an Android Service that, when the system constructs it, records itself in a static
 * field for global access. On first request it builds one shared thread pool and one database
 * helper, both from the application context, and then reuses them.
 */
package com.dormeto.util;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class Engine extends Service {

	/**
	 * Stays null until the system constructs this service, so getInstance returns null before
	 * then.
	 */
	private static Engine instance = null;
	
	private ExCachedThreadPool threadPool = null;
	private DbOpenHelper dbHelper = null;
	
	public Engine(){
		instance = this;
	}
	
	public static Engine getInstance(){
		return instance;
	}
	
	public ExCachedThreadPool getThreadPool(){
		if(threadPool == null){
			threadPool = new ExCachedThreadPool(getApplicationContext());
		}
		return threadPool;
	}
	
	public DbOpenHelper getDbOpenHelper(){
		if(dbHelper == null){
			dbHelper = new DbOpenHelper(getApplicationContext());
		}
		return dbHelper;
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override  
    public void onCreate() {  
        super.onCreate();  
    }

}
