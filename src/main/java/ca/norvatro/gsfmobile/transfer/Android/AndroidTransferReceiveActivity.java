/*
 * Screen that hosts a WifiDirectReceive worker and lists the names of the files it saves. onCreate
 * starts receiving at once through the same toggle the button uses. start launches the worker on
 * its own thread, and the worker reports back through the ITransferReceiveCallback methods, which
 * switch to the UI thread with runOnUiThread before touching views or _isRunning. onFinish runs
 * when the worker's run ends, either after a session or after stop; it resets the screen and stops
 * the worker. cancel and onDestroy stop the worker directly. Results of activities launched
 * through ActivityHelper are forwarded to it.
 */
package ca.norvatro.gsfmobile.transfer.Android;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import ca.norvatro.gsfmobile.R;
import ca.norvatro.gsfmobile.transfer.ActivityHelper;
import ca.norvatro.gsfmobile.transfer.ITransferReceiveCallback;

public class AndroidTransferReceiveActivity extends AppCompatActivity implements ITransferReceiveCallback {

    private ProgressBar  _progressBar;
    /**
     * True from start until cancel or onFinish; it decides whether the button starts or cancels.
     */
    private Boolean      _isRunning = false;
    private WifiDirectReceive _wifiDirectReceive;
    /**
     * Holds the names passed to onFileReceived; cleared on each start.
     */
    private ArrayAdapter<String> _adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_android_transfer_receive);

        // Toolbar
        androidx.appcompat.app.ActionBar toolbar = getSupportActionBar();
        toolbar.setDisplayHomeAsUpEnabled(true);
        
        // Buttons
        findViewById(R.id.btnAjouter).setOnClickListener((View v) -> btnEnvoyer_Click());

        _progressBar = findViewById(R.id.progressBar);

        // Initialise received files adapter
        _adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        ((ListView)findViewById(R.id.lstFilesReceived)).setAdapter(_adapter);
        ((ListView)findViewById(R.id.lstFilesReceived)).setOnItemClickListener((AdapterView<?> parent, View view, int position, long id) -> {});

        // Start Wifi Direct host
        btnEnvoyer_Click();
    }

    private void btnEnvoyer_Click() {

        if (_isRunning)
            cancel();
        else
            start();
    }

    private void start() {

        _isRunning = true;
        _progressBar.setVisibility(View.VISIBLE);
        _adapter.clear();

        Button btnAjouter = findViewById(R.id.btnAjouter);
        btnAjouter.setText(getString(R.string.cancel));

        TextView lblErreur = findViewById(R.id.lblErreur);
        lblErreur.setText("");

        try {
            // Each start builds a new worker, so a restart after onFinish never reuses a stopped
            // one whose _running flag is already false.
            _wifiDirectReceive = new WifiDirectReceive(this, this);
            Thread wifiThread = new Thread(_wifiDirectReceive);
            wifiThread.start();
        }
        catch(Exception ex) {

            // _isRunning is true at this point, so onError also runs onFinish and puts the screen
            // back in its idle state.
            onError(ex.getMessage(), _isRunning);
        }
    }

    @Override
    public void showStatus(String statusTxt) {
        runOnUiThread(() -> {
            TextView tvStatus = findViewById(R.id.lblStatut);
            tvStatus.setText(statusTxt);
        });
    }

    @Override
    public void onError(String message, Boolean cancel) {

        runOnUiThread(() -> {
            TextView lblErreur = findViewById(R.id.lblErreur);
            lblErreur.setText(message);

            if (cancel)
                onFinish();
        });
    }

    @Override
    public void onFinish() {

        runOnUiThread(() -> {
            _isRunning = false;
            _progressBar.setVisibility(View.INVISIBLE);

            ((TextView)findViewById(R.id.lblStatut)).setText(getString(R.string.standby));
            ((Button)findViewById(R.id.btnAjouter)).setText(getString(R.string.start));

            // This can run after cancel or onDestroy has already stopped the receiver. stop
            // tolerates repeated calls. The receiver is null if its creation failed on the first start.
            if (_wifiDirectReceive != null)
                _wifiDirectReceive.stop();
        });
    }

    @Override
    public void onFileReceived(String filename) {

        // Called from the worker thread, so the adapter is changed on the UI thread.
        runOnUiThread(() -> _adapter.add(filename));
    }

    private void cancel() {

        _isRunning = false;

        ((TextView)findViewById(R.id.lblStatut)).setText(getString(R.string.standby));
        ((Button)findViewById(R.id.btnAjouter)).setText(getString(R.string.envoyer));

        // _isRunning was true, so start has already assigned the worker. Stopping it ends its run
        // loop, and the onFinish call it then makes hides the progress bar.
        _wifiDirectReceive.stop();
    }

    @Override
    public void onDestroy() {

        super.onDestroy();

        // Keeps the worker from running on after the screen is gone; stop tolerates an earlier
        // cancel.
        if (_wifiDirectReceive != null)
            _wifiDirectReceive.stop();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The up arrow closes the screen, and onDestroy then stops the worker.
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    //region Unimplemented methods of ITransferCallback

    @Override
    public void onCancelled() {

    }

    //endregion
    //region Activité parente

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Lets ActivityHelper route the result to the callback stored for requestCode.
        ActivityHelper.callBack(requestCode, resultCode, data);
    }

    //endregion
}
