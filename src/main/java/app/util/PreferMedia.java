package app.util;

import org.s401.szmj.R;

/** 媒体文件相关的偏好与资源 */
public final class PreferMedia {
  public static final class ArrayResources {
    public static final int units = R.array.units;
  }

  public static final class FileSort {
    public enum Order {
      NAME_ASC, NAME_DESC, SIZE_ASC, SIZE_DESC, DATE_ASC, DATE_DESC
    }
  }
}
