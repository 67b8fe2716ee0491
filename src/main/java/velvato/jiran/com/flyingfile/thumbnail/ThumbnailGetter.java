/*
 * Resolves media thumbnails for files on external storage through Android MediaStore queries on a
 * ContentResolver. A path is classified as image, video or audio by its extension and by matching
 * it against the DATA column of the image and video tables. Each per-type lookup then turns the
 * path into a media row ID (or an album ID for audio) and returns a thumbnail Bitmap, thumbnail
 * Uri or thumbnail file path. getThumbnailAutoGetter chains the classification and the path
 * lookups. The list builders load a whole thumbnail table into an ID-to-path map, join it against
 * media rows to build FileItem lists, and write and register missing video thumbnails.
 */
package velvato.jiran.com.flyingfile.thumbnail;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.ImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import velvato.jiran.com.flyingfile.model.FileItem;
import velvato.jiran.com.flyingfile.util.DocumentUtil;
import velvato.jiran.com.flyingfile.util.FileListUtil;

/**
 * Holds no per-instance state apart from the static singleton, so every method's result depends
 * only on its arguments and the MediaStore contents at call time.
 */
@SuppressLint({"UseSparseArrays", "NewApi"})
public class ThumbnailGetter {


    // Codes returned by getType and stored in ThumbnailParams.nType; TYPE_ETC means no audio
    // extension and no image or video row matched.
    public static final int TYPE_IMAGE = 1;
    public static final int TYPE_VIDEO = 2;
    public static final int TYPE_AUDIO = 3;
    public static final int TYPE_ETC = 100;

    // Created lazily by getInstance and shared afterwards; getThumbnailAutoGetter reaches the
    // other lookups through it rather than through this.
    private static ThumbnailGetter instance = null;

    // The first call creates the instance and later calls return that same object; there is no
    // locking around the null check.
    public static ThumbnailGetter getInstance() {
        if (instance == null) {
            instance = new ThumbnailGetter();
        }

        return instance;
    }


    //파일 종류를 리턴한다.
    @SuppressLint("DefaultLocale")
    public int getType(Context context, String strPath) {
        // Audio is decided by extension alone, while image and video need a MediaStore row whose
        // DATA equals the full path, so an unindexed image or video yields TYPE_ETC.
        ContentResolver resolver = context.getContentResolver();

        String selection;
        Cursor cursor;
        int nResult = TYPE_ETC;

        try {
            // Lower-casing makes the test case-insensitive: "Song.MP3" becomes "song.mp3" and is
            // AUDIO, but other audio extensions such as ".flac" fall through to the image and
            // video queries and normally end as TYPE_ETC.
            if (strPath.toLowerCase().endsWith("mp3")) {
                nResult = TYPE_AUDIO;
            } else {
                //이미지일때
                selection = MediaStore.Images.Media.DATA + "=?";
                // The image table is checked before the video table, so a path present in both is
                // reported as TYPE_IMAGE.
                cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, selection, new String[]{strPath}, null);
                // Any row count above zero counts as a match, so duplicate rows for the same path
                // still give one result.
                if (cursor.getCount() > 0) {
                    cursor.close();
                    nResult = TYPE_IMAGE;
                } else {
                    //동영상일때
                    selection = MediaStore.Video.Media.DATA + "=?";
                    cursor = resolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, selection, new String[]{strPath}, null);
                    if (cursor.getCount() > 0) {
                        cursor.close();
                        nResult = TYPE_VIDEO;
                    }
                }
            }

        } catch (Exception e) {
            // Any failure, such as a null cursor or a null path, returns the value reached so far,
            // which is TYPE_ETC unless a type was already assigned.
            return nResult;

        }

        return nResult;
    }

    // A separate numbering used only by setThumbNailImage: DATATYPE_VIDEO is 1, the same number as
    // TYPE_IMAGE, so getType results must not be passed here directly.
    public static final int DATATYPE_VIDEO = 1;
    public static final int DATATYPE_IMAGE = 2;

    // Matches on DISPLAY_NAME, the bare file name rather than the full path, and puts the first
    // matching row's MICRO_KIND thumbnail into the view; dataType must be DATATYPE_VIDEO or
    // DATATYPE_IMAGE, since any other value leaves the cursor null.
    public static void setThumbNailImage(Context context, ImageView imageView, String fileName, int dataType) {

        Cursor mCusor = null;

        // Both branches request only _ID, DISPLAY_NAME and DATA, and only _ID is read afterwards.
        if (dataType == DATATYPE_VIDEO) {
            String[] proj = {MediaStore.Video.Media._ID,//integer
                    MediaStore.Video.Media.DISPLAY_NAME,
                    MediaStore.Video.Media.DATA};
            mCusor = context.getContentResolver().query(
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI, proj,
                    MediaStore.Images.Media.DISPLAY_NAME + "=?",
                    new String[]{fileName}, null);

        } else if (dataType == DATATYPE_IMAGE) {
            String[] proj = {MediaStore.Images.Media._ID,//integer
                    MediaStore.Images.Media.DISPLAY_NAME,
                    MediaStore.Images.Media.DATA};
            mCusor = context.getContentResolver().query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, proj,
                    MediaStore.Images.Media.DISPLAY_NAME + "=?",
                    new String[]{fileName}, null);
        }

        // When several files share the same display name, only the first row returned is used.
        mCusor.moveToFirst();
        if (mCusor.getCount() == 0) {
            mCusor.close();
            return;
        }

        if (dataType == DATATYPE_VIDEO) {
            // The row ID is passed to the platform thumbnail call, which returns the stored or
            // newly created micro thumbnail for that media row, or null if none can be produced.
            long long_fileID = mCusor.getLong(mCusor.getColumnIndex(MediaStore.Video.Media._ID));
            Bitmap bitmap = MediaStore.Video.Thumbnails.getThumbnail(context.getContentResolver(), long_fileID, MediaStore.Images.Thumbnails.MICRO_KIND, null);
            imageView.setImageBitmap(bitmap);


        } else if (dataType == DATATYPE_IMAGE) {
            Log.v("TAG", "CursorCount = " + String.valueOf(mCusor.getCount()));
            long long_fileID = mCusor.getLong(mCusor.getColumnIndex(MediaStore.Images.Media._ID));
            Bitmap bitmap = MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(), long_fileID, MediaStore.Images.Thumbnails.MICRO_KIND, null);
            imageView.setImageBitmap(bitmap);
        }
        mCusor.close();
    }

    //이미지 썸네일 비트맵을 리턴해준다.
    @SuppressLint("NewApi")
    public Bitmap getImageThumbnail(Context context, String strPath) {
        // Looks up the image row whose DATA equals strPath and returns its MICRO_KIND thumbnail
        // bitmap; the result is null unless exactly one row matches.
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor;
        String selection;
        Bitmap bitmap = null;

        //ID
        selection = MediaStore.Images.Media.DATA + "=?";
        cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, selection, new String[]{String.valueOf(strPath)}, null);
        int Index_Id = cursor.getColumnIndex(MediaStore.Images.Media._ID);

        // Zero rows (path not indexed) and more than one row both fall through to return null.
        if (cursor.getCount() == 1) {
            cursor.moveToFirst();
            int nImageID = cursor.getInt(Index_Id);
            cursor.close();
            bitmap = MediaStore.Images.Thumbnails.getThumbnail(resolver, nImageID, MediaStore.Images.Thumbnails.MICRO_KIND, null);
            this.getImageThumbnailUri(context, strPath);
            return bitmap;
        }

        return bitmap;

    }

    //파일 경로에 해당하는 이미지 썸네일의 Uri를 리턴합니다.
    public Uri getImageThumbnailUri(Context context, String strPath) {
        // Returns the Images.Thumbnails table URI with the image's media row ID appended, for
        // example ID 42 gives ".../images/thumbnails/42"; null unless exactly one image row has
        // this DATA path.
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor;
        String selection;
        Uri resultUri = null;

        //ID
        selection = MediaStore.Images.Media.DATA + "=?";
        cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, selection, new String[]{String.valueOf(strPath)}, null);
        int Index_Id = cursor.getColumnIndex(MediaStore.Images.Media._ID);

        if (cursor.getCount() == 1) {
            cursor.moveToFirst();
            int nImageID = cursor.getInt(Index_Id);
            cursor.close();
            // The ID is appended as text, so 42 becomes the path segment "42".
            resultUri = Uri.withAppendedPath(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, nImageID + "");
            return resultUri;
        }

        return resultUri;
    }

    //파일 경로에 해당하는 이미지 썸네일의 경로를 리턴합니다.
    public String getImageThumbnailPath(Context context, String strPath) {
        // Two-step lookup: path to image _ID here, then the int overload maps that ID to the DATA
        // column of the Images.Thumbnails table.
        ContentResolver resolver;
        Cursor cursor;
        String selection;
        String strResult = null;

        try {
            resolver = context.getContentResolver();
            //ID
            selection = MediaStore.Images.Media.DATA + "=?";
            cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, selection, new String[]{String.valueOf(strPath)}, null);
            int Index_Id = cursor.getColumnIndex(MediaStore.Images.Media._ID);

            if (cursor.getCount() == 1) {
                cursor.moveToFirst();
                int nImageID = cursor.getInt(Index_Id);
                cursor.close();
                // Overload resolution picks getImageThumbnailPath(Context, int) because nImageID
                // is an int; this is not a recursive call on the String version.
                strResult = this.getImageThumbnailPath(context, nImageID);
                return strResult;
            } else
                return null;

        } catch (Exception e) {
            // Any exception in either step makes the method return null, since strResult is still
            // null at that point.
            return strResult;

        }

    }

    //파일 경로에 해당하는 비디오 썸네일 비트맵을 리턴해준다.
    public Bitmap getVideoThumbnail(Context context, String strPath) {
        // Same path-to-ID lookup as the image version but against the Video table; the result is a
        // MICRO_KIND bitmap or null.
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor;
        String selection;
        Bitmap bitmap = null;

        selection = MediaStore.Video.Media.DATA + "=?";
        cursor = resolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, selection, new String[]{String.valueOf(strPath)}, null);
        // Only this path-to-ID lookup checks the cursor for null before use; a null cursor returns
        // a null bitmap.
        if (cursor != null) {
            int Index_Id = cursor.getColumnIndex(MediaStore.Video.Media._ID);

            // Exactly one matching row is required, so duplicate DATA rows for one path return
            // null.
            if (cursor.getCount() == 1) {
                cursor.moveToFirst();
                int nImageID = cursor.getInt(Index_Id);
                cursor.close();
                bitmap = MediaStore.Video.Thumbnails.getThumbnail(resolver, nImageID, MediaStore.Images.Thumbnails.MICRO_KIND, null);
                return bitmap;
            }
        }

        return bitmap;

    }

    //파일 경로에 해당하는 비디오 썸네일 경로를 리턴한다.
    public String getVideoThumbnailPath(Context context, String strPath) {
        // Path to video _ID, then the int overload reads the Video.Thumbnails DATA column; any
        // exception in either step returns null.
        ContentResolver resolver;
        Cursor cursor;
        String selection;
        String strResult = null;

        try {
            resolver = context.getContentResolver();
            //ID
            selection = MediaStore.Video.Media.DATA + "=?";
            cursor = resolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, selection, new String[]{String.valueOf(strPath)}, null);
            int Index_Id = cursor.getColumnIndex(MediaStore.Video.Media._ID);

            if (cursor.getCount() == 1) {
                cursor.moveToFirst();
                int nImageID = cursor.getInt(Index_Id);
                cursor.close();
                // Resolves to getVideoThumbnailPath(Context, int) because the argument is an int.
                strResult = this.getVideoThumbnailPath(context, nImageID);
                return strResult;
            } else
                return null;

        } catch (Exception e) {
            return strResult;

        }

    }

    //음악 썸네일 파일을 리턴한다.
    public Bitmap getMusicThumbnail(Context context, String strPath) {
        // Audio files have no per-file thumbnail here: the path is mapped to its ALBUM_ID and the
        // album art for that album is decoded.
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor;
        String selection;
        Bitmap bitmap = null;

        selection = MediaStore.Audio.Media.DATA + "=?";
        cursor = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, selection, new String[]{String.valueOf(strPath)}, null);

        // ALBUM_ID is read as a long and passed on as an album key, not as a media row ID.
        int albumID = cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID);

        if (cursor.getCount() == 1) {
            cursor.moveToFirst();

            long nAlbumID = cursor.getLong(albumID);
            cursor.close();
            // The art bitmap is null when the album has no art stream.
            bitmap = getAlbumArt(context, nAlbumID);

            return bitmap;
        }

        return bitmap;
    }

    //음악 썸네일 경로를 리턴한다.
    public String getMusicThumbnailPath(Context context, String strPath) {
        // Path to ALBUM_ID, then the long overload reads the album's ALBUM_ART file path; null
        // when the path is not indexed exactly once or on any exception.
        ContentResolver resolver;
        Cursor cursor;
        String selection;
        String strResult = null;

        try {
            resolver = context.getContentResolver();
            selection = MediaStore.Audio.Media.DATA + "=?";
            cursor = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, selection, new String[]{String.valueOf(strPath)}, null);

            int albumID = cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID);

            if (cursor.getCount() == 1) {
                cursor.moveToFirst();

                long nAlbumID = cursor.getLong(albumID);
                cursor.close();
                // nAlbumID is a long, so this resolves to getMusicThumbnailPath(Context, long).
                strResult = getMusicThumbnailPath(context, nAlbumID);

                return strResult;
            } else
                return null;
        } catch (Exception e) {
            return strResult;

        }

    }

    public Bitmap getAlbumArt(Context context, long albumId) {
        final Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
        Uri uri = ContentUris.withAppendedId(sArtworkUri, albumId);
        ContentResolver cr = context.getContentResolver();
        InputStream in = null;
        try {
            in = cr.openInputStream(uri);
        } catch (FileNotFoundException e) {
            // A missing art entry is only logged; in stays null and processing continues.
            e.printStackTrace();
        }
        // With a null stream no bitmap is decoded and null is returned, so callers get null for
        // albums without art.
        Bitmap artwork = BitmapFactory.decodeStream(in);
        return artwork;
    }

    // Combines getType with the matching path lookup; returns null for TYPE_ETC, while for the
    // other types params.strPath may still be null when no thumbnail row exists.
    public ThumbnailParams getThumbnailAutoGetter(Context context, String strSource) {

        // Classification runs first because it decides which table the following path lookup
        // queries.
        int nType = ThumbnailGetter.getInstance().getType(context, strSource);
        ThumbnailParams params = new ThumbnailParams();
        params.nType = nType;

        switch (nType) {
            case ThumbnailGetter.TYPE_IMAGE:
                params.strPath = ThumbnailGetter.getInstance().getImageThumbnailPath(context, strSource);
                break;

            case ThumbnailGetter.TYPE_VIDEO:
                params.strPath = ThumbnailGetter.getInstance().getVideoThumbnailPath(context, strSource);
                break;

            case ThumbnailGetter.TYPE_AUDIO:
                params.strPath = ThumbnailGetter.getInstance().getMusicThumbnailPath(context, strSource);
                break;

            default:
                // Files that are not media get no params object at all rather than one with a null
                // path.
                return null;
        }

        return params;

    }

    //썸네일 이미지 Path를 리턴합니다.
    public String getImageThumbnailPath(Context context, int nImageID) {
        // Maps an image media ID to the file path stored in the Images.Thumbnails DATA column.
        ContentResolver resolver;
        Cursor cursor;
        String selection;
        String strResult = null;

        resolver = context.getContentResolver();
        // The ID is concatenated as a plain number, for example IMAGE_ID=42, so no selection
        // arguments are needed.
        selection = MediaStore.Images.Thumbnails.IMAGE_ID + "=" + nImageID;
        cursor = resolver.query(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, null, selection, null, null);
        int indexData = cursor.getColumnIndex(MediaStore.Images.Thumbnails.DATA);

        // Requires exactly one thumbnail row for the image; if several thumbnail rows share the
        // IMAGE_ID, the result is null.
        if (cursor.getCount() == 1) {
            cursor.moveToFirst();
            strResult = cursor.getString(indexData);
            cursor.close();
            return strResult;
        }

        return strResult;


    }

    // Video counterpart of the image thumbnail path lookup, keyed by the VIDEO_ID column of
    // Video.Thumbnails.
    public String getVideoThumbnailPath(Context context, int nVideoID) {
        ContentResolver resolver;
        Cursor cursor;
        String selection;
        String strResult = null;

        resolver = context.getContentResolver();
        // The numeric ID goes straight into the selection, for example video_id=15.
        selection = MediaStore.Video.Thumbnails.VIDEO_ID + "=" + nVideoID;
        cursor = resolver.query(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI, null, selection, null, null);
        int indexData = cursor.getColumnIndex(MediaStore.Video.Thumbnails.DATA);

        // As with images, zero or several thumbnail rows for the video yield null.
        if (cursor.getCount() == 1) {
            cursor.moveToFirst();
            strResult = cursor.getString(indexData);
            cursor.close();
            return strResult;
        }

        return strResult;

    }

    // Reads ALBUM_ART, the album art file path, from the Albums table for one album ID.
    public String getMusicThumbnailPath(Context context, long nAlbumID) {
        ContentResolver resolver;
        Cursor cursor;
        String selection;
        String strAlbumArt = null;

        resolver = context.getContentResolver();
        // The album's own _ID is matched, which is the value stored as ALBUM_ID on audio rows.
        selection = MediaStore.Audio.Albums._ID + "=" + nAlbumID;
        cursor = resolver.query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, null, selection, null, null);
        int albumartID = cursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM_ART);

        // Unlike the image and video lookups this accepts any positive row count and uses the
        // first row.
        if (cursor.getCount() > 0)
            cursor.moveToFirst();
        else
            return null;

        // ALBUM_ART can be null for an album without art, and that null is returned as is.
        strAlbumArt = cursor.getString(albumartID);
        cursor.close();

        return strAlbumArt;
    }

    //strPath 폴더의 파일 아이템 리스트를 리턴한다.
    @SuppressLint("UseSparseArrays")
    public List<FileItem> getFileItemList(Context context, String strPath) {
        // Lists the direct children of strPath as FileItems, attaching thumbnail paths for images,
        // videos and audio, and adds the remaining files without a thumbnail; the result is
        // grouped by type, not in directory order.
        List<FileItem> result = new ArrayList<FileItem>();
        List<String> targetFileList = new ArrayList<String>();
        File targetFolder = new File(strPath);
        // targetFileList starts with every child's absolute path, and entries are removed as they
        // are claimed, so each file is added once.
        File[] targetFileArray = targetFolder.listFiles();

        int nImageID;
        String strThumbPath;
        Map<Integer, String> mapThumbnail = new HashMap<Integer, String>();
        String strThumbnail;
        String strRealPath;
        int nImageId;

        String strThumbnailFolder;

        // listFiles returns null when strPath is not a readable directory, and the method then
        // returns null rather than an empty list.
        if (targetFileArray == null)
            result = null;
        else {

            // An empty folder leaves targetFileList empty, so all queries are skipped and an empty
            // list is returned.
            for (int i = 0; i < targetFileArray.length; i++) {
                targetFileList.add(targetFileArray[i].getAbsolutePath());
            }

            Cursor cursor;
            ContentResolver resolver = context.getContentResolver();

            if (targetFileList.size() > 0) {

                //이미지
                cursor = resolver.query(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, null, null, null, null);
                // The whole image thumbnail table is loaded once into an IMAGE_ID to DATA map so
                // each image row can be matched without another query.
                mapThumbnail.clear();

                while (cursor.moveToNext()) {
                    nImageID = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Thumbnails.IMAGE_ID));
                    strThumbPath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Thumbnails.DATA));
                    mapThumbnail.put(nImageID, strThumbPath);
                }
                cursor.close();
                // The LIKE prefix can match deeper paths and sibling folders with the same prefix,
                // so the depth check and the targetFileList test below filter the rows.
                cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, MediaStore.Images.Media.DATA + " like ?",
                        new String[]{strPath + "%"}, null);


                while (cursor.moveToNext()) {
                    strRealPath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                    int nCharCntRealPath = strRealPath.split("/").length;
                    int nCharCntDefaultPath = strPath.split("/").length;
                    // Keeps only direct children by counting "/" segments:
                    // "/storage/emulated/0/DCIM" splits into 5 parts, so
                    // "/storage/emulated/0/DCIM/a.jpg" (6) passes and
                    // "/storage/emulated/0/DCIM/sub/b.jpg" (7) is skipped.
                    if (nCharCntRealPath == (nCharCntDefaultPath + 1)) {
                        // A thumbnail path whose file no longer exists is replaced by null, so
                        // only existing files are handed to the FileItem.
                        strThumbnail = mapThumbnail.get(cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media._ID)));
                        if (strThumbnail != null) {
                            if (!(new File(strThumbnail).exists()))
                                strThumbnail = null;
                        }

                        if (strThumbnail == null)
                            strThumbnail = null;

                        // A prefix match such as "/storage/emulated/0/DCIM2/x.jpg" has the right
                        // depth, but it is not in the folder listing and is dropped here.
                        if (targetFileList.contains(strRealPath)) {
                            FileItem item = new FileItem(strRealPath);
                            item.setStrThumbnailPath(strThumbnail);
                            result.add(item);
                            targetFileList.remove(strRealPath);
                        }
                    }
                }
                cursor.close();

                // The video pass, and the audio and fallback passes inside it, only run while some
                // children are still unclaimed.
                if (targetFileList.size() > 0) {
                    //비디오
                    cursor = resolver.query(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI, null, null, null, null);
                    mapThumbnail.clear();

                    while (cursor.moveToNext()) {
                        nImageID = cursor.getInt(cursor.getColumnIndex(MediaStore.Video.Thumbnails.VIDEO_ID));
                        strThumbPath = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Thumbnails.DATA));
                        mapThumbnail.put(nImageID, strThumbPath);
                    }
                    cursor.close();
                    cursor = resolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, MediaStore.Video.Media.DATA + " like ?",
                            new String[]{strPath + "%"}, null);

                    while (cursor.moveToNext()) {
                        strRealPath = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA));
                        int nCharCntRealPath = strRealPath.split("/").length;
                        int nCharCntDefaultPath = strPath.split("/").length;
                        if (nCharCntRealPath == (nCharCntDefaultPath + 1)) {
                            nImageId = cursor.getInt(cursor.getColumnIndex(MediaStore.Video.Media._ID));
                            strThumbnail = mapThumbnail.get(nImageId);

                            if (strThumbnail != null) {
                                if (!(new File(strThumbnail).exists()))
                                    strThumbnail = null;
                            }

                            // A missing or stale video thumbnail is generated on the spot; if
                            // createVideoThumbnail returns null, compress throws and the catch
                            // leaves the thumbnail null while the item is still added.
                            if (strThumbnail == null) {
                                try {
                                    Bitmap bitmapThumbnail = ThumbnailUtils.createVideoThumbnail(strRealPath,
                                            MediaStore.Video.Thumbnails.MICRO_KIND);

                                    // Generated files go to a ".thumbnail" folder under external
                                    // storage, named by the current time in milliseconds plus
                                    // ".jpg".
                                    strThumbnailFolder = Environment.getExternalStorageDirectory().getAbsolutePath() + "/.thumbnail";
                                    strThumbnail = strThumbnailFolder + "/" + System.currentTimeMillis() + ".jpg";

                                    File file = new File(strThumbnailFolder);
                                    if (!file.exists()) {
                                        DocumentUtil.mkdirs(context, file);
                                    }

                                    file = new File(strThumbnail);
                                    file.createNewFile();
                                    FileOutputStream out = new FileOutputStream(file);
                                    try {
                                        bitmapThumbnail.compress(Bitmap.CompressFormat.JPEG, 100, out);
                                    } finally {
                                        out.close();
                                    }
                                    // Inserting a Video.Thumbnails row links the new JPEG to the
                                    // video's ID, so later map loads find it instead of generating
                                    // it again.
                                    ContentValues value = new ContentValues();
                                    value.put(MediaStore.Video.Thumbnails.VIDEO_ID, nImageId);
                                    value.put(MediaStore.Video.Thumbnails.DATA, strThumbnail);
                                    resolver.insert(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI, value);
                                } catch (Exception e) {
                                    // Any failure while creating, writing or registering the file
                                    // leaves this item without a thumbnail, and the loop
                                    // continues.
                                    Log.d("aa", "error");
                                    strThumbnail = null;
                                }

                            }

                            if (targetFileList.contains(strRealPath)) {
                                FileItem item = new FileItem(strRealPath);
                                item.setStrThumbnailPath(strThumbnail);
                                result.add(item);
                                targetFileList.remove(strRealPath);
                            }
                        }
                    }
                    cursor.close();

                    // The audio pass uses the Albums table, keyed by album _ID, because audio
                    // thumbnails are album art.
                    if (targetFileList.size() > 0) {
                        //음악
                        cursor = resolver.query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, null, null, null, null);
                        mapThumbnail.clear();

                        while (cursor.moveToNext()) {
                            nImageID = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Albums._ID));
                            strThumbPath = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM_ART));
                            mapThumbnail.put(nImageID, strThumbPath);
                        }
                        cursor.close();
                        cursor = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, MediaStore.Audio.Media.DATA + " like ?",
                                new String[]{strPath + "%"}, null);


                        while (cursor.moveToNext()) {
                            strRealPath = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
                            int nCharCntRealPath = strRealPath.split("/").length;
                            int nCharCntDefaultPath = strPath.split("/").length;
                            if (nCharCntRealPath == (nCharCntDefaultPath + 1)) {
                                // Audio rows are looked up by ALBUM_ID, and the ALBUM_ART path is
                                // kept without checking whether the file exists.
                                strThumbnail = mapThumbnail.get(cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID)));

                                if (targetFileList.contains(strRealPath)) {
                                    FileItem item = new FileItem(strRealPath);
                                    item.setStrThumbnailPath(strThumbnail);
                                    result.add(item);
                                    targetFileList.remove(strRealPath);
                                }
                            }
                        }
                        cursor.close();

                        // Whatever was not matched as image, video or audio, including subfolders,
                        // is added last with no thumbnail path set.
                        if (targetFileList.size() > 0) {
                            for (int i = 0; i < targetFileList.size(); i++) {
                                FileItem item = new FileItem(targetFileList.get(i));
                                result.add(item);
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    //주어진 이미지들의 썸네일을 가져온다
    public Map<String, String> getImageThumbnailMap(Context context, List<String> strPathList) {
        // Returns a map from each requested image path to its thumbnail path; paths without an
        // image row are absent, and indexed images without a thumbnail map to null.
        Map<String, String> result = new HashMap<String, String>();
        ContentResolver resolver = context.getContentResolver();

        Cursor cursor;

        int nImageID;
        String strThumbPath;
        Map<Integer, String> mapThumbnail = new HashMap<Integer, String>();

        String strPath;

        // An empty input returns an empty map before any query runs.
        if (strPathList.size() == 0)
            return result;

        cursor = resolver.query(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, null, null, null, null);

        // A null thumbnails cursor makes the method return null instead of a map.
        if (cursor == null)
            result = null;
        else {
            while (cursor.moveToNext()) {
                nImageID = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Thumbnails.IMAGE_ID));
                strThumbPath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Thumbnails.DATA));
                mapThumbnail.put(nImageID, strThumbPath);
            }
            cursor.close();

            StringBuffer strWhere = new StringBuffer();
            // Builds one OR'ed equality clause for all paths, for example "_data='/a/x.jpg' or
            // _data='/a/y.jpg'"; each single quote in a path is replaced by a double quote before
            // it is placed inside the quoted literal.
            strWhere.append(MediaStore.Images.Media.DATA + "='" + strPathList.get(0).replace("'", "\"") + "'");
            for (int i = 1; i < strPathList.size(); i++) {
                strWhere.append(" or ");
                strWhere.append(MediaStore.Images.Media.DATA + "='" + strPathList.get(i).replace("'", "\"") + "'");
            }


            // A single query covers every requested path, so the cost is one query rather than one
            // per file.
            cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, strWhere.toString(), null, null);

            while (cursor.moveToNext()) {

                strPath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                nImageID = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media._ID));

                // Keys come from the DATA column of the result row, and the value is looked up in
                // the IMAGE_ID map loaded above.
                result.put(strPath, mapThumbnail.get(nImageID));

            }
            cursor.close();
        }

        return result;
    }

    //모든 이미지의 경로를 키로 하는 맵을 가져온다 (썸네일 맵이 비어 있어 값은 null)
    public Map<String, String> getImageTime(Context context, long time) {
        // Queries every image row with no selection; the time argument is not read.
        Map<String, String> result = new HashMap<String, String>();
        ContentResolver resolver = context.getContentResolver();

        Cursor cursor;

        int nImageID;
        Map<Integer, String> mapThumbnail = new HashMap<Integer, String>();

        String strPath;

        cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null);

        while (cursor.moveToNext()) {

            strPath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
            nImageID = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media._ID));

            // Each path becomes a key and duplicate DATA values collapse into one entry.
            result.put(strPath, mapThumbnail.get(nImageID));
        }
        cursor.close();

        return result;
    }

    //이미지 파일 아이템 리스트를 리턴한다.
    public List<FileItem> getImageListItem(Context context) {
        // Builds a FileItem for every row of FileListUtil's picture cursor, attaching the image
        // thumbnail path when that file exists; no thumbnails are generated here.
        List<FileItem> result = new ArrayList<FileItem>();
        ContentResolver resolver = context.getContentResolver();

        int nImageID;
        String strThumbPath;
        Map<Integer, String> mapThumbnail = new HashMap<Integer, String>();
        String strRealPath;
        int nID;
        String strThumbnail;

        Cursor rightCursor;
        Cursor leftCursor;

        rightCursor = resolver.query(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, null, null, null, null);

        // A null thumbnails cursor, or a null picture cursor below, makes the method return null
        // rather than a partial list.
        if (rightCursor == null)
            result = null;
        else {
            while (rightCursor.moveToNext()) {
                nImageID = rightCursor.getInt(rightCursor.getColumnIndex(MediaStore.Images.Thumbnails.IMAGE_ID));
                strThumbPath = rightCursor.getString(rightCursor.getColumnIndex(MediaStore.Images.Thumbnails.DATA));
                mapThumbnail.put(nImageID, strThumbPath);
            }
            rightCursor.close();

            // Rows are read by the DATA and _ID columns, and the _ID joins them to the thumbnail
            // map loaded above.
            leftCursor = FileListUtil.getInstance().getPictureListCursor(context);
            if (leftCursor == null)
                result = null;
            else {

                while (leftCursor.moveToNext()) {
                    strRealPath = leftCursor.getString(leftCursor.getColumnIndex(MediaStore.Images.Media.DATA));
                    nID = leftCursor.getInt(leftCursor.getColumnIndex(MediaStore.Images.Media._ID));
                    FileItem item = new FileItem(strRealPath);
                    strThumbnail = mapThumbnail.get(nID);
                    // A thumbnail entry whose file was deleted is reported as null instead of as a
                    // dangling path.
                    if (strThumbnail != null) {
                        File file = new File(strThumbnail);
                        if (!file.exists())
                            strThumbnail = null;
                    }

                    if (strThumbnail == null)
                        strThumbnail = null;

                    item.setStrThumbnailPath(strThumbnail);
                    result.add(item);
                }

                leftCursor.close();
            }
        }

        return result;
    }

    //비디오 파일 아이템 리스트를 리턴한다.
    public List<FileItem> getVideoListItem(Context context) {
        // Same join as getImageListItem over FileListUtil's video cursor, but missing or stale
        // thumbnails are generated, written under ".thumbnail" and registered in Video.Thumbnails.
        List<FileItem> result = new ArrayList<FileItem>();
        ContentResolver resolver = context.getContentResolver();

        int nImageID;
        String strThumbPath;
        Map<Integer, String> mapThumbnail = new HashMap<Integer, String>();
        String strRealPath;
        int nID;
        String strThumbnail;

        String strThumbnailFolder;

        Cursor rightCursor;
        Cursor leftCursor;

        rightCursor = resolver.query(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI, null, null, null, null);

        if (rightCursor == null)
            result = null;
        else {
            while (rightCursor.moveToNext()) {
                nImageID = rightCursor.getInt(rightCursor.getColumnIndex(MediaStore.Video.Thumbnails.VIDEO_ID));
                strThumbPath = rightCursor.getString(rightCursor.getColumnIndex(MediaStore.Video.Thumbnails.DATA));
                mapThumbnail.put(nImageID, strThumbPath);
            }
            rightCursor.close();

            leftCursor = FileListUtil.getInstance().getVideoListCursor(context);
            if (leftCursor == null)
                result = null;
            else {

                while (leftCursor.moveToNext()) {
                    strRealPath = leftCursor.getString(leftCursor.getColumnIndex(MediaStore.Video.Media.DATA));

                    File realFile = new File(strRealPath);
                    // Entries that are empty, absent (length 0) or directories are skipped, so
                    // they never get an item or a generated thumbnail.
                    if (realFile == null || realFile.length() == 0 || realFile.isDirectory()) {
                        continue;
                    }
                    nID = leftCursor.getInt(leftCursor.getColumnIndex(MediaStore.Video.Media._ID));
                    FileItem item = new FileItem(strRealPath);
                    strThumbnail = mapThumbnail.get(nID);
                    if (strThumbnail != null) {
                        if (!(new File(strThumbnail).exists()))
                            strThumbnail = null;
                    }


                    // Generation mirrors getFileItemList: micro thumbnail, JPEG at quality 100
                    // named by millisecond time, then a Video.Thumbnails row for nID; any
                    // exception leaves a null thumbnail but keeps the item.
                    if (strThumbnail == null) {
                        try {
                            Bitmap bitmapThumbnail = ThumbnailUtils.createVideoThumbnail(strRealPath,
                                    MediaStore.Video.Thumbnails.MICRO_KIND);
                            strThumbnailFolder = Environment.getExternalStorageDirectory().getAbsolutePath() + "/.thumbnail";
                            strThumbnail = strThumbnailFolder + "/" + System.currentTimeMillis() + ".jpg";

                            File file = new File(strThumbnailFolder);
                            if (!file.exists())
                                DocumentUtil.mkdirs(context, file);
                            file = new File(strThumbnail);
                            file.createNewFile();
                            FileOutputStream out = new FileOutputStream(file);
                            try {
                                bitmapThumbnail.compress(Bitmap.CompressFormat.JPEG, 100, out);
                            } finally {
                                out.close();
                            }
                            ContentValues value = new ContentValues();
                            value.put(MediaStore.Video.Thumbnails.VIDEO_ID, nID);
                            value.put(MediaStore.Video.Thumbnails.DATA, strThumbnail);
                            resolver.insert(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI, value);

                        } catch (Exception e) {
                            Log.d("aa", "error");
                            strThumbnail = null;
                        }
                    }

                    item.setStrThumbnailPath(strThumbnail);
                    result.add(item);
                }

                leftCursor.close();
            }
        }

        return result;
    }

    //음악 파일 아이템 리스트를 리턴한다.
    public List<FileItem> getAudioListItem(Context context) {
        List<FileItem> result = new ArrayList<FileItem>();
        ContentResolver resolver = context.getContentResolver();

        int nImageID;
        String strThumbPath;
        Map<Integer, String> mapThumbnail = new HashMap<Integer, String>();
        String strRealPath;
        int nID;
        String strThumbnail;

        Cursor rightCursor;
        Cursor leftCursor;

        // Audio items take their thumbnail from album art, so the Albums table is loaded into an
        // album _ID to ALBUM_ART map.
        rightCursor = resolver.query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, null, null, null, null);

        if (rightCursor == null)
            result = null;
        else {
            while (rightCursor.moveToNext()) {
                nImageID = rightCursor.getInt(rightCursor.getColumnIndex(MediaStore.Audio.Albums._ID));
                strThumbPath = rightCursor.getString(rightCursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM_ART));
                mapThumbnail.put(nImageID, strThumbPath);
            }
            rightCursor.close();

            leftCursor = FileListUtil.getInstance().getMusicListCursor(context);
            if (leftCursor == null)
                result = null;
            else {

                while (leftCursor.moveToNext()) {
                    strRealPath = leftCursor.getString(leftCursor.getColumnIndex(MediaStore.Audio.Media.DATA));
                    // nID holds ALBUM_ID rather than the track _ID, because the map is keyed by
                    // album.
                    nID = leftCursor.getInt(leftCursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
                    FileItem item = new FileItem(strRealPath);
                    // Tracks of an album without art, or with no Albums row, get a null thumbnail
                    // path; the art path is not checked for existence.
                    strThumbnail = mapThumbnail.get(nID);
                    item.setStrThumbnailPath(strThumbnail);
                    result.add(item);
                }

                leftCursor.close();
            }

        }

        return result;
    }


    public static final boolean CREATE_THUMBNAIL_IMG_FILE = false; // 이미지 썸네일 file 저장여부
    public static final boolean CREATE_THUMBNAIL_VIDEO_FILE = true; // 비디오 썸네일 file 저장여부


}
