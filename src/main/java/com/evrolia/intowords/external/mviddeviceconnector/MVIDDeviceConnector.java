/*
 * Activity that runs a login for a DeviceSecurity object. onCreate reads device_security_id and
 * access_identifier from the intent extras and takes the matching DeviceSecurity from a static
 * registry, so that object must be registered under the id before launch. onStart makes this
 * activity the parent's delegate and calls doLogin with the fragment container id; onDestroy
 * clears the delegate.
 */
package com.evrolia.intowords.external.mviddeviceconnector;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;

import java.util.HashMap;

public class MVIDDeviceConnector extends Activity {

	private DeviceSecurity m_parent = null;
	private String m_access_identifier = null;
	/**
	 * Shared by all instances; putting an existing key replaces the earlier entry.
	 */
	private static HashMap<String, DeviceSecurity> devicesecurity_map = new HashMap<String, DeviceSecurity>();
	
	public static void registerParentDeviceSecurity( String hash, DeviceSecurity parent ) {
		devicesecurity_map.put( hash, parent );
	}
	
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		Bundle extras = getIntent().getExtras();
		String identifier = extras.getString( "device_security_id" );
		m_access_identifier = extras.getString( "access_identifier" );
		m_parent = devicesecurity_map.get( identifier );

		setContentView( Res.getResourseIdByName( "com.mvnordic.mviddeviceconnector", "layout", "loginactivity" ) ); 
	}
	
	public void onDestroy() {
		m_parent.setActivityDelegate( null );
		super.onDestroy();
	}

	@Override
	public void onStart() {
		super.onStart();
        m_parent.setActivityDelegate( this );
        m_parent.doLogin( m_access_identifier, Res.getResourseIdByName( "com.mvnordic.mviddeviceconnector", "id", "login_fragment_contatiner" ) );
	}


	@Override
	public boolean onCreateOptionsMenu( Menu menu ) {
		return true;
	}
	
}
