/*
 * Two counters, both starting at zero, that callers update directly through the public fields.
 */
package velvato.jiran.com.flyingfile.model;

public class DeletableListStruct {
	public int nCntNotDelete;
	public int nCntDelete;
	
	public DeletableListStruct(){
		super();
		nCntNotDelete = 0;
		nCntDelete = 0;
	}
}
