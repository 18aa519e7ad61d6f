/*
 * Calls getFiles, then empties _allExportableFilesList before
 * initializeAllExportableElementsInList runs again.
 */
package ca.norvatro.gsfmobile.ui

internal class RefreshExportableFiles(private val sendData: SendData) {
    fun run() {
        sendData.getFiles()
        sendData._allExportableFilesList.clear()
        sendData.initializeAllExportableElementsInList()
    }
}
