/*
 * Forwards every interface call through a companion object to a single replaceable delegate, which
 * defaults to FilesHandler. Callers use the companion's static-style methods, and setInstance
 * swaps the delegate, for example to substitute a different implementation.
 */
package ca.norvatro.gsfmobile.handler.Lists.Files.Wrapper

import android.content.Context
import android.net.Uri

import ca.norvatro.gsfmobile.handler.Lists.Files.FilesHandler
import ca.norvatro.gsfmobile.handler.Lists.Files.Interface.IFilesComplexFunctionWrapper

import java.io.File
import java.nio.file.Path

abstract class AbstractFileComplexFunctionWrapper : IFilesComplexFunctionWrapper {
    companion object : IFilesComplexFunctionWrapper {
        /**
         * Holds the one shared delegate; it is process-wide, so a replacement affects every later
         * caller until it is set again.
         */
        private var instance: IFilesComplexFunctionWrapper = FilesHandler
        /**
         * Takes effect only for calls made after it returns.
         */
        fun setInstance(wrapper: IFilesComplexFunctionWrapper) {
            instance = wrapper
        }
        override fun fileExists(file: File) = instance.fileExists(file);
        override fun getUriFromFile(context: Context, apk: File) = instance.getUriFromFile(context, apk);
        override fun fileExistsWithinPathWithName(context: Context, directoryPath: Path, fileName: String) = instance.fileExistsWithinPathWithName(context, directoryPath, fileName);
    }
}
