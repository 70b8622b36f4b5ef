package app.sort;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;

import java.io.File;

/** 名称（降序）文件比较类 */
class NameDescComparator extends FileComparator {
  @Override
  @IntRange(from = -1, to = 1)
  int compareFiles(@NonNull File o1, @NonNull File o2) {
    return Integer.signum(o2.getName().compareToIgnoreCase(o1.getName()));
  }
}
