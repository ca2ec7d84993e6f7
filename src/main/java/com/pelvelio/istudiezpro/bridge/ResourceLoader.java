/*
 * Reads raw resources of the given package as byte arrays by name, and checks whether a raw
 * resource exists.
 */
package com.pelvelio.istudiezpro.bridge;

import android.content.res.Configuration;
import android.content.res.Resources;

import com.pelvelio.istudiezpro.utils.IOUtils;

import java.util.Locale;

public class ResourceLoader {
	Resources mBundle;
	String mPkgName;
	
	public ResourceLoader(Resources resources, String pkg) {
		mBundle = resources;
		mPkgName = pkg;
	}
	
	/**
	 * The name "default_localized_strings" loads raw/localizable_strings with the configuration
	 * locale forced to English, so the English variant is read instead of the device's localized
	 * one. The previous locale is put back afterwards. Any failure, including an unknown name
	 * whose identifier is 0, returns null.
	 */
	public byte[] loadResource(String resourceName) {
    	try {
    		boolean bLoadDefault = false;
    		int resId;
    		if (resourceName.equals("default_localized_strings")) { 
    			resId = mBundle.getIdentifier("raw/localizable_strings", "raw", mPkgName);
    			bLoadDefault = true;
    		} else {
    			resId = mBundle.getIdentifier("raw/" + resourceName, "raw", mPkgName);
    		}
    		Configuration config = null;
    		//forcing English 
    		Locale defaultLocale = null;
    		if (bLoadDefault) {
    			config = mBundle.getConfiguration();
        		defaultLocale = config.locale;
        		config.locale = new Locale("en");
        		mBundle.updateConfiguration(config, null);
    		}
    		
    		byte[] data = IOUtils.getBytesFromInputStream(mBundle.openRawResource(resId));

    		//aligning the locale to normal
    		if (defaultLocale != null) {
    			config.locale = defaultLocale;
        		mBundle.updateConfiguration(config, null);
    		}
    		
    		return data;
    	} catch (Exception e) {
    		return null;
    	}
	}

	public boolean resourceIsAvailable(String resourceName) {
		return mBundle.getIdentifier("raw/" + resourceName, "raw", mPkgName) != 0;
	}
}
