/*
 * Looks up facts about this app or another installed package through PackageManager and
 * ActivityManager, and builds Play Store links for this app. Each method takes the Context it
 * needs and keeps no state, so the lazily created shared instance is only a handle, and
 * isRunningProcess is static. Lookups that throw NameNotFoundException fall back to 0 or null
 * instead of passing the error on.
 */
package velvato.jiran.com.flyingfile.util;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import java.util.List;

public class PackageUtil {
	private static PackageUtil instance = null;
	
	/**
	 * Creates the instance on the first call and returns that same object afterwards, with no
	 * locking around the check.
	 */
	public static PackageUtil getInstance(){
		if(instance == null){
			instance = new PackageUtil();
		}
		return instance;
	}
	
	/**
	 * Reads versionCode of this app's own package, so a result of 0 can mean either that the code
	 * is 0 or that the lookup failed.
	 */
	public int getCurrentVersionCode(Context context){
		int version = 0;
		try{
			PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(),0);
			version = pinfo.versionCode;			
		}catch(NameNotFoundException e){};
		return version;
	}
		
	/**
	 * Same lookup as the version code, but returns null when the package lookup fails.
	 */
	public String getCurrentVersionName(Context context){
		String result = null;
		try{
			PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(),0);
			result = pinfo.versionName;			
		}catch(NameNotFoundException e){};
		return result;
	}
	
	/**
	 * FLAG_ACTIVITY_NEW_TASK lets this start from a non-Activity context; if no app handles the
	 * market scheme, startActivity throws ActivityNotFoundException to the caller.
	 */
	public void showGooglePlayThisPackage(Context context){
		Intent intent=new Intent(Intent.ACTION_VIEW);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        String strUri = "market://details?id="+context.getPackageName();
        intent.setData(Uri.parse(strUri));
        context.startActivity(intent);
	}
	
	public String getGooglePlayWebURL(Context context){
		String strUri = "https://play.google.com/store/apps/details?id="+context.getPackageName();
		return strUri;
	}
	
	/**
	 * Matches process names exactly and stops at the first hit, so a process named with a suffix
	 * such as "a.b:remote" does not count for "a.b".
	 */
	public static boolean isRunningProcess(Context context, String packageName){
		boolean isRunning = false;

		ActivityManager actMng = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<RunningAppProcessInfo> list = actMng.getRunningAppProcesses();
		for(RunningAppProcessInfo rap : list){
			if(rap.processName.equals(packageName)){
				isRunning = true;
				break;
			}
		}

		return isRunning;
	}
	
	/**
	 * Returns the label of the named package, or null when the package lookup throws
	 * NameNotFoundException.
	 */
	public String getPackageAppName(Context context, String strName){
		final PackageManager pm = context.getPackageManager();
	    ApplicationInfo ai;
		try {
			ai = pm.getApplicationInfo( strName, 8192);
		} catch (final NameNotFoundException e) { ai = null; }
		String packageName = ai != null ? (String)pm.getApplicationLabel(ai) : null;
		
		final String finalPackage = packageName;	
		
		return finalPackage;
	}
	
	/**
	 * Returns the named package's icon, or null when the package is not found.
	 */
	public Drawable getPackageIcon(Context context, String strName){
		
		final PackageManager pm = context.getPackageManager();
	    Drawable icon = null;
	    
		try {
			icon = pm.getApplicationIcon(strName);
		} catch (NameNotFoundException e) {}
		
		return icon;		
	}
}
