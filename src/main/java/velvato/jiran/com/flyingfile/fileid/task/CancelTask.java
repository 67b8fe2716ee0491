/*
 * Asks the server to cancel a file ID by posting to the cancel path with the ID appended, then
 * hands a CancelTaskResult to the listener on the UI thread. The background step parses the JSON
 * reply and marks success only when its "Result" field is exactly "Success". onPostExecute
 * forwards the result only if a listener was given to the constructor.
 */
package velvato.jiran.com.flyingfile.fileid.task;

import android.annotation.SuppressLint;
import android.os.AsyncTask;

import velvato.jiran.com.flyingfile.FlyingFileConst;
import velvato.jiran.com.flyingfile.callback.CancelTaskListener;
import velvato.jiran.com.flyingfile.callback.CancelTaskProgress;
import velvato.jiran.com.flyingfile.fileid.http.HttpClientHelper;
import velvato.jiran.com.flyingfile.model.CancelTaskParams;
import velvato.jiran.com.flyingfile.model.CancelTaskResult;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

@SuppressLint("NewApi")
public class CancelTask extends AsyncTask<CancelTaskParams, CancelTaskProgress, CancelTaskResult>{
	
	private CancelTaskListener listener = null;
	  
	public CancelTask(CancelTaskListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected void onPostExecute(CancelTaskResult result) {
		if(listener != null)
			listener.onCancelTaskResult(result);
		super.onPostExecute(result);
	}

	@Override
	protected CancelTaskResult doInBackground(CancelTaskParams... cancelTaskParams) {
		// Only the first params object is read, and this happens outside the try, so execute must
		// be called with at least one CancelTaskParams.
		CancelTaskParams param = cancelTaskParams[0];
		HttpClientHelper httpClientHelper = new HttpClientHelper();
		DefaultHttpClient httpclient = httpClientHelper.getHttpClient(8192);
		String strUrl = FlyingFileConst.URL_SSL_DOMAIN+ "cancel/" + param.getFileid() ;
		HttpPost postRequest = httpClientHelper.getPostRequest(strUrl, param.getLang());
		CancelTaskResult cancelTaskResult = new CancelTaskResult();
		try 
		{
			String responseString = httpClientHelper.getResponseString(httpclient, postRequest);
			// The client is shut down as soon as the response text is in hand, before parsing,
			// because nothing after this point uses the network.
			httpclient.getConnectionManager().shutdown();
			
			JSONParser jsonParser = new JSONParser();
			JSONObject jsonObject = (JSONObject)jsonParser.parse(responseString);
			// A reply without a "Result" string, or with any other value, leaves this false. A
			// network or parse failure skips setSuccess entirely, so the returned result keeps the
			// value it was constructed with.
			boolean isCancelTaskSuccess = false;
			try
			{
				String strResult = (String) jsonObject.get("Result");
				if(strResult.equals("Success"))
					isCancelTaskSuccess = true;
				else
					isCancelTaskSuccess = false;				
			}
			catch(Exception e){}
			cancelTaskResult.setSuccess(isCancelTaskSuccess);
		}
		catch(Exception e){}
		return cancelTaskResult;
	}	
}
