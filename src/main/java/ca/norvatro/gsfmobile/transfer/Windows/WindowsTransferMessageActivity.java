/*
 * Screen that sends a fixed text message to a Windows computer by running LanTransferMessage on a
 * new thread as soon as it is created. A single button starts or cancels depending on _isRunning,
 * and its label and the progress bar follow that state. The worker reports through the
 * ITransferSendCallback methods from its own thread, so each one posts its view changes with
 * runOnUiThread. onDestroy stops any worker still running.
 */
package ca.norvatro.gsfmobile.transfer.Windows;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import ca.norvatro.gsfmobile.R;
import ca.norvatro.gsfmobile.transfer.ActivityHelper;
import ca.norvatro.gsfmobile.transfer.ITransferSendCallback;

public class WindowsTransferMessageActivity extends AppCompatActivity implements ITransferSendCallback {

    private LanTransferMessage _lanTransferMessage;
    /**
     * Read and written only on the UI thread: in onCreate, in the click handler and inside
     * runOnUiThread blocks.
     */
    private Boolean _isRunning = false;
    private ProgressBar _progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifi_message);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Button btnAjouter = findViewById(R.id.btnAjouter);
        btnAjouter.setOnClickListener(view -> btnEnvoyer_Click());
        _progressBar = findViewById(R.id.progressBar);

        // Start the process right away, the whole point of this Activity is to be a wrapper for starting the transfer.
        btnEnvoyer_Click();
    }

    private void btnEnvoyer_Click() {
        // The same button acts as start or cancel.
        if (_isRunning) {
            cancel();
        } else {
            start();
        }
    }

    private void start() {
        try {
            ((TextView) findViewById(R.id.lblErreur)).setText("");
            // A failure while starting is reported as halting, which resets the button, status and
            // progress bar.
            sendMessage();
        } catch (Exception ex) {
            onError(ex.getMessage(), true);
        }
    }

    private void sendMessage() {
        // A new instance on each start, so a stopped worker is never reused.
        _lanTransferMessage = new LanTransferMessage(this, "Personne en approche.", this);

        _isRunning = true;
        ((Button) findViewById(R.id.btnAjouter)).setText(getString(R.string.cancel));
        _progressBar.setVisibility(View.VISIBLE);
        // Runs off the UI thread because the worker blocks on network calls and sleeps.
        Thread thread = new Thread(_lanTransferMessage);
        thread.start();
    }

    @Override
    public void onCancelled() {
        // Resets the controls, then closes the screen.
        runOnUiThread(() -> {
            cancel();
            WindowsTransferMessageActivity.this.finish();
        });
    }

    @Override
    public void showStatus(String statusString) {
        runOnUiThread(() -> ((TextView)findViewById(R.id.lblStatut)).setText(statusString));
    }

    @Override
    public void onError(String error, Boolean halts) {
        runOnUiThread(() -> {
            ((TextView)findViewById(R.id.lblErreur)).setText(error);
            // Only halting errors reset the controls and stop the worker. Non-halting ones just
            // show their text.
            if(halts) {
                runOnUiThread(() -> {
                    _isRunning = false;
                    ((TextView)findViewById(R.id.lblStatut)).setText(getString(R.string.standby));
                    ((Button)findViewById(R.id.btnAjouter)).setText(getString(R.string.envoyer));
                    _progressBar.setVisibility(View.INVISIBLE);
                    // Null only if starting failed before the worker was created.
                    if(_lanTransferMessage != null) {
                        _lanTransferMessage.stop();
                    }
                });
            }
        });
    }

    @Override
    public void onFileSent(String fileName) {

    }

    @Override
    public void onFinish() {
        // The status label is left as it is, so the last status stays visible after the worker
        // ends.
        runOnUiThread(() -> {
            _isRunning = false;
            ((Button)findViewById(R.id.btnAjouter)).setText(getString(R.string.envoyer));
            _progressBar.setVisibility(View.INVISIBLE);
        });
    }

    private void cancel() {
        _isRunning = false;
        ((TextView)findViewById(R.id.lblStatut)).setText(getString(R.string.standby));
        ((Button)findViewById(R.id.btnAjouter)).setText(getString(R.string.envoyer));
        _progressBar.setVisibility(View.INVISIBLE);
        // Only sets the worker's flag. The worker still runs its cleanup and calls onFinish later.
        _lanTransferMessage.stop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(_lanTransferMessage != null) {
            _lanTransferMessage.stop();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == android.R.id.home) {
            // Tells the calling activity that the screen was left through the up button.
            setResult(RESULT_CANCELED, new Intent());
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes every result on to ActivityHelper.
        ActivityHelper.callBack(requestCode, resultCode, data);
    }
}
