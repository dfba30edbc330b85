/*
 * Starts the emulator, the test server and a local Python page server once, then runs the browser
 * MIDlet against them. The tests cover the request path over socket and HTTP, the refusal of a bad
 * key signature, navigation, the images toggle and form submission. shown polls the main view
 * until a page finishes loading, and text reads a page's private records through reflection so the
 * tests can assert on what was rendered.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

import standin.BrowserServer;

/* The browser against the server stand-in and a page server on this machine. */
public class BrowserTest {
	static final String PAGES = "localhost:8123/";
	static BrowserServer server;
	static Process pages;

	@BeforeClass
	public static synchronized void start() throws Exception {
		// Later calls return at once, and synchronized keeps concurrent callers from starting the
		// servers twice.
		if (server != null) {
			return;
		}
		Emulator.start();
		server = BrowserServer.start(0, 0);
		// Serves src/test/resources/pages on port 8123 with CGI enabled, writing its output to
		// target/pages.log. The shutdown hook stops the process when the JVM exits.
		pages = new ProcessBuilder("python3", "-m", "http.server", "--cgi", "8123").directory(new File("src/test/resources/pages"))
				.redirectErrorStream(true).redirectOutput(new File("target/pages.log")).start();
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				pages.destroy();
			}
		});
		// Gives the page server a second to start listening before the browser's first request.
		Thread.sleep(1000);
		new Platform().startApp();
		// Points the browser at the test server's socket and HTTP ports only after startApp has
		// run Page.init.
		Page.serverUrls = new String[] { "socket://localhost:" + server.socketPort(), "http://localhost:" + server.httpPort() + "/" };
		shown(Platform.screen.main, "Start");
	}

	// sends one request, again when the server keys came first, as Page.load does; gives the title
	static String title(String url) throws Exception {
		// Makes at most three attempts. An IOException is retried only while bit 4 or 8 of the
		// stream status is set, and otherwise it is rethrown.
		for (int attempt = 0; attempt < 3; attempt++) {
			// Slot 53 of the 60-slot request carries the URL. The reply must begin with the byte
			// 'T' followed by the title as UTF.
			Object[] msg = new Object[60];
			msg[53] = url;
			ConnectionInputStream stream = BrowserView.send(msg, new int[60]);
			try {
				DataInputStream in = new DataInputStream(stream);
				assertEquals('T', in.readByte());
				String title = in.readUTF();
				stream.close();
				stream.stop();
				return title;
			} catch (IOException e) {
				if ((stream.getStatus() & 12) == 0) {
					throw e;
				}
			}
		}
		throw new AssertionError("no answer");
	}

	@Test
	public void requestReachesTheServerOverBothTransports() throws Exception {
		assertEquals("Index", title(PAGES + "index.html"));
		byte[] session = Page.sessionId;
		BrowserView connection = Page.socketConnection;
		assertEquals("Long", title(PAGES + "long.html"));
		// Both socket requests must reuse the same session id and connection object.
		assertTrue(Page.sessionId == session && Page.socketConnection == connection && connection != null);
		Page.forceHttp = true;
		// Forcing HTTP, requiring a handshake and resetting the attempt index moves the next
		// request onto the HTTP server.
		Platform.needsHandshake = true;
		Platform.serverAttempt = -1;
		assertEquals("Form", title(PAGES + "form.html"));
		assertTrue(Page.primaryServer().startsWith("http://"));
		// session 256 has keys of its own that both ends agree on: no new handshake
		Page.sessionCounter = 256;
		assertEquals("Index", title(PAGES + "index.html"));
		// The counter moves from 256 to 257.
		assertEquals(257, Page.sessionCounter);
		Page.forceHttp = false;
	}

	@Test
	public void aWrongSignatureIsRefused() throws Exception {
		// Builds a one-word modulus, the current server time and a made-up signature, then calls
		// the private initKeys through reflection. Rejecting the signature must clear both the
		// modulus and the encrypted secret.
		Page.publicModulus = new int[32];
		Page.publicModulus[0] = 1;
		Page.serverTime = System.currentTimeMillis();
		Page.signature = new int[40];
		Page.signature[39] = 12345;
		Method initKeys = BrowserView.class.getDeclaredMethod("initKeys", new Class[0]);
		initKeys.setAccessible(true);
		initKeys.invoke(null, new Object[0]);
		assertNull(Page.publicModulus);
		assertNull(Page.encryptedSecret);
	}

	// waits until the view shows a loaded page with that title
	static Page shown(BrowserView view, String title) throws Exception {
		// Polls for up to ten seconds for a page with status 5 and the exact title. On failure the
		// error shows what the view holds at that point.
		for (int i = 0; i < 100; i++) {
			Page page = view.currentTab;
			if (page != null && page.status == 5 && title.equals(page.title)) {
				return page;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("not shown: " + title + ", but " + (view.currentTab == null ? null : view.currentTab.title + " " + view.currentTab.status + " " + text(view.currentTab)));
	}

	@Test
	public void opensAPageFollowsALinkAndGoesBack() throws Exception {
		BrowserView view = Platform.screen.main;
		view.handleCommand(PAGES + "index.html", null, null);
		Page index = shown(view, "Index");
		// The first DOWN focuses the link to long.html.
		view.handleKey(Canvas.DOWN, 0);
		assertEquals("http://" + PAGES + "long.html", index.focusedLink());
		view.handleKey(Canvas.FIRE, 0);
		Page longPage = shown(view, "Long");
		assertTrue(longPage.contentHeight() > view.viewHeight());
		view.handleKey(Canvas.KEY_NUM8, 0);
		// KEY_NUM8 scrolls by one view height minus one line step, so one line stays in sight.
		assertEquals(view.viewHeight() - longPage.lineStep(), longPage.scrollY());
		view.handleCommand(Page.commandText(81), null, null);
		// Commands 81 and 82 must return the very same Page objects, which the identity checks
		// show are not reloaded.
		assertTrue(shown(view, "Index") == index);
		view.handleCommand(Page.commandText(82), null, null);
		assertTrue(shown(view, "Long") == longPage);
	}

	@Test
	public void theImagesToggleReachesTheServer() throws Exception {
		BrowserView view = Platform.screen.main;
		view.handleCommand(PAGES + "home.html", null, null);
		Page home = shown(view, "Home");
		// The "[fern]" entry appears only while images are on, so each toggle reloads Home and
		// flips whether it is present.
		assertTrue(text(home).indexOf("[fern]") >= 0);
		view.handleCommand("timg:" + Page.commandText(83), null, null);
		home = ListTest.after(home, "Home");
		assertTrue(text(home).indexOf("[fern]") < 0);
		view.handleCommand("timg:" + Page.commandText(83), null, null);
		assertTrue(text(ListTest.after(home, "Home")).indexOf("[fern]") >= 0);
	}

	static String text(Page page) throws Exception {
		Field field = Page.class.getDeclaredField("records");
		field.setAccessible(true);
		StringBuffer text = new StringBuffer();
		Vector records = (Vector) field.get(page);
		for (int i = 0; i < records.size(); i++) {
			Object[] record = (Object[]) records.elementAt(i);
			// Appends the second field of each record and '|', then the third field and '|' when
			// that field is a String.
			text.append(record[1]).append('|').append(record.length > 2 && record[2] instanceof String ? record[2] + "|" : "");
		}
		return text.toString();
	}

	@Test
	public void submitsAFormWithEveryKindOfField() throws Exception {
		BrowserView view = Platform.screen.main;
		view.handleCommand(PAGES + "form.html", null, null);
		Page form = shown(view, "Form");
		view.handleKey(Canvas.DOWN, 0);
		view.handleKey(Canvas.FIRE, 0);
		// Submits with an empty value before the later fields are filled in.
		form.submit("", false);
		view.handleKey(Canvas.DOWN, 0);
		view.handleKey(Canvas.DOWN, 0);
		view.handleKey(Canvas.FIRE, 0);
		view.handleKey(Canvas.DOWN, 0);
		view.handleKey(Canvas.FIRE, 0);
		// The popup editor for the field receives "red" as its command.
		shown(Platform.screen.top(), "").view.handleCommand("red", null, null);
		view.handleKey(Canvas.DOWN, 0);
		view.handleKey(Canvas.FIRE, 0);
		BrowserView choices = shown(Platform.screen.top(), "").view;
		choices.handleKey(Canvas.DOWN, 0);
		choices.handleKey(Canvas.FIRE, 0);
		// The list picks one more option with DOWN and FIRE, then closes with command 113, which
		// must bring the main view back on top.
		choices.handleCommand(Page.commandText(113), null, null);
		assertEquals(view, Platform.screen.top());
		view.handleCommand(Page.commandText(92), null, null);
		String sent = text(shown(view, "Sent"));
		// The sent page must echo an empty name, the secret field, colour=red and three fruit
		// values, and must not contain news.
		assertTrue(sent, sent.indexOf("|name=|") >= 0 && sent.indexOf("secret=|") >= 0 && sent.indexOf("colour=red") >= 0);
		assertTrue(sent, sent.indexOf("fruit=apple") >= 0 && sent.indexOf("fruit=pear") >= 0 && sent.indexOf("fruit=plum") >= 0);
		assertTrue(sent, sent.indexOf("news") < 0);
	}
}
