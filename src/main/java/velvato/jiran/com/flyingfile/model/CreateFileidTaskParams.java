/*
 * Holds the inputs for the file ID creation request: target URL, email, password, secure flag,
 * language and buffer size. All six values are fixed in the constructor, and the class offers
 * getters only.
 */
package velvato.jiran.com.flyingfile.model;

import velvato.jiran.com.flyingfile.util.LanguageUtil;

// 파일 ID 생성 요청 파라미터
public class CreateFileidTaskParams {

    private String url;
    private String email;
    private String password;
    private boolean secure;
    private LanguageUtil.Language lang;
    private int nBufsize;

    /**
     * Arguments are stored in the order given, and nothing is checked, so null strings pass
     * through as they are.
     */
    public CreateFileidTaskParams(String url, String email, String password, boolean secure, LanguageUtil.Language lang, int nBufsize) {
        this.url = url;
        this.email = email;
        this.password = password;
        this.secure = secure;
        this.lang = lang;
        this.nBufsize = nBufsize;
    }

    public String getUrl() {
        return url;
    }

    public String getEmail() {
        return email;
    }

    public String getPassword() {
        return password;
    }

    public boolean isSecure() {
        return secure;
    }

    public LanguageUtil.Language getLang() {
        return lang;
    }

    public int getnBufsize() {
        return nBufsize;
    }

}
