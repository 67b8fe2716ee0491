/*
 * Collects file names and sizes into a json-simple JSONArray and turns it into a JSON array
 * string. Values keep the order they were added in.
 */
package velvato.jiran.com.flyingfile.model;

import org.json.simple.JSONArray;

// fileid_realtime 에 보내는 파일 이름/크기 목록 (JSON 배열 문자열)
public class ParamFileInfo {

    private JSONArray list = new JSONArray();

    /**
     * JSONArray is a raw ArrayList subtype, so add raises an unchecked warning that is suppressed
     * here.
     */
    @SuppressWarnings("unchecked")
    public void addString(String value) {
        list.add(value);
    }

    @SuppressWarnings("unchecked")
    public void addLong(long value) {
        // The long is boxed to a Long and written as a bare JSON number.
        list.add(value);
    }

    /**
     * For example, addString("a.jpg") followed by addLong(2048) gives ["a.jpg",2048]. With nothing
     * added, it gives [].
     */
    public String getListingString() {
        return list.toJSONString();
    }
}
