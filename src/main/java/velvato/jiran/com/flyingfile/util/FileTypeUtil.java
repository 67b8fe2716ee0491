/*
 * Classifies files by name suffix into int type codes, and turns those codes into display labels
 * or a reduced numeric code. Both getFilyType overloads feed the two mappers: getStrFileType turns
 * the code into a label or the bare extension, and getStrFileTypeNum turns it back into a code.
 * Directory status is read from the file system; every other type comes only from the lowercased
 * name.
 */
package velvato.jiran.com.flyingfile.util;

import android.annotation.SuppressLint;

import java.io.File;

@SuppressLint("DefaultLocale")
public class FileTypeUtil {
    /**
     * getFilyType returns these codes; FLAG_UNKNOWN is 0, which getStrFileTypeNum also returns for
     * any code its switch does not list.
     */
    public static final int FLAG_DIRECTORY = 10;
	public static final int FLAG_UNKNOWN = 0;
    public static final int FLAG_PICTURE = 21;
    public static final int FLAG_MOVIE = 22;
    public static final int FLAG_MUSIC  = 23;
    public static final int FLAG_DOCUMENT  = 24;
    public static final int FLAG_OTHERS = 25;
    public static final int FLAG_APP = 26;

    /**
     * getStrFileType shows these labels, except that its FLAG_APP case returns the literal "APP"
     * and FLAG_OTHERS shows the extension itself.
     */
    public static final String FLAG_STRING_APP = "App";
    public static final String FLAG_STRING_PICTURE = "Picture";
    public static final String FLAG_STRING_MOVIE = "Movie";
    public static final String FLAG_STRING_MUSIC= "Music";
    public static final String FLAG_STRING_DOCUMENT= "Document";
    public static final String FLAG_STRING_DIRECTORY = "Folder";
    public static final String FLAG_STRING_UNKNOWN = "etc";

    

    /**
	 * @param File file  
	 * @return int type (FLAG_* defines)
	 * 
	 * */
	public int getFilyType(File file) {
        String fileNameForType = file.getName();
        fileNameForType = fileNameForType.toLowerCase();
        // The directory check comes before any name check, so a folder named "photos.jpg" is
        // FLAG_DIRECTORY.
        if(file.isDirectory()){
            return FLAG_DIRECTORY;
        }
        else{
            return getFilyType(fileNameForType);
        }
    }
    /***
     * @param String fileNameForType (file.getName())
     * @return int type (FLAG_* defines)
     * 
     * */
    public int getFilyType(String fileNameForType){
    	if(fileNameForType!=null)
    		fileNameForType = fileNameForType.toLowerCase();
    	
    	// Checks run in order and the first match wins. Picture, document and apk suffixes include
    	// the dot, while movie and music suffixes are compared without one.
    	if( fileNameForType.endsWith(".jpg") || fileNameForType.endsWith(".jpeg")  || fileNameForType.endsWith(".png") ||
                fileNameForType.endsWith(".bmp") || fileNameForType.endsWith(".gif") || fileNameForType.endsWith(".tif") ||
                fileNameForType.endsWith(".tiff") || fileNameForType.endsWith(".pcx") )
        {
           return FLAG_PICTURE;
        }
	    else if( fileNameForType.endsWith("mp4") || fileNameForType.endsWith("avi") || fileNameForType.endsWith("mpeg") || fileNameForType.endsWith("asf") ||
                fileNameForType.endsWith("wmv") || fileNameForType.endsWith("mpg") ||
                fileNameForType.endsWith("k3g") || fileNameForType.endsWith("3gp") || fileNameForType.endsWith("skm") ||
                fileNameForType.endsWith("mkv") ||
                fileNameForType.endsWith("swf") || fileNameForType.endsWith("mov") || fileNameForType.endsWith("flv") )
	    {
           return FLAG_MOVIE;
	    }
	    else if( fileNameForType.endsWith("mp3") || fileNameForType.endsWith("wav") || fileNameForType.endsWith("mid") ||
	              fileNameForType.endsWith("flac") || fileNameForType.endsWith("ape") || fileNameForType.endsWith("wma") ||
	              fileNameForType.endsWith("ogg") )
	    {
           return FLAG_MUSIC;
	    }
	    else if( fileNameForType.endsWith(".hwp") || fileNameForType.endsWith(".doc") || fileNameForType.endsWith(".docx") ||
	    	        fileNameForType.endsWith(".xls") || fileNameForType.endsWith(".xlsx") ||
	    	        fileNameForType.endsWith(".ppt") || fileNameForType.endsWith(".pptx") ||
	    	        fileNameForType.endsWith(".txt") || fileNameForType.endsWith(".pdf") )
	    {
           return FLAG_DOCUMENT;
	    }
	    else if( fileNameForType.endsWith(".apk") )
	    {
	    	return FLAG_APP;
	    }
	    else
	    {	String [] regx = fileNameForType.split("\\.");
	    	// Fallback: a name with at least one dot is FLAG_OTHERS. For example, "archive.zip"
	    	// splits into ["archive","zip"], while "README" gives a single part and so
	    	// FLAG_UNKNOWN.
	    	if(regx.length>=2)
           return FLAG_OTHERS;
	    	else
	    		return FLAG_UNKNOWN;

	    }
	    
	}
	
  
	    
  /***
   * @param File fie 
   * @return file type name or file extension 
   * */
	public String getStrFileType(File file){

		int flag_FileType = getFilyType(file);
		
		String strFileType = "";
		String fileName = file.getName();
		String [] regx = fileName.split("\\.");
		
		switch(flag_FileType){
		case FLAG_DIRECTORY:
			strFileType = FLAG_STRING_DIRECTORY;
			break;
		case FLAG_PICTURE:
			strFileType = FLAG_STRING_PICTURE;
			break;
		case FLAG_MOVIE:
			strFileType = FLAG_STRING_MOVIE;
			break;
		case FLAG_MUSIC:
			strFileType = FLAG_STRING_MUSIC;
			break;
		case FLAG_DOCUMENT:
			strFileType = FLAG_STRING_DOCUMENT;
			break;
		case FLAG_OTHERS:
			// The extension is the last dot-separated part. If it is longer than 10 characters the
			// label falls back to "etc": "notes.md" gives "md", but "a.backupfile01" (12
			// characters) gives "etc".
			String ext = regx[regx.length-1];
			if(ext.length()>10)
				strFileType = FLAG_STRING_UNKNOWN;
			else
				strFileType = regx[regx.length-1];
			break;
		case FLAG_APP:
			strFileType = "APP";
			break;
		default:
			strFileType = FLAG_STRING_UNKNOWN;
			break;
		}
		
		return strFileType;
	}
	
	public int getStrFileTypeNum(File file){
		int result = 0;

		int flag_FileType = getFilyType(file);

		String fileName = file.getName();
		String [] regx = fileName.split("\\.");

		// Each listed code maps to itself. FLAG_APP has no case, so an .apk file yields 0 here,
		// the same as FLAG_UNKNOWN.
		switch(flag_FileType){
			case FLAG_DIRECTORY:
				result = FLAG_DIRECTORY;
				break;
			case FLAG_PICTURE:
				result = FLAG_PICTURE;
				break;
			case FLAG_MOVIE:
				result = FLAG_MOVIE;
				break;
			case FLAG_MUSIC:
				result = FLAG_MUSIC;
				break;
			case FLAG_DOCUMENT:
				result = FLAG_DOCUMENT;
				break;
			case FLAG_OTHERS:
				result = FLAG_OTHERS;
				break;
			default:
				result = 0;
				break;
		}

		return result;
	}
}
