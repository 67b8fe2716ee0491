/*
 * Registers a new file ID with the server. The background step posts the sender's email and
 * password as a UTF-8 form, using the client from getSSLClient. It parses the JSON reply into a
 * CreateFileidTaskResult, and onPostExecute passes that result to the listener. On success it
 * copies the ID, formatted date, secure flag, email and host; on failure it keeps only the
 * server's "Message". Any exception during the exchange or parsing yields null, so the listener
 * must handle a null result as well as an unsuccessful one.
 */
package velvato.jiran.com.flyingfile.fileid.task;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import velvato.jiran.com.flyingfile.callback.CreateFileidTaskListener;
import velvato.jiran.com.flyingfile.callback.CreateFileidTaskProgress;
import velvato.jiran.com.flyingfile.fileid.http.HttpClientHelper;
import velvato.jiran.com.flyingfile.model.CreateFileidTaskParams;
import velvato.jiran.com.flyingfile.model.CreateFileidTaskResult;
import velvato.jiran.com.flyingfile.util.LanguageUtil;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

@SuppressLint("NewApi")
public class CreateFileidTask extends AsyncTask<CreateFileidTaskParams, CreateFileidTaskProgress, CreateFileidTaskResult>
{
	private CreateFileidTaskListener listener = null;
	  
	public CreateFileidTask(CreateFileidTaskListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected void onPostExecute(CreateFileidTaskResult result) {
		if(listener != null)
			listener.onResponse(result);
		super.onPostExecute(result);
	}

	@Override
	protected void onProgressUpdate(CreateFileidTaskProgress... values) {
		super.onProgressUpdate(values);
	}

	@Override
	protected CreateFileidTaskResult doInBackground(CreateFileidTaskParams... params) {
        Log.e("KHY", "CreateFileidTaskResult");
		// Every setting comes from the first params object. The URL is supplied by the caller,
		// whereas the cancel, touch and file-list tasks build theirs from
		// FlyingFileConst.URL_SSL_DOMAIN.
		String strURL = params[0].getUrl();
		String strEmail = params[0].getEmail();
		String strPassword = params[0].getPassword();
		params[0].isSecure();
		LanguageUtil.Language lang = params[0].getLang();
		int nBufsize = params[0].getnBufsize();
		HttpClientHelper httpClientHelper = null;
		HttpPost httpPost = null;
		DefaultHttpClient httpclient = null;
		List<NameValuePair> list_PostParameter = null;
		
		list_PostParameter = new ArrayList<NameValuePair>();    		    		
		list_PostParameter.add(new BasicNameValuePair("email", strEmail));
		list_PostParameter.add(new BasicNameValuePair("issecure", "F")); //forcing issecure to false when creating fileid
		list_PostParameter.add(new BasicNameValuePair("password", strPassword));

		
		httpClientHelper = new HttpClientHelper();
		// This task takes its client from getSSLClient with the caller's buffer size, where the
		// other tasks call getHttpClient.
		httpclient = httpClientHelper.getSSLClient(nBufsize);
		httpPost = httpClientHelper.getPostRequest(strURL, lang);
		
		UrlEncodedFormEntity entity = null;
		try {
			// If UTF-8 were unsupported, the entity would stay null and the request would be
			// posted without a form body.
			entity = new UrlEncodedFormEntity(list_PostParameter, "utf-8");
		} catch (UnsupportedEncodingException e1) {}        		
		httpPost.setEntity(entity);		
		
		try 
		{
			String responseString = httpClientHelper.getResponseString(httpclient, httpPost);
			
			JSONParser jsonParser = new JSONParser();

			JSONObject jsonObject = (JSONObject)jsonParser.parse(responseString);
            CreateFileidTaskResult mCreateFileidTaskResult = new CreateFileidTaskResult();
            // All fields are read before Result is checked, and json-simple returns null for
            // absent keys. A reply with no "Result" makes the equals call below throw, and the
            // outer catch turns that into a null return.
            String resSuccess = (String) jsonObject.get("Result");
            String resFileid = (String) jsonObject.get("fileid");
            String resDateFmt = (String) jsonObject.get("date_fmt");
            String resSecure = (String) jsonObject.get("issecure");
            String resEmail = (String) jsonObject.get("email");
            String resHost = (String) jsonObject.get("host");

            if (resSuccess.equals("Success"))
                mCreateFileidTaskResult.setSuccess(true);
            else
                mCreateFileidTaskResult.setSuccess(false);

            if (mCreateFileidTaskResult.isSuccess()) {
                mCreateFileidTaskResult.setFileid(resFileid);
                mCreateFileidTaskResult.setDate_fmt(resDateFmt);
                // Only the literal "T" counts as secure. A successful reply that lacks "issecure"
                // throws here, which also ends in a null result.
                if (resSecure.equals("T"))
                    mCreateFileidTaskResult.setSecure(true);
                else
                    mCreateFileidTaskResult.setSecure(false);
                mCreateFileidTaskResult.setEmail(resEmail);
                try {
                    mCreateFileidTaskResult.setHost(resHost);
                }catch(Exception e){
                    mCreateFileidTaskResult.setHost(null);
                }
            }
            else{
                // The failure branch reads only "Message", so fileid, date, email and host stay
                // unset on an unsuccessful result.
                String resMessage = (String) jsonObject.get("Message");
                mCreateFileidTaskResult.setMsg(resMessage);
            }

            // The connection manager is shut down both here and in the catch, so the client is
            // released whether parsing succeeded or threw.
            httpclient.getConnectionManager().shutdown();
            return mCreateFileidTaskResult;
		}
		catch(Exception e)
		{
			httpclient.getConnectionManager().shutdown();
			return null;
		}		
	}
}
