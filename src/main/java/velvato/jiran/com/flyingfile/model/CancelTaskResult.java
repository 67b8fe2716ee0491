/*
 * Holds the success flag of the cancel response.
 */
package velvato.jiran.com.flyingfile.model;

// cancel/<id> 결과
public class CancelTaskResult {

    private boolean success;

    public void setSuccess(boolean success) {
        this.success = success;
    }

}
