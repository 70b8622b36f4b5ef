/*
 * Static helpers for theme attribute lookup, lowercase file extensions and readable sizes built
 * from a units array in resources.
 */
package app.util;

import android.content.Context;
import android.content.res.TypedArray;

import androidx.annotation.AttrRes;
import androidx.annotation.NonNull;

import java.util.Locale;

/** Android 工具类 */
public class AndroidUtils {
  /** 根据指定的属性 ID 从当前主题中获取属性的资源 ID */
  public static int getResourceIdFromAttr(@NonNull Context context, @AttrRes int attrId) {
    TypedArray typedArray = context.getTheme().obtainStyledAttributes(new int[]{attrId});
    int resourceId = typedArray.getResourceId(0, 0);
    // The TypedArray must be recycled after reading; the result is 0 when the theme resolves no
    // resource for the attribute.
    typedArray.recycle();
    return resourceId;
  }

  /** 获得文件扩展名 */
  @NonNull
  public static String getFileExtension(@NonNull String name) {
    String extension = "";
    // Uses the last dot, so "a.tar.GZ" gives "gz", while a name with no dot or ending in a dot
    // gives an empty result.
    int i = name.lastIndexOf(".");

    if (i != -1) {
      extension = name.substring(i + 1, name.length()).toLowerCase(Locale.getDefault());
    }

    return extension;
  }

  /** 格式化文件大小字符 */
  @NonNull
  public static String formatFileSize(@NonNull Context context, long size) {
    String[] units = context.getResources().getStringArray(PreferMedia.ArrayResources.units);

    // Tries the largest unit first; e.g. 1536 stops at i = 1 and rounds 1.5 to 2, giving "2 " plus
    // units[1].
    for (int i = units.length - 1; i >= 0; i--) {
      if (size >= Math.pow(1024, i)) {
        return Math.round(size / Math.pow(1024, i)) + " " + units[i];
      }
    }

    // Reached for zero and negative sizes, which no power of 1024 fits.
    return size + " " + units[0];
  }
}
