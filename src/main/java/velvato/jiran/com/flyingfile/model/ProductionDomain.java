/*
 * Mutable holder for the user's product data: product code, amount used, capacity, term start and
 * end, and join date. Only the usage and capacity values can be read back.
 */
package velvato.jiran.com.flyingfile.model;

/**
 * 사용자 상품 정보 (user_info.php)
 */
public class ProductionDomain {

	private int nProduct = 0;			// 상품
	/**
	 * Despite the "d" prefix, both amounts are long integers, not doubles. Each starts at 0 until
	 * set.
	 */
	private long dCurrentData = 0;		// 사용한 전송량
	private long dCapacity = 0;			// 전송 가능량
	/**
	 * The term and join dates are kept as plain Strings and are not parsed here.
	 */
	private String StrTermStart = null;	// 사용 기간 시작
	private String StrTermEnd = null;	// 사용 기간 끝
	private String StrJoinDate = null;	// 가입일

	public void setnProduct(int nProduct) {
		this.nProduct = nProduct;
	}

	public long getdCurrentData() {
		return dCurrentData;
	}

	public void setdCurrentData(long dCurrentData) {
		this.dCurrentData = dCurrentData;
	}

	public long getdCapacity() {
		return dCapacity;
	}

	public void setdCapacity(long dCapacity) {
		this.dCapacity = dCapacity;
	}

	public void setStrTermStart(String strTermStart) {
		StrTermStart = strTermStart;
	}

	public void setStrTermEnd(String strTermEnd) {
		StrTermEnd = strTermEnd;
	}

	public void setStrJoinDate(String strJoinDate) {
		StrJoinDate = strJoinDate;
	}
}
