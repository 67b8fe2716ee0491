/*
 * Serializable record of an id, name and color string, each set and returned unchanged.
 */
package velvato.jiran.com.velvato.data;

import java.io.Serializable;

public class TagItem implements Serializable{

    /**
     * Changing this fixed version id breaks reading instances serialized with the old value.
     */
    public static final long serialVersionUID = 1L;

    private String id;
    private String name;
    private String color;

    public void setId(String data){this.id = data;}
    public String getId(){return this.id;}
    public void setName(String data){this.name = data;}
    public String getName(){return this.name;}
    public void setColor(String data){this.color = data;}
    public String getColor(){return this.color;}
}
