/*
 * Runs background work and HTTP requests on a cached thread pool, wrapping each call in a Runnable
 * submitted to that pool. Every HTTP method gets its connection from getConnection, which first
 * checks the active network and then routes through a fixed HTTP proxy when the network's extra
 * info contains "wap". Results come back through IExecTask or IHttpCallback, and the callback
 * thread differs by method: only the multipart upload posts success back through the handler.
 * After shutdown, further append calls are rejected by the executor.
 */
package com.dormeto.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ExCachedThreadPool {

	private Context ctx = null;
	
	private ExecutorService pool = null;
	/**
	 * A Handler built with no Looper argument binds to the thread that constructs this object, so
	 * that thread must have a Looper.
	 */
	private final Handler handler = new Handler();
	
	/**
	 * Built on first use by getWapProxy and reused for every later proxied connection.
	 */
	private Proxy wapProxy;
	
	public ExCachedThreadPool(Context ctx){
		this.ctx = ctx;
		// A cached pool starts a new thread whenever no idle one is free, so there is no upper
		// limit on concurrent tasks.
		this.pool = Executors.newCachedThreadPool();
	}
	
	public void shutdown(){
		if(pool != null){
			// Already submitted tasks still run, but any later submit throws
			// RejectedExecutionException.
			pool.shutdown();
		}
	}
	
	/**
	 * onError runs only when onSuccess throws.
	 */
	public void appendTask(final IExecTask task){
		pool.submit(new Runnable() {
			@Override
			public void run() {
				try{
					task.onSuccess();
				}catch(Exception e){
					// The exception is dropped, because onError takes no arguments.
					task.onError();
				}
			}
		});
	}
	
	/**
	 * Downloads url into filename, and only the file shows the result: non-200 responses write
	 * nothing, and exceptions are swallowed.
	 */
	public void appendGetTask(final String url, final Handler handler, final String filename){
		pool.submit(new Runnable() {
			@Override
			public void run() {
				HttpURLConnection conn = null;
				InputStream is = null;
				FileOutputStream fos = null;
				try{
					conn = getConnection(url, "GET");
					int respCode = conn.getResponseCode();
					String respDesc = conn.getResponseMessage();
					if(respCode == HttpURLConnection.HTTP_OK){
						is = conn.getInputStream();
						int len = 0;
						int contentLength = conn.getContentLength();
						int downLen = 0;
						
						byte[] buffer = new byte[1024];
						
						// This constructor truncates any existing file. If a read fails mid-way,
						// the partial file stays on disk.
						fos = new FileOutputStream(filename);
						while((len = is.read(buffer)) != -1){
							downLen += len;
							fos.write(buffer, 0, len);
						}
						fos.flush();
						fos.close();
					}
				}catch(Exception e){
				}finally{
					try{
						if(fos != null)fos.close();
					}catch(Exception e){}
					try{
						if(is != null)is.close();
					}catch(Exception e){}
					
					try{
						if(conn != null)conn.disconnect();
					}catch(Exception e){}
				}
			}
		});
	}
	
	/**
	 * Callback methods run on the worker thread. A non-200 response calls onError with its status.
	 */
	public void appendGetTask(final String url, final IHttpCallback callback){
		pool.submit(new Runnable() {
			@Override
			public void run() {
				HttpURLConnection conn = null;
				InputStream is = null;
				try{
					conn = getConnection(url, "GET");
					int respCode = conn.getResponseCode();
					String respDesc = conn.getResponseMessage();
					// The whole body is buffered in memory before onSuccess receives it.
					if(respCode == HttpURLConnection.HTTP_OK){
						is = conn.getInputStream();
						int len = 0;
						int contentLength = conn.getContentLength();
						int downLen = 0;
						
						byte[] buffer = new byte[10 * 1024];
						
						ByteArrayOutputStream os = new ByteArrayOutputStream();
						while((len = is.read(buffer)) != -1){
							downLen += len;
							os.write(buffer, 0, len);
						}
						byte[] data = os.toByteArray();
						if(callback != null)callback.onSuccess(respCode, respDesc, data);
					}else{
						if(callback != null)callback.onError(respCode, respDesc);
					}
				}catch(Exception e){
					System.out.println("===>" + e.toString());
					// Status 0 tells an exception apart from a real HTTP error code.
					if(callback != null)callback.onError(0, e.toString());
				}finally{
					try{
						if(is != null)is.close();
					}catch(Exception e){}
					
					try{
						if(conn != null)conn.disconnect();
					}catch(Exception e){}
				}
			}
		});
	}
	
	/**
	 * Sends a multipart/form-data POST with text fields from params and file parts from files,
	 * where each map key is used as the sent filename. The result goes to callback.
	 */
	public void appendTask(final String url, final Map<String, String> params, final Map<String, File> files, final IHttpCallback callback){
		pool.submit(new Runnable() {
			
			@Override
			public void run() {
				// The parts are delimited by a line "--*****", so no value or file content may
				// contain that line.
				final String PREFIX="--", LINEND="\r\n", CHARSET="UTF-8", BOUNDARY = "*****";
				HttpURLConnection conn = null;
				InputStream is = null;
				OutputStream os = null;
				try{
					conn = getConnection(url, "POST");
					conn.setRequestProperty("Connection", "keep-alive");
					conn.setRequestProperty("Charset", CHARSET);
					conn.setRequestProperty("Content-Type", "multipart/form-data;boundary="+BOUNDARY);
					
					os = conn.getOutputStream();
					if(params != null){
						StringBuffer sb = new StringBuffer();
						for(Map.Entry<String, String> entry : params.entrySet()){
							sb.append(PREFIX).append(BOUNDARY).append(LINEND);
							sb.append("Content-Disposition: form-data; name=\"" + entry.getKey() + "\"" + LINEND);
							sb.append("Content-Type: text/plain; charset=" + CHARSET + LINEND);
							sb.append("Content-Transfer-Encoding: 8bit" + LINEND);
							sb.append(LINEND);
							sb.append(entry.getValue()).append(LINEND);
						}
						// String.getBytes() encodes with the platform default charset, which on
						// Android is UTF-8.
						os.write(sb.toString().getBytes());
					}
					if(files != null){
						int i = 0;
						for(Map.Entry<String, File> file : files.entrySet()){
							StringBuffer sb = new StringBuffer();
							sb.append(PREFIX).append(BOUNDARY).append(LINEND);
							// Field names run file0, file1, and so on in the map's iteration
							// order. The value File is read and streamed raw after the part
							// headers.
							sb.append("Content-Disposition: form-data; name=\"file"+ (i++) + "\";filename=\"" + file.getKey() + "\"" + LINEND);
							sb.append("Content-Type: application/octet-stream; charset=" + CHARSET + LINEND);
							sb.append(LINEND);
							os.write(sb.toString().getBytes());
							
							InputStream fis = new FileInputStream(file.getValue());
							try{
								byte[] buffer = new byte[1024];
								int len = 0;
								while((len = fis.read(buffer)) != -1){
									os.write(buffer, 0, len);
								}
							}finally{
								fis.close();
							}
							// The CRLF ends the file's bytes so that the next boundary starts on
							// its own line.
							os.write(LINEND.getBytes());
						}
					}
					// The closing delimiter "--*****--\r\n" marks the end of the multipart body.
					byte[] end_data = (PREFIX + BOUNDARY + PREFIX + LINEND).getBytes();
					os.write(end_data);
					os.flush();
					
					// getResponseCode sends the buffered request and blocks until the status line
					// arrives.
					final int respCode = conn.getResponseCode();
					final String respDesc = conn.getResponseMessage();
					if(respCode == HttpURLConnection.HTTP_OK){
						is = conn.getInputStream();
						final byte[] data = Util.toBytes(is);
						System.out.println("--->" + new String(data));
						// Only success is posted to the handler's thread. The onError calls below
						// run directly on the worker thread.
						handler.post(new Runnable() {
							public void run() {
								callback.onSuccess(respCode, respDesc, data);
							}
						});
					}else{
						callback.onError(respCode, respDesc);
					}
				}catch(Exception e){
					// Here -1 marks an exception, whereas the GET callback variant uses 0.
					callback.onError(-1, e.toString());
				}finally{
					try{
						if(os != null)os.close();
					}catch(Exception e){}
					try{
						if(is != null)is.close();
					}catch(Exception e){}
					try{
						if(conn != null)conn.disconnect();
					}catch(Exception e){}
				}
			}
		});
	}
	
	/**
	 * Throws IOException when there is no context, no active network, or the network is not
	 * available. It sets a 20,000 ms connect timeout. POST enables output, and a null method
	 * leaves the connection's default, which is GET.
	 */
	public HttpURLConnection getConnection(String url, String method)throws Exception{
		NetworkInfo ni = null;
		if(ctx != null){
			ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
			ni = cm.getActiveNetworkInfo();
		}
		// With a null ctx, ni stays null, so a pool built without a context cannot make any
		// request.
		if((ni == null || !isNetworkAvailable(ni))){
			throw new IOException("无法连接网络，请检查网络配置");
		}
		
		URL mUrl = new URL(url);
		HttpURLConnection conn = null;
		if(isCMWAP(ni)){
			conn = (HttpURLConnection)mUrl.openConnection(getWapProxy());
			// These headers are added only on the proxied route.
			conn.setRequestProperty("X-Wap-Proxy-Cookie", "none");
			conn.setRequestProperty("Accept", "*/*");
		}else{
			conn = (HttpURLConnection)mUrl.openConnection();
		}
		conn.setConnectTimeout(20 * 1000);
		if(method != null){
			conn.setRequestMethod(method);
			if(method.equals("POST")){
				conn.setDoOutput(true);
			}
		}
		conn.setDoInput(true);
		conn.setUseCaches(false);
		return conn;
	}
			
	public interface IExecTask{
		public void onSuccess();
		public void onError();
	}
	
	public interface IHttpCallback{
		public void onSuccess(int respCode, String desc, byte[] data);
		public void onError(int respCode, String desc);
	}
	
	private Proxy getWapProxy(){
		if(wapProxy == null){
			// The address is created unresolved, so no DNS lookup happens here.
			wapProxy = new Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved("10.0.0.172", 80));
		}
		return wapProxy;
	}
	
	private boolean isNetworkAvailable(final NetworkInfo ni){
		return ni != null && ni.isAvailable();
	}
	
	private boolean isCMWAP(final NetworkInfo ni){
		// For example, extra info "Foo.WAP" lowercases to "foo.wap", which contains "wap", so the
		// proxy is used. A null extra info means a direct connection.
		return ni != null && ni.getExtraInfo() != null && ni.getExtraInfo().toLowerCase().contains("wap");
	}
}
