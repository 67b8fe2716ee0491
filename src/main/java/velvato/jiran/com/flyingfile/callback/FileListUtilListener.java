package velvato.jiran.com.flyingfile.callback;

/**
 * Implemented by whatever runs the document search, to decide whether the search continues.
 */
public interface FileListUtilListener {
	// false 면 문서 검색을 멈춘다
	boolean onAbleListSend();
}
