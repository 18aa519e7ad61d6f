/*
 * Screen that sends the file paths given in the "listOfFiles" intent extra through a
 * WifiDirectSend worker running on its own thread. One button steps through three states: start
 * when idle, cancel while running, and close the screen once the worker reports onFinish. The
 * worker's callbacks switch to the UI thread with runOnUiThread. An error with cancel set, cancel
 * itself and onFinish all clear _isRunning, which also stops the once-a-second progress ticker.
 */
package ca.norvatro.gsfmobile.transfer.Android;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import ca.norvatro.gsfmobile.R;
import ca.norvatro.gsfmobile.transfer.ActivityHelper;
import ca.norvatro.gsfmobile.transfer.ITransferSendCallback;

import java.util.ArrayList;

public class AndroidTransferSendActivity extends AppCompatActivity implements ITransferSendCallback {

    private ArrayList<String> _listOfFiles;
    private ProgressBar     _progressBar;
    private Boolean         _isRunning;
    private WifiDirectSend  _wifiDirectSend;
    /**
     * The chained assignment also gives _isRunning its initial false, because field initializers
     * run in declaration order and _isRunning has no initializer of its own.
     */
    private Boolean         _quitOnNextButtonPress = _isRunning = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_android_transfer_send);

        // Toolbar
        androidx.appcompat.app.ActionBar toolbar = getSupportActionBar();
        toolbar.setDisplayHomeAsUpEnabled(true);

        // Initialise progress bar
        _progressBar = findViewById(R.id.progressBar);

        // Get list of files
        _listOfFiles = getIntent().getStringArrayListExtra("listOfFiles");

        // Set up buttons
        findViewById(R.id.btnAjouter).setOnClickListener((View v) -> btnEnvoyer_Click());
    }

    //region Activité parente

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        ActivityHelper.callBack(requestCode, resultCode, data);
    }

    //endregion
    //region Sending data

    private void btnEnvoyer_Click() {

        // Checked first so that after a completed transfer the button only closes the screen.
        if (_quitOnNextButtonPress)
            finish();
        else if (_isRunning)
            cancel();
        else
            start();
    }

    private void start() {

        try {

            TextView lblErreur = findViewById(R.id.lblErreur);
            lblErreur.setText("");

            sendFiles(_listOfFiles);
        }
        catch(Exception ex) {
            // Any exception from building or starting the worker is shown, and the screen is reset
            // because cancel is set.
            onError(ex.getMessage(), true);
        }
    }

    //region Sending logic

    private void sendFiles(ArrayList<String> listOfFiles) {

        _wifiDirectSend = new WifiDirectSend(this, listOfFiles, this);

        // _isRunning becomes true only after _wifiDirectSend is assigned, so cancel, which is
        // reachable only while running, always has a worker to stop.
        _isRunning = true;
        Button btnAjouter = findViewById(R.id.btnAjouter);
        btnAjouter.setText(getString(R.string.cancel));

        Thread wifiThread = new Thread(_wifiDirectSend);
        wifiThread.start();

        _progressBar.setProgress(0);
        // The bar counts seconds out of 50, and showStatus resets it to 0. It therefore shows the
        // time spent in the current step: 12 seconds after the last status it reads 12 of 50.
        _progressBar.setMax(50);
        _progressBar.setVisibility(View.VISIBLE);
        // Created on the UI thread here, so the ticker runs there and can touch the bar directly.
        final Handler handler = new Handler();

        // Advance the progress bar every second while sending
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Rescheduling ends once _isRunning is false.
                if (_isRunning) {
                    _progressBar.setProgress(_progressBar.getProgress() + 1);
                    handler.postDelayed(this, 1000);
                }
            }
        }, 1000);
    }

    //endregion
    //endregion
    //region Implementation of 'ITransferCallback'

    @Override
    public void showStatus(String statusTxt) {

        runOnUiThread(() -> {
            TextView tvWifiDirectStatus = findViewById(R.id.lblStatut);
            tvWifiDirectStatus.setText(statusTxt);
            _progressBar.setProgress(0);
        });
    }

    @Override
    public void onError(String message, Boolean cancel) {

        runOnUiThread(() -> {
            TextView lblErreur = findViewById(R.id.lblErreur);
            lblErreur.setText(message);

            if (cancel)
            {
                // Already on the UI thread, so this inner block runs immediately.
                runOnUiThread(() -> {

                    _isRunning = false;
                    _progressBar.setVisibility(View.INVISIBLE);

                    ((TextView)findViewById(R.id.lblStatut)).setText(getString(R.string.standby));
                    ((Button)findViewById(R.id.btnAjouter)).setText(getString(R.string.envoyer));

                    // Null only if building the worker threw in sendFiles.
                    if (_wifiDirectSend != null)
                        _wifiDirectSend.stop();
                });
            }
        });
    }

    @Override
    public void onFinish() {

        runOnUiThread(() -> {
            _progressBar.setVisibility(View.INVISIBLE);

            // After success the button reads done, and the next press closes the screen instead of
            // sending again.
            _quitOnNextButtonPress = true;
            _isRunning = false;
            ((Button)findViewById(R.id.btnAjouter)).setText(R.string.done);
        });
    }

    @Override
    public void onFileSent(String filename) {

    }

    private void cancel() {

        // Resets the screen right away rather than waiting for a callback.
        _isRunning = false;
        _progressBar.setVisibility(View.INVISIBLE);

        ((TextView)findViewById(R.id.lblStatut)).setText(getString(R.string.standby));
        ((Button)findViewById(R.id.btnAjouter)).setText(getString(R.string.envoyer));

        _wifiDirectSend.stop();
    }

    //region Unimplemented methods of ITransferCallback

    @Override
    public void onCancelled() {

    }

    //endregion
    //endregion
    //region System events

    @Override
    public void onDestroy() {

        super.onDestroy();

        // Null when the screen closes before the button was ever pressed.
        if (_wifiDirectSend != null)
            _wifiDirectSend.stop();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    //endregion
}
