/*
 * Asks the server to delete a file ID by posting to the SSL domain's "fileiddel_realtime" path
 * with the ID appended. The listener hears onFileidDelRealtimeRequest before the work starts and
 * gets the result in onFileidDelRealtimeResponse afterwards. The result's success flag is true
 * only when the JSON "Result" equals "Success", and the result itself is null when the reply
 * cannot be parsed as a JSON object.
 */
package velvato.jiran.com.flyingfile.fileid.task;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.util.Log;

import velvato.jiran.com.flyingfile.FlyingFileConst;
import velvato.jiran.com.flyingfile.callback.FileidDel_RealtimeTaskListener;
import velvato.jiran.com.flyingfile.callback.FileidDel_RealtimeTaskProgress;
import velvato.jiran.com.flyingfile.fileid.http.HttpClientHelper;
import velvato.jiran.com.flyingfile.model.FileidDel_RealtimeTaskParams;
import velvato.jiran.com.flyingfile.model.FileidDel_RealtimeTaskResult;
import velvato.jiran.com.flyingfile.util.LanguageUtil;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

@SuppressLint("NewApi")
public class FileidDel_RealtimeTask extends AsyncTask<FileidDel_RealtimeTaskParams, FileidDel_RealtimeTaskProgress, FileidDel_RealtimeTaskResult>{
	private FileidDel_RealtimeTaskListener listener = null;

	public FileidDel_RealtimeTask(FileidDel_RealtimeTaskListener listener ) {
		this.listener = listener;
	}

	
	@Override
	protected void onPreExecute() {
		if (listener != null) {
			listener.onFileidDelRealtimeRequest();
		}
		super.onPreExecute();
	}

	@Override
	protected void onPostExecute(FileidDel_RealtimeTaskResult result) {

		if (listener != null) {
			listener.onFileidDelRealtimeResponse(result);
		}
		super.onPostExecute(result);
	}


	/**
	 * Nothing publishes progress, so this override is never reached with values.
	 */
	@Override
	protected void onProgressUpdate(FileidDel_RealtimeTaskProgress... values) {
		super.onProgressUpdate(values);
	}

	@Override
	protected FileidDel_RealtimeTaskResult doInBackground(FileidDel_RealtimeTaskParams... params) {
		// Only the first parameter object is read.
		String strFileid = params[0].getFileid();
		LanguageUtil.Language lang = params[0].getLang();
		int nBufsize = params[0].getnBufsize();

		Log.i("jfileidDel", "파일 ID 삭제" + strFileid);

		HttpClientHelper helper = new HttpClientHelper();
		DefaultHttpClient client = helper.getHttpClient(nBufsize);
		String strURL = FlyingFileConst.URL_SSL_DOMAIN + "fileiddel_realtime/" + strFileid;
		HttpPost post= helper.getPostRequest(strURL, lang);
		String responseData = helper.getResponseString(client, post);

		FileidDel_RealtimeTaskResult result = null;
		try {

			JSONParser parser = new JSONParser();
			JSONObject obj = (JSONObject) parser.parse(responseData);
			result = new FileidDel_RealtimeTaskResult();

			// A missing or non-string "Result" lands in this catch, which still returns a result
			// with success set to false.
			try {
				String strData = (String) obj.get("Result");
				if(strData.equals("Success")){
					result.setSuccess(true);
				} else {
					result.setSuccess(false);
				}

			} catch (Exception e1) {
				result.setSuccess(false);
			}
			// The connection manager is shut down on both the parsed and the failed path.
			client.getConnectionManager().shutdown();

		} catch (Exception e1) {
			client.getConnectionManager().shutdown();
			// A null result lets the listener tell an unreadable reply apart from a reply that
			// reported failure.
			result = null;
		}

		return result;
	}

}
