/*
 * Static helpers for building a storage path, checking, creating and removing files, appending
 * bytes to a file and draining a stream into a byte array. Errors are caught and printed or
 * ignored, never rethrown, except in toBytes.
 */
package com.dormeto.util;

import android.content.Context;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Util {
	
	/**
	 * Returns a directory path ending with the separator, under external storage when it is
	 * mounted and otherwise under the app's internal files dir. The directory is not created.
	 */
	public static String createPath(Context c, String default_root){  
		String path;
		boolean exist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
		if(exist){
			path = Environment.getExternalStorageDirectory() + File.separator + default_root + File.separator;
	    }else{
	    	path = c.getFilesDir().getAbsolutePath() + File.separator + default_root + File.separator;
	    }  
		return path;
	} 
	
	public static boolean dirExist(String dirName){
        boolean exist = false;
        try{
            File file = new File(dirName);
            if(!file.exists())
                file.mkdir();
            exist = true;
        }catch(Exception ex){
        }
        return exist;
    }

	public static boolean isExist(String file){
        boolean exist = false;
        try{
            File f = new File(file);
            exist = f.exists();
        }catch(Exception e){
        }
        return exist;
	}

	public static void removeFile(String file){
        try{
            File f = new File(file);
            f.delete();
        }catch(Exception e){
            System.out.println("==>" + e.toString());
        }
    }

	public static void saveFile(String file, byte[] data){
        FileOutputStream fos = null;
        try{
            // Opened in append mode, so repeated calls add to the end of the file rather than
            // replacing it.
            fos = new FileOutputStream(file, true);
            fos.write(data);
            fos.flush();
        }catch(Exception ex){
        	System.out.println("Util::saveFile() Error::" + ex.toString());
        }finally{
            if(fos != null)try{fos.close();}catch(Exception ex){}
        }
    }

	public static byte[] toBytes(InputStream is) throws IOException{
		byte[] rb;
		int ch;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		
		// Reads one byte per call until end of stream. The caller keeps ownership of is and must
		// close it.
		while((ch = is.read()) != -1){
			baos.write(ch);
		}
		baos.flush();
		rb = baos.toByteArray();
		baos.close();
		
		return rb;
	}
	
}
