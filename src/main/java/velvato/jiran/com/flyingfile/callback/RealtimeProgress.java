/*
 * Empty interface; it declares no methods for implementers to provide.
 */
package velvato.jiran.com.flyingfile.callback;

public interface RealtimeProgress {
}
