/*
 * Uploads every file in the parameter list as one multipart HTTPS POST to the given URL plus the
 * file ID, and reports progress to the listener through AsyncTask progress updates. Each
 * CustomFileBody gets this task as its ProgressListener, and its started and transferred calls
 * update the shared counters and publish a flag: 111 goes to onTotalProgress, 222 to
 * onTotalFinish, 333 to onTotalError. doInBackground marks FileStorageTransfer as in use, and 222
 * or 333 clears it. After the reply, success needs both a "Success" result and a byte count equal
 * to the total.
 */
package velvato.jiran.com.flyingfile.fileid.task;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.net.SocketTimeoutException;
import java.nio.charset.Charset;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import velvato.jiran.com.flyingfile.callback.FileUploadTaskListener;
import velvato.jiran.com.flyingfile.callback.FileUploadTaskProgress;
import velvato.jiran.com.flyingfile.custom.CustomFileBody;
import velvato.jiran.com.flyingfile.dialog.FileStorageTransfer;
import velvato.jiran.com.flyingfile.fileid.http.HttpClientHelper;
import velvato.jiran.com.flyingfile.model.FileUploadTaskParam;
import velvato.jiran.com.flyingfile.model.FileUploadTaskResult;
import velvato.jiran.com.flyingfile.model.MultipartUploadModule;
import velvato.jiran.com.flyingfile.util.LanguageUtil;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Implements ProgressListener so that every CustomFileBody built in doInBackground reports into
 * this task's counters.
 */
@SuppressLint("NewApi") public class FileUploadTask extends AsyncTask<FileUploadTaskParam, FileUploadTaskProgress, FileUploadTaskResult> implements CustomFileBody.ProgressListener {

	private FileUploadTaskListener listener;
	private Queue<MultipartUploadModule> jobQueue;
	List<File> filelist;

	/**
	 * File whose bytes are being counted; null until the first started call, which only records
	 * it.
	 */
	private File m_CurrentSendFile;
	/**
	 * Bytes sent of the current file, clamped to that file's length in transferred.
	 */
	private long m_SentSize;

	/**
	 * nTotalSize is the sum of all file lengths, nIDX counts files already finished, nSentSize
	 * holds the bytes of finished files, and nTempSendSize is finished plus current bytes.
	 */
	long nTotalSize = 0;
	int nIDX = 0;
	long nSentSize = 0;
	long nTempSendSize = 0;

	/**
	 * Kept as a field so shutdownSession can close the same client that doInBackground is using.
	 */
	DefaultHttpClient httpClient = null;

	public FileUploadTask(Context context, FileUploadTaskListener listener) {
		this.listener = listener;
		jobQueue = new LinkedList<MultipartUploadModule>();
	}

	@Override
	protected void onPreExecute() {
		// Counters are zeroed here because doInBackground and the progress callbacks only ever add
		// to them.
		jobQueue.clear();
		nTotalSize = 0;
		nIDX = 0;
		nSentSize = 0;
		nTempSendSize = 0;
		super.onPreExecute();
	}

	@Override
	protected void onPostExecute(FileUploadTaskResult result) {

		super.onPostExecute(result);
	}

	/**
	 * Does nothing until doInBackground has created the client.
	 */
	public void shutdownSession() {
		if (httpClient != null) httpClient.getConnectionManager().shutdown();
	}

	@Override protected void onProgressUpdate(FileUploadTaskProgress... values) {

		Log.d("aa", "aa");

		FileUploadTaskProgress param = values[0];

		// The flag picks the listener call; only the 222 and 333 branches release the transfer
		// flag set at the start of doInBackground.
		if (param.getFlag() == 111) {
			if (listener != null) {
				listener.onTotalProgress(param.getFile().getName(), param.getIdx(), param.getCurrent(), param.getTotal());
			}

		} else if (param.getFlag() == 222) {
			if (listener != null) {
				listener.onTotalFinish(param.getIdx(), param.getCurrent());
			}
			FileStorageTransfer.getInstance().setUseFileTransfer(false);
		} else if (param.getFlag() == 333) {
			if (listener != null) {
				// the upload can fail before any file has started, so there may be no current file
				String fileName = param.getFile() != null ? param.getFile().getName() : null;
				listener.onTotalError(fileName, param.getIdx(), param.getCurrent(), param.getTotal());
			}
			FileStorageTransfer.getInstance().setUseFileTransfer(false);
		}

		super.onProgressUpdate(values);
	}

	@Override
	protected FileUploadTaskResult doInBackground(FileUploadTaskParam... params) {
		FileStorageTransfer.getInstance().setUseFileTransfer(true);
		filelist = params[0].getFilelist();
		String url = params[0].getUrl();
		String fileid = params[0].getFileid();
		LanguageUtil.Language lang = params[0].getLang();

		// Total is summed before the request so it can go in the length header; files of 100 and
		// 250 bytes give 350.
		for (int i = 0; i < filelist.size(); i++) {
			File target = filelist.get(i);
			nTotalSize += target.length();
		}
		int nBufsize = params[0].getnBufsize();

		HttpClientHelper helper = new HttpClientHelper();
		httpClient = helper.getSSLClient(nBufsize);

		String strUrl = url + "/" + fileid;
		HttpPost httpPost = helper.getPostRequest(strUrl, lang);
		httpPost.addHeader("FlyingFile-File-Length", nTotalSize + "");

		try {
			// A null boundary lets the library generate one; every file goes in under the same
			// part name "file".
			MultipartEntity multipartContent = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE, null, Charset.forName("utf-8"));
			for (int i = 0; i < filelist.size(); i++) {
				multipartContent.addPart("file", new CustomFileBody(filelist.get(i), this));
			}
			httpPost.setEntity(multipartContent);

			HttpResponse response = null;
			HttpEntity responseEntity = null;

			// The parts are written during this call, so the progress callbacks from the bodies
			// arrive before it returns.
			response = httpClient.execute(httpPost);
			responseEntity = response.getEntity();
			String serverResponse = EntityUtils.toString(responseEntity);

			JSONParser parser = new JSONParser();
			// A reply that is not a JSON object fails the cast or the parse and is reported as 333
			// by the catch below.
			org.json.simple.JSONObject result = (org.json.simple.JSONObject) parser.parse(serverResponse);

			String strResult = (String) result.get("Result");
			if(strResult != null && strResult.equals("Success")) {
				// With files of 100 and 250 bytes, nSentSize is 100 after the second file starts,
				// and a final transferred report of 250 makes nTempSendSize 350, equal to the
				// total.
				if (nTotalSize == nTempSendSize) {
					publishProgress(new FileUploadTaskProgress(222, nTotalSize, m_SentSize, nIDX, m_CurrentSendFile));
				} else {
					publishProgress(new FileUploadTaskProgress(333, nTotalSize, m_SentSize, nIDX, m_CurrentSendFile));
					// 에러 처리
				}
			} else {
				// 에러 처리
				publishProgress(new FileUploadTaskProgress(333, nTotalSize, m_SentSize, nIDX, m_CurrentSendFile));
			}
		} catch (SocketTimeoutException e) {
			// 에러 처리
			publishProgress(new FileUploadTaskProgress(333, nTotalSize, m_SentSize, nIDX, m_CurrentSendFile));
		} catch (Exception e) {
			// 에러 처리
			publishProgress(new FileUploadTaskProgress(333, nTotalSize, m_SentSize, nIDX, m_CurrentSendFile));
		}
		// Runs after the success path and after either catch, so the client is released however
		// the request ends; the null result is never used, since onPostExecute only calls super.
		if (httpClient != null) httpClient.getConnectionManager().shutdown();
		return null;
	}

	@Override
	public void transferred(File file, long num) {

		m_SentSize = num;
		// A report of 120 for a 100-byte file counts as 100, so one file never adds more than its
		// own length.
		if (m_SentSize > file.length()) m_SentSize = file.length();
		m_CurrentSendFile = file;

		Log.d("FileUploadTask", "업로드중..(루프구간) 보낸 패킷 : " + num );
		FileUploadTaskProgress param;
		// The running total is recomputed on each call rather than accumulated, so repeated
		// reports for one file don't double count.
		nTempSendSize = m_SentSize + nSentSize;
		param = new FileUploadTaskProgress(111, nTotalSize, nTempSendSize, nIDX, file);

		try {
			publishProgress(param);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public void started(File file) {

		// Any later call means the previous file has finished, so its bytes move into nSentSize
		// and the index advances before the new file is recorded.
		if (m_CurrentSendFile == null) {
			m_CurrentSendFile = file;

		} else {
			nSentSize += m_SentSize;
			nIDX++;

			FileUploadTaskProgress param;

			// Reports the finished file's totals under the old file name; the 222 branch is taken
			// when the index reaches the list size.
			if (nIDX != filelist.size()) {
				param = new FileUploadTaskProgress(111, nTotalSize, nSentSize, nIDX, m_CurrentSendFile);
				publishProgress(param);
			} else {
				param = new FileUploadTaskProgress(222, nTotalSize, nSentSize, nIDX, m_CurrentSendFile);
				publishProgress(param);
			}

			m_CurrentSendFile = file;
		}
	}

}
