package app.sort;

import androidx.annotation.NonNull;

import app.util.PreferMedia;

/** 文件比较器 */
public class FileComparators {
  @NonNull
  public static FileComparator forSortType(PreferMedia.FileSort.Order value) {
    FileComparator fileComparator;

    // A null value makes this switch throw NullPointerException.
    switch (value) {
      case NAME_DESC:
        fileComparator = new NameDescComparator();
        break;
      case SIZE_ASC:
        fileComparator = new SizeAscComparator();
        break;
      case SIZE_DESC:
        fileComparator = new SizeDescComparator();
        break;
      case DATE_ASC:
        fileComparator = new DateAscComparator();
        break;
      case DATE_DESC:
        fileComparator = new DateDescComparator();
        break;
      // Any order not listed above falls back to DefaultComparator.
      default:
        fileComparator = new DefaultComparator();
        break;
    }

    return fileComparator;
  }
}
