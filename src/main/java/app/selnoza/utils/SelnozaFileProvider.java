/*
 * Plain subclass of androidx FileProvider that adds no behaviour.
 */
package app.selnoza.utils;

import androidx.core.content.FileProvider;

public class SelnozaFileProvider extends FileProvider {
}
