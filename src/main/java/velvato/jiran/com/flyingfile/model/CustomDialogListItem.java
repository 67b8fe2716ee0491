package velvato.jiran.com.flyingfile.model;

/**
 * 목록 다이얼로그의 항목 (글, 아이콘 리소스 : 0 이면 아이콘 없음)
 */
public class CustomDialogListItem {

	private String strContent;
	private int imgResource;

	/**
	 * There are no setters, so text and icon are fixed at construction.
	 */
	public CustomDialogListItem(String strContent, int imgResource) {
		this.strContent = strContent;
		this.imgResource = imgResource;
	}

	public String getStrContent() {
		return strContent;
	}

	public int getImgResource() {
		return imgResource;
	}
}
