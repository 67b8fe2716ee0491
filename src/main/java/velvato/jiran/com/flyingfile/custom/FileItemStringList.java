/*
 * Gives an ArrayList of path strings its own type; it stays serializable, with a fixed
 * serialVersionUID.
 */
package velvato.jiran.com.flyingfile.custom;

import java.util.ArrayList;

/**
 * 파일 경로 목록
 */
public class FileItemStringList extends ArrayList<String> {

	private static final long serialVersionUID = 4270375651305562263L;

}
