/*
 * Builds the byte payloads of the app's UDP request messages and sends them with retries. Each
 * builder writes a one-byte message type, usually a one-byte length and the UTF-8 email, then its
 * own fields, into a ByteBuffer sized to exactly those arrays. It then calls the callback's
 * onRequestPacketSend and passes the payload and sequence to makeDatagramPacket. buildMountInfo
 * produces the storage section that both buildMobileInformation and buildMountSDCard embed.
 * callSendJob registers a MessageSendJob with the BackgroundService under the message's sequence
 * and starts it on its own thread; the job resends until onStatus reports success or three
 * attempts are used.
 */
package velvato.jiran.com.flyingfile.pctransfer.udp;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.telephony.PhoneNumberUtils;

import java.io.File;
import java.io.FileFilter;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.Locale;

import velvato.jiran.com.flyingfile.FlyingFileConst;
import velvato.jiran.com.flyingfile.callback.SequenceMonitorCallback;
import velvato.jiran.com.flyingfile.callback.UDPMessageRequestFactoryCallback;
import velvato.jiran.com.flyingfile.pctransfer.service.BackgroundService;
import velvato.jiran.com.flyingfile.util.LocalNetworkInfoUtil;
import velvato.jiran.com.flyingfile.util.Log;
import velvato.jiran.com.flyingfile.util.NetworkUtil;
import velvato.jiran.com.flyingfile.util.SDMemoryChecker;
import velvato.jiran.com.flyingfile.util.SharedPreferenceUtil;
import velvato.jiran.com.flyingfile.util.UnitTransfer;
import velvato.jiran.com.velvato.MyApplication;

@SuppressLint({"NewApi", "SimpleDateFormat"})
public class UDPMessageRequestFactory extends UDP {
    // Shared instance, created on the first getInstance call and returned by every later call.
    private static UDPMessageRequestFactory instance = null;

    public static UDPMessageRequestFactory getInstance() {
        if(instance == null) instance = new UDPMessageRequestFactory();
        return instance;
    }

    // Result listener for callSendJob; the sequence passed back is the one given when the send was
    // started, so one listener can tell several sends apart. MessageSendJob.onStatus calls it on a
    // fresh thread.
    public interface MessageSendJobCallback {
        void onSuccess(char sequence);

        void onFailed(char sequence);
    }

    // Payload is type 11, one email length byte, the email, then the key bytes with no length
    // prefix, so the key takes up the rest of the payload. Declared to throw because the UTF-8
    // encodings here are not wrapped in a fallback.
    public DatagramPacket buildConnect(UDPMessageDomain param, char sequence, String strEmail, String strKey, UDPMessageRequestFactoryCallback callback) throws Exception {
        byte[] bType = { 11 };
        Log.net("UDP", 11);

        byte[] bEmail = strEmail.getBytes("utf-8");
        // The cast keeps only the low 8 bits, so the length byte is correct only for emails of up
        // to 255 UTF-8 bytes; a 300-byte email would be announced as 44.
        byte[] bEmailLen = { (byte)bEmail.length };

        byte[] bKey = strKey.getBytes("utf-8");

        ByteBuffer buffer = ByteBuffer.allocate(bType.length + bEmailLen.length + bEmail.length + bKey.length);
        buffer.put(bType);
        buffer.put(bEmailLen);
        buffer.put(bEmail);
        buffer.put(bKey);

        // The callback fires before makeDatagramPacket runs, so it marks that the packet is being
        // built, not that it has left the socket.
        if(callback != null) callback.onRequestPacketSend();

        return makeDatagramPacket(param, sequence, buffer.array());
    }

    // A heartbeat carries nothing but its type byte.
    public DatagramPacket buildSendHeartbeat(UDPMessageDomain param, char sequence, UDPMessageRequestFactoryCallback callback) {
        byte[] bType = { 23 };
        Log.net("UDP", 23);

        if(callback != null) callback.onRequestPacketSend();

        return makeDatagramPacket(param, sequence, bType);
    }

    // Collects device state into one type-37 payload: email, model, IP, phone number,
    // received-files path, same-network flag, network type, SDK level, mount info, Wi-Fi-transfer
    // option and UDP version, in that order. Field widths vary: one-byte lengths for email and
    // phone, UnitTransfer encodings for the model, IP and path lengths.
    public DatagramPacket buildMobileInformation(Context context, UDPMessageDomain param, char sequence, String strEmail, boolean isSameNetwork, UDPMessageRequestFactoryCallback callback) {
        Log.net("UDP", 37);
        byte[] bType = new byte[1];
        bType[0] = 37;

        byte[] bEmail;
        // UTF-8 is tried first and the platform default charset only on an exception. A null email
        // throws again in the fallback, so callers must pass a non-null string.
        try {
            bEmail = strEmail.getBytes("utf-8");
        } catch(Exception e) {
            bEmail = strEmail.getBytes();
        }
        byte[] bEmailLen = { (byte)bEmail.length };

        String strModel = android.os.Build.MODEL;
        String strReceivedPath = MyApplication.getInstance().getReceivedStorage(context);
        int nSDKInt = android.os.Build.VERSION.SDK_INT;

        byte[] bModel;
        try {
            bModel = strModel.getBytes("utf-8");
        } catch(Exception e) {
            bModel = strModel.getBytes();
        }
        // The model length goes through a char so chartoByteArray can encode it; a char holds
        // lengths up to 65535.
        char nModelLen = (char)bModel.length;
        byte[] bModelLen = UnitTransfer.getInstance().chartoByteArray(nModelLen);

        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With Wi-Fi connected or connecting, the IP comes from the Wi-Fi network info; otherwise
        // getLocalIpAddress supplies it.
        NetworkInfo.State state = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();

        String strMobileIP;
        if (state != NetworkInfo.State.CONNECTED && state != NetworkInfo.State.CONNECTING) {
            strMobileIP = LocalNetworkInfoUtil.getInstance().getLocalIpAddress();
        } else {
            strMobileIP = LocalNetworkInfoUtil.getInstance().getNetworkInfo(context).getIpAddress();
        }

        byte[] bIP;
        try {
            bIP = strMobileIP.getBytes("utf-8");
        } catch(Exception e) {
            bIP = strMobileIP.getBytes();
        }
        char nIPLen = (char)bIP.length;
        byte[] bIPLen = UnitTransfer.getInstance().chartoByteArray(nIPLen);

        // The +82 prefix is replaced by 0 and the number is formatted. An empty number is turned
        // into an exception on purpose, so the catch leaves the field empty and it is written as a
        // zero length byte with no data.
        String strPhoneNumber = "";
        try {
            if(strPhoneNumber != null && strPhoneNumber.indexOf("+82") > -1) {
                strPhoneNumber = strPhoneNumber.replace("+82", "0");
            }

            if (strPhoneNumber.length() == 0) {
                throw new Exception();
            }

            strPhoneNumber = PhoneNumberUtils.formatNumber(strPhoneNumber);
        } catch(Exception e) {
            strPhoneNumber = "";
        }

        byte[] bPhoneNumber;
        try {
            bPhoneNumber = strPhoneNumber.getBytes("utf-8");
        } catch(Exception e) {
            bPhoneNumber = strPhoneNumber.getBytes();
        }
        byte[] bPhoneNumberLen = { (byte)bPhoneNumber.length };

        byte[] bReceivedPath;
        try {
            bReceivedPath = strReceivedPath.getBytes("utf-8");
        } catch(Exception e) {
            bReceivedPath = strReceivedPath.getBytes();
        }
        // Unlike the email, the path length is a full int from intToByteArray, so paths longer
        // than 255 bytes keep their true length.
        byte[] bReceivedPathLen = UnitTransfer.getInstance().intToByteArray(bReceivedPath.length);

        byte[] bSameNetwork = new byte[1];
        if(isSameNetwork) bSameNetwork[0] = 0x01;
        else bSameNetwork[0] = 0x00;

        // A network mode other than 0, 1000 or 2000 matches no case, so the byte keeps Java's
        // default of 0, the same as mode 0.
        byte[] bNetworkType = new byte[1];
        switch (NetworkUtil.getInstance().getNetworkMode(context)) {
            case 0 : bNetworkType[0] = 0x00;break;
            case 1000 : bNetworkType[0] = 0x57;break;
            case 2000 : bNetworkType[0] = 0x4D;break;
        }

        byte[] bSDKINT = new byte[1];
        // The SDK level is cast to one byte, which is exact for levels up to 127.
        bSDKINT[0] = (byte)nSDKInt;

        // The mount flag is 0x01 when external storage reports a positive total size. With 0x00,
        // buildMountInfo writes only that type byte, because its path sections need a type above
        // zero; no email is passed, so none is embedded.
        byte[] bMountInfo;
        if(SDMemoryChecker.getInstance().getExternalTotalMemory(context) > 0) {
            bMountInfo = buildMountInfo(context, 0x01, null);
        } else {
            bMountInfo = buildMountInfo(context, 0x00, null);
        }

        byte[] bWiFiTransfer = new byte[1];
        boolean isOption = SharedPreferenceUtil.getInstance().getFileTransferInWifi(context);
        if(isOption) bWiFiTransfer[0] = 0x54;
        else bWiFiTransfer[0] = 0x46;

        byte[] bUDPVersion = new byte[1];
        bUDPVersion[0] = (byte)FlyingFileConst.UDP_VERSION;

        // The allocation is the sum of every array put below, so the buffer is filled exactly and
        // array() returns no unused tail; adding a field means adding it to both this sum and the
        // puts.
        ByteBuffer buffer = ByteBuffer.allocate(bType.length + bEmailLen.length + bEmail.length + bModelLen.length + bModel.length + bIPLen.length + bIP.length + bPhoneNumberLen.length + bPhoneNumber.length + bReceivedPathLen.length + bReceivedPath.length + bSameNetwork.length + bNetworkType.length + bSDKINT.length + bMountInfo.length + bWiFiTransfer.length + bUDPVersion.length);
        buffer.put(bType);
        buffer.put(bEmailLen);
        buffer.put(bEmail);
        buffer.put(bModelLen);
        buffer.put(bModel);
        buffer.put(bIPLen);
        buffer.put(bIP);
        buffer.put(bPhoneNumberLen);
        buffer.put(bPhoneNumber);
        buffer.put(bReceivedPathLen);
        buffer.put(bReceivedPath);
        buffer.put(bSameNetwork);
        buffer.put(bNetworkType);
        buffer.put(bSDKINT);
        buffer.put(bMountInfo);
        buffer.put(bWiFiTransfer);
        buffer.put(bUDPVersion);

        if(callback != null) callback.onRequestPacketSend();

        return makeDatagramPacket(param, sequence, buffer.array());
    }

    // The mount packet is entirely the output of buildMountInfo, with nForceType as its first
    // byte. The email is embedded only when that type is 0x1D.
    public DatagramPacket buildMountSDCard(Context context, UDPMessageDomain param, char sequence, int nForceType, String strEmail, UDPMessageRequestFactoryCallback callback) {
        byte[] bPacket = buildMountInfo(context, nForceType, strEmail);

        if(callback != null) callback.onRequestPacketSend();

        return makeDatagramPacket(param, sequence, bPacket);
    }

    // Type 123 request carrying the email and an int-length-prefixed UTF-8 path. The path is
    // encoded without a fallback, which is why the method is declared to throw.
    public DatagramPacket buildRequestPCFilelist(UDPMessageDomain param, char sequence, String strEmail, String strPath, UDPMessageRequestFactoryCallback callback) throws Exception {
        byte[] bType = { 123 };
        Log.net("UDP", 123);

        byte[] bEmail;
        try {
            bEmail = strEmail.getBytes("utf-8");
        } catch(Exception e) {
            bEmail = strEmail.getBytes();
        }
        byte[] bEmailLen = { (byte)bEmail.length };

        byte[] bPath = strPath.getBytes("utf-8");
        byte[] bPathLen = UnitTransfer.getInstance().intToByteArray(bPath.length);

        ByteBuffer buffer = ByteBuffer.allocate(bType.length + bEmailLen.length + bEmail.length + bPathLen.length + bPath.length);
        buffer.put(bType);
        buffer.put(bEmailLen);
        buffer.put(bEmail);
        buffer.put(bPathLen);
        buffer.put(bPath);

        if(callback != null) callback.onRequestPacketSend();

        return makeDatagramPacket(param, sequence, buffer.array());
    }

    // Type 105 payload with just the email and its one-byte length.
    public DatagramPacket buildRequestPCFileDownload(UDPMessageDomain param, char sequence, String strEmail, UDPMessageRequestFactoryCallback callback) {
        byte[] bType = {105};
        Log.d("KHY", "모바일에서 PC파일 다운로드 요청  105");

        byte[] bEmail;
        try {
            bEmail = strEmail.getBytes("utf-8");
        } catch(Exception e) {
            bEmail = strEmail.getBytes();
        }
        byte[] bEmailLen = { (byte)bEmail.length };

        ByteBuffer buffer = ByteBuffer.allocate(bType.length + bEmailLen.length + bEmail.length);
        buffer.put(bType);
        buffer.put(bEmailLen);
        buffer.put(bEmail);

        if(callback != null) callback.onRequestPacketSend();

        return makeDatagramPacket(param, sequence, buffer.array());
    }

    // Same layout as buildRequestPCFilelist but with type 0x23, and the path encoding falls back
    // to the default charset instead of throwing.
    public DatagramPacket buildMobileReceivedPath(UDPMessageDomain param, char sequence, String strEmail, String strPath, UDPMessageRequestFactoryCallback callback) {
        byte[] bType = {0x23};

        byte[] bEmail;
        try {
            bEmail = strEmail.getBytes("utf-8");
        } catch(Exception e) {
            bEmail = strEmail.getBytes();
        }
        byte[] bEmailLen = { (byte)bEmail.length };

        byte[] bPath;
        try {
            bPath = strPath.getBytes("utf-8");
        } catch(Exception e) {
            bPath = strPath.getBytes();
        }
        byte[] bPathLen = UnitTransfer.getInstance().intToByteArray(bPath.length);

        ByteBuffer buffer = ByteBuffer.allocate(bType.length + bEmailLen.length + bEmail.length + bPathLen.length + bPath.length);
        buffer.put(bType);
        buffer.put(bEmailLen);
        buffer.put(bEmail);
        buffer.put(bPathLen);
        buffer.put(bPath);

        if(callback != null) callback.onRequestPacketSend();

        return makeDatagramPacket(param, sequence, buffer.array());
    }

    // Email-only payload with type 0x29.
    public DatagramPacket buildShutdownPC(UDPMessageDomain param, char sequence, String strEmail, UDPMessageRequestFactoryCallback callback) {
        byte[] bType = {0x29};

        byte[] bEmail;
        try {
            bEmail = strEmail.getBytes("utf-8");
        } catch(Exception e ) {
            bEmail = strEmail.getBytes();
        }
        byte[] bEmailLen = { (byte)bEmail.length };
        ByteBuffer buffer = ByteBuffer.allocate(bType.length + bEmailLen.length + bEmail.length);
        buffer.put(bType);
        buffer.put(bEmailLen);
        buffer.put(bEmail);

        if(callback != null) callback.onRequestPacketSend();

        return makeDatagramPacket(param, sequence, buffer.array());
    }

    // Email-only payload with type 0x6B; the layout matches buildRequestPCFileDownload apart from
    // the type byte.
    public DatagramPacket buildRequestPCFileUpload(UDPMessageDomain param, char sequence, String strEmail, UDPMessageRequestFactoryCallback callback) {
        Log.d("KHY", "모바일에서 PC로 파일 전송 107 전송");
        byte[] bType = {0x6B};

        byte[] bEmail;
        try {
            bEmail = strEmail.getBytes("utf-8");
        } catch(Exception e) {
            bEmail = strEmail.getBytes();
        }
        byte[] bEmailLen = { (byte)bEmail.length };
        ByteBuffer buffer = ByteBuffer.allocate(bType.length + bEmailLen.length + bEmail.length);
        buffer.put(bType);
        buffer.put(bEmailLen);
        buffer.put(bEmail);

        if(callback != null) callback.onRequestPacketSend();

        return makeDatagramPacket(param, sequence, buffer.array());
    }

    public DatagramPacket buildRequestRudpSendFileCancle(UDPMessageDomain param, char sequence, UDPMessageRequestFactoryCallback callback) {
        return null;
    }

    // Email-only payload with type 0x1F.
    public DatagramPacket buildUnmountSDCard(UDPMessageDomain param, char sequence, String strEmail, UDPMessageRequestFactoryCallback callback) {
        byte[] bType = {0x1F};

        byte[] bEmail;
        try {
            bEmail = strEmail.getBytes("utf-8");
        } catch(Exception e) {
            bEmail = strEmail.getBytes();
        }
        byte[] bEmailLen = { (byte)bEmail.length };

        ByteBuffer buffer = ByteBuffer.allocate(bType.length + bEmailLen.length + bEmail.length);
        buffer.put(bType);
        buffer.put(bEmailLen);
        buffer.put(bEmail);

        if(callback != null) callback.onRequestPacketSend();

        return makeDatagramPacket(param, sequence, buffer.array());
    }

    // Appends one option byte after the email: 0x54 when the option is true, 0x46 when false.
    // buildMobileInformation uses the same two values for the stored Wi-Fi-transfer setting.
    public DatagramPacket buildWifiTransfer(UDPMessageDomain param, char sequence, String strEmail, boolean option, UDPMessageRequestFactoryCallback callback) {
        byte[] bType = {0x2B};

        byte[] bEmail;
        try {
            bEmail = strEmail.getBytes("utf-8");
        } catch(Exception e) {
            bEmail = strEmail.getBytes();
        }
        byte[] bEmailLen = { (byte)bEmail.length };

        byte[] bOption = new byte[1];
        if(option) bOption[0] = 0x54;
        else bOption[0] = 0x46;

        ByteBuffer buffer = ByteBuffer.allocate(bType.length + bEmailLen.length + bEmail.length +  bOption.length);
        buffer.put(bType);
        buffer.put(bEmailLen);
        buffer.put(bEmail);
        buffer.put(bOption);

        if(callback != null) callback.onRequestPacketSend();

        return makeDatagramPacket(param, sequence, buffer.array());
    }

    // Email-only payload with type 60. Here only UnsupportedEncodingException triggers the
    // fallback encoding.
    public DatagramPacket buildLogout(UDPMessageDomain param, char sequence, String strEmail, UDPMessageRequestFactoryCallback callback) {
        byte[] bType = { 60 };
        Log.net("UDP", 60);

        byte[] bEmail;
        try {
            bEmail = strEmail.getBytes("utf-8");
        } catch(UnsupportedEncodingException e) {
            bEmail = strEmail.getBytes();
        }
        byte[] bEmailLen = { (byte)bEmail.length };

        ByteBuffer buffer = ByteBuffer.allocate(bType.length + bEmailLen.length + bEmail.length);
        buffer.put(bType);
        buffer.put(bEmailLen);
        buffer.put(bEmail);

        if(callback != null) callback.onRequestPacketSend();

        return makeDatagramPacket(param, sequence, buffer.array());
    }

    @SuppressLint("NewApi")
    private boolean isMountedSecondaryStorage(Context context) {
        boolean isMountSecondaryStorage = false;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            File[] files = context.getExternalFilesDirs(null);
            if(files.length > 1 && files[1] != null) isMountSecondaryStorage = true;
            else isMountSecondaryStorage = false;
        } else {
            File extDir = Environment.getExternalStorageDirectory();
            while(extDir.getAbsolutePath().split("/").length > 2)
                extDir = extDir.getParentFile();

            File[] subs = extDir.listFiles(new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    if(pathname.getName().equals("emulated")) return false;
                    File[] sub = pathname.listFiles();
                    if(sub == null) return false;
                    else if(sub.length == 0) return false;
                    else return true;
                }
            });
            if(subs.length > 1) isMountSecondaryStorage = true;
            else isMountSecondaryStorage = false;
        }

        return isMountSecondaryStorage;
    }

    // Returns the type byte, then, for type 0x1D with a non-null email, the one-byte email length
    // and the email. When a second storage volume exists and nType is above zero, it adds the
    // volume root as a big-endian int length and the text "path|yyyy-MM-dd HH:mm". On API 19 only,
    // it adds the app's package folder on that volume in the same form. Returns null if UTF-8
    // encoding of a path fails.
    public byte[] buildMountInfo(Context context, int nType, String strEmail) {
        // Running size of every section that will be written, counted as each section is built, so
        // the final ByteBuffer matches the puts at the end.
        int nTotalPacketSize = 0;

        byte[] bType = {(byte)nType};
        nTotalPacketSize += bType.length;

        byte[] bSDCardRootPathLen = null;
        byte[] bSDCardRootPath = null;
        byte[] bSDCardShortcutLen = null;
        byte[] bSDCardShortcut = null;
        boolean isMountSecondaryStorage = false;

        // From KitKat on, a non-null second entry from getExternalFilesDirs means a secondary
        // volume is mounted.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            File[] files = context.getExternalFilesDirs(null);
            if(files.length > 1 && files[1] != null) isMountSecondaryStorage = true;
            else isMountSecondaryStorage = false;
        } else {
            // Before KitKat, it climbs from the primary storage dir to a two-part path;
            // "/mnt/sdcard" splits into "", "mnt" and "sdcard", so it stops at "/mnt". Non-empty
            // child directories other than "emulated" are then counted, and more than one means a
            // second volume.
            File extDir = Environment.getExternalStorageDirectory();
            while(extDir.getAbsolutePath().split("/").length > 2)
                extDir = extDir.getParentFile();

            File[] subs = extDir.listFiles(new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    if(pathname.getName().equals("emulated")) return false;
                    File[] sub = pathname.listFiles();
                    if(sub == null) return false;
                    else if(sub.length == 0) return false;
                    else return true;
                }
            });
            if(subs.length > 1) isMountSecondaryStorage = true;
            else isMountSecondaryStorage = false;
        }

        if(isMountSecondaryStorage && nType > 0) {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // Index 1 is the app's files dir on the secondary volume, confirmed non-null by
                // the check above.
                File extFolder = context.getExternalFilesDirs(null)[1];
                boolean isRoofContinue = true;

                // walk up to the storage root ("/x/y")
                while(isRoofContinue) {
                    String strPath = extFolder.getAbsolutePath();
                    String[] strSplit = strPath.split("/");
                    // Three parts means a path like "/storage/XXXX", so
                    // ".../XXXX/Android/data/pkg/files" climbs four levels to the volume root.
                    if(strSplit.length == 3) {
                        isRoofContinue = false;
                    } else {
                        extFolder = extFolder.getParentFile();
                    }
                }

                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                // The root's last-modified time, formatted to the minute, is joined to the path
                // after "|", giving e.g. "/storage/XXXX|2000-01-01 00:00".
                String strDate = dateFormat.format(extFolder.lastModified());
                String strSDCardRootPath = extFolder.getAbsolutePath();

                strSDCardRootPath += "|" + strDate;

                try {
                    bSDCardRootPath = strSDCardRootPath.getBytes("utf-8");
                } catch (UnsupportedEncodingException e1) { return null; }
                // This length is written big-endian, stated explicitly here, unlike the
                // intToByteArray calls in the other builders.
                bSDCardRootPathLen = UnitTransfer.getInstance().intToByteArray(bSDCardRootPath.length, ByteOrder.BIG_ENDIAN);

                nTotalPacketSize += bSDCardRootPathLen.length;
                nTotalPacketSize += bSDCardRootPath.length;

            } else {
                File extDir = Environment.getExternalStorageDirectory();
                while(extDir.getAbsolutePath().split("/").length > 2)
                    extDir = extDir.getParentFile();

                File[] subs = extDir.listFiles(new FileFilter() {
                    @Override
                    public boolean accept(File pathname) {
                        if(pathname.getName().equals("emulated")) return false;
                        File[] sub = pathname.listFiles();
                        if(sub == null) return false;
                        else if(sub.length == 0) return false;
                        else return true;
                    }
                });
                // Among the accepted child directories, it takes the first whose lowercase name
                // contains "ext", such as "/mnt/extSdCard". If none matches, it uses the first
                // one.
                File extFolder = null;
                for(int i = 0; i < subs.length; i++) {
                    String strName = subs[i].getName();
                    strName = strName.toLowerCase(Locale.ENGLISH);
                    if(strName.contains("ext")) {
                        extFolder = subs[i];
                        break;
                    }
                }
                if(extFolder == null) extFolder = subs[0];

                boolean isRoofContinue = true;

                while(isRoofContinue) {
                    String strPath = extFolder.getAbsolutePath();
                    String[] strSplit = strPath.split("/");
                    if(strSplit.length == 3) {
                        isRoofContinue = false;
                    } else {
                        extFolder = extFolder.getParentFile();
                    }
                }

                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                String strDate = dateFormat.format(extFolder.lastModified());
                String strSDCardRootPath = extFolder.getAbsolutePath();

                strSDCardRootPath += "|" + strDate;

                try {
                    bSDCardRootPath = strSDCardRootPath.getBytes("utf-8");
                } catch (UnsupportedEncodingException e1) { return null; }
                bSDCardRootPathLen = UnitTransfer.getInstance().intToByteArray(bSDCardRootPath.length, ByteOrder.BIG_ENDIAN);

                nTotalPacketSize += bSDCardRootPathLen.length;
                nTotalPacketSize += bSDCardRootPath.length;
            }
        }


        // The shortcut section is added only when the SDK is exactly KitKat, not on later levels.
        if(isMountSecondaryStorage && nType > 0 && Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
            File extFolder = context.getExternalFilesDirs(null)[1];
            boolean isRoofContinue = true;

            String strPackageName = context.getPackageName();

            // walk up to the app's own folder on the secondary storage
            while(isRoofContinue) {
                // Stops at the first ancestor named after the app's package, e.g.
                // ".../Android/data/<package>/files" climbs one level to
                // ".../Android/data/<package>".
                String strName = extFolder.getName();

                if(strName.equals(strPackageName)) {
                    isRoofContinue = false;
                    break;
                }

                extFolder = extFolder.getParentFile();
            }

            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            String strDate = dateFormat.format(extFolder.lastModified());
            String strSDCardShortcutPath = extFolder.getAbsolutePath();

            strSDCardShortcutPath += "|" + strDate;

            try {
                bSDCardShortcut = strSDCardShortcutPath.getBytes("utf-8");
            } catch (UnsupportedEncodingException e1) { return null; }
            nTotalPacketSize += bSDCardShortcut.length;
            bSDCardShortcutLen = UnitTransfer.getInstance().intToByteArray(bSDCardShortcut.length, ByteOrder.BIG_ENDIAN);
            nTotalPacketSize += bSDCardShortcutLen.length;
        }

        // Sized from the running total; the type-0x1D branch below replaces it with a buffer that
        // also has room for the email.
        ByteBuffer bTotalPacket = ByteBuffer.allocate(nTotalPacketSize);

        byte[] bEmail = null;
        byte[] bEmailLen = new byte[1];
        // The email is placed right after the type byte, before any path sections, and only for
        // type 0x1D with a non-null email.
        if(nType == 0x1D && strEmail != null) {
            try {
                bEmail = strEmail.getBytes("utf-8");
            } catch(Exception e) {
                bEmail = strEmail.getBytes();
            }
            bEmailLen[0] = (byte)bEmail.length;
            bTotalPacket = ByteBuffer.allocate(nTotalPacketSize + bEmailLen.length + bEmail.length);
        }

        bTotalPacket.put(bType);
        if(nType == 0x1D && strEmail != null) {
            bTotalPacket.put(bEmailLen);
            bTotalPacket.put(bEmail);
        }

        // These conditions repeat the ones that built the sections, and the null checks skip a
        // section that was not built, e.g. the shortcut on levels above KitKat.
        if(isMountSecondaryStorage && nType > 0) {
            if(bSDCardRootPathLen != null && bSDCardRootPath != null) {
                bTotalPacket.put(bSDCardRootPathLen);
                bTotalPacket.put(bSDCardRootPath);
            }
            if(bSDCardShortcutLen != null && bSDCardShortcut != null) {
                bTotalPacket.put(bSDCardShortcutLen);
                bTotalPacket.put(bSDCardShortcut);
            }
        }
        return bTotalPacket.array();
    }

    // Creates a retry job bound to the service's shared DatagramSocket. The job is registered
    // under the sequence before its thread starts, so it is in place from the first send.
    public void callSendJob(BackgroundService service, DatagramPacket packet, char sequence, MessageSendJobCallback callback) {
        MessageSendJob job = new MessageSendJob(sequence, service.getDatagramSocket(), packet, callback);
        service.setSequenceMonitorCallback(sequence, job);
        Thread thread = new Thread(job);
        thread.start();
    }

    // Runs one message's resend loop and, as the SequenceMonitorCallback for its sequence,
    // receives that message's status. isReceivedResponse is the only state shared between the send
    // thread and whoever calls onStatus.
    private class MessageSendJob implements Runnable, SequenceMonitorCallback {

        private DatagramSocket mDatagramSocket = null;
        private DatagramPacket mDatagramPacket = null;
        private boolean isReceivedResponse = false;
        private MessageSendJobCallback callback = null;
        private char mSequence = 0;

        public MessageSendJob(char sequence, DatagramSocket mDatagramSocket, DatagramPacket mDatagramPacket, MessageSendJobCallback callback) {
            this.mSequence = sequence;
            this.mDatagramSocket = mDatagramSocket;
            this.mDatagramPacket = mDatagramPacket;
            this.callback = callback;
        }

        public boolean isReceivedResponse() {
            return isReceivedResponse;
        }

        public void setReceivedResponse(boolean isReceivedResponse) {
            this.isReceivedResponse = isReceivedResponse;
        }

        /**
         * Sends up to three times, checking for a response before each try and sleeping two
         * seconds after each, so an unanswered message ends after about six seconds. A send error
         * is logged and still counts as one try. The loop reports nothing itself; success or
         * failure reaches the listener only through onStatus.
         */
        @Override
        public void run() {
            // resend up to three times until a response arrives
            for(int i=0; i<3; i++) {
                if(isReceivedResponse()) break;
                try {
                    mDatagramSocket.send(mDatagramPacket);
                } catch (Exception e) {
                    Log.d("KHY", "메세지 보내기 에러"+e.toString());
                }
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

        }


        /**
         * A success sets the flag, so the loop stops at its next check; a failure leaves it clear,
         * so remaining resends still go out. The listener runs on a new thread either way, so it
         * never blocks whoever called onStatus.
         */
        @Override
        public void onStatus(boolean isSuccess) {
            if(isSuccess) {
                setReceivedResponse(true);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if(callback != null) callback.onSuccess(mSequence);
                    }
                }).start();
            } else {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if(callback != null) callback.onFailed(mSequence);
                        Log.d("KHY", "onStatus fail");
                    }
                }).start();
            }
        }
    }

    // A one-byte payload whose type 0x83 is stored as the signed byte -125, which is still 0x83 on
    // the wire.
    public DatagramPacket buildRequestCancleBtn(UDPMessageDomain param, char sequence, UDPMessageRequestFactoryCallback callback) {
        byte[] bType = {(byte)0x83};
        Log.i("KHY", "And(And->PC)파일 전송 취소 131");

        ByteBuffer buffer = ByteBuffer.allocate(bType.length);
        buffer.put(bType);

        if(callback != null) callback.onRequestPacketSend();

        return makeDatagramPacket(param, sequence, buffer.array());
    }



}
