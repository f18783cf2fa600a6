/*
 * Drives the SNS hub calls of C2SModuleSns (User, Friends, Message, Post, Show, SaveData and
 * LoadData, Connect, PGS login) against the Peppermint user store. setUp initializes the module
 * and registers three users whose fbid values share a nanoTime-based prefix, so users added by
 * each test stay distinct within the run. It logs in as basil to obtain a vid, then logs out and
 * back in as mint, leaving mint signed in with both vids known. Every call returns a
 * C2SModuleError at once and delivers data to the shared Recorder rec; the ok and await helpers
 * assert both steps. Dialog-driven calls are finished by clicking text views in the latest shown
 * dialog.
 */
package com.daldavel.module.internal.sns.hub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.daldavel.TestSupport;
import com.daldavel.TestSupport.Recorder;
import com.daldavel.TestSupport.Result;
import com.daldavel.module.C2SModule;
import com.daldavel.module.C2SModuleApi;
import com.daldavel.module.C2SModuleArgument;
import com.daldavel.module.C2SModuleError;
import com.daldavel.module.C2SModuleError.Code;
import com.daldavel.module.C2SModuleSns;
import com.daldavel.module.C2SModuleSocial;
import com.daldavel.peppermint.Peppermint;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * The hub operations of C2SModuleSnsHub against the Peppermint stand-in, signed in as Mint. Each test
 * adds its own hub users (Mint and Basil play, Sage does not), as the stand-ins keep their state for the run.
 */
@RunWith(RobolectricTestRunner.class)
public class HubOperationsTest {
    /**
     * Unique per test instance; the suffixes m, b and s give each user its own fbid.
     */
    private final String fb = "fb" + System.nanoTime();
    private Activity activity;
    private Recorder rec;
    private String basil;
    private String sage;
    private String vidMint;
    private String vidBasil;

    @Before
    public void setUp() {
        activity = TestSupport.startApp();
        // A fresh delegate recorder keeps notices from earlier tests away from this one.
        C2SModule.delegate = new Recorder();
        rec = new Recorder();
        C2SModuleSocial.Initialize(TestSupport.config(), rec);
        assertNotNull(rec.await());
        String mint = Peppermint.addUser("{\"id\":\"mint\",\"name\":\"Mint\",\"fbid\":\"" + fb + "m\"}");
        basil = Peppermint.addUser("{\"id\":\"basil\",\"name\":\"Basil\",\"fbid\":\"" + fb + "b\"}");
        sage = Peppermint.addUser("{\"id\":\"sage\",\"name\":\"Sage\",\"fbid\":\"" + fb + "s\"}");
        // Basil logs in before mint so basil has a vid; that is why the friends tests list basil
        // as a game friend with that vid, while sage, who never logs in, shows vid "0".
        vidBasil = login(basil);
        vidMint = switchTo(mint);
    }

    @After
    public void tearDown() {
        // Clearing the sign-in keeps this test's user from carrying into the next test.
        Peppermint.signInAs(null);
    }

    @Test
    public void user() {
        // Entries come back in the order of the vid array, so index 1 is basil.
        C2SModuleArgument r = ok(C2SModuleSns.User(new C2SModuleArgument("{\"vid\":[\"" + vidMint + "\",\"" + vidBasil + "\"]}"), rec));
        Object[] list = (Object[]) r.getObject("list");
        assertEquals(2, list.length);
        // nickName is the lower-case id given to addUser, while alias at the next check is the
        // display name.
        assertEquals("basil", ((C2SModuleArgument) list[1]).getString("nickName"));
        assertEquals(vidBasil, ((C2SModuleArgument) list[1]).getString("vid"));
        // An empty argument asks only for the signed-in user.
        C2SModuleArgument me = (C2SModuleArgument) ((Object[]) ok(C2SModuleSns.User(new C2SModuleArgument(), rec)).getObject("list"))[0];
        assertEquals("Mint", me.getString("alias"));
        assertEquals(vidMint, me.getString("vid"));
        assertTrue(me.containsKey("newMessageCount"));
        assertEquals("message", ok(C2SModuleSns.User(new C2SModuleArgument("{\"type\":\"message\"}"), rec)).getString("type"));
        // The facebook type returns the signed-in user's fbid as uid.
        assertEquals(fb + "m", ok(C2SModuleSns.User(new C2SModuleArgument("{\"type\":\"facebook\"}"), rec)).getString("uid"));
        assertTrue(ok(C2SModuleSns.User(new C2SModuleArgument("{\"facebookId\":\"" + fb + "b\"}"), rec)).getString("url").contains(basil));
    }

    @Test
    public void friends() {
        C2SModuleArgument all = ok(C2SModuleSns.Friends(new C2SModuleArgument("{\"type\":\"all\"}"), rec));
        Object[] game = (Object[]) all.getObject("game");
        Object[] other = (Object[]) all.getObject("other");
        // At least two, since users added by other tests in the run may be listed too.
        assertTrue(game.length + other.length >= 2);
        assertEquals(vidBasil, find(game, "uid", basil).getString("vid"));
        assertEquals("0", find(other, "uid", sage).getString("vid"));
        // Asking for game friends omits the other key entirely rather than sending it empty.
        C2SModuleArgument onlyGame = ok(C2SModuleSns.Friends(new C2SModuleArgument("{\"type\":\"game\"}"), rec));
        assertFalse(onlyGame.containsKey("other"));
        assertEquals("basil", find((Object[]) onlyGame.getObject("game"), "uid", basil).getString("nickName"));
        assertNotNull(find((Object[]) ok(C2SModuleSns.Friends(new C2SModuleArgument("{\"type\":\"other\"}"), rec)).getObject("other"), "uid", sage));
        Object[] friends = (Object[]) ok(C2SModuleSns.Friends(new C2SModuleArgument("{\"service\":\"facebook\",\"type\":\"friendsList\"}"), rec)).getObject("list");
        assertEquals(vidBasil, find(friends, "uid", basil).getString("vid"));
        // The facebook service with no type returns the invitable users under other, matched here
        // by facebookId.
        Object[] invitable = (Object[]) ok(C2SModuleSns.Friends(new C2SModuleArgument("{\"service\":\"facebook\"}"), rec)).getObject("other");
        assertEquals("Sage", find(invitable, "facebookId", fb + "s").getString("nickName"));
    }

    @Test
    public void messageShowsInCountsAndInvitations() {
        String text = "hi " + System.nanoTime();
        // The result echoes the recipients as arrays of uid and vid, even for a single target.
        C2SModuleArgument sent = ok(C2SModuleSns.Message(new C2SModuleArgument("{\"vid\":\"" + vidBasil + "\",\"message\":\"" + text + "\",\"invite\":true}"), rec));
        assertEquals(basil, ((Object[]) sent.getObject("uid"))[0]);
        assertEquals(vidBasil, ((Object[]) sent.getObject("vid"))[0]);
        ok(C2SModuleSns.Message(new C2SModuleArgument("{\"uid\":\"" + basil + "\",\"message\":\"again\"}"), rec));
        Object[] invited = (Object[]) ok(C2SModuleSns.Message(new C2SModuleArgument("{\"facebookId\":\"" + fb + "b\",\"message\":\"" + text + "\"}"), rec)).getObject("facebookId");
        assertEquals(fb + "b", invited[0]);

        // Switching to basil lets the three sends be read from the receiving side: they arrive as
        // two messages and one request.
        switchTo(basil);
        C2SModuleArgument me = (C2SModuleArgument) ((Object[]) ok(C2SModuleSns.User(new C2SModuleArgument(), rec)).getObject("list"))[0];
        assertEquals(2, me.getInteger("newMessageCount"));
        assertEquals(1, me.getInteger("newRequestCount"));
        assertEquals(me.getInteger("newMessageCount"), ok(C2SModuleSns.User(new C2SModuleArgument("{\"type\":\"message\"}"), rec)).getInteger("messageCount"));
        Object[] invitations = (Object[]) ok(C2SModuleSns.Friends(new C2SModuleArgument("{\"type\":\"getInvitations\"}"), rec)).getObject("messages");
        assertEquals(text, ((C2SModuleArgument) invitations[0]).getString("text"));
        Object[] received = (Object[]) ok(C2SModuleSns.Friends(new C2SModuleArgument("{\"service\":\"facebook\",\"type\":\"receivedInvite\"}"), rec)).getObject("receivedInvite");
        assertEquals(text, ((C2SModuleArgument) received[0]).getString("message"));
    }

    @Test
    public void postThenShowWall() {
        String text = "wall " + System.nanoTime();
        ok(C2SModuleSns.Post(new C2SModuleArgument("{\"message\":\"" + text + "\"}"), rec));
        ok(C2SModuleSns.Post(new C2SModuleArgument("{\"message\":\"pic\",\"image\":\"iVBORw0KGgo=\"}"), rec));
        assertEquals("facebook", ok(C2SModuleSns.Post(new C2SModuleArgument("{\"service\":\"facebook\",\"message\":\"shared\",\"title\":\"t\","
                + "\"image\":\"iVBORw0KGgo=\",\"appLinkURL\":\"https://game.example\"}"), rec)).getString("service"));
        // The wall Show resolves only when its dialog is closed, so its result is not awaited
        // here.
        ok(C2SModuleSns.Show(new C2SModuleArgument("{\"type\":\"wall\"}"), rec), false);
        Dialog wall = shownDialog();
        String shown = texts(wall);
        // The wall lists the plain post, the facebook post tagged "[facebook] shared", and the
        // image by size: 12 base64 characters with one padding sign decode to 8 bytes.
        assertTrue(shown, shown.contains(text) && shown.contains("[facebook] shared") && shown.contains("(8 bytes)"));
        click(wall, "Back to Game");
        // Closing the wall resolves the Show with neither argument nor error.
        Result closed = rec.await();
        assertNull(closed.arg);
        assertNull(closed.error);
        assertFalse(wall.isShowing());
    }

    @Test
    public void saveThenLoad() {
        String data = "level=" + System.nanoTime();
        // The hash is required (see checkedMistakes) and comes back unchanged with the data.
        ok(C2SModuleSns.SaveData(new C2SModuleArgument("{\"data\":\"" + data + "\",\"hash\":\"h1\"}"), rec));
        C2SModuleArgument loaded = ok(C2SModuleSns.LoadData(new C2SModuleArgument(), rec));
        assertEquals(data, loaded.getString("data"));
        assertEquals("h1", loaded.getString("hash"));
    }

    @Test
    public void connectGoogleplusAfterPermission() {
        String uid = Peppermint.addUser("{\"id\":\"thyme\",\"name\":\"Thyme\"}");
        switchTo(uid);
        // Connecting googleplus first asks in a dialog; OK leads to a permission request, and the
        // test feeds the grant back through C2SModule.onRequestPermissionsResult with the
        // request's own code, which completes the connect.
        ok(C2SModuleSns.Connect("{\"service\":\"googleplus\"}", rec), false);
        Dialog ask = shownDialog();
        assertTrue(texts(ask), texts(ask).contains("Allow access to the address book to connect it with"));
        click(ask, "OK");
        TestSupport.idle();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        C2SModule.onRequestPermissionsResult(request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED}, request.requestCode);
        C2SModuleArgument r = await();
        assertEquals("googleplus", r.getString("service"));
        assertEquals("connect", r.getString("type"));
        // Once connected, a googleplus Post succeeds and echoes its service.
        assertEquals("googleplus", ok(C2SModuleSns.Post(new C2SModuleArgument("{\"service\":\"googleplus\",\"message\":\"+1\"}"), rec)).getString("service"));
    }

    @Test
    public void pgsLogin() {
        Recorder init = new Recorder();
        // PGSLoginProc reports through the handler queued under SocialInitialize, so the test
        // pushes its own recorder there before the call.
        C2SModule.completionHandlerList.Push(C2SModuleApi.SocialInitialize, init);
        assertEquals(Code.Success, C2SModuleSns.PGSLoginProc("{}").getCode());
        C2SModuleArgument r = init.await().arg;
        assertTrue(r.getBoolean("isPGSLogin"));
        assertEquals("Mint", r.getString("playername"));
        assertEquals("platform", r.getString("autoLoginType"));
    }

    /** The checked mistakes: Message with no message, SaveData with no hash, an unknown Friends type, Show while a Show is open. */
    @Test
    public void checkedMistakes() {
        assertEquals(Code.InvalidArg, C2SModuleSns.Message(new C2SModuleArgument("{\"vid\":\"" + vidBasil + "\"}"), rec).getCode());
        assertEquals(Code.InvalidArg, C2SModuleSns.SaveData(new C2SModuleArgument("{\"data\":\"x\"}"), rec).getCode());
        assertEquals(Code.InvalidArg, C2SModuleSns.Friends(new C2SModuleArgument("{\"type\":\"enemies\"}"), rec).getCode());
        // The profile Show stays open because it is never awaited or closed, so the next Show is
        // refused with OperationPending.
        ok(C2SModuleSns.Show(new C2SModuleArgument("{\"type\":\"profile\"}"), rec), false);
        assertEquals(Code.OperationPending, C2SModuleSns.Show(new C2SModuleArgument("{\"type\":\"friends\"}"), rec).getCode());
    }

    // helpers

    private String login(String uid) {
        Peppermint.signInAs(uid);
        String vid = ok(C2SModuleSns.Login(new C2SModuleArgument("{\"type\":\"platform\"}"), rec)).getString("vid");
        assertNotNull(vid);
        return vid;
    }

    private String switchTo(String uid) {
        // Logging out first means the next login starts from no session.
        ok(C2SModuleSns.Logout(new C2SModuleArgument(), rec));
        return login(uid);
    }

    /** Checks the call started, then returns its result (awaited unless wait is false). */
    private C2SModuleArgument ok(C2SModuleError started) {
        return ok(started, true);
    }

    private C2SModuleArgument ok(C2SModuleError started, boolean wait) {
        // String.valueOf puts the whole returned error in the failure message.
        assertEquals(String.valueOf(started), Code.Success, started.getCode());
        // Callers pass false for calls that resolve only after a dialog is handled.
        return wait ? await() : null;
    }

    private C2SModuleArgument await() {
        Result r = rec.await();
        assertNotNull("no result", r);
        // A result counts as good with no error or with an error whose code is Success.
        assertTrue(String.valueOf(r.error), r.error == null || r.error.getCode() == Code.Success);
        return r.arg;
    }

    /**
     * Linear search over entries cast to C2SModuleArgument; value.equals tolerates entries lacking
     * the key, and a miss fails the test naming the key and value.
     */
    private static C2SModuleArgument find(Object[] list, String key, String value) {
        for (Object o : list) {
            if (value.equals(((C2SModuleArgument) o).getString(key))) {
                return (C2SModuleArgument) o;
            }
        }
        throw new AssertionError(key + " " + value + " not listed");
    }

    private static Dialog shownDialog() {
        // Polls until some dialog is the latest and is showing, since these dialogs appear after
        // posted work.
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Collects every TextView's text in the dialog, one per line, in depth-first order.
     */
    private static String texts(Dialog d) {
        StringBuilder all = new StringBuilder();
        walk(d.getWindow().getDecorView(), all);
        return all.toString();
    }

    private static void click(Dialog d, String text) {
        TestSupport.find(d.getWindow().getDecorView(), TextView.class, text).performClick();
        // Idling lets work posted by the click handler run before the caller continues.
        TestSupport.idle();
    }

    private static void walk(View v, StringBuilder all) {
        if (v instanceof TextView) {
            all.append(((TextView) v).getText()).append('\n');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                walk(((ViewGroup) v).getChildAt(i), all);
            }
        }
    }
}
