/*
 * Runs a scripted session against the started app. Each line of a calls file is turned into one of
 * four actions: a static module entry call by reflection, a UI click, a permission grant, or a
 * reflective static call on another class. The delegate installed in run() prints every
 * asynchronous result and counts it. settle() watches that count and pumps the UI looper until
 * results stop arriving. As a result, the output for one line is printed before the next line
 * runs.
 */
package com.daldavel;

import android.app.Activity;
import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.daldavel.module.C2SModule;
import com.daldavel.module.C2SModuleError;

import java.io.BufferedReader;
import java.lang.reflect.Method;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start example: does the game's part and no more. Starts the app, prints every result, and
 * runs the calls file (-Dcalls=/path/file, default /demo/calls.txt):
 * `ClassName.Method {json}`, `click <text>`, `grant <permission>` (the user allows it, answering the
 * activity's last request) or `stand-in <package.Class.method> <args>` (sets a stand-in's state, as
 * an account blocked at the login center). Run: mvn -q test -Dtest=StartDemo
 */
@RunWith(RobolectricTestRunner.class)
public class StartDemo {

	/**
	 * Incremented by the delegate and read by settle(); it is atomic so that reads see increments
	 * made on other threads.
	 */
	private final AtomicInteger results = new AtomicInteger();

	@Test
	public void run() throws Exception {
		Activity activity = TestSupport.startApp();
		C2SModule.delegate = (api, arg, error) -> {
			System.out.println("RESULT " + api + " " + arg + " " + text(error));
			results.incrementAndGet();
		};
		String file = System.getProperty("calls", "");
		// An unset property, or one still holding an unexpanded "${...}" placeholder, falls back
		// to the bundled /demo/calls.txt resource.
		BufferedReader in = file.isEmpty() || file.startsWith("${")
				? new BufferedReader(new InputStreamReader(StartDemo.class.getResourceAsStream("/demo/calls.txt"), StandardCharsets.UTF_8))
				: Files.newBufferedReader(Paths.get(file));
		for (String line; (line = in.readLine()) != null;) {
			line = line.trim();
			// Blank lines and lines starting with # are skipped before echoing, so they trigger no
			// settle().
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}
			System.out.println("> " + line);
			try {
				// Each prefix includes its trailing space, so a bare "click" falls to the API
				// branch. There it has no dot, substring(0, -1) throws, and the catch prints
				// FAILED.
				if (line.startsWith("click ")) {
					click(line.substring(6).trim(), activity);
				} else if (line.startsWith("grant ")) {
					grant(line.substring(6).trim(), activity);
				} else if (line.startsWith("stand-in ")) {
					standIn(line.substring(9).trim().split(" +"));
				} else {
					// For example, "C2SModuleSns.Login {"type":"guest"}" gives name
					// "C2SModuleSns.Login" and json "{"type":"guest"}". This resolves to the
					// static method com.daldavel.module.C2SModuleSns.Login(String). With no space,
					// json stays null, and the method is invoked with null.
					int space = line.indexOf(' ');
					String name = space < 0 ? line : line.substring(0, space);
					String json = space < 0 ? null : line.substring(space + 1).trim();
					int dot = name.lastIndexOf('.');
					Object returned = Class.forName("com.daldavel.module." + name.substring(0, dot))
							.getMethod(name.substring(dot + 1), String.class).invoke(null, json);
					// The cast assumes the String entry returns a C2SModuleError; any other return
					// type throws ClassCastException, which the catch reports.
					System.out.println("RETURN " + text((C2SModuleError) returned));
				}
			} catch (Throwable t) {
				// A method that throws arrives wrapped in InvocationTargetException, so the cause
				// is printed. Failures of the lookup itself have no cause, so t is printed
				// instead.
				System.out.println("FAILED " + (t.getCause() != null ? t.getCause() : t));
			}
			// settle() runs after a failure too, so results that a partly run call produced are
			// still printed before the next line.
			settle();
		}
	}

	/** Waits until no result came for 0.7 s (at most 15 s), running the UI looper meanwhile. */
	private void settle() {
		long start = System.currentTimeMillis(), last = start;
		// The loop stops 700 ms after the last new result. For example, results at 0.2 s and 0.9 s
		// end it at about 1.6 s. It stops in any case 15 s after it began, and each pass idles
		// about 20 ms.
		for (int seen = results.get(); System.currentTimeMillis() - last < 700 && System.currentTimeMillis() - start < 15000;) {
			TestSupport.idle();
			if (results.get() != seen) {
				seen = results.get();
				last = System.currentTimeMillis();
			}
		}
	}

	private static String text(C2SModuleError error) {
		return error == null ? "null" : error.getCode() + "(" + error.getCodeToInteger() + ") " + error.getMessage();
	}

	/** Presses the view showing text: in the shown dialog if any, else in the activity. */
	private static void click(String text, Activity activity) {
		// The latest dialog may already be dismissed, so the code checks isShowing() before
		// choosing the dialog's window over the activity's.
		Dialog dialog = ShadowDialog.getLatestDialog();
		View root = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
		View view = TestSupport.find(root, TextView.class, text);
		if (view == null) {
			System.out.println("FAILED no view shows \"" + text + "\"");
		} else if (view.hasOnClickListeners()) {
			view.performClick();
		} else {
			long now = SystemClock.uptimeMillis();
			view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
			view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
		}
	}

	private static void grant(String permission, Activity activity) {
		// The app-wide grant makes later permission checks succeed. After that, any pending
		// request is answered.
		Shadows.shadowOf(activity.getApplication()).grantPermissions(permission);
		ShadowActivity.PermissionsRequest request = Shadows.shadowOf(activity).getLastRequestedPermission();
		if (request != null) {
			// A new int array is all zeros, and PackageManager.PERMISSION_GRANTED is 0, so every
			// requested permission is reported as granted. With no request recorded, only the
			// app-wide grant applies.
			int[] granted = new int[request.requestedPermissions.length];
			activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
		}
	}

	/**
	 * Takes the first public method with the given name and an argument count equal to the number
	 * of words left. Among overloads with the same count, the one chosen follows getMethods()
	 * order, which is unspecified.
	 */
	private static void standIn(String[] words) throws Exception {
		int dot = words[0].lastIndexOf('.');
		for (Method method : Class.forName(words[0].substring(0, dot)).getMethods()) {
			if (method.getName().equals(words[0].substring(dot + 1)) && method.getParameterCount() == words.length - 1) {
				Object[] args = new Object[words.length - 1];
				for (int i = 0; i < args.length; i++) {
					// An int parameter is parsed with Integer.valueOf, and a non-number throws
					// NumberFormatException to the caller's FAILED line. Every other parameter
					// gets the raw word.
					args[i] = method.getParameterTypes()[i] == int.class ? (Object) Integer.valueOf(words[i + 1]) : words[i + 1];
				}
				// The method is invoked with a null receiver, so only static methods work; an
				// instance method throws NullPointerException.
				System.out.println("STAND-IN " + method.invoke(null, args));
				return;
			}
		}
		System.out.println("FAILED no such stand-in call");
	}
}
