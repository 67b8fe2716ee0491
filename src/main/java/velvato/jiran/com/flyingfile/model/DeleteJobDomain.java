/*
 * Pairs a long index with a path string. The no-argument constructor leaves the index at 0 and the
 * path null until the setters fill them.
 */
package velvato.jiran.com.flyingfile.model;

public class DeleteJobDomain {

	private long nIdx;
	private String strPath;
	
	public DeleteJobDomain() {

	}
	
	public DeleteJobDomain(long nIdx, String strPath) {
		this.nIdx = nIdx;
		this.strPath = strPath;
	}
	
	public long getnIdx() {
		return nIdx;
	}
	public void setnIdx(long nIdx) {
		this.nIdx = nIdx;
	}
	public String getStrPath() {
		return strPath;
	}
	public void setStrPath(String strPath) {
		this.strPath = strPath;
	}
}
