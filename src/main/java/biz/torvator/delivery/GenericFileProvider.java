/*
 * Subclasses FileProvider without adding anything, so it behaves as FileProvider does under its
 * own class name.
 */
package biz.torvator.delivery;

import android.support.v4.content.FileProvider;

public class GenericFileProvider extends FileProvider {
}
