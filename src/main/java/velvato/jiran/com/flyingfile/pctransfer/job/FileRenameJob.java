/*
 * Renames a file or folder when run, then answers the request in param with one UDP datagram that
 * carries a numeric result and, on success, details of the renamed item. Plain paths are renamed
 * through java.io.File, and paths that FileManager reports as external are renamed through
 * DocumentFile. A successful rename is also written into the MediaStore image or video table and
 * announced to the media scanner. The listener, when set, hears of every attempt whatever its
 * outcome.
 */
package velvato.jiran.com.flyingfile.pctransfer.job;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.provider.DocumentFile;

import java.io.File;
import java.net.DatagramPacket;
import java.text.SimpleDateFormat;

import velvato.jiran.com.flyingfile.callback.WithAgentFragmentCallback;
import velvato.jiran.com.flyingfile.pctransfer.service.BackgroundService;
import velvato.jiran.com.flyingfile.pctransfer.udp.UDPMessageDomain;
import velvato.jiran.com.flyingfile.pctransfer.udp.UDPMessageResponseFactory;
import velvato.jiran.com.flyingfile.util.DocumentUtil;
import velvato.jiran.com.flyingfile.util.FileManager;
import velvato.jiran.com.flyingfile.util.FileTypeUtil;
import velvato.jiran.com.flyingfile.util.PermissionUtil;

@SuppressLint("SimpleDateFormat")
public class FileRenameJob implements Runnable {
	private BackgroundService service = null;
	private UDPMessageDomain param = null;
	private String str_OriginPath = null;
	private String str_NewPath = null;
	private WithAgentFragmentCallback mWithPCFragmentListener = null;
	private char sequence = (char) 0;

	public FileRenameJob(BackgroundService service, UDPMessageDomain param, char sequence, String str_OriginPath, String str_NewPath, WithAgentFragmentCallback withPCFragmentListener) {
		this.service = service;
		this.param = param;
		this.sequence = sequence;
		this.str_OriginPath = str_OriginPath;
		this.str_NewPath = str_NewPath;
		mWithPCFragmentListener = withPCFragmentListener;
	}

	@Override
	public void run() {
		File file_OriginFile = new File(str_OriginPath);
		File file_NewPath = new File(str_NewPath);

		// Result codes set below: 1 means renamed; 2 or 3 mean the target exists, 3 when the
		// origin is a folder; 4 means the origin has no write permission; 5 or 0 mean the rename
		// failed or the origin is missing, with 0 chosen when the origin is a directory.
		int result = 0;
		boolean isFolder = file_OriginFile.isDirectory();

		if (FileManager.getInstance().isExternelURI(service, file_NewPath) == false) {
			// A zero-length file already at the target is deleted first, so an empty leftover does
			// not count as an existing target below.
			if (file_NewPath.exists() == true && file_NewPath.length() == 0) {
				file_NewPath.delete();
			}

			if (file_OriginFile.exists() == true) {
				if (file_NewPath.exists() == true) {
					if (isFolder) {
						result = 3;
					} else {
						result = 2;
					}
				} else {
					if (file_OriginFile.renameTo(file_NewPath) == true) {
						result = 1;
					} else if (file_OriginFile.isDirectory() == true) {
						result = 0;
					} else {
						result = 5;
					}
				}
			} else {
				if (file_OriginFile.isDirectory() == true) {
					result = 0;
				} else {
					result = 5;
				}
			}

			// Runs after the rename attempt and replaces whatever result was set before, including
			// 1.
			if (PermissionUtil.getInstance().isFileWritePermission(file_OriginFile.getAbsolutePath()) == false) {
				result = 4;
			}
		} else {
			DocumentFile oldDoc = DocumentUtil.getDocumentFile(service, str_OriginPath);
			DocumentFile newDoc = DocumentUtil.getDocumentFile(service, str_NewPath);

			// Same empty-target cleanup as above, done through the DocumentFile resolved for the
			// new path.
			if (newDoc != null && file_NewPath.exists() == true && file_NewPath.length() == 0) {
				newDoc.delete();
			}

			if (file_OriginFile.exists() == true) {
				if (file_NewPath.exists() == true) {
					if (isFolder) {
						result = 3;
					} else {
						result = 2;
					}
				} else {
					if (oldDoc != null && file_NewPath != null) {
						// DocumentFile.renameTo takes only a display name, so only the last
						// component of the new path is applied and the item keeps its current
						// parent folder.
						if(oldDoc.renameTo(file_NewPath.getName()) == true){
							result = 1;
						}else if (file_OriginFile.isDirectory() == true) {
							result = 0;
						} else {
							result = 5;
						}
					}else{
						// No DocumentFile could be resolved for the origin, so the rename counts
						// as failed.
						result = 5;
					}
				}
			} else {
				if (file_OriginFile.isDirectory() == true) {
					result = 0;
				} else {
					result = 5;
				}
			}
		}

		// Called for every attempt, successful or not, before the response is built.
		if(mWithPCFragmentListener != null){
			mWithPCFragmentListener.onRenameFileFromPC(str_OriginPath,str_NewPath);
		}

		String str_Result = null;
		if (result == 1) {
			File renamed_File = new File(str_NewPath);
			String str_FilePath = renamed_File.getAbsolutePath();
			FileTypeUtil fileTypeUtil = new FileTypeUtil();
			String str_FileType = fileTypeUtil.getStrFileType(renamed_File);

			ContentResolver resolver = service.getContentResolver();

			// The type code picks which MediaStore table has its row for the old path repointed to
			// the new path; other types skip this update, and update failures are swallowed so the
			// response still goes out.
			switch (fileTypeUtil.getFilyType(renamed_File)) {
				case 21:
					String strOriginPath = str_OriginPath;
					// Single quotes are doubled for the SQL string literal in the selection, e.g.
					// it's.jpg becomes it''s.jpg.
					strOriginPath = strOriginPath.replace("'", "''");

					String selection = android.provider.MediaStore.Images.Media.DATA + "='" + strOriginPath + "'";
					ContentValues values = new ContentValues();
					values.put(android.provider.MediaStore.Images.Media.DATA, str_NewPath);
					try {
						resolver.update(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values, selection, null);
					} catch (Exception e) {
					}
					break;
				case 22:
					strOriginPath = str_OriginPath;
					strOriginPath = strOriginPath.replace("'", "''");

					selection = android.provider.MediaStore.Video.Media.DATA + "='" + strOriginPath + "'";
					values = new ContentValues();
					values.put(MediaStore.Video.Media.DATA, str_NewPath);
					try {
						resolver.update(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values, selection, null);
					} catch (Exception e) {
					}

					break;
				
			}

			// Scanning both paths lets the scanner drop the old entry and index the new one.
			service.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + str_OriginPath)));
			service.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + str_NewPath)));

			long long_FileSize = renamed_File.length();
			long long_FileLastModified = renamed_File.lastModified();
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			String str_FileDate = dateFormat.format(long_FileLastModified);

			// Reply payload joined by |: origin path, absolute new path, size in bytes, type text,
			// last-modified time as yyyy-MM-dd HH:mm, then the End marker.
			str_Result = str_OriginPath + "|" + str_FilePath + "|" + long_FileSize + "|" + str_FileType + "|" + str_FileDate + "|End";
		}

		// Sent for every result; str_Result stays null unless the rename succeeded, and send
		// errors are only printed.
		DatagramPacket packet = UDPMessageResponseFactory.getInstance().buildResponseRenameFile(param, sequence, result, str_Result);
		try {
			service.getDatagramSocket().send(packet);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
