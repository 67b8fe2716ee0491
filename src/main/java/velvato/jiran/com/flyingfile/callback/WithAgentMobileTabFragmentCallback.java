/*
 * Tells a mobile tab about category or path changes and asks it to dismiss all dialogs.
 */
package velvato.jiran.com.flyingfile.callback;

public interface WithAgentMobileTabFragmentCallback {

    void onChagnedCategory(int category_type);

    void onChangedPath(String path);

    void dissmissAllDialog();

}
