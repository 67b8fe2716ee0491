/*
 * Gathers file lists from two sources: the local file system, walked with File.listFiles, and the
 * Android MediaStore, queried through the ContentResolver. The folder-list methods read the
 * distinct parent folders of images, videos or audio. The cursor methods return media rows,
 * newest-modified first, for the caller to read and close. getFileList and getDocumentFileItemList
 * recurse through subfolders and return only files, and checkFileDate tests whether a timestamp
 * falls within a recent-day window.
 */
package velvato.jiran.com.flyingfile.util;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileFilter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import velvato.jiran.com.flyingfile.callback.FileListUtilListener;
import velvato.jiran.com.flyingfile.model.FileItem;

@SuppressLint("SimpleDateFormat")
public class FileListUtil {

    /**
     * Set on the first getInstance call; the private constructor keeps other code from making more
     * instances.
     */
    private static FileListUtil instance = null;

    public static FileListUtil getInstance() {
        if (instance == null) {
            instance = new FileListUtil();
        }
        return instance;
    }

    private FileListUtil() {
    }

    /**
     * 폴더 안에 소속된 하위 파일 or 폴더의 개수 반환
     */
    public long getFileCntInFoler(File obj) {
        // A plain file, or a path that does not exist, counts as 0.
        if (!obj.isDirectory()) {
            return 0;
        }
        File[] list = obj.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                boolean result = false;
                try {
                    // Only entries whose length() is nonzero are counted; an exception from
                    // length() leaves that entry out.
                    if (pathname.length() != 0) {
                        result = true;
                    }
                } catch (Exception e) {
                }
                return result;
            }
        });

        long length = 0;
        try {
            // When listFiles returns null, as it does for a folder it cannot read, reading
            // list.length throws and the catch leaves the count at 0.
            length = list.length;
        } catch (Exception e) {
        }
        return length;
    }


    /**
     * ArrayList of Picture Folder Objects(No Duplicate Folder)
     */
    public ArrayList<File> getPictureFolderList(Context context) {

        ArrayList<File> result = new ArrayList<File>();

        ContentResolver resolver = context.getContentResolver();
        // SQL expression for the single result column: removing _display_name from the full path
        // in _data leaves the folder path, and distinct drops repeats, so each folder holding at
        // least one indexed image appears once.
        String[] folderColumn = new String[]{"distinct replace(_data, _display_name, '')"};

        // No selection and no sort order are given, so all indexed images are considered and
        // folders arrive in the provider's order.
        Cursor folderListCursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, folderColumn, null, null, null);
        while (folderListCursor.moveToNext()) {
            String str = folderListCursor.getString(0);
            File file = new File(str);
            result.add(file);
        }
        // The cursor is closed here because only the File objects leave this method.
        folderListCursor.close();

        return result;
    }


    /**
     * ArrayList of Movie Folder Objects(No Duplicate Folder)
     */
    public ArrayList<File> getMovieFolderList(Context context) {

        ArrayList<File> result = new ArrayList<File>();

        ContentResolver resolver = context.getContentResolver();
        String[] folderColumn = new String[]{"distinct replace(_data, _display_name, '')"};

        // Same folder query as getPictureFolderList, run against the video table.
        Cursor folderListCursor = resolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, folderColumn, null, null, null);
        while (folderListCursor.moveToNext()) {
            String str = folderListCursor.getString(0);
            File file = new File(str);
            result.add(file);
        }
        folderListCursor.close();

        return result;
    }


    /**
     * ArrayList of Music Folder Objects(No Duplicate Folder)
     */
    public ArrayList<File> getMusicFolderList(Context context) {

        ArrayList<File> result = new ArrayList<File>();

        ContentResolver resolver = context.getContentResolver();
        String[] folderColumn = new String[]{"distinct replace(_data, _display_name, '')"};

        // Same folder query, run against the audio table.
        Cursor folderListCursor = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, folderColumn, null, null, null);
        while (folderListCursor.moveToNext()) {
            String str = folderListCursor.getString(0);
            File file = new File(str);
            result.add(file);
        }
        folderListCursor.close();

        return result;
    }

    /**
     * Get file list in directory
     */
    public ArrayList<File> getFileList(String folderRoot) {

        ArrayList<File> result = new ArrayList<File>();

        File root = new File(folderRoot);
        File[] fileList = root.listFiles();
        if (fileList != null) {
            ArrayList<File> rootList = new ArrayList<File>(Arrays.asList(fileList));
            for (int i = 0; i < rootList.size(); i++) {
                File file = rootList.get(i);
                // 폴더
                if (file.isDirectory()) {
                    // Recursion goes depth first. Folders themselves are never added, and a folder
                    // that cannot be listed adds nothing.
                    ArrayList<File> temp = getFileList(file.getAbsolutePath());
                    result.addAll(temp);
                    // 파일
                } else {
                    result.add(file);
                }
            }
        }

        return result;
    }


    /**
     * Get document fileItem list in directory
     */
    public ArrayList<FileItem> getDocumentFileItemList(Context context, String folderRoot, FileListUtilListener listener) {

        ArrayList<FileItem> result = new ArrayList<FileItem>();

        File root = new File(folderRoot);
        // Directories are accepted so the walk can descend. Files must end with one of the
        // document suffixes, matched case sensitively, and unlike
        // FileFilterUtil.filterCodeDocument no size check is made, so empty documents are
        // included.
        File[] fileList = root.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                boolean result = false;
                if(pathname.isDirectory()) {
                    result = true;
                } else {
                    String fileName = pathname.getName();
                    if(fileName.endsWith(".txt") ||
                            fileName.endsWith(".pdf") ||
                            fileName.endsWith(".doc") ||
                            fileName.endsWith(".docx") ||
                            fileName.endsWith(".xls") ||
                            fileName.endsWith(".xlsx") ||
                            fileName.endsWith(".ppt") ||
                            fileName.endsWith(".pptx") ||
                            fileName.endsWith(".hwp")) {
                        result = true;
                    }
                }
                return result;
            }
        });
        if (fileList != null) {
            ArrayList<File> rootList = new ArrayList<File>(Arrays.asList(fileList));
            for (int i = 0; i < rootList.size(); i++) {

                // The listener is asked before each entry, and a false answer stops this folder's
                // loop. The same listener is passed down, so each enclosing folder also asks it
                // before its next entry.
                if(listener != null && !listener.onAbleListSend()) {
                    break;
                }

                FileItem fileObj = new FileItem(rootList.get(i).getAbsolutePath());

                // 폴더
                if (fileObj.isDirectory()) {
                    // A subfolder's results are appended in place of the folder entry, so the
                    // returned list holds files only.
                    ArrayList<FileItem> temp = getDocumentFileItemList(context, fileObj.getAbsolutePath(), listener);
                    result.addAll(temp);
                    // 파일
                } else {
                    // Each document is tagged with this type string before it is added.
                    fileObj.setStrFileType("Document");
                    result.add(fileObj);
                }
            }
        }

        return result;
    }



    /**
     * File Date Comparison(return flag value)
     */
    public boolean checkFileDate(long filedate, int recentDay) {

        // Same day-window test as FileFilterUtil.filterCodeRecentFile, but on a raw millisecond
        // timestamp, with no check that a file exists. Days are compared as yyyyMMdd integers in
        // the default time zone, from today minus recentDay through today inclusive.
        boolean result = false;
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");

        Date fileDate = null;
        Date currentDate = null;

        try {
            fileDate = df.parse(df.format(Long.valueOf(filedate)));
            currentDate = df.parse(df.format(System.currentTimeMillis()));

        } catch (ParseException e) {
            return result;
        }

        Calendar dateCal = Calendar.getInstance();

        dateCal.setTime(fileDate);
        dateCal.add(Calendar.DATE, 0);
        int int_fileDate = Integer.parseInt(df.format(dateCal.getTime()));

        dateCal.setTime(currentDate);
        dateCal.add(Calendar.DATE, 0);
        int int_currentDate_to = Integer.parseInt(df.format(dateCal.getTime()));

        dateCal.setTime(currentDate);
        // With recentDay 3 the lower bound is three days before today, so four calendar days pass;
        // a negative recentDay puts the lower bound after today and nothing passes.
        dateCal.add(Calendar.DATE, recentDay * (-1));
        int int_currentDate_from = Integer.parseInt(df.format(dateCal.getTime()));

        if (int_currentDate_from <= int_fileDate && int_currentDate_to >= int_fileDate) {
            result = true;
        }

        return result;
    }



    /**
     * 이미지 목록을 담고있는 Cursor
     */
    public Cursor getPictureListCursor(Context context) {

        String[] proj = {
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.DATE_MODIFIED
        };
        // Sorted by DATE_MODIFIED descending, newest first; the caller must close the returned
        // cursor.
        Cursor mVideoCursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, proj, null, null, MediaStore.Images.ImageColumns.DATE_MODIFIED + " desc");

        return mVideoCursor;
    }

    /**
     * 동영상 목록을 담고있는 Cursor
     */
    public Cursor getVideoListCursor(Context context) {

        String[] proj = {
                MediaStore.Video.Media._ID,
                MediaStore.Video.Media.DATA,
                MediaStore.Video.Media.DATE_MODIFIED
        };
        // Same columns and order as the image cursor, for videos; the caller closes it.
        Cursor mVideoCursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, proj, null, null, MediaStore.Video.VideoColumns.DATE_MODIFIED + " desc");

        return mVideoCursor;
    }

    /**
     * 뮤직 목록을 담고있는 Cursor
     */
    public Cursor getMusicListCursor(Context context) {

        String[] proj = {
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.DATE_MODIFIED,
                MediaStore.Audio.Media.ALBUM_ID
        };
        // Adds ALBUM_ID to the usual three columns, for audio; newest first and closed by the
        // caller.
        Cursor mVideoCursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, proj, null, null, MediaStore.Audio.AudioColumns.DATE_MODIFIED + " desc");

        return mVideoCursor;
    }

}
