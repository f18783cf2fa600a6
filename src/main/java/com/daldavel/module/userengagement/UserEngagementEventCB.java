/*
 * Callback pair for scheme processing: onReceiveEvent delivers the events JSON as a string, and
 * onFailedWithScheme gives the failure result when a scheme could not be read.
 */
package com.daldavel.module.userengagement;

/**
 * Receives the events of processed schemes.
 */
public interface UserEngagementEventCB
{
	/**
	 * jsonData is {"events":[{"index":0,"event":{"scheme":..,"host":..,"path":..,"query":{..}}}]}.
	 */
	void onReceiveEvent(String jsonData);

	void onFailedWithScheme(UserEngagementProcessResult result);
}
