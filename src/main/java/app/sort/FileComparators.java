/*
 * Maps a sort order to a new comparator on each call; any order without a case gets
 * DefaultComparator, and a null order throws NullPointerException at the switch.
 */
package app.sort;

import androidx.annotation.NonNull;

import app.util.PreferMedia;

/** 文件比较器 */
public class FileComparators {
  @NonNull
  public static FileComparator forSortType(PreferMedia.FileSort.Order value) {
    switch (value) {
      case NAME_DESC:
        return new NameDescComparator();
      case SIZE_ASC:
        return new SizeAscComparator();
      case SIZE_DESC:
        return new SizeDescComparator();
      case DATE_ASC:
        return new DateAscComparator();
      case DATE_DESC:
        return new DateDescComparator();
      default:
        return new DefaultComparator();
    }
  }
}
