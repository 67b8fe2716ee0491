/*
 * Fetches the list of files behind a file ID. The background step posts to the filelist path with
 * the encoded ID, adds the caller's email when one is given, and turns the JSON reply into a
 * FileListTaskResult. On success it collects each file's name, size, date and URL, plus the
 * transfer flags, the host and the sender details. On failure it stores a message translated
 * through changeString. The listener gets onRequest before the work starts and onResponse
 * afterwards; the result is null if the request or parsing throws.
 */
package velvato.jiran.com.flyingfile.fileid.task;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import velvato.jiran.com.flyingfile.FlyingFileConst;
import velvato.jiran.com.flyingfile.callback.FileListTaskListener;
import velvato.jiran.com.flyingfile.callback.FileListTaskProgress;
import velvato.jiran.com.flyingfile.fileid.http.HttpClientHelper;
import velvato.jiran.com.flyingfile.model.FileListTaskItem;
import velvato.jiran.com.flyingfile.model.FileListTaskParams;
import velvato.jiran.com.flyingfile.model.FileListTaskResult;
import velvato.jiran.com.flyingfile.util.LanguageUtil;
import velvato.jiran.com.velvato.R;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.TextUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

@SuppressLint("NewApi")
public class FileListTask extends AsyncTask<FileListTaskParams, FileListTaskProgress, FileListTaskResult>
{
	private FileListTaskListener listener;
	/**
	 * The context is used only by changeString to look up localized captions for failure messages.
	 */
	private Context context;
	  
	  public FileListTask(FileListTaskListener listener, Context context) {
	    this.listener = listener;
	    this.context = context;
	  }

	  @Override
	  protected void onPreExecute() {
	    if (listener != null)
	      listener.onRequest();
	    super.onPreExecute();
	  }

	  @Override
	  protected void onPostExecute(FileListTaskResult result) {
		  	if(listener != null)  
			  listener.onResponse(result);
		  super.onPostExecute(result);
	  }

	  @Override
	  protected void onProgressUpdate(FileListTaskProgress... holeFillerProgresses) {
	    super.onProgressUpdate(holeFillerProgresses);
	  }

	@Override
	protected FileListTaskResult doInBackground(FileListTaskParams... fileListTaskParams) 
	{
		String strURL = FlyingFileConst.URL_SSL_DOMAIN + "filelist";
		String strMyEmail = fileListTaskParams[0].getMyemail();
		String strFileid = fileListTaskParams[0].getFileid();
		// The ID is URL-encoded because it becomes a path segment; an ID "a b" yields the path
		// "filelist/a+b".
		strFileid = URLEncoder.encode(strFileid);
		strURL = strURL + "/" + strFileid;
		LanguageUtil.Language lang = fileListTaskParams[0].getLang();
		int nBufsize = fileListTaskParams[0].getnBufsize();
		HttpClientHelper httpClientHelper = null;
		HttpPost httpPost = null;
		DefaultHttpClient httpclient = null;
		List<NameValuePair> list_PostParameter = null;
		
		list_PostParameter = new ArrayList<NameValuePair>();
        // With no email, the form list is empty but an empty UTF-8 form entity is still attached.
        if(strMyEmail!=null)
            list_PostParameter.add(new BasicNameValuePair("myemail", strMyEmail));
		
		
		httpClientHelper = new HttpClientHelper();			
		httpclient = httpClientHelper.getHttpClient(nBufsize);
		httpPost = httpClientHelper.getPostRequest(strURL, lang);
		
		UrlEncodedFormEntity entity = null;
		try {
			entity = new UrlEncodedFormEntity(list_PostParameter, "utf-8");
		} catch (UnsupportedEncodingException e1) {}        		
		httpPost.setEntity(entity);		
		
		try 
		{

			String responseString = httpClientHelper.getResponseString(httpclient, httpPost);
			JSONParser jsonParser = new JSONParser();
			JSONObject jsonObject = (JSONObject)jsonParser.parse(responseString);


			// A reply with no "Result" makes equals throw, and the task returns null rather than
			// an unsuccessful result.
			String resSuccess = (String) jsonObject.get("Result");
			FileListTaskResult mFileListTaskResult = new FileListTaskResult();
			if(resSuccess.equals("Success"))		//successfull to take filelist from server
				mFileListTaskResult.setSuccess(true);
			else
				mFileListTaskResult.setSuccess(false);
			
			String resMessage;
			if(mFileListTaskResult.isSuccess())
			{

				JSONArray jsonArray = (JSONArray) jsonObject.get("info");
				String strSecure = (String) jsonObject.get("issecure");
				String host = (String) jsonObject.get("host");				
				
				// address and port are only read for sender device types 1 to 3
				long senderdevicetype = (long) jsonObject.get("sender_device_type");
				String ip = null;
				String port = null;
				Log.e("KHY", "senderdevicetype: "+senderdevicetype);
				if(senderdevicetype == 1 || senderdevicetype == 2 || senderdevicetype == 3){
					ip = (String) jsonObject.get("address");
					port = (String) jsonObject.get("port");
				}else{
					Log.e("KHY", "Receive Ip:");
				}
				
				// The value is narrowed to int; the types 1 to 3 tested above fit without loss.
				mFileListTaskResult.setSenderdevicetype((int)senderdevicetype);
				mFileListTaskResult.setIp(ip);
				mFileListTaskResult.setPort(port);				
				try
				{
					// An absent or non-string "isappend" falls into the catch, so append defaults
					// to false. "isrealtime" below is handled the same way.
					String strAppend = (String) jsonObject.get("isappend");
					if(strAppend.equals("T"))
						mFileListTaskResult.setAppend(true);
					else
						mFileListTaskResult.setAppend(false);
				}
				catch(Exception e)
				{
					mFileListTaskResult.setAppend(false);
				}
				
				try
				{
					String realtime = (String) jsonObject.get("isrealtime");
					if(realtime.equals("T"))
						mFileListTaskResult.setRealtime(true);
					else
						mFileListTaskResult.setRealtime(false);
				}catch(Exception e){
					mFileListTaskResult.setRealtime(false);
				}
				// Unlike the append and realtime flags, "issecure" is not guarded on the success
				// path, so a successful reply without it ends in a null result. The failure branch
				// guards it and defaults to false.
				if(strSecure.equals("T"))
					mFileListTaskResult.setSecure(true);
				else
					mFileListTaskResult.setSecure(false);

				List<FileListTaskItem> itemList = new ArrayList<FileListTaskItem>();
				
				// Each element of "info" is cast to an object. A missing "info" array, or a "size"
				// that is not an integral number, throws and the task returns null.
				for(int i=0; i<jsonArray.size(); i++)
				{
					FileListTaskItem fileListTaskItem = new FileListTaskItem();
					
					JSONObject tmpObj = (JSONObject) jsonArray.get(i);
					fileListTaskItem.setName((String)tmpObj.get("name"));
					fileListTaskItem.setSize((Long)tmpObj.get("size"));
					fileListTaskItem.setDate_fmt((String)tmpObj.get("date_fmt"));
					fileListTaskItem.setFileurl((String)tmpObj.get("url"));
					
					itemList.add(fileListTaskItem);
				}
				
				mFileListTaskResult.setInfo(itemList);
				mFileListTaskResult.setHost(host);
			}
			else 									//failed to take filelist from server
			{
				resMessage = (String) jsonObject.get("Message");
				// Known server messages are swapped for localized captions before they reach the
				// listener.
				resMessage = changeString(resMessage);
				mFileListTaskResult.setMsg(resMessage);
				
				String strSecure;
				try
				{
					strSecure = (String) jsonObject.get("issecure");
					if(strSecure.equals("T"))
						mFileListTaskResult.setSecure(true);
					else
						mFileListTaskResult.setSecure(false);
				}
				catch(Exception e)
				{
					mFileListTaskResult.setSecure(false);
				}
			}

			// The connection manager is shut down on both the success path and the exception path,
			// so it is released whether parsing succeeded or threw.
			httpclient.getConnectionManager().shutdown();
			return mFileListTaskResult;
		}
		catch(Exception e)
		{
			httpclient.getConnectionManager().shutdown();
			return null;
		}
		
	}
	
	/**
	 * Maps a server error message to display text. Null or empty gives "", three exact English
	 * messages map to string resources, and anything else passes through unchanged; for example,
	 * "Invalid FileID." becomes the Cloud_Caption_FileID_not_exist text.
	 */
	private String changeString(String preString)
	{
		String changedString = null;
		
		if(TextUtils.isEmpty(preString))
			changedString = "";
		else if(preString.equals("Invalid FileID."))
			changedString = context.getString(R.string.Cloud_Caption_FileID_not_exist);
		else if(preString.equals("Invalid SenderID."))
			changedString = context.getString(R.string.Cloud_Caption_Email_not_Match);
		else if(preString.equals("Please enter SenderID."))
			changedString = context.getString(R.string.Cloud_Caption_Email_null);
		else
			changedString = preString;
		
		return changedString;
	}
}
