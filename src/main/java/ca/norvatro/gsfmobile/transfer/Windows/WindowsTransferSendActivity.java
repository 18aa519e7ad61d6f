/*
 * Sends a list of files over the LAN on a background thread and lists each file as it is reported
 * sent. The names come from the "listOfFiles" intent extra, and onCreate starts the transfer at
 * once. After that the single button cancels a running send, closes the screen after a success, or
 * starts a fresh send otherwise. LanTransferSend reports through the callback methods, which post
 * UI work with runOnUiThread, and _sendThread identifies the current worker for onFinish.
 */
package ca.norvatro.gsfmobile.transfer.Windows;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import ca.norvatro.gsfmobile.R;
import ca.norvatro.gsfmobile.transfer.ActivityHelper;
import ca.norvatro.gsfmobile.transfer.ITransferSendCallback;

import java.util.ArrayList;

public class WindowsTransferSendActivity extends AppCompatActivity implements ITransferSendCallback
{
    private Boolean _isRunning = false;
    private Boolean _isFinished = false;
    private Boolean _error = false;
    private Boolean _isCanceled = false;

    private LanTransferSend _lanTransferSend;
    /**
     * Volatile because it is written on the UI thread and read by the worker thread in onFinish.
     */
    private volatile Thread _sendThread;

    private ArrayAdapter<String> _adapter;
    private ArrayList<String> _listOfFiles;

    private ProgressBar _progressBar;

    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_windows_transfer_send_receive);

        getSupportActionBar().setTitle(R.string.send_files);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Without extras the list stays null and is still passed to LanTransferSend.
        if (getIntent().getExtras() != null)
            _listOfFiles = getIntent().getExtras().getStringArrayList("listOfFiles");

        _adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);

        // The same button starts, cancels or closes, as chosen in btnEnvoyer_Click.
        findViewById(R.id.btnAjouter).setOnClickListener(view -> btnEnvoyer_Click());

        _progressBar = findViewById(R.id.progressBar);

        TextView lblFiles = findViewById(R.id.lblFiles);
        lblFiles.setText(R.string.fichiers_envoy_s);

        ListView lstFilesSent = findViewById(R.id.lstFilesSentReceived);
        lstFilesSent.setAdapter(_adapter);

        btnEnvoyer_Click();
    }

    private void btnEnvoyer_Click()
    {
        // A running transfer is checked first; a cancelled or failed one is neither running nor
        // finished, so a click starts it again.
        if (_isRunning)
            cancel();
        else if (_isFinished)
            finish();
        else
            start();
    }

    private void start()
    {
        try
        {
            TextView lblError = findViewById(R.id.lblErreur);
            lblError.setText("");

            sendFiles(_listOfFiles);
        }
        catch (Exception e)
        {
            // Exceptions from sendFiles, such as from the LanTransferSend constructor, are shown
            // as a finishing error.
            onError(e.getMessage(), true);
        }
    }

    private void sendFiles(ArrayList<String> listOfFiles)
    {
        // Each start builds a new sender; the previous one is replaced.
        _lanTransferSend = new LanTransferSend(this, listOfFiles, this);

        // Reset before the thread starts so this run's onFinish computes its outcome from fresh
        // flags.
        _isCanceled = _error = _isFinished = false;
        _isRunning = true;

        // Cleared so a retry lists only the files of this run.
        _adapter.clear();

        Button btnEnvoyer = findViewById(R.id.btnAjouter);
        btnEnvoyer.setText(getString(R.string.cancel));

        _progressBar.setVisibility(View.VISIBLE);

        // Assigned before start so the new worker's onFinish matches this field.
        _sendThread = new Thread(_lanTransferSend);
        _sendThread.start();
    }

    public void onCancelled()
    {
        runOnUiThread(() -> {
            cancel();
            finish();
        });
    }

    public void showStatus(String status)
    {
        runOnUiThread(() -> getSupportActionBar().setTitle(status));
    }

    public void onFileSent(String fileName)
    {
        runOnUiThread(() -> {
            _adapter.add(fileName);
        });
    }

    public void onError(String error, Boolean finish)
    {
        _error = true;

        runOnUiThread(() -> {
            TextView lblError = findViewById(R.id.lblErreur);
            lblError.setText(error);

            if (finish)
            {
                // Posted again from the UI thread, so it runs after the error text is shown and
                // returns the screen to the idle state.
                runOnUiThread(() -> {
                    _isRunning = false;

                    getSupportActionBar().setTitle(getString(R.string.standby));

                    Button btnEnvoyer = findViewById(R.id.btnAjouter);
                    btnEnvoyer.setText(getString(R.string.envoyer));

                    _progressBar.setVisibility(View.INVISIBLE);

                    _lanTransferSend.stop();
                });
            }
        });

    }

    public void onFinish()
    {
        // A finish reported by an earlier, replaced transfer thread is ignored.
        if (Thread.currentThread() != _sendThread)
            return;

        _isRunning = false;
        // True only when neither an error nor a cancel was recorded during this run.
        _isFinished = !_error && !_isCanceled;

        runOnUiThread(() -> {
            Button button = findViewById(R.id.btnAjouter);

            if (_isFinished)
            {
                getSupportActionBar().setTitle(getString(R.string.done));
                button.setText(getString(R.string.done));
            }
            else if (_error)
            {
                getSupportActionBar().setTitle(getString(R.string.standby));
                // After an error the button shows the reset text; a click then calls start, since
                // _isFinished is false.
                button.setText(R.string.reset);
            }
            else
            {
                getSupportActionBar().setTitle(getString(R.string.standby));
                button.setText(getString(R.string.envoyer));
            }

            _progressBar.setVisibility(View.INVISIBLE);

            _lanTransferSend.stop();
        });
    }

    /**
     * Leaves _isFinished false, so the next click starts a new send rather than closing.
     */
    private void cancel()
    {
        _isCanceled = true;
        _isRunning = false;

        getSupportActionBar().setTitle(getString(R.string.standby));

        Button btnEnvoyer = findViewById(R.id.btnAjouter);
        btnEnvoyer.setText(getString(R.string.envoyer));

        _progressBar.setVisibility(View.INVISIBLE);

        _lanTransferSend.stop();
    }

    public void onDestroy()
    {
        super.onDestroy();

        if (_lanTransferSend != null)
            _lanTransferSend.stop();
    }

    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Only the home item is handled here; every other item goes to the superclass.
        if (item.getItemId() == android.R.id.home)
        {
            setResult(RESULT_CANCELED, new Intent());
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarded even when data is null.
        ActivityHelper.callBack(requestCode, resultCode, data);
    }
}
