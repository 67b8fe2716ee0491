package velvato.jiran.com.flyingfile.custom;

/**
 * 파일 전송 암호화 (RC4).
 * 객체마다 같은 키로 새로 시작하므로 보내는 쪽과 받는 쪽이 같은 크기의 덩어리마다 새 객체를 쓴다.
 * 암호화와 복호화는 같은 연산이고 길이는 바뀌지 않는다.
 */
public class Crypt {

	private static final byte[] KEY = "FlyingFile".getBytes();

	private final int[] state = new int[256];
	private int x = 0;
	private int y = 0;

	public Crypt() {
		for (int i = 0; i < 256; i++) {
			state[i] = i;
		}
		int j = 0;
		for (int i = 0; i < 256; i++) {
			// Key scheduling mixes the key bytes, taken as unsigned values, into the 256-entry
			// permutation.
			j = (j + state[i] + (KEY[i % KEY.length] & 0xff)) & 0xff;
			int temp = state[i];
			state[i] = state[j];
			state[j] = temp;
		}
	}

	public byte[] encrypt(byte[] data) {
		byte[] result = new byte[data.length];
		for (int i = 0; i < data.length; i++) {
			// x, y and state persist across calls. Both sides must therefore feed the chunks
			// through one object in the same order.
			x = (x + 1) & 0xff;
			y = (y + state[x]) & 0xff;
			int temp = state[x];
			state[x] = state[y];
			state[y] = temp;
			result[i] = (byte) (data[i] ^ state[(state[x] + state[y]) & 0xff]);
		}
		return result;
	}

	public byte[] decrypt(byte[] data) {
		return encrypt(data);
	}
}
