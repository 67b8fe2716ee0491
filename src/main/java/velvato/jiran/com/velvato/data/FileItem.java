/*
 * Serializable holder of one file path; MainActivity fills it with the absolute paths of checked
 * rows.
 */
package velvato.jiran.com.velvato.data;

import java.io.Serializable;

public class FileItem implements Serializable {
    public static final long serialVersionUID = 1L;

    private String path;

    public FileItem(String path){this.path = path;}
    public String getPath(){return this.path;}
}
