/*
 * Asks the web server's user_info.php, through ServerConnectUtil, for an account's plan details
 * and checks whether a transfer fits the remaining quota. Also holds platform constants and an
 * enum of connection kinds, each carrying a numeric value.
 */
package velvato.jiran.com.flyingfile.util;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import velvato.jiran.com.flyingfile.FlyingFileConst;
import velvato.jiran.com.flyingfile.model.ProductionDomain;

import org.xml.sax.SAXException;

public class ProductionUtil {
	private static ProductionUtil instance = null;
	public static ProductionUtil getInstance(){
		if(instance == null){
			instance = new ProductionUtil();
		}
		return instance;
	}
	
	public static final int PC =0;
	public static final int ANDROID =2;
	
	/**
	 * Returns null if fetching or parsing throws one of the caught exceptions.
	 */
	public ProductionDomain getUserInfo(String strAccount,String strPassword){
		StringBuffer sbURL = new StringBuffer();
		sbURL.append(FlyingFileConst.STRING_WEBSERVER_ADDRESS);
		sbURL.append("user_info.php");
		
		
		ProductionDomain productionDomain = null;
		
		try {
			productionDomain = ServerConnectUtil.getInstance().getUserInfo(sbURL.toString(), strAccount,strPassword);
		}catch (ParserConfigurationException | TransformerException | SAXException | IOException e) {	}
		
		return productionDomain;
	}
	
	/**
	 * The free space is capacity minus current usage, e.g. capacity 1000 with 800 used leaves 200,
	 * so nData 200 returns true and 201 returns false. Any exception while fetching or reading the
	 * result returns false.
	 */
	public boolean isAbleFileTransfer(String strAccount,String strPassword, long nData){
		boolean isAble  = false;
		
		StringBuffer sbURL = new StringBuffer();
		sbURL.append(FlyingFileConst.STRING_WEBSERVER_ADDRESS);
		sbURL.append("user_info.php");
		
		ProductionDomain productionDomain = null;
		try {
			productionDomain = ServerConnectUtil.getInstance().getUserInfo(sbURL.toString(), strAccount,strPassword);
			long nCapacity = productionDomain.getdCapacity();
			long nCurrentData = productionDomain.getdCurrentData();
			long nAbleData = nCapacity - nCurrentData;
			if(nData <= nAbleData){
				isAble = true;
			}
		}catch (Exception e) {}
		return isAble;
		
	}
	
	/**
	 * Each constant's value equals its position in declaration order, from 0 to 6; the field is
	 * public and not final.
	 */
	public enum USER_CONNET{
		UNNOWN(0),
		PC_DIRECT(1),
		PC_RELAY(2),
		ID_DIRECT(3),
		ID_RELAY(4),
		WIFIDIRECT(5),
		ID_RELAY_JP(6);
		
		public int value;
		
		USER_CONNET(int value){
			this.value = value;
		}
	}
	
	
}
