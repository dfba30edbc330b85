/*
 * Drives the browser's screen through Platform.screen and its main view: commands open menus and
 * dialogs, and popup finds the topmost view and waits for its page to be ready. Static Page
 * settings that a test changes are set back, in finally blocks or by a second toggle, as later
 * tests share them.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/* The browser's screen: menus, dialogs, key help, settings and saved pages, through the real Controller. */
public class ScreenTest {
	@BeforeClass
	public static void start() throws Exception {
		BrowserTest.start();
	}

	/**
	 * Flag 2 is what these tests expect of menus and flag 4 of dialogs; the view is returned after
	 * 5 s even if its page never reaches status 5.
	 */
	static BrowserView popup(int flag) throws Exception {
		BrowserView top = Platform.screen.top();
		assertTrue(top != Platform.screen.main && top.hasFlag(flag));
		for (int i = 0; i < 50 && (top.currentTab == null || top.currentTab.status != 5); i++) {
			Thread.sleep(100);
		}
		return top;
	}

	@Test
	public void menuCommandsDialogsAndKeyHelp() throws Exception {
		BrowserView main = Platform.screen.main;
		main.handleCommand(Page.commandText(120), null, null);
		BrowserView menu = popup(2);
		// A new menu opens with focus on the link of commandText(80).
		assertEquals(Page.commandText(80), menu.currentTab.focusedLink());
		boolean full = Page.fullScreen;
		menu.handleCommand(Page.commandText(39), null, null);
		// Running commandText(39) from the menu flips fullScreen and closes the menu; the next
		// line flips it back.
		assertTrue(Page.fullScreen != full && Platform.screen.top() == main);
		main.handleCommand(Page.commandText(39), null, null);
		main.handleCommand("dialog:" + Page.commandText(33), null, null);
		// commandText(122) on the dialog closes it, leaving main on top.
		popup(4).handleCommand(Page.commandText(122), null, null);
		assertTrue(Platform.screen.top() == main);
		main.handleKey(Canvas.KEY_NUM0, 0);
		// Key 0 on main turns on the key help.
		assertTrue(Platform.screen.showKeys);
	}

	@Test
	public void menuAndItsSubmenuLieBetweenHeaderAndFooter() throws Exception {
		BrowserView main = Platform.screen.main;
		main.handleCommand(Page.commandText(127), null, null);
		BrowserTest.shown(main, "Bookmarks");
		try {
			for (int right = 0; right < 2; right++) {
				// Both menu alignments are checked, the right one only in the second pass.
				Page.alignMenus = right == 1;
				Platform.screen.showMenu();
				BrowserView menu = popup(2);
				// A "menu:" command opens a submenu as a second popup with flag 2.
				menu.handleCommand("menu:" + Page.commandText(115), null, null);
				BrowserView[] shown = { menu, popup(2) };
				for (int i = 0; i < shown.length; i++) {
					assertTrue(shown[i].top >= Page.headerHeight);
					// Each popup must start at or below headerHeight and end at or above
					// screenHeight - footerHeight.
					assertTrue(shown[i].top + shown[i].height <= Page.screenHeight - Page.footerHeight);
				}
				// commandText(114) on the submenu closes both popups, back to main.
				shown[1].handleCommand(Page.commandText(114), null, null);
				assertTrue(Platform.screen.top() == main);
			}
		} finally {
			Page.alignMenus = false;
		}
	}

	@Test
	public void aSettingSurvivesARestart() throws Exception {
		BrowserView main = Platform.screen.main;
		main.handleCommand(Page.commandText(129), null, null);
		Page settings = BrowserTest.shown(main, "Settings");
		// Field "f11" set to "1" and applied with commandText(92) turns reminderEnabled on.
		settings.formValues.put("f11", "1");
		main.handleCommand(Page.commandText(92), null, null);
		ListTest.after(settings, "Settings");
		assertTrue(Page.reminderEnabled);
		// The flag is cleared in memory only; the private loadSettings must read it back as true
		// from storage.
		Page.reminderEnabled = false;
		Method load = Page.class.getDeclaredMethod("loadSettings", new Class[0]);
		load.setAccessible(true);
		load.invoke(null, new Object[0]);
		assertTrue(Page.reminderEnabled);
	}

	@Test
	public void aSavedPageOpensWithTheServerGone() throws Exception {
		BrowserView main = Platform.screen.main;
		main.handleCommand(BrowserTest.PAGES + "index.html", null, null);
		BrowserTest.shown(main, "Index");
		int count = Page.bookmarks.size();
		main.handleCommand(Page.commandText(119), null, null);
		// Two saves of the same page add two bookmarks whose addresses differ, as checked below.
		main.handleCommand(Page.commandText(119), null, null);
		assertEquals(count + 2, Page.bookmarks.size());
		String[] servers = Page.serverUrls;
		// Pointing the servers at localhost port 1 makes them unreachable, so opening the bookmark
		// must fall back to a copy whose url begins with "saved:".
		Page.serverUrls = new String[] { "socket://localhost:1" };
		try {
			main.handleCommand("bookmark:" + count, null, null);
			for (int i = 0; i < 50 && !Page.hasPrefix(main.currentTab.url, "saved:"); i++) {
				Thread.sleep(100);
			}
			Page saved = BrowserTest.shown(main, "Index");
			main.handleKey(Canvas.DOWN, 0);
			assertEquals("http://" + BrowserTest.PAGES + "long.html", saved.focusedLink());
			assertFalse(Page.entryAt(Page.bookmarks, count)[0].equals(Page.entryAt(Page.bookmarks, count + 1)[0]));
		} finally {
			// Restored even when an assertion fails, as later tests need the real servers.
			Page.serverUrls = servers;
		}
	}
}
