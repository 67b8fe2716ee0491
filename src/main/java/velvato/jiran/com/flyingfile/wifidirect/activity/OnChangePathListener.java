/*
 * Declares a callback that receives a new path string through onChangePath.
 */
package velvato.jiran.com.flyingfile.wifidirect.activity;

interface OnChangePathListener {
    void onChangePath(String strPath);
}
