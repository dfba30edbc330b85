/*
 * Runs the browser as a MIDlet and holds the state and helpers that the rest of the suite reads
 * through static fields. startApp builds the Controller only the first time it runs, so `screen`
 * stays null until then. Background work runs on a fresh thread per call. A delayed sync is
 * registered in Page.syncTask, which a Task of kind 31 checks before it syncs. quit saves the
 * settings and then ends the MIDlet.
 */
package unnamed;

import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connection;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import multime.MultiME;

/*
 * The browser's MIDlet and the suite's shared services: threads, the text table and record helpers.
 */
public final class Platform extends MIDlet {
	public static Platform instance;
	public static Controller screen;
	public static Messenger notifier;
	public static boolean needsHandshake;
	public static int serverAttempt = -1;
	public static boolean offline;

	/**
	 * The two arrays are parallel: the text at index i belongs to the id at index i, so both must
	 * keep the same length and order.
	 */
	private static final int[] messageIds = { 55, 71, 87, 118, 120, 121, 122, 123, 124, 135 };
	private static final String[] messageTexts = { "Sending failed", "Message sent", "The server keys have expired",
			"The proxy refused the connection", "Connection failed", "Host not found", "Invalid address", "Not connected",
			"Invalid data from the server", "Invalid message" };

	public Platform() {
		instance = this;
	}

	/**
	 * Finds the id by linear search, so message(120) gives "Connection failed", while an unlisted
	 * id such as 5 gives "Error 5".
	 */
	public static String message(int id) {
		for (int i = 0; i < messageIds.length; i++) {
			if (messageIds[i] == id) {
				return messageTexts[i];
			}
		}
		return "Error " + id;
	}

	public static void start(Runnable task) {
		new Thread(task).start();
	}

	public static void schedule(Runnable task) {
		start(task);
	}

	/**
	 * A null or any other type matches no branch and is skipped, and every Throwable thrown by
	 * close is swallowed.
	 */
	public static void closeQuietly(Object o) {
		try {
			if (o instanceof Connection) {
				((Connection) o).close();
			} else if (o instanceof InputStream) {
				((InputStream) o).close();
			} else if (o instanceof OutputStream) {
				((OutputStream) o).close();
			}
		} catch (Throwable t) {
		}
	}

	public static int addRecord(RecordStore rs, byte[] data) throws Exception {
		return rs.addRecord(data, 0, data.length);
	}

	public static void deleteStore(String name) {
		try {
			MultiME.deleteRecordStore(name, "d");
		} catch (Throwable t) {
		}
	}

	public static void closeStore(RecordStore rs) {
		try {
			rs.closeRecordStore();
		} catch (Throwable t) {
		}
	}

	// each task gets a thread of its own: an exchange's reader must not wait behind a sync that waits for it
	public static void post(Task task) {
		start(task);
	}

	/**
	 * The task waits until runAt, ten seconds from now. An older task that is still waiting then
	 * finds Page.syncTask is no longer itself and skips its sync.
	 */
	public static void scheduleSync() {
		Task task = new Task(31);
		task.view = screen.main;
		task.runAt = System.currentTimeMillis() + 10000;
		Page.syncTask = task;
		post(task);
	}

	// asks for the query, then opens the chosen search entry's address with it in place of %s
	public static void search(String name, String query, int index, boolean keep) {
		// An empty query stores the entry's name in screen.searching and opens an empty address
		// editor instead of loading anything.
		if (query.length() == 0) {
			screen.searching = name;
			screen.editUrl("");
			return;
		}
		String address = (String) Page.entryAt(Page.searches, Page.searchIndex)[0];
		int at = address.indexOf("%s");
		screen.go(at < 0 ? address + Page.urlEncode(query) : address.substring(0, at) + Page.urlEncode(query) + address.substring(at + 2));
	}

	public static void quit() {
		Page.saveSettings();
		instance.notifyDestroyed();
	}

	protected void startApp() {
		// startApp can run again after a pause, so the null check keeps Page.init and the
		// Controller to a single setup.
		if (screen == null) {
			Page.init();
			screen = new Controller(Display.getDisplay(this));
			screen.start();
		}
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}
}
