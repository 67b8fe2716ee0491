/*
 * Sends a UDP request for the PC's file list at a given path. The UI thread runs the start and
 * error callbacks, and the background thread builds and queues the packet. The requested path is
 * kept in a static field so later response handling can read it; each new request overwrites it. A
 * true result only means the packet was handed to callSendJob. Delivery success or failure arrives
 * later through the MessageSendJobCallback.
 */
package velvato.jiran.com.flyingfile.pctransfer.task;

import android.annotation.SuppressLint;
import android.os.AsyncTask;

import java.net.DatagramPacket;

import velvato.jiran.com.flyingfile.callback.WithAgentPCTabFragmentCallback;
import velvato.jiran.com.flyingfile.pctransfer.service.BackgroundService;
import velvato.jiran.com.flyingfile.pctransfer.udp.UDPMessageRequestFactory;
import velvato.jiran.com.flyingfile.util.Log;

/**
 * PC 파일리스트 요청(123)을 보낸다. 응답(124)은 DefaultMessageReceiver.onResponsePCFilelist 가 받아
 * FileListGetAsyncTask 로 staticLastRequestPath 의 목록을 TCP 로 읽는다.
 */
@SuppressLint("NewApi")
public class FileListGetRequestAsyncTask extends AsyncTask<FileListGetRequestAsyncTaskParams, Void, Boolean> {
	/**
	 * Shared by every instance, so the most recent request's path always wins.
	 */
	public static String staticLastRequestPath = null;

	private BackgroundService service = null;
	private WithAgentPCTabFragmentCallback listener = null;
	private UDPMessageRequestFactory.MessageSendJobCallback callback = null;

	public FileListGetRequestAsyncTask(BackgroundService service, WithAgentPCTabFragmentCallback listener, UDPMessageRequestFactory.MessageSendJobCallback callback) {
		this.service = service;
		this.listener = listener;
		this.callback = callback;
	}

	@Override
	protected void onPreExecute() {
		// Runs on the UI thread before the background work starts.
		if (listener != null) listener.onFileRequestStart();
		super.onPreExecute();
	}

	@Override
	protected Boolean doInBackground(FileListGetRequestAsyncTaskParams... params) {
		try {
			// Prefers the service passed in the parameters, else the one given to the constructor.
			// A missing params[0] throws inside the try and yields false.
			BackgroundService service = params[0].getService() != null ? params[0].getService() : this.service;
			staticLastRequestPath = params[0].getStrPath();
			// One sequence number is used both in the packet and in callSendJob, so the send job
			// can pair the reply with this request.
			char sequence = service.getSequence();
			DatagramPacket packet = UDPMessageRequestFactory.getInstance().buildRequestPCFilelist(service.getSessionInformation().getMessageParam(),
					sequence, service.getSessionInformation().getEmail(), staticLastRequestPath, service);
			UDPMessageRequestFactory.getInstance().callSendJob(service, packet, sequence, callback);
			return true;
		} catch (Exception e) {
			Log.e("FileListGetRequestAsyncTask", e.toString());
			// Any failure while building or sending, including a null service or session, is
			// logged and reported as false.
			return false;
		}
	}

	@Override
	protected void onPostExecute(Boolean result) {
		// Reports an error only when queuing failed. Delivery failures come through the send-job
		// callback.
		if (!result && listener != null) listener.onFileRequestError();
		super.onPostExecute(result);
	}
}
