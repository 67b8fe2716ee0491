package velvato.jiran.com.flyingfile.model;

/**
 * 날짜별 묶음(SECTION) 보기의 머리글 : 묶음의 항목 수, 묶음 전체 선택 여부, 날짜
 */
public class HeaderDomain {

	private int nCount;
	private boolean isCheck;
	private String strDate;

	public HeaderDomain(int nCount, boolean isCheck, String strDate) {
		this.nCount = nCount;
		this.isCheck = isCheck;
		this.strDate = strDate;
	}

	public int getnCount() {
		return nCount;
	}

	public boolean isCheck() {
		return isCheck;
	}

	/**
	 * Only the check state can change after construction. The count and the date stay fixed.
	 */
	public void setCheck(boolean isCheck) {
		this.isCheck = isCheck;
	}

}
