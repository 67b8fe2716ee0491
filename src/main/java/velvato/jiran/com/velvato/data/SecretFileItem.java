/*
 * Plain serializable record of string identifiers, names, paths, size and date plus one boolean
 * flag, each with a getter and setter that store or return the value unchanged, without
 * validation.
 */
package velvato.jiran.com.velvato.data;

import java.io.Serializable;

public class SecretFileItem implements Serializable {
    /**
     * Fixed version id; changing it makes streams written with the old value fail to deserialize
     * with InvalidClassException.
     */
    public static final long serialVersionUID = 1L;

    private String id;
    private String name;
    private String oriName;
    private String oriPath;
    private String currentPath;
    /**
     * Size and date stay strings exactly as set and are never parsed here.
     */
    private String size;
    private String date;
    /**
     * Defaults to false until setcheck is called.
     */
    private boolean check;

    public void setId(String data){this.id = data;}
    public String getId(){return this.id;}
    public void setName(String data){this.name = data;}
    public String getName(){return this.name;}
    public void setOriName(String data){this.oriName = data;}
    public String getOriName(){return this.oriName;}
    public void setOriPath(String data){this.oriPath = data;}
    public String getOriPath(){return this.oriPath;}
    public void setCurrentPath(String data){this.currentPath = data;}
    public String getCurrentPath(){return this.currentPath;}
    public void setSize(String data){this.size = data;}
    public String getSize(){return this.size;}
    public void setDate(String data){this.date = data;}
    public String getDate(){return this.date;}
    public void setcheck(boolean data){this.check = data;}
    public boolean getcheck(){return this.check;}
}
