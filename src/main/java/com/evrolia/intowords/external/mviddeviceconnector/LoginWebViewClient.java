/*
 * Watches a login page in a WebView and reports the outcome to a listener. resetSession clears all
 * cookies and stores the caller's process id. After each page load, onPageFinished injects a
 * viewport and transparent-background script, then looks for an mv_session_id cookie on the login
 * site; the first time it finds one it records the value, stops loading and reports result 0. Load
 * and SSL errors go through the same callback with a nonzero code, tagged with the id from the
 * latest resetSession.
 */
package com.evrolia.intowords.external.mviddeviceconnector;

import android.net.http.SslError;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

class LoginWebViewClient extends WebViewClient {
	
	/**
	 * Holds the value of the mv_session_id cookie once it is found; null means no login has
	 * completed since the last reset.
	 */
	private String m_mvid_session_id = null;
	private LoginWebViewFragment.OnMVIDWebLoginListener m_weblogin_listener = null; 
	/**
	 * Set on the first success so that later page loads skip the cookie scan until resetSession
	 * clears it.
	 */
	private boolean m_login_completed = false;
	private int m_login_process_id = 0;
	
	void setOnMVIDWebLoginListener( LoginWebViewFragment.OnMVIDWebLoginListener listener ) {
		m_weblogin_listener = listener; 
	}

	/**
	 * Reset the session to logout any previous session
	 * @param session_id is an arbitrary integer that enables the listener to relate the callback from this login process
	 * to an instance of this session at its own end. 
	 */
	void resetSession( int session_id ) {
	    @SuppressWarnings("deprecation")
		CookieManager cookie_manager = CookieManager.getInstance();
	    // Removes every cookie in the WebView cookie store, not only the login site's, so that a
	    // stale mv_session_id cannot complete the new attempt at once.
	    cookie_manager.removeAllCookie();
	    m_login_completed = false;
	    m_mvid_session_id = null;
	    m_login_process_id = session_id;
	}

    @Override
    public void onPageFinished(WebView view, String url) {
    	
    	super.onPageFinished(view, url);
    	
    	Method evaluateJavaScriptMethod=null;
    	/*
    	 * Here, we use reflection to test if the method exists
    	 */
		try {
			// Looked up by reflection: where WebView has no evaluateJavascript, getMethod throws,
			// the method stays null and the page is left unstyled.
			evaluateJavaScriptMethod = WebView.class.getMethod( "evaluateJavascript", String.class, ValueCallback.class );
		} catch (NoSuchMethodException e1) {
			e1.printStackTrace();
		}
    	
    	if( evaluateJavaScriptMethod != null ) {
    		try {
				evaluateJavaScriptMethod.invoke( 
                    view,
                    
                    // set a non-scalable viewport and a transparent page background
                    "var meta = document.createElement('meta'); meta.setAttribute( 'name', 'viewport' ); meta.setAttribute( 'content', 'width = %dpx, initial-scale = 1.0, user-scalable = no' ); document.getElementsByTagName('head')[0].appendChild(meta);" + 
                    "document.getElementsByTagName('body')[0].style.background = 'transparent'",  
                    null 
                );
			} catch (IllegalArgumentException | InvocationTargetException | IllegalAccessException e) {
				e.printStackTrace();
			}
    		
    	}
    	
    	if( m_login_completed ) return;

		@SuppressWarnings("deprecation")
		CookieManager cookie_manager = CookieManager.getInstance();

    	String cookieString = cookie_manager.getCookie( "login.example/mvid-login" );

    	if( cookieString != null ) {

    		String[] cookie_collection = cookieString.split( "[;]" );

    		int i;

    		for( i=0; i<cookie_collection.length; ++i ) {

    			// For example, "a=1; mv_session_id=abc" gives the pieces "a=1" and "
    			// mv_session_id=abc"; trimming the second and splitting on '=' yields the name
    			// mv_session_id and the value abc. A cookie with an empty value splits to one
    			// element and is ignored.
    			String[] name_value_pair = cookie_collection[ i ].trim().split( "[=]" );

    			if( name_value_pair.length > 1 && name_value_pair[ 0 ].equals( "mv_session_id" ) ) {

    				m_login_completed = true;
    				view.stopLoading();
    				m_mvid_session_id = name_value_pair[ 1 ];
    				if( m_weblogin_listener != null )
    					m_weblogin_listener.onMVIDWebLoginDone( 0, false, m_login_process_id );
    			}
    		}

    	}

    }
    
    @Override
    public void onReceivedError( WebView view, int errorCode, String description, String failingUrl ) {
    	
        super.onReceivedError(view, errorCode, description, failingUrl);
        
        if( m_weblogin_listener != null ) {
        	boolean SSL_Problem = false;
        	
        	// True when every bit of ERROR_FAILED_SSL_HANDSHAKE is also set in errorCode; the
        	// listener then gets the SSL flag along with the raw code.
        	if( (errorCode & WebViewClient.ERROR_FAILED_SSL_HANDSHAKE) == WebViewClient.ERROR_FAILED_SSL_HANDSHAKE ) {
        		SSL_Problem = true;
        	}        	
    		m_weblogin_listener.onMVIDWebLoginDone( errorCode, SSL_Problem, m_login_process_id );
        }
    }
    
    @Override
    public void onReceivedSslError( WebView view, SslErrorHandler handler, SslError error ) {
    	
        super.onReceivedSslError( view, handler, error );
        
        if( m_weblogin_listener != null ) {       	
    		m_weblogin_listener.onMVIDWebLoginDone( WebViewClient.ERROR_FAILED_SSL_HANDSHAKE, true, m_login_process_id );
        }
    }

    /**
     * Stays null until a cookie named mv_session_id has been seen since the last resetSession.
     */
    String getMVIDSessionID() {
    	return m_mvid_session_id;
    }
    
}
