/*
 * Declares the file operations (existence checks and Uri lookup) that callers reach through a
 * swappable implementation instead of calling a concrete handler directly.
 */
package ca.norvatro.gsfmobile.handler.Lists.Files.Interface

import android.content.Context
import android.net.Uri

import java.io.File
import java.nio.file.Path

interface IFilesComplexFunctionWrapper {
    fun fileExists(file: File): Boolean
    fun getUriFromFile(context: Context, apk: File): Uri
    fun fileExistsWithinPathWithName(context: Context, directoryPath: Path, fileName: String) : Boolean
}
