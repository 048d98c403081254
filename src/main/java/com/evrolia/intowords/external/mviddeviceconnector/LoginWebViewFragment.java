package com.evrolia.intowords.external.mviddeviceconnector;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewFragment;

import java.util.ArrayList;

/**
 * Hosts the login page. restartLoginProcess calls made before onActivityCreated has created the
 * client are stored and replayed from there.
 */
public class LoginWebViewFragment extends WebViewFragment {

	private LoginWebViewClient m_webclient;
	private int m_horizontal_displacement = 0;
	private String m_application_country_code = null;
    private boolean m_login_deferred = false; // set to true when restartLoginProcess() is called before the WebViewClient is created
    private int m_login_process_id = 0; // as an optional deferred call parameter
	private ArrayList<String> m_exclude_login_groups;
	private OnMVIDWebLoginListener m_weblogin_listener = null;

	public interface OnMVIDWebLoginListener {
    	
        /**
         * Inform any interested listener (observer) that the MVID login activity in this web view has completed
         * @param result is 0 if login succeeded, else it is an error code
         * @param login_process_id is an identifier passed to LoginWebViewFragement when the login was started 
         */
    	void onMVIDWebLoginDone( int result, boolean SSL_Failure, int login_process_id );
    }

	/**
	 * Mandatory constructor for instantiating the fragment. 
	 */
	public LoginWebViewFragment() {
		m_exclude_login_groups = new ArrayList<String>();
	}

	/**
	 * @param listener is notified when the login process completes
	 */
	@SuppressLint("ValidFragment")
	public LoginWebViewFragment( OnMVIDWebLoginListener listener ) {
		m_weblogin_listener = listener;
		// Both constructors create the exclusion list; restartLoginProcess and excludeLoginGroup
		// rely on it.
		m_exclude_login_groups = new ArrayList<String>(); 
	}

	@Override
	public void onDestroyView() {
		// 0x100 is reported when the view goes away before a session id was seen; being nonzero,
		// the listener treats it as a failure.
		if( m_webclient.getMVIDSessionID() == null && m_weblogin_listener != null ) {
			// Session not completed before WebView was destroyed
    		m_weblogin_listener.onMVIDWebLoginDone( 0x100, false, m_login_process_id );
		}
		super.onDestroyView();
		// With the client gone, later restartLoginProcess calls are deferred again until the next
		// onActivityCreated.
		m_webclient = null;
	}
	
	@Override
	@SuppressLint("SetJavaScriptEnabled")
	public void onActivityCreated( Bundle savedInstanceState ) {

		super.onActivityCreated(savedInstanceState);
		WebView webview = this.getWebView();
		// Created here because getWebView only returns a view once the fragment's view exists.
		m_webclient = new LoginWebViewClient();
		m_webclient.setOnMVIDWebLoginListener( m_weblogin_listener );
		webview.setWebViewClient( m_webclient );
		webview.getSettings().setJavaScriptEnabled( true );

		// setSavePassword is deprecated from API 18, so password saving is switched off explicitly
		// only on older levels.
		if( Build.VERSION.SDK_INT < 18) {
			@SuppressWarnings("deprecation")
			WebSettings web_settings = webview.getSettings();
            web_settings.setSavePassword( false );
		}

		// Replays a login requested before the client existed, using the id stored at that time.
		if(m_login_deferred)
	        restartLoginProcess(m_login_process_id);
    
	}
	
	public LoginWebViewClient getWebViewClient() {
		return m_webclient;
	}
	
	/**
	 * Start a new login for the user and session ID.
	 * @param session_id is an arbitrary identifier that the caller can use to identify the
	 * purpose of this login process.
	 */
    public void restartLoginProcess( int session_id ) {
        if( m_webclient == null ) {
            // Defer login if WebView is not ready yet
            m_login_deferred = true;
            m_login_process_id = session_id;
            return;
        }
        m_login_process_id = session_id;
        m_login_deferred = false;
		// Clears cookies before loading, so a session cookie seen afterwards belongs to this
		// login.
		m_webclient.resetSession( m_login_process_id );
		WebView webview = this.getWebView();

	    webview.setBackgroundColor( Color.TRANSPARENT );

        @SuppressWarnings("deprecation")
		CookieManager cookie_manager = CookieManager.getInstance();
        // The outcome is read from cookies, so the web view must accept them.
        cookie_manager.setAcceptCookie( true );
	
		ArrayList<String> Parameters = new ArrayList<String>();

		if( m_horizontal_displacement != 0 ) {
			Parameters.add( String.format( "center_displacement=%d", m_horizontal_displacement ) );
		}

		if( m_application_country_code != null ) {
			Parameters.add( String.format( "application=%s", m_application_country_code ) );
		}

		if( m_exclude_login_groups.size() > 0 ) {

			// Groups are joined with commas; for example "a" and "b" give exclude_logingroups=a,b.
			String parameter_value = "";
			boolean first = true;
			for( String exclusion_group : m_exclude_login_groups ) {
				if( !first ) parameter_value += ",";
				parameter_value += exclusion_group;
				first = false;
			}
			Parameters.add( String.format( "exclude_logingroups=%s", parameter_value ) );
		}

		// Parameters are joined with '&'. With none, the URL ends in a bare '?'.
		String url = "https://login.example/mvid-login/device-login-2.php?";

		boolean first = true;
		for( String parameter : Parameters ) {
			if( !first ) url += "&";
			url += parameter;
			first = false;
		}

		L.d( "Starting Login: %s", url );
		webview.loadUrl( url );	            		

	} 
    
    public void setHorizontalDisplacement( int horizontal_pixels ) {
    	m_horizontal_displacement = horizontal_pixels;
    }

	public void excludeLoginGroup( String group ) {
		m_exclude_login_groups.add( group );
	}

	public void includeAllLoginGroups()  {
		m_exclude_login_groups.clear();
	}

	public void setApplicationCountryCode( String application_country_code ) {
		m_application_country_code = application_country_code; 
	}

}
