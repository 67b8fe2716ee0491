/*
 * Keeps a history of account IDs as one string joined by "|", stored and read through
 * SharedPreferenceUtil's account history. getIDList splits that string into a list, and putIDList
 * adds an ID if it is absent and writes the joined string back.
 */
package velvato.jiran.com.flyingfile.util;

import android.content.Context;

import java.util.ArrayList;

public class PreferanceStringSetUtil {
	private static PreferanceStringSetUtil instnace = null;
	
	public static PreferanceStringSetUtil getInstance(){
		if(instnace == null){
			instnace = new PreferanceStringSetUtil();
		}
		return instnace;
	}
	
	/**
	 * For a stored "a|b" this returns [a, b]; if reading or splitting throws, for example on a
	 * null history, it returns null instead of a list.
	 */
	public ArrayList<String> getIDList(Context context){
		try{
				String[] strIDList = SharedPreferenceUtil.getInstance().getAccountHistory(context).split("\\|");
				ArrayList<String> list = new ArrayList<String>();
				for (int i = 0; i < strIDList.length; i++) {
					list.add(strIDList[i]);
				}
				
				return list;
		}catch(Exception ne){
			return null;
		}
	}

	/**
	 * Keeps order and skips duplicates: with history "a|b", id "b" leaves "a|b" and id "c" gives
	 * "a|b|c". If reading or splitting throws, the history is replaced by the single id.
	 */
	public void putIDList(Context context, String id){
		try{
			String[] strIDList = SharedPreferenceUtil.getInstance().getAccountHistory(context).split("\\|");
			ArrayList<String> arr_History = new ArrayList<String>();
			for (int i = 0; i < strIDList.length; i++) {
				arr_History.add(strIDList[i]);
			}

			if(!arr_History.contains(id)) {
				arr_History.add(id);
			}

			String str_Result = null;
			if(arr_History.size() > 0) {
				str_Result = arr_History.get(0);

				for (int i = 1; i < arr_History.size(); i++) {
					str_Result = str_Result + "|" + arr_History.get(i);
				}
			}

			SharedPreferenceUtil.getInstance().setAccountHistory(context, str_Result);
		}catch(Exception ne){
			try {
				SharedPreferenceUtil.getInstance().setAccountHistory(context, id);
			}catch (Exception nne){
				nne.getStackTrace();
			}
		}
	}
}
