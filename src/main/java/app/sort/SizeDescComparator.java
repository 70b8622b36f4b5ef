/*
 * Orders entries of the same kind by byte length, largest first, by swapping the comparison
 * operands.
 */
package app.sort;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;

import java.io.File;

/** 文件大小（降序）比较类 */
class SizeDescComparator extends FileComparator {
  @Override
  @IntRange(from = -1, to = 1)
  int compareFiles(@NonNull File o1, @NonNull File o2) {
    return Long.valueOf(o2.length()).compareTo(o1.length());
  }
}
