/*
 * Sends one JSON POST over HTTPS on a background thread and hands the listener a
 * SimpleHttpResponse. doInBackground takes the URL as parameter 0 and the body as parameter 1, and
 * records the HTTP status and body text, or status 0x80 on any exception. onPostExecute then runs
 * on the UI thread and parses a 200 body as JSON. It sets service_result_flags bits for the
 * listener to test: 0x20 for a fault object, 0x40 for a method result, 2 and 4 for res_code 10001
 * and 20701, and 0x80 for any failure.
 */
package com.evrolia.intowords.external.mviddeviceconnector;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

class SimpleHttpRequest extends AsyncTask<String, Integer, SimpleHttpRequest.SimpleHttpResponse> {

	class SimpleHttpResponse {

		public int reason_code = -1;
		public String reason_string = null;
		
		public int res_code = -1;
		public String res_msg = null;
		
		public String response_text = null; 
		
		/**
		 * Only onPostExecute fills these bits, and they combine, so a res_code 10001 reply carries
		 * 0x40 | 2 = 0x42.
		 */
		public int service_result_flags = 0;
		public int request_id = -1;
		
		JSONObject response_object = null;
	}
	
	interface SimpleHttpRequestListener {
		void onResponseReady( SimpleHttpResponse response );
	}
	
	private int m_prev_request_id = 0;
	int m_next_request_id = 0; 
	private static AtomicInteger g_request_id = new AtomicInteger( 0 ); 

	private SimpleHttpRequestListener m_request_listener = null;
			
	private final String USER_AGENT = "Mozilla/5.0";

	SimpleHttpRequest( SimpleHttpRequestListener request_listener ) {
		m_request_listener = request_listener;
		// Each new task takes the next value of the process-wide counter, so ids start at 1 and no
		// two instances share one; doInBackground copies the id into the response so the listener
		// can match replies.
		m_next_request_id = g_request_id.incrementAndGet();
		m_prev_request_id = 0;
	}
	
	public int getPreviousRequestID() {
		return( m_prev_request_id );
	}
	
	int getNextRequestID() {
		return( m_next_request_id );
	}
	
	@Override
	protected SimpleHttpResponse doInBackground( String ... parameters ) {
		
		SimpleHttpResponse response = new SimpleHttpResponse();
		response.request_id = m_next_request_id;
		String url = parameters[ 0 ];
		
		try { 
			
			URL obj = new URL(url);
			// The cast fails for a non-HTTPS URL, and that exception ends in the catch below with
			// status 0x80.
			HttpsURLConnection con = (HttpsURLConnection) obj.openConnection();
			
			con.setRequestMethod("POST"); 
			//add request header
			con.setRequestProperty( "User-Agent", USER_AGENT );
			con.setRequestProperty( "Accept-Language", "en-US,en;q=0.5" );
			con.setRequestProperty( "Content-Type", "application/json; charset=UTF-8" );
			String urlParameters = parameters[ 1 ];
		
			// Send post request
			con.setDoOutput(true);
			DataOutputStream wr = new DataOutputStream( con.getOutputStream() );

			wr.write( urlParameters.getBytes( "UTF-8" ) );
			wr.flush();
			wr.close();

			con.getResponseCode();
			
			// HttpURLConnection throws here for statuses of 400 and up, so those replies also end
			// as 0x80 rather than reaching the 200 check.
			BufferedReader in = new BufferedReader( new InputStreamReader( con.getInputStream() ) );
			String inputLine;
			StringBuilder entire_response = new StringBuilder();

			// readLine drops line breaks, so the stored text is all the lines joined with nothing
			// between them.
			while( (inputLine = in.readLine()) != null ) {
				entire_response.append( inputLine );
			}
			
			in.close();
			
			response.reason_code = con.getResponseCode();
			response.reason_string = con.getResponseMessage();
			response.response_text = entire_response.toString();
		}
		
	    catch( Exception e ) {
	    	e.printStackTrace(); 
			response.reason_string = e.toString(); 
			response.reason_code = 0x80;
	    }		
	
		return response;
	}
	
	@Override
	protected void onPostExecute( SimpleHttpResponse response ) {

		if( m_request_listener != null ) {
			if( response.reason_code == 200 ) {

				try {
					response.response_object = new JSONObject( response.response_text );
				} catch (JSONException e) {
					e.printStackTrace();
					// Could not parse the response.
					response.service_result_flags |= 0x80;
					m_request_listener.onResponseReady( response );
					return; 
				}	

				try {

					// getJSONObject throws when the key is absent, so a reply without "fault"
					// moves to the catch, where "result" is read instead.
					JSONObject fault_object = response.response_object.getJSONObject( "fault" );

					response.service_result_flags |= 0x20;
					if( fault_object != null ) {
						L.d( fault_object.toString() );
					}
					
					m_request_listener.onResponseReady( response );
					return; 

				} catch( JSONException e ) {

					try {
						JSONObject result_object = response.response_object.getJSONObject( "result" );


						JSONObject method_result_object = result_object.getJSONObject( "method_result" );				
						int res_code = method_result_object.getInt( "res_code" );
						L.d( "res_code: %d", res_code );
						response.res_code = res_code; 
						response.service_result_flags |= 0x40;

						String res_msg = method_result_object.getString( "res_msg" );
						L.d( "res_msg: %s", res_msg );
						response.res_msg = res_msg;

						// Replies with any other res_code fall through and are reported with only
						// 0x40 set.
						if( res_code == 10001 ) {

							response.service_result_flags |= 2;
							m_request_listener.onResponseReady( response );
							return;

						} else if( res_code == 20701 ) {
							// Session is not renewed
							response.service_result_flags |= 4;
							m_request_listener.onResponseReady( response );
							return; 						
						}

					} catch (JSONException e1) {
						e1.printStackTrace();
						response.service_result_flags |= 0x80;
						m_request_listener.onResponseReady( response );
						return; 
					}
					
					m_request_listener.onResponseReady( response );
					return;

				}

			} else if( response.reason_code == 0x80 ) { // request failed with an exception in doInBackground
				
				// Statuses other than 200 and 0x80, such as 204, reach neither branch, and the
				// listener is not called.
				response.service_result_flags |= 0x80;
				m_request_listener.onResponseReady( response );
				return; 
				
			}
		}

	}
	
}
