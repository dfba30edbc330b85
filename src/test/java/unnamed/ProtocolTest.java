/*
 * Checks BrowserView's hash, MAC, stream cipher and inflater and Page's modular exponentiation
 * against the JDK's classes. Private constructors and methods are reached through reflection, and
 * the constructor used decides which of these an object serves as. All input comes from seeded
 * Random instances, so a failure repeats on every run.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Random;
import java.util.zip.Deflater;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

/* The rules that BrowserView.send rests on, against the JDK's own implementations. */
public class ProtocolTest {
	private static Object call(Object target, String name, Class[] types, Object[] args) throws Exception {
		// getDeclaredMethod finds only methods declared on BrowserView itself, by exact parameter
		// types; setAccessible lifts the private check.
		Method method = BrowserView.class.getDeclaredMethod(name, types);
		method.setAccessible(true);
		return method.invoke(target, args);
	}

	private static BrowserView create(Class[] types, Object[] args) throws Exception {
		// Same lookup for a private constructor; the parameter types pick the constructor.
		Constructor constructor = BrowserView.class.getDeclaredConstructor(types);
		constructor.setAccessible(true);
		return (BrowserView) constructor.newInstance(args);
	}

	private static byte[] sample(int length, int seed) {
		byte[] data = new byte[length];
		// A fixed seed gives the same bytes on every run.
		new Random(seed).nextBytes(data);
		return data;
	}

	@Test
	public void sha256MatchesTheJdk() throws Exception {
		// Lengths 0, 37, 74 up to 296 cover empty input and several 64-byte SHA-256 block
		// boundaries.
		for (int length = 0; length < 300; length += 37) {
			byte[] data = sample(length, length);
			BrowserView md = new BrowserView(0, 0, 0, 0, 0);
			md.update(data, 0, length);
			byte[] digest = new byte[32];
			// digest writes the 32-byte result into the array given.
			md.digest(digest);
			assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(data), digest);
		}
	}

	@Test
	public void hmacMatchesTheJdk() throws Exception {
		byte[] key = sample(32, 1);
		byte[] data = sample(200, 2);
		BrowserView mac = create(new Class[] { byte[].class, int.class }, new Object[] { key, new Integer(0) });
		byte[] out = new byte[32];
		// Two rounds on the same object check that macFinish leaves it ready for a new message
		// under the same key; the JDK Mac is new each round.
		for (int round = 0; round < 2; round++) {
			call(mac, "macUpdate", new Class[] { byte[].class, int.class, int.class }, new Object[] { data, new Integer(0), new Integer(200) });
			call(mac, "macFinish", new Class[] { byte[].class, int.class, int.class }, new Object[] { out, new Integer(0), new Integer(32) });
			Mac jdk = Mac.getInstance("HmacSHA256");
			jdk.init(new SecretKeySpec(key, "HmacSHA256"));
			assertArrayEquals(jdk.doFinal(data), out);
		}
	}

	@Test
	public void rc4MatchesTheJdk() throws Exception {
		byte[] key = sample(32, 3);
		byte[] data = sample(500, 4);
		byte[] mine = data.clone();
		BrowserView rc4 = create(new Class[] { byte[].class, int.class, int.class }, new Object[] { key, new Integer(0), new Integer(0) });
		call(rc4, "crypt", new Class[] { byte[].class, int.class, int.class }, new Object[] { mine, new Integer(0), new Integer(200) });
		// Two calls of 200 and 300 bytes must continue one keystream, matching a single JDK pass
		// over all 500 bytes.
		call(rc4, "crypt", new Class[] { byte[].class, int.class, int.class }, new Object[] { mine, new Integer(200), new Integer(300) });
		Cipher cipher = Cipher.getInstance("ARCFOUR");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "ARCFOUR"));
		assertArrayEquals(cipher.doFinal(data), mine);
	}

	@Test
	public void inflateReadsRawDeflateOfEveryBlockKind() throws Exception {
		StringBuffer text = new StringBuffer();
		// 3000 short lines with repeated phrases give compressible text; the three levels yield
		// stored as well as compressed blocks.
		for (int i = 0; i < 3000; i++) {
			text.append("line ").append(i % 97).append(i % 7 == 0 ? " repeated words repeated words\n" : "\n");
		}
		byte[] plain = text.toString().getBytes("UTF-8");
		int[] levels = { Deflater.NO_COMPRESSION, Deflater.BEST_SPEED, Deflater.BEST_COMPRESSION };
		for (int l = 0; l < levels.length; l++) {
			// nowrap true gives raw deflate, without zlib header or checksum.
			Deflater deflater = new Deflater(levels[l], true);
			deflater.setInput(plain);
			deflater.finish();
			// 1000 spare bytes let one deflate call take all output, even uncompressed where
			// stored blocks add headers.
			byte[] packed = new byte[plain.length + 1000];
			int packedLength = deflater.deflate(packed);
			// The 32768-byte array matches deflate's largest back-reference distance.
			BrowserView inflater = new BrowserView(new byte[32768]);
			inflater.setInput(packed, 0, packedLength);
			byte[] out = new byte[plain.length];
			int total = 0;
			// At most 1000 bytes a call, so output crosses many call boundaries; a return of 0
			// ends the loop early and the length check then fails.
			for (int n; total < out.length && (n = inflater.inflate(out, total, Math.min(1000, out.length - total))) > 0;) {
				total += n;
			}
			assertEquals(plain.length, total);
			assertArrayEquals(plain, out);
		}
	}

	@Test
	public void modExpMatchesBigInteger() {
		Random random = new Random(5);
		// Bit 1279 set makes the modulus exactly 160 bytes and bit 0 makes it odd; the 1270-bit
		// base is below it.
		BigInteger modulus = new BigInteger(1280, random).setBit(1279).setBit(0);
		BigInteger base = new BigInteger(1270, random);
		byte[] modulusBytes = new byte[160];
		byte[] raw = modulus.toByteArray();
		// toByteArray may add a leading sign byte, so the last 160 bytes are taken; the base is
		// right-aligned in a zero-filled array.
		System.arraycopy(raw, raw.length - 160, modulusBytes, 0, 160);
		byte[] baseBytes = new byte[160];
		raw = base.toByteArray();
		System.arraycopy(raw, 0, baseBytes, 160 - raw.length, raw.length);
		int[] result = Page.modExp(Page.toInts(baseBytes, 0, 160), Page.toInts(modulusBytes, 0, 160));
		// modExp takes no exponent, and the result must equal the base to the power 65537;
		// BigInteger(1, ...) reads the bytes as unsigned.
		assertEquals(base.modPow(BigInteger.valueOf(65537), modulus), new BigInteger(1, Page.toBytes(result)));
	}
}
