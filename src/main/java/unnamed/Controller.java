/*
 * Draws the browser screen and routes every key, pointer and text-box command to the top view. One
 * main BrowserView sits under a stack of popup views, and only the last popup (or main, when there
 * are none) gets input. Paint draws main, then each popup, then the header, footer and key help
 * over them. After handling input, the screen calls pageChanged so the top view's commands and
 * soft-key labels are current before the next paint. Loading state set by loadingStarted,
 * loadingProgress and loadingFinished only affects the header's title and progress bar.
 */
package unnamed;

import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/*
 * The browser's screen: header, the page view and its popups, soft keys in the footer, address
 * entry and alerts.
 */
public final class Controller extends Canvas implements CommandListener {
	public Timer timer = new Timer();
	public boolean showKeys;
	/**
	 * When not null, this is the title of a pending search box, and commandAction sends the typed
	 * text to Platform.search under this name instead of treating it as an address.
	 */
	public String searching;
	public BrowserView main;
	/**
	 * Views opened over main, in opening order. The last one receives keys and pointer events, and
	 * paint draws them all in this order so later popups cover earlier ones.
	 */
	private final Vector popups = new Vector();
	private final Display display;
	private TextBox input;
	/**
	 * The tab that was current when editUrl opened the text box. If it has a form field selected,
	 * the typed text goes into that field through submit.
	 */
	private Page editedPage;
	private boolean loading;
	private int progress;
	private int pressX;
	private int pressY;
	// soft key ids: label and command
	private static final String[] softkeys = { "Menu", "OK", "Save", "Yes", "Back", "Cancel", "No", "", "", "", "", "", "Close",
			"", "", "", "", "", "", "", "", "", "", "Exit" };
	/**
	 * Parallel to softkeys, indexed by the same soft-key id: each value is a command id that
	 * Page.commandText turns into an address. For example, 81 gives op:back and 79 gives op:exit.
	 * A 0 means the key does nothing.
	 */
	private static final int[] softkeyCommands = { 120, 113, 116, 121, 81, 114, 122, 0, 0, 0, 0, 0, 114, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 79 };
	private static final Command ok = new Command("OK", Command.OK, 1);
	private static final Command cancel = new Command("Cancel", Command.BACK, 2);

	public Controller(Display display) {
		this.display = display;
		setFullScreenMode(true);
	}

	/**
	 * Page.screenWidth and screenHeight are set first because Page's clipping, layout widths and
	 * shadows read them. The start page (commandText(65), which is op:start) then loads into the
	 * main view.
	 */
	public void start() {
		Page.screenWidth = getWidth();
		Page.screenHeight = getHeight();
		Page.loadShadows();
		main = new BrowserView(1, null);
		display.setCurrent(this);
		go(Page.commandText(65));
	}

	/**
	 * Static and routed through Platform.screen, so non-UI code can request a paint. It does
	 * nothing before a screen exists, and with now set it also paints before returning.
	 */
	public static void refresh(boolean now) {
		Controller screen = Platform.screen;
		if (screen != null) {
			screen.repaint();
			if (now) {
				screen.serviceRepaints();
			}
		}
	}

	public BrowserView top() {
		return popups.isEmpty() ? main : (BrowserView) popups.lastElement();
	}

	public void pageChanged() {
		top().updateCommands();
		refresh(false);
	}

	public boolean hasHeader() {
		return !Page.fullScreen;
	}

	public boolean hasFooter() {
		return !Page.fullScreen || !Page.hideFooter;
	}

	public void showPopup(String url, String params, int flags, BrowserView parent) {
		BrowserView view = new BrowserView(flags, parent);
		popups.addElement(view);
		view.handleCommand(url, null, params);
	}

	public void closePopup(BrowserView view) {
		// Closing a popup also drops every popup opened above it, because the vector is cut at its
		// index. A view not in the stack leaves the stack as it is, but the commands are still
		// refreshed.
		int index = popups.indexOf(view);
		if (index >= 0) {
			popups.setSize(index);
		}
		pageChanged();
	}

	public void go(String url) {
		// Any navigation through go first closes all popups, so the new page always shows in main.
		popups.removeAllElements();
		main.handleCommand(url, null, null);
	}

	public void showMenu() {
		showPopup(Page.commandText(115), null, 2, top());
	}

	public void editUrl(String text) {
		editedPage = top().currentTab;
		// The box title follows the same priority that commandAction uses for the typed text: a
		// pending search name first, then Edit for a selected form field, then Address.
		input = new TextBox(searching != null ? searching : editedPage != null && editedPage.selection != null ? "Edit" : "Address",
				text, 1024, TextField.ANY);
		input.addCommand(ok);
		input.addCommand(cancel);
		input.setCommandListener(this);
		display.setCurrent(input);
	}

	public void commandAction(Command command, Displayable displayable) {
		// Every command returns to the canvas and clears searching, so Cancel also ends a pending
		// search. Only OK from this text box acts on the text.
		display.setCurrent(this);
		String name = searching;
		searching = null;
		if (command == ok && displayable == input) {
			String text = input.getString();
			if (name != null) {
				Platform.search(name, text, Page.searchIndex, false);
			} else if (editedPage != null && editedPage.selection != null) {
				editedPage.submit(text, false);
			} else {
				go(text);
			}
		}
	}

	public void alert(String title, String text) {
		Alert alert = new Alert(title, text, null, AlertType.INFO);
		alert.setTimeout(Alert.FOREVER);
		display.setCurrent(alert, this);
	}

	public void setFullScreen(boolean full) {
		Page.fullScreen = full;
		Page.saveSettings();
		main.layout();
		for (int i = 0; i < popups.size(); i++) {
			((BrowserView) popups.elementAt(i)).layout();
		}
		refresh(false);
	}

	public void loadingStarted() {
		loading = true;
		progress = 0;
		refresh(false);
	}

	public void loadingProgress() {
		progress++;
		refresh(false);
	}

	public void loadingFinished() {
		loading = false;
		refresh(false);
	}

	private static void drawText(Graphics g, String text, int x, int y, int color) {
		BrowserView font = Page.font();
		if (font != null) {
			font.useColor(color);
			for (int i = 0; i < text.length(); i++) {
				x += font.drawChar(g, text.charAt(i), x, y);
			}
		}
	}

	protected void paint(Graphics g) {
		main.animate(true);
		Page.resetClip(g);
		main.paint(g);
		for (int i = 0; i < popups.size(); i++) {
			((BrowserView) popups.elementAt(i)).paint(g);
		}
		Page.resetClip(g);
		int width = Page.screenWidth;
		if (hasHeader()) {
			Page.fillGradient(g, 0, 0, width, Page.headerHeight, Page.themeColors[0], Page.colors[11]);
			// The title comes from the active tab, or from currentTab when none is active. While
			// main is loading a tab, the header shows that page's address instead of its title.
			Page page = main.activeTab() != null ? main.activeTab() : main.currentTab;
			boolean busy = loading && main.loadingTab != null;
			String title = page == null ? "" : busy ? "Loading " + page.url : page.title;
			drawText(g, title, 3, 2, Page.themeColors[1]);
			if (busy) {
				// The bar grows by 20 px per progress step and wraps at the screen width. For
				// example, at width 240, progress 5 draws 120 px and progress 11 draws 0.
				Page.fillRect(g, 0, Page.headerHeight - 2, (progress * 20 + 20) % width, 2, Page.colors[18]);
			}
		}
		if (hasFooter()) {
			int y = Page.screenHeight - Page.footerHeight;
			Page.fillGradient(g, 0, y, width, Page.footerHeight, Page.colors[11], Page.themeColors[0]);
			// Page.leftSoftkey and rightSoftkey index softkeys; the right label is right-aligned
			// by its measured width.
			drawText(g, softkeys[Page.leftSoftkey], 3, y + 2, Page.themeColors[1]);
			String right = softkeys[Page.rightSoftkey];
			drawText(g, right, width - 3 - Page.font().stringWidth(right), y + 2, Page.themeColors[1]);
		}
		if (showKeys) {
			String[] help = { "0 keys", "1 number links", "2/8 page up/down", "4/6 left/right", "5 zoom", "* menu" };
			Page.fillTranslucent(g, 10, 30, width - 20, help.length * 13 + 8, 0xd0000000, true);
			for (int i = 0; i < help.length; i++) {
				drawText(g, help[i], 16, 34 + i * 13, 0xffffff);
			}
		}
		// While a transition runs, each paint asks for the next, so the animation keeps advancing
		// until Page.ease clears the flag.
		if (Page.animating) {
			repaint();
		}
	}

	private void softkey(boolean left) {
		BrowserView view = top();
		// updateCommands runs before the soft-key id is read, so the key acts on the commands of
		// the page shown now.
		view.updateCommands();
		int id = left ? Page.leftSoftkey : Page.rightSoftkey;
		if (softkeyCommands[id] != 0) {
			view.handleCommand(Page.commandText(softkeyCommands[id]), null, null);
		}
	}

	protected void keyPressed(int keyCode) {
		showKeys = false;
		BrowserView view = top();
		// Key code -6 is taken as the left soft key and -7 as the right; the star key opens the
		// menu.
		if (keyCode == -6 || keyCode == -7) {
			softkey(keyCode == -6);
		} else if (keyCode == KEY_STAR) {
			showMenu();
		} else if (view.currentTab != null) {
			// Number keys reach the view as raw key codes, so digit shortcuts work. Every other
			// key is turned into a game action first.
			view.handleKey(keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9 ? keyCode : getGameAction(keyCode), 0);
		}
		pageChanged();
	}

	protected void keyRepeated(int keyCode) {
		keyPressed(keyCode);
	}

	protected void pointerPressed(int x, int y) {
		pressX = x;
		pressY = y;
		if (hasFooter() && y >= Page.screenHeight - Page.footerHeight) {
			softkey(x < Page.screenWidth / 2);
			return;
		}
		top().pointerPressed(x, y);
	}

	protected void pointerDragged(int x, int y) {
		top().pointerDragged(x, y);
	}

	protected void pointerReleased(int x, int y) {
		BrowserView view = top();
		view.pointerReleased();
		// A release within 4 px of the press on both axes counts as a click. A larger movement was
		// a drag, which pointerDragged has already scrolled.
		if (Math.abs(x - pressX) < 4 && Math.abs(y - pressY) < 4) {
			view.pointerClick(x, y);
		}
		pageChanged();
	}
}
