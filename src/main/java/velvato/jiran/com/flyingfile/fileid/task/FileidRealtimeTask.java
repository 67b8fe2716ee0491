/*
 * Registers files for realtime transfer by posting their names, sizes, the email, this device's
 * address and port, and the UDP version to the SSL domain's "fileid_realtime" endpoint. The
 * listener hears onCreateRequest first and then receives the RealtimeResult in onCreateResponse.
 * The result is null when the request or JSON parsing throws. On success it carries the
 * constructor's port and the server's file ID, and otherwise the server's message.
 */
package velvato.jiran.com.flyingfile.fileid.task;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.util.Log;

import velvato.jiran.com.flyingfile.FlyingFileConst;
import velvato.jiran.com.flyingfile.callback.FileidRealtimeTaskListener;
import velvato.jiran.com.flyingfile.callback.RealtimeProgress;
import velvato.jiran.com.flyingfile.fileid.http.HttpClientHelper;
import velvato.jiran.com.flyingfile.model.RealtimeResult;
import velvato.jiran.com.flyingfile.model.StatusRealtimeParams;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

@SuppressLint("NewApi") 
public class FileidRealtimeTask extends AsyncTask<StatusRealtimeParams, RealtimeProgress, RealtimeResult>{
	private FileidRealtimeTaskListener listener;
	
	/**
	 * Address, port and UDP version come from the constructor and are sent as the "address",
	 * "port" and "version" form fields.
	 */
	private String strMobileIp="";
	private int port=0;
	private int udpVersion;
	
	
	public FileidRealtimeTask(FileidRealtimeTaskListener listener, String strMobileIp, int port, int udpVersion) {
		this.listener = listener;
		this.strMobileIp = strMobileIp;
		this.port = port;
		this.udpVersion = udpVersion;
	}
	
	@Override
	protected void onPreExecute() {
		if (listener != null) {
			listener.onCreateRequest();
		}
		super.onPreExecute();
	}

	@Override
	protected void onPostExecute(RealtimeResult result) {

		if (listener != null) {
			listener.onCreateResponse(result);
		}
		super.onPostExecute(result);
	}

	@Override
	protected void onProgressUpdate(RealtimeProgress... values) {
		super.onProgressUpdate(values);
	}

	@Override
	protected RealtimeResult doInBackground(StatusRealtimeParams... params) {
		RealtimeResult result = null;
		int nBufsize = params[0].getnBufsize();
		
		HttpClientHelper helper = new HttpClientHelper();
		DefaultHttpClient client = helper.getHttpClient(nBufsize);
		
    	String strUrl = FlyingFileConst.URL_SSL_DOMAIN + "fileid_realtime";
    	helper.putPostParameter("filename", params[0].getFilename().getListingString());
		helper.putPostParameter("filesize", params[0].getFilesize().getListingString());
		helper.putPostParameter("email", params[0].getEmail());
		helper.putPostParameter("push_gcm", "");
		helper.putPostParameter("device_type", "2");
		helper.putPostParameter("address", strMobileIp);
		helper.putPostParameter("port", Integer.toString(port));
		helper.putPostParameter("version", Integer.toString(udpVersion));
		helper.putPostParameter("issecure", "F");
		Log.e("FileidRealtimeTask", "strMobileIp: " + strMobileIp + " port: " + port + ", udp version" + udpVersion);
		
		// The append choice is sent as the text "T" or "F", not as a boolean.
		if(params[0].isAppend())
			helper.putPostParameter("isappend", "T");
		else
			helper.putPostParameter("isappend", "F");
		
		HttpPost post = helper.getPostRequest(strUrl, params[0].getLang());
		
		try {
			// The client is shut down as soon as the reply string is read, before parsing.
			String responseString = helper.getResponseString(client, post);
			client.getConnectionManager().shutdown();
			JSONParser parser = new JSONParser();
			
			JSONObject obj = (JSONObject) parser.parse(responseString);
			
			boolean isSuccess = false;
			// A missing or non-string "Result" counts as failure rather than aborting the task.
			try {
				String strResult = (String) obj.get("Result");
				isSuccess = strResult.equals("Success");
			} catch (Exception e1) {
				isSuccess = false;
			}
			
			result = new RealtimeResult();
			result.setSuccess(isSuccess);
			if(isSuccess) {
				// The port echoed in the result is the one this task sent, not a value read from
				// the reply.
				result.setPort(port);
				try {
					// An absent "fileid" casts to null, and a non-string one goes to the catch, so
					// both leave the file ID null.
					String strFileid = (String) obj.get("fileid");
					result.setFileid(strFileid);
				} catch (Exception e1) {
					result.setFileid(null);
				}
			} else {
				try {
					// The server's message is kept only for failures; a non-string value leaves it
					// null.
					String strMsg = (String) obj.get("Message");
					result.setMsg(strMsg);
				} catch (Exception e1) {
					result.setMsg(null);
				}
			}
			
		} catch (Exception e1) {
			// A null result marks a request or parse failure, unlike a non-null result with
			// success false.
			result = null;
		}
		
		return result;
	}
}
