/*
 * Reacts to decoded UDP messages exchanged with a PC agent on behalf of a BackgroundService.
 * Replies to requests the mobile side sent are handed to service.responseSequenceFilter along with
 * their sequence and an optional deferred action. Requests coming from the agent are mostly gated
 * on the sender's email matching the logged-in session email. A passing request builds a
 * TcpConnectDomain from the packet's host plus the given port, session name and relay flag, then
 * queues an acknowledgment packet and a job on one of the service's two executors. All shared
 * state is reached through the service, the MyApplication singleton and FileTransfer's static
 * selection collections: sockets, executors, session information and UI listeners.
 */
package velvato.jiran.com.flyingfile.pctransfer.service.backgroundservice;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;

import java.io.IOException;
import java.net.DatagramPacket;
import java.util.concurrent.Executors;

import velvato.jiran.com.flyingfile.callback.WithAgentMobileTabModelCallback;
import velvato.jiran.com.flyingfile.config.FileTransfer;
import velvato.jiran.com.flyingfile.model.TcpConnectDomain;
import velvato.jiran.com.flyingfile.pctransfer.job.CreateFolderJob;
import velvato.jiran.com.flyingfile.pctransfer.job.DeleteJob;
import velvato.jiran.com.flyingfile.pctransfer.job.FileListJobRenew;
import velvato.jiran.com.flyingfile.pctransfer.job.FileReceiveJobRequestMobile;
import velvato.jiran.com.flyingfile.pctransfer.job.FileReceiveJobRequestPC;
import velvato.jiran.com.flyingfile.pctransfer.job.FileRenameJob;
import velvato.jiran.com.flyingfile.pctransfer.job.FileSendJobRequestMobile;
import velvato.jiran.com.flyingfile.pctransfer.job.FileSendJobRequestPC;
import velvato.jiran.com.flyingfile.pctransfer.job.ThumbnailSendJob;
import velvato.jiran.com.flyingfile.pctransfer.service.BackgroundService;
import velvato.jiran.com.flyingfile.pctransfer.task.FileListGetAsyncTask;
import velvato.jiran.com.flyingfile.pctransfer.task.FileListGetAsyncTaskParams;
import velvato.jiran.com.flyingfile.pctransfer.task.FileListGetRequestAsyncTask;
import velvato.jiran.com.flyingfile.pctransfer.task.HeartbeatTimerTask;
import velvato.jiran.com.flyingfile.pctransfer.udp.UDP;
import velvato.jiran.com.flyingfile.pctransfer.udp.UDPMessageDomain;
import velvato.jiran.com.flyingfile.pctransfer.udp.UDPMessageReceiver;
import velvato.jiran.com.flyingfile.pctransfer.udp.UDPMessageResponseFactory;
import velvato.jiran.com.flyingfile.util.AutoSendingUtil;
import velvato.jiran.com.flyingfile.util.DialogUtil;
import velvato.jiran.com.flyingfile.util.Log;
import velvato.jiran.com.flyingfile.util.NetworkUtil;
import velvato.jiran.com.flyingfile.util.SDMemoryChecker;
import velvato.jiran.com.flyingfile.util.SharedPreferenceUtil;
import velvato.jiran.com.flyingfile.util.UnitTransfer;
import velvato.jiran.com.velvato.MyApplication;

/**
 * Each overridden callback receives the parsed message as param and the char sequence of that
 * message. Replies are built from the same param and sequence, so the agent can pair each reply
 * with its request.
 */
@SuppressLint("NewApi")
public class DefaultMessageReceiver extends UDPMessageReceiver {
	/**
	 * Single collaborator, set once by the constructor; every socket, executor, listener and
	 * session value used below is fetched through it at call time rather than cached here.
	 */
	private BackgroundService service;

	public DefaultMessageReceiver(BackgroundService service) {
		this.service = service;
	}

	/**
	 * sd카드 unmount이벤트에 대한 응답
	 */
	@Override
	public void onResponseUnmountEvent(final UDPMessageDomain param, final char sequence) {
		Log.print("sd카드 unmount이벤트에 대한 응답 32");

		// No follow-up action is supplied, so the only effect of this reply is whatever
		// responseSequenceFilter does with the sequence.
		service.responseSequenceFilter(sequence, null);
	}

	/**
	 * 원격 PC종료 요청에 대한 응답
	 */
	@Override
	public void onResponsePCShutdown(final UDPMessageDomain param, final char sequence) {
		Log.print("원격 PC종료 요청에 대한 응답 42");

		// As with the other acknowledgment-only replies, a null action means nothing beyond the
		// sequence check happens here.
		service.responseSequenceFilter(sequence, null);
	}

	/**
	 * 모바일에서 PC파일리스트 요청에 대한 응답
	 * 
	 * @param port
	 *            prudp서버 포트
	 * @param sessionName
	 *            세션네임
	 */
	@Override
	public void onResponsePCFilelist(final UDPMessageDomain param, final char sequence, final char port, final String sessionName) {
		// The port arrives as a char, so it is cast to int to print its numeric value instead of a
		// character.
		Log.d("KHY", "모바일에서 PC파일리스트 요청에 대한 응답 124, port " + (int) port + "," + sequence);

		service.responseSequenceFilter(sequence, new BackgroundService.ResponseActionJob() {
			@Override
			public void todo() {
				TcpConnectDomain dataRelayParam = new TcpConnectDomain();
				dataRelayParam.setHost(param.getHost());
				dataRelayParam.setPort(port);
				// The hex session name is stored twice, once as bytes and once as the original
				// string; both setters are skipped when it is null, leaving those fields at their
				// defaults.
				if (sessionName != null) {
					dataRelayParam.setSessionName(UnitTransfer.getInstance().hexToByteArray(sessionName));
				}
				dataRelayParam.setServerRelay(param.isServerrelay());

				if (sessionName != null) {
					dataRelayParam.setStrSessionName(sessionName);
				}

				// The folder to list is not carried in this message; it is taken from
				// FileListGetRequestAsyncTask.staticLastRequestPath, the static path recorded when
				// the request was made.
				FileListGetAsyncTaskParams filelistparam = new FileListGetAsyncTaskParams(FileListGetRequestAsyncTask.staticLastRequestPath,
						dataRelayParam, service);
				FileListGetAsyncTask task = new FileListGetAsyncTask(sequence, service.getPCTabFragmentListener());

				// From Honeycomb on, executeOnExecutor with THREAD_POOL_EXECUTOR lets this list
				// fetch run in parallel with other AsyncTasks instead of queuing behind them on
				// the serial default.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, filelistparam);
				} else {
					task.execute(filelistparam);
				}
			}
		});
	}

	/**
	 * PC로 파일 보내기 하는거에대한 응답
	 */
	@SuppressLint("NewApi")
	@Override
	public void onResponsePCFileUpload(final UDPMessageDomain param, final char sequence, final char port, final String sessionName,
			final String strPath) {
		Log.print("PC로 파일 보내기 하는거에대한 응답 108" + (int) sequence);

		service.responseSequenceFilter(sequence, new BackgroundService.ResponseActionJob() {
			@Override
			public void todo() {
				String strCurrentPath = null;

				// The current mobile path is passed only when mobile tab index 0 is showing; on
				// any other tab the job receives null for it.
				if (MyApplication.getInstance().getCurrentMobileTab() == 0) {
					strCurrentPath = MyApplication.getInstance().getStrCurrentMobilePath();
				}

				// 파일전송 시작
				TcpConnectDomain dataRelayParam = new TcpConnectDomain();
				dataRelayParam.setHost(param.getHost());
				dataRelayParam.setPort(port);
				if (sessionName != null) {
					dataRelayParam.setSessionName(UnitTransfer.getInstance().hexToByteArray(sessionName));
				}
				dataRelayParam.setServerRelay(param.isServerrelay());

				if (sessionName != null) {
					dataRelayParam.setStrSessionName(sessionName);
				}

                // The job is given the shared static list of selected mobile files, and that list
                // is cleared after the job is handed to the executor.
                FileSendJobRequestMobile job = new FileSendJobRequestMobile(service, dataRelayParam,
                        FileTransfer.STATIC_listSelectedMobileFile, strPath, strCurrentPath);
                // When the file executor is null the job is never run, though the selection list
                // below is still cleared. A shut-down executor is replaced with a fresh cached
                // pool before use.
                if (service.getExecutorFileThread() != null) {
                    if (service.getExecutorFileThread().isShutdown()) {
                        service.setExecutorFileThread(Executors.newCachedThreadPool());
                    }
                    service.getExecutorFileThread().execute(job);
                    // shutdown() lets the already submitted job finish but rejects new tasks, so
                    // the next transfer handler finds it shut down and creates a new pool.
                    service.getExecutorFileThread().shutdown();
                }

				// Clearing here means the next upload request starts from an empty selection.
				FileTransfer.STATIC_listSelectedMobileFile.clear();
			}
		});
	}

	/**
	 * 모바일에서 PC파일 다운로드 요청에 대한 응답
	 */
	@Override
	public void onResponsePCFileDownload(final UDPMessageDomain param, final char sequence, final char port, final String sessionName) {
		Log.print("모바일에서 PC파일 다운로드 요청에 대한 응답 106");

		service.responseSequenceFilter(sequence, new BackgroundService.ResponseActionJob() {
			@Override
			public void todo() {
				TcpConnectDomain dataRelayParam = new TcpConnectDomain();
				dataRelayParam.setHost(param.getHost());
				dataRelayParam.setPort(port);
				if (sessionName != null) {
					dataRelayParam.setSessionName(UnitTransfer.getInstance().hexToByteArray(sessionName));
				}
				dataRelayParam.setServerRelay(param.isServerrelay());

				if (sessionName != null) {
					dataRelayParam.setStrSessionName(sessionName);
				}

                // The download uses the static queue of selected PC files and the PC path recorded
                // in MyApplication for transfers; that queue is cleared after dispatch in the same
                // way as the upload list.
                FileReceiveJobRequestMobile job = new FileReceiveJobRequestMobile(service, dataRelayParam,
                        FileTransfer.STATIC_qSelectedPCFile, MyApplication.getInstance().getStrCurrentPCPathForFileTransfer());
                if (service.getExecutorFileThread() != null) {
                    if (service.getExecutorFileThread().isShutdown()) {
                        service.setExecutorFileThread(Executors.newCachedThreadPool());
                    }
                    service.getExecutorFileThread().execute(job);
                    service.getExecutorFileThread().shutdown();
                }

				FileTransfer.STATIC_qSelectedPCFile.clear();
			}
		});
	}

	/**
	 * SD카드 마운트 이벤트에 대한 응답
	 */
	@Override
	public void onResponseMountEvent(final UDPMessageDomain param, final char sequence) {
		Log.print("SD카드 마운트 이벤트에 대한 응답 30");
		service.responseSequenceFilter(sequence, null);
	}

	/**
	 * 안드로이드 앱에서 받은파일함 변경되었다고 알려준거에 대한 응답
	 */
	@Override
	public void onResponseMobileReceivedPathChange(final UDPMessageDomain param, final char sequence) {
		Log.print("안드로이드 앱에서 받은파일함 변경되었다고 알려준거에 대한 응답 36");
		service.responseSequenceFilter(sequence, null);
	}

	/**
	 * PC에서 heartbeat에 대한 응답
	 */
	@Override
	public void onResponseHeartbeat(final UDPMessageDomain param, char sequence) {
		Log.print("Heartbeat 응답 24");
		service.responseSequenceFilter(sequence, null);
	}

	/**
	 * PC에서 모바일 썸네일 요청
	 */
	@Override
	public void onRequestMobileThumbnail(final UDPMessageDomain param, final char sequence, final String strEmail, final int listtype,
			final String strFolder, final char port, final String sessionName) {
		Log.d("KHY", "onRequestMobileThumbnail PC에서 썸네일 요청 141");

		// When isServerRelay() returns 371 and the RUDP socket is still open, the socket is
		// re-initialised and its stream reset before any thumbnail work starts.
		if (service.isServerRelay() == 371) {
			if (!service.getRudpSocket().isClosed()) {
				service.getRudpSocket().init();
				service.getRudpSocket().initStream();
			}
		}
		// A null or mismatching email only logs and returns, so the agent gets no reply at all;
		// the same gate is used by most agent requests below.
		if (strEmail == null) {
			Log.d("KHY", "onRequestMobileThumbnail 에이전트가 보낸 이메일이 널임");
		} else if (!strEmail.equals(service.getSessionInformation().getEmail())) {
			Log.d("KHY", "onRequestMobileThumbnail 에이전트가 보낸 이메일이 내가 로그인한 이메일과 같지 않음");
		} else {
			TcpConnectDomain dataRelayParam = new TcpConnectDomain();
			dataRelayParam.setHost(param.getHost());
			dataRelayParam.setPort(port);
			if (sessionName != null) {
				dataRelayParam.setSessionName(UnitTransfer.getInstance().hexToByteArray(sessionName));
			}
			dataRelayParam.setServerRelay(param.isServerrelay());

			if (sessionName != null) {
				dataRelayParam.setStrSessionName(sessionName);
			}

			// 썸네일 프리퍼레어션 일을 dispatch
			ThumbnailSendJob job = new ThumbnailSendJob(service, dataRelayParam, listtype, strFolder);
			// If the executor is null, neither the acknowledgment nor the thumbnail job is run.
			// The acknowledgment runnable is submitted before the job, and both go to the same
			// executor.
			if (service.getExecutorService() != null) {
				if (service.getExecutorService().isShutdown()) {
					service.setExecutorService(Executors.newCachedThreadPool());
				}
				service.getExecutorService().execute(new Runnable() {
					@Override
					public void run() {
						// The reply reuses the incoming param and sequence so the agent can match
						// it to its request; a send failure is only printed.
						DatagramPacket packet = UDPMessageResponseFactory.getInstance().buildResponseMobileThumbnail(param, sequence);
						try {
							service.getDatagramSocket().send(packet);
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				});
				service.getExecutorService().execute(job);
			}
		}
	}

	/**
	 * PC에서 모바일에 폴더 생성 요청
	 */
	@Override
	public void onRequestMobileFolderCreate(final UDPMessageDomain param, final char sequence, String strEmail, final String path) {

		// Email gate: only a request whose email equals the session email goes on to create the
		// folder.
		if (strEmail == null) {
			Log.print("에이전트가 보낸 이메일이 널임");
		} else if (!strEmail.equals(service.getSessionInformation().getEmail())) {
			Log.print("에이전트가 보낸 이메일과 내가 로그인한 이메일이 다름");
		} else {
			Log.print("PC에서 모바일에 폴더 생성 요청 25");

			// No acknowledgment is sent from this method; param and sequence are passed into
			// CreateFolderJob together with the PC fragment listener instead.
			CreateFolderJob job = new CreateFolderJob(service, param, sequence, path, service.getWitPCFragmentListener());
			if (service.getExecutorService() != null) {
				if (service.getExecutorService().isShutdown()) {
					service.setExecutorService(Executors.newCachedThreadPool());
				}
				service.getExecutorService().execute(job);
			}
		}
	}

	/**
	 * PC에서 모바일 파일리스트 요청
	 */
	@Override
	public void onRequestMobileFilelist(final UDPMessageDomain param, final char sequence, final String email, final char port,
			final String sessionName, final int listtype, final String strPath, final boolean isExpand) {
		Log.print("PC에서 모바일 파일리스트 요청 121");

		if (email == null) {
			Log.print("에이전트에서 보낸 이메일이 널임");
		} else if (!email.equals(service.getSessionInformation().getEmail())) {
			Log.print("에이전트에서 보낸 이메일이 로그인된 이메일과 다름");
		} else {
			// The file-list-sendable flag is raised before the job is built, ahead of the list
			// being produced.
			MyApplication.getInstance().setFileListSendable(true);

			TcpConnectDomain dataRelayParam = new TcpConnectDomain();
			dataRelayParam.setHost(param.getHost());
			dataRelayParam.setPort(port);
			if (sessionName != null) {
				dataRelayParam.setSessionName(UnitTransfer.getInstance().hexToByteArray(sessionName));
			}
			dataRelayParam.setServerRelay(param.isServerrelay());

			if (sessionName != null) {
				dataRelayParam.setStrSessionName(sessionName);
			}

			// A path of "root" is swapped for the top-level directory above external storage. Any
			// other value, including null, passes through unchanged.
			String strlastFolderName = strPath;
			if (strlastFolderName != null) {
				if (strlastFolderName.equals("root")) {
					strlastFolderName = Environment.getExternalStorageDirectory().getParentFile().getAbsolutePath();

					try {
						// The substring keeps the text from the first slash up to the next one.
						// For a parent of "/storage/emulated" it gives "/storage", since indexOf
						// returns 0 and 8. For a parent with no second slash such as "/mnt",
						// indexOf returns -1, substring throws, and the catch keeps the full
						// parent path.
						strlastFolderName = strlastFolderName.substring(strlastFolderName.indexOf("/", 0), strlastFolderName.indexOf("/", 1));
					} catch (Exception e) {

					}
				}
			}

			// Only for list type 70 is the resolved folder recorded as the remote explorer path;
			// every other type records the received-files storage path from MyApplication.
			if (listtype == 70) {
				MyApplication.getInstance().setStrRemotePCExplorerPath(strlastFolderName);
			} else {
				MyApplication.getInstance().setStrRemotePCExplorerPath(MyApplication.getInstance().getReceivedStorage(service));
			}

			Log.d("FilelistLog", "파일리스트 요청 UDP 메세지 수신");

			// 파일리스트 가져오는 일을 dispatch
			FileListJobRenew job = new FileListJobRenew(service, dataRelayParam, listtype, strlastFolderName, isExpand);
			if (service.getExecutorService() != null) {
				if (service.getExecutorService().isShutdown()) {
					service.setExecutorService(Executors.newCachedThreadPool());
				}
				service.getExecutorService().execute(new Runnable() {
					@Override
					public void run() {
						DatagramPacket packet = UDPMessageResponseFactory.getInstance().buildResponseMobileFilelist(param, sequence);
						try {
							service.getDatagramSocket().send(packet);
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				});
				service.getExecutorService().execute(job);
			}
		}
	}

	/**
	 * PC에서 모바일 파일전송 취소 요청
	 */
	@Override
	public void onRequestMobileSendCancle(final UDPMessageDomain param, final char sequence) {
		// The action only logs. The dialog dismissal below runs outside it, so it happens whether
		// or not responseSequenceFilter runs the action.
		service.responseSequenceFilter(sequence, new BackgroundService.ResponseActionJob() {
			@Override
			public void todo() {
				Log.d("KHY", "PC에서 모바일 파일전송 취소 요청");
			}
		});

		Log.e("KHY", "isDownLoad: " + service.isDownLoad);

		// service.isDownLoad picks which progress dialog to close: the downloading one when true,
		// the uploading one otherwise.
		if (service.isDownLoad) {
			DialogUtil.getInstance().dismissFileDownloadingDialog(service, service.getApplicationContext(), true);
		} else {
			DialogUtil.getInstance().dismissFileUploadingDialog(service, service.getApplicationContext(), true);
		}
	}

	/**
	 * PC에서 모바일 파일리스트 전송 취소 요청
	 */
	@Override
	public void onRequestMobileSendListCancle(final UDPMessageDomain param, final char sequence) {
		Log.d("KHY", "PC에서 모바일 파일리스트 전송 취소 요청");

		// The cancel acknowledgment is sent from a new plain thread instead of an executor, and
		// cancelFileList runs right away without waiting for that send.
		new Thread(new Runnable() {
			@Override
			public void run() {
				DatagramPacket packet = UDPMessageResponseFactory.getInstance().buildResponseMobileFilelistCancel(param, sequence);

				try {
					service.getDatagramSocket().send(packet);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}).start();

		DialogUtil.getInstance().cancelFileList(service, service.getApplicationContext());
	}

	/**
	 * PC에서 모바일 파일전송 취소에 대한 응답
	 */
	@Override
	public void onResponseMobileSendCancle(final UDPMessageDomain param, final char sequence) {
		// Only logs through the sequence filter; no other state changes on this reply.
		service.responseSequenceFilter(sequence, new BackgroundService.ResponseActionJob() {
			@Override
			public void todo() {
				Log.d("KHY", "132 PC에서 모바일 파일전송 취소 요청");
			}
		});
	}

	/**
	 * 에이전트에서 파일 보냄
	 */
	@SuppressLint("NewApi")
	@Override
	public void onRequestMobileFileUpload(final UDPMessageDomain param, final String strEmail, final char sequence, char port,
			final String sessionName, final boolean isCrypt) {
		Log.print("UDP 에이전트에서 파일 보냄 103");

		if (strEmail == null) {
			Log.print("에이전트가 보낸 이메일이 null임");
		} else if (!strEmail.equals(service.getSessionInformation().getEmail())) {
			Log.print("에이전트가 보낸 이메일이 내가 로그인한 이메일과 다르다");
		} else {
			TcpConnectDomain dataRelayParam = new TcpConnectDomain();
			dataRelayParam.setHost(param.getHost());
			dataRelayParam.setPort(port);
			if (sessionName != null) {
				dataRelayParam.setSessionName(UnitTransfer.getInstance().hexToByteArray(sessionName));
			}
			dataRelayParam.setServerRelay(param.isServerrelay());

			if (sessionName != null) {
				dataRelayParam.setStrSessionName(sessionName);
			}

			FileReceiveJobRequestPC job = new FileReceiveJobRequestPC(service, dataRelayParam);
			// Unlike the executor checks elsewhere, a null file executor is also replaced here, so
			// an accepted upload always gets a pool to run on.
			if (service.getExecutorFileThread() == null || service.getExecutorFileThread().isShutdown()) {
				service.setExecutorFileThread(Executors.newCachedThreadPool());
			}
			// The acknowledgment packet is queued before the receive job on the same file
			// executor.
			service.getExecutorFileThread().execute(new Runnable() {
				@Override
				public void run() {
					DatagramPacket packet = UDPMessageResponseFactory.getInstance().buildResponseMobileFileUpload(param, sequence);
					try {
						service.getDatagramSocket().send(packet);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			});
			service.getExecutorFileThread().execute(job);
			// Shutting down after the two submissions lets both tasks finish while refusing new
			// ones; the next transfer request creates a new pool.
			service.getExecutorFileThread().shutdown();
		}
	}

	/**
	 * 에이전트에서 파일 이름 변경 요청
	 */
	@Override
	public void onRequestMobileFileRename(final UDPMessageDomain param, final char sequence, String strEmail, final String originPath,
			final String renamePath) {
		Log.print("에이전트에서 파일 이름 변경 요청 27");

		if (strEmail == null) {
			Log.print("에이전트에서 보낸 이메일이 널임");
		} else if (!strEmail.equals(service.getSessionInformation().getEmail())) {
			Log.print("에이전트에서 보낸 이메일과 내가 로그인한 이메일이 다름");
		} else {
			// The rename job receives param and sequence itself, so no acknowledgment is sent from
			// this method.
			FileRenameJob job = new FileRenameJob(service, param, sequence, originPath, renamePath, service.getWitPCFragmentListener());
			if (service.getExecutorService() != null) {
				if (service.getExecutorService().isShutdown()) {
					service.setExecutorService(Executors.newCachedThreadPool());
				}
				service.getExecutorService().execute(job);
			}
		}
	}

	/**
	 * PC에서 모바일 파일 다운로드 요청
	 */
	@Override
	public void onRequestMobileFileDownload(final UDPMessageDomain param, final String strEmail, final char sequence, char port,
			final String sessionName) {
		Log.print("PC에서 모바일 파일 다운로드 요청 101");

		if (strEmail == null) {
			Log.print("에이전트에서 보낸 이메일이 널이다");
		} else if (!strEmail.equals(service.getSessionInformation().getEmail())) {
			Log.print("에이전트에서 보낸 이메일과 내가 로그인한 이메일이 다르다");
		} else {
			TcpConnectDomain dataRelayParam = new TcpConnectDomain();
			dataRelayParam.setHost(param.getHost());
			dataRelayParam.setPort(port);
			if (sessionName != null) {
				dataRelayParam.setSessionName(UnitTransfer.getInstance().hexToByteArray(sessionName));
			}
			dataRelayParam.setServerRelay(param.isServerrelay());

			if (sessionName != null) {
				dataRelayParam.setStrSessionName(sessionName);
			}

			// When the network mode reported by NetworkUtil equals 2000, the wifi-only transfer
			// preference is turned off before the send job is created.
			if (NetworkUtil.getInstance().getNetworkMode(service) == 2000) {
				SharedPreferenceUtil.getInstance().setFileTransferInWifi(service, false, null);
			}

			FileSendJobRequestPC job = new FileSendJobRequestPC(service, dataRelayParam);
			// Same executor rule as the agent upload: a new cached pool is made when the file
			// executor is null or shut down, then the acknowledgment and the send job are queued
			// and the pool is shut down.
			if (service.getExecutorFileThread() == null || service.getExecutorFileThread().isShutdown()) {
				service.setExecutorFileThread(Executors.newCachedThreadPool());
			}
			service.getExecutorFileThread().execute(new Runnable() {
				@Override
				public void run() {
					DatagramPacket packet = UDPMessageResponseFactory.getInstance().buildResponseMobileFileDownload(param, sequence);
					try {
						service.getDatagramSocket().send(packet);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			});
			service.getExecutorFileThread().execute(job);
			service.getExecutorFileThread().shutdown();
		}
	}

	/**
	 * 에이전트에서 모바일 파일 삭제 요청
	 */
	@Override
	public void onRequestMobileFileDelete(final UDPMessageDomain param, final char sequence, String strEmail, char port, String sessionName) {
		Log.print("에이전트에서 모바일 파일 삭제 요청 151");

		if (strEmail == null) {
			Log.print("에이전트가 보낸 이메일이 널임");
		} else if (!strEmail.equals(service.getSessionInformation().getEmail())) {
			Log.print("에이전트가 보낸 이메일과 내가 로그인한 이메일이 다름");
		} else {
			TcpConnectDomain dataRelayParam = new TcpConnectDomain();
			dataRelayParam.setHost(param.getHost());
			dataRelayParam.setPort(port);
			if (sessionName != null) {
				dataRelayParam.setSessionName(UnitTransfer.getInstance().hexToByteArray(sessionName));
			}
			dataRelayParam.setServerRelay(param.isServerrelay());

			if (sessionName != null) {
				dataRelayParam.setStrSessionName(sessionName);
			}

			// The delete job runs on the general executor, not the file executor. Its
			// acknowledgment is queued first, and nothing runs when that executor is null.
			DeleteJob job = new DeleteJob(service, dataRelayParam, service.getWitPCFragmentListener());
			if (service.getExecutorService() != null) {
				if (service.getExecutorService().isShutdown()) {
					service.setExecutorService(Executors.newCachedThreadPool());
				}
				service.getExecutorService().execute(new Runnable() {
					@Override
					public void run() {
						DatagramPacket packet = UDPMessageResponseFactory.getInstance().buildResponseMobileFileDelete(param, sequence);
						try {
							service.getDatagramSocket().send(packet);
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				});
				service.getExecutorService().execute(job);
			}
		}
	}

	/**
	 * After the email check, the password-change acknowledgment is queued, the connect callback is
	 * told, and the service is stopped. stopService is called right after the send is queued,
	 * without waiting for it. A null socket skips the send, and any exception from it is ignored.
	 */
	@Override
	public void onPasswordChange(final UDPMessageDomain param, final char sequence, String strEmail) {
		if (strEmail == null) {
			Log.print("에이전트에서 보낸 이메일이 널임");
		} else if (!strEmail.equals(service.getSessionInformation().getEmail())) {
			Log.print("에이전트에서 보낸 이메일과 로그인한 이메일이 다름");
		} else {
			Log.print("에이전트에서 패스워드 변경 17");

			// This executor is used as is: unlike most handlers it is not replaced when shut down.
			if (service.getExecutorService() != null) {
				service.getExecutorService().execute(new Runnable() {
					@Override
					public void run() {
						DatagramPacket packet = UDPMessageResponseFactory.getInstance().buildResponsePasswordChange(param, sequence);
						try {
							if (service.getDatagramSocket() != null) {
								service.getDatagramSocket().send(packet);
							}
						} catch (Exception e) {
						}
					}
				});
			}

			if (service.getConnectCallback() != null) {
				service.getConnectCallback().onChangePassword();
			}

			BackgroundService.stopService(service.getApplicationContext());

		}
	}

	/**
	 * PC정보 받았을때 처리할 동작들
	 */
	@Override
	public void onPCInformation(final UDPMessageDomain param, final char sequence, final String pcname, final String ip,
			final String receivedpath, final int udpVersion, final int isExplorer, final int isAutoSending) {
		Log.print("에이전트가 PC정보 보내준거 38" + ", udpVersion : " + udpVersion + "isAutoSending," + isAutoSending);

		// An auto-sending value of 1 clears both auto-send lists for the selected agent's MAC.
		// This runs before and apart from the sequence filter, and is skipped when no agent or MAC
		// is known.
		if (isAutoSending == 1) {
			if (service.getSelectedAgentInfo() != null && service.getSelectedAgentInfo().getStrMac() != null) {
				AutoSendingUtil.getInstance().setReceiveList(service, service.getSelectedAgentInfo().getStrMac(), null);
				AutoSendingUtil.getInstance().setSendList(service, service.getSelectedAgentInfo().getStrMac(), null);
			}
		}

		service.responseSequenceFilter(sequence, new BackgroundService.ResponseActionJob() {
			@Override
			public void todo() {
				if (service.getSessionInformation() != null) {
					service.getSessionInformation().setPcName(pcname);
					service.getSessionInformation().setIpAddress(ip);
					service.getSessionInformation().setReceivedPath(receivedpath);
					// The current path starts equal to the agent's received-files path when the PC
					// information arrives.
					service.getSessionInformation().setCurrentPath(receivedpath);
					service.getSessionInformation().setConnect(true);
					service.getSessionInformation().setExplorer(isExplorer);

					service.getSessionInformation().setUdpVersion(udpVersion);
					service.getSessionInformation().setAutoSending(isAutoSending);
				}

				if (service.getHomeFragmentListener() != null) {
					service.getHomeFragmentListener().onConnectPCInformation();
				}

				// The relay flag passed to the callback comes from the message param stored in
				// session information, not from the incoming param.
				if (service.getConnectCallback() != null) {
					service.getConnectCallback().onConnectSuccess(service.getSessionInformation(),
							service.getSessionInformation().getMessageParam().isServerrelay());
				}

				// A repeating heartbeat is scheduled with the same delay and period, but only when
				// the incoming message's relay value is not 371.
				if (param.isServerrelay() != 371) {
					service.getTimer().schedule(new HeartbeatTimerTask(service), UDP.VALUE_OF_HEARTBEAT_INTERVAL, UDP.VALUE_OF_HEARTBEAT_INTERVAL);
				}
			}
		});
	}

	/**
	 * 에이전트 받은파일함 경로 변경 이벤트
	 */
	@Override
	public void onEventPCReceivedPathChange(final UDPMessageDomain param, final char sequence, String strEmail, final String path) {
		if (strEmail == null) {
			Log.print("에이전트에서 보낸 이메일이 널임");
		} else if (!strEmail.equals(service.getSessionInformation().getEmail())) {
			Log.print("에이전트에서 보낸 이메일과 로그인한 이메일이 다름");
		} else {
			Log.print("에이전트 받은파일함 경로 변경 이벤트 33");
			// The received path is stored before the acknowledgment is queued, and it is stored
			// even when the executor is null and no reply goes out.
			if (service.getSessionInformation() != null) {
				service.getSessionInformation().setReceivedPath(path);
			}
			if (service.getExecutorService() != null) {
				if (service.getExecutorService().isShutdown()) {
					service.setExecutorService(Executors.newCachedThreadPool());
				}
				service.getExecutorService().execute(new Runnable() {
					@Override
					public void run() {
						DatagramPacket packet = UDPMessageResponseFactory.getInstance().buildResponsePCReceivedPath(param, sequence);
						try {
							service.getDatagramSocket().send(packet);
						} catch (Exception e) {
							e.printStackTrace();
						}

					}
				});
			}
		}
	}

	/**
	 * 에이전트에서 이메일 변경
	 */
	@Override
	public void onEmailChange(final UDPMessageDomain param, final char sequence, String strEmail) {
		if (strEmail == null) {
			Log.print("에이전트에서 받은 이메일이 널임");
		} else if (!strEmail.equals(service.getSessionInformation().getEmail())) {
			Log.print("에이전트에서 받은 이메일과 로그인한 이메일이 다름");
		} else {
			// Mirrors the password-change flow: queue the acknowledgment, notify onChangeEmail,
			// then stop the service.
			Log.print("에이전트에서 이메일 변경 19");

			if (service.getExecutorService() != null) {
				service.getExecutorService().execute(new Runnable() {
					@Override
					public void run() {
						DatagramPacket packet = UDPMessageResponseFactory.getInstance().buildResponseEmailChange(param, sequence);

						try {
							if (service.getDatagramSocket() != null) {
								service.getDatagramSocket().send(packet);
							}
						} catch (Exception e) {
						}
					}
				});
			}

			if (service.getConnectCallback() != null) {
				service.getConnectCallback().onChangeEmail();
			}

			BackgroundService.stopService(service.getApplicationContext());

		}
	}

	/**
	 * 에이전트에서 계정삭제 이벤트를 받음
	 */
	@Override
	public void onDropAccount(final UDPMessageDomain param, final char sequence) {
		// Unlike the other account events, no email check is made; any drop-account message queues
		// a reply, notifies the callback and stops the service.
		Log.print(" 에이전트에서 계정 삭제 21");
		if (service.getExecutorService() != null) {
			service.getExecutorService().execute(new Runnable() {
				@Override
				public void run() {
					DatagramPacket packet = UDPMessageResponseFactory.getInstance().buildResponseDropAccount(param, sequence);

					try {
						if (service.getDatagramSocket() != null) {
							service.getDatagramSocket().send(packet);
						}
					} catch (Exception e) {
					}
				}
			});
		}

		if (service.getConnectCallback() != null) {
			service.getConnectCallback().onDropAccount();
		}
		BackgroundService.stopService(service.getApplicationContext());
	}

	/**
	 * 에이전트 연결시도에 대한 응답
	 */
	@Override
	public void onConnect(final UDPMessageDomain param, char sequence, boolean success) {
		// Only logs; the success flag and sequence are not used.
		Log.print("에이전트 연결시도에 대한 응답. 10 또는 12");
	}

	/**
	 * 에이전트 종료
	 */
	@Override
	public void onAgentShutdown(final UDPMessageDomain param, final char sequence, String strEmail) {
		if (strEmail == null) {
			Log.print("에이전트에서 보낸 이메일이 널임");
		} else if (!strEmail.equals(service.getSessionInformation().getEmail())) {
			Log.print("에이전트에서 보낸 이메일과 로그인한 이메일이 다름");
		} else {
			Log.print("에이전트의 종료. 연결을 정리하고 다시 연결 시도를 하도록 유도해야함. 13");

			// The connection is cleared first and the exit reply is queued afterwards. The reply
			// is sent only if a datagram socket still exists at that point.
			service.clearConnection();
			service.getExecutorService().execute(new Runnable() {
				@Override
				public void run() {
					DatagramPacket packet = UDPMessageResponseFactory.getInstance().buildResponseAgentExit(param, sequence);

					if (service.getDatagramSocket() != null) {
						try {
							service.getDatagramSocket().send(packet);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			});
		}
	}

	/**
	 * 에이전트 로그아웃
	 */
	@Override
	public void onAgentLogout(final UDPMessageDomain param, final char sequence, String strEmail) {
		if (strEmail == null) {
			Log.print("에이전트가 보낸 이메일이 널이다");
		} else if (!strEmail.equals(service.getSessionInformation().getEmail())) {
			Log.print("에이전트가 보낸 이메일과 로그인한 이메일이 다름");
		} else {
			Log.print("에이전트의 로그아웃. 연결을 정리하고 다시 연결 시도를 하도록 유도해야함. 15");

			// Same order as the agent shutdown handler: clear the connection, then queue the
			// logout reply, which is skipped when no datagram socket exists.
			service.clearConnection();
			service.getExecutorService().execute(new Runnable() {
				@Override
				public void run() {
					DatagramPacket packet = UDPMessageResponseFactory.getInstance().buildResponseAgentLogout(param, sequence);

					if (service.getDatagramSocket() != null) {
						try {
							service.getDatagramSocket().send(packet);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			});
		}
	}

	/**
	 * 에이전트에서 모바일 스토리지 정보 요청
	 */
	@Override
	public void onRequestStorageinfo(final UDPMessageDomain param, final char sequence, String strEmail) {
		if (strEmail == null) {
			Log.print("에이전트에서 보낸 이메일이 널임");
		} else if (!strEmail.equals(service.getSessionInformation().getEmail())) {
			Log.print("에이전트에서 보낸 이메일과 로그인한 이메일이 다름");
		} else {
			Log.print("에이전트에서 모바일 스토리지 정보 요청 39");

			if (service.getExecutorService() != null) {
				if (service.getExecutorService().isShutdown()) {
					service.setExecutorService(Executors.newCachedThreadPool());
				}
				service.getExecutorService().execute(new Runnable() {
					@Override
					public void run() {

						// Free sizes are measured on the executor thread, not the receiving
						// thread, just before the reply is built.
						long nInternalFreesize = SDMemoryChecker.getInstance().getInternalFreeMemory(service);
						long nExternalFreesize = SDMemoryChecker.getInstance().getExternalFreeMemory(service);
						// A negative external free size gives flag 1, anything else gives flag 2.
						// For example, an external size of -1 sends flag 1, while 0 or more sends
						// flag 2. Both sizes are sent unchanged either way.
						int nFlag = nExternalFreesize < 0 ? 1 : 2;
						DatagramPacket packet = UDPMessageResponseFactory.getInstance().buildStorageInformation(param, sequence, nFlag,
								nInternalFreesize, nExternalFreesize);
						try {
							if (service.getDatagramSocket() != null) {
								service.getDatagramSocket().send(packet);
							}
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				});
			}
		}
	}

	/**
	 * 모바일앱 종료 또는 로그아웃에 대한 요청에 대한 응답
	 */
	@Override
	public void onResponseMobileLogout(final UDPMessageDomain param, final char sequence) {
		Log.print("모바일앱 종료 또는 로그아웃에 대한 요청에 대한 응답 61");
		// An acknowledgment-only reply with a null action, like the mount and heartbeat replies.
		service.responseSequenceFilter(sequence, null);
	}

	/**
	 * WiFi일때 파일전송 설정값에 대한 응답
	 */
	@Override
	public void onResponseWifiTransfer(final UDPMessageDomain param, final char sequence) {
		Log.print("WiFi일때 파일전송 설정값에 대한 응답 44");
		// As above, only the sequence is passed on; nothing else happens for this reply.
		service.responseSequenceFilter(sequence, null);
	}

	/**
	 * PC로 파일 전송 요청 했을때 PC에서 이미 파일아이디 전송을 하고있을경우 실패 응답
	 */
	@Override
	public void onResponseFileDownloadRequestIsAlready(final UDPMessageDomain param, final char sequence) {
		Log.print("PC로 파일 전송 요청 했을때 PC에서 이미 파일아이디 전송을 하고 있을경우 실패 응답 109");
		// The action tells the mobile-tab listener that a transfer is already running; it is
		// skipped when no listener is registered.
		service.responseSequenceFilter(sequence, new BackgroundService.ResponseActionJob() {
			@Override
			public void todo() {
				WithAgentMobileTabModelCallback callback = service.getMobileTabModelListener();
				if (callback != null) {
					callback.onAlreadyFileTransfer();
				}
			}
		});
	}

	/**
	 * PC로 파일 전송 요청 했을때 PC에서 이미 파일아이디 전송을 하고있을경우 실패 응답
	 */
	@Override
	public void onResponseFileUploadRequestIsAlready(final UDPMessageDomain param, final char sequence) {
		Log.print("PC로 파일 전송 요청 했을때 PC에서 이미 파일아이디 전송을 하고 있을경우 실패 응답 110");
		// Same handling as the download variant above: the already-in-progress notice goes through
		// the sequence filter to the mobile-tab listener.
		service.responseSequenceFilter(sequence, new BackgroundService.ResponseActionJob() {

			@Override
			public void todo() {
				WithAgentMobileTabModelCallback callback = service.getMobileTabModelListener();
				if (callback != null) {
					callback.onAlreadyFileTransfer();
				}

			}
		});
	}

	/**
	 * PC에서 받기 취소 버튼을 눌렀을 때의 처리
	 */
	@Override
	public void onResponseReceivePCCancleBtn(final UDPMessageDomain param, final char sequence) {
		// Without a service, or without a selected agent and its MAC, the method returns early: no
		// receive index is removed and no reply is sent.
		if (service == null) {
			return;
		}
		if (service.getSelectedAgentInfo() == null || service.getSelectedAgentInfo().getStrMac() == null) {
			return;
		}

		// The PC receive index for this agent's MAC is removed before the cancel reply is sent on
		// a new plain thread; a send failure is only printed.
		AutoSendingUtil.getInstance().removePCReceiveIdx(service, service.getSelectedAgentInfo().getStrMac());
		new Thread(new Runnable() {

			@Override
			public void run() {
				DatagramPacket packet = UDPMessageResponseFactory.getInstance().buildResponsePCReceiveCancle(param, sequence);
				try {
					service.getDatagramSocket().send(packet);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
}
