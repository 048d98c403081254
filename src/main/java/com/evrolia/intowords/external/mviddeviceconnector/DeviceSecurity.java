package com.evrolia.intowords.external.mviddeviceconnector;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.util.JsonWriter;
import android.widget.Toast;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicInteger;

import net.grandcentrix.tray.AppPreferences;

import org.json.JSONException;
import org.json.JSONObject;

/********************************************************************************************
 * A class with the purpose of providing an interface for easy integration with MV ID.
 *******************************************************************************************/

public class DeviceSecurity {
	
	/********************************************************************************************
	 * DeviceSecurityListener
	 * 
	 * An Android-compatible listener interface for listening to events in DeviceSecurity.
	 * All registered listeners are notified when a response is ready.
	 * WARNING: The user of MV ID Device Connector must add and remove these listeners and
	 * is thus obliged to keep track of them.
	 *******************************************************************************************/
	
	public interface DeviceSecurityListener {
		//Basic structure used for providing the result from the service.
		class MVIDResponse{
			public int res_code = -1;
			public String res_msg = null;
			public int service_result_flags = 0;
			
			//Internally kept track of since they are auxiliary and really
			//have no reason for being set by the user, since they don't
			//affect the outcome of the API calls.
			String access_identifier = null;
			Integer request_id = null;
			
			//These fields are set by the class internally in order to
			//provide additional data to the listeners.
			public boolean has_access = false;
			
			//**Construct from response**
			MVIDResponse(SimpleHttpRequest.SimpleHttpResponse sv_response){
				res_code = sv_response.res_code;
				res_msg = sv_response.res_msg;
				service_result_flags = sv_response.service_result_flags;
			}
			
			//**Construct from raw data**
			MVIDResponse(int new_res_code, String new_res_msg, int new_service_result_flags){
				res_code = new_res_code;
				res_msg = new_res_msg;
				service_result_flags = new_service_result_flags;
			}
		};
		void onMVIDResponseReady(MVIDResponse response);
	}
	
	public class ServiceResult{
		static final int Success=1;
		public static final int InvalidMVSessionID=2;
		public static final int AccessDenied=4;
		public static final int ServiceSuccess=64;
		public static final int ServiceFault=32;
		public static final int DeviceBorrowTimeExpired=16;
		public static final int ApplicationBorrowTimeExpired=8;
		static final int NetworkError=128;
		static final int LoginCancelled=256;
	}
	
	/*Service URLS*/
	private static final String device_service_url = "https://signon.vendor.example/device-security/DeviceSecurity/jsonwsp";
	private static final String user_service_url = "https://services.vendor.example/v2/UserService/jsonwsp";
	
	private static AtomicInteger g_dologin_request_id = new AtomicInteger(0);
	
	private ArrayList<DeviceSecurityListener> m_listeners;
	private LoginWebViewFragment m_login_fragment = null;
	private String m_android_id = null;
	private String m_device_hash = null;
	private Activity m_parent_activity = null;
	private Activity m_ui_delegate = null;
	
	private AppPreferences mAppPreferences;
	
	/********************************************************************************************
	 * Class constructors
	 * 
	 * Since MV ID DeviceConnector requires an Android Context for storing the
	 * device-hash, it must be provided when the instance is created.
	 *******************************************************************************************/
	@SuppressLint("UseSparseArrays")
	public DeviceSecurity(Activity parent_activity){
		//Register this Device Security instance with MVIDDeviceConnector.
		MVIDDeviceConnector.registerParentDeviceSecurity(toString(), this);
		
		m_parent_activity = parent_activity;
		m_android_id = Settings.Secure.getString(m_parent_activity.getBaseContext().getContentResolver(),Settings.Secure.ANDROID_ID);
		m_login_fragment = new LoginWebViewFragment(mvid_weblogin_listener);
		m_listeners = new ArrayList<DeviceSecurityListener>();
		
		mAppPreferences = new AppPreferences(parent_activity);
	}
	
	@SuppressLint("UseSparseArrays")
	public DeviceSecurity(Context new_context){
		//Register this Device Security instance with MVIDDeviceConnector.
		MVIDDeviceConnector.registerParentDeviceSecurity(toString(), this);
		
		m_parent_activity = null;
		m_android_id = Settings.Secure.getString(new_context.getContentResolver(), Settings.Secure.ANDROID_ID);
		m_login_fragment = new LoginWebViewFragment(mvid_weblogin_listener);
		m_listeners = new ArrayList<DeviceSecurityListener>();
		
		mAppPreferences = new AppPreferences(new_context);
	}
	
	public boolean addDeviceSecurityListener(DeviceSecurityListener listener){
		boolean found_listener = false;
		for(DeviceSecurityListener stored_listener : m_listeners){
			if(stored_listener == listener){
				found_listener = true;
				L.d("Listener already registered!");
				break;
			}
		}
		if(!found_listener){
			L.d("Adding listener!");
			m_listeners.add(listener);
		}
		return !found_listener;
	};
	
	public void removeDeviceSecurityListener(DeviceSecurityListener listener){
		m_listeners.remove(listener);
	}
	
	public void popDeviceSecurityListener(){
		m_listeners.remove(m_listeners.size()-1);
	}
	
	private void notifyMVIDResponseReady(DeviceSecurityListener.MVIDResponse response){	
        for(DeviceSecurityListener listener : m_listeners){
        	listener.onMVIDResponseReady(response);
        }
	}
	
	/********************************************************************************************
	 * readDeviceHash
	 * 
	 * Reads the device-hash (if any) from permanent storage, enabling the DeviceSecurity
	 * instance to store user credentials in the android device.
	 *******************************************************************************************/
	private void readDeviceHash(){
			m_device_hash = mAppPreferences.getString("device_hash", null);
	}
	
	/********************************************************************************************
	 * registerDevice
	 * 
	 * Attempts to register the current device to a specific user.
	 * This is accomplished by calling the DeviceSecurity service class
	 * in the MV ID backend service.
	 * This request is sent asynchronously.
	 *
	 * @param mv_session_id 
	 * The MV ID session ID (or claim-token) gotten from the authentication from the user.
	 * 
	 * @return 
	 * Always returns 0.
	 *******************************************************************************************/
	private int registerDevice(String mv_session_id, int request_id){
		StringWriter stringWriter = new StringWriter();
		SimpleHttpRequest.SimpleHttpRequestListener request_listener =
				register_device_request_listener;

		//Create a new request object to act as mediator for the request.
		SimpleHttpRequest request = new SimpleHttpRequest(request_listener);
		int new_id = request.getNextRequestID();
		
		//Store a reference to the user supplied request_id
		//and the new request id. This is used in order to
		//parse the response according to the user's request.
		m_dologin_map.put(new_id, request_id);
		
		try{
			//***Prepare data format***
			JsonWriter  writer = new JsonWriter(stringWriter);
			writer.beginObject();
			writer.name("type").value("jsonwsp/request");
			writer.name("version").value("1.0");
			writer.name("methodname").value("registerDevice");
			writer.name("args");
				writer.beginObject();
					writer.name("mv_session_id").value(mv_session_id);
					writer.name("hardware_signature").value(m_android_id);
				writer.endObject();
			writer.endObject();
			writer.close();
			String request_content = stringWriter.toString();
			
			request.execute(device_service_url, request_content);
		}catch (IOException e) {
			e.printStackTrace();
		}
		return 0;
	}
	
	/****************************
	 * Device Registration 
	 * Listener.
	 ****************************/
	private final SimpleHttpRequest.SimpleHttpRequestListener register_device_request_listener =
			new SimpleHttpRequest.SimpleHttpRequestListener() {
				@Override
				public void onResponseReady(SimpleHttpRequest.SimpleHttpResponse sv_response) {
					if ((sv_response.service_result_flags & ServiceResult.ServiceSuccess)
								== ServiceResult.ServiceSuccess && sv_response.res_code == 0){
						try{
							//When a device hash has been received, attempt to do the
							//user login once again.
							int request_id = m_dologin_map.get(sv_response.request_id);
							//Retrieve data from request object by associated request id
							String access_identifier = m_login_ai_map.get(request_id);
							//Retrieve data fromt the response
							JSONObject response_data = sv_response.response_object.getJSONObject("result");
							
							//Retrieve the device hash from structured data.
							String new_device_hash = response_data.getString("device_hash");
							//Retrieve the device borrow time.
							int device_borrow_time = response_data.getInt("device_borrow_time");
							
							//Store values and re-attempt login.
							L.d("device_hash received");
							mAppPreferences.put("device_hash", new_device_hash);
							mAppPreferences.put("device_borrow_time", device_borrow_time);
							
							applicationLogin(access_identifier,request_id);
						} catch (JSONException e) {}
					}else{
						DeviceSecurityListener.MVIDResponse response = new DeviceSecurityListener.MVIDResponse(sv_response);
						response.request_id = m_dologin_map.get(sv_response.request_id);
						response.access_identifier = m_login_ai_map.get(response.request_id);
						notifyMVIDResponseReady(response);
					}
				}
	};

	/*******************************
	 * Device Hash Acknowlegement 
	 * Listener.
	 ******************************/
	private final SimpleHttpRequest.SimpleHttpRequestListener acknowledge_device_hash_request_listener = new SimpleHttpRequest.SimpleHttpRequestListener() {
		@Override
		public void onResponseReady(SimpleHttpRequest.SimpleHttpResponse sv_response) {
			ApplicationLoginData request_data = (ApplicationLoginData)m_request_map.get(sv_response.request_id);
			
			Integer user_requested_response_id = m_dologin_map.get(request_data.alogin_response.request_id);
			
			if ((sv_response.service_result_flags & ServiceResult.ServiceSuccess) == ServiceResult.ServiceSuccess &&
					sv_response.res_code == 0){
				try{
					L.d("ackdevhash response");
					JSONObject response_data = sv_response.response_object;
					L.d("applogin reflection: %d",response_data.getInt("reflection"));
					
					m_device_hash = request_data.new_device_hash;
					
					String last_check_key = String.format("%s_last-check",request_data.access_identifier);
					String borrow_time_key = String.format("%s_borrow-time",request_data.access_identifier);

					mAppPreferences.put("device_hash", request_data.new_device_hash);
					mAppPreferences.put(borrow_time_key, request_data.application_borrow_time.intValue());
					mAppPreferences.put(last_check_key, System.currentTimeMillis()/1000L);	
					
					L.d("device_hash acknowledged");
				} catch (JSONException e) {}
			}
			
			DeviceSecurityListener.MVIDResponse response = new DeviceSecurityListener.MVIDResponse(request_data.alogin_response);
			response.access_identifier = request_data.access_identifier;
			response.request_id = user_requested_response_id;
			response.has_access = ((request_data.alogin_response.service_result_flags
					& 4) == 4) ? false : true;
			notifyMVIDResponseReady(response);
		}
	};
	
	private final SimpleHttpRequest.SimpleHttpRequestListener application_login_request_listener = new SimpleHttpRequest.SimpleHttpRequestListener() {
		@Override
		public void onResponseReady(SimpleHttpRequest.SimpleHttpResponse sv_response) {
			String access_identifier = (String) m_request_map.get(sv_response.request_id);
			Integer user_requested_response_id = m_dologin_map.get(sv_response.request_id);
			
			if (sv_response.res_code == 20705){
				L.d("SERVER - Device hash actively rejected: releasing device hash on device");
				releaseDeviceRegistration();
			}

			if ((sv_response.service_result_flags & ServiceResult.ServiceSuccess) == ServiceResult.ServiceSuccess && sv_response.res_code == 0){
				try {
					sv_response.service_result_flags |= 0x1;

					
					String has_access_key = String.format("%s_has_access_key",access_identifier);
					
					JSONObject response_data = sv_response.response_object.getJSONObject("result");
					mAppPreferences.put(access_identifier, null);

					String new_device_hash = null;
					
					try{
						new_device_hash = response_data.getString("new_device_hash");
						mAppPreferences.put(access_identifier, response_data.getString("mv_session_id"));
					} catch (JSONException e){
						mAppPreferences.put(access_identifier, null);
					}
					
						
					Integer application_borrow_time = response_data.getInt("application_borrow_time");
					boolean has_access = response_data.getBoolean("has_access");

					L.d("SERVER - New device_hash:        %s", new_device_hash != null ? "received" : "none");
					L.d("SERVER - mv_session_id:          %s", mAppPreferences.getString(access_identifier, null) != null ? "received" : "none");
					L.d("SERVER - Aplication borrow time: %d", application_borrow_time);
					L.d("SERVER - Has access:             %s", has_access ? "true" : "false");

					mAppPreferences.put(has_access_key, has_access);

					if (!has_access){
						//Create a MVIDResponse object for the DeviceSecurityListeners.
						DeviceSecurityListener.MVIDResponse response = new DeviceSecurityListener.MVIDResponse(sv_response);
						response.access_identifier = access_identifier;
						response.request_id = user_requested_response_id;
						response.service_result_flags |= ServiceResult.AccessDenied;
						//Notify the listeners with the response object.
						notifyMVIDResponseReady(response);
					}
					else if (new_device_hash != null) {
						//Query device hash acknowledgement service if a new device hash is given
						//by the server.
						SimpleHttpRequest.SimpleHttpRequestListener request_listener = acknowledge_device_hash_request_listener;

						//Create a new request object to act as a mediator for the request.
						SimpleHttpRequest request = new SimpleHttpRequest(request_listener);
						int request_id = request.m_next_request_id;
						m_request_map.put(request_id, new ApplicationLoginData(new_device_hash, access_identifier, sv_response, application_borrow_time));

						StringWriter stringWriter = new StringWriter();

						try {
							JsonWriter writer = new JsonWriter(stringWriter);
							writer.beginObject();

							writer.name("type").value("jsonwsp/request");
							writer.name("version").value("1.0");
							writer.name("methodname").value("acknowledgeDeviceHash");
							writer.name("mirror").value(request_id);
							writer.name("args");

							writer.beginObject();
							writer.name("device_hash").value(new_device_hash);
							writer.endObject();

							writer.endObject();
							writer.close();
							String request_content = stringWriter.toString();

							request.execute(device_service_url, request_content);
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					else {
						DeviceSecurityListener.MVIDResponse response = new DeviceSecurityListener.MVIDResponse(sv_response);
						response.access_identifier = access_identifier;
						response.request_id = user_requested_response_id;
						response.has_access = has_access;
						notifyMVIDResponseReady(response);
					}
				} catch (JSONException e) {}
			} else if ((sv_response.service_result_flags & ServiceResult.NetworkError) == ServiceResult.NetworkError){
				DeviceSecurityListener.MVIDResponse response = new DeviceSecurityListener.MVIDResponse(sv_response);
				response.access_identifier = access_identifier;
				response.request_id = user_requested_response_id;

				String last_check_key = String.format("%s_last-check",access_identifier);
				String borrow_time_key = String.format("%s_borrow-time",access_identifier);
				String has_access_key = String.format("%s_has_access_key",access_identifier);
				
				long latest_check = mAppPreferences.getLong(last_check_key, 0L);
				int app_borrow_time = mAppPreferences.getInt(borrow_time_key, 0);
				boolean has_access = mAppPreferences.getBoolean(has_access_key, false);

				if (!has_access) {
					response.service_result_flags |= ServiceResult.AccessDenied;
				}
				
				long time_now = (System.currentTimeMillis()/1000L);

				L.d("CLIENT - Latest check         : %d", latest_check);
				L.d("CLIENT - now                  : %d", time_now);
				L.d("CLIENT - App borrow time      : %d", app_borrow_time);
				L.d("CLIENT - Has access           : %s", has_access ? "true" : "false");
				L.d("CLIENT - Borrow time remaining: %d", (long)app_borrow_time-time_now+latest_check);
				
				if (time_now-latest_check > app_borrow_time) {
					response.service_result_flags |= ServiceResult.ApplicationBorrowTimeExpired;
					response.service_result_flags |= ServiceResult.AccessDenied;
				}
				
				L.d("service_result_flags: %d",response.service_result_flags);
				
				response.has_access = ((response.service_result_flags
						&ServiceResult.AccessDenied) == ServiceResult.AccessDenied) ? false : true;
				
				notifyMVIDResponseReady(response);
			}else{
				DeviceSecurityListener.MVIDResponse response = new DeviceSecurityListener.MVIDResponse(sv_response);
				response.access_identifier = access_identifier;
				response.request_id = user_requested_response_id;
				notifyMVIDResponseReady(response);
			}
		}
	};
	
	/****************************
	 * Data kept between the application
	 * login and the device hash
	 * acknowledgement.
	 ****************************/
	private class ApplicationLoginData {
		String new_device_hash = null;
		String access_identifier = null;
		Integer application_borrow_time = null;
		SimpleHttpRequest.SimpleHttpResponse alogin_response;
		ApplicationLoginData(String a_new_device_hash, String a_access_identifier,
				SimpleHttpRequest.SimpleHttpResponse a_alogin_response, Integer a_app_borrow_time){
			new_device_hash = a_new_device_hash;
			application_borrow_time = a_app_borrow_time;
			access_identifier = a_access_identifier;
			alogin_response = a_alogin_response;
		}
	}
	
	private HashMap<Integer, Object> m_request_map = new HashMap<Integer, Object>();
	private HashMap<Integer,Integer> m_dologin_map = new HashMap<Integer, Integer>();
	private HashMap<Integer,String> m_login_ai_map = new HashMap<Integer, String>();
	
	/********************************************************************************************
	 * applicationLogin
	 * 
	 * Attempts to login to a specific application by calling the DeviceSecurity service class
	 * in the MV ID backend service.
	 * This request is sent asynchronously.
	 *
	 * @param access_identifier 
	 * The ID used to identify the application in MV ID backend services.
	 * 
	 * @return 
	 * Returns false if no device hash is stored, otherwise true.
	 *******************************************************************************************/
	private boolean applicationLogin(String access_identifier, int request_id){
		readDeviceHash();
		if (m_device_hash == null) return false;
		
		L.d("Using stored device_hash");
		SimpleHttpRequest.SimpleHttpRequestListener request_listener =
				                application_login_request_listener;
		
		//Create a new request object to act as mediator for the request.
		SimpleHttpRequest request = new SimpleHttpRequest(request_listener);
		Integer http_request_id = request.getNextRequestID();
		
		m_dologin_map.put(http_request_id, request_id); //User requested response mapping to actual ID from server
		
		//Store a reference to the access identifier
		//in order to have access to it when the response
		//from the service returns.
		m_request_map.put(http_request_id,access_identifier);
		
		StringWriter stringWriter = new StringWriter();
		
		try {
			//***Prepare data format***
			JsonWriter  writer = new JsonWriter(stringWriter);
			writer.beginObject();
			writer.name("type").value("jsonwsp/request");
			writer.name("version").value("1.0");
			writer.name("methodname").value("applicationLogin");
			writer.name("mirror").value(http_request_id);
			writer.name("args");
				writer.beginObject();
					writer.name("device_hash").value(m_device_hash);
					writer.name("access_identifier").value(access_identifier);
				writer.endObject();
			writer.endObject();
			writer.close();
			
			String request_content = stringWriter.toString();
			
			request.execute(device_service_url, request_content);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return true;//request sent
	}
	
	/****************************
	 * The Web Listener.
	 ****************************/
	private final LoginWebViewFragment.OnMVIDWebLoginListener mvid_weblogin_listener =
			new LoginWebViewFragment.OnMVIDWebLoginListener() {	
				@Override
				public void onMVIDWebLoginDone(int status_code, boolean error, int request_id) {
					
					String access_identifier = m_login_ai_map.get(request_id);
					
					L.d("Login done: %d (SSL Error: %s)",status_code,error ? "yes":"no");
					String mv_session_id = m_login_fragment.getWebViewClient().getMVIDSessionID();
					
					if (m_ui_delegate != null){
						m_ui_delegate.finish();
					}
					removeFragment();
					
					if (status_code == 0){
						registerDevice(mv_session_id,request_id);
						applicationLogin(access_identifier,request_id);
					}else{
						DeviceSecurityListener.MVIDResponse response = new DeviceSecurityListener.MVIDResponse(
								status_code,"Network Error",ServiceResult.NetworkError);
						response.access_identifier = access_identifier;
						response.request_id = request_id;
						
						response.has_access = ((response.service_result_flags
								&ServiceResult.AccessDenied) == ServiceResult.AccessDenied) ? false : true;
						
						notifyMVIDResponseReady(response);
					}
				}
	};
	
	public void setHorizontalDisplacement(int displacement){
		m_login_fragment.setHorizontalDisplacement(displacement);
	}
	
	public void excludeLoginGroup(String login_group){
		m_login_fragment.excludeLoginGroup(login_group);
	}
	
	public void includeAllLoginGroups(){
		m_login_fragment.includeAllLoginGroups();
	}
	
	public void setApplicationCountryCode(String applicationCountryCode){
		m_login_fragment.setApplicationCountryCode(applicationCountryCode);
	}
	
	void setActivityDelegate(Activity ui_delegate){
		m_ui_delegate = ui_delegate;
	}
	
	public int doLogin(String access_identifier){
		int request_id = g_dologin_request_id.incrementAndGet();
		
		if(m_parent_activity == null) return 0;//Launch failed.
		
		boolean login_done = applicationLogin(access_identifier,request_id);
		
		if (!login_done) {
			try{
				Intent intent = new Intent(m_parent_activity,MVIDDeviceConnector.class);
				
				Bundle parameters = new Bundle();
				parameters.putString("device_security_id", toString());
				parameters.putString("access_identifier", access_identifier);
				intent.putExtras(parameters);
				request_id = 1 + g_dologin_request_id.incrementAndGet();
				m_parent_activity.startActivity(intent);
			}catch (Exception e) {
				Toast.makeText(m_parent_activity.getApplicationContext(),
						Res.getResourseIdByName("com.mvnordic.mviddeviceconnector", "string", "login_activity_manifest"),
						Toast.LENGTH_SHORT).show();
			}
				
		}
		return request_id;
	}
	
	public int doLogin(String access_identifier, int containerID){
		if(m_parent_activity == null) return 0;//Launch failed.
		Activity owner_activity = m_parent_activity;
		
		if (m_ui_delegate != null){
			owner_activity = m_ui_delegate;
		}
		
		int request_id = g_dologin_request_id.incrementAndGet();
		boolean login_attempt_done = applicationLogin(access_identifier,request_id);
		//Add a new LoginWebViewFragment to the Activity at the given
		//UI element.
		//Unless the app has already been logged in.
		
		if (!login_attempt_done) {
			if(owner_activity.findViewById(containerID) != null){
				removeFragment();
				FragmentManager fragmentManager = owner_activity.getFragmentManager();
				FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
				fragmentTransaction.add(containerID, m_login_fragment, "mvid_login_fragment");
				fragmentTransaction.commit();
			}
			//That way the DeviceSecurity knows which application login id
			//is associated with a given login id.
			m_login_ai_map.put(request_id, access_identifier);
			m_login_fragment.restartLoginProcess(request_id);
		}
		return request_id;
	}
	
	public int checkLogin(String access_identifier){
		Activity owner_activity = m_ui_delegate != null ? m_ui_delegate : m_parent_activity;
		
		int request_id = g_dologin_request_id.incrementAndGet();
		boolean login_attempt_done = applicationLogin(access_identifier,request_id);
		
		//No request is sent without a stored device hash.
		if (!login_attempt_done) {
			return 0;
		}
		return request_id;
	}

	public void releaseDeviceRegistration(){
		mAppPreferences.put("device_hash", null);
		mAppPreferences.put("device_borrow_time", null);
		readDeviceHash();
	}
	
	public String getMVSessionID(String access_identifier){
		return mAppPreferences.getString(access_identifier, null);
	}
	
	public boolean hasDeviceHash(){
		readDeviceHash();
		return m_device_hash != null;
	}
	
	private boolean keepAlive(String access_identifier, int request_id){
		readDeviceHash();
		if (getMVSessionID(access_identifier) == null || m_device_hash == null) { return false; }
		
		L.d("Using stored session ID");
		SimpleHttpRequest.SimpleHttpRequestListener request_listener =
				                keep_alive_request_listener;
		
		//Create a new request object to act as mediator for the request.
		SimpleHttpRequest request = new SimpleHttpRequest(request_listener);
		Integer http_request_id = request.getNextRequestID();
		
		m_dologin_map.put(http_request_id, request_id); //User requested response mapping to actual ID from server
		
		//Store a reference to the access identifier
		//in order to have access to it when the response
		//from the service returns.
		m_request_map.put(http_request_id,access_identifier);
		
		StringWriter stringWriter = new StringWriter();
		
		try {
			//***Prepare data format***
			JsonWriter  writer = new JsonWriter(stringWriter);
			writer.beginObject();
			writer.name("type").value("jsonwsp/request");
			writer.name("version").value("1.0");
			writer.name("methodname").value("keepAlive");
			writer.name("mirror").value(http_request_id);
			writer.name("args");
				writer.beginObject();
					writer.name("session_id").value(getMVSessionID(access_identifier));
				writer.endObject();
			writer.endObject();
			writer.close();
			
			String request_content = stringWriter.toString();
			
			request.execute(user_service_url, request_content);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return true;//request sent
	}
	
	private final SimpleHttpRequest.SimpleHttpRequestListener keep_alive_request_listener =
			new SimpleHttpRequest.SimpleHttpRequestListener() {
				@Override
				public void onResponseReady(SimpleHttpRequest.SimpleHttpResponse sv_response) {
					DeviceSecurityListener.MVIDResponse response = new DeviceSecurityListener.MVIDResponse(sv_response);
					response.access_identifier = (String) m_request_map.get(sv_response.request_id);
					response.request_id = m_dologin_map.get(sv_response.request_id);
					response.res_code = sv_response.res_code;
					response.res_msg = sv_response.res_msg;
					response.service_result_flags = sv_response.service_result_flags;
					response.has_access = (sv_response.service_result_flags
							& ServiceResult.ServiceSuccess) == ServiceResult.ServiceSuccess &&
							sv_response.res_code == 0 ? true : false;
					notifyMVIDResponseReady(response);
				}
	};
	
	public int keepAlive(String access_identifier){
		int request_id = g_dologin_request_id.incrementAndGet();
		boolean keep_alive_done = keepAlive(access_identifier,request_id);
		if (!keep_alive_done) return 0;
		return request_id;
	}
	
	private void removeFragment(){
	}
}
