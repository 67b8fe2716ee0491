/*
 * Gathers FileItem lists from three sources (the file system, the media store and the package
 * manager) and supplies comparators plus device, network and socket checks. Each media search
 * first builds a map from id to thumbnail path, then walks a newest-first media cursor; it returns
 * null when either query yields no cursor. Folder searches rest on functionSearchFileItemList,
 * which lists one directory level. The recursive walks call it once per level: one throws on a
 * missing root and skips empty files, the other reports to a DocumentSearchListener that can stop
 * it by returning false. Name sorting splits names into digit and non-digit runs so numbers
 * compare by value. All of this is reached through one lazily created shared instance whose only
 * state is two boolean flags.
 */
package velvato.jiran.com.flyingfile.util;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.math.BigInteger;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import velvato.jiran.com.flyingfile.model.FileInfoItem_PC;
import velvato.jiran.com.flyingfile.model.FileItem;
import velvato.jiran.com.flyingfile.pctransfer.WithAgentActivity;
import velvato.jiran.com.flyingfile.pctransfer.service.BackgroundService;
import velvato.jiran.com.flyingfile.pctransfer.service.backgroundservice.BackgroundServiceBinder;
import velvato.jiran.com.flyingfile.pctransfer.service.backgroundservice.BackgroundServiceConnection;
import velvato.jiran.com.velvato.MyApplication;

@SuppressLint({"DefaultLocale", "UseSparseArrays"})
public class Common
{
    // Starts true and changes only through setFileListSendable.
    private boolean fileListSendable = true;

    // Filled on the first getInstance call; functionSearchFileItemList and functionExit also reach
    // the shared object through it.
    private static Common instance = null;

    // Kind of a name run: every character a digit, or none of them.
    private enum CHUNK_TYPE {CHUNK_ALPHA, CHUNK_DIGIT};
    // One run of a name as produced by getChunk: data holds its characters and type tells whether
    // they are all digits or all non-digits.
    private class ALNUM_CHUNK
    {
        public String data;
        public CHUNK_TYPE type;

        public ALNUM_CHUNK(String _data, CHUNK_TYPE _type) { data = _data; type = _type; }
    }

    // Creates the instance on the first call and returns that same object on every later call.
    public static Common getInstance()
    {
        if(instance==null)
            instance = new Common();
        return instance;
    }

    // Sorts the array in place by file name through functionSortNameLikeWindows; isAsc false
    // reverses the order.
    public void sortNameLikeWindows(FileInfoItem_PC[] filterResult, final boolean isAsc )
    {
        Arrays.sort(filterResult, new Comparator<FileInfoItem_PC>()
        {
            public int compare(FileInfoItem_PC file1, FileInfoItem_PC file2)
            {
                String str1 = file1.getFileName();
                String str2 = file2.getFileName();
                return functionSortNameLikeWindows(str1, str2, isAsc);
            }
        });
    }

    // Sorts the list in place by getName() through functionSortNameLikeWindows; isOrder false
    // reverses the order.
    public void sortNameLikeWindows(List<FileItem> filterResult, final boolean isOrder )
    {
        Collections.sort(filterResult,
                new Comparator<FileItem>()
                {
                    public int compare(FileItem file1, FileItem file2)
                    {
                        String str1 = file1.getName().toString();
                        String str2 = file2.getName().toString();

                        return functionSortNameLikeWindows(str1, str2, isOrder);
                    }
                });
    }

    // Compares two names run by run, taking the next digit or non-digit run from each name at
    // every step. The first unequal pair of runs decides the result, and equal runs move each
    // index on by its own run length. Example: "file2" vs "file10" first gives equal "file" runs,
    // then compares 2 with 10, so the result is negative and file2 sorts first in ascending order.
    public int functionSortNameLikeWindows(String filename1, String filename2, final boolean isAsc)
    {
        int i, j;
        int res;
        int result=0;
        i = 0;
        j = 0;

        int len1 = filename1.length(), len2 = filename2.length();

        // getChunk never returns null inside this loop, because both indexes are below their
        // string lengths here.
        while (i < len1 && j < len2)
        {
            ALNUM_CHUNK chunk1 = getChunk(filename1, i, len1);
            ALNUM_CHUNK chunk2 = getChunk(filename2, j, len2);

            // two digit chunks are compared by numeric value
            if (chunk1.type == CHUNK_TYPE.CHUNK_DIGIT && chunk2.type == CHUNK_TYPE.CHUNK_DIGIT)
            {
                // BigInteger takes runs of any length without overflow. Subtracting and comparing
                // with zero yields only -1, 0 or 1, and leading zeros do not count, so "07" and
                // "7" are equal runs.
                BigInteger big1 = new BigInteger(chunk1.data);
                BigInteger big2 = new BigInteger(chunk2.data);
                BigInteger big3 = big1.subtract(big2);
                res = big3.compareTo(new BigInteger("0"));
            }
            else
            {
                // A digit run against a letter run also lands here, so the characters themselves
                // decide; for example, "1a" vs "ab" compares "1" with "ab".
                res = chunk1.data.compareToIgnoreCase(chunk2.data);
            }

            if (res == 0)
            {
                // Each index advances separately because runs of equal value can differ in length,
                // as with "07" and "7".
                i += chunk1.data.length();
                j += chunk2.data.length();
            }
            else
            {
                // 크기순 역순으로 정열하는 것이면 res*-1 아니면 그냥 res
                if(isAsc)
                    result=res;
                else
                    result=res*-1;
                return result;
            }
        }
        // 크기순 역순으로 정열하는 것이면 res*-1 아니면 그냥 res
        if(isAsc)
            result=len1-len2;
        else
            result=(len1-len2)*-1;
        return result;
    }

    // Returns the longest run that starts at from and ends before end. The first character decides
    // whether the run is all digits or all non-digits. Returns null when from is not below end.
    // Example: "ab12c" from index 2 gives the digit run "12".
    private ALNUM_CHUNK getChunk(String origin, int from, int end)
    {
        if (from >= end)
        {
            return null;
        }

        boolean isDigit = Character.isDigit(origin.charAt(from));
        StringBuffer buf = new StringBuffer();

        char ch;

        while (from < end)
        {
            boolean bDiff = false;
            ch = origin.charAt(from);

            // The first character whose digit status differs from the run's ends the run without
            // being consumed; it starts the next run.
            if (isDigit != Character.isDigit(ch))
            {
                bDiff = true;
            }

            if (bDiff)
            {
                break;
            }
            else
            {
                buf.append(ch);
                from++;
            }
        }

        return new ALNUM_CHUNK(buf.toString(), isDigit ? CHUNK_TYPE.CHUNK_DIGIT : CHUNK_TYPE.CHUNK_ALPHA);
    }

    // Starts false and changes only through setUseFileTransfer.
    boolean isUseFileTransfer = false;
    public boolean isUseFileTransfer()
    {
        return isUseFileTransfer;
    }
    public void setUseFileTransfer(boolean isUseFileTransfer)
    {
        this.isUseFileTransfer = isUseFileTransfer;
    }

    // Counts the direct entries of a folder whose length() is non-zero, without entering
    // subfolders, and returns 0 for anything that is not a directory. If listFiles gives null, the
    // exception from reading files.length is caught and the count stays 0.
    public long getFileCntInFoler(File obj)
    {
        long fileCnt = 0;
        if(obj.isDirectory()==false)
            return 0;

        File[] files = obj.listFiles(new FileFilter()
        {
            public boolean accept(File pathname)
            {
                boolean result = false;
                try
                {
                    if(pathname.length()!=0)
                        result = true;
                }
                catch(Exception e){}
                return result;
            }
        });

        try
        {
            fileCnt = files.length;
        }
        catch (Exception e){}

        return fileCnt;
    }

    // True only when the whole string contains exactly one '/'. Examples: "/storage" and "/" give
    // true; "/storage/" and "/storage/emulated" give false. Null or a path with no slash gives
    // false.
    public boolean isRootDirectory(String path)
    {
        boolean result = false;
        if(path!=null)
        {
            int idx = -1;
            int cnt = 0;
            do
            {
                idx = path.indexOf("/", idx+1);
                if(idx!=-1)
                    cnt++;
            }while(idx!=-1);

            if(cnt==1)
                result = true;
        }
        return result;
    }


    // Queries external images for id, path, modified date and date taken, with the newest
    // modification first. The returned cursor may be null, and the caller must close it.
    private Cursor getImageMediaCursor(Context context)
    {
        String[] proj = {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA, MediaStore.Images.Media.DATE_MODIFIED, MediaStore.Images.Media.DATE_TAKEN};
        Cursor mPictureCursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, proj, null, null,
                MediaStore.MediaColumns.DATE_MODIFIED + " desc");

        return mPictureCursor;
    }

    // Builds a map from image_id to thumbnail file path by reading every row of the image
    // thumbnails table; a later row with the same image_id replaces an earlier one. Returns null
    // rather than an empty map when the query yields no cursor, and callers treat that as failure.
    private Map<Integer, String> getImageMediaThumbnailQuery(Context context)
    {
        Map<Integer, String> map = null;
        ContentResolver resolver = context.getContentResolver();
        Map<Integer, String> mapThumbnail = new HashMap<Integer, String>();

        Cursor rightCursor = resolver.query(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, null, null, null, null);
        if(rightCursor != null)
        {
            while (rightCursor.moveToNext())
            {
                int nImageID = rightCursor.getInt(rightCursor.getColumnIndex("image_id"));
                String strThumbPath = rightCursor.getString(rightCursor.getColumnIndex("_data"));
                mapThumbnail.put(nImageID, strThumbPath);
            }

            rightCursor.close();
            map = mapThumbnail;
        }

        return map;
    }

    // Lists external images as FileItems in the cursor's newest-first order, keeping only paths
    // accepted by FileFilterUtil.filterCodeOnlyFile. With isAddThumbnail, the thumbnail map is
    // built before the media query, and each item looks up its own _ID in it. Returns null when
    // the map or the cursor is unavailable, and an empty list when no row qualifies.
    public List<FileItem> functionSearchPictureFileItemList(Context context, boolean isAddThumbnail)
    {
        List<FileItem> result = new ArrayList<>();
        Map<Integer, String> mapThumbnail = null;

        if(isAddThumbnail==true)
        {
            mapThumbnail = getImageMediaThumbnailQuery(context);
            if(mapThumbnail == null)
                return null;
        }

        Cursor leftCursor = getImageMediaCursor(context);
        if(leftCursor == null)
        {
            result = null;
        }
        else
        {
            while(leftCursor.moveToNext())
            {
                // DATA and _ID from the files constants have the same column names as the image
                // columns in the projection, so the lookups find them.
                String strRealPath = leftCursor.getString(leftCursor.getColumnIndex(MediaStore.Files.FileColumns.DATA));
                int    nID = leftCursor.getInt(leftCursor.getColumnIndex(MediaStore.Files.FileColumns._ID));
                long date = leftCursor.getLong(leftCursor.getColumnIndex(MediaStore.Images.ImageColumns.DATE_TAKEN));

                if(FileFilterUtil.getInstance().filterCodeOnlyFile(strRealPath) == true)
                {
                    FileItem item = new FileItem(strRealPath);
                    // setDateTaken is called only for non-zero values.
                    if(date!=0)
                        item.setDateTaken(date);
                    if(isAddThumbnail==true)
                    {
                        // An image with no thumbnail row gets null from the map; the item's
                        // thumbnail is set only when the value passes the same path filter.
                        String strThumbnail = mapThumbnail.get(nID);

                        if(FileFilterUtil.getInstance().filterCodeOnlyFile(strThumbnail)==true)
                            item.setStrThumbnailPath(strThumbnail);
                    }
                    result.add(item);
                }
            }
            leftCursor.close();
        }
        return result;
    }

    // Same query as getImageMediaCursor but for videos and without date taken; newest modification
    // first, and the caller closes the cursor.
    private Cursor getVideoMediaCursor(Context context)
    {
        String[] proj = {MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA, MediaStore.Video.Media.DATE_MODIFIED};
        Cursor mVideoCursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, proj, null, null,
                MediaStore.MediaColumns.DATE_MODIFIED + " desc");
        return mVideoCursor;
    }

    // Maps video_id to thumbnail path from the video thumbnails table; returns null when the query
    // yields no cursor.
    private Map<Integer, String> getVideoMediaThumbnailQuery(Context context)
    {
        Map<Integer, String> map = null;
        ContentResolver resolver = context.getContentResolver();

        Map<Integer, String> mapThumbnail = new HashMap<Integer, String>();

        Cursor rightCursor = resolver.query(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI, null, null, null, null);
        if(rightCursor != null)
        {
            while (rightCursor.moveToNext())
            {
                int nImageID = rightCursor.getInt(rightCursor.getColumnIndex("video_id"));
                String strThumbPath = rightCursor.getString(rightCursor.getColumnIndex("_data"));
                mapThumbnail.put(nImageID, strThumbPath);
            }

            rightCursor.close();
            map = mapThumbnail;
        }

        return map;
    }

    // Makes a micro-size frame thumbnail for one video and writes it as a quality-100 JPEG, named
    // by the current time in milliseconds, under a .thumbnail folder on external storage. It then
    // registers the file in the video thumbnails table against nIDX, so later
    // getVideoMediaThumbnailQuery calls find it. Returns the written path, or null when any step
    // throws. A video with no decodable frame gives a null bitmap, so compress throws and null is
    // returned.
    private String forceCreateViedoThumbnail(Context context, int nIDX, String strVideoPath)
    {
        try
        {
            ContentResolver resolver = context.getContentResolver();
            Bitmap bitmapThumbnail = ThumbnailUtils.createVideoThumbnail(strVideoPath, MediaStore.Video.Thumbnails.MICRO_KIND);
            String   strThumbnailFolder = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + ".thumbnail";
            String   strThumbnailPath = strThumbnailFolder + "/" + System.currentTimeMillis() + ".jpg";

            // The folder is created through DocumentUtil.mkdirs only when it does not exist yet.
            File     f = new File(strThumbnailFolder);
            if (!f.exists())
            {
                DocumentUtil.mkdirs(context, f);
            }

            File file = new File(strThumbnailPath);
            file.createNewFile();
            OutputStream out = null;
            out = new FileOutputStream(file);
            bitmapThumbnail.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.close();

            // The row is inserted only after the JPEG is fully written and closed, so the stored
            // path points at a complete image.
            ContentValues value = new ContentValues();
            value.put(MediaStore.Video.Thumbnails.VIDEO_ID, nIDX);
            value.put(MediaStore.Video.Thumbnails.DATA, strThumbnailPath);
            resolver.insert(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI, value);
            return strThumbnailPath;
        }
        catch(Exception e)
        {
            Log.d("aa", "error");
            return null;
        }
    }

    // Lists external videos as FileItems, newest first, filtered like the image search. Unlike the
    // image and audio searches, a video whose thumbnail is missing or rejected by the filter gets
    // one generated on the spot. The result, even a null one, is always stored on the item.
    public List<FileItem> functionSearchVideoFileItemList(Context context, boolean isAddThumbnail)
    {
        List<FileItem> result = new ArrayList<>();
        Map<Integer, String> mapThumbnail = null;

        if(isAddThumbnail==true)
        {
            mapThumbnail = getVideoMediaThumbnailQuery(context);
            if(mapThumbnail == null)
                return null;
        }

        Cursor leftCursor = getVideoMediaCursor(context);
        if(leftCursor == null)
        {
            result = null;
        }
        else
        {
            while(leftCursor.moveToNext())
            {
                String strRealPath = leftCursor.getString(leftCursor.getColumnIndex(MediaStore.Files.FileColumns.DATA));
                int    nID = leftCursor.getInt(leftCursor.getColumnIndex(MediaStore.Files.FileColumns._ID));

                if(FileFilterUtil.getInstance().filterCodeOnlyFile(strRealPath) == true)
                {
                    FileItem item = new FileItem(strRealPath);

                    if(isAddThumbnail==true)
                    {
                        String strThumbnail = mapThumbnail.get(nID);
                        // Each generated thumbnail is also inserted into the thumbnails table, so
                        // a later search finds it in the map and skips generation.
                        if(FileFilterUtil.getInstance().filterCodeOnlyFile(strThumbnail)==false){
                            strThumbnail = forceCreateViedoThumbnail(context, nID, strRealPath);
                        }
                        item.setStrThumbnailPath(strThumbnail);
                    }
                    result.add(item);
                }
            }
            leftCursor.close();
        }
        return result;
    }

    // Collects one FileItem per installed APK that has a launcher activity: user apps first, then
    // system and updated system apps, each group sorted by lowercased label. Each item's path is
    // the APK's publicSourceDir. Its file type holds the FLAG_SYSTEM bit as "1" or "0", and its
    // thumbnail path field holds the app label rather than a path.
    public List<FileItem> functionSearchAPP(Context context)
    {
        Intent main = new Intent(Intent.ACTION_MAIN, null);
        main.addCategory(Intent.CATEGORY_LAUNCHER);

        List<ResolveInfo> packagelist = context.getPackageManager().queryIntentActivities(main, 0);

        ArrayList<String> packageNames = new ArrayList<String>();

        ArrayList<FileItem> customList = new ArrayList<FileItem>();
        ArrayList<FileItem> systemList = new ArrayList<FileItem>();

        for (ResolveInfo pi : packagelist)
        {
            // Several launcher activities can share one APK; checking the path against both lists
            // keeps only the first of them.
            boolean isLive = false;
            for(int i = 0; i < systemList.size(); i++)
            {
                if(systemList.get(i).getAbsolutePath().equals(pi.activityInfo.applicationInfo.publicSourceDir))
                    isLive = true;
            }

            for(int i = 0; i < customList.size(); i++)
            {
                if(customList.get(i).getAbsolutePath().equals( pi.activityInfo.applicationInfo.publicSourceDir))
                    isLive = true;
            }

            if(isLive==false)
            {
                // An exception anywhere in building an item, including the String cast of the
                // label, skips that app through the empty catch.
                try
                {
                    FileItem f1 = new FileItem(pi.activityInfo.applicationInfo.publicSourceDir);
                    f1.setStrFileType(String.valueOf(pi.activityInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM));
                    f1.setStrThumbnailPath((String) pi.activityInfo.applicationInfo.loadLabel(context.getPackageManager()));
                    if((pi.activityInfo.applicationInfo.flags&ApplicationInfo.FLAG_SYSTEM) != 0)
                    {
                        systemList.add(f1);
                    }
                    else if((pi.activityInfo.applicationInfo.flags&ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0)
                    {
                        systemList.add(f1);
                    }
                    else
                    {
                        // Inserting at the front does not affect the final order, because the list
                        // is sorted below.
                        customList.add(0, f1);
                    }
                    f1.setApplicationInfo(pi.activityInfo.applicationInfo);
                            packageNames.add(pi.activityInfo.packageName);
                }
                catch (Exception e)
                {
                }
            }
        }

        // Both sorts compare labels lowercased in the default locale; equal labels keep their
        // insertion order because Collections.sort is stable.
        Collections.sort(systemList, new Comparator<FileItem>(){
            @Override
            public int compare(FileItem lhs, FileItem rhs)
            {
                return (String.valueOf(lhs.getStrThumbnailPath().toLowerCase()).compareTo(rhs.getStrThumbnailPath().toLowerCase()));
            }
        });
        Collections.sort(customList, new Comparator<FileItem>(){
            @Override
            public int compare(FileItem lhs, FileItem rhs)
            {
                return (String.valueOf(lhs.getStrThumbnailPath().toLowerCase())).compareTo(rhs.getStrThumbnailPath().toLowerCase());
            }
        });

        // System apps are appended after the user apps, which gives the returned order.
        customList.addAll(systemList);
        return customList;
    }

    // Queries external audio for id, path, modified date and album id, with the newest
    // modification first; the caller closes the cursor.
    private Cursor getAudioMediaCursor(Context context)
    {
        String[] proj = {MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DATE_MODIFIED, MediaStore.Audio.Media.ALBUM_ID};
        Cursor mVideoCursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, proj, null, null,
                MediaStore.MediaColumns.DATE_MODIFIED + " desc");

        return mVideoCursor;
    }

    // Maps album _ID to album art path from the albums table; the art value can be null for albums
    // without art. Returns null when the query yields no cursor.
    private Map<Integer, String> getAudioMediaThumbnailQuery(Context context)
    {
        Map<Integer, String> map = null;
        ContentResolver resolver = context.getContentResolver();
        Map<Integer, String> mapThumbnail = new HashMap<Integer, String>();

        Cursor rightCursor = resolver.query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, null, null, null, null);
        if(rightCursor != null)
        {
            while (rightCursor.moveToNext())
            {
                int nImageID = rightCursor.getInt(rightCursor.getColumnIndex(MediaStore.Audio.Albums._ID));
                String strThumbPath = rightCursor.getString(rightCursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM_ART));
                mapThumbnail.put(nImageID, strThumbPath);
            }

            rightCursor.close();
            map = mapThumbnail;
        }

        return map;
    }

    // Lists external audio as FileItems, newest first, filtered like the image search. Thumbnails
    // are looked up by album id rather than track id, so every track of an album shares that
    // album's art.
    public List<FileItem> functionSearchAudioFileItemList(Context context, boolean isAddThumbnail)
    {
        List<FileItem> result = new ArrayList<>();
        Map<Integer, String> mapThumbnail = null;

        if(isAddThumbnail==true)
        {
            mapThumbnail = getAudioMediaThumbnailQuery(context);
            if(mapThumbnail == null)
                return null;
        }

        Cursor leftCursor = getAudioMediaCursor(context);
        if(leftCursor == null)
        {
            result = null;
        }
        else
        {
            while(leftCursor.moveToNext())
            {
                String strRealPath = leftCursor.getString(leftCursor.getColumnIndex(MediaStore.Files.FileColumns.DATA));
                int    nID = leftCursor.getInt(leftCursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));

                if(FileFilterUtil.getInstance().filterCodeOnlyFile(strRealPath) == true)
                {
                    FileItem item = new FileItem(strRealPath);

                    if(isAddThumbnail==true)
                    {
                        String strThumbnail = mapThumbnail.get(nID);
                        if(FileFilterUtil.getInstance().filterCodeOnlyFile(strThumbnail)==true)
                            item.setStrThumbnailPath(strThumbnail);
                    }
                    result.add(item);
                }
            }
            leftCursor.close();
        }
        return result;
    }

    // Walks the tree under the given root depth-first and returns every non-empty file the filter
    // accepts, in listing order. Folders are entered but not returned, and folders the filter
    // rejects are not entered. Throws when the root does not exist.
    public List<FileItem> functionSearchAllFileItemList(File strRootPath, final FileFilter filter) throws Exception
    {
        List<FileItem> list = new ArrayList<FileItem>();
        recursiveAllFileList(list, strRootPath.getAbsolutePath(), filter);
        return list;
    }

    // Depth-first document search that can be stopped. Before each entry it asks
    // listener.onAbleListSend; after each file it passes onSearchDocument the list built so far by
    // the current call, which includes files merged from subfolders already searched. Either
    // callback returning false makes this call return null, and each enclosing call passes that
    // null upward. Files are tagged with type "Document", and folders are entered but not added. A
    // path that cannot be listed yields an empty list, and a null listener turns both checks off.
    public List<FileItem> functionSearchAllFileItemList(Context context, final String strRootPath, final FileFilter filter, DocumentSearchListener listener)
    {
        ArrayList<FileItem> result = new ArrayList<FileItem>();

        Log.e("KHY", "functionSearchAllFileItemList: ");

        List<FileItem> list = functionSearchFileItemList(strRootPath, filter);
        if(list != null)
        {
            for(int i = 0; i < list.size(); i++)
            {
                if(listener!=null && listener.onAbleListSend()==false)
                    return null;

                FileItem fileObj = new FileItem(list.get(i).getAbsolutePath());
                if(fileObj.isDirectory()==true)
                {
                    List<FileItem> temp = functionSearchAllFileItemList(context, fileObj.getAbsolutePath(), filter, listener);
                    // the listener stopped the search inside the subfolder
                    if(temp == null)
                        return null;
                    result.addAll(temp);
                }
                else
                {
                    fileObj.setStrFileType("Document");
                    result.add(fileObj);

                    // The same list object keeps growing across calls at this level, so the
                    // listener sees every file added so far, not only the newest.
                    if(listener!=null && listener.onSearchDocument(result)==false)
                        return null;
                }
            }
        }
        else
        {
            return result;
        }

        return result;
    }

    public boolean isFileListSendable()
    {
        return this.fileListSendable;
    }

    public void setFileListSendable(boolean fileListSendable)
    {
        this.fileListSendable = fileListSendable;
    }

    // These overloads all forward to the three-argument form without a Context; the File versions
    // pass the absolute path, and the one-argument versions pass no filter.
    public List<FileItem> functionSearchFileItemList(File root, FileFilter filter)
    {
        return functionSearchFileItemList(null, root.getAbsolutePath(), filter);
    }
    public List<FileItem> functionSearchFileItemList(String root, FileFilter filter)
    {
        return functionSearchFileItemList(null, root, filter);
    }

    public List<FileItem> functionSearchFileItemList(File root)
    {
        return functionSearchFileItemList(null, root.getAbsolutePath(), null);
    }

    public List<FileItem> functionSearchFileItemList(String strPath)
    {
        return functionSearchFileItemList(null, strPath, null);
    }

    // Lists one directory level as FileItems in the order listFiles gives. Returns null when the
    // path is null or does not exist, and an empty list when it cannot be listed. The context is
    // not used.
    public List<FileItem> functionSearchFileItemList(Context context, String strPath, FileFilter filter)
    {
        File rootFile = new File(strPath);
        List<FileItem> result = null;

        if(strPath==null)
            return null;

        if(rootFile==null)
            return null;

        if(rootFile.exists()==false)
            return null;

        result = new ArrayList<>();
        List<String> targetFileList = new ArrayList<>();

        File   targetFile = new File(strPath);
        File[] targetFileArray;

        if (filter == null)
            targetFileArray = targetFile.listFiles();
        else
            targetFileArray = targetFile.listFiles(filter);

        if (targetFileArray != null)
        {
            for (int i = 0; i < targetFileArray.length; i++)
            {
                // At a top-level path such as "/storage" (exactly one slash, see isRootDirectory),
                // an entry is kept only if listing it returns at least one child, so empty or
                // unreadable mount points are dropped. On API 23 and above, "/storage/emulated" is
                // kept regardless of its contents.
                if(Common.getInstance().isRootDirectory(strPath)==true){
                    if(android.os.Build.VERSION.SDK_INT >= 23)
                    {
                        if(targetFileArray[i].getAbsolutePath().equals("/storage/emulated")==true)
                            targetFileList.add(targetFileArray[i].getAbsolutePath());
                        else
                        {
                            File[] files = targetFileArray[i].listFiles();
                            if (files != null && files.length > 0)
                                targetFileList.add(targetFileArray[i].getAbsolutePath());
                        }
                    }
                    else
                    {
                        File[] files = targetFileArray[i].listFiles();
                        if (files != null && files.length > 0)
                            targetFileList.add(targetFileArray[i].getAbsolutePath());
                    }
                }
                else
                {
                    // Below the top level, every listed entry is kept.
                    targetFileList.add(targetFileArray[i].getAbsolutePath());
                }
            }
        }
        for (int i = 0; i < targetFileList.size(); i++)
        {
            FileItem item = new FileItem(targetFileList.get(i));
            result.add(item);
        }

        // On API 23 and above, when "/storage/emulated" lists nothing, a single entry for
        // "/storage/emulated/0" flagged as a directory is returned instead.
        if(android.os.Build.VERSION.SDK_INT >= 23)
        {
            if(strPath.equals("/storage/emulated")==true && result.size()==0)
            {
                FileItem tempFolder = new FileItem("/storage/emulated/0");
                tempFolder.setDirectory(true);
                result.add(tempFolder);
            }

        }

        return result;
    }

    // Callbacks for the cancellable document search; returning false from either one stops the
    // whole search, and the call returns null.
    public interface DocumentSearchListener
    {
        boolean onAbleListSend();
        boolean onSearchDocument(List<FileItem> fileList);
    }

    // Appends every non-empty file under root to res, recursing into each listed folder. Throws
    // when res is null or root is missing. The filter applies at every level, so folders it
    // rejects are never entered.
    private void recursiveAllFileList(List<FileItem> res, FileItem root, final FileFilter filter) throws Exception
    {
        if (res == null)
            throw new Exception("arr is null");

        if (root.exists() == false)
            throw new Exception("file or path is not exist");

        List<FileItem> innerFiles;

        if (filter == null)
            innerFiles = functionSearchFileItemList(root);
        else
            innerFiles = functionSearchFileItemList(root, filter);

        root.listFiles(filter);

        for (int i=0; i < innerFiles.size(); i++)
        {
            FileItem item = innerFiles.get(i);

            if (item.isDirectory())
            {
                recursiveAllFileList(res, item, filter);
            }
            else
            {
                // Zero-length files are left out of the result.
                if(item.length()==0)
                    continue;

                res.add(item);
            }
        }
    }

    // Wraps the string path in a FileItem for the recursive walk above.
    private void recursiveAllFileList(List<FileItem> res, String root, final FileFilter filter) throws Exception
    {
        FileItem rootItem = new FileItem(root);
        recursiveAllFileList(res, rootItem, filter);
    }


    //0:영문(국문외 모든 언어) 1042:한국어 1041:일본어
    public int functionGetLocale(Context context)
    {
        int nLanguage = 0;

        // Only the language part of the configuration locale counts, compared in lower case, so
        // any region of Korean or Japanese maps to the same code.
        Locale systemLocale = context.getResources().getConfiguration().locale;
        String strLanguage = systemLocale.getLanguage();

        if(strLanguage.toLowerCase().equals(Locale.KOREA.getLanguage()) || strLanguage.toLowerCase().equals(Locale.KOREAN.getLanguage()))
        {
            nLanguage = 1042;
        }
        else if(strLanguage.toLowerCase().equals(Locale.JAPANESE.getLanguage()) || strLanguage.toLowerCase().equals(Locale.JAPAN.getLanguage()))
        {
            nLanguage = 1041;
        }

        return nLanguage;
    }

    // Creates the received-files folder named by MyApplication.getReceivedStorage when it is
    // missing; an existing folder is left as it is.
    public void functionCreateReceivedPath(Context context)
    {
        String strDefaultPath = MyApplication.getInstance().getReceivedStorage(context);
        File   file = new File(strDefaultPath);
        if(file.exists()==false)
            DocumentUtil.mkdirs(context, file);
    }

    // True for null, for text that is empty after trimming, and for the literal word null after
    // trimming. Example: "  null " gives true, while "nul" gives false.
    public static boolean isNullorEmpty(final String targetString)
    {
        return ((targetString == null) || (targetString.trim().equals("")) || (targetString.trim().equals("null")));
    }

    // True when the active network is connected or connecting. With no active network the info is
    // null, the call on it throws, and the catch leaves the result false.
    public boolean isAvailableNetwork(final Context context)
    {
        boolean result = false;
        try
        {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            result = networkInfo.isConnectedOrConnecting();
        }
        catch (Exception e)
        {
        }

        return result;
    }

    /**
     * collect mobile ip address
     */
    public String getMobileIp(final Context context)
    {
        String strMobileIP = "";
        try
        {
            ConnectivityManager connManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mobileNetwork = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            NetworkInfo wifiNetwork = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

            // Mobile data is checked first, so when both mobile and Wi-Fi are connected the mobile
            // address is returned. With neither connected, or on any error, the result is an empty
            // string.
            if (mobileNetwork != null && mobileNetwork.isConnected())
            {
                strMobileIP = NetworkUtil.getInstance().getLocalIpAddress();
            }
            else if (wifiNetwork != null && wifiNetwork.isConnected())
            {
                strMobileIP = NetworkUtil.getInstance().getNetworkInfo(context).getIpAddress();
            }

        }
        catch(Exception e)
        {
            strMobileIP = "";
            e.printStackTrace();
        }

        return strMobileIP;
    }

    // Binds a server socket to port 0 so the system picks a free port, reads that number, and
    // closes the socket before returning it; returns -1 when binding fails. Nothing holds the port
    // afterwards, so the caller binds it separately.
    public int findFreePort()
    {
        ServerSocket socket = null;

        try
        {
            socket = new ServerSocket(0);
            socket.setReuseAddress(true);
            int port = socket.getLocalPort();

            try
            {
                socket.close();
            }
            catch (IOException e)
            {
            }
            return port;
        }
        catch (IOException ioe)
        {
        }
        finally
        {
            // Closes again on every exit path; closing an already closed ServerSocket has no
            // effect.
            if (socket != null)
            {
                try
                {
                    socket.close();
                }
                catch (IOException e)
                {
                }
            }
        }
        return -1;
    }

    // Ends the app process through ProcessExitUtil. When BackgroundService is running, the exit
    // waits for a bind to the service and then runs in onConnected with it; otherwise it runs at
    // once with null. In the bound case this method returns before the exit has happened.
    public static void functionExit(final Context context)
    {
        if (Common.getInstance().isRunningService(context, BackgroundService.class.getName()))
        {
            BackgroundService.bindService(context, WithAgentActivity.class.getName(), new BackgroundServiceConnection() {
                @Override
                public void onConnected(ComponentName name, BackgroundServiceBinder binder) {
                    BackgroundService back = binder.getService();
                    ProcessExitUtil.getInstance().processExit(context, back);
                }
            });
        }
        else
        {
            ProcessExitUtil.getInstance().processExit(context, null);
        }
    }

    // Returns this app's versionCode from the package manager, or 0 when its own package info
    // cannot be found.
    public int getCurrentVersionCode(Context context)
    {
        int version = 0;
        try
        {
            PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName() , 0) ;
            version = pinfo.versionCode ;

        } catch (PackageManager.NameNotFoundException e) { }
        return version;
    }

    // True when a running process has exactly the given name. An app's default process is named
    // after its package, so passing a package name checks that process.
    public static boolean isRunningProcess(Context context, String packageName)
    {
        boolean isRunning = false;
        ActivityManager actMng = (ActivityManager) context.getSystemService(context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> list = actMng.getRunningAppProcesses();
        for(ActivityManager.RunningAppProcessInfo rap : list)
        {
            if (rap.processName.equals(packageName))
            {
                isRunning = true;
                break;
            }
        }
        return isRunning;
    }

    // Looks for a running service whose component class name equals strClassName in full; any
    // exception gives false.
    public boolean isRunningService(Context context, final String strClassName)
    {
        try
        {
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            for (ActivityManager.RunningServiceInfo runningServiceInfo : manager.getRunningServices(Integer.MAX_VALUE))
            {
                if (strClassName.equals(runningServiceInfo.service.getClassName()))
                {
                    return true;
                }
            }
        }
        catch (Exception e)
        {
        }

        return false;
    }

    /**
     * check connecting socket status
     * @param socket connecting socket
     * @return result
     */
    public boolean isSocketClosed(Socket socket)
    {
        boolean result = true;
        try
        {
            // Probes the socket by sending one line separator, which the peer receives as data.
            // With auto-flush, println writes through at once, and checkError reports true if the
            // write failed. The writer is left open, because closing it would close the socket's
            // output stream.
            PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
            out.println("");
            result = out.checkError();
        }
        catch (Exception e)
        {
            result = true;
        }


        return result;
    }

    // Gives a comparator-style result of -1, 0 or 1 for two timestamps. With isOrderRecent true,
    // the later time sorts first: 2000 vs 1000 gives -1. With false, the earlier time sorts first,
    // and the same pair gives 1.
    public int functionSortDate(long millisecond1, long millisecond2, boolean isOrderRecent)
    {
        int result = -1;
        if(millisecond1 > millisecond2)
        {
            if(isOrderRecent==false)
                result = 1;
            else
                result = -1;
        }
        else if(millisecond1 == millisecond2)
        {
            result = 0;
        }
        else if(millisecond1 < millisecond2)
        {
            if(isOrderRecent==false)
                result = -1;
            else
                result = 1;
        }
        else
        {
            result = 0;
        }

        return result;
    }

    // Uses the same scheme for file sizes. With isOrderBigger true, the larger file sorts first:
    // 500 vs 100 gives -1. With false, smaller files come first.
    public int functionSortFileSize(long filesize1, long filesize2, boolean isOrderBigger)
    {
        int result = -1;
        if(filesize1 > filesize2)
        {
            if(isOrderBigger==false)
                result = 1;
            else
                result = -1;
        }
        else if(filesize1 == filesize2)
        {
            result = 0;
        }
        else if(filesize1 < filesize2)
        {
            if(isOrderBigger==false)
                result = -1;
            else
                result = 1;
        }
        else
        {
            result = 0;
        }

        return result;
    }
}
