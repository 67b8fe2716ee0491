/*
 * Runs a TCP handshake server for a Wi-Fi Direct session on the IntentService worker thread.
 * onHandleIntent opens a listening socket on a fixed port, registers it with the shared
 * WifiDirectSocket, and accepts peers in a loop. Each peer sends a type byte, a length-prefixed
 * name and address, a flag byte and a version byte. A 'T' flag shows a dialog and finishes all
 * services; an 'F' flag from a type 'n' peer gets a host reply, becomes the shared socket and
 * opens the file explorer. Any error ends the loop, finishes services and clears the static
 * isRunning flag.
 */
package velvato.jiran.com.flyingfile.wifidirect.task;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.ByteOrder;

import velvato.jiran.com.flyingfile.dialog.FakeDialogActivity;
import velvato.jiran.com.flyingfile.fileid.http.TcpUtil;
import velvato.jiran.com.flyingfile.util.Common;
import velvato.jiran.com.flyingfile.util.SharedPreferenceUtil;
import velvato.jiran.com.flyingfile.util.UnitTransfer;
import velvato.jiran.com.flyingfile.wifidirect.WifiDirectServiceManager;
import velvato.jiran.com.flyingfile.wifidirect.activity.WifiDirectFileExplorerActivityUtil;
import velvato.jiran.com.flyingfile.wifidirect.model.WifiDirect;
import velvato.jiran.com.flyingfile.wifidirect.model.WifiDirectSocket;

@SuppressLint("NewApi")
public class SocketServerService extends IntentService {

    public static final String ACTION_SERVER = "velvato.jiran.com.flyingfile.wifi_direct.FILE_SERVER";
	public static final String EXTRAS_FILE_PATH = "file_path";
	public static final String EXTRAS_GROUP_OWNER_ADDRESS = "go_host";
	public static final String EXTRAS_GROUP_OWNER_PORT = "go_port";
	public static final String EXTRAS_HANDLER = "handler";
	public static final int SOCKET_PORT = 10101;
	/**
	 * Accept timeout in milliseconds, applied only until the first peer connects.
	 */
	private static final int SOCKET_TIMEOUT = 15000;

	/**
	 * Mirrors the accept timeout currently set; if it is still nonzero when an error occurs, no
	 * peer was accepted, and that decides whether the error dialog appears.
	 */
	private int nSrvSocketTimeout = 0;
	
	/**
	 * Static guard so an intent arriving while a server loop is active is ignored instead of
	 * binding the port again; cleared on bind failure and when the loop ends.
	 */
	public static boolean isRunning = false;

	/**
	 * Built when the service object is constructed, so posted runnables run on that thread's
	 * looper rather than on the worker thread that blocks in accept.
	 */
	public Handler handlerServer=new Handler();
	
	public SocketServerService() {
		super("SocketServerService");
	}
	public SocketServerService(String name) {
		super(name);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final Context context=getApplicationContext();

		// Intents with any other action do nothing.
		if (intent.getAction().equals(ACTION_SERVER)) {
			if( isRunning == false)
			{
				isRunning = true;
				Log.d("SocketServerService", "[onHandleIntent] function");
		        ServerSocket srvSocket = null;
		        try {
		        	// Binding throws if the port is already in use; the flag is then cleared so a
		        	// later intent can retry.
		        	srvSocket = new ServerSocket(SOCKET_PORT);	
				} catch (IOException e) {
					e.printStackTrace();
					isRunning = false;
					stopSelf();
					return;
				}
		        
		        WifiDirectSocket.getInstance().setSrvSocket(srvSocket);
		        
				try {
					// If setting the timeout fails, nSrvSocketTimeout stays 0 and the first accept
					// waits without limit.
					srvSocket.setSoTimeout( SOCKET_TIMEOUT );
					nSrvSocketTimeout = SOCKET_TIMEOUT;
				} catch (SocketException e) {
					e.printStackTrace();
				}
		        
				boolean isClose = false;
		        while(!isClose)  
		        {  
		            try 
		            {	  
		                Socket client = srvSocket.accept(); 
		                // After the first peer, further accepts block without limit and a later
		                // failure no longer shows the timeout dialog.
		                srvSocket.setSoTimeout(0);
		                nSrvSocketTimeout = 0;
		
		                boolean isUseFileTransfer = false;
		                
		                if( isUseFileTransfer)
		                {
			                handlerServer.post(new Runnable() {
								public void run() {
									Intent intentmessi = new Intent(context,FakeDialogActivity.class);
									intentmessi.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									intentmessi.putExtra("flag", 1);
									context.startActivity(intentmessi);								
								};						  
			                });                	
		                }
		                
		                byte pType[] = new byte[1];
		                byte pNameLen[] = new byte[4];

                        BufferedInputStream bis = new BufferedInputStream(client.getInputStream());

                        // A false result from TcpUtil.recv becomes an IOException so the catch
                        // below ends the loop.
                        if(new TcpUtil().recv(pType.length, bis, pType) == false)
    					{
    						throw new IOException();
    					}
    					
						if(new TcpUtil().recv(pNameLen.length, bis, pNameLen) == false)
    					{
    						throw new IOException();
    					}


                        int nType = pType[0];
    					// Four bytes in network byte order; for example 00 00 00 05 announces a
    					// five-byte name.
    					int nNameLen = UnitTransfer.getInstance().byteArrayToInt(pNameLen, ByteOrder.BIG_ENDIAN);
    					
                        byte pName[] = recvBytes(bis, nNameLen);
    					// Decoded with the platform default charset.
    					WifiDirect.setStrOtherDeviceName(new String(pName));
    					
    					byte pAddressLen[] = new byte[4];
						if(new TcpUtil().recv(pAddressLen.length, bis, pAddressLen) == false)
    					{
    						throw new IOException();
    					}
    					
						int nAddressLen = UnitTransfer.getInstance().byteArrayToInt(pAddressLen, ByteOrder.BIG_ENDIAN);
					
						byte pAddress[] = recvBytes(bis, nAddressLen);
						
						String strAddress = new String(pAddress);
						
    					byte pFlag[] = new byte[1];	
						if(new TcpUtil().recv(pFlag.length, bis, pFlag) == false)
    					{
    						throw new IOException();
    					}
    					
    					byte pVersionCode[] = new byte[1];
						if(new TcpUtil().recv(pVersionCode.length, bis, pVersionCode) == false)
    					{
    						throw new IOException();
    					}
						
						// Taken from a signed byte, so version codes above 127 arrive negative.
						int nOtherVerCode = pVersionCode[0];
						Log.d("WifiDirectClient", "[onHandleIntent]server  appversion : " + nOtherVerCode);
						
						// Flag 'T' posts a dialog with flag 1 to the main thread and then finishes
						// all Wi-Fi Direct services.
						if(pFlag[0] == 'T')
						{
							if( isUseFileTransfer == false)
							{
				                handlerServer.post(new Runnable() {
									public void run() {
										Intent intentmessi = new Intent(context,FakeDialogActivity.class);
										intentmessi.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
										intentmessi.putExtra("flag", 1);
										context.startActivity(intentmessi);								
									};						  
				                });                	
							}
	
			                WifiDirectServiceManager.getInstance().finishAllService(context);
						}
						else if(pFlag[0] == 'F')
						{
							// Stored before the type check, so a peer of another type still
							// records its address but gets no reply.
							WifiDirect.setStrOtherDeviceAddress(strAddress);
							
							if( nType == 'n')
							{
								int localVersionCode = Common.getInstance().getCurrentVersionCode( context);
								
								// Replies on the accepted socket with this device's P2P name and
								// address, the local app version code and the crypt setting from
								// preferences.
								WifiDirectFileSender.getInstance().sendTypeIsHost(client, WifiDirect.getP2pDev().deviceName, WifiDirect.getP2pDev().deviceAddress, isUseFileTransfer, localVersionCode, SharedPreferenceUtil.getInstance().getCrypt(context));	
								Log.d("SocketServerService", "[onHandleIntent] socket accept!!!");
								
								if( isUseFileTransfer)
								{
									WifiDirectServiceManager.getInstance().finishAllService(context);
								}
								else
								{
									// The accepted socket is handed to the shared WifiDirectSocket
									// for later transfers instead of being closed here.
									WifiDirectSocket.getInstance().setSocket(client);
									
									// Without connection info the socket is still kept, but no
									// explorer is opened.
									if( WifiDirect.getP2pInfo() != null)
									{
								        handlerServer.post(new Runnable() {
											public void run() {
							                	WifiDirectFileExplorerActivityUtil.run(context, WifiDirect.getP2pInfo());
											};						  
								        });				
									}
								}
								
	
							}
							else
								Log.d("SocketServerService", "[onHandleIntent] is not client TT");
						}
		            }
		            catch (Exception e) 
		            {
						// Every failure, including the accept timeout, ends the loop and finishes
						// all services.
						WifiDirectServiceManager.getInstance().finishAllService(context);
						Log.d("SocketServerService", "[onHandleIntent] socket error");
						isClose = true;
						
						// Dialog flag 4 appears only when the error came before any peer was
						// accepted, such as no peer connecting within 15 seconds.
						if( nSrvSocketTimeout != 0)
						{
			                Intent i = new Intent(context, FakeDialogActivity.class);
			                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			                i.putExtra("flag", 4);
			                context.startActivity(i);
						}
		            }
		        }
		        // Cleared before stopSelf so the next ACTION_SERVER intent can start a new server.
		        isRunning = false;
		        stopSelf();
			}
		}
	}

	/**
	 * Reads exactly nLen bytes in chunks of at most 8192 so a large declared length is not
	 * allocated as one array up front; nLen 20000 reads 8192, 8192, then 3616, and nLen 0 returns
	 * an empty array. A negative length or a failed read throws IOException.
	 */
	static byte[] recvBytes(BufferedInputStream bis, int nLen) throws IOException {
		if (nLen < 0) {
			throw new IOException();
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(nLen, 8192));
		int nRemain = nLen;
		while (nRemain > 0) {
			byte chunk[] = new byte[Math.min(nRemain, 8192)];
			if (new TcpUtil().recv(chunk.length, bis, chunk) == false) {
				throw new IOException();
			}
			out.write(chunk, 0, chunk.length);
			nRemain -= chunk.length;
		}
		return out.toByteArray();
	}
}
