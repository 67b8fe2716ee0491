/*
 * Holds a parsed JSON object; the constructor stores the given reference.
 */
package velvato.jiran.com.flyingfile.model;

import org.json.simple.JSONObject;

// send/<id> 의 응답
public class SendRealtimeResult {

    private JSONObject result;

    public SendRealtimeResult(JSONObject result) {
        this.result = result;
    }
}
