/*
 * Empty class with no fields or methods, so its instances carry no state.
 */
package velvato.jiran.com.flyingfile.callback;

public class SkipListTaskProgress {
}
