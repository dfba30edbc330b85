/*
 * Runs a browser's page views and the encrypted chunked link to its server, and supplies the
 * hashing, keyed-MAC, stream-cipher, random and inflate helpers that link needs. A view takes
 * commands, keys and pointer events, keeps its back/forward list in entries at position index, and
 * paints the current Page with scrollbars through a ring-style back buffer. The static send picks
 * a server and calls writeRequest, which builds a delta-encoded request as signed, encrypted
 * chunks and starts a thread whose run calls connect. connect writes the request and, for the
 * first request on a connection, reads the reply in readResponse, handing data to
 * ConnectionInputStream objects found by exchange id. The fields have different meanings in each
 * role, so check which constructor built an object before reading a field.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.SocketConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import multime.MultiME;

/*
 * One class serving several roles, chosen by constructor: page view,
 * server connection, font renderer, SHA-256, HMAC, random generator,
 * RC4 and inflater.
 */
public final class BrowserView implements Runnable {
	/**
	 * Parsed once in the static block; initKeys raises the server's signature to this value with
	 * Page.modExp to check it.
	 */
	public static int[] serverKey;
	public ImageCache currentCache;
	public Image backBuffer;
	public Object pendingOut;
	public int left;
	public int runMode;
	/**
	 * Inner hash of the keyed-MAC role; the keyed-MAC constructor creates it and feeds ipad before
	 * any data.
	 */
	private BrowserView hash;
	public ChunkBuffer request;
	public long deadlineStart;
	public byte[] opad;
	public byte[] block;
	public byte[] ipad;
	public byte[] tmp;
	public BrowserView macOut;
	public Connection connection;
	public boolean sent;
	public BrowserView macIn;
	public DataInputStream input;
	public DataOutputStream output;
	public int timeout;
	public boolean keepSession;
	public BrowserView inflater;
	public BrowserView peer;
	public Page extraPage;
	public BrowserView encIn;
	/**
	 * In a view, the back/forward list of Object[] page entries; in a connection, the
	 * ConnectionInputStream of every open exchange.
	 */
	public Vector entries;
	public String errorMessage;
	/**
	 * In the hash role the 64-word message schedule; in the font role the alpha value of each of
	 * the 8 shade levels.
	 */
	public int[] schedule;
	/**
	 * Meaning depends on the role: the content width without scrollbar in a view, a hash word, the
	 * last reused cache slot in a font, the progress step put into the error text of a connection,
	 * or the input bytes consumed by one inflate call.
	 */
	public int state;
	public int height;
	public int width;
	public BrowserView encOut;
	public int top;
	public ImageCache[] caches;
	public Page currentTab;
	public Page loadingTab;
	/**
	 * In a view, kind bits read by hasFlag: 2 marks a menu popup that forwards commands to peer, 8
	 * a centered overlay, 1 a view that keeps a back buffer; in an inflater, the number of unread
	 * bits left in the current byte.
	 */
	public int flags;
	public int index;
	public int targetIndex;
	public int scrollX;
	public int scrollY;
	public int slideOffset;
	public int offX;
	public int offY;
	public int copyFrom;
	public int lastIndex;
	public int dragMode;
	public int dragPos;
	public short[] literalTree;
	public short[] distLengths;
	public Object pendingIn;
	public Object pendingConn;
	public boolean finished;

	static {
		// Each pair of hex characters from the "key" application property, or the built-in
		// default, becomes one byte; "ff" for example becomes (byte) 255, which is -1.
		MultiME.classLoaded("d");
		String hex;
		byte[] modulus = new byte[(hex = Page.appProperty("key") != null ? Page.appProperty("key")
				: "c1dd7ab77e2c967746fe10681026c920f864811321bcb8be6bbfa5a03fda4e16c9c8db3af280f7703366e778e93c55e7159a8852d2b1381e521a337f22b1406cddf41a3114aecb4f4bfe79e0c5aa2ba8824fc989cb8bdcbf8ec5cef5176bfd4059f229b91bfa025126b295f9c409e75f6f6415ee094fd7f5dfd395a1f431668c5a08e88de891dc4dd38d4e9aa9b9c00dc604a0428e3aa5a28ccfa75af099147b")
				.length() >> 1];
		for (int i = 0; i < modulus.length; i++) {
			modulus[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		// Page.toInts turns those bytes into the int form that Page.modExp works on.
		serverKey = Page.toInts(modulus, 0, 160);
	}

	/**
	 * Checks run in a fixed order and the first match returns: menu:, forwarding from popups,
	 * nint:, dialog:, overlay:, the tssr:/timg: modifiers, an open selection list, the quick menu,
	 * and finally the numeric command id. Moving a check changes which handler sees a command.
	 */
	public final synchronized void handleCommand(String command, String target, String params) {
		if (command.length() == 0) {
			return;
		}
		// Element 7 of the current page's entry carries its scroll and position data; copying it
		// into the history slot first lets a later return restore the same place.
		if (currentTab != null && index >= 0) {
			((Object[]) entries.elementAt(index))[7] = currentTab.entry()[7];
		}
		// Reloads force fresh content unless a tssr: or timg: modifier cleared this below.
		boolean force = true;
		int id = Page.commandId(command);
		int pageId = -1;
		if (currentTab != null) {
			pageId = Page.commandId(currentTab.url);
		}
		if (Page.hasPrefix(command, "menu:")) {
			Platform.screen.showPopup(Page.afterPrefix(command), params, 2, this);
			return;
		}
		// A menu popup passes every command to its peer except 115, which reopens its own menu.
		// 114 goes on only when the peer is also a menu, so it closes a chain of menus but never
		// reaches the page view, where 114 would go back in history.
		if (currentTab != null && hasFlag(2)) {
			if (id == 115) {
				currentTab.showMenu();
				return;
			}
			Platform.screen.closePopup(this);
			if (id != 114 || peer.hasFlag(2)) {
				peer.handleCommand(command, target, params);
			}
			return;
		}
		if (currentTab != null && hasFlag(8) && pageId == 76) {
			Platform.screen.closePopup(this);
			if (id != 114) {
				peer.handleCommand(command, target, params);
			}
			return;
		}
		// nint: commands are dropped on internal pages; elsewhere the prefix is stripped and the
		// id recomputed.
		if (Page.hasPrefix(command, "nint:")) {
			if (currentTab != null && currentTab.isInternal()) {
				return;
			}
			id = Page.commandId(command = Page.afterPrefix(command));
		}
		if (Page.hasPrefix(command, "dialog:")) {
			Platform.screen.showPopup(Page.afterPrefix(command), params, 4, this);
			return;
		}
		if (Page.hasPrefix(command, "overlay:")) {
			Platform.screen.showPopup(Page.afterPrefix(command), params, 8, this);
			return;
		}
		boolean toggleImages = false;
		// The modifiers toggle a setting and go on with the command after the prefix, so "tssr:"
		// plus the reload command text flips the mode and reloads through case 83 with force
		// false.
		if (Page.hasPrefix(command, "tssr:")) {
			Page.ssrMode = !Page.ssrMode;
			id = Page.commandId(command = Page.afterPrefix(command));
			force = false;
		}
		if (Page.hasPrefix(command, "timg:")) {
			toggleImages = true;
			id = Page.commandId(command = Page.afterPrefix(command));
			force = false;
		}
		// A selection popup: 115 closes it, 113 submits the chosen values, 114 just closes, and
		// anything else is taken as the chosen option.
		if (currentTab != null && currentTab.selecting) {
			if (id == 115) {
				currentTab.closeSelect(false);
				return;
			}
			if (id == 113) {
				// submit all chosen values separated by NUL
				Page page = peer.currentTab;
				Hashtable values = currentTab.formValues;
				StringBuffer buffer = new StringBuffer();
				Enumeration enumeration = values.elements();
				while (enumeration.hasMoreElements()) {
					if (buffer.length() != 0) {
						buffer.append("\0");
					}
					buffer.append((String) enumeration.nextElement());
				}
				page.submit(buffer.toString(), false);
			} else if (id != 114) {
				if (pageId == 54) {
					int choice = Integer.parseInt(command);
					// Outside the bookmark and history lists the command is a 1-based number, so
					// "3" selects slot 2; inside them the first three fields of the chosen entry
					// are copied to Page.editEntry and the peer refreshes with postData "keep".
					if (Page.currentList != Page.bookmarks && Page.currentList != Page.history) {
						Page.selectedSlot = choice - 1;
					} else {
						Object[] entry = (Object[]) Page.currentList.elementAt(choice);
						for (int n = 0; n < 3; n++) {
							Page.editEntry[n] = entry[n];
						}
						peer.currentTab.postData = "keep";
						peer.refresh();
					}
				} else {
					peer.currentTab.submit(command, false);
				}
			}
			Platform.screen.closePopup(this);
			return;
		}
		if (Page.quickMenu && id == 115 && currentTab != null) {
			currentTab.showMenu();
			return;
		}
		switch (id) {
			case 39:
				Platform.screen.setFullScreen(!Page.fullScreen);
				return;
			case 41:
				moveEntry(Page.searches, -1);
				return;
			case 42:
				moveEntry(Page.searches, 1);
				return;
			case 49:
				// With sync off, 49 falls to the end of the switch and does nothing more.
				if (Page.syncEnabled) {
					Task task;
					(task = new Task(31)).view = this;
					Platform.post(task);
					return;
				}
				break;
			case 53:
				{
					// An optional "b" parameter replaces the stored address before it is
					// URL-encoded into the title request.
					if (Page.param(params, "b") != null) {
						Page.editEntry[0] = Page.param(params, "b");
					}
					handleCommand(new StringBuffer().append("server:gettitle?u=")
							.append(Page.urlEncode((String) Page.editEntry[0])).toString(), null, null);
					return;
				}
			case 79:
				Platform.quit();
				return;
			case 80:
				currentTab.selection = null;
				Platform.screen.editUrl("www.");
				return;
			case 81:
				goHistory(-1, 0);
				return;
			case 82:
				goHistory(1, 0);
				return;
			case 83:
				reload(force, toggleImages);
				return;
			case 92:
			case 93:
			case 96:
				{
					// Marks the form with "s"=1 and resubmits the current URL with the page's form
					// parameters.
					currentTab.formValues.put("s", "1");
					handleCommand(currentTab.url, currentTab.url, currentTab.formParams());
					return;
				}
			case 94:
				{
					String base;
					if ((base = currentTab.baseUrl()) != null && base.length() > 0 && !base.startsWith("myopera:///b/f/")) {
						handleCommand(new StringBuffer().append(base).append("/c/").toString(), currentTab.url,
								currentTab.formParams());
						return;
					}
					break;
				}
			case 97:
				moveEntry(Page.bookmarks, -1);
				return;
			case 98:
				moveEntry(Page.bookmarks, 1);
				return;
			case 110:
				stopLoading();
				return;
			case 113:
				Platform.screen.closePopup(this);
				return;
			case 114:
				Page.editing = false;
				// In a view without bit 1, back just closes it; otherwise it steps back, or
				// re-shows the current entry when the page keeps no history, and opens command
				// text 65 when there is nowhere to go.
				if (!hasFlag(1)) {
					Platform.screen.closePopup(this);
					return;
				}
				goHistory(currentTab != null && currentTab.noHistory ? 0 : -1, 65);
				return;
			case 116:
				{
					// Page 73 resets its form and goes back; pages 101, 100, 45, 44, 52 and 89
					// save a list entry; page 47 starts from the search list; any other page does
					// nothing more.
					if (pageId == 73) {
						currentTab.resetForm();
						goHistory(currentTab != null && currentTab.noHistory ? 0 : -1, 0);
						return;
					}
					if (pageId != 101 && pageId != 100 && pageId != 45 && pageId != 44 && pageId != 52 && pageId != 89) {
						if (pageId == 47) {
							currentTab.fillList(Page.searches);
							Page.searchIndex = Page.searches.size() - 1;
							Platform.screen.go(Page.commandText(109));
							return;
						}
						break;
					}
					Platform.screen.closePopup(this);
					Vector list;
					// Pages 100 and 89 save into speed dials when a slot is chosen and into
					// bookmarks otherwise; the rest pick by id, so 52 gives speed dials, 101
					// bookmarks and 45 searches.
					if (pageId != 100 && pageId != 89) {
						list = pageId == 52 ? Page.speedDials : pageId > 47 ? Page.bookmarks : Page.searches;
					} else if (Page.selectedSlot >= 0) {
						list = Page.speedDials;
					} else {
						list = Page.bookmarks;
					}
					currentTab.fillList(list);
					// keepSession makes the peer's reload skip the slide animation and repaint
					// fully.
					if (pageId != 89) {
						peer.keepSession = true;
						peer.reload(true, false);
					}
					// Ids above 47 edit bookmarks or speed dials, so a sync command is issued when
					// the signed-in user differs from the last synced one.
					if (pageId > 47) {
						Page.editing = false;
						if (Page.userId != Page.syncedUserId) {
							handleCommand(Page.commandText(49), null, null);
							return;
						}
					}
					break;
				}
			case 117:
				currentTab.setExpanded(true);
				return;
			case 119:
				currentTab.savePage();
				return;
			case 120:
				Platform.screen.showMenu();
				return;
			case 121:
				// Case 121 confirms an action chosen by the current page id; unknown ids do
				// nothing.
				switch (pageId) {
					case 32:
						Page.recentUrls.removeAllElements();
						Page.history.removeAllElements();
						Platform.deleteStore("h1");
						Page.saveSettings();
						Platform.screen.closePopup(this);
						Platform.screen.go(Page.commandText(65));
						return;
					case 33:
						Platform.screen.closePopup(this);
						Platform.screen.go("server:reset");
						return;
					case 43:
					case 50:
					case 99:
						{
							Vector list = pageId == 99 ? Page.bookmarks : pageId == 50 ? Page.speedDials : Page.searches;
							int selected = peer.bookmarkIndex();
							if (list != null) {
								Object[] entry;
								(entry = Page.entryAt(list, selected))[1] = "";
								entry[0] = list == Page.speedDials ? "www." : "";
								entry[2] = null;
								// An entry with status 'a' is removed, or kept as status 'S' if it
								// is a speed dial so slot positions do not shift; any other status
								// becomes 'R'.
								if (Page.intField(entry, 5) == 'a') {
									if (list != Page.speedDials) {
										list.removeElementAt(selected);
									} else {
										entry[5] = new Integer('S');
									}
								} else {
									entry[5] = new Integer('R');
								}
								Page.saveList(list, true);
							}
							Platform.screen.closePopup(this);
							peer.keepSession = true;
							peer.reload(true, false);
							if (pageId != 99 && pageId != 50) {
								return;
							}
							Page.editing = false;
							if (Page.userId != Page.syncedUserId) {
								handleCommand(Page.commandText(49), null, null);
								return;
							}
							return;
						}
					case 126:
						Platform.screen.closePopup(this);
						peer.refresh();
						return;
					default:
						return;
				}
			case 122:
				Page.editing = false;
				Platform.screen.closePopup(this);
				if (pageId == 126) {
					Page.confirmPending = false;
					return;
				}
				break;
			default:
				{
					// List prefixes carry an index into the matching list that Page.entryIndex
					// reads back.
					if (Page.hasPrefix(command, "bookmark:")) {
						Platform.screen.go(new StringBuffer().append("ext:")
								.append((String) Page.entryAt(Page.bookmarks, Page.entryIndex(command))[0]).toString());
						return;
					}
					if (Page.hasPrefix(command, "search:")) {
						Page.searchIndex = Page.entryIndex(command);
						Platform.search((String) Page.entryAt(Page.searches, Page.searchIndex)[1], "", 0, false);
						return;
					}
					if (Page.hasPrefix(command, "speeddial:")) {
						if (Page.isEmpty(Page.entryAt(Page.speedDials, Page.entryIndex(command)))) {
							Platform.screen.go(new StringBuffer().append("dialog:").append(Page.commandText(52)).toString());
							return;
						}
						String url;
						if (!(url = (String) Page.entryAt(Page.speedDials, Page.entryIndex(command))[0]).equals("www.")) {
							Platform.screen.go(new StringBuffer().append("ext:").append(url).toString());
							return;
						}
						break;
					}
					Object[] entry;
					if (Page.hasPrefix(command, "history:")) {
						entry = (Object[]) Page.history.elementAt(Page.entryIndex(command));
					} else {
						// ext: is stripped; an empty remainder is ignored, and other commands
						// become a new four-field entry holding the URL and params.
						if (Page.hasPrefix(command, "ext:") && (command = Page.afterPrefix(command)).length() == 0) {
							return;
						}
						(entry = new Object[4])[0] = command;
						entry[3] = params;
					}
					// target is handed to open as its postData argument.
					open(entry, target, false, toggleImages, false, false);
					break;
				}
		}
	}

	/**
	 * Stops the active load first. Unless reloading, an existing Page for the entry is shown at
	 * once; otherwise a new Page loads and reports back through pageStateChanged, and showPage
	 * runs when it reaches status 4.
	 */
	private void open(Object[] page, String postData, boolean reload, boolean toggleImages, boolean force, boolean back) {
		stopLoading();
		Page targetTab = Page.findPage(page);
		if (!reload && targetTab != null) {
			targetTab.setEntry(page);
			showPage(targetTab, back);
			pageStateChanged(targetTab);
			return;
		}
		loadingTab = new Page(this);
		loadingTab.reloaded = reload;
		loadingTab.setEntry(page);
		loadingTab.toggleImages = toggleImages;
		loadingTab.load(postData, force);
	}

	/**
	 * challenge must hold at least 32 bytes and is rewritten twice in place: by the entropy
	 * digest, then by the first 32 bytes of output. The returned generator is keyed with that
	 * digest and seeded with Page.serverId.
	 */
	public static synchronized BrowserView newGenerator(byte[] challenge) {
		Page.seedRandom(Page.randomCounter++);
		Page.entropy.digest(challenge);
		Page.entropy.update(challenge, 0, 32);
		BrowserView generator;
		(generator = new BrowserView(0)).initHmac(challenge, 0);
		generator.seed(Page.serverId, Page.serverId.length);
		generator.nextBytes(challenge, 0);
		return generator;
	}

	/**
	 * Random-generator role: block holds the 64-byte seed and tmp the 32-byte chaining value used
	 * by seed and nextBytes.
	 */
	public BrowserView(int unused) {
		block = new byte[64];
		tmp = new byte[32];
	}

	private void disconnect() {
		request = null;
		forgetConnection(this);
		// streams are closed on another thread so a hanging close cannot block this one
		DataOutputStream pOut = output;
		DataInputStream pIn = input;
		Connection pConn = connection;
		Platform.start(new BrowserView(pOut, pIn, pConn));
		output = null;
		input = null;
		connection = null;
		finished = true;
		markDone(0);
	}

	private void initHmac(byte[] key, int offset) {
		// peer becomes a keyed-MAC object keyed with the 32 bytes at offset.
		peer = new BrowserView(key, offset);
	}

	/**
	 * Clears the shared socket only when it belongs to this view, so a newer connection is not
	 * dropped.
	 */
	private static synchronized void forgetConnection(BrowserView view) {
		if (Page.socketConnection == view) {
			Page.socketConnection = null;
		}
	}

	/**
	 * The inflater is stored before the check so a kept session reuses its window; without one the
	 * link closes and both the session id and inflater are cleared.
	 */
	public final void finish() {
		// keep the inflater for the next request
		Page.savedInflater = inflater;

		if (!keepSession)
		{
			disconnect();
			Page.sessionId = null;
			Page.savedInflater = null;
		}
	}

	/**
	 * Probe role, run by connect before the first connection; owner is not kept.
	 */
	private BrowserView(BrowserView owner) {
		runMode = 1;
	}

	/**
	 * Inflater role with a 32768-byte window.
	 */
	private BrowserView(int unused, int unused2) {
		this(new byte[32768]);
	}

	/**
	 * Keyed-MAC role: 32 key bytes go into both pads and the other 32 stay zero, so after the XOR
	 * they hold only the pad constants. The inner hash is primed with ipad here and again at each
	 * macFinish, so data can be fed at once.
	 */
	private BrowserView(byte[] key, int offset) {
		hash = new BrowserView(0, 0, 0, 0, 0);
		opad = new byte[64];
		ipad = new byte[64];
		tmp = new byte[32];
		System.arraycopy(key, offset, opad, 0, 32);
		System.arraycopy(key, offset, ipad, 0, 32);
		for (int i = 0; i < 64; i++) {
			ipad[i] ^= 0x36;
			opad[i] ^= 0x5c;
		}
		hash.update(ipad, 0, 64);
	}

	private void macUpdateInt(int value) {
		hash.updateInt(value);
	}

	public static synchronized ConnectionInputStream send(Object[] msg, int[] types) throws IOException {
		BrowserView view = Page.socketConnection;
		if (Platform.needsHandshake) {
			if (view != null) {
				view.disconnect();
				view = null;
			}
			if (Page.forceHttp) {
				Page.transport = 2;
			}
			// try the next server that matches the transport
			int transport;
			do {
				Platform.serverAttempt++;
				if (Platform.serverAttempt >= Page.serverUrls.length) {
					Platform.serverAttempt = -1;
					return null;
				}
				transport = Page.transport;
			} while (Page.serverUrls[Platform.serverAttempt].startsWith("socket://") ? transport == 2 : transport == 1);
			Page.serverIndex = Platform.serverAttempt;
			Page.sessionId = null;
			Page.savedInflater = null;
			resetKeys();
			Page.saveSettings();
		}
		// Only a socket server is remembered in Page.socketConnection and reused; other servers
		// get a new object for each request.
		if (view == null) {
			view = new BrowserView();
			if (Page.serverUrls[Page.serverIndex].startsWith("socket://")) {
				Page.socketConnection = view;
			}
		}
		return view.writeRequest(msg, types);
	}

	/**
	 * Clears the partial block and schedule and loads the fixed starting values of the eight hash
	 * words; left counts message bytes, width is the fill of the 4-byte block and top the count of
	 * buffered words.
	 */
	private void resetState() {
		left = 0;
		width = 0;
		for (int i = 0; i < block.length; i++) {
			block[i] = 0;
		}
		top = 0;
		for (int i = 0; i < schedule.length; i++) {
			schedule[i] = 0;
		}
		dragPos = 1779033703;
		dragMode = -1150833019;
		lastIndex = 1013904242;
		copyFrom = -1521486534;
		offY = 1359893119;
		timeout = -1694144372;
		state = 528734635;
		height = 1541459225;
	}

	/**
	 * The size loop and the writing loop must handle every field the same way, since the buffer is
	 * sized to total in advance and trimmed to it at the end. The first request on a connection
	 * also writes the handshake header, and each value is compared with Page.lastValues and
	 * Page.lastInts so only changes are sent.
	 */
	private synchronized ConnectionInputStream writeRequest(Object[] msg, int[] types) throws IOException {
		Page.syncTask = null;

		// An async request repeats the values sent last time
		String pathname = (String) msg[53];
		// The path is rewritten by transport, socket requests becoming "server:test", and field 38
		// is cleared.
		if ("myopera:async".equals(pathname)) {
			Page.accountSynced = false;
			for (int i = 0; i < msg.length; i++) {
				msg[i] = Page.lastValues[i];
				types[i] = Page.lastInts[i];
			}
			if (Page.transport == 1) {
				msg[53] = "server:test";
			} else {
				msg[53] = "myopera:sync";
			}
			msg[38] = null;
		}

		keepSession = Page.protocolLevel >= 160;

		initKeys();
		setDeadline(240000);

		int headerSize = 0;
		short session = 0;

		int conid;
		// Takes the smallest exchange id from 1 up that is not in use; with 1 and 2 open the new
		// id is 3.
		for (conid = 1; findExchange(conid) != null; conid++) {
		}
		ConnectionInputStream downloader = new ConnectionInputStream();
		entries.addElement(downloader);
		downloader.view = this;
		downloader.handle = conid;

		if (!sent) {
			short number;
			// Without an encrypted secret there are no keys yet, and number -1 below sends the key
			// request instead.
			if (Page.encryptedSecret == null) {
				number = -1;
			} else {
				// Derive the session keys from the shared secret
				byte[] key;
				(key = tmp)[0] = (byte) (Page.sessionCounter >> 8);
				key[1] = (byte) (Page.sessionCounter & 0xff);
				Page.generator.seed(key, 2);
				Page.generator.nextBytes(key, 0);

				encIn = new BrowserView(key, 0);
				// Both keyed-MAC objects take the 8-byte nonce before any message bytes.
				encIn.macUpdate(Page.nonce, 0, 8);

				Page.generator.nextBytes(key, 0);
				macOut = new BrowserView(key, 0);
				macOut.macUpdate(Page.nonce, 0, 8);

				Page.generator.nextBytes(key, 0);
				macIn = new BrowserView(key, 0, 0);
				// Each cipher runs over 1024 bytes of the spent key buffer so its first 1024
				// keystream bytes are used up before real data.
				macIn.crypt(key, 0, 1024);

				Page.generator.nextBytes(key, 0);
				encOut = new BrowserView(key, 0, 0);
				encOut.crypt(key, 0, 1024);
				number = (short) Page.sessionCounter++; // Session number
			}
			session = number;
			if (number < 0) {
				// no keys yet: ask the server for them
				newBuffer(11);
				request.write(1);
				request.write(1);
				request.write(0);
				newGenerator(Page.deviceId);
				System.arraycopy(Page.deviceId, 0, Page.nonce, 0, 8);
				request.write(Page.nonce);
				Platform.start(this);
				return downloader;
			}
			// 39 is the fixed header (3 tag bytes, 8 device id, 2 session, 2 string length, 16 MAC
			// = 31) plus the 8-byte header of the client-info chunk.
			headerSize = 39 + new StringBuffer().append(Page.clientInfo(0)).append("\0").append(Page.platformName).append("\0")
					.toString().getBytes().length + Page.serverId.length + (keepSession ? Page.clientInfo(1).length() : 0)
					+ Page.encryptedSecret.length;

			inflater = Page.savedInflater;
			Page.savedInflater = null;
			// Unanswered requests left from an earlier link mean the server's state cannot be
			// trusted to match, so the session and inflater are dropped.
			if (Page.pendingRequests > 0) {
				Page.sessionId = null;
				inflater = null;
				Page.pendingRequests = 0;
			}
			// A session chunk is 8 header bytes plus the 8-byte id; without a session the server
			// holds no previous values, so the change cache is emptied and every field is sent.
			if (Page.sessionId != null) {
				headerSize += 8 + Page.sessionId.length;
			} else {
				for (int i = 0; i < 60; i++) {
					Page.lastValues[i] = null;
					Page.lastInts[i] = 0;
				}
				inflater = null;
				Page.accountSynced = false;
			}

			if (inflater == null) {
				// 8 bytes for the empty chunk 16 written when no inflater is kept.
				headerSize += 8;
			}
		}

		types[0] = 6;
		msg[40] = Page.clientInfo(0);
		msg[33] = Page.clientInfo(2);
		if (Page.accountToken == null) {
			Page.updateAccount(false);
		}
		msg[6] = Page.accountToken;
		types[32] = Page.compactMode ? 0 : 5;
		// Starts at 4 for the length int written before the values.
		int accLen = 4;

		// only values that changed since the last request are sent
		for (int i = 0; i < 60; i++) {
			if (msg[i] != null) {
				if (msg[i] instanceof byte[]
						&& (!(Page.lastValues[i] instanceof byte[]) || !Page.sameBytes((byte[]) msg[i], (byte[]) Page.lastValues[i]))) {
					accLen += 5 + ((byte[]) msg[i]).length;
				} else if ((Page.lastValues[i] == null || !msg[i].equals(Page.lastValues[i])) && msg[i] instanceof String) {
					int strsize = Page.utfLength((String) msg[i]);
					accLen += strsize + (strsize <= 254 ? 2 : 5);
				}
			} else if (Page.lastInts[i] != types[i] || Page.lastValues[i] != null) {
				if (types[i] <= 254) {
					accLen += 2;
				} else {
					accLen += 5;
				}
			}
		}
		// 16 covers the exchange-open and first value chunk headers, plus 8 for each further
		// header when the values are split into 65529-byte chunks; 70000 value bytes add one
		// header.
		int total = headerSize + (16 + accLen + 8 * (accLen / 65529));

		// account chunk
		ChunkBuffer account = null;
		// An account chunk is added on logout, on login or signup not yet synced for this user, or
		// when sync is on and something is unsynced.
		if (pathname.equals("myopera:logout")
				|| (pathname.startsWith("myopera:login") || pathname.startsWith("myopera:signup"))
						&& (!Page.accountSynced || Page.userId != Page.loginUserId)
				|| Page.syncEnabled && (!Page.accountSynced || Page.syncPending || Page.userId != Page.syncedUserId)) {
			Page.prepareEntries(Page.bookmarks);
			boolean hasSpeedDials = pathname.startsWith("myopera:login") || (Page.syncFlags & 1) != 0;
			boolean hasBookmarks = pathname.startsWith("myopera:login") || (Page.syncFlags & 2) != 0;

			account = new ChunkBuffer();
			DataOutputStream out = new DataOutputStream(account);
			out.write(6); // account tag
			out.writeUTF(Page.accountName);
			out.writeInt(Page.userId);
			// Bit 3 of the flags byte marks a logout.
			out.write(Page.syncFlags | (pathname.equals("myopera:logout") ? 1 : 0) << 3);
			out.writeUTF(Page.accountPassword);
			out.writeUTF(Page.accountKey);
			// The row count is not known yet, so a zero placeholder is written here and patched
			// through Page.putShort after the loop.
			int pos = account.size();
			out.writeShort(0);
			int count = 0;
			int bookmarklen = hasBookmarks ? Page.bookmarks.size() : 0;
			int isSpeedDial = 0;
			int rows = bookmarklen + (hasSpeedDials ? Page.speedDials.size() : 0);
			boolean sync = false;
			for (int i = 0; i < rows; i++) {
				Object[] row;
				if (i < bookmarklen) {
					row = (Object[]) Page.bookmarks.elementAt(i);
				} else {
					row = (Object[]) Page.speedDials.elementAt(i - bookmarklen);
					isSpeedDial = 1;
				}
				int st;
				// Rows with status 'S' are left out; status 'a' becomes 'A' and both lists are
				// saved afterwards.
				if ((st = Page.intField(row, 5)) != 'S') {
					count++;
					if (st == 'a') {
						row[5] = new Integer('A');
						st = 'A';
						sync = true;
					}
					// Bookmarks send slot 0, speed dials their 1-based position; bookmark rows
					// carry flags 31 and two 16-byte fields, speed dials 28 and neither.
					out.write(isSpeedDial == 0 ? 0 : i - bookmarklen + 1);
					out.write(st);
					int fieldFlags = isSpeedDial == 0 ? 31 : 28;
					out.write(fieldFlags);
					if (isSpeedDial == 0) {
						out.write((byte[]) row[7], 0, 16);
					}
					if ((fieldFlags & 2) != 0) {
						out.write((byte[]) row[8], 0, 16);
					}
					out.writeUTF((String) row[0]);
					out.writeUTF((String) row[1]);
					byte[] base;
					if ((base = (byte[]) row[2]) != null && base.length != 0) {
						out.writeShort(base.length);
						out.write(base, 0, base.length);
					} else {
						out.writeShort(0);
					}
				}
			}
			Page.putShort(count, account.buffer(), pos);
			if (sync) {
				Page.saveList(Page.bookmarks, false);
				Page.saveList(Page.speedDials, false);
			}
			// 25 covers the 8-byte header with its 1 data byte, the closing 8-byte header and the
			// first 8-byte data header; 8 more for each further 65529-byte split.
			total += 25 + account.size() + 8 * (account.size() / 65529);
		}
		newBuffer(total);
		DataOutputStream dos = new DataOutputStream(request);

		int pos = 0;

		if (!sent) {
			// Tag bytes 1, 1, 1 mark a full handshake, against 1, 1, 0 for the key request.
			dos.write(1);
			dos.write(1);
			dos.write(1);
			dos.write(Page.deviceId, 0, 8);
			dos.write(Page.serverId);
			dos.writeShort(session);
			dos.write(Page.encryptedSecret);
			int pos2 = request.size();
			dos.writeUTF(keepSession ? Page.clientInfo(1) : "");

			// Both MACs take everything after the first two bytes; only encIn's 16 bytes are
			// written, while macOut keeps its state for checking the server's reply in connect.
			encIn.macUpdate(request.buffer(), 2, request.size() - 2);
			macOut.macUpdate(request.buffer(), 2, request.size() - 2);

			encIn.macFinish(request.buffer(), request.size(), 16);
			request.setSize(request.size() + 16);
			// Encryption starts at the client-info string, so device id, server id, session number
			// and encrypted secret stay readable.
			macIn.crypt(request.buffer(), pos2, request.size() - pos2);

			// Everything from here on is a chunk, and fixChunks signs and encrypts from this
			// position.
			pos = request.size();
			byte[] data = new StringBuffer().append(Page.clientInfo(0)).append("\0").append(Page.platformName).append("\0")
					.toString().getBytes();
			writeChunkHeader(128, 2, data.length);
			dos.write(data);

			if (Page.sessionId != null) {
				writeChunkHeader(15, 0, 8);
				dos.write(Page.sessionId);
			}

			if (inflater == null) {
				writeChunkHeader(16, 0, 0);
			}
		}

		if (account != null) {
			writeChunkHeader(5, 0, 1);
			dos.write(1);
			int len = account.size();
			// Account bytes are copied straight into the buffer in chunk 10 pieces of at most
			// 65529 bytes, using the room reserved in total.
			for (int i = 0; i < len; i += 65529) {
				int size = Math.min(len - i, 65529);
				writeChunkHeader(10, 0, size);
				System.arraycopy(account.buffer(), i, request.buffer(), request.size(), size);
				request.setSize(request.size() + size);
			}
			writeChunkHeader(6, 0, 0);
			Page.accountSynced = true;
			Page.loginUserId = Page.userId;
		}

		if ("myopera:logout".equals(pathname)) {
			Page.accountSynced = false;
		}

		// Lowered again when the reply sends command 9.
		Page.pendingRequests++;
		writeChunkHeader(5, conid, 0);
		// The first value chunk header claims at most 65529 bytes even though all values are
		// written in one run; the loop below splits them.
		writeChunkHeader(8, conid, Math.min(accLen, 65529));
		dos.writeInt(accLen - 4);

		for (int i = 0; i < 60; i++) {
			if (msg[i] != null) {
				if (msg[i] instanceof byte[]
						&& (!(Page.lastValues[i] instanceof byte[]) || !Page.sameBytes((byte[]) msg[i], (byte[]) Page.lastValues[i]))) {
					// Tags hold the field index in the low bits: 0x40 for byte arrays and long
					// strings, 0x80 for one-byte ints and 0xc0 for four-byte ints.
					dos.write(0x40 | i);
					dos.writeInt(((byte[]) msg[i]).length);
					dos.write((byte[]) msg[i]);
				} else if ((Page.lastValues[i] == null || !msg[i].equals(Page.lastValues[i])) && msg[i] instanceof String) {
					if (Page.utfLength((String) msg[i]) <= 254) {
						// the high length byte is replaced by the field index
						int loc = request.size();
						dos.writeUTF((String) msg[i]);
						// A string of at most 254 UTF bytes has a zero high length byte; the index
						// (below 60, so below 0x40) takes its place, so field 5 "abc" is written
						// 05 03 61 62 63.
						request.buffer()[loc] = (byte) i;
					} else {
						dos.write(0x40 | i);
						dos.writeShort(0);
						dos.writeUTF((String) msg[i]);
					}
				}
			} else if (Page.lastInts[i] != types[i] || Page.lastValues[i] != null) {
				int val;
				if ((val = types[i]) <= 254) {
					dos.write(0x80 | i);
					dos.write(val);
				} else {
					dos.write(0xc0 | i);
					dos.writeInt(val);
				}
			}
			// The cache is updated for every field, sent or not, so the next request compares
			// against what the server now holds.
			Page.lastValues[i] = msg[i];
			Page.lastInts[i] = types[i];
		}

		// split the values into chunks of at most 65529 bytes
		int ptr = request.size() - accLen;
		while (accLen > 65529) {
			System.arraycopy(request.buffer(), ptr + 65529, request.buffer(), ptr + 65529 + 8, accLen - 65529);
			ptr += 65537;
			accLen -= 65529;
			request.setSize(ptr - 8);
			writeChunkHeader(8, conid, Math.min(accLen, 65529));
		}
		// Restores the full size after the shrinking done for each header.
		request.setSize(total);
		fixChunks(pos);
		sent = true;

		Platform.start(this);
		return downloader;
	}

	private void macUpdate(byte[] data, int offset, int length) {
		hash.update(data, offset, length);
	}

	/**
	 * Finishes the inner hash, hashes opad plus that result, and copies the first len bytes out
	 * (4, 16 or 32 are used). The inner hash is primed with ipad again so the object can MAC the
	 * next message.
	 */
	private void macFinish(byte[] hMac, int pos, int len) {
		hash.digest(tmp);
		hash.update(opad, 0, 64);
		hash.update(tmp, 0, 32);
		hash.digest(tmp);
		System.arraycopy(tmp, 0, hMac, pos, len);
		hash.update(ipad, 0, 64);
	}

	/**
	 * Zero-pads the key to one 64-byte block, cutting it at 64, and sets the chaining value to the
	 * MAC of that block; a 2-byte key leaves 62 zeros.
	 */
	private void seed(byte[] key, int keySize) {
		for (int m = keySize; m < 64; m++) {
			block[m] = 0;
		}
		System.arraycopy(key, 0, block, 0, Math.min(64, keySize));
		peer.macUpdate(block, 0, 64);
		peer.macFinish(tmp, 0, 32);
	}

	/**
	 * Output is the MAC of the chaining value plus the seed block, 32 bytes written at pos; the
	 * chaining value then becomes its own MAC so the next call differs.
	 */
	private void nextBytes(byte[] out, int pos) {
		peer.macUpdate(tmp, 0, 32);
		peer.macUpdate(block, 0, 64);
		peer.macFinish(out, pos, 32);
		peer.macUpdate(tmp, 0, 32);
		peer.macFinish(tmp, 0, 32);
	}

	private void newBuffer(int initialSize) {
		request = new ChunkBuffer(initialSize);
	}

	private void setDeadline(int limit) {
		deadlineStart = System.currentTimeMillis();
		timeout = limit;
	}

	/**
	 * Connection role; tmp is 1024 bytes so one reply chunk (at most 1020 bytes) plus a 4-byte MAC
	 * result fits.
	 */
	public BrowserView() {
		tmp = new byte[1024];
		entries = new Vector(1);
	}

	/**
	 * Each header takes 8 bytes: 4 left for the chunk MAC, the data length plus 2 as two bytes,
	 * the action and the exchange id; 8 data bytes store length 10.
	 */
	private void writeChunkHeader(int act, int conid, int len) throws IOException {
		request.setSize(request.size() + 4);
		len += 2;
		request.write(len >> 8);
		request.write(len);
		request.write(act);
		request.write(conid);
	}

	private void fixChunks(int pos) throws IOException {
		// sign every chunk, then encrypt everything from pos on
		int len;
		// Steps by the stored length plus 6. Each MAC covers a running chunk counter and the chunk
		// from its length field on, cut to 4 bytes; both ends must count chunks the same way.
		for (int i = pos; i < request.size(); i += len + 6) {
			len = Page.readShort(request.buffer(), i + 4);
			encIn.macUpdateInt(left++);
			encIn.macUpdate(request.buffer(), i + 4, len + 2);
			encIn.macFinish(request.buffer(), i, 4);
		}
		// Signing comes before encryption, so the MAC is over plain bytes and is itself encrypted.
		macIn.crypt(request.buffer(), pos, request.size() - pos);
	}

	private void readInto(int offset, int length) throws IOException {
		input.readFully(tmp, offset, length);
		Page.bytesTotal += length;
		Page.bytesSession += length;
	}

	/**
	 * With valid keys, a pending signature is checked once and a secret is made if none exists;
	 * any failure or missing key material clears the keys through resetKeys.
	 */
	private static synchronized void initKeys() {
		if (!Page.keysInvalid() && Page.publicModulus != null) {
			if (Page.signature != null) {
				// verify the server's signature over its time and public key
				BrowserView md = new BrowserView(0, 0, 0, 0, 0);
				byte[] em;
				// The result must read 0, 1, a run of 0xFF bytes and a 0 before the last 32 bytes,
				// which must equal a hash of the server time and modulus.
				if ((em = Page.toBytes(Page.modExp(Page.signature, serverKey)))[0] != 0 || em[1] != 1
						|| em[em.length - 32 - 1] != 0) {
					resetKeys();
					return;
				}
				for (int i = 2; i < em.length - 32 - 2; i++) {
					if (em[i] != -1) {
						resetKeys();
						return;
					}
				}
				md.updateInt((int) (Page.serverTime >> 32));
				md.updateInt((int) Page.serverTime);
				md.update(Page.toBytes(Page.publicModulus), 0, Page.publicModulus.length << 2);
				// The digest lands in the first 32 bytes of em and is compared with its last 32.
				md.digest(em);
				for (int i = 0; i < 32; i++) {
					if (em[i] != em[i + em.length - 32]) {
						resetKeys();
						return;
					}
				}
				Page.signature = null;
			}
			if (Page.encryptedSecret == null) {
				// pad a fresh secret and encrypt it with the server's public key
				BrowserView md = newGenerator(Page.deviceId);
				// Layout 0, 2, random bytes that are never zero, 0, then 32 secret bytes; the
				// secret keys Page.generator and only the encrypted block is kept.
				byte[] padded = new byte[Page.publicModulus.length << 2];
				for (int i = 2; i < padded.length - 32; i++) {
					// nextBytes fills 32 bytes from i onward, so a redraw happens only when byte i
					// itself came out zero.
					while (padded[i] == 0) {
						md.nextBytes(padded, i);
					}
				}
				padded[0] = 0;
				padded[1] = 2;
				padded[padded.length - 32 - 1] = 0;
				md.nextBytes(padded, padded.length - 32);
				Page.generator.initHmac(padded, padded.length - 32);
				md.initHmac(padded, padded.length - 32);
				Page.encryptedSecret = Page.toBytes(Page.modExp(Page.toInts(padded, 0, padded.length), Page.publicModulus));
				// The counter restarts with the new secret, as writeRequest derives the session
				// keys from both.
				Page.sessionCounter = 0; // Reset session number
			}
			return;
		}
		resetKeys();
	}

	/**
	 * Packs four bytes big-endian into the next schedule word and compresses once 16 words are
	 * held.
	 */
	private void addWord(byte[] data, int offset) {
		schedule[top++] = (data[offset] & 0xff) << 24 | (data[offset + 1] & 0xff) << 16 | (data[offset + 2] & 0xff) << 8
				| data[offset + 3] & 0xff;
		if (top == 16) {
			processBlock();
		}
	}

	public static synchronized void resetKeys() {
		Page.publicModulus = null;
		Page.signature = null;
		Page.encryptedSecret = null;
		// The nonce falls back to the start of the device id.
		System.arraycopy(Page.deviceId, 0, Page.nonce, 0, 8);
	}

	/**
	 * Edges count as inside: with left 0 and width 10, x from 0 to 10 passes contains.
	 */
	public final boolean coveredBy(BrowserView img) {
		if (img.contains(left, top) && img.contains(left + width, top + height))
			return true;
		return false;
	}

	public final void checkTimeout(ConnectionInputStream downloader) throws IOException {
		int limit = timeout;
		if (deadlineStart + limit - System.currentTimeMillis() < 0L) {
			// A 10000 ms limit is set only for a reused socket, so a timeout there reports status
			// 2.
			downloader.status = limit == 10000 ? 2 : 0;
			downloader.timedOut = true;
			disconnect();
			throw new IOException();
		}
	}

	/**
	 * width records the step reached (1 to 3) for the error code; the request reference is cleared
	 * before writing so it is sent once, and only sockets are flushed.
	 */
	private void flushRequest() throws IOException {
		byte[] buf = request.buffer();
		request = null;
		width = 1;
		output.write(buf);
		width = 2;
		Page.bytesTotal += buf.length;
		Page.bytesSession += buf.length;
		if (connection instanceof SocketConnection)
			output.flush();
		width = 3;
	}

	public void connect() {
		Throwable error;
		attempt: {
			// Runs the probe twice on helper threads, waiting up to 35 seconds for each.
			if (Page.probeFirst) {
				Page.probeFirst = false;
				try {
					BrowserView prober;
					Platform.start(prober = new BrowserView(this));
					waitOn(prober, 30000);
					waitOn(prober, 5000);
					Platform.start(prober);
					waitOn(prober, 30000);
					waitOn(prober, 5000);
				} catch (Throwable t) {
					error = t;
					break attempt;
				}
			}
			try {
				String url = Page.serverUrls[Page.serverIndex];
				setDeadline(Platform.needsHandshake ? 30000 : 240000);
				// A reused socket only writes its request; reading belongs to the thread that sent
				// the first request on it.
				boolean reused = connection != null;
				if (url.startsWith("socket://")) {
					if (output == null) {
						state = 1;
						SocketConnection socket = (SocketConnection) Connector.open(url, Connector.READ_WRITE, !Page.disableTimeouts);
						connection = socket;
						state = 2;
						socket.setSocketOption(SocketConnection.LINGER, 0);
						state = 3;
						output = socket.openDataOutputStream();
						state = 4;
						input = socket.openDataInputStream();
						state = 5;
					} else {
						setDeadline(10000);
					}
					flushRequest();
				} else {
					state = 9;
					HttpConnection http = (HttpConnection) Connector.open(url, Connector.READ_WRITE, !Page.disableTimeouts);
					connection = http;
					state = 10;
					http.setRequestMethod("POST");
					http.setRequestProperty("Content-Type", "application/xml");
					state = 11;
					output = http.openDataOutputStream();
					flushRequest();
					output.close();
					output = null;
					state = 12;
					input = http.openDataInputStream();
					state = 13;
				}
				if (reused) {
					return;
				}
				// The first five reply bytes pick the path: 2 carries server keys, 3 proves the
				// server holds the session keys.
				readInto(0, 5);
				switch (tmp[0]) {
					case 2:
						{
							// server keys and signature
							resetKeys();
							// Key length is tmp[1] times 4 plus 128 bytes, so 32 gives 256; the
							// bytes read end exactly after the 8-byte server time.
							int keyLength = ((tmp[1] & 0xff) << 2) + 128;
							int idLength = tmp[2] & 0xff;
							readInto(5, 166 + idLength + keyLength);
							Page.serverId = new byte[idLength + 1];
							// The id copy starts at its length byte, so Page.serverId holds
							// idLength + 1 bytes.
							System.arraycopy(tmp, 2, Page.serverId, 0, idLength + 1);
							int[] signature = Page.toInts(tmp, 3 + idLength, 160);
							int[] modulus = Page.toInts(tmp, 163 + idLength, keyLength);
							int timePos = 163 + idLength + keyLength;
							Page.serverTime = (long) Page.readInt(tmp, timePos) << 32 | Page.readInt(tmp, timePos + 4) & 0xffffffffL;
							Page.signature = signature;
							Page.publicModulus = modulus;
							Page.keysReceived = true;
							Page.transport = Page.primaryServer().startsWith("socket://") ? 1 : 2;
							Platform.needsHandshake = false;
							Page.settingsChanged = true;
							Page.saveSettings();
							if (Page.keysInvalid()) {
								resetKeys();
								errorMessage = Platform.message(87);
							} else {
								markDone(8);
							}
							// The keys reply closes the link; the next send opens a session with
							// the new keys.
							disconnect();
							return;
						}
					case 3:
						// The 4 decrypted bytes must match the first 4 bytes of macOut's MAC over
						// the handshake.
						encOut.crypt(tmp, 1, 4);
						macOut.macFinish(tmp, 5, 4);
						if (tmp[1] == tmp[5] && tmp[2] == tmp[6] && tmp[3] == tmp[7] && tmp[4] == tmp[8]) {
							readResponse(false);
							break;
						}
						disconnect();
						return;
					default:
						disconnect();
						return;
				}
				return;
			} catch (Throwable t) {
				error = t;
			}
		}
		if (errorMessage == null) {
			// The error text starts with the hex of state<<8 + height<<4 + width, so state 5,
			// height 2, width 1 gives "521".
			errorMessage = new StringBuffer().append(Integer.toString((state << 8) + (height << 4) + width, 16)).append('\n')
					.append(error.getClass().getName()).append(": ").append(error.getMessage()).toString();
		}
		disconnect();
	}

	/**
	 * Each chunk is a 4-byte MAC, 2-byte length, command, exchange id and data, decrypted and
	 * checked before use. With onceOnly the loop returns after the first compressed chunk, so an
	 * inflater that runs out of input can call back here to get more.
	 */
	private void readResponse(boolean onceOnly) throws IOException {
		MainResp:
		while (true) {
			height = 1;
			readInto(0, 6);
			height = 2;
			setDeadline(240000);
			encOut.crypt(tmp, 0, 6);
			int cmdsize;
			// Chunks over 1014 bytes would not fit tmp with room for the MAC at 1020.
			if ((cmdsize = Page.readShort(tmp, 4)) > 1014) {
				throw new IOException();
			}
			height = 3;
			readInto(6, cmdsize);
			height = 4;
			encOut.crypt(tmp, 6, cmdsize);
			macOut.macUpdateInt(top++);
			macOut.macUpdate(tmp, 4, cmdsize + 2);
			macOut.macFinish(tmp, 1020, 4);
			// verify the chunk signature
			if (tmp[1020] != tmp[0] || tmp[1021] != tmp[1] || tmp[1022] != tmp[2] || tmp[1023] != tmp[3]) {
				throw new IOException();
			}
			byte command = tmp[6];
			byte exchangeId = tmp[7];
			cmdsize -= 2;
			switch (command) {
				case 4:
					markDone(1);
					disconnect();
					// Command 4 closes all exchanges with bit 1 and the link.
					continue;
				case 5:
					{
						byte accept = tmp[8];
						ConnectionInputStream cin = new ConnectionInputStream();
						entries.addElement(cin);
						cin.view = this;
						cin.handle = exchangeId;
						// A server-opened exchange is posted as task 30 when accepted, or closed
						// at once.
						if (accept == 1) {
							Task task;
							(task = new Task(30)).stream = cin;
							Platform.post(task);
							continue;
						}
						cin.close();
						continue;
					}
				case 6:
					sendAction(exchangeId, 7);
					continue;
				case 7:
					removeExchange(exchangeId);
					continue;
				case 9:
					Page.pendingRequests = Math.max(Page.pendingRequests - 1, 0);
					Page.updateAccount(false);
					continue;
				case 10:
					break;
				case 11:
					{
						inflater.peer = this;
						inflater.setInput(tmp, 8, cmdsize);
						if (onceOnly) {
							return;
						}
						break;
					}
				case 12:
					{
						String str = Page.readString(tmp, 8);
						Platform.screen.alert("Server says", str);
						continue;
					}
				case 15:
					// A new session id is stored; when one already existed it is replaced and
					// every open exchange closes with bit 4.
					if (keepSession) {
						if (Page.sessionId != null) {
							System.arraycopy(tmp, 8, Page.sessionId, 0, 8);
							markDone(4);
							continue;
						}
						Page.sessionId = new byte[8];
						System.arraycopy(tmp, 8, Page.sessionId, 0, 8);
					}
					continue;
				case 17:
					inflater = new BrowserView(0, 0);
					continue;
				default:
					continue;
			}
			// data for an exchange: 10 plain, 11 compressed
			ConnectionInputStream stream = findExchange(exchangeId);
			int streamPos = 8;
			boolean chunkDone = false;
			while (true) {
				if (stream == null) {
					if (command == 11) {
						while (inflater.inflate(null, 0, 1024) > 0) {
						}
					}
					break;
				}
				while (true) {
					if (stream.buffer == null) {
						if (!stream.closed) {
							// Waits in one-second steps until the reader supplies a buffer or
							// closes.
							waitOn(stream, 1000);
							continue;
						}
						stream = null;
					} else {
						int len = Math.min(stream.length, cmdsize);
						if (command == 10) {
							System.arraycopy(tmp, streamPos, stream.buffer, stream.offset, len);
							// Plain data is done when it all fit; compressed data is done when
							// inflate returns 0, and pending grows by the compressed bytes used.
							chunkDone = len == cmdsize;
							stream.pending += len;
						} else {
							len = inflater.inflate(stream.buffer, stream.offset, stream.length);
							chunkDone = len == 0;
							stream.pending += inflater.state;
						}
						stream.length = len;
						stream.buffer = null;
						notifyWaiters(stream);
						streamPos += len;
						cmdsize -= len;
					}
					if (chunkDone) {
						continue MainResp;
					}
					break;
				}
			}
		}
	}

	/**
	 * Input for the inflater: width is the read position and top the end.
	 */
	public void setInput(byte[] chunk, int pos, int len) {
		tmp = chunk;
		width = pos;
		top = pos + len;
	}

	public final synchronized void pageStateChanged(Page page) {
		if (page != currentTab && page != loadingTab) {
			return;
		}
		switch (page.status) {
			// Status 4 means loading is done, so the loading page becomes the shown one.
			case 1:
				Platform.screen.loadingStarted();
				return;
			case 2:
				Platform.screen.loadingProgress();
				return;
			case 3:
				return;
			case 4:
				showPage(loadingTab, false);
				loadingTab = null;
				return;
			case 5:
			case 6:
			case 7:
				if (page == loadingTab) {
					// a page that was shown before finishing leaves the page now loading alone
					loadingTab = null;
				}
				if (!page.isInternal()) {
					Platform.screen.loadingFinished();
				}
				Page.onLoadComplete();
				if (Page.reminderEnabled) {
					Task task = new Task(12);
					Platform.screen.timer.schedule(task, 4000);
				}
				break;
			default:
				break;
		}
	}

	/**
	 * The store is deleted and written anew; if opening fails rs is null, the close throws, and
	 * false is returned.
	 */
	public static synchronized boolean writeRecords(String name, byte[] data, Vector rows) {
		RecordStore rs = null;
		boolean res = true;
		try {
			Platform.deleteStore(name);
			rs = MultiME.openRecordStore(name, true, "d");
			if (data != null) {
				Platform.addRecord(rs, data);
			} else
			if (rows != null) {
				for (int i = 0; i < rows.size(); i++) {
					data = (byte[]) rows.elementAt(i);
					Platform.addRecord(rs, data);
				}
			}
		} catch (Throwable t) {
			res = false;
		} finally {
			try {
				rs.closeRecordStore();
			} catch (Throwable t) {
				res = false;
			}
		}
		return res;
	}

	public final void useColor(int color) {
		// Caches per color: a match is reused, otherwise the next slot in turn is emptied and
		// given a new palette.
		if (currentCache != null && currentCache.images != null && currentCache.color == color) {
			return;
		}
		for (int i = 0; i < height; i++) {
			if (color == caches[i].color && caches[i].images != null) {
				currentCache = caches[i];
				return;
			}
		}
		// reuse the caches in turn
		state = (state + 1) % height;
		currentCache = caches[state];
		currentCache.images = new Image[10];
		// One glyph row is top pixels wide and 11 tall.
		if (Page.pixelBuffer == null || Page.pixelBuffer.length < top * 11) {
			Page.pixelBuffer = new int[top * 11];
		}
		currentCache.color = color;
		currentCache.palette = new int[8];
		for (int i = 0; i < 8; i++) {
			// Each shade level takes its alpha from schedule and its RGB from color, so level
			// alpha 255 with 0x123456 gives 0xff123456.
			currentCache.palette[i] = schedule[i] << 24 | color & 0xffffff;
		}
	}

	public void probe() {
		try {
			// Notifies the waiting connect once the connection opens, then only closes the
			// streams.
			HttpConnection httpCon = (HttpConnection) Connector.open(Page.serverUrls[1], Connector.READ_WRITE, true);
			notifyWaiters(this);
			httpCon.openDataInputStream().close();
			httpCon.close();
			return;
		} catch (Throwable t) {
			return;
		}
	}

	public final void animate(boolean step) {
		if (currentTab != null) {
			currentTab.tick(step);
		}
		// slideOffset eases to 0 from copyFrom over time from lastIndex, and scrollX follows its
		// change.
		scrollX -= slideOffset;
		slideOffset = Page.ease(slideOffset, 0, copyFrom, lastIndex);
		scrollX += slideOffset;
	}

	/**
	 * View role; layout sets its place on screen at once.
	 */
	public BrowserView(int flags, BrowserView parent) {
		runMode = -1;
		entries = new Vector(30);
		index = -1;
		targetIndex = -1;
		this.flags = flags;
		peer = parent;
		layout();
	}

	/**
	 * Closer role: run closes the three objects on this thread.
	 */
	private BrowserView(Object out, Object in, Object conn) {
		runMode = 2;
		pendingOut = out;
		pendingIn = in;
		pendingConn = conn;
	}

	private synchronized void removeExchange(int conid) {
		ConnectionInputStream dis;
		if ((dis = findExchange(conid)) != null) {
			entries.removeElement(dis);
		}
	}

	public final synchronized void sendAction(int conid, int act) {
		ConnectionInputStream dis = findExchange(conid);
		// Exchanges already at end are skipped. HTTP sends nothing back; a socket gets one empty
		// signed and encrypted chunk, and a failure drops the link.
		if (dis == null || dis.eof) return;

		if (act == 7) {
			removeExchange(conid);
		}
		dis.closed = true;
		dis.eof = true;

		if (connection instanceof HttpConnection) return;
		try {
			newBuffer(8);
			writeChunkHeader(act, conid, 0);
			fixChunks(0);
			flushRequest();
		} catch (Throwable t) {
			disconnect();
		}
	}

	/**
	 * ORs the status bits into every exchange, closes each and forgets them all.
	 */
	private synchronized void markDone(int what) {
		for (int i = 0; i < entries.size(); i++) {
			ConnectionInputStream dis = (ConnectionInputStream) entries.elementAt(i);
			dis.status |= what;
			dis.closed = true;
		}
		entries.removeAllElements();
	}

	private synchronized ConnectionInputStream findExchange(int conid) {
		for (int i = 0; i < entries.size(); i++) {
			ConnectionInputStream dis = (ConnectionInputStream) entries.elementAt(i);
			if (dis.handle == conid) return dis;
		}
		return null;
	}

	/**
	 * index is not used; the store holds only this record, and the return is its id or -1.
	 */
	public static synchronized int appendRecord(int index, byte[] data, String id) {
		Platform.deleteStore(id);
		int res = -1;
		RecordStore r = null;

		try {
			r = MultiME.openRecordStore(id, true, "d");
			res = Platform.addRecord(r, data);
		} catch (Throwable t) {
			res = -1;
		} finally {
			Platform.closeStore(r);
		}
		return res;
	}

	/**
	 * Font role. The width table is read once as running sums of deltas, so 5, 1, -2 give widths
	 * 5, 6, 4; compact widths add a second delta to each.
	 */
	public BrowserView(boolean compact) throws IOException {
		left = 1;
		if (Page.plainWidths == null) {
			byte[] plainWidths = new byte[225];
			byte[] compactWidths = new byte[225];

			DataInputStream dis = null;

			try {
				dis = Page.openResource(0);

				short a = 0;
				for (int i = 0; i < 225; i++) {
					plainWidths[i] = (byte) (a += dis.readByte());
				}

				for (int i = 0; i < 225; i++) {
					compactWidths[i] = (byte) (plainWidths[i] + dis.readByte());
				}
			} catch (Throwable t) {
				Platform.closeQuietly(dis);
				throw t;
			}
			Page.plainWidths = plainWidths;
			Page.compactWidths = compactWidths;

			Platform.closeQuietly(dis);
		}

		Image image;

		// Compact text uses image 4, no gap between glyphs and 4 color caches; plain text uses
		// image 5, a 1-pixel gap and 7.
		if (compact) {
			image = Page.loadImage(4);
			tmp = Page.compactWidths;
			left = 0;
			height = 4;
		} else {
			image = Page.loadImage(5);
			tmp = Page.plainWidths;
			left = 1;
			height = 7;
		}

		if (image == null) {
			return;
		}
		top = image.getWidth();
		width = image.getHeight();

		caches = new ImageCache[height];
		for (int i = 0; i < height; i++) {
			caches[i] = new ImageCache(null);
		}
		state = 0;

		int[] pixels = new int[top * width];
		image.getRGB(pixels, 0, top, 0, 0, top, width);

		block = new byte[top * width];
		schedule = new int[8];
		int len = pixels.length;
		for (int i = 0; i < len; i++) {
			// The low 8 bits of each pixel pick a shade level: 255 gives level 0 and 0 gives level
			// 7; the level's alpha is 255 minus that value.
			block[i] = (byte) (7 - ((pixels[i] & 0xff) >> 5));
			schedule[block[i]] = 255 - (pixels[i] & 0xff);
		}

		if (!Page.highColor) {
			// Without high color, levels 0 to 2 are transparent and the rest opaque.
			for (int i = 0; i < schedule.length; i++) {
				schedule[i] = i < 3 ? 0 : 255;
			}
		}

		// create image segments maps
		ipad = new byte[225];
		opad = new byte[225];
		byte x = 0;
		byte y = 0;
		// ipad and opad store each glyph's x and row in the sheet, starting a new row when the
		// next glyph would reach the sheet edge.
		for (int i = 0; i < 225; i++) {
			if (x + tmp[i] >= top) {
				x = 0;
				y++;
			}
			ipad[i] = x;
			opad[i] = y;
			x += tmp[i];
		}

		tmp[0] -= left;
	}

	public int stringWidth(String str) {
		int width = 0;
		for (int i = 0, len = str.length(); i < len; i++) {
			width += tmp[Page.glyphIndex(str.charAt(i))] + left;
		}
		return width;
	}

	public final boolean contains(int x, int y) {
		if ((x >= this.left) && (x <= this.left + this.width) && (y >= this.top) && (y <= this.top + this.height)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Glyph 0 draws nothing but still advances; a row image for the current color is built on
	 * first use, then the glyph is cut from it.
	 */
	public final int drawChar(Graphics g, int ch, int posX, int posY) {
		int key = Page.glyphIndex(ch);

		if (key != 0) {
			byte imgIndex = opad[key];
			// render the glyph row in the current color on first use
			if (currentCache.images[imgIndex] == null) {
				int size = 11 * top;
				int index = imgIndex * size;
				for (int i = 0; i < size; i++) {
					Page.pixelBuffer[i] = currentCache.palette[block[i + index]];
				}
				currentCache.images[imgIndex] = Image.createRGBImage(Page.pixelBuffer, top, 11, true);
			}
			g.drawRegion(currentCache.images[imgIndex], ipad[key], 0, tmp[key], 11, 0, posX, posY, 0);
		}
		return tmp[key] + left;
	}

	/**
	 * state is the content width without the scrollbar and timeout the widest allowed width.
	 */
	public final void layout() {
		left = 0;
		top = Platform.screen.hasHeader() ? Page.headerHeight : 0;
		width = Page.screenWidth;
		height = Page.screenHeight - (Platform.screen.hasFooter() ? Page.footerHeight : 0) - top;

		timeout = state = width - Page.scrollbarSize;

		int tabWidth = 0;
		int tabHeight = 0;
		if (currentTab != null) {
			tabWidth = currentTab.prefWidth;
			tabHeight = currentTab.prefHeight;
		}

		if (hasFlag(2)) {
			int s = Page.hideFooter ? 0 : Page.footerHeight;
			timeout = width;
			state = tabWidth;
			width = tabWidth;
			height = Math.min(tabHeight, Page.screenHeight);
			int px = peer.left + peer.cursorX();
			int py = peer.top + peer.cursorY();
			if (peer.hasFlag(2)) {
				// submenu next to its parent menu
				if ((px = peer.left + peer.width - 6) + width > Page.screenWidth && peer.left - width + 6 >= 0) {
					px = peer.left - width + 6;
				}
				py -= 14;
				if (py + height > Page.screenHeight - s) {
					// If it would pass the bottom, the menu moves up by its height less 28.
					py += 28 - height;
				}
			} else if (currentTab == null || Page.commandId(currentTab.url) != 123) {
				px = Page.alignMenus ? Page.screenWidth - width : 0;
				if (Page.alignMenus) {
					py = Page.headerHeight;
				} else {
					py = Page.screenHeight;
				}
			}
			left = Page.clamp(px, 0, Page.screenWidth - width);
			top = Page.clamp(Math.max(py, top), 0, Page.screenHeight - s - height);
		}
		if (hasFlag(8)) {
			// Overlays take at most 90% of the width and 80% of the height, centered, widened by
			// the scrollbar when the content is taller.
			timeout = Page.screenWidth * 9 / 10;
			width = state = Math.min(tabWidth, timeout);
			height = Math.min(tabHeight, (Page.screenHeight << 3) / 10);
			if (tabHeight > height) width += Page.scrollbarSize;
			left = Page.screenWidth - width >> 1;
			top = Page.screenHeight - height >> 1;
		}
		if (hasFlag(1)) {
			// The buffer follows the content size; sent forces a full redraw, and if creation
			// fails the view paints straight to the screen.
			if (backBuffer == null || state != backBuffer.getWidth() ||
					height != backBuffer.getHeight()) {
				backBuffer = null;
				try {
					backBuffer = Image.createImage(state, height);
					sent = true;
				} catch (Throwable t) {
				}
			}
		}
		if (currentTab != null) {
			currentTab.scrollBy(0, 0, false, false);
		}
	}

	public void digest(byte[] out) {
		// Bit length taken before padding; 3 bytes give 24.
		int mainLen = left << 3;

		pushByte(-128);

		// Pads with zeros to a word boundary; if more than 14 words are held, the length will not
		// fit, so an extra block is processed first.
		while (width != 0) {
			pushByte(0);
		}

		if (top > 14) {
			processBlock();
		}

		// length
		schedule[15] = mainLen;
		processBlock();

		Page.putInt(dragPos, out, 0);
		Page.putInt(dragMode, out, 4);
		Page.putInt(lastIndex, out, 8);
		Page.putInt(copyFrom, out, 12);
		Page.putInt(offY, out, 16);
		Page.putInt(timeout, out, 20);
		Page.putInt(state, out, 24);
		Page.putInt(height, out, 28);
		// Output is big-endian, and the object is ready for a new message.
		resetState();
	}

	private void pushByte(int b) {
		block[width++] = (byte) b;
		if (width == block.length) {
			addWord(block, 0);
			width = 0;
		}
		left++;
	}

	public void update(byte[] bytes, int offset, int size) {
		for (; width != 0 && size > 0; size--) {
			pushByte(bytes[offset]);
			offset++;
		}
		// Whole words are taken directly only while the block is empty; a last group of 4 goes
		// through pushByte.
		while (size > block.length) {
			addWord(bytes, offset);
			offset += block.length;
			size -= block.length;
			left += block.length;
		}
		for (; size > 0; size--) {
			pushByte(bytes[offset]);
			offset++;
		}
	}

	public void updateInt(int value) {
		pushByte((byte) (value >>> 24));
		pushByte((byte) (value >>> 16));
		pushByte((byte) (value >>> 8));
		pushByte((byte) value);
	}

	public final boolean isOverlay() {
		return hasFlag(8);
	}

	public final void paintPage(Graphics graphics) {
		Page.setClip(graphics, left, top, state, viewHeight());
		currentTab.paintFocus(graphics, left, top);
	}

	/**
	 * The horizontal bar's height is taken only when a vertical bar is present and the content is
	 * wider; views with bit 1 or 4 not reaching the screen bottom gain one pixel.
	 */
	public final int viewHeight() {
		if (width != state && currentTab != null && currentTab.contentWidth() > state) {
			if (hasFlag(5) && top + height < Page.screenHeight) {
				return height - Page.scrollbarSize + 1;
			}
			return height - Page.scrollbarSize;
		}
		return height;
	}

	public final boolean canGo(int offset) {
		if (offset == -1 && currentTab != null && currentTab.noHistory) {
			offset = 0;
		}
		if (index + offset >= 0 && index + offset < entries.size()) {
			return true;
		}
		return false;
	}

	public final void scrollTo(int i) {
		if (currentTab != null) {
			currentTab.scrollTo(i);
		}
	}

	/**
	 * Records are numbered from 1; unreadable ones are skipped and a missing store yields an empty
	 * list.
	 */
	public static synchronized Vector readRecords(String name) {
		RecordStore rs = null;
		Vector v = new Vector();
		try {
			rs = MultiME.openRecordStore(name, false, "d");
			rs.getSizeAvailable();
			int n = rs.getNumRecords();
			for (int rec = 1; rec <= n; rec++) {
				try {
					v.addElement(rs.getRecord(rec));
				} catch (RecordStoreException rse) {
				}
			}
		} catch (Throwable t) {
		} finally {
			Platform.closeStore(rs);
		}
		return v;
	}

	public final void refresh() {
		reload(false, false);
	}

	public final void moveEntry(Vector list, int offset) {
		int ind = bookmarkIndex();
		if (list == Page.bookmarks) {
			Object[] bookmark;
			// mark the bookmark as modified
			if (Page.intField(bookmark = (Object[]) Page.bookmarks.elementAt(ind), 5) != 'a') {
				bookmark[5] = new Integer('M');
				int rowFlags = Page.intField(bookmark, 6);
				bookmark[6] = new Integer(rowFlags | 0x02);
			}
			Page.moveEntry(list, ind, ind + offset);

			// A pending sync is pushed 10 seconds from now; without one, a sync is scheduled only
			// when the user differs.
			if (Page.syncTask == null) {
				if (Page.userId != Page.syncedUserId) {
					Platform.scheduleSync();
				}
			} else {
				Page.syncTask.runAt = System.currentTimeMillis() + 10000;
			}
		} else {
			Page.moveEntry(list, ind, ind + offset);
		}

		// Focus moves with the entry, and the list reloads without sliding.
		handleKey(offset > 0 ? Canvas.DOWN : Canvas.UP, 0);
		keepSession = true;
		reload(true, false);
	}

	public final boolean hasFlag(int mask) {
		if ((mask & flags) != 0) return true;
		return false;
	}

	public final boolean isScrollable() {
		if (viewHeight() != height) {
			return true;
		}
		return false;
	}

	private void reload(boolean force, boolean toggleImages) {
		if (currentTab == null) return;
		// reload true makes open build a new Page even when one exists.
		open(currentTab.entry(), currentTab.postData, true, toggleImages, force, false);
	}

	private void stopLoading() {
		Page targetTab;
		if ((targetTab = activeTab()) != null && targetTab.status != 5 && !targetTab.isInternal()) {
			targetTab.stop();
		}
	}

	public final Page activeTab() {
		// The current page counts as active until it passes status 4.
		if (currentTab != null && currentTab.status <= 4) {
			return currentTab;
		}
		return loadingTab;
	}

	public final void jumpToAnchor(int dx, int dy, String id) {
		Object[] entry;
		int pos;
		// Any fragment is replaced by the new id.
		if ((pos = ((String) (entry = currentTab.entry())[0]).indexOf('#')) >= 0) {
			entry[0] = ((String) entry[0]).substring(0, pos);
		}
		entry[0] = new StringBuffer().append((String) entry[0]).append("#").append(id).toString();

		int[] vertpos;
		System.arraycopy(vertpos = (int[]) entry[7], 0, ((Object[]) entries.elementAt(index))[7], 0, 6);

		// [2] and [3] keep their distance from [0] and [1]: with [0]=10, [2]=50 and dx=30, [2]
		// becomes 70.
		vertpos[2] += dx - vertpos[0];
		vertpos[3] += dy - vertpos[1];
		vertpos[0] = dx;
		vertpos[1] = dy;
		open(entry, null, false, false, false, false);
	}

	private void goHistory(int offset, int fallback) {
		if (offset == -1 && currentTab != null && currentTab.noHistory) {
			offset = 0;
		}
		if (!canGo(offset)) {
			if (fallback > 0) {
				Platform.screen.go(Page.commandText(fallback));
			}
			return;
		}
		// targetIndex tells showPage this is a move, not a new entry.
		targetIndex = index + offset;
		open((Object[]) entries.elementAt(targetIndex), null, false, false, false, offset < 0);
	}

	public final int bookmarkIndex() {
		String link;
		if (!Page.hasPrefix(link = currentTab.focusedLink(), "bookmark:") && !Page.hasPrefix(link, "speeddial:")
				&& !Page.hasPrefix(link, "search:")) {
			return -1;
		}
		return Page.entryIndex(link);
	}

	/**
	 * Swaps the shown page, records it in global history and updates the back/forward list.
	 */
	private void showPage(Page page, boolean back) {
		if (currentTab != page) {
			if (currentTab != null) {
				if (backBuffer != null) {
					// keep the old page in the buffer for the slide animation
					Graphics graphics = backBuffer.getGraphics();
					offX = 0;
					this.offY = 0;
					Page.fillRect(graphics, 0, 0, backBuffer.getWidth(), backBuffer.getHeight(), 0xffffff);
					if (!Page.noTransition) {
						currentTab.paint(graphics, -currentTab.scrollX(), -currentTab.scrollY());
					}
					if (!keepSession) {
						Page.animating = true;
						// Starts one buffer width out: positive when moving forward or to a new
						// page, negative going back or leaving a page without history.
						slideOffset = targetIndex >= index && (index < 0 || !currentTab.noHistory) ? backBuffer.getWidth()
								: -backBuffer.getWidth();
						copyFrom = slideOffset;
						lastIndex = (int) System.currentTimeMillis();
					}
				}
				scrollTo(0);
				if (!Page.fitToWidth) {
					page.setExpanded(false);
				} else if (page.autoZoom && !back && Page.fitToWidth && !page.reloaded) {
					page.setExpanded(true);
				}
				page.prepare();
				scrollX = page.scrollX();
				scrollY = page.scrollY();
				currentTab.entry();
			} else if (!back) {
				page.setExpanded(true);
			}
			page.prepare();
			currentTab = page;
			if (keepSession) {
				// the whole buffer is redrawn once the new page is current, not while the old one still paints
				sent = true;
				keepSession = false;
			}
			Page.pageChanged();
		}
		Object[] entry = currentTab.entry();
		Page source;
		// Pages opened from a source not excluded go into global history without URL duplicates,
		// keeping at most 30 and dropping the oldest.
		if ((source = (Page) entry[8]) != null && !source.excluded) {
			for (int i = 0; i < Page.history.size(); i++) {
				if (entry[0].equals(((Object[]) Page.history.elementAt(i))[0])) {
					Page.history.removeElementAt(i);
					break;
				}
			}
			if (Page.history.size() >= 30) {
				Page.history.removeElementAt(0);
			}
			Page.history.addElement(entry);
		}
		if (!currentTab.noHistory) {
			if (!currentTab.isInternal()) {
				Page.lastPageInfo = Page.newPageInfo();
				Page.lastPageInfo[1] = currentTab.title;
				Page.lastPageInfo[0] = currentTab.url;
				Page.lastPageInfo[2] = currentTab.summary;
			}
			// A new visit adds an entry after index, cutting forward entries, unless reloaded or
			// the same internal URL; more than 31 entries drops the oldest.
			if (targetIndex == index) {
				boolean same = false;
				if (index > -1) {
					Object[] previous = (Object[]) entries.elementAt(index);
					if (currentTab.isInternal() && previous != null && entry != null && previous.length > 0 && entry.length > 0
							&& entry[0] != null && entry[0].equals(previous[0])) {
						same = true;
					}
				}
				if (!currentTab.reloaded && !same) {
					index++;
					entries.setSize(index + 1);
				}
				if (index > 30) {
					entries.removeElementAt(0);
					index--;
				}
				targetIndex = index;
			}
			index = targetIndex;
			entries.setElementAt(entry, index);
		}
	}

	public final void handleKey(int key, int counter) {
		int scrollStep = currentTab.lineStep();
		int pageSize = currentTab.pageStep();
		switch (key) {
		case Canvas.UP:
			currentTab.moveFocus(0, -1, counter);
			return;
		case Canvas.LEFT:
			// In a menu LEFT closes it and RIGHT picks the focused item.
			if (hasFlag(2)) {
				Platform.screen.closePopup(this);
				return;
			}
			currentTab.moveFocus(-1, 0, counter);
			return;
		case Canvas.RIGHT:
			if (hasFlag(2)) {
				currentTab.select();
				return;
			}
			currentTab.moveFocus(1, 0, counter);
			return;
		case Canvas.DOWN:
			currentTab.moveFocus(0, 1, counter);
			return;
		case Canvas.FIRE:
			currentTab.showMenu();
			return;
		case Canvas.KEY_NUM0:
			Platform.screen.showKeys = true;
			return;
		case Canvas.KEY_NUM1:
			currentTab.showLinks(false);
			break;
		case Canvas.KEY_NUM2:
			currentTab.scrollBy(0, -pageSize, true, true);
			return;
		case Canvas.KEY_NUM4:
			currentTab.scrollBy(-scrollStep, 0, true, true);
			return;
		case Canvas.KEY_NUM5:
			currentTab.setExpanded(!currentTab.isExpanded());
			return;
		case Canvas.KEY_NUM6:
			currentTab.scrollBy(scrollStep, 0, true, true);
			return;
		case Canvas.KEY_NUM8:
			currentTab.scrollBy(0, pageSize, true, true);
			return;
		default:
			break;
		}
	}

	public final void pointerPressed(int px, int py) {
		if (currentTab == null) {
			dragMode = -1;
			return;
		}
		px -= left;
		py -= top;
		// Right of state is the vertical bar, below viewHeight the horizontal one; dragMode
		// records which part was pressed for dragging.
		if (px >= state) {
			if (py < thumbOffset()) {
				// pageup
				dragMode = 1;
				currentTab.scrollBy(0, -currentTab.pageStep(), false, true);
			} else if (py < thumbOffset() + thumbSize()) {
				// vertical thumb
				dragMode = 2;
				dragPos = py - thumbOffset();
			} else {
				// page down
				dragMode = 3;
				currentTab.scrollBy(0, currentTab.pageStep(), false, true);
			}
		} else
		if (py >= viewHeight()) {
			if (px < thumbX()) {
				// pageleft
				dragMode = 4;
				currentTab.scrollBy(-currentTab.lineStep(), 0, true, true);
			} else if (px < thumbX() + thumbWidth()) {
				// horizontal thumb
				dragMode = 5;
				dragPos = px - thumbX();
			} else {
				// page right
				dragMode = 6;
				currentTab.scrollBy(currentTab.lineStep(), 0, true, true);
			}
		} else {
			dragMode = 0;
			currentTab.pointerPressed(px, py);
		}
	}

	public final int cursorX() {
		return Page.clamp(currentTab.cursorX(), 0, state - 1);
	}

	public final void pointerDragged(int px, int py) {
		px -= left;
		py -= top;
		if (dragMode == 2) {
			// vertical thumb
			currentTab.scrollVertically(py - dragPos, viewHeight() - thumbSize());
		} else if (dragMode == 5) {
			// horizontal thumb
			currentTab.scrollHorizontally(px - dragPos, state - thumbWidth());
		} else if (dragMode == 0) {
			currentTab.pointerDragged(px, py);
		}
	}

	public final void pointerReleased() {
		if (dragMode == 0) currentTab.pointerReleased();
	}

	public final void pointerClick(int px, int py) {
		if (dragMode == 0) currentTab.pointerClicked();
	}

	public final int cursorY() {
		return Page.clamp(currentTab.cursorY(), 0, viewHeight() - 1);
	}

	public final void updateCommands() {
		Page.leftSoftkey = 0;
		Page.rightSoftkey = canGo(-1) ? 4 : 23;
		if (currentTab != null) {
			if (currentTab.isPopup()) {
				if (Page.fitToWidth) Page.rightSoftkey = 12;
				if (index > 0) {
					Object[] prevEntry = (Object[]) entries.elementAt(index - 1);
					if (prevEntry[8] == currentTab) Page.rightSoftkey = 4;
				}
			}
			if (currentTab.leftCommand >= 0) Page.leftSoftkey = currentTab.leftCommand;
			if (currentTab.rightCommand >= 0) Page.rightSoftkey = currentTab.rightCommand;
		}
	}

	/**
	 * Thumb position is scrollY times the free track over the scroll range: view 100 and content
	 * 400 give thumb 25 and range 300, so scrollY 150 gives 37.
	 */
	private int thumbOffset() {
		int size = viewHeight();
		int offset = size - thumbSize();
		if (!isScrollable()) offset--;
		int depth = Math.max(
				Math.max(currentTab.contentHeight(), viewHeight()) - viewHeight(), 1);
		return scrollY * offset / depth;
	}

	/**
	 * Thumb length is view squared over content, at least 5, or an eighth of the view with large
	 * scrollbars.
	 */
	private int thumbSize() {
		return Math.max(
				(viewHeight() * viewHeight() - (isScrollable() ? 0 : 1)) / Math.max(currentTab.contentHeight(), viewHeight()),
				Page.largeScrollbar ? Math.max(viewHeight() >> 3, 5) : 5);
	}

	private int thumbWidth() {
		return Math.max(state * state /
				Math.max(currentTab.contentWidth(), state), 5);
	}

	private int thumbX() {
		return scrollX * (state - thumbWidth()) /
				Math.max(Math.max(currentTab.contentWidth(), state) - state, 1);
	}

	public static void notifyWaiters(Object obj) {
		synchronized (obj) {
			obj.notifyAll();
		}
	}

	/**
	 * An interrupted wait just returns early.
	 */
	public static void waitOn(Object obj, int timeout) {
		synchronized (obj) {
			try {
				obj.wait(timeout);
			} catch (InterruptedException ie) {}
		}
	}

	/**
	 * runMode picks the role: 2 closes streams, 1 probes, others connect.
	 */
	public final void run() {
		if (runMode != 2) {
			if (runMode != 1) {
				connect();
				return;
			}
			probe();
			return;
		}
		Platform.closeQuietly(pendingOut);
		Platform.closeQuietly(pendingIn);
		Platform.closeQuietly(pendingConn);
	}

	public final void paint(Graphics graphics) {
		// Menu frame and shadow only when flags is exactly 2.
		if (flags == 2) {
			// menu frame
			graphics.setColor(Page.themeColors[3]);
			graphics.drawRect(left, top, width - 1, height - 1);
			Page.fillGradient(graphics, left + 3, top + 2, width - 6, height - 3, Page.colors[6], Page.colors[4]);
			graphics.setColor(Page.colors[4]);
			graphics.drawRect(left + 1, top + 1, width - 3, height - 3);
			graphics.setColor(Page.colors[5]);
			graphics.drawLine(left + 2, top + 2, left + 2, top + height - 2);
			graphics.drawLine(left + width - 3, top + 2, left + width - 3, top + height - 2);
			if (Page.highColor && !Page.noShadows) {
				int right = left + width;
				graphics.drawImage(Page.shadowTopRight, right, top, 0);
				int bottom = top + height;
				for (int y = top + 4; y < bottom; y++) {
					graphics.drawImage(Page.shadowRight, right, y, 0);
				}
				graphics.drawImage(Page.shadowCorner, right, bottom, 0);
				for (int x = left + 4; x < right; x++) {
					graphics.drawImage(Page.shadowBottom, x, bottom, 0);
				}
				graphics.drawImage(Page.shadowBottomLeft, left, bottom, 0);
			}
		}
		// Pages before status 4 show a white area.
		if (currentTab != null && currentTab.status >= 4) {
			synchronized (currentTab) {
				int dx = currentTab.scrollX() - scrollX;
				int dy = currentTab.scrollY() - scrollY;
				scrollX += dx;
				scrollY += dy;
				Page.setClip(graphics, left, top, width, height);
				int barX = state;
				int barY = viewHeight();
				if (barX != width) {
					// vertical scrollbar
					graphics.setColor(Page.colors[16]);
					graphics.drawLine(left + barX, top, left + barX, top + barY - 1);
					graphics.drawLine(left + width - 1, top, left + width - 1, top + height - 1);
					graphics.setColor(Page.colors[21]);
					graphics.drawLine(left + barX + 1, top, left + barX + 1, top + barY);
					graphics.setColor(Page.colors[22]);
					graphics.drawLine(left + barX + 2, top, left + barX + 2, top + barY + 1);
					graphics.setColor(Page.colors[23]);
					graphics.drawLine(left + barX + 3, top, left + barX + 3, top + barY + 2);
					Page.fillRect(graphics, left + barX + 4, top, Page.scrollbarSize - 5, barY + 4, Page.colors[24]);
					Page.drawThumb(graphics, left + barX, top + thumbOffset(), Page.scrollbarSize - 1, thumbSize());
				}
				if (barY != height) {
					// horizontal scrollbar
					graphics.setColor(Page.colors[16]);
					graphics.drawLine(left, top + barY, left + barX, top + barY);
					graphics.drawLine(left, top + height - 1, left + width, top + height - 1);
					graphics.setColor(Page.colors[21]);
					graphics.drawLine(left, top + barY + 1, left + barX + 1, top + barY + 1);
					graphics.setColor(Page.colors[22]);
					graphics.drawLine(left, top + barY + 2, left + barX + 2, top + barY + 2);
					graphics.setColor(Page.colors[23]);
					graphics.drawLine(left, top + barY + 3, left + barX + 3, top + barY + 3);
					Page.fillRect(graphics, left, top + barY + 4, width - 1, Page.scrollbarSize - 5, Page.colors[24]);
					Page.drawThumb(graphics, left + thumbX(), top + barY, thumbWidth(), Page.scrollbarSize - 1);
				}
				Page.resetClip(graphics);
				Page.setClip(graphics, left, top, state, viewHeight());
				if (graphics.getClipWidth() > 0 && graphics.getClipHeight() > 0) {
					if (backBuffer != null) {
						// the back buffer is used as a ring buffer while scrolling
						Graphics buffer = backBuffer.getGraphics();
						this.offX = (this.offX + dx) % backBuffer.getWidth();
						if (this.offX < 0) {
							this.offX += backBuffer.getWidth();
						}
						this.offY = (this.offY + dy) % backBuffer.getHeight();
						if (this.offY < 0) {
							this.offY += backBuffer.getHeight();
						}
						// Only a scroll along one axis, with the other offset at zero, is redrawn
						// in part; anything else redraws the whole buffer.
						if (!sent && (dx == 0 || dy == 0) && (dy == 0 || this.offX == 0) && (dx == 0 || this.offY == 0)) {
							currentTab.setOrigin(slideOffset - scrollX, -scrollY);
							// The exposed strip is dx wide at the right for a positive dx, or at
							// the left for a negative one.
							int x = dx > 0 ? backBuffer.getWidth() - dx : 0;
							int y = dy > 0 ? backBuffer.getHeight() - dy : 0;
							int w = dy == 0 ? Math.abs(dx) : backBuffer.getWidth();
							int h = dx == 0 ? Math.abs(dy) : backBuffer.getHeight();
							if (w == 0) {
								x = currentTab.dirtyX;
								y = currentTab.dirtyY;
								w = currentTab.dirtyWidth;
								h = currentTab.dirtyHeight;
							} else if (currentTab.dirtyWidth > 0 && currentTab.dirtyHeight > 0 && Page.intersects(currentTab.dirtyX,
									currentTab.dirtyY, currentTab.dirtyWidth, currentTab.dirtyHeight, 0, 0, backBuffer.getWidth(),
									backBuffer.getHeight())) {
								// merge the exposed strip with the dirty area
								if (currentTab.dirtyX < x) {
									w += x - currentTab.dirtyX;
									x = currentTab.dirtyX;
								}
								w = Math.max(x + w, currentTab.dirtyX + currentTab.dirtyWidth) - x;
								if (currentTab.dirtyY < y) {
									h += y - currentTab.dirtyY;
									y = currentTab.dirtyY;
								}
								h = Math.max(y + h, currentTab.dirtyY + currentTab.dirtyHeight) - y;
							}
							// A strip crossing the wrap seam cannot be drawn as one rectangle, so
							// a full redraw happens instead.
							if (x < backBuffer.getWidth() - this.offX && x + w > backBuffer.getWidth() - this.offX
									|| y < backBuffer.getHeight() - this.offY && y + h > backBuffer.getHeight() - this.offY) {
								sent = true;
							} else {
								if (x < 0) {
									w += x;
									x = 0;
								}
								if (y < 0) {
									h += y;
									y = 0;
								}
								int bx = x + this.offX;
								int by = y + this.offY;
								int shiftX = this.offX;
								int shiftY = this.offY;
								if (bx >= backBuffer.getWidth()) {
									bx -= backBuffer.getWidth();
									shiftX -= backBuffer.getWidth();
									w = Math.min(bx + w, this.offX) - bx;
								}
								if (by >= backBuffer.getHeight()) {
									by -= backBuffer.getHeight();
									shiftY -= backBuffer.getHeight();
									h = Math.min(by + h, this.offY) - by;
								}
								buffer.setClip(Math.max(bx, -slideOffset), by, w, h);
								if (buffer.getClipWidth() > 0 && buffer.getClipHeight() > 0) {
									Page.fillRect(buffer, 0, 0, backBuffer.getWidth(), backBuffer.getHeight(), 0xffffff);
									currentTab.paint(buffer, slideOffset + shiftX - scrollX, shiftY - scrollY);
								}
							}
						} else {
							sent = true;
						}
						if (sent) {
							// redraw the whole buffer
							sent = false;
							if (slideOffset > 0) {
								this.offX = backBuffer.getWidth() - slideOffset;
							} else {
								this.offX = -slideOffset;
							}
							this.offY = 0;
							buffer.setClip(Math.max(0, -slideOffset), 0, Math.min(backBuffer.getWidth(), backBuffer.getWidth() - slideOffset),
									backBuffer.getHeight());
							Page.fillRect(buffer, 0, 0, backBuffer.getWidth(), backBuffer.getHeight(), 0xffffff);
							currentTab.paint(buffer, -scrollX, -scrollY);
						}
						// The buffer is drawn in two pieces around the seam.
						if (this.offX != 0) {
							graphics.drawImage(backBuffer, left - this.offX, top, Graphics.TOP | Graphics.LEFT);
							Page.setClip(graphics, left + backBuffer.getWidth() - this.offX, top, this.offX, viewHeight());
							graphics.drawImage(backBuffer, left + backBuffer.getWidth() - this.offX, top, Graphics.TOP | Graphics.LEFT);
							Page.resetClip(graphics);
						} else {
							graphics.drawImage(backBuffer, left, top - this.offY, Graphics.TOP | Graphics.LEFT);
							Page.setClip(graphics, left, top + backBuffer.getHeight() - this.offY, state, this.offY);
							graphics.drawImage(backBuffer, left, top + backBuffer.getHeight() - this.offY, Graphics.TOP | Graphics.LEFT);
							Page.resetClip(graphics);
						}
					} else {
						slideOffset = 0;
						if (hasFlag(1) || hasFlag(4)) {
							Page.fillRect(graphics, graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(),
									graphics.getClipHeight(), 0xffffff);
						}
						if (hasFlag(8)) {
							if (Page.highColor) {
								Page.fillTranslucent(graphics, left, top, state, height, 0xd9000000, true);
							} else {
								// rounded dark box
								int x = left;
								int y = top;
								int w = state;
								int h = height;
								Page.setClip(graphics, x, y, w, h);
								Page.fillRect(graphics, x, y + 5, w, h - 10, 0x2f2f2f);
								int inset = 20;
								for (int row = 0; row < 5; row++) {
									// Corner insets shrink row by row: halves 5, 3, 2, 1, 1
									// pixels.
									inset = (inset >> 1) + 1;
									graphics.drawLine(x + (inset >> 1), y + row, x + w - (inset >> 1) - 1, y + row);
									graphics.drawLine(x + (inset >> 1), y + h - row - 1, x + w - (inset >> 1) - 1, y + h - row - 1);
								}
								Page.resetClip(graphics);
							}
						}
						currentTab.paint(graphics, left - scrollX, top - scrollY);
					}
					currentTab.paintOverlay(graphics, left + slideOffset - scrollX, top - scrollY);
				}
				Page.resetClip(graphics);
			}
			return;
		}
		Page.fillRect(graphics, left, top, width, height, 0xffffff);
	}

	/**
	 * Expands 16 words to 64, runs 64 rounds as 8 passes of 8 unrolled ones with Page.sigmaCh and
	 * Page.sigmaMaj supplying the mixing terms, adds the result to the state and clears the words.
	 */
	private void processBlock() {
		for (int i = 16; i <= 63; i++) {
			int w2;
			int w15;
			schedule[i] = (((w2 = schedule[i - 2]) >>> 17 | w2 << 15) ^ (w2 >>> 19 | w2 << 13) ^ w2 >>> 10) + schedule[i - 7]
					+ (((w15 = schedule[i - 15]) >>> 7 | w15 << 25) ^ (w15 >>> 18 | w15 << 14) ^ w15 >>> 3) + schedule[i - 16];
		}
		int a = this.dragPos;
		int b = this.dragMode;
		int c = this.lastIndex;
		int d = this.copyFrom;
		int e = this.offY;
		int f = timeout;
		int g = state;
		int h = height;
		int w = 0;
		// eight rounds unrolled per pass
		for (int r = 0; r < 8; r++) {
			int t1 = h + (Page.sigmaCh(e, f, g) + Page.sha256K[w] + schedule[w++]);
			int t2 = d + t1;
			int t3 = t1 + Page.sigmaMaj(a, b, c);
			int t4 = g + (Page.sigmaCh(t2, e, f) + Page.sha256K[w] + schedule[w++]);
			int t5 = c + t4;
			int t6 = t4 + Page.sigmaMaj(t3, a, b);
			int t7 = f + (Page.sigmaCh(t5, t2, e) + Page.sha256K[w] + schedule[w++]);
			int t8 = b + t7;
			int t9 = t7 + Page.sigmaMaj(t6, t3, a);
			int t10 = e + (Page.sigmaCh(t8, t5, t2) + Page.sha256K[w] + schedule[w++]);
			int t11 = a + t10;
			int t12 = t10 + Page.sigmaMaj(t9, t6, t3);
			int t13 = t2 + (Page.sigmaCh(t11, t8, t5) + Page.sha256K[w] + schedule[w++]);
			h = t3 + t13;
			d = t13 + Page.sigmaMaj(t12, t9, t6);
			int t14 = t5 + (Page.sigmaCh(h, t11, t8) + Page.sha256K[w] + schedule[w++]);
			g = t6 + t14;
			c = t14 + Page.sigmaMaj(d, t12, t9);
			int t15 = t8 + (Page.sigmaCh(g, h, t11) + Page.sha256K[w] + schedule[w++]);
			f = t9 + t15;
			b = t15 + Page.sigmaMaj(c, d, t12);
			int t16 = t11 + (Page.sigmaCh(f, g, h) + Page.sha256K[w] + schedule[w++]);
			e = t12 + t16;
			a = t16 + Page.sigmaMaj(b, c, d);
		}
		this.dragPos += a;
		this.dragMode += b;
		this.lastIndex += c;
		this.copyFrom += d;
		this.offY += e;
		timeout += f;
		state += g;
		height += h;
		top = 0;
		for (int i = 0; i < 16; i++) {
			schedule[i] = 0;
		}
	}

	/**
	 * The window is a ring and one call stops at its end: at 32000 of 32768 a 1024 request gives
	 * 768. dragPos is the block step: 0 stored, 1 fixed, 2 dynamic, 3 to 5 resuming, 6 before the
	 * first header, 7 finished.
	 */
	public int inflate(byte[] out, int offset, int length) throws IOException {
		state = 0;
		if (this.lastIndex == dragMode) {
			this.lastIndex = 0;
		}
		int avail = dragMode - this.lastIndex;
		int count = length < avail ? length : avail;
		this.offY = this.lastIndex + count;
		int start = this.lastIndex;
		blocks: while (this.offY != this.lastIndex && width < top) {
			switch (dragPos) {
				// Cases 0, 1 and 2 fall through into their resume steps 3, 4 and 5.
				case 0:
					{
						// stored block
						flags = 0;
						timeout = readBits(16);
						readBits(16);
						dragPos = 3;
					}
				case 3:
					while (timeout > 0) {
						timeout--;
						block[this.lastIndex++] = (byte) readByte();
						if (this.offY == this.lastIndex) {
							break blocks;
						}
					}
					break;
				case 1:
					{
						// fixed Huffman codes
						int i;
						for (i = 0; i < 144; i++) {
							ipad[i] = 8;
						}
						for (; i < 256; i++) {
							ipad[i] = 9;
						}
						for (; i < 280; i++) {
							ipad[i] = 7;
						}
						for (; i < 288; i++) {
							ipad[i] = 8;
						}
						Page.buildTree(ipad, 288, literalTree);
						for (int n = 0; n < 32; n++) {
							ipad[n] = 5;
						}
						Page.buildTree(ipad, 32, distLengths);
						dragPos = 4;
					}
				case 4:
					if (inflateBlock()) {
						break blocks;
					}
					break;
				case 2:
					{
						// dynamic Huffman codes
						int literals = readBits(5) + 257;
						int distances = readBits(5) + 1;
						int codes = readBits(4) + 4;
						for (int n = 0; n < 19; n++) {
							int slot;
							// Maps the read order onto the standard code-length order 16, 17, 18,
							// 0, 8, 7, 9, 6...; lengths past codes stay 0.
							if (n < 3) {
								slot = n + 16;
							} else if (n == 3) {
								slot = 0;
							} else if ((n & 1) == 1) {
								slot = 7 - (n - 5 >>> 1);
							} else {
								slot = 8 + (n - 4 >>> 1);
							}
							ipad[slot] = n < codes ? (byte) readBits(3) : (byte) 0;
						}
						short[] tree = new short[36];
						Page.buildTree(ipad, 19, tree);
						Page.buildTree(readLengths(tree, literals), literals, literalTree);
						Page.buildTree(readLengths(tree, distances), distances, distLengths);
						dragPos = 5;
					}
				case 5:
					if (!inflateBlock()) {
						break;
					}
					break blocks;
				case 7:
					return 0;
				default:
					break;
			}
			// height holds the last-block bit of the block just finished.
			if (height == 1) {
				dragPos = 7;
				break;
			}
			height = readBits(1);
			dragPos = readBits(2);
		}
		if (out != null) {
			System.arraycopy(block, start, out, offset, this.lastIndex - start);
		}
		return this.lastIndex - start;
	}

	public BrowserView(int unused1, int unused2, int unused3, int unused4, int unused5) {
		block = new byte[4];
		schedule = new int[64];
		resetState();
	}

	/**
	 * Stream cipher step; position and state carry over between calls so the keystream continues.
	 */
	private void crypt(byte[] data, int offset, int length) {
		for (int n = 0; n < length; n++) {
			dragPos = dragPos + 1 & 0xff;
			dragMode = block[dragPos] + dragMode & 0xff;
			byte swap = block[dragPos];
			block[dragPos] = block[dragMode];
			block[dragMode] = swap;
			data[offset + n] = (byte) (data[offset + n] ^ block[block[dragPos] + block[dragMode] & 0xff]);
		}
	}

	/**
	 * Key setup cycles the 32-byte key across the 256-byte table.
	 */
	private BrowserView(byte[] key, int unused1, int unused2) {
		block = new byte[256];
		for (int n = 0; n < 256; n++) {
			block[n] = (byte) n;
		}
		int k = 0;
		int j = 0;
		for (int n = 0; n < 256; n++) {
			j = key[k] + block[n] + j & 0xff;
			byte swap = block[n];
			block[n] = block[j];
			block[j] = swap;
			k = (k + 1) % 32;
		}
	}

	/**
	 * timeout holds the match bytes left and the source wraps at the window end; a match cut off
	 * by the output limit finishes on the next call.
	 */
	private boolean copyMatch() {
		while (timeout-- > 0) {
			block[lastIndex++] = block[copyFrom++];
			if (copyFrom == dragMode) {
				copyFrom = 0;
			}
			if (offY == lastIndex) {
				return true;
			}
		}
		return false;
	}

	public static Image loadImage(String name) {
		try {
			InputStream resourceAsStream;
			if ((resourceAsStream = MultiME.getResourceAsStream(name.getClass(), name, "d")) == null) {
				return null;
			}
			Platform.closeQuietly(resourceAsStream);
			return MultiME.createImage(name, "d");
		} catch (Throwable t) {
			return null;
		}
	}

	private boolean inflateBlock() throws IOException {
		// A match left from the last call finishes first.
		if (timeout > 0 && copyMatch()) {
			return true;
		}
		int symbol;
		while ((symbol = readCode(literalTree)) != 256) {
			if (symbol > 256) {
				int lengthCode = symbol - 257;
				timeout = Page.lengthBase[lengthCode];
				// Codes above 7 except 28 take (code>>2)-1 extra bits: symbol 269 takes 2;
				// distance codes above 3 take (code>>1)-1, so code 6 takes 2.
				if (lengthCode > 7 && lengthCode != 28) {
					timeout += readBits((lengthCode >> 2) - 1);
				}
				int distCode = readCode(distLengths);
				int distance = Page.distanceBase[distCode];
				if (distCode > 3) {
					distance += readBits((distCode >> 1) - 1);
				}
				copyFrom = lastIndex - distance;
				if (copyFrom < 0) {
					copyFrom = dragMode + copyFrom;
				}
				if (copyMatch()) {
					return true;
				}
			} else {
				block[lastIndex++] = (byte) symbol;
			}
			if (this.offY == lastIndex) {
				return true;
			}
		}
		return false;
	}

	private byte[] readLengths(short[] tree, int count) throws IOException {
		byte[] lengths = new byte[count];
		int n = 0;
		while (n < count) {
			int symbol;
			if ((symbol = readCode(tree)) < 16) {
				lengths[n++] = (byte) symbol;
				continue;
			}
			// 16 repeats the previous length 3 to 6 times, 17 writes 3 to 10 zeros, 18 writes 11
			// to 138 zeros.
			int repeat = readBits(symbol == 18 ? 7 : symbol - 14) + 3;
			if (symbol == 18) {
				repeat += 8;
			}
			byte value;
			if (symbol > 16) {
				value = 0;
			} else {
				value = lengths[n - 1];
			}
			while (repeat-- > 0) {
				lengths[n++] = value;
			}
		}
		return lengths;
	}

	public BrowserView(byte[] window) {
		dragPos = 6;
		literalTree = new short[574];
		distLengths = new short[62];
		ipad = new byte[288];
		block = window;
		dragMode = window.length;
		// Base tables are built once: distances 1, 2, 3, 4, 5, 7...; lengths 3 to 10, then 11, 13,
		// and so on, with 258 for the last code.
		if (Page.distanceBase[0] == 0) {
			Page.distanceBase[0] = 1;
			Page.distanceBase[1] = 2;
			for (int i = 1; i < 29; i++) {
				Page.distanceBase[i + 1] = (1 << (i >> 1)) + (1 << (i - 1 >> 1)) + 1;
			}
			int sum = 3;
			for (int i = 0; i < 28; i++) {
				Page.lengthBase[i] = sum;
				sum += i < 8 ? 1 : 1 << (i - 4 >> 2);
			}
			Page.lengthBase[28] = 258;
		}
	}

	/**
	 * Fetches another chunk through the connection while the input is used up.
	 */
	private int readByte() throws IOException {
		while (width >= top) peer.readResponse(true);

		state++;
		return tmp[width++] & 0xff;
	}

	/**
	 * Non-negative tree entries are next-node indices; a negative entry ends the walk and its low
	 * 12 bits are the symbol.
	 */
	private int readCode(short[] tree) throws IOException {
		short code = 0;
		while (code >= 0) {
			if (flags == 0) {
				left = readByte();
				flags = 8;
			}
			code = tree[code + (left & 1)];
			left >>>= 1;
			flags--;
		}
		return code & 0xfff;
	}

	/**
	 * Bits are taken low bit first; flags counts those left in left.
	 */
	private int readBits(int bits) throws IOException {
		int code = 0;
		for (int i = 0; i < bits; i++) {
			if (flags == 0) {
				left = readByte();
				flags = 8;
			}
			code |= (left & 1) << i;
			left >>>= 1;
			flags--;
		}
		return code;
	}

	/**
	 * Repeats the static block's key parsing, for use after staticSuperCleaningRoutine has cleared
	 * the key.
	 */
	public static void staticClinitSuperClone() {
		MultiME.classLoaded("d");
		String hex;

		if (Page.appProperty("key") != null) {
			hex = Page.appProperty("key");
		} else {
			hex = "c1dd7ab77e2c967746fe10681026c920f864811321bcb8be6bbfa5a03fda4e16c9c8db3af280f7703366e778e93c55e7159a8852d2b1381e521a337f22b1406cddf41a3114aecb4f4bfe79e0c5aa2ba8824fc989cb8bdcbf8ec5cef5176bfd4059f229b91bfa025126b295f9c409e75f6f6415ee094fd7f5dfd395a1f431668c5a08e88de891dc4dd38d4e9aa9b9c00dc604a0428e3aa5a28ccfa75af099147b";
		}
		byte[] modulus = new byte[hex.length() >> 1];
		for (int i = 0; i < modulus.length; i++) {
			modulus[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		}
		serverKey = Page.toInts(modulus, 0, 160);
	}

	public static void staticSuperCleaningRoutine() {
		serverKey = null;
	}
}
