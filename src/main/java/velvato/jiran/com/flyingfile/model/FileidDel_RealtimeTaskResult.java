/*
 * Holds the success flag of the realtime file ID deletion response.
 */
package velvato.jiran.com.flyingfile.model;

// fileiddel_realtime/<id> 결과
public class FileidDel_RealtimeTaskResult {

    private boolean success;

    public void setSuccess(boolean success) {
        this.success = success;
    }

}
