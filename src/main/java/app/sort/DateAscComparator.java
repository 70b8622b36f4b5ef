/*
 * Orders files by last-modified time, oldest first, after FileComparator has already put
 * directories ahead of files.
 */
package app.sort;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;

import java.io.File;

/** 日期（升序）文件比较类 */
public class DateAscComparator extends FileComparator {
  @Override
  @IntRange(from = -1, to = 1)
  int compareFiles(@NonNull File o1, @NonNull File o2) {
    return Long.valueOf(o1.lastModified()).compareTo(o2.lastModified());
  }
}
