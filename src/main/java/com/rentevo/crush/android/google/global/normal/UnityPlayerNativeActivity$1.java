package com.rentevo.crush.android.google.global.normal;

import com.daldavel.module.C2SModuleArgument;
import com.daldavel.module.C2SModuleCompletionHandler;
import com.daldavel.module.C2SModuleError;

/**
 * Holds the activity that created it, and reads deep-link style events from a module result.
 */
class UnityPlayerNativeActivity$1 implements C2SModuleCompletionHandler 
{
	final UnityPlayerNativeActivity activity;
	
	UnityPlayerNativeActivity$1(UnityPlayerNativeActivity v)
	{
		activity = v;
	}

	@Override
	public void onComplete(C2SModuleArgument result, C2SModuleError error) 
	{
		C2SModuleArgument iter;
		
		// A non-array value throws ClassCastException, and a null result throws
		// NullPointerException.
		final Object[] events = (Object[])result.getObject("events");
		if(events != null)
		{
			for(final Object ite: events)
			{
				// Entries that are not C2SModuleArgument are skipped.
				iter = (ite instanceof C2SModuleArgument) ? (C2SModuleArgument)ite : null;
				if(iter != null)
				{					
					final String key="index";
					// May be null, so it is kept boxed.
					Integer index=iter.getInteger(key);
					
					final Object nowEvent=iter.getObject("event");					
					final C2SModuleArgument cnv_nowEvent = (nowEvent instanceof C2SModuleArgument) ? (C2SModuleArgument)nowEvent : null;
					if(cnv_nowEvent != null)
					{						
						String scheme=cnv_nowEvent.getString("scheme");
						String host=cnv_nowEvent.getString("host");
						String path=cnv_nowEvent.getString("path");

						Object query=cnv_nowEvent.getObject("query");
						if(query != null)
						{							
							// Unchecked cast: a query of another type throws ClassCastException.
							final C2SModuleArgument cnv_query = (C2SModuleArgument)query;
							String test=cnv_query.getString("(keyname)");
						}
					}
				}
			}			
		}
	}		
}
