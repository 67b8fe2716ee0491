/*
 * Polls the server's touch endpoint for a file ID until the server reports success or stopTask is
 * called, then passes the outcome and the ID to the listener. doInBackground repeats the same POST
 * once a second. A reply containing "Success" is parsed for the host and ends the loop. The
 * isRunning flag is shared between the background thread and the thread that calls stopTask, and
 * clearing it makes the loop exit after the current request or sleep. An exception during the
 * exchange returns null.
 */
package velvato.jiran.com.flyingfile.fileid.task;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import velvato.jiran.com.flyingfile.FlyingFileConst;
import velvato.jiran.com.flyingfile.callback.FileIDConnectTaskListener;
import velvato.jiran.com.flyingfile.fileid.http.HttpClientHelper;
import velvato.jiran.com.flyingfile.model.FileIDConnectResult;
import velvato.jiran.com.flyingfile.util.LanguageUtil;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

@SuppressLint("NewApi")
public class FileIDConnectTask extends AsyncTask<Void, Void, FileIDConnectResult>
{

    private FileIDConnectTaskListener listener;
    private Context context;
    /**
     * doInBackground sets this to true when it starts, so stopTask only has an effect once the
     * background work has begun.
     */
    private boolean isRunning = false;
    private String strFileid;
    private LanguageUtil.Language lang;

    public FileIDConnectTask(FileIDConnectTaskListener mainActivity, Context context, String strFileid, LanguageUtil.Language lang) {
        this.listener = mainActivity;
        this.context = context;
        this.strFileid = strFileid;
        this.lang = lang;
    }

    @Override
    protected void onPreExecute()
    {
        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(FileIDConnectResult result) {
        if (listener != null)
            listener.onResponse(result, strFileid);
        super.onPostExecute(result);
    }

    @Override
    protected void onProgressUpdate(Void... values)
    {
        super.onProgressUpdate(values);
    }


    @Override
    protected FileIDConnectResult doInBackground(Void... params) {
        isRunning = true;
        String strURL = FlyingFileConst.URL_SSL_DOMAIN + "touch/";

        // The ID is encoded once and used both in the URL path and in the form field.
        // UrlEncodedFormEntity encodes the form value again, so "a+b" is sent in the body as
        // "a%2Bb".
        strFileid = URLEncoder.encode(strFileid);
        strURL = strURL + strFileid;

        HttpClientHelper httpClientHelper = null;
        HttpPost httpPost = null;
        DefaultHttpClient httpclient = null;
        List<NameValuePair> list_PostParameter = null;
        list_PostParameter = new ArrayList<NameValuePair>();
        list_PostParameter.add(new BasicNameValuePair("fileid", strFileid));

        httpClientHelper = new HttpClientHelper();
        httpclient = httpClientHelper.getHttpClient(8192);

        UrlEncodedFormEntity entity = null;
        try
        {
            try
            {
                httpPost = httpClientHelper.getPostRequest(strURL, lang);
                try {
                    entity = new UrlEncodedFormEntity(list_PostParameter, "utf-8");
                }
                catch (UnsupportedEncodingException e1) {
                }
                httpPost.setEntity(entity);

                FileIDConnectResult fileIDConnectResult;
                fileIDConnectResult = new FileIDConnectResult();
                // poll once per second until the server reports success or the task is stopped
                while(isRunning){
                    String responseString = httpClientHelper.getResponseString(httpclient, httpPost);
                    // This is checked again after the blocking request, so a stop that happens
                    // during the request returns at once without parsing. The result then goes
                    // back without its success flag being set.
                    if(!isRunning)
                        break;

                    System.out.println("responseStringvvv" + responseString);
                    // A plain substring test detects success before parsing, so any reply
                    // containing "Success" anywhere is parsed as JSON. Every other reply,
                    // including null, just waits and retries.
                    if ((responseString != null) && responseString.contains("Success")) {
                        JSONParser jsonParser = new JSONParser();
                        JSONObject jsonObject = (JSONObject) jsonParser.parse(responseString);
                        fileIDConnectResult.setSuccess(true);
                        String host = (String) jsonObject.get("host");
                        fileIDConnectResult.setHost(host);
                        break;
                    }

                    // This is the one-second pause between polls. A stop during the pause takes
                    // effect at the next loop check. An interrupt throws into the catch, and the
                    // task returns null.
                    Thread.sleep(1000);
                }
                httpclient.getConnectionManager().shutdown();
                return fileIDConnectResult;
            }
            catch(Exception av){
                throw av;
            }
        }
        catch (Exception e)
        {
            httpclient.getConnectionManager().shutdown();
            return null;
        }
    }

    public void stopTask() {
        isRunning = false;
    }

}
