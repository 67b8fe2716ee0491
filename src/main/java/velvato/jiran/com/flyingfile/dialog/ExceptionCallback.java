/*
 * Callback contract for handing an exception to whoever supplied it.
 */
package velvato.jiran.com.flyingfile.dialog;

public interface ExceptionCallback {
	void onException(Exception e);
}
