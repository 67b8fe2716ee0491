/*
 * Keeps per-transfer resume state for file sending and receiving, keyed by a caller-supplied key.
 * Small values (next index, failed indexes, an "all" state, a jump target and a sync flag) go into
 * private SharedPreferences files named "receive_" + key, "send_" + key or "PCrecv_" + key. The
 * file lists themselves are Java-serialized into the external cache directory under the current
 * account and "And". Passing null to setReceiveList or setSendList ends a transfer: the list file
 * is deleted and the matching preference entries are removed in one step. The methods share no
 * state beyond these files, so they can be called in any order.
 */
package velvato.jiran.com.flyingfile.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import velvato.jiran.com.flyingfile.model.FileInfoItem_PC;
import velvato.jiran.com.flyingfile.model.FileItem;

public class AutoSendingUtil {
    private static AutoSendingUtil instance = null;

    /**
     * Returns one shared instance, created on the first call and reused afterwards; the class has
     * no other fields, so every method works only from its arguments and storage.
     */
    public static AutoSendingUtil getInstance() {
        if (instance == null)
            instance = new AutoSendingUtil();
        return instance;
    }

    /**
     * Deletes the directory and everything below it.
     * @param sDirPath directory path
     * @return List size 0
     */
    public List<FileInfoItem_PC> removeAll(String sDirPath) {
        try {
            File dirFile = new File(sDirPath);
            if (dirFile.exists()) {
                // If the path is a plain file or cannot be listed, listFiles gives null, the loop
                // throws, and the catch below leaves the path as it was.
                File childFileList[] = dirFile.listFiles();
                for (File childFile : childFileList) {
                    if (childFile.isDirectory()) {
                        // Subdirectories are emptied depth-first before the parent's delete,
                        // because File.delete removes only empty directories.
                        removeAll(childFile.getAbsolutePath());
                    } else {
                        childFile.delete();
                    }
                }
                dirFile.delete();
            }
        } catch (Exception e) {
        }
        // A new empty list is returned whatever happened above, so callers can assign the result
        // to reset a list.
        return new ArrayList<FileInfoItem_PC>();
    }

    // receive index
    public void removeReceiveIdx(Context context, String key) {
        // Removes the idx, fail, all and jump entries in one commit (mode 0 is private);
        // setReceiveList(null) calls this when a receive finishes.
        SharedPreferences.Editor prefs = context.getSharedPreferences("receive_" + key, 0).edit();
        prefs.remove("idx");
        prefs.remove("fail");
        prefs.remove("all");
        prefs.remove("jump");
        prefs.commit();
    }

    public void putReceiveIdx(Context context, String key, int idx) {
        SharedPreferences.Editor prefs = context.getSharedPreferences("receive_" + key, 0).edit();
        prefs.putInt("idx", idx);
        prefs.commit();
    }

    public int getReceiveIdx(Context context, String key) {
        // Defaults to 0 when nothing is stored, unlike getSendIdx, which defaults to -1.
        return context.getSharedPreferences("receive_" + key, 0).getInt("idx", 0);
    }

    public void putReceiveFailIdx(Context context, String key, int idx) {
        //Save Data Type : 2,3,6,7,
        String alInteger = context.getSharedPreferences("receive_" + key, 0).getString("fail", null);
        String save;
        // Each call appends idx and a trailing comma, e.g. stored "2,3," with idx 6 becomes
        // "2,3,6,"; repeated indexes are appended again, not filtered.
        if (alInteger == null)
            save = idx + ",";
        else
            save = alInteger + idx + ",";
        SharedPreferences.Editor prefs = context.getSharedPreferences("receive_" + key, 0).edit();
        prefs.putString("fail", save);
        prefs.commit();
    }

    public List<Integer> getReceiveFailIdx(Context context, String key) {
        String alInteger = context.getSharedPreferences("receive_" + key, 0).getString("fail", null);
        List<Integer> nResultFailIdx = null;
        // Returns null, not an empty list, when nothing is stored or the stored text has no comma.
        if (alInteger != null) {
            if (alInteger.contains(",")) {
                // split drops the trailing empty piece, so "2,3,6," yields [2, 3, 6]; a
                // non-numeric piece makes parseInt throw out of this method.
                String[] sArrFailIdx = alInteger.split(",");
                nResultFailIdx = new ArrayList<Integer>();
                for (int i = 0; i < sArrFailIdx.length; i++) {
                    nResultFailIdx.add(Integer.parseInt(sArrFailIdx[i]));
                }
            }
        }

        return nResultFailIdx;
    }

    public void putRecvJump(Context context, String key, String origPath, String localPath) {
        // Null paths are ignored, so a stored pair never contains the text "null"; one pair is
        // kept per key, and each call overwrites the last.
        if (origPath == null || localPath == null)
            return;
        // Stored as "orig|local", e.g. "/pc/a.txt|/sdcard/a.txt".
        String save = origPath + "|" + localPath;
        SharedPreferences.Editor prefs = context.getSharedPreferences("receive_" + key, 0).edit();
        prefs.putString("jump", save);
        prefs.commit();
    }

    public String getRecvJump(Context context, String key, String origPath) {
        String save = null;
        try {
            String data = context.getSharedPreferences("receive_" + key, 0).getString("jump", null);
            if (data != null) {
                if (data.contains("|")) {
                    String idx[] = data.split("\\|");
                    // With "/pc/a.txt|/sdcard/a.txt" stored, origPath "/pc/a.txt" returns
                    // "/sdcard/a.txt"; any other path, or no stored pair, returns null.
                    if (idx.length > 1 && idx[0].equals(origPath)) {
                        save = idx[1];
                    }
                }
            }
        } catch (Exception e) {
        }
        return save;
    }

    public void putRecvAll(Context context, String key, int state) {
        SharedPreferences.Editor prefs = context.getSharedPreferences("receive_" + key, 0).edit();
        prefs.putInt("all", state);
        prefs.commit();
    }

    public int getRecvAll(Context context, String key) {
        return context.getSharedPreferences("receive_" + key, 0).getInt("all", 0);
    }


    // send index
    public void removeSendIdx(Context context, String key) {
        // Clears the same entries as removeReceiveIdx plus the send-only sync flag;
        // setSendList(null) calls this.
        SharedPreferences.Editor prefs = context.getSharedPreferences("send_" + key, 0).edit();
        prefs.remove("idx");
        prefs.remove("fail");
        prefs.remove("all");
        prefs.remove("jump");
        prefs.remove("sync");
        prefs.commit();
    }

    public void removeSendIdx2(Context context, String key) {
        // Clears only the failed-index list, keeping idx, all, jump and sync.
        SharedPreferences.Editor prefs = context.getSharedPreferences("send_" + key, 0).edit();
        prefs.remove("fail");
        prefs.commit();
    }


    public void putSendIdx(Context context, String key, int idx) {
        SharedPreferences.Editor prefs = context.getSharedPreferences("send_" + key, 0).edit();
        prefs.putInt("idx", idx);
        prefs.commit();
    }

    public int getSendIdx(Context context, String key) {
        // The default of -1 lets a caller tell "never stored" apart from a stored index 0.
        return context.getSharedPreferences("send_" + key, 0).getInt("idx", -1);
    }

    public void putSendSync(Context context, String key, boolean state) {
        SharedPreferences.Editor prefs = context.getSharedPreferences("send_" + key, 0).edit();
        prefs.putBoolean("sync", state);
        prefs.commit();
    }

    public boolean getSendSync(Context context, String key) {
        return context.getSharedPreferences("send_" + key, 0).getBoolean("sync", false);
    }

    public void putSendJump(Context context, String key, boolean idx) {
        SharedPreferences.Editor prefs = context.getSharedPreferences("send_" + key, 0).edit();
        // On the send side the jump entry is a boolean flag, not the path pair kept for receiving.
        prefs.putBoolean("jump", idx);
        prefs.commit();
    }

    public boolean getSendJump(Context context, String key) {
        return context.getSharedPreferences("send_" + key, 0).getBoolean("jump", false);
    }


    public void putSendFailIdx(Context context, String key, int idx) {
        //Save Data Type : 2,3,6,7,
        String alInteger = context.getSharedPreferences("send_" + key, 0).getString("fail", null);
        String save;
        // Same comma-terminated format as putReceiveFailIdx, e.g. "4," then "4,9,".
        if (alInteger == null)
            save = idx + ",";
        else
            save = alInteger + idx + ",";
        SharedPreferences.Editor prefs = context.getSharedPreferences("send_" + key, 0).edit();
        prefs.putString("fail", save);
        prefs.commit();
    }

    public List<Integer> getSendFailIdx(Context context, String key) {
        String alInteger = context.getSharedPreferences("send_" + key, 0).getString("fail", null);
        List<Integer> nResultFailIdx = null;
        if (alInteger != null) {
            // Parsed like getReceiveFailIdx: null when nothing is stored, otherwise "4,9," becomes
            // [4, 9].
            if (alInteger.contains(",")) {
                String[] sArrFailIdx = alInteger.split(",");
                nResultFailIdx = new ArrayList<Integer>();
                for (int i = 0; i < sArrFailIdx.length; i++) {
                    nResultFailIdx.add(Integer.parseInt(sArrFailIdx[i]));
                }
            }
        }

        return nResultFailIdx;
    }

    public void putSendAll(Context context, String key, int state) {
        SharedPreferences.Editor prefs = context.getSharedPreferences("send_" + key, 0).edit();
        prefs.putInt("all", state);
        prefs.commit();
    }

    public int getSendAll(Context context, String key) {
        return context.getSharedPreferences("send_" + key, 0).getInt("all", 0);
    }


    // PC receive index
    public void putPCRecvJump(Context context, String key, String origPath, String localPath) {
        // No null check here: a null path is stored as the text "null" by string concatenation.
        String save = origPath + "|" + localPath;
        SharedPreferences.Editor prefs = context.getSharedPreferences("PCrecv_" + key, 0).edit();
        prefs.putString("jump", save);
        prefs.commit();
    }

    public String getPCRecvJump(Context context, String key, String origPath) {
        String save = null;
        try {
            String data = context.getSharedPreferences("PCrecv_" + key, 0).getString("jump", null);
            if (data != null) {
                if (data.contains("|")) {
                    String idx[] = data.split("\\|");
                    // Same match rule as getRecvJump: the local path is returned only when the
                    // stored original equals origPath.
                    if (idx.length > 1 && idx[0].equals(origPath)) {
                        save = idx[1];
                    }
                }
            }
        } catch (Exception e) {
        }
        return save;
    }

    public void putPCReceiveFailIdx(Context context, String key, int idx) {
        SharedPreferences.Editor prefs = context.getSharedPreferences("PCrecv_" + key, 0).edit();
        // Stores one int under "idx", overwriting any earlier value; removePCReceiveIdx clears it
        // along with the jump pair.
        prefs.putInt("idx", idx);
        prefs.commit();
    }

    public int getPCReceiveFailIdx(Context context, String key) {
        return context.getSharedPreferences("PCrecv_" + key, 0).getInt("idx", 0);
    }

    public void removePCReceiveIdx(Context context, String key) {
        SharedPreferences.Editor prefs = context.getSharedPreferences("PCrecv_" + key, 0).edit();
        prefs.remove("idx");
        prefs.remove("jump");
        prefs.commit();
    }

    // Receive List
    public List<FileInfoItem_PC> getReceiveList(Context context, String key) {
        List<FileInfoItem_PC> list = null;
        try {
            // Path is <external cache dir>/<account>/And/receive_<key>; parent directories are
            // created even on a read.
            File f = new File(context.getExternalCacheDir() + "/" + SharedPreferenceUtil.getInstance().getAccount(context) + "/And/receive_" + key);
            if(!f.getParentFile().exists())
                f.getParentFile().mkdirs();
            ObjectInputStream ois = null;
            ois = new ObjectInputStream(new FileInputStream(f));
            // A missing file, a read error, or a stored object that is not an ArrayList all fall
            // into the catch, so callers get an empty list and never null.
            list = (ArrayList<FileInfoItem_PC>) ois.readObject();
        } catch (Exception e) {
            list = new ArrayList<FileInfoItem_PC>();
        }
        return list;
    }

    public void setReceiveList(Context context, String key, List<FileInfoItem_PC> failList) {
        try {
            File f = new File(context.getExternalCacheDir() + "/" + SharedPreferenceUtil.getInstance().getAccount(context) + "/And/receive_" + key);
            if(!f.getParentFile().exists())
                f.getParentFile().mkdirs();
            ObjectOutputStream oos = null;
            // Null marks the receive as finished: the list file is deleted and the receive
            // preference entries are cleared, so isReceiveList then returns false.
            if (failList == null) {
                if (f != null && f.exists())
                    f.delete();
                removeReceiveIdx(context, key);
            } else {
                // Non-null lists replace the whole file; write errors are swallowed by the catch
                // below.
                oos = new ObjectOutputStream(new FileOutputStream(f));
                oos.writeObject(failList);
                oos.close();
            }
        } catch (Exception e) {
        }
    }

    public boolean isReceiveList(Context context, String key) {
        try {
            File file = new File(context.getExternalCacheDir() + "/" + SharedPreferenceUtil.getInstance().getAccount(context) + "/And/receive_" + key);
            // Only checks that the file exists; a file holding an empty list still counts as true.
            if (file != null && file.exists()) {
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }


    // Send List
    public List<FileItem> getSendList(Context context, String key) {
        List<FileItem> list = null;
        try {
            File f = new File(context.getExternalCacheDir() + "/" + SharedPreferenceUtil.getInstance().getAccount(context) + "/And/send_" + key);
            if(!f.getParentFile().exists())
                f.getParentFile().mkdirs();
            ObjectInputStream ois = null;
            ois = new ObjectInputStream(new FileInputStream(f));
            list = (ArrayList<FileItem>) ois.readObject();
        } catch (Exception e) {
            list = new ArrayList<FileItem>();
        }
        return list;
    }

    public void setSendList(Context context, String key, List<FileItem> failList) {
        // Unlike setReceiveList, the path and directories are prepared outside the try, so an
        // exception there reaches the caller.
        File f = new File(context.getExternalCacheDir() + "/" + SharedPreferenceUtil.getInstance().getAccount(context) + "/And/send_" + key);
        if(!f.getParentFile().exists())
            f.getParentFile().mkdirs();
        try {
            ObjectOutputStream oos = null;
            if (failList == null) {
                if (f != null && f.exists())
                    f.delete();
                // Deleting the file also clears all five send entries through removeSendIdx.
                removeSendIdx(context, key);
            } else {
                oos = new ObjectOutputStream(new FileOutputStream(f));
                oos.writeObject(failList);
                oos.close();
            }
        } catch (Exception e) {
        }
    }

    public boolean isSendList(Context context, String key) {
        try {
            File file = new File(context.getExternalCacheDir() + "/" + SharedPreferenceUtil.getInstance().getAccount(context) + "/And/send_" + key);
            // Existence only, as in isReceiveList.
            if (file != null && file.exists()) {
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }
}
