/*
 * Provides ready-made Comparator instances for sorting FileItem lists by name, size or
 * last-modified time, each in ascending and descending form, plus one ordering by date taken. The
 * first six keep a grouping before comparing keys: items whose isDot() is true come ahead of the
 * rest, then directories come ahead of files, and only two items in the same group are compared by
 * key. The descending versions negate just that key comparison, so the grouping stays the same in
 * both directions. The ones ending in 2 compare the key alone, with no grouping.
 */
package velvato.jiran.com.flyingfile.util;

import java.util.Comparator;

import velvato.jiran.com.flyingfile.model.FileItem;

/**
 * 파일 정렬 헬퍼 클래스
 */
public class FileItemCompareUtil {


    // region File 비교
    public static Comparator<? super FileItem> nameAsc = new Comparator<FileItem>() {
        // Two items that both have isDot() true skip the first two branches and are ordered by the
        // directory and name rules like any other pair.
        @Override
        public int compare(FileItem file1, FileItem file2) {
            int result = -1;
            // The dot check runs before the directory check, so an isDot() item comes before even
            // a directory.
            if (file1.isDot() && !file2.isDot()) {
                result = -1;
            } else if (file2.isDot() && !file1.isDot()) {
                result = 1;
            } else {
                // Directories sort before files whatever their names; a mixed pair never reaches
                // the name comparison.
                if (file1.isDirectory() && !file2.isDirectory()) {
                    result = -1;
                } else if (file2.isDirectory() && !file1.isDirectory()) {
                    result = 1;
                } else {
                    if (file1.isDirectory()) {
                        if (file2.isDirectory()) {
                            // Names are lowercased before String.compareTo, so "Apple" and "apple"
                            // compare equal and "B" sorts after "a"; the order is by UTF-16 code
                            // unit, not by locale rules.
                            result = String.valueOf(file1.getName().toLowerCase()).compareTo(file2.getName().toLowerCase());
                        }
                    } else {
                        if (file2.isDirectory()) {
                            result = 1;
                        } else {
                            result = String.valueOf(file1.getName().toLowerCase()).compareTo(file2.getName().toLowerCase());
                        }
                    }
                }
            }
            return result;
        }
    };

    /**
     * Same grouping as nameAsc; only the lowercased name order is reversed, so dot items and
     * directories still come first, with names running from z to a inside each group.
     */
    public static Comparator<? super FileItem> nameDesc = new Comparator<FileItem>() {
        @Override
        public int compare(FileItem file1, FileItem file2) {
            int result = -1;
            if (file1.isDot() && !file2.isDot()) {
                result = -1;
            } else if (file2.isDot() && !file1.isDot()) {
                result = 1;
            } else {
                if (file1.isDirectory() && !file2.isDirectory()) {
                    result = -1;
                } else if (file2.isDirectory() && !file1.isDirectory()) {
                    result = 1;
                } else {
                    if (file1.isDirectory()) {
                        if (file2.isDirectory()) {
                            // Multiplying by -1 flips the sign of the String comparison; equal
                            // names still give 0.
                            result = String.valueOf(file1.getName().toLowerCase()).compareTo(file2.getName().toLowerCase()) * (-1);
                        }
                    } else {
                        if (file2.isDirectory()) {
                            result = 1;
                        } else {
                            // Files get the same reversed name order as directories, in their own
                            // group after them.
                            result = String.valueOf(file1.getName().toLowerCase()).compareTo(file2.getName().toLowerCase()) * (-1);
                        }
                    }
                }
            }
            return result;
        }
    };


    /**
     * Orders by FileItem.length() within each group, smallest first. Long.compareTo returns -1, 0
     * or 1, so ties give 0 and a stable sort keeps their input order.
     */
    public static Comparator<? super FileItem> sizeAsc = new Comparator<FileItem>() {
        @Override
        public int compare(FileItem file1, FileItem file2) {
            int result = -1;
            if (file1.isDot() && !file2.isDot()) {
                result = -1;
            } else if (file2.isDot() && !file1.isDot()) {
                result = 1;
            } else {
                if (file1.isDirectory() && !file2.isDirectory()) {
                    result = -1;
                } else if (file2.isDirectory() && !file1.isDirectory()) {
                    result = 1;
                } else {
                    if (file1.isDirectory()) {
                        if (file2.isDirectory()) {
                            // Directories are compared by their own length() values too, whatever
                            // FileItem reports for a folder.
                            result = (Long.valueOf(file1.length()).compareTo(Long.valueOf(file2.length())));
                        }
                    } else {
                        if (file2.isDirectory()) {
                            result = 1;
                        } else {
                            result = (Long.valueOf(file1.length()).compareTo(Long.valueOf(file2.length())));
                        }
                    }
                }
            }
            return result;
        }
    };

    /**
     * Largest first inside each group; the dot and directory grouping is not reversed.
     */
    public static Comparator<? super FileItem> sizeDesc = new Comparator<FileItem>() {
        @Override
        public int compare(FileItem file1, FileItem file2) {
            int result = -1;
            if (file1.isDot() && !file2.isDot()) {
                result = -1;
            } else if (file2.isDot() && !file1.isDot()) {
                result = 1;
            } else {
                if (file1.isDirectory() && !file2.isDirectory()) {
                    result = -1;
                } else if (file2.isDirectory() && !file1.isDirectory()) {
                    result = 1;
                } else {
                    if (file1.isDirectory()) {
                        if (file2.isDirectory()) {
                            result = (Long.valueOf(file1.length()).compareTo(Long.valueOf(file2.length()))) * (-1);
                        }
                    } else {
                        if (file2.isDirectory()) {
                            result = 1;
                        } else {
                            result = (Long.valueOf(file1.length()).compareTo(Long.valueOf(file2.length()))) * (-1);
                        }
                    }
                }
            }
            return result;
        }
    };


    /**
     * Oldest first by lastModified() inside each group, using the same dot-then-directory
     * grouping.
     */
    public static Comparator<? super FileItem> lastModifiedAsc = new Comparator<FileItem>() {
        @Override
        public int compare(FileItem file1, FileItem file2) {
            int result = -1;
            if (file1.isDot() && !file2.isDot()) {
                result = -1;
            } else if (file2.isDot() && !file1.isDot()) {
                result = 1;
            } else {
                if (file1.isDirectory() && !file2.isDirectory()) {
                    result = -1;
                } else if (file2.isDirectory() && !file1.isDirectory()) {
                    result = 1;
                } else {
                    if (file1.isDirectory()) {
                        if (file2.isDirectory()) {
                            result = (Long.valueOf(file1.lastModified()).compareTo(Long.valueOf(file2.lastModified())));
                        }
                    } else {
                        if (file2.isDirectory()) {
                            result = 1;
                        } else {
                            result = (Long.valueOf(file1.lastModified()).compareTo(Long.valueOf(file2.lastModified())));
                        }
                    }
                }
            }
            return result;
        }
    };

    /**
     * Newest first inside each group. For example, values 200 and 100 give compareTo 1, which is
     * negated to -1, so the item with 200 comes first.
     */
    public static Comparator<? super FileItem> lastModifiedDesc = new Comparator<FileItem>() {
        @Override
        public int compare(FileItem file1, FileItem file2) {
            int result = -1;
            if (file1.isDot() && !file2.isDot()) {
                result = -1;
            } else if (file2.isDot() && !file1.isDot()) {
                result = 1;
            } else {
                if (file1.isDirectory() && !file2.isDirectory()) {
                    result = -1;
                } else if (file2.isDirectory() && !file1.isDirectory()) {
                    result = 1;
                } else {
                    if (file1.isDirectory()) {
                        if (file2.isDirectory()) {
                            result = (Long.valueOf(file1.lastModified()).compareTo(Long.valueOf(file2.lastModified()))) * (-1);
                        }
                    } else {
                        if (file2.isDirectory()) {
                            result = 1;
                        } else {
                            result = (Long.valueOf(file1.lastModified()).compareTo(Long.valueOf(file2.lastModified()))) * (-1);
                        }
                    }
                }
            }
            return result;
        }
    };

    /**
     * Case-insensitive name order over the whole list, with no dot or directory grouping, so
     * folders and files interleave by name.
     */
    public static Comparator<? super FileItem> nameAsc2 = new Comparator<FileItem>() {
        @Override
        public int compare(FileItem file1, FileItem file2) {
            return String.valueOf(file1.getName().toLowerCase()).compareTo(file2.getName().toLowerCase());
        }
    };

    /**
     * Reverse of nameAsc2; negating compareTo keeps 0 for equal names.
     */
    public static Comparator<? super FileItem> nameDesc2 = new Comparator<FileItem>() {
        @Override
        public int compare(FileItem file1, FileItem file2) {
            return String.valueOf(file1.getName().toLowerCase()).compareTo(file2.getName().toLowerCase()) * (-1);
        }
    };

    /**
     * Sizes alone, smallest first, with folders mixed in among files.
     */
    public static Comparator<? super FileItem> sizeAsc2 = new Comparator<FileItem>() {
        @Override
        public int compare(FileItem file1, FileItem file2) {
            return (Long.valueOf(file1.length()).compareTo(Long.valueOf(file2.length())));
        }
    };

    /**
     * Sizes alone, largest first.
     */
    public static Comparator<? super FileItem> sizeDesc2 = new Comparator<FileItem>() {
        @Override
        public int compare(FileItem file1, FileItem file2) {
            return (Long.valueOf(file1.length()).compareTo(Long.valueOf(file2.length()))) * (-1);
        }
    };

    /**
     * lastModified() alone, oldest first.
     */
    public static Comparator<? super FileItem> lastModifiedAsc2 = new Comparator<FileItem>() {
        @Override
        public int compare(FileItem file1, FileItem file2) {
            return (Long.valueOf(file1.lastModified()).compareTo(Long.valueOf(file2.lastModified())));
        }
    };

    /**
     * lastModified() alone, newest first.
     */
    public static Comparator<? super FileItem> lastModifiedDesc2 = new Comparator<FileItem>() {
        @Override
        public int compare(FileItem file1, FileItem file2) {
            return (Long.valueOf(file1.lastModified()).compareTo(Long.valueOf(file2.lastModified()))) * (-1);
        }
    };
    // endregion

    // region 최근 이미지 정렬
    public static Comparator<? super FileItem> sectionAsc = new Comparator<FileItem>() {
        // Orders by getDateTaken() with the comparison negated, so the largest date-taken value
        // comes first; equal values give 0.
        @Override
        public int compare(FileItem file1, FileItem file2) {
            return Long.valueOf(file1.getDateTaken()).compareTo(Long.valueOf(file2.getDateTaken())) * (-1);
        }
    };
    // endregion 최근 이미지 정렬
}
