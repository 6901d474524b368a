/*
 * Subclasses FileProvider unchanged, giving the app its own provider class.
 */
package com.alriria.common.iattools.lib.files;

import androidx.core.content.FileProvider;

public class GenericFileProvider extends FileProvider {
}
