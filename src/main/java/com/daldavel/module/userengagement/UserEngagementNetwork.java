/*
 * Sends one POST request with a form body to the URL chosen by a request type and server type, and
 * returns the response body as a string. Any failure, from a malformed URL to a timeout or an HTTP
 * error status, is printed and yields null. Any connection that was opened is disconnected
 * afterwards.
 */
package com.daldavel.module.userengagement;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class UserEngagementNetwork
{
	private static UserEngagementNetwork instance = new UserEngagementNetwork();
	
	public enum UserEngagementServerType
	{
		Live,
		Staging,
		Sandbox
	}
	
	private UserEngagementNetwork()
	{
	}
	
	public static UserEngagementNetwork getInstance()
	{
		return instance;
	}
	
	public Object processNetwork(String postData, UserEngagementNetworkType networkType, UserEngagementServerType serverType)
	{
		URL url = null;
		String responseStr = null;
		try
		{
			// The server type is stored on the shared enum constant, so it must be set before
			// getServerURL is called, and it stays set for later callers.
			networkType.setServerType(serverType);
			url = new URL(com.daldavel.module.C2SModuleNetwork.resolveUrl(networkType.getServerURL()));
		}
		catch (MalformedURLException e1)
		{
			e1.printStackTrace();
		}
					
		HttpURLConnection urlConnection = null;
		try
		{
			urlConnection = (HttpURLConnection) url.openConnection();
			
			urlConnection.setRequestMethod("POST");
			urlConnection.setDoInput(true);
			urlConnection.setDoOutput(true);
			urlConnection.setConnectTimeout(15 * 1000);
			urlConnection.setReadTimeout(15 * 1000);
			OutputStream outputstream = urlConnection.getOutputStream();
			outputstream.write(postData.getBytes());		
			/// flush and close
			outputstream.close();	
			
			// Reading the status forces the request to be sent and the response headers to be read
			// before the body is requested.
			urlConnection.getResponseCode();
			urlConnection.getResponseMessage();
			
			InputStream inputstream = urlConnection.getInputStream();	
			
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte buffer[] = new byte[8096];
			
			while (true)
			{
				int readLen = inputstream.read(buffer);
				if (readLen <= 0)
				{
					responseStr = baos.toString();
					break;
				}
				baos.write(buffer, 0, readLen);
			}
		}
		catch (RuntimeException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (urlConnection != null)
				urlConnection.disconnect();
		}
		
		return responseStr;
	}
}
