package velvato.jiran.com.memoryclear.model;

/**  Applications 'file' Size */
public class AppSize {
    /** Application pacakage name */
    public String pacakageName;
    /** Applications size value */
    public String totalSize;
}
