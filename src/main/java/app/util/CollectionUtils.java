/*
 * List helpers driven by a Filter that either copy the accepted elements, in source order, into
 * another list or remove them in place.
 */
package app.util;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/** 集合工具类 */
public class CollectionUtils {
  /** 将元素从 src 添加到 dest 中，只添加复合过滤条件的元素 */
  public static <T> void addMatching(@NonNull List<T> src, @NonNull List<T> dest, @Nullable Filter<T> filter) {
    // A null filter copies every element of src.
    if (filter != null) {
      for (T elem : src) {
        if (filter.accept(elem)) {
          dest.add(elem);
        }
      }
    } else {
      dest.addAll(src);
    }
  }

  /** 将元素从 src 数组中添加到 dest 中，只添加复合过滤条件的元素 */
  public static <T> void addMatchingArray(@NonNull T[] src, @NonNull List<T> dest, @Nullable Filter<T> filter) {
    // Arrays.asList wraps the array as a list view without copying, then the list version does the
    // work.
    addMatching(Arrays.asList(src), dest, filter);
  }

  /** 删除集合中符合过滤条件的元素 */
  public static <T> void removeMatching(@NonNull List<T> collection, @NonNull Filter<T> filter) {
    // Removing through the iterator avoids ConcurrentModificationException; the list must support
    // removal, so fixed-size lists such as Arrays.asList throw UnsupportedOperationException.
    Iterator<T> iterator = collection.iterator();

    while (iterator.hasNext()) {
      T elem = iterator.next();

      if (filter.accept(elem)) {
        iterator.remove();
      }
    }
  }

  /** 元素过滤 */
  public interface Filter<T> {
    /** 是否接受元素 */
    boolean accept(@NonNull T object);
  }
}
