/*
 * Maps the device's configured locale to one of three language buckets through a lazily created
 * shared instance.
 */
package velvato.jiran.com.flyingfile.util;

import android.content.Context;

import java.util.Locale;

public class LanguageUtil {
	private static LanguageUtil instance = null;
	
	public static LanguageUtil getInstance(){
		if(instance==null)
			instance = new LanguageUtil();
		
		return instance;
	}
	
	
	public enum Language{
		ETC,KOREAN,JAPANESE;
	}
	
	public Language getLanguage(Context context){
		
		if(context==null){
			return Language.ETC;
		}
		
		Locale systemLocale = context.getResources().getConfiguration().locale;
		String strLanguage = systemLocale.getLanguage();
		
		// The lowercased language code is compared against the codes of the built-in KOREAN and
		// JAPANESE locales. Any other language, or a null context, gives ETC.
		if(strLanguage.toLowerCase().equals(Locale.KOREAN.getLanguage()))
			return Language.KOREAN;
		else if(strLanguage.toLowerCase().equals(Locale.JAPANESE.getLanguage()))
			return Language.JAPANESE;
		else
			return Language.ETC;
	}

}
