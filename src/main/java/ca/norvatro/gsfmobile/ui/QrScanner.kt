/*
 * Opens the back camera, decodes one two-dimensional barcode and returns its text to the calling
 * screen as a result extra under KEY_FILE_PATH, then finishes. onCreate asks for camera permission
 * if it is missing, binds the views and builds the scanner. onResume then starts the preview and
 * onPause releases the camera, so the scanner must exist before onResume runs. The scanner and the
 * check image live in the companion object, so all instances share them.
 */
package ca.norvatro.gsfmobile.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.MenuItem
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import ca.norvatro.gsfmobile.R
import com.budiyev.android.codescanner.AutoFocusMode
import com.budiyev.android.codescanner.CodeScanner
import com.budiyev.android.codescanner.CodeScannerView
import com.budiyev.android.codescanner.DecodeCallback
import com.budiyev.android.codescanner.ErrorCallback
import com.budiyev.android.codescanner.ScanMode

class QrScanner : AppCompatActivity() {

    companion object {
        const val KEY_FILE_PATH = "KEY_FILE_PATH"
        /**
         * Reassigned on each onCreate; reading it before the first onCreate throws, since it is
         * lateinit.
         */
        lateinit var mCodeScanner: CodeScanner
        lateinit var checkDownload: ImageView

    }
    private lateinit var scannerView : CodeScannerView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_qr_scanner)
        if(getSupportActionBar() != null){
            getSupportActionBar()?.setDisplayHomeAsUpEnabled(true);
        }
        val permissions = mutableListOf<String>()
        permissions.add(Manifest.permission.CAMERA)
        for (i in permissions) {
            val result = checkSelfPermission(i)
            if (result == PackageManager.PERMISSION_GRANTED) continue
            // Asks for the whole list once, with request code 5, as soon as any entry is not
            // granted, then breaks so only one dialog appears.
            this.requestPermissions(permissions.toTypedArray(), 5)
            break
        }

        scannerView = findViewById(R.id.scanner_view)
        checkDownload = findViewById(R.id.download_check)

        codeScanner()

        // In single scan mode the preview stops after a decode or error; tapping the view restarts
        // it.
        scannerView.setOnClickListener{
            mCodeScanner.startPreview()
        }
    }

    private fun codeScanner() {
        val formats = CodeScanner.ALL_FORMATS
        mCodeScanner = CodeScanner(applicationContext, scannerView).apply {
            camera = CodeScanner.CAMERA_BACK
            setFormats(CodeScanner.TWO_DIMENSIONAL_FORMATS)
            autoFocusMode = AutoFocusMode.SAFE
            scanMode = ScanMode.SINGLE
            isAutoFocusEnabled = true
            isFlashEnabled = false
            // On the first decode this vibrates, stores the decoded text with RESULT_OK and closes
            // the screen.
            decodeCallback = DecodeCallback {
                vibrate()
                val returnIntent = Intent()
                returnIntent.putExtra(KEY_FILE_PATH, it.text)
                setResult(RESULT_OK, returnIntent)
                finish()

                    }

            // Posted to the UI thread because the callback may arrive on another thread.
            errorCallback = ErrorCallback { runOnUiThread {
                Toast.makeText(applicationContext,
                    "Camera initialization error: ${it.message}",
                    Toast.LENGTH_LONG)
                    .show() } }
        }
    }

    private fun vibrate(){
        val v = applicationContext.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        // A 50 ms pulse at the default strength.
        v.vibrate(VibrationEffect.createOneShot(50, VibrationEffect.DEFAULT_AMPLITUDE))
    }

    override fun onResume() {
        super.onResume()
        mCodeScanner.startPreview()
    }

    override fun onPause() {
        // Frees the camera before the superclass pause so other apps can open it.
        mCodeScanner.releaseResources()
        super.onPause()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        super.onOptionsItemSelected(item)
        // Every menu item, including the up arrow, goes back; with no result set, the caller gets
        // RESULT_CANCELED.
        onBackPressed()
        return true
    }

}
