/*
 * Carries a success flag and a map keyed by file index. The setters store the given map reference
 * as it is.
 */
package velvato.jiran.com.flyingfile.model;

import java.util.Map;

// skiplist/<id> 결과: 파일 순번 -> 수신자가 가진 크기
public class SkipListTaskResult {

    private boolean success;
    private Map<Integer, Long> itemList;

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public Map<Integer, Long> getItemList() {
        return itemList;
    }

    public void setItemList(Map<Integer, Long> itemList) {
        this.itemList = itemList;
    }

}
