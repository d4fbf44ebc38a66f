/*
 * Connects a browser page over a WebSocket to a signing applet, which is chosen by operating
 * system. onMessage takes each incoming JSON message of the form {type, data}, dispatches it to
 * the applet, and returns any answer as a "response" event carrying the caller's messageId. In the
 * other direction the applet reaches the page through jsObject, whose call sends an event; for
 * three event types it then blocks until onMessage stores the page's reply in results under a
 * fresh messageId. onOpen starts run as a heartbeat thread that lives while session is non-null,
 * and onClose or onError clear the session and shut the applet down.
 */
package com.dallavo.frigg.signapplet.server;

import com.dallavo.frigg.signapplet.AbstractSignApplet;
import com.dallavo.frigg.signapplet.maclinux.MacLinuxSignapplet;
import com.dallavo.frigg.signapplet.windows.WindowsSignApplet;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.websocket.CloseReason;
import javax.websocket.OnClose;
import javax.websocket.OnError;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.server.ServerEndpoint;

import netscape.javascript.JSException;
import netscape.javascript.JSObject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@ServerEndpoint("/signsocket/")
public class SignSocket implements Runnable 
{
    public static final String VERSION = "1.1.0";
	private TimeZone timezone;
	private Session session;
	/**
	 * Maps a messageId to the page's reply string. onMessage writes it and waitForResult polls it
	 * on another thread. It is replaced with an empty table when signing starts or preliminary
	 * data is fetched, so replies from earlier rounds are dropped.
	 */
	private volatile Hashtable<String, Object> results;
    AbstractSignApplet signApplet;
    Logger logger = Logger.getLogger(getClass().getSimpleName());
    private boolean isWindows = false;
	/**
	 * Given to the applet as its window object: each call becomes a JSON event sent over the
	 * current session.
	 */
	JSObject jsObject = new JSObject()
	{
		@Override
        public Object call(String methodName, Object[] args) throws JSException 
        {
			JSONObject event = new JSONObject();
			try
			{
				JSONObject response = new JSONObject();
				// Arguments become value0, value1 and so on, in order; for example call("x", new
				// Object[]{"a", 5}) sends data {value0:"a", value1:5}.
				if (args != null) 
				{
					for (int i = 0; i < args.length; i++) 
					{
						response.put("value" + i, args[i]);
					}
				}
				logger.info("window call: " + methodName);
				String messageId = "";
				// Only these three events expect an answer from the page. Only they get a random
				// messageId, which the page echoes back in its matching Response message.
				if (methodName.equals("onStaticAppletGetImage") || methodName.equals("onStaticAppletGetEsoXml") || methodName.equals("staticAppletIsFirst")) 
        		{
					messageId = UUID.randomUUID().toString();
					response.put("messageId", messageId);
        		}
				event.put("type", methodName);
				event.put("data", response);
				
				// Without a session nothing can be sent, and null is returned, also for the three
				// events that would otherwise wait for an answer.
				if (session == null)
					return null;
				int i = 0;
				Future<Void> fu = null;
				// get waits up to 5 seconds for the asynchronous send to complete. A timeout or
				// failed send throws, is logged below, and call returns null without waiting for a
				// result. The loop repeats only while get yields non-null, the session is open and
				// fewer than 3 sends were made.
				do {
					fu = session.getAsyncRemote().sendText(event.toString());
					i++;
				} while (fu.get(5, TimeUnit.SECONDS) != null && session.isOpen() && i < 3);
				if (methodName.equals("onStaticAppletGetImage") || methodName.equals("onStaticAppletGetEsoXml") || methodName.equals("staticAppletIsFirst")) 
				{
					return waitForResult(messageId);
				}
			} 
			catch (Exception e) 
			{
				logger.log(Level.SEVERE, e.getMessage(), e);
			}
			return null;
		}
        
		// Polls every 500 ms for about 5 seconds at most, and returns the reply string, or null
		// when none arrived in time. results is read again on each pass, so a table swapped in by
		// onMessage during the wait is seen, though it will not hold the awaited key.
		public String waitForResult(String messageId) 
		{
			long t = System.currentTimeMillis();
			logger.info("waiting for result " + messageId);
			while (!results.containsKey(messageId) && System.currentTimeMillis() - t < 5000) 
			{
				try 
				{
					Thread.sleep(500);
				} 
				catch (InterruptedException e) 
				{
					logger.log(Level.INFO, e.getMessage(), e);
				}
			}
			logger.info("result " + messageId + " " + (results.get(messageId) == null ? "TIMEOUT" : "data received."));
			return (String) results.get(messageId);
		}
		
		// The remaining window operations do nothing or return null, so only call carries data to
		// the page.
		@Override
		public Object eval(String script) throws JSException {
			return null;
		}
		@Override
		public Object getMember(String name) throws JSException {
			return null;
		}
		@Override
		public Object getSlot(int index) throws JSException {
			return null;
		}
		@Override
		public void removeMember(String name) throws JSException {
		}
		@Override
		public void setMember(String name, Object value) throws JSException {
		}
		@Override
		public void setSlot(int index, Object value) throws JSException {
		}
	};

	/**
	 * The socket that SignServer hosts: the last one made by of().
	 */
	private static SignSocket hosted;

	/**
	 * Each call replaces hosted, so the static helpers below act on the newest socket's applet;
	 * they need of() to have run first.
	 */
	static SignSocket of()
	{
		hosted = new SignSocket();
		return hosted;
	}

	/**
	 * Searches for a device only when the hosted socket's applet has none.
	 */
	public static int mayExecuteDeviceSearch()
	{
		// Returns the known count when it is positive. For example, 2 devices returns 2 without
		// searching, while 0 returns whatever executeDeviceSearch reports.
		int deviceCount = hosted.signApplet.getDeviceCount();
		return deviceCount > 0 ? deviceCount : hosted.signApplet.executeDeviceSearch();
	}

	/**
	 * What an applet can tell of its device: serial, device name and open state.
	 */
	public static Map<String, String> getDeviceInfo()
	{
		AbstractSignApplet applet = hosted.signApplet;
		Map<String, String> deviceInfo = new HashMap<String, String>();
		deviceInfo.put("serial", applet.getDeviceSerial());
		deviceInfo.put("deviceType", applet.getDevice());
		// openState is the boolean as text, "true" or "false".
		deviceInfo.put("openState", String.valueOf(applet.getDeviceOpened()));
		return deviceInfo;
	}

	public SignSocket() 
	{
		this.results = new Hashtable<String, Object>();
		// An os.name containing "windows", in any letter case, selects the Windows applet; every
		// other system gets the Mac/Linux one. init runs here, before any session exists.
		String osname = System.getProperty("os.name").toLowerCase();
		logger.info(osname);
		if (osname.indexOf("windows") != -1)
		{
			isWindows = true;
			logger.info("windows version");
			signApplet = new WindowsSignApplet(jsObject);
		}
		else 
		{
			logger.info("mac and linux version");
			signApplet = new MacLinuxSignapplet(jsObject);
		}
		signApplet.init();
	}

	@OnOpen
	public void onOpen(Session session) 
	{
		logger.log(Level.INFO, "socket open");
		// The stored session is what jsObject.call and the heartbeat use; run keeps looping until
		// a close or an error sets it back to null.
		this.session = session;
		this.timezone = TimeZone.getTimeZone("UTC");
		new Thread(this).start();
	}

	@OnClose
	public void onClose(CloseReason close) 
	{
		logger.log(Level.INFO, "socket close: " + close.getReasonPhrase());
		try 
		{
			// Nulling the session also ends the heartbeat loop in run and makes later jsObject
			// calls return null.
			if (this.session != null) 
			{
				this.session.close();
				this.session = null;
			}
	        this.signApplet.stop(false);
	        this.signApplet.destroy(false);

	        // Only on Windows is the server stopped afterwards, through restart.
	        if (this.isWindows)
	        {
				restart();
	        }
		} 
		catch (Exception e) 
		{
			logger.log(Level.SEVERE, e.getMessage(), e);
		}
	}

	@OnError
	public void onErrorReceived(Throwable thr) 
	{
		logger.log(Level.INFO, "socket error");
		try 
		{
			logger.log(Level.SEVERE, thr.getMessage(), thr);
			// The page is told while the session is still open.
			if (this.jsObject != null)
			{
				this.jsObject.call("onStaticAppletError", thr.getMessage());
			}
			if (this.session != null) 
			{
				this.session.close();
				this.session = null;
			}
			if (this.signApplet != null)
			{
		        this.signApplet.stop(false);
		        this.signApplet.destroy(false);
			}
		} 
		catch (Exception e) 
		{
			logger.log(Level.SEVERE, e.getMessage(), e);
		}
	}

	@OnMessage
	public void onMessage(Session session, String msg) 
	{
		try 
		{
			JSONObject jobj = new JSONObject(msg);
			String type = jobj.getString("type");
			// Image replies are logged by type only, which keeps the image data out of the log.
			if (type.equals("onAppletGetImageResponse")) 
			{
				logger.info("@OnMessage - [image]");
			} 
			else 
			{
				logger.info("@OnMessage - [" + msg + "]");
			}
			JSONObject data = null;
			if (jobj.has("data"))
			{
				data = jobj.getJSONObject("data");
			}
			JSONObject response = new JSONObject();
			String messageId = null;
			// The caller's messageId is echoed in the reply so the page can match it. data is null
			// when the message had none, and a case that reads data then throws, which is logged
			// below.
			if (data != null && data.has("messageId")) 
			{
				messageId = data.getString("messageId");
			}
			switch (type)
	        {
	            case "startSigning":
	            {
	        		// A fresh results table drops any reply left from an earlier signing.
	        		this.results = new Hashtable<String, Object>();

	        		final Double x = data.getDouble("x");
					final Double y = data.getDouble("y");
					final Double width = data.getDouble("width");
					final Double height = data.getDouble("height");
					final Integer resolution = data.getInt("resolution");
					final Integer page = data.getInt("page");
					final String signSession = data.getString("signSession");

					// signatureTimeout is optional: getInt throws JSONException when it is missing
					// or not a number, which leaves null for the applet.
					Integer signatureTimeoutValue = null;
					try
					{
						signatureTimeoutValue = data.getInt("signatureTimeout");
					}
					catch (JSONException e)
					{
						logger.info("signature timeout not set");
					}
					final Integer signatureTimeout = signatureTimeoutValue;
					
					// startSigning runs on its own thread, so this handler puts "ok" and returns
					// without waiting for signing to end.
					Runnable r = new Runnable()
	                {
	    	            @Override
	    	            public void run()
	    	            {
	    	            	logger.info("start signing thread");
	    	            	signApplet.startSigning(x, y, width, height, resolution, page, signSession, signatureTimeout);
	    	            }

	                };
	                Thread thread = new Thread(r);
	                thread.start();
					response.put("ret", "ok");
					break;
	            }
				case "stopSigning":
				{
					Boolean showManufacturerLogo = data.getBoolean("showManufacturerLogo");

	                this.signApplet.stopSigning(showManufacturerLogo);

	                response.put("ret", "ok");
					break;
				}
	            case "getSignatureImage":
	            {
					Boolean withAlpha = data.getBoolean("withAlpha");
					Integer dxWidth = data.getInt("width");
					Integer dxHeight = data.getInt("height");

					String image = signApplet.getSignatureImage(dxWidth, dxHeight, withAlpha);

					response.put("ret", image);
					break;
	            }
	            case "getDeviceCount":
	            {
	            	Integer deviceCount = signApplet.getDeviceCount();

	                response.put("ret", deviceCount);
	                break;
	            }
	            case "executeDeviceSearch":
	            {
	                Integer deviceFound = this.signApplet.executeDeviceSearch();
	                response.put("ret", deviceFound);
	                break;
	            }
	            case "getDevice":
	            {
	                String deviceName = this.signApplet.getDevice();
	                response.put("ret", deviceName);
	                break;
	            }
	            case "getDeviceOpened":
	            {
	                Boolean deviceOpened = this.signApplet.getDeviceOpened();
	                response.put("ret", deviceOpened);
	                break;
	            }
	            case "getBioData":
	            {
	                String bioData = this.signApplet.getBioData();
	                response.put("ret", bioData);
	                break;
	            }
	            case "getEncryptedAesKey":
	            {
	                // darray is a string holding a JSON array of numbers. Each number is narrowed
	                // with Double.byteValue, so 200 becomes -56 and 65 stays 65, giving the raw
	                // bytes.
	                JSONArray jarray = new JSONArray(data.getString("darray"));
	                byte[] b = new byte[jarray.length()];
	                for(int i = 0; i < jarray.length(); i++)
	                {
	                    Double dd = jarray.getDouble(i);
	                    b[i] = dd.byteValue();
	                }
	                String encryptedAesKey = this.signApplet.getEncryptedAesKey(b);
	                response.put("ret", encryptedAesKey);
	                break;
	            }
	            case "setFinalDocHash":
	            {
	                // Uses the same number-to-byte conversion as getEncryptedAesKey.
	                JSONArray jDocHash = new JSONArray(data.getString("darray"));
	                byte[] docHash = new byte[jDocHash.length()];
	                for(int i = 0; i < jDocHash.length(); i++)
	                {
	                    Double dd = jDocHash.getDouble(i);
	                    docHash[i] = dd.byteValue();
	                }
	                this.signApplet.setFinalDocHash(docHash);
	                response.put("ret", "ok");
	                break;
	            }
	            case "getSignedFinalDocHash":
	            {
	                String docHashBase64 = this.signApplet.getSignedFinalDocHash();
	                response.put("ret", docHashBase64);
	                break;
	            }
	            case "getDeviceCertificate":
	            {
	                String sdc = this.signApplet.getDeviceCertificate();
	                response.put("ret", sdc);
	                break;
	            }
	            case "getDeviceSerial":
	            {
	                String serial = this.signApplet.getDeviceSerial();
	                response.put("ret", serial);
	                break;
	            }
	            case "startViewing":
	            {
	                Integer pages = data.getInt("pages");
					Integer dxResolution = data.getInt("resolution");

					
	                this.signApplet.startViewing(pages, dxResolution);

	                response.put("ret", "ok");
	                break;
	            }
	            case "keepAlive":
	            {
	                this.signApplet.keepAlive();
	                response.put("ret", "ok");
	                break;
	            }
	            case "start":
	            {
	                this.signApplet.start(jsObject);
	                response.put("ret", "ok");
	                break;
	            }
	            case "restart":
	            {
					// No ret is put for restart, so no response is sent. The session is closed and
					// nulled first, which also ends the heartbeat.
					session.close();
					this.session = null;
					restart();
					break;
	            }
	            case "getNotaryInfo":
	            {
	                String res = this.signApplet.getNotaryInfo();
	                response.put("ret", res);
	                break;
	            }
	            case "onAppletGetImageResponse":
	            case "onAppletGetEsoXmlResponse":
	            case "onAppletIsFirstResponse":
	            {
	    			if (!type.equals("onAppletGetImageResponse"))
	    			{
	    				logger.info("response " + data.getString("messageId") + " response:" + data.getString("response"));
	    			}
	    			else
	    			{
	    				logger.info("response " + data.getString("messageId") + " response: image");
	    			}
	                // Stores the reply under the id made in jsObject.call, which ends the matching
	                // waitForResult poll.
	                this.results.put(data.getString("messageId"), data.getString("response"));
	                response.put("ret", "ok");
	                break;
	            }
	            case "getPreliminaryData":
	            {
	            	String[] presData = this.signApplet.getPreliminaryData(data.getInt("width"), data.getInt("height"), data.getBoolean("withAlpha"), data.getBoolean("withHashDialog"));
	                response.put("ret", presData);
	                // results is reset after the preliminary data is taken, discarding any replies
	                // stored so far.
	                this.results = new Hashtable<String, Object>();
	                break;
	            }
	            case "getVersion":
	            {
	                response.put("ret", VERSION);
	                break;
	            }
	            // This is the last case, so no break is needed. Unknown types pass through the
	            // switch with no ret and get no response.
	            case "finishSigning":
	            {
	                this.signApplet.finishSigning();
	                response.put("ret", "ok");
	            }
	        }
			
			// When messageId is null, org.json's put removes the key, so the event has no
			// messageId field.
			if (response.has("ret"))
			{
				JSONObject event = new JSONObject();
				event.put("type", "response");
				event.put("data", response);
				event.put("messageId", messageId);
				session.getAsyncRemote().sendText(event.toString());
			}
		} 
		catch (Exception e) 
		{
			logger.log(Level.SEVERE, e.getMessage(), e);
		}
	}
	
	/**
	 * SignServer.stop runs on a separate thread, so the calling WebSocket callback returns without
	 * waiting for it.
	 */
	private void restart()
	{
		 Thread t = new Thread(new Runnable()
	        {
	            @Override
	            public void run()
	            {
	            	SignServer.stop(1);
	            }
	        });
			t.start();
	}

	@Override
	public void run() 
	{
		while (this.session != null) 
		{
			try 
			{
				// Timestamps are formatted in UTC, which onOpen set, so the zone offset prints as
				// +0000.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
				sdf.setTimeZone(timezone);
				String time = sdf.format(new Date());
				this.session.getAsyncRemote().sendText("{\"heartbeat\":\"" + time + "\"}");
				// One heartbeat is sent every 10 seconds; once session is nulled, the thread ends
				// after its current sleep.
				TimeUnit.SECONDS.sleep(10);
			} 
			catch (Exception e) 
			{
				logger.log(Level.SEVERE, e.getMessage(), e);
			}
		}
	}

}
