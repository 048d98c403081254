/*
 * Resolves an Android resource id by name through reflection. For example,
 * ("com.mvnordic.mviddeviceconnector", "layout", "loginactivity") reads the static int field
 * loginactivity of the nested class R$layout.
 */
package com.evrolia.intowords.external.mviddeviceconnector;

class Res {
    static int getResourseIdByName( String package_name, String class_name, String res_name ) {
    	int resource_id = 0; 
    	L.d( "getResourceID: %s, %s, %s", package_name, class_name, res_name );
    	try {
    		for( int index = 0; index < Class.forName( package_name + ".R" ).getClasses().length; ++index ) {
    			L.d( "device_hash: %s", Class.forName( package_name + ".R" ).getClasses() [ index ].getName() );
    			// Compares the part of the nested class name after '$' with class_name; the first
    			// match ends the search.
    			if( Class.forName( package_name + ".R" ).getClasses() [ index ].getName().split( "\\$" ) [ 1 ].equals( class_name ) ) {
    				if( Class.forName(  package_name + ".R" ).getClasses()[ index ] != null ) {
    		    		resource_id = Class.forName(  package_name + ".R" ).getClasses()[ index ].getField( 
    		    				res_name ).getInt( Class.forName( package_name + ".R" ).getClasses()[ index ] );
    				}
    				break;
    			}
    		}	
    	} catch (ClassNotFoundException | NoSuchFieldException | IllegalAccessException | SecurityException | IllegalArgumentException e) {
    		// Returns 0 when no nested class matches or any reflection step fails.
    		e.printStackTrace();
    	}
    	return( resource_id );
    }
}
