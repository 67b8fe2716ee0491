/*
 * Reads the Wi-Fi DHCP lease and formats its addresses as dotted strings in a
 * LocalNetworkInfoDomain. It also scans the network interfaces for a local address. Any failure
 * yields null rather than an exception: getNetworkInfo swallows every exception, and both
 * interface scans return null on a SocketException or when nothing matches.
 */
package velvato.jiran.com.flyingfile.util;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

import velvato.jiran.com.flyingfile.model.LocalNetworkInfoDomain;

public class LocalNetworkInfoUtil {
	private static LocalNetworkInfoUtil instance = null;

	public static LocalNetworkInfoUtil getInstance(){
		if (instance==null) {
			instance = new LocalNetworkInfoUtil();
		}
		
		return instance;
	}
	
	public LocalNetworkInfoDomain getNetworkInfo(Context context){

		
		LocalNetworkInfoDomain domain = null;
		
		try{
			// DNS servers, gateway, own address, netmask and DHCP server all go through intoIp,
			// while the lease duration stays a plain number. Any exception along the way leaves
			// domain null.
			WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);  
			DhcpInfo d = wm.getDhcpInfo();  

			String dns1 = String.valueOf(intoIp(d.dns1));
			String dns2 = String.valueOf(intoIp(d.dns2));
			String gateway = String.valueOf(intoIp(d.gateway));
			String ipAddress = String.valueOf(intoIp(d.ipAddress));
			String leaseDuration = String.valueOf(d.leaseDuration);
			String subnetmask = String.valueOf(intoIp(d.netmask));
			String serverIP = String.valueOf(intoIp(d.serverAddress));
			
			domain = new LocalNetworkInfoDomain(dns1, dns2, gateway, ipAddress, leaseDuration, subnetmask, serverIP);
		}catch(Exception e){
			
		}
		
		return domain;
		
		
		
	}

	/**
	 * 
	 * @param i ip address as int
	 * @return ip string
	 * */
	public String intoIp(int i) {

		String result = (i & 0xFF ) + "." +       
			((i >> 8 ) & 0xFF) + "." +       
			((i >> 16 ) & 0xFF) + "." +       
			( i >> 24 & 0xFF) ;

		return result;
	}
	
	public String getLocalServerIp(){
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = (NetworkInterface) en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					// Only a site-local address qualifies, such as one in 10/8, 172.16/12 or
					// 192.168/16; loopback and link-local ones are skipped. The first match in
					// enumeration order is returned.
					if (!inetAddress.isLoopbackAddress() && !inetAddress.isLinkLocalAddress() && inetAddress.isSiteLocalAddress()) {
						return inetAddress.getHostAddress().toString();
					}
				}
			}
		} catch (SocketException ex) {
		}

		return null;
	}
	
	public String getLocalIpAddress() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
                    en.hasMoreElements(); )
            {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();
                        enumIpAddr.hasMoreElements();)
                {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    // Unlike getLocalServerIp, this takes the first non-loopback IPv4 address of
                    // any kind, link-local or public included.
                    if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address)
                    {
                        return inetAddress.getHostAddress();
                    }
                }
            }
        }
        catch (SocketException ex) {
            ex.printStackTrace();
        }
        return null;
}
}
