/*
 * Opens the system chooser to send one file with ACTION_SEND. The file is exposed through a
 * FileProvider content URI under the authority "<packageName>.provider", with read permission
 * granted to the receiving app.
 */
package ca.norvatro.gsfmobile.handler.Dialogs.ExportFeature.Functions

import android.content.Context
import android.content.Intent

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider

import java.io.File

// Share the File via Intent, the user can choose the web client to share the file
class ShareHandler: AppCompatActivity() {

    fun shareContent(file: File, ctx: Context, content: String, extension: String, title: String = "Share via"){
        // Does nothing when the file is missing or content is empty, so no chooser opens.
        if (file.exists() && content.isNotEmpty()) {
            val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.provider", file)
            val intent = Intent(Intent.ACTION_SEND).apply {
                // MIME type is built from the extension, e.g. "gpx" gives "application/gpx".
                type = "application/$extension"
                putExtra(Intent.EXTRA_TEXT, content)
                putExtra(Intent.EXTRA_STREAM, uri)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            ctx.startActivity(Intent.createChooser(intent, title))
        }
    }
}
