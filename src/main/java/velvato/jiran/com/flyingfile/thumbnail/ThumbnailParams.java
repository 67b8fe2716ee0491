package velvato.jiran.com.flyingfile.thumbnail;

/**
 * ThumbnailGetter.getThumbnailAutoGetter 의 결과 : 파일 종류(TYPE_IMAGE, TYPE_VIDEO, TYPE_AUDIO)와 썸네일 경로
 */
public class ThumbnailParams {
    /**
     * Public fields with no initial values: 0 and null until filled.
     */
    public int nType;
    public String strPath;
}
