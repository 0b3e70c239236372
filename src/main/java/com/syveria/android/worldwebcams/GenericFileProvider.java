/*
 * Subclass of FileProvider that adds no behaviour and gives the app its own provider class.
 */
package com.syveria.android.worldwebcams;

import androidx.core.content.FileProvider;

public class GenericFileProvider extends FileProvider {}
