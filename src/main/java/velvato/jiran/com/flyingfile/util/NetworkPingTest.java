/*
 * Reachability check for a host, given by name or as an address, with a 5-second timeout; every
 * failure reports false.
 */
package velvato.jiran.com.flyingfile.util;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class NetworkPingTest {
	
	private static NetworkPingTest instance = null;

	
	public static NetworkPingTest getInstance(){
		if(instance==null)
			instance = new NetworkPingTest();
		
		return instance;
	}
	
	public boolean isConnected(String strHost) {
		boolean online = false;
		InetAddress in ;
		try {
			in = InetAddress.getByName(strHost.toString());
		} catch (UnknownHostException e) {
			// An unresolvable name returns false without trying to reach it.
			return online;
		}

		try {
			// isReachable waits up to 5000 ms, and an I/O error leaves the result false.
			online = in.isReachable(5000);
		} catch (IOException e) {
		}

		return online;
	}
	
	public boolean isConnected(InetAddress in) {
		
		boolean online = false;
		try {
			online = in.isReachable(5000);
		} catch(Exception e){
			
		}

		return online;
	}

}
