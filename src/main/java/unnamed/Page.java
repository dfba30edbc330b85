/*
 * Holds one page's records, read from a stream of one tag byte per record that ends with 'E'. It
 * lays them out into word boxes, paints them, and tracks focus, scrolling and form values. Its
 * static members hold the browser-wide settings, server keys and lists, plus helpers for bytes,
 * big numbers, URLs and drawing. run fills the records from a built-in page, a saved store or a
 * server request, restores the scroll and focus kept in the entry's slot 7, and lays the page out.
 * Painting, focus and hit tests read only boxes, texts and focusables, so layoutPage must run
 * again whenever records or form values change. Settings and lists persist in BrowserView record
 * stores, in a field order that the save and load methods must share.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * One loaded page: its entry, its records in the page format, their layout and painting, focus,
 * scrolling and forms; and the browser's shared state: settings, server keys, lists and the
 * helpers of the protocol and of drawing.
 */
public final class Page implements Runnable {
	// settings, kept by saveSettings
	public static boolean fullScreen;
	public static boolean fitToWidth = true;
	public static boolean highColor = true;
	public static boolean noTransition;
	public static boolean noShadows;
	public static boolean largeScrollbar;
	public static boolean alignMenus;
	public static boolean quickMenu;
	public static boolean hideFooter;
	public static boolean compactMode;
	public static boolean ssrMode;
	public static boolean reminderEnabled;
	public static boolean syncEnabled;
	public static boolean forceHttp;
	public static boolean disableTimeouts;
	public static boolean probeFirst;
	/**
	 * onLoadComplete saves the settings only while this is true, and saveSettings clears it.
	 */
	public static boolean settingsChanged;

	// server, keys and session
	public static String[] serverUrls = new String[0];
	/**
	 * Index into serverUrls. init requests a handshake when the index is out of range for the
	 * current server list.
	 */
	public static int serverIndex;
	public static int transport;
	public static int protocolLevel = 160;
	public static String platformName;
	/**
	 * 32 bytes from the entropy digest in init, replaced by the stored value when settings exist.
	 * The first 8 bytes are always copied into nonce.
	 */
	public static byte[] deviceId = new byte[32];
	public static byte[] nonce = new byte[8];
	public static byte[] serverId = new byte[1];
	public static byte[] sessionId;
	public static int sessionCounter;
	public static byte[] encryptedSecret;
	public static int[] publicModulus;
	public static int[] signature;
	public static long serverTime;
	public static boolean keysReceived;
	public static BrowserView socketConnection;
	public static BrowserView savedInflater;
	public static BrowserView generator = new BrowserView(0);
	/**
	 * A pool that seedRandom feeds and digest reads out; init and prepareEntries draw their random
	 * bytes from it.
	 */
	public static BrowserView entropy = new BrowserView(0, 0, 0, 0, 0);
	public static int randomCounter;
	public static int pendingRequests;
	public static Object[] lastValues = new Object[60];
	public static int[] lastInts = new int[60];
	public static long bytesTotal;
	public static long bytesSession;
	/**
	 * Thirty days in milliseconds. keysInvalid applies it in both directions from serverTime, so a
	 * clock set far back also counts as invalid.
	 */
	public static final long KEY_LIFETIME = 30L * 24 * 3600 * 1000;

	// account and sync
	public static String accountName = "";
	public static String accountPassword = "";
	public static String accountKey = "";
	public static String accountToken;
	public static int userId;
	public static int loginUserId;
	public static int syncedUserId;
	public static int syncFlags = 3;
	public static boolean syncPending;
	public static boolean accountSynced;
	public static Task syncTask;

	// lists
	public static Vector bookmarks = new Vector();
	public static Vector speedDials = new Vector();
	public static Vector searches = new Vector();
	public static Vector history = new Vector();
	public static Vector recentUrls = new Vector();
	/**
	 * The list that the choose page (id 54) shows. The edit pages set it before linking to that
	 * page.
	 */
	public static Vector currentList;
	/**
	 * The row an edit page works on. Editing a bookmark uses the list's own array, so fillList
	 * finds that row again by identity, not by its contents.
	 */
	public static Object[] editEntry = new Object[9];
	/**
	 * The speed-dial slot being edited, or -1; fillList writes to this slot.
	 */
	public static int selectedSlot = -1;
	/**
	 * The search row being edited. For a new search it equals the list size, so fillList appends a
	 * row.
	 */
	public static int searchIndex;
	public static boolean editing;
	public static boolean confirmPending;
	public static Object[] lastPageInfo;

	// screen, colours and font
	public static int screenWidth = 240;
	public static int screenHeight = 320;
	public static int headerHeight = 16;
	public static int footerHeight = 16;
	public static int scrollbarSize = 6;
	public static int leftSoftkey;
	public static int rightSoftkey;
	public static boolean animating;
	public static int[] colors = { 0, 0xffffff, 0x0000cc, 0x551a8b, 0x606060, 0xd0d8e8, 0xf4f6fa, 0xc0c8d8, 0xdde8ff, 0x808080,
			0x000000, 0x2050a0, 0xffffff, 0xe8e8e8, 0xffffff, 0xeeeeee, 0x808080, 0xa0a0a0, 0x3060c0, 0xffffff, 0,
			0xc0c0c0, 0xd0d0d0, 0xe0e0e0, 0xf0f0f0, 0x7090c0 };
	public static int[] themeColors = { 0x2050a0, 0xffffff, 0x000000, 0x404850 };
	public static Image shadowTopRight;
	public static Image shadowRight;
	public static Image shadowCorner;
	public static Image shadowBottom;
	public static Image shadowBottomLeft;
	public static byte[] plainWidths;
	public static byte[] compactWidths;
	public static int[] pixelBuffer;
	/**
	 * Built lazily by font(); while it stays null, drawing skips text and layout estimates 6 px
	 * per character.
	 */
	public static BrowserView font;
	// the 34 glyphs after Latin-1, indices 191 to 224
	private static final String extraGlyphs = "\u2018\u2019\u201C\u201D\u2013\u2014\u2026\u2022\u20AC"
			+ "\u010C\u010D\u0106\u0107\u0110\u0111\u0141\u0142\u015A\u015B\u0160\u0161\u017B\u017C\u017D\u017E"
			+ "\u0144\u0151\u0171\u017A\u0105\u0119\u0159\u011B\u016F";

	// inflater tables
	public static int[] lengthBase = new int[29];
	public static int[] distanceBase = new int[30];
	/**
	 * The SHA-256 round constants, used with sigmaCh and sigmaMaj, whose rotation amounts are
	 * those of the same hash.
	 */
	public static final int[] sha256K = { 0x428a2f98, 0x71374491, 0xb5c0fbcf, 0xe9b5dba5, 0x3956c25b, 0x59f111f1, 0x923f82a4,
			0xab1c5ed5, 0xd807aa98, 0x12835b01, 0x243185be, 0x550c7dc3, 0x72be5d74, 0x80deb1fe, 0x9bdc06a7, 0xc19bf174,
			0xe49b69c1, 0xefbe4786, 0x0fc19dc6, 0x240ca1cc, 0x2de92c6f, 0x4a7484aa, 0x5cb0a9dc, 0x76f988da, 0x983e5152,
			0xa831c66d, 0xb00327c8, 0xbf597fc7, 0xc6e00bf3, 0xd5a79147, 0x06ca6351, 0x14292967, 0x27b70a85, 0x2e1b2138,
			0x4d2c6dfc, 0x53380d13, 0x650a7354, 0x766a0abb, 0x81c2c92e, 0x92722c85, 0xa2bfe8a1, 0xa81a664b, 0xc24b8b70,
			0xc76c51a3, 0xd192e819, 0xd6990624, 0xf40e3585, 0x106aa070, 0x19a4c116, 0x1e376c08, 0x2748774c, 0x34b0bcb5,
			0x391c0cb3, 0x4ed8aa4a, 0x5b9cca4f, 0x682e6ff3, 0x748f82ee, 0x78a5636f, 0x84c87814, 0x8cc70208, 0x90befffa,
			0xa4506ceb, 0xbef9a3f7, 0xc67178f2 };

	// command and page ids
	private static final String[] commandNames = { "32clearhistory", "33reset", "39fullscreen", "41searchup", "42searchdown",
			"43delsearch", "44editsearch", "45newsearch", "47addsearch", "49sync", "50deldial", "52dial", "53gettitle", "54choose",
			"65start", "73form", "76overlay", "79exit", "80address", "81back", "82forward", "83reload", "89choosebookmark",
			"92submit", "93go", "94folder", "96send", "97bookmarkup", "98bookmarkdown", "99delbookmark", "100editbookmark",
			"101newbookmark", "109searches", "110stop", "113ok", "114cancel", "115menu", "116save", "117zoom", "119savepage",
			"120mainmenu", "121yes", "122no", "123context", "126confirm", "127bookmarks", "128history", "129settings",
			"132select" };

	/**
	 * Only "op:" addresses are commands. The name runs up to any '?', so "op:back?x=1" gives 81.
	 */
	public static int commandId(String command) {
		if (command == null || !command.startsWith("op:")) {
			return -1;
		}
		int end = command.indexOf('?');
		String name = command.substring(3, end < 0 ? command.length() : end);
		for (int i = 0; i < commandNames.length; i++) {
			String entry = commandNames[i];
			// Ids have two or three digits. If the third character is a letter, the id has two, as
			// in "81back".
			int digits = entry.charAt(2) > '9' ? 2 : 3;
			if (entry.substring(digits).equals(name)) {
				return Integer.parseInt(entry.substring(0, digits));
			}
		}
		return -1;
	}

	/**
	 * The reverse of commandId. The character after the id's digits must be a letter, so an id
	 * never matches the start of a longer one. For example, 65 gives "op:start".
	 */
	public static String commandText(int id) {
		String prefix = Integer.toString(id);
		for (int i = 0; i < commandNames.length; i++) {
			if (commandNames[i].startsWith(prefix) && commandNames[i].charAt(prefix.length()) > '9') {
				return "op:" + commandNames[i].substring(prefix.length());
			}
		}
		return null;
	}

	public static boolean hasPrefix(String text, String prefix) {
		return text != null && text.startsWith(prefix);
	}

	public static String afterPrefix(String text) {
		return text.substring(text.indexOf(':') + 1);
	}

	public static String param(String params, String name) {
		if (params == null) {
			return null;
		}
		// Pairs start after the first '?', or at 0 when there is none, and are separated by '&'.
		// For example, in "x?a=1&b=2", name b gives "2".
		int start = params.indexOf('?') + 1;
		while (start <= params.length()) {
			int end = params.indexOf('&', start);
			if (end < 0) {
				end = params.length();
			}
			int eq = params.indexOf('=', start);
			// A pair without '=', or with an empty name, is skipped. Only the first pair with that
			// name is returned.
			if (eq > start && eq < end && params.substring(start, eq).equals(name)) {
				return urlDecode(params.substring(eq + 1, end));
			}
			start = end + 1;
		}
		return null;
	}

	public static String urlEncode(String text) {
		StringBuffer out = new StringBuffer();
		// Text is encoded as UTF-8 bytes first, so each byte outside the kept set becomes its own
		// %XX. For example, é becomes %C3%A9, and a space becomes '+'.
		byte[] bytes = utf8(text == null ? "" : text);
		for (int i = 0; i < bytes.length; i++) {
			int c = bytes[i] & 0xff;
			if (c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9' || "-_.*".indexOf(c) >= 0) {
				out.append((char) c);
			} else if (c == ' ') {
				out.append('+');
			} else {
				out.append('%').append("0123456789ABCDEF".charAt(c >> 4)).append("0123456789ABCDEF".charAt(c & 15));
			}
		}
		return out.toString();
	}

	private static String urlDecode(String text) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			// A '%' within the last two characters is kept as is. The decoded bytes are read as
			// UTF-8 at the end, so multi-byte escapes join back into single characters.
			if (c == '%' && i + 2 < text.length()) {
				out.write(Integer.parseInt(text.substring(i + 1, i + 3), 16));
				i += 2;
			} else {
				out.write(c == '+' ? ' ' : c);
			}
		}
		try {
			return new String(out.toByteArray(), "UTF-8");
		} catch (IOException e) {
			return text;
		}
	}

	private static byte[] utf8(String text) {
		try {
			return text.getBytes("UTF-8");
		} catch (IOException e) {
			return text.getBytes();
		}
	}

	public static String appProperty(String name) {
		return Platform.instance != null ? Platform.instance.getAppProperty(name) : null;
	}

	/**
	 * Kind 0 gives the agent name, kind 1 gives the screen size and locale, and any other kind
	 * gives the size alone, as in "240x320".
	 */
	public static String clientInfo(int kind) {
		switch (kind) {
			case 0:
				return "unnamed/1.0";
			case 1:
				return new StringBuffer().append(screenWidth).append('x').append(screenHeight).append(';')
						.append(System.getProperty("microedition.locale")).toString();
			default:
				return new StringBuffer().append(screenWidth).append('x').append(screenHeight).toString();
		}
	}

	public static String primaryServer() {
		return serverUrls[serverIndex];
	}

	public static boolean keysInvalid() {
		long age = System.currentTimeMillis() - serverTime;
		return age < -KEY_LIFETIME || age > KEY_LIFETIME;
	}

	// numbers and bytes

	public static int[] toInts(byte[] data, int offset, int length) {
		// Only whole 4-byte big-endian words are read; for example, 10 bytes give 2 words, and the
		// last 2 bytes are dropped.
		int[] words = new int[length >> 2];
		for (int i = 0; i < words.length; i++) {
			words[i] = readInt(data, offset + (i << 2));
		}
		return words;
	}

	public static byte[] toBytes(int[] words) {
		byte[] data = new byte[words.length << 2];
		for (int i = 0; i < words.length; i++) {
			putInt(words[i], data, i << 2);
		}
		return data;
	}

	// base ^ 65537 mod modulus, on big-endian words
	public static int[] modExp(int[] base, int[] modulus) {
		// The base is right-aligned into a number as long as the modulus. If the base is longer,
		// its high words are dropped. For example, a 3-word base in a 4-word modulus fills b[1] to
		// b[3].
		int[] b = new int[modulus.length];
		System.arraycopy(base, Math.max(0, base.length - b.length), b, Math.max(0, b.length - base.length), Math.min(base.length, b.length));
		// Bring the base below the modulus by repeated subtraction; modAdd and modMul require
		// values below m.
		while (compare(b, modulus) >= 0) {
			subtract(b, modulus);
		}
		int[] result = b;
		// Sixteen squarings give b to the power 2^16, and one more multiplication by b makes the
		// exponent 65537.
		for (int i = 0; i < 16; i++) {
			result = modMul(result, result, modulus);
		}
		return modMul(result, b, modulus);
	}

	private static int[] modMul(int[] a, int[] b, int[] modulus) {
		int[] r = new int[modulus.length];
		// Double-and-add over the bits of a, from the most significant bit down. Each step doubles
		// r modulo m, then adds b when the bit is set. The result is a times b modulo m, with no
		// number ever wider than the modulus.
		for (int bit = a.length * 32 - 1; bit >= 0; bit--) {
			modAdd(r, r, modulus);
			if ((a[a.length - 1 - (bit >> 5)] >>> (bit & 31) & 1) != 0) {
				modAdd(r, b, modulus);
			}
		}
		return r;
	}

	// r = (r + x) mod m, with r and x below m
	private static void modAdd(int[] r, int[] x, int[] m) {
		long carry = 0;
		for (int i = r.length - 1; i >= 0; i--) {
			carry += (r[i] & 0xffffffffL) + (x[i] & 0xffffffffL);
			r[i] = (int) carry;
			carry >>>= 32;
		}
		// A carry out of the top word, or a sum at or above m, needs exactly one subtraction,
		// because both inputs were below m.
		if (carry != 0 || compare(r, m) >= 0) {
			subtract(r, m);
		}
	}

	private static void subtract(int[] r, int[] m) {
		long borrow = 0;
		for (int i = r.length - 1; i >= 0; i--) {
			borrow = (r[i] & 0xffffffffL) - (m[i] & 0xffffffffL) + borrow;
			r[i] = (int) borrow;
			// A signed shift leaves -1 after a borrow, which the next word adds in. A final borrow
			// out of the top is dropped, and that matches the carry that modAdd lost.
			borrow >>= 32;
		}
	}

	/**
	 * Expects arrays of equal length. It compares words as unsigned, most significant word first.
	 */
	private static int compare(int[] a, int[] b) {
		for (int i = 0; i < a.length; i++) {
			if (a[i] != b[i]) {
				return (a[i] & 0xffffffffL) < (b[i] & 0xffffffffL) ? -1 : 1;
			}
		}
		return 0;
	}

	public static int sigmaCh(int e, int f, int g) {
		// The SHA-256 Σ1 rotations of e, plus the choose function, which takes f's bits where e is
		// set and g's bits elsewhere.
		return ((e >>> 6 | e << 26) ^ (e >>> 11 | e << 21) ^ (e >>> 25 | e << 7)) + (e & f ^ ~e & g);
	}

	public static int sigmaMaj(int a, int b, int c) {
		// The SHA-256 Σ0 rotations of a, plus the majority function of a, b and c.
		return ((a >>> 2 | a << 30) ^ (a >>> 13 | a << 19) ^ (a >>> 22 | a << 10)) + (a & b ^ a & c ^ b & c);
	}

	// canonical Huffman codes as a tree of node pairs; a leaf holds its symbol with the sign bit set
	public static void buildTree(byte[] lengths, int count, short[] tree) {
		// Counts how many codes have each bit length. lengths[i] must lie between 0 and 15.
		int[] lengthCount = new int[16];
		for (int i = 0; i < count; i++) {
			lengthCount[lengths[i]]++;
		}
		// Unused symbols must not take up code values, otherwise every later code would shift.
		lengthCount[0] = 0;
		int[] next = new int[16];
		for (int bits = 1, code = 0; bits < 16; bits++) {
			// Canonical first code for each length. For example, lengths {2,1,3,3} give counts 1,
			// 1 and 2 for lengths 1, 2 and 3, so next becomes 0, 2 and 6, and the symbols get
			// codes 0 (1 bit), 10, 110 and 111.
			code = code + lengthCount[bits - 1] << 1;
			next[bits] = code;
		}
		for (int i = 0; i < tree.length; i++) {
			tree[i] = 0;
		}
		// Slots 0 and 1 are the root's pair, and new inner pairs are taken two slots at a time
		// from here. The tree array must be large enough for every inner pair.
		int free = 2;
		for (int symbol = 0; symbol < count; symbol++) {
			int len = lengths[symbol];
			if (len == 0) {
				continue;
			}
			int code = next[len]++;
			int node = 0;
			for (int bit = len - 1; bit > 0; bit--) {
				// Walks the code from its top bit down, creating inner pairs on the way. The
				// code's last bit selects the leaf slot.
				int slot = node + (code >> bit & 1);
				if (tree[slot] == 0) {
					tree[slot] = (short) free;
					free += 2;
				}
				node = tree[slot];
			}
			// The sign bit marks a leaf, and an inner pair's index is never that large. A slot
			// still 0 means no code leads there.
			tree[node + (code & 1)] = (short) (symbol | 0x8000);
		}
	}

	public static int readShort(byte[] data, int offset) {
		return (data[offset] & 0xff) << 8 | data[offset + 1] & 0xff;
	}

	public static int readInt(byte[] data, int offset) {
		return readShort(data, offset) << 16 | readShort(data, offset + 2);
	}

	public static void putShort(int value, byte[] data, int offset) {
		data[offset] = (byte) (value >> 8);
		data[offset + 1] = (byte) value;
	}

	public static void putInt(int value, byte[] data, int offset) {
		putShort(value >> 16, data, offset);
		putShort(value, data, offset + 2);
	}

	public static String readString(byte[] data, int offset) {
		try {
			// The stream is limited to the 2-byte length and its bytes, so readUTF cannot read
			// past the string. Bad or truncated data gives "".
			return new DataInputStream(new ByteArrayInputStream(data, offset, readShort(data, offset) + 2)).readUTF();
		} catch (IOException e) {
			return "";
		}
	}

	public static int utfLength(String text) {
		int length = 0;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			// Counts the bytes that writeUTF would produce. Character 0 counts as 2 bytes, as in
			// modified UTF-8.
			length += c >= 1 && c < 0x80 ? 1 : c < 0x800 ? 2 : 3;
		}
		return length;
	}

	public static boolean sameBytes(byte[] a, byte[] b) {
		if (a.length != b.length) {
			return false;
		}
		for (int i = 0; i < a.length; i++) {
			if (a[i] != b[i]) {
				return false;
			}
		}
		return true;
	}

	// mixes the time, the free memory and a counter into the entropy pool
	public static void seedRandom(int counter) {
		// The counter makes each call differ even when the time and memory have not changed.
		entropy.updateInt(counter);
		long now = System.currentTimeMillis();
		entropy.updateInt((int) (now >> 32));
		entropy.updateInt((int) now);
		entropy.updateInt((int) Runtime.getRuntime().freeMemory());
		entropy.updateInt(new Object().hashCode());
	}

	// settings and lists in record stores

	public static void init() {
		String urls = appProperty("servers");
		Vector list = new Vector();
		// The "servers" property is a space-separated list. Repeated spaces make empty pieces,
		// which are skipped; without the property, the list is empty.
		for (int start = 0, end; urls != null && start < urls.length(); start = end + 1) {
			if ((end = urls.indexOf(' ', start)) < 0) {
				end = urls.length();
			}
			if (end > start) {
				list.addElement(urls.substring(start, end));
			}
		}
		serverUrls = new String[list.size()];
		list.copyInto(serverUrls);
		platformName = System.getProperty("microedition.platform");
		seedRandom(randomCounter++);
		entropy.digest(deviceId);
		// nonce starts as the first 8 bytes of deviceId. loadSettings copies again after reading a
		// stored deviceId.
		System.arraycopy(deviceId, 0, nonce, 0, 8);
		loadSettings();
		// A handshake is needed when no server key is stored or the stored index no longer fits
		// the server list.
		Platform.needsHandshake = publicModulus == null || serverIndex >= serverUrls.length;
		readList(bookmarks, "b1");
		readList(speedDials, "d1");
		readList(searches, "q1");
		readList(history, "h1");
		// Speed dials are always padded to nine rows. The padding rows have state 'S', which
		// isEmpty treats as unset.
		for (int i = speedDials.size(); i < 9; i++) {
			speedDials.addElement(newEntry("www.", "", 'S'));
		}
	}

	public static void saveSettings() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			// The write order here must match loadSettings field for field: the flags, ints,
			// deviceId, time, serverId, modulus, three strings and three ints.
			boolean[] flags = flags();
			for (int i = 0; i < flags.length; i++) {
				out.writeBoolean(flags[i]);
			}
			out.writeInt(serverIndex);
			out.writeInt(transport);
			out.write(deviceId);
			out.writeLong(serverTime);
			writeBytes(out, serverId);
			// The modulus is kept as bytes; writeBytes writes null as the length -1.
			writeBytes(out, publicModulus == null ? null : toBytes(publicModulus));
			out.writeUTF(accountName);
			out.writeUTF(accountPassword);
			out.writeUTF(accountKey);
			out.writeInt(userId);
			out.writeInt(syncedUserId);
			out.writeInt(syncFlags);
			// Settings live in the "s1" store, passed as one byte array.
			BrowserView.writeRecords("s1", bytes.toByteArray(), null);
			settingsChanged = false;
		} catch (IOException e) {
		}
	}

	private static void loadSettings() {
		Vector records = BrowserView.readRecords("s1");
		if (records.isEmpty()) {
			return;
		}
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream((byte[]) records.elementAt(0)));
			// One boolean per setting name. If a stored record has fewer booleans, readBoolean
			// hits the end of data, and the fields after that keep their current values.
			boolean[] flags = new boolean[settingNames.length];
			for (int i = 0; i < flags.length; i++) {
				flags[i] = in.readBoolean();
			}
			setFlags(flags);
			serverIndex = in.readInt();
			transport = in.readInt();
			in.readFully(deviceId);
			serverTime = in.readLong();
			serverId = readBytes(in);
			// A stored null serverId is replaced with one zero byte, as at startup, so it is never
			// null.
			if (serverId == null) {
				serverId = new byte[1];
			}
			byte[] modulus = readBytes(in);
			publicModulus = modulus == null ? null : toInts(modulus, 0, modulus.length);
			accountName = in.readUTF();
			accountPassword = in.readUTF();
			accountKey = in.readUTF();
			userId = in.readInt();
			syncedUserId = in.readInt();
			syncFlags = in.readInt();
			System.arraycopy(deviceId, 0, nonce, 0, 8);
		} catch (IOException e) {
		}
	}

	private static final String[] settingNames = { "Full screen", "Fit to width", "High colour", "No transitions", "No shadows",
			"Large scroll bars", "Menus on the right", "Quick menu", "Hide the footer", "Compact font", "Server-side rendering",
			"Sync reminder", "Sync bookmarks", "Use HTTP" };

	private static boolean[] flags() {
		return new boolean[] { fullScreen, fitToWidth, highColor, noTransition, noShadows, largeScrollbar, alignMenus, quickMenu,
				hideFooter, compactMode, ssrMode, reminderEnabled, syncEnabled, forceHttp };
	}

	private static void setFlags(boolean[] flags) {
		fullScreen = flags[0];
		fitToWidth = flags[1];
		highColor = flags[2];
		noTransition = flags[3];
		noShadows = flags[4];
		largeScrollbar = flags[5];
		alignMenus = flags[6];
		quickMenu = flags[7];
		hideFooter = flags[8];
		compactMode = flags[9];
		ssrMode = flags[10];
		reminderEnabled = flags[11];
		syncEnabled = flags[12];
		forceHttp = flags[13];
	}

	private static void writeBytes(DataOutputStream out, byte[] data) throws IOException {
		// A 2-byte length comes first, with -1 for null, so lengths above 32767 do not fit.
		out.writeShort(data == null ? -1 : data.length);
		if (data != null) {
			out.write(data);
		}
	}

	private static byte[] readBytes(DataInputStream in) throws IOException {
		short length = in.readShort();
		if (length < 0) {
			return null;
		}
		byte[] data = new byte[length];
		in.readFully(data);
		return data;
	}

	private static String listStore(Vector list) {
		// Any list other than the first three maps to the history store "h1".
		return list == bookmarks ? "b1" : list == speedDials ? "d1" : list == searches ? "q1" : "h1";
	}

	public static void saveList(Vector list, boolean changed) {
		Vector rows = new Vector();
		try {
			for (int i = 0; i < list.size(); i++) {
				Object[] entry = (Object[]) list.elementAt(i);
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				DataOutputStream out = new DataOutputStream(bytes);
				out.writeUTF((String) entry[0]);
				// Only slots 0, 1, 2, 5, 6, 7 and 8 are kept; slots 3 and 4 are not saved. A null
				// title is written as "", and a non-Integer slot 5 or 6 is written as 0.
				out.writeUTF(entry[1] == null ? "" : (String) entry[1]);
				writeBytes(out, entry[2] instanceof byte[] ? (byte[]) entry[2] : null);
				out.writeInt(intField(entry, 5));
				out.writeInt(intField(entry, 6));
				writeBytes(out, entry[7] instanceof byte[] ? (byte[]) entry[7] : null);
				writeBytes(out, entry[8] instanceof byte[] ? (byte[]) entry[8] : null);
				rows.addElement(bytes.toByteArray());
			}
		} catch (IOException e) {
		}
		BrowserView.writeRecords(listStore(list), null, rows);
		// Changes to any list except history mark the account as needing a sync.
		if (changed && list != history) {
			syncPending = true;
		}
	}

	private static void readList(Vector list, String store) {
		Vector rows = BrowserView.readRecords(store);
		for (int i = 0; i < rows.size(); i++) {
			try {
				DataInputStream in = new DataInputStream(new ByteArrayInputStream((byte[]) rows.elementAt(i)));
				// Reads back the fields in saveList's order. A row that fails to read is skipped,
				// and the rows after it still load.
				Object[] entry = newEntry(in.readUTF(), in.readUTF(), 0);
				entry[2] = readBytes(in);
				entry[5] = new Integer(in.readInt());
				entry[6] = new Integer(in.readInt());
				entry[7] = readBytes(in);
				entry[8] = readBytes(in);
				list.addElement(entry);
			} catch (IOException e) {
			}
		}
	}

	/**
	 * The row layout: 0 is the address, 1 the title, 5 a state character, 6 a number, and 2, 7 and
	 * 8 optional byte arrays.
	 */
	public static Object[] newEntry(String url, String title, int state) {
		Object[] entry = new Object[9];
		entry[0] = url;
		entry[1] = title;
		entry[5] = new Integer(state);
		entry[6] = new Integer(0);
		return entry;
	}

	// gives each row the ids that the account chunk sends
	public static void prepareEntries(Vector list) {
		// Rows without ids in slots 7 and 8 get fresh 32-byte random ones, with the entropy pool
		// reseeded for each id.
		for (int i = 0; i < list.size(); i++) {
			Object[] entry = (Object[]) list.elementAt(i);
			for (int n = 7; n < 9; n++) {
				if (!(entry[n] instanceof byte[])) {
					byte[] id = new byte[32];
					seedRandom(randomCounter++);
					entropy.digest(id);
					entry[n] = id;
				}
			}
		}
		// Speed dials without an id in slot 8 get 16 zero bytes.
		for (int i = 0; i < speedDials.size(); i++) {
			Object[] entry = (Object[]) speedDials.elementAt(i);
			if (!(entry[8] instanceof byte[])) {
				entry[8] = new byte[16];
			}
		}
	}

	public static Object[] entryAt(Vector list, int index) {
		return (Object[]) list.elementAt(index);
	}

	public static int entryIndex(String command) {
		return Integer.parseInt(afterPrefix(command));
	}

	public static boolean isEmpty(Object[] entry) {
		// A row counts as empty if it is a padding row with state 'S' or has an empty address.
		return intField(entry, 5) == 'S' || ((String) entry[0]).length() == 0;
	}

	public static int intField(Object[] entry, int index) {
		return entry[index] instanceof Integer ? ((Integer) entry[index]).intValue() : 0;
	}

	public static void moveEntry(Vector list, int from, int to) {
		// An index out of range leaves the list and its store as they are.
		if (from < 0 || to < 0 || from >= list.size() || to >= list.size()) {
			return;
		}
		Object entry = list.elementAt(from);
		list.removeElementAt(from);
		// to indexes the list after the removal. For example, [A,B,C] moved from 0 to 1 gives
		// [B,A,C].
		list.insertElementAt(entry, to);
		saveList(list, true);
	}

	public static void updateAccount(boolean force) {
		if (accountToken == null || force) {
			// The token takes the account key only when none is set yet, or when force is true.
			accountToken = accountKey;
		}
	}

	// reads the account and the merged lists that the server sends back in an exchange it opened
	public static void readAccount(ConnectionInputStream in) {
		try {
			DataInputStream data = new DataInputStream(in);
			// The order must follow the server's chunk: a skipped byte and string, the user id,
			// the list bits, another skipped string, then the key.
			data.readByte();
			data.readUTF();
			int id = data.readInt();
			int lists = data.read();
			data.readUTF();
			String key = data.readUTF();
			Vector marks = new Vector();
			Vector dials = new Vector();
			for (int i = 0; i < 9; i++) {
				dials.addElement(newEntry("www.", "", 'S'));
			}
			// Each row gives a slot (0 for a bookmark, n for speed dial n), a state, and field
			// bits that say whether a 16-byte id follows.
			for (int count = data.readShort(); count > 0; count--) {
				int slot = data.read();
				Object[] row = newEntry(null, null, data.read());
				int fields = data.read();
				// Only bookmark rows carry an id for slot 7.
				if (slot == 0) {
					data.readFully((byte[]) (row[7] = new byte[16]));
				}
				if ((fields & 2) != 0) {
					data.readFully((byte[]) (row[8] = new byte[16]));
				}
				row[0] = data.readUTF();
				row[1] = data.readUTF();
				// Slot 2 gets a byte block whose 2-byte length comes first.
				data.readFully((byte[]) (row[2] = new byte[data.readShort()]));
				if (slot == 0) {
					marks.addElement(row);
				} else {
					// Slot n replaces padding row n-1 of the nine, so speed dials the server does
					// not send stay empty.
					dials.setElementAt(row, slot - 1);
				}
			}
			in.close();
			// All rows are read before any field or list changes. A read that fails therefore
			// leaves the account and the lists as they were.
			if (id == 0) {
				accountName = "";
				accountPassword = "";
			}
			userId = id;
			syncedUserId = id;
			accountKey = key;
			updateAccount(true);
			// List bit 2 replaces the bookmarks and bit 1 replaces the speed dials; a list without
			// its bit is kept.
			if ((lists & 2) != 0) {
				replace(bookmarks, marks);
			}
			if ((lists & 1) != 0) {
				replace(speedDials, dials);
			}
			syncPending = false;
			saveSettings();
			Controller.refresh(false);
		} catch (IOException e) {
			Platform.closeQuietly(in);
		}
	}

	private static void replace(Vector list, Vector rows) {
		list.removeAllElements();
		for (int i = 0; i < rows.size(); i++) {
			list.addElement(rows.elementAt(i));
		}
		saveList(list, false);
	}

	// a request that only carries the account chunk, as the sync task sends it; again after the server keys came
	public static void sync() {
		// Up to three attempts. A failure is retried only when a stream was opened and its status
		// has a bit of mask 12 set; otherwise sync gives up at once.
		for (int attempt = 0; attempt < 3; attempt++) {
			ConnectionInputStream stream = null;
			try {
				Object[] msg = new Object[60];
				msg[53] = "myopera:async";
				stream = BrowserView.send(msg, new int[60]);
				new Page(null).read(new DataInputStream(stream));
				stream.close();
				stream.stop();
				return;
			} catch (Throwable t) {
				if (stream == null || (stream.getStatus() & 12) == 0) {
					return;
				}
			}
		}
	}

	public static Object[] newPageInfo() {
		return new Object[3];
	}

	public static void onLoadComplete() {
		saveList(history, false);
		if (settingsChanged) {
			saveSettings();
		}
	}

	public static void pageChanged() {
		if (Platform.screen != null) {
			Platform.screen.pageChanged();
		}
	}

	public static Page findPage(Object[] entry) {
		// A page counts as found only when it is linked from slot 8 and its status is at least 4
		// but not 6, the status run sets after an error.
		if (entry.length > 8 && entry[8] instanceof Page && ((Page) entry[8]).status >= 4 && ((Page) entry[8]).status != 6) {
			return (Page) entry[8];
		}
		return null;
	}

	// drawing

	public static void fillRect(Graphics g, int x, int y, int width, int height, int color) {
		g.setColor(color);
		g.fillRect(x, y, width, height);
	}

	public static void setClip(Graphics g, int x, int y, int width, int height) {
		g.setClip(x, y, width, height);
	}

	public static void resetClip(Graphics g) {
		g.setClip(0, 0, screenWidth, screenHeight);
	}

	public static void fillGradient(Graphics g, int x, int y, int width, int height, int from, int to) {
		for (int row = 0; row < height; row++) {
			int color = 0;
			for (int shift = 0; shift < 24; shift += 8) {
				int a = from >> shift & 0xff;
				// Each channel moves linearly from from to to across the rows, and the last row
				// takes to exactly. The top byte is not carried over. A height of 1 uses the from
				// colour.
				color |= a + ((to >> shift & 0xff) - a) * row / Math.max(height - 1, 1) << shift;
			}
			g.setColor(color);
			g.drawLine(x, y + row, x + width - 1, y + row);
		}
	}

	public static void fillTranslucent(Graphics g, int x, int y, int width, int height, int argb, boolean rounded) {
		if (width <= 0 || height <= 0) {
			return;
		}
		int[] row = new int[width];
		for (int line = 0; line < height; line++) {
			// The rounding cuts up to 4 pixels from both ends of the top and bottom rows. Rows 0
			// to 4 cut 4, 3, 2, 1 and 0 pixels, and the bottom rows cut the same in reverse.
			int inset = rounded ? Math.max(0, 4 - Math.min(line, height - 1 - line)) : 0;
			for (int i = 0; i < width; i++) {
				row[i] = i < inset || i >= width - inset ? 0 : argb;
			}
			g.drawRGB(row, 0, width, x, y + line, width, 1, true);
		}
	}

	public static void drawThumb(Graphics g, int x, int y, int width, int height) {
		fillRect(g, x + 1, y, width - 1, height, colors[18]);
		g.setColor(colors[25]);
		g.drawRect(x + 1, y, width - 2, height - 1);
	}

	public static boolean intersects(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
		// Edges are exclusive, so rectangles that only touch do not intersect.
		return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
	}

	public static int clamp(int value, int min, int max) {
		return value < min ? min : value > max ? max : value;
	}

	// slides from 'from' to 'to' in 300 ms from 'start' (a time in ms)
	public static int ease(int current, int to, int from, int start) {
		int elapsed = (int) System.currentTimeMillis() - start;
		if (current == to || elapsed >= 300) {
			animating = false;
			return to;
		}
		int left = 300 - elapsed;
		// The step shrinks with the square of the time left, so the motion slows near the end. For
		// example, from 0 to 100 with 150 ms gone gives 100 - 100*150/300*150/300 = 75.
		return to + (from - to) * left / 300 * left / 300;
	}

	private static Image shadow(int width, int height, boolean vertical) {
		int[] pixels = new int[width * height];
		for (int i = 0; i < pixels.length; i++) {
			int depth = vertical ? i % width : i / width;
			// Alpha steps down from 0x60 by 0x18 per pixel of depth (0x60, 0x48, 0x30, 0x18).
			// Depth runs along columns in vertical images and along rows otherwise.
			pixels[i] = 0x60 - depth * 0x18 << 24;
		}
		return Image.createRGBImage(pixels, width, height, true);
	}

	public static void loadShadows() {
		shadowRight = shadow(4, 1, true);
		shadowTopRight = shadow(4, 4, true);
		shadowBottom = shadow(1, 4, false);
		shadowBottomLeft = shadow(4, 4, false);
		shadowCorner = shadow(4, 4, false);
	}

	// font resources: "/f0" holds the glyph widths, "/f4.png" and "/f5.png" the glyph rows

	public static DataInputStream openResource(int id) {
		return new DataInputStream(multime.MultiME.getResourceAsStream(Page.class, "/f" + id, "d"));
	}

	public static Image loadImage(int id) {
		return BrowserView.loadImage("/f" + id + ".png");
	}

	public static int glyphIndex(int ch) {
		// Glyphs run 0 to 94 for printable ASCII, 95 to 190 for Latin-1 160 to 255, and 191 to 224
		// for extraGlyphs. Anything else draws as '?'.
		if (ch >= 32 && ch < 127) {
			return ch - 32;
		}
		if (ch >= 160 && ch < 256) {
			return ch - 65;
		}
		int extra = extraGlyphs.indexOf(ch);
		return extra >= 0 ? 191 + extra : '?' - 32;
	}

	// one page

	public BrowserView view;
	public String url = "";
	public String title = "";
	public String summary = "";
	public String postData;
	public int status;
	public boolean reloaded;
	public boolean noHistory;
	public boolean excluded;
	public boolean toggleImages;
	public boolean autoZoom = true;
	public boolean selecting;
	public Hashtable formValues = new Hashtable();
	public Object[] selection;
	public int leftCommand = -1;
	public int rightCommand = -1;
	public int prefWidth;
	public int prefHeight;
	public int dirtyX;
	public int dirtyY;
	public int dirtyWidth;
	public int dirtyHeight;
	/**
	 * The history row this page belongs to. setEntry makes it nine slots long, with slot 7 the
	 * saved position and slot 8 this page.
	 */
	private Object[] entry;
	/**
	 * The request's stream while one is open; stop aborts it from another thread.
	 */
	private ConnectionInputStream stream;
	// records: {tag, first string, second string, extra, form action}
	private Vector records = new Vector();
	// laid out boxes: {x, y, width, height, record index} and their texts
	private Vector boxes = new Vector();
	private Vector texts = new Vector();
	private Vector focusables = new Vector();
	/**
	 * An index into focusables, not into records, or -1 when nothing is focused.
	 */
	private int focus = -1;
	private int pageX;
	private int pageY;
	private int contentW;
	private int contentH;
	/**
	 * When true, the main view lays out to the screen width; otherwise it uses double the width,
	 * at least 480.
	 */
	private boolean expanded;
	private boolean linksShown;
	private int originX;
	private int originY;

	public Page(BrowserView view) {
		this.view = view;
	}

	public Object[] entry() {
		return entry;
	}

	public void setEntry(Object[] page) {
		// Shorter rows are copied into nine slots so the position and page slots exist.
		if (page.length < 9) {
			Object[] full = new Object[9];
			System.arraycopy(page, 0, full, 0, page.length);
			page = full;
		}
		if (page[7] == null) {
			page[7] = new int[6];
		}
		// Slot 8 links the row back to this page; findPage follows this link.
		page[8] = this;
		entry = page;
		url = (String) page[0];
		// Command pages skip history only in views that have flag 14; internal pages are always
		// excluded.
		noHistory = commandId(url) >= 0 && view.hasFlag(14);
		excluded = isInternal();
		selecting = commandId(url) == 132 || commandId(url) == 54;
	}

	public boolean isInternal() {
		return commandId(url) >= 0;
	}

	public boolean isPopup() {
		return !view.hasFlag(1);
	}

	private void setStatus(int value) {
		status = value;
		view.pageStateChanged(this);
		pageChanged();
	}

	public void load(String context, boolean force) {
		// For a title fetch, postData keeps the address of the current tab, so run can return
		// there with the title. For other pages, it holds the context passed in.
		postData = hasPrefix(url, "server:gettitle") && view.currentTab != null ? view.currentTab.url : context;
		setStatus(1);
		Platform.start(this);
	}

	public void stop() {
		// Status 7 is set before the abort, so the reading thread sees it and drops the page
		// instead of showing an error.
		setStatus(7);
		if (stream != null) {
			try {
				stream.abort(true);
			} catch (IOException e) {
			}
		}
	}

	public void run() {
		String error = null;
		try {
			// Built-in pages are generated in the page format and parsed like any other. Saved
			// pages read the first record of the store named after "saved:".
			if (isInternal()) {
				read(new DataInputStream(new ByteArrayInputStream(builtIn(commandId(url)))));
			} else if (hasPrefix(url, "saved:")) {
				read(new DataInputStream(new ByteArrayInputStream((byte[]) BrowserView.readRecords(afterPrefix(url)).elementAt(0))));
			} else {
				error = request();
			}
		} catch (Throwable t) {
			error = t.toString();
		}
		// A stopped page is left untouched, even when the load failed.
		if (status == 7) {
			return;
		}
		if (error != null) {
			// A failed load becomes a one-line page holding the error text.
			records.removeAllElements();
			title = "Error";
			addRecord('S', error, null, null);
		}
		summary = title;
		// back where the page was left: entry[7] keeps its scroll position, focus and zoom
		int[] position = (int[]) entry[7];
		// Only reloads take the saved layout width from slot 7's index 5; a new load keeps the
		// current setting.
		expanded = reloaded ? position[5] != 0 : expanded;
		pageX = position[2];
		pageY = position[3];
		layoutPage();
		// Index 4 holds focus plus one, so 0 means no saved focus and the focus set by layout
		// stays.
		focus = position[4] > 0 ? position[4] - 1 : focus;
		setStatus(4);
		view.layout();
		// Status 4 marks the page as laid out before view.layout runs. The final status is 5 on
		// success and 6 after an error.
		setStatus(error == null ? 5 : 6);
		// the title fetched for an edit page goes back into it
		if (hasPrefix(url, "server:gettitle") && postData != null) {
			editEntry[1] = title;
			view.handleCommand(postData, "keep", null);
		}
	}

	// sends the request, again after the server keys came or the session was renewed
	private String request() throws IOException {
		// There are four tries plus one per server, because a failed read may ask for a new
		// handshake and another server or attempt.
		for (int attempt = 0; attempt < 4 + serverUrls.length; attempt++) {
			Object[] msg = new Object[60];
			int[] types = new int[60];
			msg[53] = url;
			// Slot 3 of the entry holds the form parameters, which are sent with the request.
			msg[38] = entry[3];
			// free request fields, as writeRequest sends the font choice in types[32]
			types[34] = ssrMode ? 1 : 0;
			types[35] = toggleImages ? 1 : 0;
			// Login and signup forms keep the user and password they send as the account, and mark
			// it as not synced.
			if ((hasPrefix(url, "myopera:login") || hasPrefix(url, "myopera:signup")) && entry[3] != null) {
				String form = "?" + entry[3];
				accountName = param(form, "user") == null ? "" : param(form, "user");
				accountPassword = param(form, "password") == null ? "" : param(form, "password");
				accountSynced = false;
			}
			// A null stream means no connection was made, and that ends the request without
			// retrying.
			if ((stream = BrowserView.send(msg, types)) == null) {
				return "The server cannot be reached";
			}
			try {
				read(new DataInputStream(stream));
				stream.close();
				stream.stop();
				return null;
			} catch (IOException e) {
				int flags = stream.getStatus();
				// After stop, the read error is expected, and the page is not shown.
				if (status == 7) {
					return null;
				}
				// Bit 0x10 of the status, or a timeout, ends the request with the stream's own
				// error message.
				if ((flags & 0x10) != 0 || stream.timedOut) {
					return stream.getErrorMessage();
				}
				// When no bit of mask 12 is set, a partly read page is reported as incomplete.
				// Otherwise a new handshake is requested before retrying. Failures with a bit of
				// 12 set are retried as they are.
				if ((flags & 12) == 0) {
					if (stream.pending > 0 || stream.getErrorMessage() == null && (flags & 1) != 0) {
						return "The page is incomplete";
					}
					Platform.needsHandshake = true;
				}
			}
		}
		return "The server cannot be reached";
	}

	private void addRecord(int tag, String first, String second, Object extra) {
		records.addElement(new Object[] { new Character((char) tag), first, second, extra, null });
	}

	private void read(DataInputStream in) throws IOException {
		records.removeAllElements();
		String action = null;
		// Each record is one tag byte followed by its fields. 'T' only sets the title, and 'E'
		// ends the page. Any other unknown tag rejects the whole page.
		for (int tag; (tag = in.readByte()) != 'E';) {
			String first = null;
			String second = null;
			Object extra = null;
			switch (tag) {
				case 'T':
					title = in.readUTF();
					continue;
				case 'B':
					break;
				case 'S':
				case 'F':
					first = in.readUTF();
					break;
				case 'L':
				case 'I':
				case 'P':
				case 'U':
					first = in.readUTF();
					second = in.readUTF();
					break;
				case 'C':
					first = in.readUTF();
					second = in.readUTF();
					extra = new Boolean(in.readBoolean());
					break;
				case 'O':
					first = in.readUTF();
					// The second field of a list record is "m" for multiple choice and "" for a
					// single choice.
					second = in.readBoolean() ? "m" : "";
					Object[][] options = new Object[in.readShort()][];
					for (int i = 0; i < options.length; i++) {
						options[i] = new Object[] { in.readUTF(), in.readUTF(), new Boolean(in.readBoolean()) };
					}
					extra = options;
					break;
				default:
					throw new IOException("Bad page");
			}
			// Every record after an 'F' carries that form's action in slot 4, so a 'U' button
			// submits to its own form.
			if (tag == 'F') {
				action = first;
			}
			addRecord(tag, first, second, extra);
			((Object[]) records.lastElement())[4] = action;
		}
		resetForm();
	}

	// forms

	public void resetForm() {
		formValues.clear();
		for (int i = 0; i < records.size(); i++) {
			Object[] r = (Object[]) records.elementAt(i);
			char tag = ((Character) r[0]).charValue();
			// Checked boxes and text fields start with their record's value. Unchecked boxes have
			// no entry, which is how layout and formParams tell them apart.
			if (tag == 'I' || tag == 'P' || tag == 'C' && ((Boolean) r[3]).booleanValue()) {
				formValues.put(r[1], r[2]);
			} else if (tag == 'O') {
				Object[][] options = (Object[][]) r[3];
				StringBuffer chosen = new StringBuffer();
				for (int n = 0; n < options.length; n++) {
					if (((Boolean) options[n][2]).booleanValue()) {
						if (chosen.length() > 0) {
							chosen.append('\0');
						}
						chosen.append((String) options[n][0]);
					}
				}
				// a single list with nothing selected takes its first option
				if (chosen.length() == 0 && r[2].equals("") && options.length > 0) {
					chosen.append((String) options[0][0]);
				}
				// Chosen values of a list are joined with NUL characters, which formParams splits
				// apart again. For example, options a and c give "a\0c".
				formValues.put(r[1], chosen.toString());
			}
		}
		relayout();
	}

	public String formParams() {
		StringBuffer params = new StringBuffer();
		for (Enumeration keys = formValues.keys(); keys.hasMoreElements();) {
			String name = (String) keys.nextElement();
			String value = (String) formValues.get(name);
			// Each NUL-separated value becomes its own name=value pair. For example, "a\0b" for x
			// gives x=a&x=b. An empty value still gives one pair, "x=". The pairs follow the
			// Hashtable's order.
			for (int start = 0, end; start <= value.length(); start = end + 1) {
				if ((end = value.indexOf('\0', start)) < 0) {
					end = value.length();
				}
				if (params.length() > 0) {
					params.append('&');
				}
				params.append(urlEncode(name)).append('=').append(urlEncode(value.substring(start, end)));
			}
		}
		return params.toString();
	}

	// takes the value chosen or typed for the field being edited
	public void submit(String value, boolean keep) {
		if (selection != null) {
			// A multi-choice popup passes keep, so the field stays selected while options are
			// toggled.
			formValues.put(selection[1], value);
			if (!keep) {
				selection = null;
			}
			relayout();
		} else if (!isInternal() || !value.startsWith("op:")) {
			view.handleCommand(value, url, null);
		}
	}

	public void closeSelect(boolean keep) {
		Platform.screen.closePopup(view);
		if (!keep) {
			view.peer.currentTab.selection = null;
		}
	}

	public String baseUrl() {
		int start = url.indexOf("://");
		int end = start < 0 ? -1 : url.indexOf('/', start + 3);
		return start < 0 ? "" : end < 0 ? url : url.substring(0, end);
	}

	// layout

	private void relayout() {
		// Before status 4 there is nothing laid out yet, so run's own layout will pick up the
		// change.
		if (status >= 4) {
			layoutPage();
			markDirty();
		}
	}

	public void prepare() {
		layoutPage();
	}

	public static synchronized BrowserView font() {
		if (font == null) {
			try {
				font = new BrowserView(compactMode);
			} catch (IOException e) {
			}
		}
		return font;
	}

	public int lineStep() {
		return 13;
	}

	public int pageStep() {
		return Math.max(view.viewHeight() - lineStep(), lineStep());
	}

	private int layoutWidth() {
		// Popups use 90% of the screen minus 12 px; for example, 204 px on a 240 px screen.
		if (!view.hasFlag(1)) {
			return screenWidth * 9 / 10 - 12;
		}
		int width = screenWidth - scrollbarSize;
		// For example, on a 240 px screen with a 6 px scroll bar, this gives 234 when expanded and
		// 480 otherwise.
		return expanded ? width : Math.max(width * 2, 480);
	}

	private synchronized void layoutPage() {
		BrowserView f = font();
		boxes.removeAllElements();
		texts.removeAllElements();
		focusables.removeAllElements();
		int maxWidth = layoutWidth();
		// Boxes are 12 px high on 13 px lines, starting 4 px in and 2 px down.
		int x = 4;
		int y = 2;
		int widest = 0;
		for (int i = 0; i < records.size(); i++) {
			Object[] r = (Object[]) records.elementAt(i);
			char tag = ((Character) r[0]).charValue();
			String text;
			switch (tag) {
				// Line breaks and form starts only move to the next line and make no box.
				case 'B':
				case 'F':
					x = 4;
					y += 13;
					continue;
				case 'S':
					text = (String) r[1];
					break;
				case 'L':
					text = (String) r[2];
					break;
				case 'C':
					text = formValues.get(r[1]) != null ? "[x] " : "[ ] ";
					break;
				case 'U':
					text = "[ " + r[2] + " ]";
					break;
				case 'O':
					text = fieldText(r) + " v";
					break;
				default:
					text = fieldText(r);
					// Text and password fields show their value padded with eleven spaces, and
					// passwords as one '*' per character.
					StringBuffer shown = new StringBuffer(tag == 'P' ? "" : text);
					while (tag == 'P' && shown.length() < text.length()) {
						shown.append('*');
					}
					text = shown.append("           ").toString();
			}
			// Every record that makes a box, except plain text, can take focus, including links,
			// fields, checkboxes, buttons and lists.
			if (tag != 'S') {
				focusables.addElement(new Integer(i));
			}
			// words wrap at the layout width; fields and buttons stay on one line
			for (int start = 0; start < text.length();) {
				// Text and links break into words and single spaces; fields and buttons stay one
				// piece, even if they are wider than the line.
				int end = tag == 'S' || tag == 'L' ? nextBreak(text, start) : text.length();
				String word = text.substring(start, end);
				int w = f == null ? word.length() * 6 : f.stringWidth(word);
				// A piece that would overflow starts a new line, unless the line is still empty. A
				// space that causes the wrap is dropped.
				if (x + w > maxWidth && x > 4) {
					x = 4;
					y += 13;
					if (word.equals(" ")) {
						start = end;
						continue;
					}
				}
				boxes.addElement(new int[] { x, y, w, 12, i });
				texts.addElement(word);
				x += w;
				widest = Math.max(widest, x);
				start = end;
			}
			// Fields, checkboxes, buttons and lists keep a 4 px gap after them; text and links
			// flow on directly.
			x += tag == 'S' || tag == 'L' ? 0 : 4;
		}
		// The content is 4 px wider than the widest line and 15 px taller than the last line's
		// top.
		contentW = widest + 4;
		contentH = y + 15;
		prefWidth = Math.min(contentW + 4, screenWidth);
		prefHeight = contentH;
		// If the layout has fewer focusables than before, focus moves to the last one.
		if (focus >= focusables.size()) {
			focus = focusables.size() - 1;
		}
		// Popups (views without flag 1, as isPopup tests) focus their first item, so keys act at
		// once.
		if (focus < 0 && focusables.size() > 0 && !view.hasFlag(1)) {
			focus = 0;
		}
	}

	private static int nextBreak(String text, int start) {
		// A space is a piece of its own; otherwise a word runs to the next space. For example, "ab
		// cd" gives "ab", " " and "cd".
		if (text.charAt(start) == ' ') {
			return start + 1;
		}
		int end = start;
		while (end < text.length() && text.charAt(end) != ' ') {
			end++;
		}
		return end;
	}

	private String fieldText(Object[] r) {
		String value = (String) formValues.get(r[1]);
		if (value == null) {
			return "";
		}
		if (r[3] instanceof Object[][]) {
			Object[][] options = (Object[][]) r[3];
			StringBuffer labels = new StringBuffer();
			for (int n = 0; n < options.length; n++) {
				// Values are wrapped in NUL characters, so only whole values match; for example,
				// "a" does not match "ab".
				if (("\0" + value + "\0").indexOf("\0" + options[n][0] + "\0") >= 0) {
					labels.append(labels.length() > 0 ? ", " : "").append((String) options[n][1]);
				}
			}
			return labels.toString();
		}
		return value;
	}

	public int contentWidth() {
		return contentW;
	}

	public int contentHeight() {
		return contentH;
	}

	// painting

	private void remember() {
		int[] position = (int[]) entry[7];
		position[2] = pageX;
		position[3] = pageY;
		// Focus is stored plus one, so a stored 0 means no focus.
		position[4] = focus + 1;
		position[5] = expanded ? 1 : 0;
	}

	private void markDirty() {
		remember();
		dirtyX = 0;
		dirtyY = 0;
		// The whole screen is marked dirty, and paint sets the size back to 0 when it is done.
		dirtyWidth = screenWidth;
		dirtyHeight = screenHeight;
		Controller.refresh(false);
	}

	public void setOrigin(int x, int y) {
		originX = x;
		originY = y;
	}

	public synchronized void paint(Graphics g, int x, int y) {
		BrowserView f = font();
		int clipY = g.getClipY();
		int clipHeight = g.getClipHeight();
		Object[] focused = focusedRecord();
		for (int i = 0; i < boxes.size(); i++) {
			int[] box = (int[]) boxes.elementAt(i);
			// Boxes wholly above or below the clip are skipped. Callers pass x and y with the
			// scroll already applied.
			if (box[1] + y > clipY + clipHeight || box[1] + box[3] + y < clipY) {
				continue;
			}
			Object[] r = (Object[]) records.elementAt(box[4]);
			char tag = ((Character) r[0]).charValue();
			int color = tag == 'L' ? colors[2] : colors[0];
			if (r == focused) {
				fillRect(g, box[0] + x, box[1] + y, box[2], box[3], colors[8]);
			}
			if (tag == 'I' || tag == 'P' || tag == 'O') {
				g.setColor(colors[9]);
				g.drawRect(box[0] + x, box[1] + y - 1, box[2], box[3]);
			}
			String text = (String) texts.elementAt(i);
			if (f != null) {
				f.useColor(color);
				for (int c = 0, cx = box[0] + x; c < text.length(); c++) {
					cx += f.drawChar(g, text.charAt(c), cx, box[1] + y);
				}
			}
			if (tag == 'L') {
				g.setColor(color);
				g.drawLine(box[0] + x, box[1] + y + 11, box[0] + x + box[2] - 1, box[1] + y + 11);
			}
		}
		// A full paint clears the dirty area that markDirty set.
		dirtyWidth = 0;
		dirtyHeight = 0;
	}

	public void paintFocus(Graphics g, int x, int y) {
		Object[] focused = focusedRecord();
		g.setColor(colors[18]);
		for (int i = 0; i < boxes.size(); i++) {
			int[] box = (int[]) boxes.elementAt(i);
			if (records.elementAt(box[4]) == focused) {
				// Unlike paint, the focus frame takes away the scroll itself.
				g.drawRect(box[0] + x - pageX, box[1] + y - pageY - 1, box[2], box[3]);
			}
		}
	}

	// numbers the links while key 1 shows them
	public void paintOverlay(Graphics g, int x, int y) {
		if (!linksShown) {
			return;
		}
		BrowserView f = font();
		f.useColor(colors[1]);
		for (int n = 0; n < focusables.size(); n++) {
			// Labels number focusables from 1 in layout order, drawn on each one's first box.
			int index = ((Integer) focusables.elementAt(n)).intValue();
			for (int i = 0; i < boxes.size(); i++) {
				int[] box = (int[]) boxes.elementAt(i);
				if (box[4] == index) {
					String label = Integer.toString(n + 1);
					fillRect(g, box[0] + x, box[1] + y, f.stringWidth(label) + 2, 12, colors[18]);
					for (int c = 0, cx = box[0] + x + 1; c < label.length(); c++) {
						cx += f.drawChar(g, label.charAt(c), cx, box[1] + y);
					}
					break;
				}
			}
		}
	}

	public void showLinks(boolean keep) {
		// Without keep this toggles the labels; with keep it forces them on.
		linksShown = keep || !linksShown;
		markDirty();
	}

	public void tick(boolean step) {
		// The labels are hidden once the screen is no longer shown, so they are not still on when
		// it returns.
		if (step && linksShown && !Platform.screen.isShown()) {
			linksShown = false;
		}
	}

	// scrolling

	public int scrollX() {
		return pageX;
	}

	public int scrollY() {
		return pageY;
	}

	public void scrollTo(int y) {
		scrollBy(0, y - pageY, false, true);
	}

	public synchronized void scrollBy(int dx, int dy, boolean moveFocus, boolean repaint) {
		// pageX stays between 0 and contentW minus view.state, and pageY between 0 and the content
		// height minus the view height.
		pageX = clamp(pageX + dx, 0, Math.max(contentW - view.state, 0));
		pageY = clamp(pageY + dy, 0, Math.max(contentH - view.viewHeight(), 0));
		if (moveFocus) {
			int[] box = focusBox();
			// When the focused box has left the view, focus moves to the first focusable that is
			// wholly visible, or to -1 when there is none.
			if (box == null || box[1] < pageY || box[1] + box[3] > pageY + view.viewHeight()) {
				focus = -1;
				for (int n = 0; n < focusables.size() && focus < 0; n++) {
					int[] first = boxOf(((Integer) focusables.elementAt(n)).intValue());
					if (first[1] >= pageY && first[1] + first[3] <= pageY + view.viewHeight()) {
						focus = n;
					}
				}
			}
		}
		remember();
		if (repaint) {
			Controller.refresh(false);
		}
	}

	public void scrollVertically(int position, int range) {
		// Maps a scroll bar position onto the scroll range. For example, with 1000 px of content
		// in a 200 px view, position 50 of 100 scrolls to 400.
		scrollBy(0, position * Math.max(contentH - view.viewHeight(), 0) / Math.max(range, 1) - pageY, false, true);
	}

	public void scrollHorizontally(int position, int range) {
		scrollBy(position * Math.max(contentW - view.state, 0) / Math.max(range, 1) - pageX, 0, false, true);
	}

	public void setExpanded(boolean fit) {
		if (expanded != fit) {
			expanded = fit;
			// A change of width makes the old horizontal offset meaningless, so it resets to 0 and
			// is stored before the new layout.
			pageX = 0;
			remember();
			if (status >= 4) {
				layoutPage();
				scrollBy(0, 0, false, true);
				markDirty();
			}
		}
	}

	public boolean isExpanded() {
		return expanded;
	}

	// focus and links

	private int[] boxOf(int record) {
		for (int i = 0; i < boxes.size(); i++) {
			int[] box = (int[]) boxes.elementAt(i);
			if (box[4] == record) {
				return box;
			}
		}
		// A record without a box gives a zero box at the top left.
		return new int[5];
	}

	private int[] focusBox() {
		return focus < 0 || focus >= focusables.size() ? null : boxOf(((Integer) focusables.elementAt(focus)).intValue());
	}

	private Object[] focusedRecord() {
		return focus < 0 || focus >= focusables.size() ? null
				: (Object[]) records.elementAt(((Integer) focusables.elementAt(focus)).intValue());
	}

	public int cursorX() {
		int[] box = focusBox();
		return box == null ? 0 : box[0] - pageX;
	}

	public int cursorY() {
		int[] box = focusBox();
		return box == null ? 0 : box[1] + box[3] - pageY;
	}

	public String focusedLink() {
		Object[] r = focusedRecord();
		return r != null && ((Character) r[0]).charValue() == 'L' ? (String) r[1] : "";
	}

	// moves to the next link in that direction on screen, or scrolls by a line
	public void moveFocus(int dx, int dy, int counter) {
		int[] box = focusBox();
		// Right and down go to the next focusable, left and up to the previous.
		int next = focus + (dx + dy > 0 ? 1 : -1);
		if (dy != 0 && next >= 0 && next < focusables.size()) {
			int[] target = boxOf(((Integer) focusables.elementAt(next)).intValue());
			// The next focusable is taken only if it lies within a line of the visible area.
			// Farther links are reached by scrolling, which does not jump to them.
			if (target[1] + target[3] > pageY - lineStep() && target[1] < pageY + view.viewHeight() + lineStep()) {
				focus = next;
				int[] shown = focusBox();
				// Scrolls just enough to show the new focus, with 2 px below it.
				scrollBy(0, shown[1] < pageY ? shown[1] - pageY : Math.max(shown[1] + shown[3] + 2 - pageY - view.viewHeight(), 0),
						false, true);
				markDirty();
				return;
			}
		}
		// Left and right only move focus when something is focused.
		if (dy == 0 && box != null && next >= 0 && next < focusables.size()) {
			focus = next;
			markDirty();
			return;
		}
		// With no link in reach, the page scrolls a line and focus goes to the first visible
		// focusable, if any.
		scrollBy(dx * lineStep(), dy * lineStep(), true, true);
		markDirty();
	}

	// follows the focused link or edits the focused field
	public void select() {
		Object[] r = focusedRecord();
		if (r == null) {
			return;
		}
		switch (((Character) r[0]).charValue()) {
			case 'L':
				view.handleCommand((String) r[1], url, null);
				return;
			case 'C':
				// A checkbox toggles: a checked one is removed, and an unchecked one gets its
				// record's value.
				if (formValues.remove(r[1]) == null) {
					formValues.put(r[1], r[2]);
				}
				relayout();
				return;
			case 'U':
				formValues.put(r[1], r[2]);
				// The button's own name and value are added before the form is sent. A button
				// outside any form submits to this page's address.
				view.handleCommand(r[4] == null ? url : (String) r[4], url, formParams());
				return;
			case 'O':
				selection = r;
				// Lists open a selection popup (commandText(132)), which builtIn fills from this
				// selection.
				Platform.screen.showPopup(commandText(132), null, 4, view);
				return;
			default:
				selection = r;
				Platform.screen.editUrl((String) formValues.get(r[1]));
		}
	}

	public void showMenu() {
		if (focusedRecord() != null) {
			// With something focused, the menu key acts on it; otherwise views with flag 14 do not
			// open the menu.
			select();
		} else if (!view.hasFlag(14)) {
			Platform.screen.showMenu();
		}
	}

	private int focusableAt(int px, int py) {
		for (int i = 0; i < boxes.size(); i++) {
			int[] box = (int[]) boxes.elementAt(i);
			if (intersects(box[0], box[1], box[2], box[3], px + pageX, py + pageY, 1, 1)) {
				// The first box under the point decides. A text box gives -1, because its record
				// is not in focusables.
				return focusables.indexOf(new Integer(box[4]));
			}
		}
		return -1;
	}

	private int pressX;
	private int pressY;

	public void pointerPressed(int px, int py) {
		pressX = px;
		pressY = py;
		int pressed = focusableAt(px, py);
		if (pressed >= 0) {
			focus = pressed;
			markDirty();
		}
	}

	public void pointerDragged(int px, int py) {
		// The page moves with the finger, so a drag up scrolls down. Each step measures from the
		// last point.
		scrollBy(pressX - px, pressY - py, false, true);
		pressX = px;
		pressY = py;
	}

	public void pointerReleased() {
	}

	public void pointerClicked() {
		// A click selects only when the pressed item is the one focused; pointerPressed focused it
		// already.
		if (focusableAt(pressX, pressY) == focus && focus >= 0) {
			select();
		}
	}

	// lists and saved pages

	// stores the values of an edit page in the list it edits
	public void fillList(Vector list) {
		String address = (String) formValues.get("b");
		String name = (String) formValues.get("t");
		// Speed dials and searches use the slot chosen when the edit page opened. Bookmarks look
		// for editEntry itself, so a new one, not in the list, gives -1.
		int index = list == speedDials ? selectedSlot : list == searches ? searchIndex : bookmarkIndexOf(editEntry);
		Object[] row = index >= 0 && index < list.size() ? entryAt(list, index) : null;
		// An empty address saves nothing.
		if (address == null || address.length() == 0) {
			return;
		}
		if (row == null) {
			row = newEntry(address, name, 'a');
			list.addElement(row);
		} else {
			if (intField(row, 5) != 'a') {
				// Edited rows that were padding become 'a'. Other rows not already 'a' become 'M'.
				row[5] = new Integer(intField(row, 5) == 'S' ? 'a' : 'M');
			}
			row[0] = address;
		}
		// A missing name takes the address as the title.
		row[1] = name == null ? address : name;
		saveList(list, true);
		// Save reloads the page behind each edit page but this one, which opens over Start
		if (commandId(url) == 89) {
			view.peer.refresh();
		}
	}

	private static int bookmarkIndexOf(Object[] edited) {
		for (int i = 0; i < bookmarks.size(); i++) {
			if (bookmarks.elementAt(i) == edited) {
				return i;
			}
		}
		return -1;
	}

	// keeps the page's records in a store of its own, and a bookmark that opens it
	public void savePage() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			// Written in the same format that read parses, so a saved page opens through run's
			// "saved:" branch. Only the records are kept, not values typed since the page loaded.
			text(out, 'T', title, null);
			for (int i = 0; i < records.size(); i++) {
				Object[] r = (Object[]) records.elementAt(i);
				char tag = ((Character) r[0]).charValue();
				out.write(tag);
				if (r[1] != null) {
					out.writeUTF((String) r[1]);
				}
				if (tag == 'O') {
					Object[][] options = (Object[][]) r[3];
					out.writeBoolean(r[2].equals("m"));
					out.writeShort(options.length);
					for (int n = 0; n < options.length; n++) {
						out.writeUTF((String) options[n][0]);
						out.writeUTF((String) options[n][1]);
						out.writeBoolean(((Boolean) options[n][2]).booleanValue());
					}
				} else if (r[2] != null) {
					out.writeUTF((String) r[2]);
				}
				if (tag == 'C') {
					out.writeBoolean(((Boolean) r[3]).booleanValue());
				}
			}
			out.write('E');
			// Each saved page gets a store of its own, named "p" plus the current time in base 36.
			String store = "p" + Long.toString(System.currentTimeMillis(), 36);
			if (BrowserView.appendRecord(0, bytes.toByteArray(), store) >= 0) {
				// The bookmark is added only when the record was written.
				bookmarks.addElement(newEntry("saved:" + store, "Saved: " + title, 'a'));
				saveList(bookmarks, true);
				Platform.screen.alert("Saved", title);
			}
		} catch (IOException e) {
		}
	}

	// built-in pages, written in the page format

	private static void text(DataOutputStream out, int tag, String first, String second) throws IOException {
		out.write(tag);
		out.writeUTF(first);
		if (second != null) {
			out.writeUTF(second);
		}
	}

	private static void link(DataOutputStream out, String target, String label) throws IOException {
		text(out, 'L', target, label);
		// Each link ends its line.
		out.write('B');
	}

	private static void listPage(DataOutputStream out, String title, Vector list, String prefix) throws IOException {
		text(out, 'T', title, null);
		for (int i = 0; i < list.size(); i++) {
			Object[] row = entryAt(list, i);
			// Rows with state 'R' are left out. Links carry the row's index after the prefix, and
			// the title falls back to the address.
			if (intField(row, 5) != 'R') {
				link(out, prefix + i, row[1] == null || row[1].equals("") ? (String) row[0] : (String) row[1]);
			}
		}
	}

	// a page that edits editEntry: its address and its title
	private void editPage(DataOutputStream out, String title, String address) throws IOException {
		text(out, 'T', title, null);
		text(out, 'F', url, null);
		text(out, 'S', address, null);
		text(out, 'I', "b", (String) editEntry[0]);
		out.write('B');
		text(out, 'S', "Name", null);
		text(out, 'I', "t", editEntry[1] == null ? "" : (String) editEntry[1]);
		out.write('B');
		// Ids 2 and 5 are Save and Cancel in Controller's softkeys table.
		leftCommand = 2;
		rightCommand = 5;
		editing = true;
	}

	private static void confirm(DataOutputStream out, String question, Page page) throws IOException {
		text(out, 'T', "Confirm", null);
		text(out, 'S', question, null);
		// Ids 3 and 6 are Yes and No in Controller's softkeys table.
		page.leftCommand = 3;
		page.rightCommand = 6;
	}

	private static String label(Vector list, int index) {
		return index < 0 || index >= list.size() ? "" : (String) entryAt(list, index)[1];
	}

	private byte[] builtIn(int id) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// The "keep" context marks a return from a title fetch, so the edit pages keep editEntry
		// and the slot instead of starting over.
		boolean keep = "keep".equals(postData);
		// The index from the peer view's bookmarkIndex, or -1 without a peer. Entries that act on
		// a row appear only when it is 0 or more.
		int focused = view.peer == null ? -1 : view.peer.bookmarkIndex();
		String params = (String) entry[3];
		switch (id) {
			case 65:
				text(out, 'T', "Start", null);
				link(out, commandText(80), "Enter address");
				for (int i = 0; i < speedDials.size(); i++) {
					Object[] dial = entryAt(speedDials, i);
					// Shown speed-dial numbers start at 1, and empty dials show "-".
					link(out, "speeddial:" + i, (i + 1) + " " + (isEmpty(dial) ? "-" : (String) dial[1]));
				}
				String[] pages = { "127Bookmarks", "128History", "109Searches", "129Settings" };
				for (int i = 0; i < pages.length; i++) {
					// Each entry is a 3-digit command id followed by its label.
					link(out, commandText(Integer.parseInt(pages[i].substring(0, 3))), pages[i].substring(3));
				}
				break;
			case 115:
				// The menu looks at which page it opened over. Opened over itself, it shows the
				// second set of entries.
				int from = view.peer == null || view.peer.currentTab == null ? -1 : commandId(view.peer.currentTab.url);
				// the rest of the menu opens from its "More" entry as a submenu, so that each popup fits the screen
				String items = from == 115 ? "op:stop|Stop|op:zoom|Zoom|op:savepage|Save page|op:fullscreen|Full screen|tssr:op:reload|Server rendering|timg:op:reload|Images|op:sync|Sync|myopera:login|Account|dialog:op:reset|Reset server keys|op:start|Start page|"
						: "op:address|Enter address|" + (from == 127 ? "dialog:op:newbookmark|Add bookmark|" + (focused < 0 ? "" : "dialog:op:editbookmark|Edit|op:bookmarkup|Move up|op:bookmarkdown|Move down|dialog:op:delbookmark|Delete|")
						: from == 109 ? "dialog:op:newsearch|New search|op:addsearch|Add search page|" + (focused < 0 ? "" : "dialog:op:editsearch|Edit|op:searchup|Move up|op:searchdown|Move down|dialog:op:delsearch|Delete|")
						: from == 65 ? (focused < 0 ? "" : "dialog:op:dial|Set speed dial|dialog:op:choosebookmark|Speed dial from bookmark|dialog:op:deldial|Clear speed dial|")
						: from == 128 ? "dialog:op:clearhistory|Clear history|" : "dialog:op:newbookmark|Add bookmark|")
						+ "op:back|Back|op:forward|Forward|op:reload|Reload|menu:op:menu|More|op:exit|Exit|";
				// Items are target|label| pairs. For example, "op:back|Back|op:exit|Exit|" yields
				// op:back with Back, then op:exit with Exit, and the loop stops when no '|' is
				// left.
				for (int at = 0, bar; (bar = items.indexOf('|', at)) > 0; at = items.indexOf('|', bar + 1) + 1) {
					link(out, items.substring(at, bar), items.substring(bar + 1, items.indexOf('|', bar + 1)));
				}
				break;
			case 127:
				listPage(out, "Bookmarks", bookmarks, "bookmark:");
				break;
			case 128:
				listPage(out, "History", history, "history:");
				break;
			case 109:
				listPage(out, "Searches", searches, "search:");
				break;
			case 100:
			case 101:
				if (!keep) {
					selectedSlot = -1;
					// Editing a bookmark works on its own row; a new one starts from
					// lastPageInfo's address and title.
					editEntry = id == 100 ? entryAt(bookmarks, focused) : newEntry(lastPageInfo == null ? "" : (String) lastPageInfo[0],
							lastPageInfo == null ? "" : (String) lastPageInfo[1], 'a');
				}
				editPage(out, id == 100 ? "Edit bookmark" : "New bookmark", "Address");
				// The choose page then lists the history, for picking an address.
				currentList = history;
				// the title of the address typed: the form's values go to the command
				text(out, 'F', commandText(53), null);
				text(out, 'U', "g", "Get the title");
				out.write('B');
				link(out, "dialog:" + commandText(54), "Choose from the history");
				break;
			case 52:
			case 89:
				if (!keep) {
					// The slot is taken from the focused row before editEntry is replaced.
					selectedSlot = focused;
					editEntry = newEntry("www.", "", 'a');
				}
				editPage(out, "Speed dial " + (selectedSlot + 1), "Address");
				if (id == 89) {
					currentList = bookmarks;
					link(out, "dialog:" + commandText(54), "Choose a bookmark");
				}
				break;
			case 44:
			case 45:
			case 47:
				if (!keep) {
					// A new search uses the list size as its index, so fillList appends it.
					searchIndex = id == 44 ? focused : searches.size();
					editEntry = id == 44 ? entryAt(searches, focused) : newEntry("http://", "", 'a');
				}
				editPage(out, id == 44 ? "Edit search" : "New search", "Address, %s for the query");
				break;
			case 54:
				text(out, 'T', "Choose", null);
				for (int i = 0; i < currentList.size(); i++) {
					// Targets are 0-based for bookmarks and history and 1-based for other lists.
					link(out, Integer.toString(currentList == bookmarks || currentList == history ? i : i + 1), label(currentList, i));
				}
				break;
			case 99:
			case 50:
			case 43:
				Vector list = id == 99 ? bookmarks : id == 50 ? speedDials : searches;
				// The row named is the one the peer view has focused.
				confirm(out, "Delete " + label(list, focused) + "?", this);
				break;
			case 32:
				confirm(out, "Clear the history?", this);
				break;
			case 33:
				confirm(out, "Forget the server keys?", this);
				break;
			case 126:
				confirm(out, param(params, "q") == null ? "Are you sure?" : param(params, "q"), this);
				// Marks that a confirmation is waiting for an answer.
				confirmPending = true;
				break;
			case 129:
				boolean[] flags = flags();
				// Parameters mean the form was sent back. Each flag is then set by whether its
				// box's name is present, so an unchecked box turns its flag off.
				if (params != null) {
					for (int i = 0; i < flags.length; i++) {
						// "?" is added first, because param starts after the first '?'.
						flags[i] = param("?" + params, "f" + i) != null;
					}
					setFlags(flags);
					saveSettings();
					Platform.screen.setFullScreen(fullScreen);
				}
				text(out, 'T', "Settings", null);
				text(out, 'F', url, null);
				for (int i = 0; i < flags.length; i++) {
					// Each box is named f plus its flag index, with value "1", and is checked by
					// the current flag.
					text(out, 'C', "f" + i, "1");
					out.writeBoolean(flags[i]);
					text(out, 'S', settingNames[i], null);
					out.write('B');
				}
				text(out, 'U', "s", "Save");
				break;
			case 132:
				Object[] field = view.peer.currentTab.selection;
				Object[][] options = (Object[][]) field[3];
				// The field's value is wrapped in NUL characters, so each option can be matched as
				// a whole value.
				String chosen = "\0" + view.peer.currentTab.formValues.get(field[1]) + "\0";
				for (int i = 0; i < options.length; i++) {
					// Multiple choice shows checkboxes and an OK link. A single choice shows links
					// whose targets are the option values.
					if (field[2].equals("m")) {
						text(out, 'C', (String) options[i][0], (String) options[i][0]);
						out.writeBoolean(chosen.indexOf("\0" + options[i][0] + "\0") >= 0);
						text(out, 'S', (String) options[i][1], null);
						out.write('B');
					} else {
						link(out, (String) options[i][0], (String) options[i][1]);
					}
				}
				if (field[2].equals("m")) {
					link(out, commandText(113), "OK");
				}
				break;
			default:
				// An unknown command id gives a page that shows its address.
				text(out, 'T', "Not found", null);
				text(out, 'S', url, null);
		}
		out.write('E');
		return bytes.toByteArray();
	}
}
