// Stand-in for the servers the SDK reaches over HTTP: the login center (LoginCenterService) and
// the coupon server (CouponService), served by one local HTTP server on 127.0.0.1.
package com.daldavel.standin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * Starts the server once, on a free port, and points the clients at it through the system
 * property daldavel.server (see C2SModuleNetwork.resolveUrl).
 */
public class StandInServer {

	private static String baseUrl = null;

	public static synchronized String start() {
		if (baseUrl == null) {
			try {
				HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
				server.createContext("/login/", new LoginCenterService());
				server.createContext("/ci/coupon_page/version2/submit", new CouponService());
				server.start();
				baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
			} catch (IOException e) {
				throw new IllegalStateException("stand-in server did not start", e);
			}
		}
		System.setProperty("daldavel.server", baseUrl);
		return baseUrl;
	}
}
