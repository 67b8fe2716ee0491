/*
 * An empty result type with no fields or methods; its instances carry no data.
 */
package velvato.jiran.com.flyingfile.model;

public class FileUploadTaskResult {

}
