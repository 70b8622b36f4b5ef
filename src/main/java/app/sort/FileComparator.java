/*
 * Puts directories before files and leaves ordering within each group to a subclass's
 * compareFiles; the package-private constructor keeps subclasses inside this package.
 */
package app.sort;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;

import java.io.File;
import java.util.Comparator;

/** 文件比较抽象类 */
public abstract class FileComparator implements Comparator<File> {
  FileComparator() {
  }

  /** 目录排在文件之前，同类时交给子类比较 */
  @Override
  @IntRange(from = -1, to = 1)
  public int compare(@NonNull File o1, @NonNull File o2) {
    if (o1.isDirectory() && !o2.isDirectory()) {
      return -1;
    }

    if (!o1.isDirectory() && o2.isDirectory()) {
      return 1;
    }

    // Reached when both are directories or both are files.
    return compareFiles(o1, o2);
  }

  @IntRange(from = -1, to = 1)
  abstract int compareFiles(@NonNull File o1, @NonNull File o2);
}
