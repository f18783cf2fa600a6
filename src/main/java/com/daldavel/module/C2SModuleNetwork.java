/*
 * Sends login-center commands as JSON POSTs and turns the JSON replies into plain response
 * objects. Each RequestNetworkCmd pairs a path with its response class. getServerURL picks the
 * host from ModuleManager's server state, and resolveUrl may swap in a host from a system
 * property. processNetworkTask then sends the body and reads the reply, and readResponse fills the
 * response object's public fields by reflection. Every failure ends in a null result, never an
 * exception, and the call blocks until the reply arrives or a timeout fires.
 */
package com.daldavel.module;

import android.app.Activity;

import com.daldavel.module.manager.ModuleManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Login-center client. Each command is one blocking HTTP POST of a JSON body; the JSON reply is
 * read into the command's Response*Data type. Callers run it on worker threads.
 */
public class C2SModuleNetwork
{
	/**
	 * One path per command; the host is chosen from the server state when the request is sent.
	 */
	public enum RequestNetworkCmd
	{
		LoginCenter_preLogin("/login/prelogin", ResponsePreloginData.class),
		LoginCenter_GuestLogin("/login/guest", ResponseGuestloginData.class),
		LoginCenter_Login("/login/auth", ResponseLoginData.class),
		LoginCenter_Update("/login/update", ResponseUpdateData.class),
		LoginCenter_Logout("/login/logout", ResponseLogoutData.class),
		LoginCenter_GetUid("/login/getuid", ResponseGetuidData.class),
		LoginCenter_GetVid("/login/getvid", ResponseGetvidData.class);

		private final String path;
		/**
		 * readResponse fills this class's fields: int fields as ints, JSONArray fields as arrays,
		 * and every other field from the reply's string value.
		 */
		private final Class<?> responseType;

		RequestNetworkCmd(String path, Class<?> responseType)
		{
			this.path = path;
			this.responseType = responseType;
		}

		public String getServerURL()
		{
			// The state is read on every call, so a change applies to the next request. Any state
			// other than staging or sandbox takes the default host.
			switch (ModuleManager.getInstance().getServerState())
			{
				case STAGING_SERVER:
					return "https://test-login.example" + path;
				case SANDBOX_SERVER:
					return "https://sandbox-login.example" + path;
				default:
					return "https://login.example" + path;
			}
		}
	}

	public static class ResponsePreloginData
	{
		public int errno;
		public String vid;
		public String platform;
		public String uid;
	}

	public static class ResponseGuestloginData
	{
		public int errno;
		public String error;
		public String vid;
		public String sessionkey;
		public String block_title;
		public String block_message;
		public String block_button;
		public int block_action;
	}

	public static class ResponseLoginData
	{
		public int errno;
		public String vid;
		public String sessionkey;
		/** Select page, given with an empty sessionkey when the hub uid has several vids. */
		public String url;
		public String block_title;
		public String block_message;
		public String block_button;
		public int block_action;
	}

	public static class ResponseUpdateData
	{
		public int errno;
		public String vid;
		public String sessionkey;
		public String block_title;
		public String block_message;
		public String block_button;
		public int block_action;
	}

	public static class ResponseLogoutData
	{
		public int errno;
		public String error;
	}

	public static class ResponseGetuidData
	{
		public int errno;
		public JSONArray uid_list;
	}

	public static class ResponseGetvidData
	{
		public int errno;
		public JSONArray vid_list;
	}

	/**
	 * Sends sendData to the command's URL and returns the reply as the command's Response*Data,
	 * or null when the request fails or the reply is not JSON.
	 */
	public static Object processNetworkTask(Activity activity, RequestNetworkCmd cmd, JSONObject sendData)
	{
		HttpURLConnection urlConnection = null;
		try
		{
			// resolveUrl runs after the host is chosen, so the property override applies to every
			// server state alike.
			URL url = new URL(resolveUrl(cmd.getServerURL()));
			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setRequestMethod("POST");
			urlConnection.setDoInput(true);
			urlConnection.setDoOutput(true);
			// Connecting and reading each get 15 seconds; a timeout throws, and the method returns
			// null.
			urlConnection.setConnectTimeout(15 * 1000);
			urlConnection.setReadTimeout(15 * 1000);
			urlConnection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			// The body is written in full and the stream closed before getResponseCode, which
			// waits for the reply.
			OutputStream outputstream = urlConnection.getOutputStream();
			outputstream.write(sendData.toString().getBytes("UTF-8"));
			outputstream.close();

			// Any status other than 200, other 2xx codes included, returns null without reading
			// the body.
			if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK)
				return null;

			InputStream inputstream = urlConnection.getInputStream();
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte buffer[] = new byte[8096];
			int readLen;
			// Collects the reply in chunks until read reports no more bytes; the buffer size sets
			// only the chunk size, not a limit on the reply.
			while ((readLen = inputstream.read(buffer)) > 0)
				baos.write(buffer, 0, readLen);
			inputstream.close();

			// The whole reply is decoded as UTF-8 and must be a JSON object; an array or plain
			// text throws and ends as null.
			return readResponse(cmd.responseType, new JSONObject(baos.toString("UTF-8")));
		}
		catch (Exception e)
		{
			// No connection, a malformed URL, a reply that is not a JSON object, or a field of the
			// wrong type.
			e.printStackTrace();
		}
		finally
		{
			// Runs on every path, the early non-200 return included, so the connection is always
			// released.
			if (urlConnection != null)
				urlConnection.disconnect();
		}
		return null;
	}

	/**
	 * Fills each public field of the response type from the reply key of the same name; missing
	 * keys keep the field's default (0 or null).
	 */
	private static Object readResponse(Class<?> responseType, JSONObject json) throws Exception
	{
		// Needs a public no-argument constructor; the nested static classes have the implicit one.
		Object response = responseType.getConstructor().newInstance();
		// getFields lists public fields only, so the response classes must keep their fields
		// public to be filled.
		for (Field field : responseType.getFields())
		{
			String name = field.getName();
			// isNull is true for a missing key and for a JSON null, so both leave the default. For
			// example, {"errno":3,"vid":"a"} read into ResponseLogoutData gives errno 3 and leaves
			// error null; "vid" is ignored because the class has no such field.
			if (json.isNull(name))
				continue;
			// A value that cannot be read as an int throws, and the whole reply becomes null.
			if (field.getType() == int.class)
				field.setInt(response, json.getInt(name));
			else if (field.getType() == JSONArray.class)
				field.set(response, json.getJSONArray(name));
			else
				field.set(response, json.getString(name));
		}
		return response;
	}

	/**
	 * With the system property daldavel.server set (e.g. http://127.0.0.1:41234), replaces the
	 * scheme, host and port of url with it and keeps the path and query; otherwise returns url.
	 */
	public static String resolveUrl(String url)
	{
		String server = System.getProperty("daldavel.server");
		if (server == null)
			return url;
		try
		{
			// getFile keeps the path and query, so the property value is prefixed as given; a
			// trailing slash on it gives a double slash before the path.
			return server + new URL(url).getFile();
		}
		catch (IOException e)
		{
			// A url that cannot be parsed is returned unchanged.
			return url;
		}
	}
}
