/*
 * Looks up resource ids and styleable attribute arrays by name. Each lookup resolves against
 * either the caller's context or the context held by JMFSDKProxy, as chosen by the shared
 * useExternalResources flag. Layout and generic lookups go through Resources.getIdentifier, while
 * styleable arrays are read by reflection from the package's R$styleable class.
 */
package com.rendanex.sdk.util;

import android.content.Context;
import android.util.Log;

import com.rendanex.sdk.JMFSDKProxy;

import java.lang.reflect.Field;

public class ResourceHelper {

	/**
	 * Static, so changing it switches the package for all later lookups in the process.
	 */
	public static Boolean useExternalResources = true;
	public static Boolean logCnt = false;
	public static Boolean styleablelogCnt = false;
	
	public static int getLayoutIdentifier(Context context, String resourceName){
		
		logCnt = true;
		
		if(useExternalResources){
			// getIdentifier returns 0 when no resource of that name and type exists.
			return context.getResources().getIdentifier(resourceName, "layout", context.getPackageName());
		}else{
			Context localContext = JMFSDKProxy.getInstance().getContext();
			return localContext.getResources().getIdentifier(resourceName, "layout", localContext.getPackageName());
		}
		
	}
	
	public static int getResourceIdentifier(Context context, String resourceType, String resourceName){
		
		if(!logCnt){
			logCnt = true;
		}
		
		if(useExternalResources){
			return context.getResources().getIdentifier(resourceName, resourceType, context.getPackageName());
		}else{
			Context localContext = JMFSDKProxy.getInstance().getContext();
			return localContext.getResources().getIdentifier(resourceName, resourceType, localContext.getPackageName());
		}
		
	}
	
	
	public static final int[] getResourceDeclareStyleableIntArray(Context context, String name) {
        try {
        	String RClassName = "";
        	if(useExternalResources){
        		RClassName = context.getPackageName() + ".R$styleable";
        	}else{
        		RClassName = JMFSDKProxy.getInstance().getContext().getPackageName() + ".R$styleable";
        	}
        	if(!styleablelogCnt){
        		Log.d("getResourceDeclareStyleableIntArray ",  RClassName);
        	}
        	// For package com.example.app this loads com.example.app.R$styleable; a missing class
        	// lands in the catch below.
        	Class styleable = Class.forName(RClassName);
            Field[] fields = styleable.getFields();
            for(Field f : fields) {
                if( f.getName().equals(name) ) {
                    // Styleable arrays are static fields, so no instance is passed.
                    return (int[])f.get(null);
                }
            }
        } catch (Throwable t){
        	  Log.d("getResourceDeclareStyleableIntArray exception ",  t.getMessage());
        }
        // Reached only after a failed lookup, so the class name keeps being logged on each call
        // until one fails.
        styleablelogCnt = true;
        // Null means the class or a field with exactly that name was not found, or reading it
        // threw.
        return null;
    }
	
	
}
