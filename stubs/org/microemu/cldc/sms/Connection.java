/*
 * Stand-in for the phone's SMS modem, which is not served: MicroEmulator opens this class for
 * Connector.open("sms://NUMBER"). It sends nothing: each message is appended as one line,
 * "address<TAB>text" (line breaks in the text written as \n), to the file named by the system
 * property sms.outbox (default target/sms-outbox.txt). A number with no digits is refused.
 */
package org.microemu.cldc.sms;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements MessageConnection, ConnectionImplementation {
	private String address;

	public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) {
		Connection c = new Connection();
		c.address = name;
		return c;
	}

	public Message newMessage(String type) {
		if (!TEXT_MESSAGE.equals(type)) {
			throw new IllegalArgumentException(type);
		}
		Text m = new Text();
		m.address = address;
		return m;
	}

	public void send(Message message) throws IOException {
		String to = message.getAddress();
		if (address == null || to == null || !to.substring(to.indexOf("//") + 2).matches("\\+?[0-9]+")) {
			throw new IOException("Invalid number: " + to);
		}
		String text = ((TextMessage) message).getPayloadText();
		File file = new File(System.getProperty("sms.outbox", "target/sms-outbox.txt"));
		if (file.getAbsoluteFile().getParentFile() != null) {
			file.getAbsoluteFile().getParentFile().mkdirs();
		}
		synchronized (Connection.class) {
			Writer out = new OutputStreamWriter(new FileOutputStream(file, true), "UTF-8");
			try {
				out.write(to + "\t" + (text == null ? "" : text.replace("\\", "\\\\").replace("\n", "\\n")) + "\n");
			} finally {
				out.close();
			}
		}
	}

	public void close() {
		address = null;
	}

	private static final class Text implements TextMessage {
		String address;
		String text;

		public String getAddress() {
			return address;
		}

		public String getPayloadText() {
			return text;
		}

		public void setPayloadText(String text) {
			this.text = text;
		}
	}
}
