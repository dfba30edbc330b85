/*
 * Drives sign up, sign in and sign out through the browser's myopera: pages against the test
 * server, and polls the static Page state until each step lands. After signing up, the test syncs
 * a bookmark and forces a server reset. It then deletes the local bookmark store and checks that
 * signing in restores it from the account. A wrong password must leave the list empty.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/* Signing up, in and out, and syncing the lists with the server stand-in. */
public class AccountTest {
	/**
	 * Polls up to 100 times at 100 ms, about ten seconds, running the check after each sleep. The
	 * test fails if done[0] is still false at the end.
	 */
	static void until(String what, boolean[] done, Runnable check) throws Exception {
		for (int i = 0; i < 100 && !done[0]; i++) {
			Thread.sleep(100);
			check.run();
		}
		assertTrue(what, done[0]);
	}

	static void waitFor(final String what, final int user) throws Exception {
		final boolean[] done = new boolean[1];
		until(what, done, new Runnable() {
			public void run() {
				// Both ids must match, so a sign-in counts only once the lists have also been
				// synced for that user.
				done[0] = Page.userId == user && Page.syncedUserId == user;
			}
		});
	}

	static Page post(String address, String title, String user, String password) throws Exception {
		BrowserView main = Platform.screen.main;
		Page form = ListTest.open(address, title);
		form.formValues.put("user", user);
		form.formValues.put("password", password);
		// Command 92 submits the form, and after waits for a new page with the given title.
		main.handleCommand(Page.commandText(92), null, null);
		return ListTest.after(form, title);
	}

	// adds a bookmark, syncs from the menu and waits until the server has taken it
	static void sync(String what, String title) throws Exception {
		Page.bookmarks.addElement(Page.newEntry("http://example.invalid/", title, 'a'));
		Page.saveList(Page.bookmarks, true);
		Platform.screen.main.handleCommand(Page.commandText(49), null, null);
		final boolean[] done = new boolean[1];
		until(what, done, new Runnable() {
			public void run() {
				// The test waits for the newest bookmark, added with kind 'a', to show 'A' in
				// field 5, with no sync pending and no requests outstanding.
				done[0] = Page.bookmarks.size() > 0 && Page.intField(Page.entryAt(Page.bookmarks, Page.bookmarks.size() - 1), 5) == 'A'
						&& !Page.syncPending && Page.pendingRequests == 0;
			}
		});
	}

	@Test
	public void listsAreSyncedWithTheAccountAndComeBackAfterSigningIn() throws Exception {
		ListTest.start();
		Page.syncEnabled = true;
		post("myopera:signup", "Sign up", "ann", "secret");
		waitFor("signed up", 1);
		sync("synced", "Kept");
		// the sync that meets the server's new keys is sent again
		Platform.screen.main.handleCommand("dialog:" + Page.commandText(33), null, null);
		Page old = Platform.screen.main.currentTab;
		ScreenTest.popup(4).handleCommand(Page.commandText(121), null, null);
		ListTest.after(old, "Server reset");
		sync("synced after the reset", "Kept again");
		int count = Page.bookmarks.size();
		// Both the stored rows and the memory list are cleared, so any bookmarks seen later must
		// come from the account.
		Platform.deleteStore("b1");
		Page.bookmarks.removeAllElements();
		assertTrue(BrowserTest.text(post("myopera:login", "Sign in", "ann", "guess")).indexOf("Wrong password") >= 0);
		waitFor("refused", 0);
		assertEquals(0, Page.bookmarks.size());
		post("myopera:login", "Sign in", "ann", "secret");
		waitFor("signed in", 1);
		assertEquals(count, Page.bookmarks.size());
		assertEquals("Kept again", Page.entryAt(Page.bookmarks, count - 1)[1]);
		// The rows fetched at sign in must also have been written back to the "b1" store.
		assertEquals(count, BrowserView.readRecords("b1").size());
		Page signedOut = ListTest.open("myopera:logout", "Sign in");
		waitFor("signed out", 0);
		// the Sign in button on the page that answers Sign out signs in
		signedOut.formValues.put("user", "ann");
		signedOut.formValues.put("password", "secret");
		ListTest.focus(Platform.screen.main, "myopera:signup");
		// Moving UP from the sign-up link focuses the Sign in button, and FIRE presses it.
		Platform.screen.main.handleKey(Canvas.UP, 0);
		Platform.screen.main.handleKey(Canvas.FIRE, 0);
		ListTest.after(signedOut, "Sign in");
		waitFor("signed in again", 1);
		ListTest.open("myopera:logout", "Sign in");
		waitFor("signed out", 0);
		Page.syncEnabled = false;
		// the account's rows stay with the account
		Page.bookmarks.removeAllElements();
		Page.saveList(Page.bookmarks, false);
	}
}
