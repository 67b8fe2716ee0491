package velvato.jiran.com.flyingfile.callback;

public interface OnSortConfListener {
	// isAsc : true 오름차순, false 내림차순
	void onSortNameConf(boolean isAsc);

	/**
	 * isAsc means the same here as in the name sort. The same holds for the size sort.
	 */
	void onSortDateConf(boolean isAsc);

	void onSortSizeConf(boolean isAsc);
}
