/*
 * Orders entries of the same kind by last-modified time, newest first, by swapping the comparison
 * operands.
 */
package app.sort;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;

import java.io.File;

/** 日期（降序）文件比较类 */
class DateDescComparator extends FileComparator {
  @Override
  @IntRange(from = -1, to = 1)
  int compareFiles(@NonNull File o1, @NonNull File o2) {
    return Long.valueOf(o2.lastModified()).compareTo(o1.lastModified());
  }
}
