/*
 * Stand-in for the MultiME suite runtime, which is not served: only the members that the suite calls.
 * Each application's record stores are kept apart by prefixing their names with its id.
 */
package multime;

import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class MultiME {
	// the runtime's class registration: nothing to do here
	public static void classLoaded(String id) {
	}

	public static RecordStore openRecordStore(String name, boolean create, String appId) throws RecordStoreException {
		return RecordStore.openRecordStore(appId + "_" + name, create);
	}

	public static void deleteRecordStore(String name, String appId) throws RecordStoreException {
		RecordStore.deleteRecordStore(appId + "_" + name);
	}

	public static InputStream getResourceAsStream(Class cls, String name, String appId) {
		return MultiME.class.getResourceAsStream(name);
	}

	public static Image createImage(String name, String appId) throws java.io.IOException {
		return Image.createImage(name);
	}
}
