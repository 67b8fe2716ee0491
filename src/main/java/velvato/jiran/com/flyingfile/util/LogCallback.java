/*
 * Callback interface with a string-argument, a no-argument and an int-argument event.
 */
package velvato.jiran.com.flyingfile.util;

public interface LogCallback {
	void onLog(String name);
	void onBroken	();
	void onURG(int ack);
	
}
