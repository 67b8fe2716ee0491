/*
 * Reads exactly nDes bytes into res from index 0, looping over short reads, and returns false if
 * the stream ends first.
 */
package velvato.jiran.com.flyingfile.fileid.http;

import java.io.IOException;
import java.io.InputStream;

public class TcpUtil {
	public boolean recv(int nDes, InputStream is, byte[] res) throws IOException {
		boolean bSuc = true;
		
		int nTemp = 0;
		int nTempReadCnt = 0;
		
		while(nDes > 0) {
			nTemp = is.read(res, nTempReadCnt, nDes);
			// A read of zero or -1 stops the loop, so a partly filled res is left behind with
			// false.
			if(nTemp > 0) {
				
			} else {
				bSuc = false;
				break;
			}
			nTempReadCnt += nTemp;
			nDes -= nTemp;
		}
		
		return bSuc;
	}
}
