/*
 * Converts between primitive values, byte arrays, hex strings, JPEG bitmaps and file contents, and
 * turns byte counts into readable sizes and progress text. The shared instance from getInstance
 * keeps no state, and every method works only on its arguments. Size text is built in three steps:
 * longToMemoryStruct picks a unit and a scaled value, memoryConverse2 renders that as a string,
 * and progressConverse joins two such strings with a percentage.
 */
package velvato.jiran.com.flyingfile.util;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

@SuppressLint("DefaultLocale")
public class UnitTransfer {
	public static final int MEM_CONVERSE_FLAG_BYTE	= 0;
	public static final int MEM_CONVERSE_FLAG_KB	= 1;
	public static final int MEM_CONVERSE_FLAG_MB	= 2;
	public static final int MEM_CONVERSE_FLAG_GB	= 3;

	/**
	 * Holds a unit code (KB, MB or GB, numbered 0 to 2) and a size in that unit. It is an inner
	 * class, so only instances of UnitTransfer can create it.
	 */
	public class MemoryStruct {
		public static final int KB		= 0;
		public static final int MB		= 1;
		public static final int GB		= 2;
		
		int nType	=	KB;
		double dSize	=	0;
	}
	public class ProgressStruct{
		public int per;
		public String progress;
	}
	
	private static UnitTransfer instance	= null;

	/**
	 * Creates the instance lazily on the first call and returns the same object after that.
	 */
	public static UnitTransfer getInstance() {
		if (instance == null) {
			instance = new UnitTransfer();
		}
		return instance;
	}

	public byte[] intToByteArray(int integer) {
		ByteBuffer buff = ByteBuffer.allocate(4);  
		buff.putInt(integer);  
		buff.order(ByteOrder.LITTLE_ENDIAN);  
		return buff.array();
	}
	public byte[] intToByteArray(int integer, ByteOrder byteOrder) {
		ByteBuffer buff = ByteBuffer.allocate(4);
		buff.order(byteOrder);
		buff.putInt(integer);
		return buff.array();
	}
	/**
	 * Keeps the last four bytes and pads shorter input with leading zeros before reading it
	 * little-endian. For example, {0x01, 0x02} becomes {0, 0, 1, 2}, which reads as 0x02010000.
	 */
	public int byteArrayToInt(byte[] bytes) {
		ByteBuffer buff = ByteBuffer.allocate(4);
		byte[] newBytes = new byte[4];
		for (int i =0; i<4;i++) {
			if (bytes.length+i < 4) {
				newBytes[i] = 0x00;
			}
			else {
				newBytes[i] = bytes[bytes.length+i-4];
			}
		}
		
		buff = ByteBuffer.wrap(newBytes);
		buff.order(ByteOrder.LITTLE_ENDIAN);
		int i = buff.getInt();
		return i;
	}
	public int byteArrayToInt(byte[] bytes, ByteOrder byteOrder) {
		ByteBuffer buff = ByteBuffer.allocate(4);
		byte[] newBytes = new byte[4];
		for (int i =0; i<4;i++) {
			if (bytes.length+i < 4) {
				newBytes[i] = 0x00;
			}
			else {
				newBytes[i] = bytes[bytes.length+i-4];
			}
		}
		
		buff = ByteBuffer.wrap(newBytes);
		buff.order(byteOrder);
		int i = buff.getInt();
		return i;
	}
	/**
	 * The int cast assumes the file fits in an int-sized array.
	 */
	public byte[] getBytesFromFile(File file) throws IOException {
		InputStream is = new FileInputStream(file);

		long length = file.length();

		byte[] bytes = new byte[(int) length];
		int offset = 0;
		int numRead = 0;
		// Keeps reading until the array is full or read returns -1, because one read may return
		// fewer bytes than requested.
		while (offset < bytes.length && (numRead = is.read(bytes, offset, bytes.length - offset)) >= 0) {
			offset += numRead;
		}

		// A stream that ends early leaves a short offset, and this reports it instead of returning
		// a zero-filled tail.
		if (offset < bytes.length) {
			throw new IOException("Could not completely read file " + file.getName());
		}

		is.close();
		return bytes;
	}

	public byte[] bitmapToByteArray(Bitmap bitmap) {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
		byte[] byteArray = stream.toByteArray();
		return byteArray;
	}

	public Bitmap byteArrayToBitmap(byte[] byteArray) {
		Bitmap bitmap = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
		return bitmap;
	}

	/** 
	 * Converts a byte count into a size in KB / MB / GB.
	 * KB values are rounded up to a whole number.
	 * A non-negative nForceChange forces the unit.
	**/
	public MemoryStruct longToMemoryStruct(long byte_memory,int nForceChange) {
		MemoryStruct resUtil = null;
		
		double dsize	= (double)byte_memory;
		
		if(nForceChange >= 0){
			resUtil = new MemoryStruct();
			resUtil.nType = nForceChange;
			double dNew = dsize;
	        // The cases fall through on purpose, so GB divides by 1024 three times, MB twice and
	        // KB once. Forcing MB on 3,145,728 bytes gives 3.0. A code other than 0 to 2 matches
	        // no case and leaves the raw byte count.
	        switch(nForceChange){
	        case MemoryStruct.GB:
	        	dNew = dNew / 1024d;
	        case MemoryStruct.MB:
	        	dNew = dNew / 1024d;
	        case MemoryStruct.KB:
	        	dNew = dNew / 1024d;
	        }
	        if(nForceChange == MemoryStruct.KB){
	        	dNew = Math.ceil(dNew);
	        }
	        
	        resUtil.dSize = dNew;
		}
		else if(byte_memory == 0){
			resUtil = new MemoryStruct();
			resUtil.nType = MemoryStruct.KB;
			resUtil.dSize = 0;
		}else if(byte_memory < 1024){
			resUtil = new MemoryStruct();
			resUtil.nType = MemoryStruct.KB;
			resUtil.dSize = 1;
		}
		else{
			double dres = dsize;
			dres = dres / 1024d;
			
			
			// Values under 1024 KB stay in KB, rounded up, so 1536 bytes gives 1.5 and then 2 KB.
			if(dres /1024d < 1){
				resUtil = new MemoryStruct();
				resUtil.nType = MemoryStruct.KB;
				resUtil.dSize = Math.ceil(dres);
			}
			else{
				dres = dres / 1024d;
				// 5,242,880 bytes becomes 5120 KB and then 5.0, which is under 1024, so the result
				// is MB.
				if(dres / 1024d < 1){
					resUtil = new MemoryStruct();
					resUtil.nType = MemoryStruct.MB;
					resUtil.dSize = dres;
				}
				else{
					dres = dres / 1024.0f;
					
					resUtil = new MemoryStruct();
					resUtil.nType = MemoryStruct.GB;
					resUtil.dSize = dres;
				}
			}
		}
		
		return resUtil;
	}
	
	public String memoryConverse2(long byte_memory) {
		String result	= null;
		
		MemoryStruct resUtil = longToMemoryStruct(byte_memory,-1);
		
		switch(resUtil.nType){
		// A KB size is printed as a double, so 2 KB shows as "2.0 KB".
		case MemoryStruct.KB:			result	= (resUtil.dSize) + " KB";	break;
		case MemoryStruct.MB:
		case MemoryStruct.GB:{
			double dres = resUtil.dSize;
			// Truncates to one decimal place rather than rounding, so 1.99 becomes 19.9, then 19,
			// then 1.9.
			dres = (int)(dres * 10) / 10.0;
			
			result	= dres + (resUtil.nType == MemoryStruct.MB?" MB":" GB") ;
		}break;
		}
		return result;
	}
	public String memoryConverseToMB(long nSize){
		long nSizeMB = nSize / (1024l * 1024l);
		
		return nSizeMB + "MB";
	}
	public ProgressStruct progressConverse(long nProgress,long nMax){
		double progress = nProgress;
		double max = nMax;
		String strFormat = "%d%% [ %s / %s ]";
		// Clamps progress to the total so the percentage never goes above 100. With a total of
		// zero, 0/0 is NaN, and the int cast turns that into 0.
		if(nProgress > nMax){
			nProgress = nMax;
		}
		double percentage = ((double)nProgress / (double)nMax) * 100.0f;
		int nCurrentPercentage = (int)(percentage);
		// With 512 of 2048 bytes, the text is "25% [ 1.0 KB / 2.0 KB ]", because any count under
		// 1024 shows as 1 KB.
		String strResProgress = memoryConverse2(nProgress);
		String strResTotal = memoryConverse2(nMax);
		String strFileSize = String.format(strFormat,nCurrentPercentage,strResProgress,strResTotal);
		
		ProgressStruct resStruct = new ProgressStruct();
		resStruct.per = nCurrentPercentage;
		resStruct.progress = strFileSize;
		return resStruct;
	}
	public byte[] hexToByteArray(String hex) {
		byte[] ba;
		if (hex == null || hex.length() == 0) {
			ba = null;
		} else {
			// Each byte takes two hex digits, so an odd final character is ignored. A non-hex pair
			// makes parseInt throw NumberFormatException.
			ba = new byte[hex.length() / 2];

			for (int i = 0; i < ba.length; i++) {
				ba[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
			}
		}

		return ba;
	}

	public String byteArrayToHex(byte[] ba) {
		String result;
		if (ba == null || ba.length == 0) {
			result = null;
		} else {
			StringBuffer sb = new StringBuffer(ba.length * 2);

			for (int x = 0; x < ba.length; x++) {
				// prefix "0" so there are always at least two digits
				String hexNumber = "0" + Integer.toHexString(0xff & ba[x]);

				// keep only the last two digits
				sb.append(hexNumber.substring(hexNumber.length() - 2));
			}
			result = sb.toString();
		}

		return result;
	}
	/**
	 * Writes the most significant byte first, which is big-endian order.
	 */
	public byte[] longtoByteArray(long data) {
		return new byte[] {
				(byte)((data >> 56) & 0xFF),
				(byte)((data >> 48) & 0xFF),
				(byte)((data >> 40) & 0xFF),
				(byte)((data >> 32) & 0xFF),
				(byte)((data >> 24) & 0xFF),
				(byte)((data >> 16) & 0xFF),
				(byte)((data >> 8) & 0xFF),
				(byte)((data >> 0) & 0xFF),
		};
	}
	public long byteArraytoLong(byte[] data) {
		// A null array or one that is not eight bytes long returns 0, which looks the same as a
		// real zero.
		if(data == null || data.length != 8)	return 0x0L;
		
		// The mask with 0xFF stops a negative byte from sign-extending across the higher bits
		// before the shift.
		return (long)(
				(long)((long)(data[0] & 0xFF) << 56) |
				(long)((long)(data[1] & 0xFF) << 48) |
				(long)((long)(data[2] & 0xFF) << 40) |
				(long)((long)(data[3] & 0xFF) << 32) |
				(long)((long)(data[4] & 0xFF) << 24) |
				(long)((long)(data[5] & 0xFF) << 16) |
				(long)((long)(data[6] & 0xFF) << 8) |
				(long)((long)(data[7] & 0xFF) << 0) 
				);
	}
	public byte[] chartoByteArray(char data) {
		return new byte[] {
				(byte)((data >> 8) & 0xFF),
				(byte)((data >> 0) & 0xFF),
		};
	}
	public char byteArraytoChar(byte[] data) {
		// Needs exactly two bytes, high byte first, to match the order chartoByteArray writes.
		if(data == null || data.length != 2)	return (char)0x0;
		
		return (char)(
				(char)((long)(data[0] & 0xFF) << 8) |
				(char)((long)(data[1] & 0xFF) << 0) 
				);
	}
}
