/*
 * Collects engagement events parsed from scheme strings in one process-wide queue and hands them
 * out, either one at a time to an event callback or all at once as a JSON string. A scheme is
 * wrapped in an event and queued, and sendCallback then drains the queue to the given callback or
 * the stored one. When neither callback exists the queue is left untouched, so events wait for
 * setCallback or getReceivedEvents. Coupon consumption runs its network call on a new thread and
 * reports back on the stored activity's UI thread.
 */
package com.daldavel.module.userengagement;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class UserEngagement {
	/**
	 * Shared by every caller; each getInstance call replaces it, and event building and coupon
	 * callbacks use whatever was stored last.
	 */
	private static Activity activity = null;
	
	private UserEngagementEventCB ueecb = null;
	
	/**
	 * Pending events in arrival order; an event leaves the queue once sendCallback has delivered
	 * it or when makeEvents runs.
	 */
	private ArrayList<UserEngagementEvent> uees = new ArrayList<UserEngagementEvent>();
	
	private static UserEngagement instance = new UserEngagement();
	
	private UserEngagement()
	{
	}
	
	public static UserEngagement getInstance(Activity val)
	{
		activity = val;
		return instance;
	}
	
	public static Activity getActivity()
	{
		return activity;
	}
	
	public boolean processEngagementScheme(String arg)
	{
		return processEngagementScheme(arg, null, null);
	}
	
	public void processEngagementScheme(String arg, UserEngagementEventCB cb)
	{
		processEngagementScheme(arg, cb, null);
	}
	
	/**
	 * Queues the event, then delivers the whole queue, earlier events included. Returns whether
	 * the scheme made a deliverable event; false after a caught exception.
	 */
	private boolean processEngagementScheme(String arg, UserEngagementEventCB cb, Object o)
	{
		try
		{
			UserEngagementEvent uee = new UserEngagementEvent(activity, arg);
			uees.add(uee);
			sendCallback(cb);
			return uee.getUEPR() == UserEngagementProcessResult.UserEngagementProcessResultOK;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return false;
	}
	
	public String getReceivedEvents()
	{
		return makeEvents();
	}
	
	public void setCallback(UserEngagementEventCB cb)
	{
		ueecb = cb;
		/// Send Events previously added.
		sendCallback();
	}
	
	/**
	 * Returns true at once; the result arrives later through cb, on the UI thread.
	 */
	public boolean consumeCoupon(final UserEngagementCoupon coupon, final UserEngagementCouponCB cb)
	{
		/// Calls network on another thread.
		Thread thread = new Thread()
		{
			@Override
			public void run()
			{
				Object retObj = coupon.consume();
				// Runs on the worker thread; sendCallbackForCoupon posts the result to the UI
				// thread itself.
				sendCallbackForCoupon(retObj, cb);
			}
		};
		thread.start();
		return true;
	}
	
	private void sendCallbackForCoupon(Object obj, final UserEngagementCouponCB ueccb)
	{
		try
		{
			// The response must be a JSON object with "code" and "msg"; if it doesn't parse or
			// lacks either key, the catch branch reports NetworkError with a fixed message
			// instead.
			JSONObject jsonObj = new JSONObject((String)obj);
			final String code = jsonObj.getString("code");
			final String msg = jsonObj.getString("msg");
			if (ueccb != null)
			{
				activity.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						ueccb.onConsumeCouponCompleted(UserEngagementCouponResult.valueOf(Integer.valueOf(code).intValue()), msg);
					}
				});
			}
		}
		catch (Exception e)
		{
			if (ueccb != null)
				activity.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						ueccb.onConsumeCouponCompleted(UserEngagementCouponResult.valueOf(UserEngagementCouponResult.UserEngagementCouponResultNetworkError.toInteger()), "Coupon result error.");
					}
				});
			e.printStackTrace();			
		}
	}
	
	private void sendCallback()
	{
		sendCallback(null);
	}
	
	private void sendCallback(UserEngagementEventCB cb)
	{
		UserEngagementEventCB callback = cb;
		if (callback == null)
		{
			if (ueecb == null)
				return;
			callback = ueecb;
		}
			
		// Takes events from the front so delivery keeps arrival order, and removes each one only
		// after its callback returns. Events that are not OK go to onFailedWithScheme with their
		// own result, not to onReceiveEvent.
		while (uees.isEmpty() == false)
		{
			UserEngagementEvent uee = uees.get(0);			
			String event = makeEvent(uee);
			if (event != null)
				callback.onReceiveEvent(event);
			else
				callback.onFailedWithScheme(uee.getUEPR());
			uees.remove(0);
		}
	}
	
	private String makeEvent(UserEngagementEvent uee)
	{
		JSONArray jsonArray = new JSONArray();
		try
		{
			// A single event is wrapped as {"events":[{"index":0,"event":...}]}, the same shape
			// makeEvents uses for a batch.
			if (uee.getUEPR() == UserEngagementProcessResult.UserEngagementProcessResultOK)
			{
				JSONObject jsonObj = new JSONObject();
				jsonObj.put("index", 0);
				jsonObj.put("event", uee.getJSON());
				jsonArray.put(0, jsonObj);
			}
			else
				return null;
		}
		catch(JSONException e)
		{
			e.printStackTrace();
			ueecb.onFailedWithScheme(UserEngagementProcessResult.UserEngagementProcessResultInvalidJsonFormat);
			return null;
		}
		
		JSONObject jsonEvents = new JSONObject();
		try
		{
			jsonEvents.put("events", jsonArray);
			return jsonEvents.toString();
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			ueecb.onFailedWithScheme(UserEngagementProcessResult.UserEngagementProcessResultInvalidJsonFormat);
		}
		return null;
	}
	
	private String makeEvents()
	{
		JSONArray jsonArray = new JSONArray();		
		// Counts only OK events, so indexes stay consecutive: a queue of OK, failed, OK gives
		// indexes 0 and 1, and the failed event is dropped.
		int indexEvent = 0;
		Iterator<UserEngagementEvent> itr = uees.iterator();
		while (itr.hasNext())
		{
			try
			{
				UserEngagementEvent uee = itr.next();			
				if (uee.getUEPR() == UserEngagementProcessResult.UserEngagementProcessResultOK)
				{
					JSONObject jsonObj = new JSONObject();
					jsonObj.put("index", indexEvent);
					jsonObj.put("event", uee.getJSON());
					jsonArray.put(indexEvent, jsonObj);
					indexEvent++;
				}
			}
			catch(JSONException e)
			{
				e.printStackTrace();
			}
		}
		
		JSONObject jsonEvents = new JSONObject();
		try
		{
			// The queue is emptied before the result is built, so events that were not OK are
			// discarded along with the reported ones.
			uees.clear();
			jsonEvents.put("events", jsonArray);
			return jsonEvents.toString();
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		return null;
	}

}
