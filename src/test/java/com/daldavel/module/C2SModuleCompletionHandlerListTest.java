/*
 * Checks that C2SModuleCompletionHandlerList keeps one first-in, first-out queue per api. Push
 * appends a handler under its api, and Pop gives the result to that api's oldest handler and
 * removes it. Also checks that the String entry points reject unreadable JSON synchronously with
 * InvalidJsonFormat and call no handler.
 */
package com.daldavel.module;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * The pending-handler queues, and the String entries' InvalidJsonFormat path.
 */
public class C2SModuleCompletionHandlerListTest {

	/**
	 * Each completed handler records "name:n", so the order of calls can be asserted as one
	 * string.
	 */
	private final List<String> calls = new ArrayList<String>();

	private C2SModuleCompletionHandler handler(final String name) {
		return new C2SModuleCompletionHandler() {
			@Override
			public void onComplete(C2SModuleArgument arg, C2SModuleError error) {
				calls.add(name + ":" + arg.getString("n"));
			}
		};
	}

	private static C2SModuleArgument arg(String n) {
		C2SModuleArgument arg = new C2SModuleArgument();
		arg.put("n", n);
		return arg;
	}

	@Test
	public void fifoPerApi() {
		C2SModule.C2SModuleCompletionHandlerList list = new C2SModule.C2SModuleCompletionHandlerList();
		list.Push(C2SModuleApi.SnsLogin, handler("a"));
		list.Push(C2SModuleApi.SnsLogout, handler("b"));
		list.Push(C2SModuleApi.SnsLogin, handler("c"));
		list.Pop(C2SModuleApi.SnsLogout, arg("1"), null);
		list.Pop(C2SModuleApi.SnsLogin, arg("2"), null);
		list.Pop(C2SModuleApi.SnsLogin, arg("3"), null);
		// nothing queued: nothing happens
		list.Pop(C2SModuleApi.SnsLogin, arg("4"), null);
		list.Pop(C2SModuleApi.SocialInitialize, arg("5"), null);
		// Logout's only handler b gets 1, and the SnsLogin queue hands 2 to a before 3 to c. Pops
		// on empty queues reach no handler.
		assertEquals("[b:1, a:2, c:3]", calls.toString());
	}

	@Test
	public void stringEntriesRejectBadJson() {
		C2SModuleCompletionHandler h = handler("h");
		assertEquals(C2SModuleError.Code.InvalidJsonFormat, C2SModuleSocial.Initialize("{\"appId\":", h).getCode());
		// "[1,2]" is valid JSON but an array, not an object, and it is still rejected.
		assertEquals(C2SModuleError.Code.InvalidJsonFormat, C2SModuleSns.Login("[1,2]", h).getCode());
		assertEquals(C2SModuleError.Code.InvalidJsonFormat, C2SModuleSns.Session("not json").getCode());
		assertTrue(calls.isEmpty());
	}
}
