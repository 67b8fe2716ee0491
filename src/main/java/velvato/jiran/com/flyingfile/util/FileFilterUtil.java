/*
 * Decides which File entries to accept for listing screens. Folders always pass the folder
 * filters. Files pass by size, by a fixed list of document extensions, or by a window of recent
 * days on their last-modified date. The FileFilter factories wrap the public filterCode checks,
 * and these build on filterCodeOnlyFile, so missing, empty and directory entries are turned away
 * before any name or date test.
 */
package velvato.jiran.com.flyingfile.util;

import java.io.File;
import java.io.FileFilter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class FileFilterUtil {

    /**
     * Created by the first getInstance call and returned by every later call.
     */
    private static FileFilterUtil instance = null;

    public static FileFilterUtil getInstance() {
        if (instance == null) {
            instance = new FileFilterUtil();
        }
        return instance;
    }

    public FileFilter getBaseFileFilter() {
        return new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                return filterCodeBase(pathname);
            }
        };
    }

    /**
     * 문서 관련 파일 필터
     */
    public FileFilter getDocumentFileOrFolderFilter() {
        return new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                // Any existing directory passes, even one holding no documents; only files go
                // through the extension test.
                if (filterCodeOnlyFolder(pathname)) {
                    return true;
                } else {
                    return filterCodeDocument(pathname);
                }
            }
        };
    }


    /**
     * 폴더 또는 최근 파일을 필터링
     */
    public FileFilter getFolderOrRecentFileFilter(final int recentDay) {
        return new FileFilter() {
            @Override
            public boolean accept(File pathname) {

                if (filterCodeOnlyFolder(pathname)) {
                    return true;
                } else {
                    return filterCodeRecentFile(pathname, recentDay);
                }
            }
        };
    }


    /**
     * 파일의 수정일이 최근 recentDay일 이내이면 true
     */
    private boolean filterCodeRecentFile(File target, int recentDay) {

        boolean result = false;

        // Null, missing, empty and directory targets are rejected before any date work.
        if (filterCodeOnlyFile(target) == false) {
            return false;
        }

        long filedate = target.lastModified();
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");

        Date fileDate = null;
        Date currentDate = null;

        try {
            // Formatting to yyyyMMdd and parsing back drops the time of day in the default time
            // zone, so both values become midnight of their calendar day.
            fileDate = df.parse(df.format(filedate));
            currentDate = df.parse(df.format(System.currentTimeMillis()));

        } catch (ParseException e) {
            return false;
        }

        Calendar dateCal = Calendar.getInstance();

        dateCal.setTime(fileDate);
        dateCal.add(Calendar.DATE, 0);
        // Adding zero days leaves the day unchanged. The day becomes a yyyyMMdd integer, whose
        // numeric order matches calendar order, so plain int comparisons work.
        int int_fileDate = Integer.parseInt(df.format(dateCal.getTime()));

        dateCal.setTime(currentDate);
        dateCal.add(Calendar.DATE, 0);
        int int_currentDate_to = Integer.parseInt(df.format(dateCal.getTime()));

        dateCal.setTime(currentDate);
        // With recentDay 7 the window runs from seven days ago through today inclusive, eight
        // calendar days in all. A recentDay of 0 accepts only today, and a file dated after today
        // fails the upper bound.
        dateCal.add(Calendar.DATE, recentDay * (-1));
        int int_currentDate_from = Integer.parseInt(df.format(dateCal.getTime()));

        if (int_currentDate_from <= int_fileDate && int_currentDate_to >= int_fileDate) {
            result = true;
        }
        return result;
    }


    /**
     * 폴더만 Filter
     */
    public boolean filterCodeOnlyFolder(File target) {
        if (target == null || !target.exists()) return false;
        return target.isDirectory();
    }


    /**
     * 문서관련 Filter
     */
    public boolean filterCodeDocument(File target) {

        // Empty files are rejected here even when the extension matches.
        if (!filterCodeOnlyFile(target))
            return false;

        return filterCodeDocument(target.getName());
    }

    /**
     * 문서관련 Filter
     */
    public boolean filterCodeDocument(String target) {
        // Matching is case sensitive on the exact suffix, so "report.PDF" is rejected; target must
        // be non-null because endsWith is called on it directly.
        if (target.endsWith(".txt") ||
                target.endsWith(".pdf") ||
                target.endsWith(".doc") ||
                target.endsWith(".docx") ||
                target.endsWith(".xls") ||
                target.endsWith(".xlsx") ||
                target.endsWith(".ppt") ||
                target.endsWith(".pptx") ||
                target.endsWith(".hwp")) {
            return true;
        } else {
            return false;
        }

    }


    /**
     * (기본 필터) 폴더이거나 0byte 파일이 아닌경우
     */
    public boolean filterCodeBase(File target) {
        // target must be non-null. A missing path is not a directory and its length() is 0, so it
        // is rejected.
        if (target.isDirectory()) {
            return true;
        } else {
            if (target.length() != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * 파일만 필터링
     */
    public boolean filterCodeOnlyFile(File target) {

        // length() is 0 for a missing path as well as for an empty file, so both fall out here.
        if (target == null || !target.exists() || target.length() == 0) {
            return false;
        }

        if (target.isDirectory()) {
            return false;
        } else {
            return true;
        }
    }


    /**
     * 파일만 필터링
     */
    public boolean filterCodeOnlyFile(String target) {
        if (target == null) {
            return false;
        }
        File file = new File(target);
        return filterCodeOnlyFile(file);
    }

}
