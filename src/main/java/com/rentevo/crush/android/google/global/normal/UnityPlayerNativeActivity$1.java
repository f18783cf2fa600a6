/*
 * Completion handler bound to a UnityPlayerNativeActivity. It walks the "events" array of a result
 * and, for each entry, reads the index and the scheme, host, path and query of the nested event.
 */
package com.rentevo.crush.android.google.global.normal;

import com.daldavel.module.C2SModuleArgument;
import com.daldavel.module.C2SModuleCompletionHandler;
import com.daldavel.module.C2SModuleError;

class UnityPlayerNativeActivity$1 implements C2SModuleCompletionHandler 
{
	final UnityPlayerNativeActivity activity;
	
	UnityPlayerNativeActivity$1(UnityPlayerNativeActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void onComplete(C2SModuleArgument result, C2SModuleError error) 
	{
		C2SModuleArgument eventEntry;
		
		// The error argument is not examined. A null result throws NullPointerException, and an
		// "events" value that is not an Object[] throws ClassCastException.
		final Object[] events = (Object[])result.getObject("events");
		if(events != null)
		{
			for(final Object entry: events)
			{
				// Entries that are not C2SModuleArgument become null and are skipped.
				eventEntry = (entry instanceof C2SModuleArgument) ? (C2SModuleArgument)entry : null;
				if(eventEntry != null)
				{					
					Integer index=eventEntry.getInteger("index");
					
					final Object nowEvent=eventEntry.getObject("event");					
					final C2SModuleArgument currentEvent = (nowEvent instanceof C2SModuleArgument) ? (C2SModuleArgument)nowEvent : null;
					if(currentEvent != null)
					{						
						String scheme=currentEvent.getString("scheme");
						String host=currentEvent.getString("host");
						String path=currentEvent.getString("path");

						Object query=currentEvent.getObject("query");
						if(query != null)
						{							
							// Unlike the instanceof checks above, this cast is unchecked, so a
							// query of another type throws ClassCastException.
							final C2SModuleArgument queryArg = (C2SModuleArgument)query;
							String test=queryArg.getString("(keyname)");
						}
					}
				}
			}			
		}
	}		
}
