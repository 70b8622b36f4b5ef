/*
 * Orders entries of the same kind by byte length, smallest first; File.length gives 0 for a
 * missing file.
 */
package app.sort;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;

import java.io.File;

/** 文件大小（升序）比较类 */
class SizeAscComparator extends FileComparator {
  @Override
  @IntRange(from = -1, to = 1)
  int compareFiles(@NonNull File o1, @NonNull File o2) {
    return Long.valueOf(o1.length()).compareTo(o2.length());
  }
}
