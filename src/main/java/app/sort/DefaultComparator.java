package app.sort;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;

import java.io.File;

/** 默认（名称升序）文件比较类 */
class DefaultComparator extends FileComparator {
  @Override
  @IntRange(from = -1, to = 1)
  int compareFiles(@NonNull File o1, @NonNull File o2) {
    return Integer.signum(o1.getName().compareToIgnoreCase(o2.getName()));
  }
}
