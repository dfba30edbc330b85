/*
 * Drives the browser's list screens through BrowserView.handleCommand and handleKey and checks
 * Page's static lists (bookmarks, speedDials, searches, history) after each step. The helpers
 * share one pattern: remember the current page, issue a command, poll until the view shows another
 * page, then let BrowserTest.shown wait for the expected title. Dialogs open as popups found by
 * ScreenTest.popup and are answered with handleCommand on their own view. Because the lists are
 * static and seen by later tests, most tests remove or trim the rows they add before returning.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/* Bookmarks, speed dial, searches and history through handleCommand, and the rules of their rows. */
public class ListTest {
	/**
	 * The main view, read once after start; open acts on it, while after reads
	 * Platform.screen.main again on each call.
	 */
	static BrowserView main;

	@BeforeClass
	public static void start() throws Exception {
		// Shared setup with ScreenTest; the screen and its main view exist only after this
		// returns.
		BrowserTest.start();
		main = Platform.screen.main;
	}

	static void focus(BrowserView view, String link) {
		// Presses DOWN at most 60 times; if the link is never reached the assertion below fails
		// with the link last focused.
		for (int i = 0; i < 60 && !link.equals(view.currentTab.focusedLink()); i++) {
			view.handleKey(Canvas.DOWN, 0);
		}
		assertEquals(link, view.currentTab.focusedLink());
	}

	static Page open(String command, String title) throws Exception {
		// The page shown before the command lets after tell when a new page has replaced it.
		Page old = main.currentTab;
		main.handleCommand(command, null, null);
		return after(old, title);
	}

	static Page after(Page old, String title) throws Exception {
		BrowserView view = Platform.screen.main;
		// Polls every 100 ms, at most 50 times (about 5 s); on timeout it does not fail here but
		// leaves the title check to BrowserTest.shown.
		for (int i = 0; i < 50 && view.currentTab == old; i++) {
			Thread.sleep(100);
		}
		return BrowserTest.shown(view, title);
	}

	static Page dialog(String command) throws Exception {
		main.handleCommand("dialog:" + command, null, null);
		// A "dialog:" command opens a popup; popup(4) asserts it is on top, is not main and has
		// flag 4, and waits for its page to reach status 5.
		BrowserView top = ScreenTest.popup(4);
		return top.currentTab;
	}

	@Test
	public void bookmarkIsAddedTitledEditedMovedOpenedAndDeleted() throws Exception {
		// A page is opened first so the new bookmark dialog has a last page, whose address the
		// test then types over.
		open(BrowserTest.PAGES + "long.html", "Long");
		// The new bookmark is expected at index n, the end of the list, as the entryAt assertion
		// below checks.
		int n = Page.bookmarks.size();
		Page edit = dialog(Page.commandText(101));
		// the title of an address typed over the last page's
		edit.formValues.put("b", BrowserTest.PAGES + "index.html");
		focus(edit.view, "dialog:" + Page.commandText(54));
		// Focus sits on the dialog link, UP moves one element above it and FIRE activates that;
		// the loop waits until the top view no longer shows the edit page.
		edit.view.handleKey(Canvas.UP, 0);
		edit.view.handleKey(Canvas.FIRE, 0);
		for (int i = 0; i < 50 && Platform.screen.top().currentTab == edit; i++) {
			Thread.sleep(100);
		}
		edit = BrowserTest.shown(Platform.screen.top(), "New bookmark");
		// The reloaded dialog carries the title of the typed address, Index, not Long, the title
		// of the page opened before.
		assertEquals("Index", edit.formValues.get("t"));
		assertEquals(BrowserTest.PAGES + "index.html", edit.formValues.get("b"));
		edit.view.handleCommand(Page.commandText(116), null, null);
		// After commandText(116) on the dialog the row exists, field 1 holding the title.
		assertEquals("Index", Page.entryAt(Page.bookmarks, n)[1]);
		// a speed dial dialog opened before does not take the bookmark's edit
		open(Page.commandText(65), "Start");
		focus(main, "speeddial:8");
		// The slot dialog is opened and left with commandText(114) before the bookmark edit that
		// follows.
		dialog(Page.commandText(52)).view.handleCommand(Page.commandText(114), null, null);
		open(Page.commandText(127), "Bookmarks");
		focus(main, "bookmark:" + n);
		// Kept so after can wait for the Bookmarks page to be rebuilt once the edit is done.
		Page list = main.currentTab;
		edit = dialog(Page.commandText(100));
		edit.formValues.put("t", "Renamed");
		edit.view.handleCommand(Page.commandText(116), null, null);
		// The same array that the list holds; indexOf(row) finds it by identity, as arrays do not
		// override equals, so it still tracks the row after the move.
		Object[] row = Page.entryAt(Page.bookmarks, n);
		assertEquals("Renamed", row[1]);
		list = after(list, "Bookmarks");
		// commandText(97) acts on the row still focused; the rebuilt list must then be awaited
		// before checking its place.
		main.handleCommand(Page.commandText(97), null, null);
		after(list, "Bookmarks");
		// With n above zero the row moves one place, from n to n - 1; with n == 0 there is no row
		// before it, so nothing is checked.
		assertTrue(n == 0 || Page.bookmarks.indexOf(row) == n - 1);
		// Opening "bookmark:i" loads the row's address, index.html, titled Index.
		open("bookmark:" + Page.bookmarks.indexOf(row), "Index");
		open(Page.commandText(127), "Bookmarks");
		focus(main, "bookmark:" + Page.bookmarks.indexOf(row));
		dialog(Page.commandText(99)).view.handleCommand(Page.commandText(121), null, null);
		// -1 shows the row left the list after commandText(121) in the dialog from
		// commandText(99).
		assertEquals(-1, Page.bookmarks.indexOf(row));
	}

	@Test
	public void menuOffersRowCommandsOnlyWhileARowHasTheFocus() throws Exception {
		// The third argument is the row state, read back later through intField(row, 5).
		Object[] row = Page.newEntry("a", "A", 'a');
		Page.bookmarks.addElement(row);
		open(Page.commandText(127), "Bookmarks");
		Platform.screen.showMenu();
		BrowserView menu = ScreenTest.popup(2);
		// With no row focused the menu text must not offer Delete; commandText(114) then closes
		// the menu.
		assertTrue(BrowserTest.text(menu.currentTab).indexOf("Delete") < 0);
		menu.handleCommand(Page.commandText(114), null, null);
		focus(main, "bookmark:" + Page.bookmarks.indexOf(row));
		Platform.screen.showMenu();
		menu = ScreenTest.popup(2);
		// Once a row has focus the menu holds the dialog link for commandText(99); FIRE on it
		// opens that dialog.
		focus(menu, "dialog:" + Page.commandText(99));
		menu.handleKey(Canvas.FIRE, 0);
		ScreenTest.popup(4).handleCommand(Page.commandText(121), null, null);
		assertEquals(-1, Page.bookmarks.indexOf(row));
	}

	@Test
	public void speedDialIsSetOpenedAndCleared() throws Exception {
		open(Page.commandText(65), "Start");
		focus(main, "speeddial:0");
		// FIRE on slot 0 of Start opens the slot's dialog as a popup with flag 4.
		main.handleKey(Canvas.FIRE, 0);
		Page slot = ScreenTest.popup(4).currentTab;
		slot.formValues.put("b", BrowserTest.PAGES + "index.html");
		slot.formValues.put("t", "Pages");
		slot.view.handleCommand(Page.commandText(116), null, null);
		// Committing the filled dialog gives slot 0 the state 'a' in field 5.
		assertEquals('a', Page.intField(Page.entryAt(Page.speedDials, 0), 5));
		Page start = BrowserTest.shown(main, "Start");
		focus(main, "speeddial:0");
		main.handleKey(Canvas.FIRE, 0);
		Page index = after(start, "Index");
		// commandText(81) leads from Index back to Start, awaited as a page other than index.
		main.handleCommand(Page.commandText(81), null, null);
		start = after(index, "Start");
		// Slot 0 is listed as 1, followed by its title.
		assertTrue(BrowserTest.text(start).indexOf("1 Pages") >= 0);
		focus(main, "speeddial:0");
		dialog(Page.commandText(50)).view.handleCommand(Page.commandText(121), null, null);
		// Clearing the slot leaves an entry that Page.isEmpty reports, not a shorter list.
		assertTrue(Page.isEmpty(Page.entryAt(Page.speedDials, 0)));
		// from a bookmark: Start shows the new row
		Object[] row = Page.newEntry(BrowserTest.PAGES + "home.html", "Garden", 'a');
		Page.bookmarks.addElement(row);
		start = after(start, "Start");
		focus(main, "speeddial:0");
		// The dialog from commandText(89) on slot 0 offers a bookmark picker through
		// commandText(54).
		slot = dialog(Page.commandText(89));
		slot.view.handleCommand("dialog:" + Page.commandText(54), null, null);
		// The picker answers to the bookmark's index given as a command; the slot dialog is then
		// replaced by one titled Speed dial 1 filled from that bookmark.
		ScreenTest.popup(4).handleCommand(Integer.toString(Page.bookmarks.indexOf(row)), null, null);
		for (int i = 0; i < 50 && slot.view.currentTab == slot; i++) {
			Thread.sleep(100);
		}
		slot = BrowserTest.shown(slot.view, "Speed dial 1");
		slot.view.handleCommand(Page.commandText(116), null, null);
		assertTrue(BrowserTest.text(after(start, "Start")).indexOf("1 Garden") >= 0);
		dialog(Page.commandText(50)).view.handleCommand(Page.commandText(121), null, null);
		Page.bookmarks.removeElement(row);
		// The row is taken out and the list saved, so the stored copy matches memory for later
		// tests.
		Page.saveList(Page.bookmarks, true);
	}

	@Test
	public void searchIsAddedRunAndDeleted() throws Exception {
		int n = Page.searches.size();
		Page edit = dialog(Page.commandText(45));
		// The address holds %s; the result page below shows the query in its place.
		edit.formValues.put("b", BrowserTest.PAGES + "cgi-bin/echo.py?q=%s");
		edit.formValues.put("t", "Echo");
		edit.view.handleCommand(Page.commandText(116), null, null);
		assertEquals("Echo", Page.entryAt(Page.searches, n)[1]);
		main.handleCommand("search:" + n, null, null);
		// "search:n" only records the search's title in Platform.screen.searching; Platform.search
		// below runs it with the query.
		assertEquals("Echo", Platform.screen.searching);
		Platform.search("Echo", "green apple", Page.searchIndex, false);
		assertTrue(BrowserTest.text(BrowserTest.shown(main, "Sent")).indexOf("q=green apple") >= 0);
		open(Page.commandText(109), "Searches");
		focus(main, "search:" + n);
		dialog(Page.commandText(43)).view.handleCommand(Page.commandText(121), null, null);
		// Deleting the added search brings the size back to n.
		assertEquals(n, Page.searches.size());
	}

	@Test
	public void historyKeepsPagesVisitedAndIsCleared() throws Exception {
		open(BrowserTest.PAGES + "form.html", "Form");
		open(Page.commandText(65), "Start");
		Object[] last = (Object[]) Page.history.lastElement();
		// The newest history row is form.html even after Start is shown.
		assertEquals(BrowserTest.PAGES + "form.html", last[0]);
		open("history:" + (Page.history.size() - 1), "Form");
		dialog(Page.commandText(32)).view.handleCommand(Page.commandText(121), null, null);
		// The command from commandText(32)'s dialog empties the whole history.
		assertEquals(0, Page.history.size());
	}

	@Test
	public void rowStatesFollowTheirChangesAndAreKept() throws Exception {
		Vector list = Page.bookmarks;
		int n = list.size();
		list.addElement(Page.newEntry("a", "A", 'A'));
		// Two rows with state 'A'; the second, at n + 1, is focused and moved with
		// commandText(97).
		list.addElement(Page.newEntry("b", "B", 'A'));
		Page page = open(Page.commandText(127), "Bookmarks");
		focus(main, "bookmark:" + (n + 1));
		main.handleCommand(Page.commandText(97), null, null);
		Object[] moved = Page.entryAt(list, n);
		// The moved row, now at n, has state 'M' and bit 2 set in field 6; the focus follows it to
		// bookmark:n.
		assertEquals('M', Page.intField(moved, 5));
		assertEquals(2, Page.intField(moved, 6) & 2);
		after(page, "Bookmarks");
		assertEquals("bookmark:" + n, main.currentTab.focusedLink());
		dialog(Page.commandText(99)).view.handleCommand(Page.commandText(121), null, null);
		// Deleting keeps the row in the list at n with state 'R' rather than removing it.
		assertEquals('R', Page.intField(Page.entryAt(list, n), 5));
		Vector kept = new Vector();
		// The private readList loads the stored list "b1" into a new Vector, showing sizes and
		// states were written to the record store.
		Method read = Page.class.getDeclaredMethod("readList", new Class[] { Vector.class, String.class });
		read.setAccessible(true);
		read.invoke(null, new Object[] { kept, "b1" });
		assertEquals(list.size(), kept.size());
		assertEquals('R', Page.intField((Object[]) kept.elementAt(n), 5));
		// Trims the rows added here and saves the list so later tests start from n rows.
		list.setSize(n);
		Page.saveList(list, false);
	}
}
