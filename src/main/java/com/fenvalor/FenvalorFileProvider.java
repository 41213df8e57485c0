package com.fenvalor;

import androidx.core.content.FileProvider;

/**
 * Used to provide files from internal storage for sharing by generating a content URI through
 * {@link androidx.core.content.FileProvider#getUriForFile(Context, String, File)}
 */

public class FenvalorFileProvider extends FileProvider {

}
