/*
 * Stand-in for the Wireless Messaging API (JSR 120), which is not served: the members the suite calls.
 */
package javax.wireless.messaging;

public interface Message {
	String getAddress();
}
