/*
 * Fetches, off the UI thread, the skip list for one file id from the server and turns it into a
 * map from chunk index to file pointer. The caller builds the task with a listener and runs it
 * with a params object whose first element supplies the file id, buffer size and language. The
 * listener hears onSkipListRequest on the UI thread before the request starts, and
 * onSkipListResult after it ends. Any failure comes back as a result marked unsuccessful with a
 * null map, never as an exception.
 */
package velvato.jiran.com.flyingfile.fileid.task;

import android.annotation.SuppressLint;
import android.os.AsyncTask;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import velvato.jiran.com.flyingfile.FlyingFileConst;
import velvato.jiran.com.flyingfile.callback.SkipListTaskListener;
import velvato.jiran.com.flyingfile.callback.SkipListTaskProgress;
import velvato.jiran.com.flyingfile.fileid.http.HttpClientHelper;
import velvato.jiran.com.flyingfile.model.SkipListTaskParams;
import velvato.jiran.com.flyingfile.model.SkipListTaskResult;
import velvato.jiran.com.flyingfile.util.LanguageUtil;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

@SuppressLint({"NewApi", "UseSparseArrays"})
public class SkipListTask extends AsyncTask<SkipListTaskParams, SkipListTaskProgress, SkipListTaskResult>{

	private SkipListTaskListener listener = null;
	
	public SkipListTask(SkipListTaskListener listener){
		this.listener = listener;
	}
	
	@Override
	protected void onPreExecute() {
		if(listener!=null){
			listener.onSkipListRequest();
		}
		super.onPreExecute();
	}
	
	@Override
	protected void onPostExecute(SkipListTaskResult result) {
		if(listener!=null){
			listener.onSkipListResult(result);
		}
		super.onPostExecute(result);
	}
	
	@Override
	protected SkipListTaskResult doInBackground(SkipListTaskParams... params) {
		String strFileID = params[0].getFileid();
		// The id is encoded so it can sit in the URL path; this one-argument form uses the
		// platform's default charset.
		strFileID = URLEncoder.encode(strFileID);
		int nBufSize = params[0].getBufsize();
		LanguageUtil.Language lang = params[0].getLang();
		String strURL = FlyingFileConst.URL_SSL_DOMAIN + "skiplist/"+strFileID;
		
		HttpClientHelper helper = new HttpClientHelper();
		DefaultHttpClient client = helper.getHttpClient(nBufSize);
		HttpPost post = helper.getPostRequest(strURL, lang);
		
		SkipListTaskResult result = new SkipListTaskResult();
		
		try {
			String responseString = helper.getResponseString(client, post);
			JSONParser parser = new JSONParser();
			JSONObject obj = (JSONObject) parser.parse(responseString);
			String strSuccess = (String) obj.get("Result");
			// Any Result value other than "Success" throws into the catch below. A reply with no
			// Result key leaves strSuccess null, so equals throws NullPointerException, which is
			// caught the same way.
			if(!strSuccess.equals("Success")){
				client.getConnectionManager().shutdown();
				throw new Exception("Fail");
			}
			result.setSuccess(true);
			JSONArray resultArr = (JSONArray) obj.get("info");
			
			Map<Integer, Long> itemList = new HashMap<Integer, Long>();
			
			for (int i = 0; i < resultArr.size(); i++) {
				JSONObject item = (JSONObject) resultArr.get(i);
				// json-simple parses JSON integers as Long, so both casts expect Long. The index
				// is then narrowed to int for the map key. For example,
				// {"index":3,"filepointer":1048576} becomes the entry 3 → 1048576. A repeated
				// index keeps the last pointer.
				long index = (Long) item.get("index");
				long filepointer = (Long) item.get("filepointer");
				itemList.put((int)index, filepointer);
			}
			result.setItemList(itemList);
		} catch (Exception e) {
			result.setSuccess(false);
			result.setItemList(null);
		}
		// The catch does not return, so the connection manager is shut down after success and
		// failure alike.
		client.getConnectionManager().shutdown();
		return result;
	}
}
