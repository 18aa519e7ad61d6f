/*
 * Receives files over the LAN on a background thread and lets the user import the valid ones.
 * onCreate wires the list and the import button, then initialize resets the flags and starts a
 * LanTransferReceive thread that reports back through the callback methods below, each of which
 * posts its UI work with runOnUiThread. onFileReceived lists only names that resolve inside the
 * import folder, end in .geogsf and open as SQLite databases. onFinish enables import when the
 * transfer ended without error or cancel and the list is non-empty, and importReceivedFiles then
 * walks that list on another thread.
 */
package ca.norvatro.gsfmobile.transfer.Windows;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import ca.norvatro.gsfmap.geogsf.GeoGsfManager;
import ca.norvatro.gsfmap.tracklog.OtherMachinesTracklogManager;
import ca.norvatro.gsfmobile.R;
import ca.norvatro.gsfmobile.StorageManager;
import ca.norvatro.gsfmobile.adapter.ReceivedListAdapter;
import ca.norvatro.gsfmobile.handler.Dialogs.CancellableProgressDialog;
import ca.norvatro.gsfmobile.log.MessageDialog;
import ca.norvatro.gsfmobile.transfer.ActivityHelper;
import ca.norvatro.gsfmobile.transfer.ITransferReceiveCallback;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;

public class WindowsTransferReceiveActivity extends AppCompatActivity implements ITransferReceiveCallback
{
    /**
     * Written from both the transfer thread and the UI thread; onFinish derives _isFinished from
     * _error and _isCanceled, so those two must be set before it runs.
     */
    private Boolean _isRunning = false;
    private Boolean _isFinished = false;
    private Boolean _isCanceled = false;
    private Boolean _error = false;

    private LanTransferReceive _lanTransferReceive;

    private ProgressBar _progressBar;
    private Button _btnImport;

    private ReceivedListAdapter _adapter;

    private TextView waitingMessage;

    /**
     * Names relative to the import folder, accepted by onFileReceived; the adapter displays this
     * same list and the import thread iterates it, and initialize clears it.
     */
    private ArrayList<String> _receivedList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_receive_data);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.searching));
        waitingMessage = findViewById(R.id.waiting_string);

        _progressBar = findViewById(R.id.progressBar_received);
        _btnImport = findViewById(R.id.btn_import);
        _btnImport.setOnClickListener(contextVoid -> importReceivedFiles());
        _btnImport.setVisibility(View.VISIBLE);

        ListView lstReveiced = findViewById(R.id.lstReceived);
        _adapter = new ReceivedListAdapter(this, _receivedList);
        lstReveiced.setAdapter(_adapter);

        initialize();
    }

    private void initialize()
    {
        _isCanceled = false;
        _isFinished = false;
        _error = false;
        _isRunning = true;

        _receivedList.clear();

        _progressBar.setVisibility(View.VISIBLE);

        try
        {
            // The activity is passed for both constructor arguments, and the receiver runs on its
            // own thread so onCreate returns at once.
            _lanTransferReceive = new LanTransferReceive(this, this);
            new Thread(_lanTransferReceive).start();
        }
        catch (Exception exception)
        {
            // A failure to create or start the receiver is handled like a finishing transfer
            // error, so the title and progress bar are reset as well.
            onError(exception.getMessage(), true);
        }
    }

    private void importReceivedFiles() {
        // Disabled so a second import cannot start over the same list; nothing in this method
        // enables it again.
        _btnImport.setEnabled(false);

        CancellableProgressDialog dialog = new CancellableProgressDialog(this, getString(R.string.importation));
        dialog.show();

        new Thread(() -> {
            for (String currentFile : _receivedList) {
                runOnUiThread(() -> dialog.setTitle(currentFile));

                String geogsfPath = Paths.get(StorageManager.Companion.getImportPath(), currentFile).toAbsolutePath().toString();
                // Each file is tried first as another machine's tracklog, then as GeoGsf; a file
                // matching neither is skipped without a message.
                if(OtherMachinesTracklogManager.Companion.isGeogsfCompatible(geogsfPath)) {
                    OtherMachinesTracklogManager.Companion.importGeogsf(geogsfPath, (current, max) -> {
                        boolean value = dialog.updateProgress(current, max);
                        // Both importers receive the negation of the dialog's updateProgress
                        // result, so the two branches report progress in the same way.
                        return !value;
                    });
                } else if(GeoGsfManager.Companion.isGeoGsfCompatible(geogsfPath))
                    GeoGsfManager.Companion.importCompat(geogsfPath, (current, max) -> !dialog.updateProgress(current, max));
            }

            // Runs once, after every listed file has been tried.
            runOnUiThread(() -> {
                dialog.dismiss();
                MessageDialog.Companion.show(this, getString(R.string.operation_completed), getString(R.string.importation2), getString(R.string.confirmer), null, null);
            });
        }).start();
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

    public void onError(String error, Boolean finish)
    {
        // Set on the calling thread before posting, so an onFinish that follows on the transfer
        // thread already sees the error.
        _error = true;

        runOnUiThread(() -> {
            AlertDialog.Builder dialog = new AlertDialog.Builder(WindowsTransferReceiveActivity.this);
            dialog.setMessage(error);
            dialog.show();

            getSupportActionBar().setTitle("");

            // With finish true the error also ends the transfer through onFinish, which stops the
            // receiver.
            if (finish)
                onFinish();
        });
    }

    public void onFinish()
    {
        _isRunning = false;
        _isFinished = !_error && !_isCanceled;

        runOnUiThread(() -> {
            if (_isFinished)
            {
                getSupportActionBar().setTitle(getString(R.string.done));
                // Enabled only if at least one file was accepted; if three files arrive and none
                // is valid, the button is disabled.
                _btnImport.setEnabled(_isFinished && _receivedList.size() > 0);
            }
            else if (_error)
            {
                getSupportActionBar().setTitle(R.string.error);
            }
            else
            {
                getSupportActionBar().setTitle("");
            }

            _progressBar.setVisibility(View.INVISIBLE);

            // Null when initialize failed before the receiver was assigned.
            if (_lanTransferReceive != null)
                _lanTransferReceive.stop();
        });
    }

    public void onFileReceived(String fileName)
    {
        runOnUiThread(() -> {
            // Names that would land outside the import folder are dropped without being listed.
            Path resolved = resolveImportPath(fileName);
            if (resolved == null)
                return;

            String path = resolved.toString();

            // The extension check ignores case, so "A.GEOGSF" is accepted if it opens as a
            // database.
            if (fileName.toLowerCase().endsWith(".geogsf") && validateGeogsf(path))
            {
                _receivedList.add(fileName);
                _adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Normalizes the base and the resolved path and returns null unless the result stays under the
     * base; with base /imports, "a/../b.geogsf" gives /imports/b.geogsf, while "../b.geogsf" gives
     * /b.geogsf and so null.
     */
    private static Path resolveImportPath(String fileName) {
        Path base = Paths.get(StorageManager.Companion.getImportPath()).toAbsolutePath().normalize();
        Path resolved = base.resolve(fileName).normalize();
        return resolved.startsWith(base) ? resolved : null;
    }

    // A received file is valid when it opens as an SQLite database
    private boolean validateGeogsf(String path) {
        try {
            // Opened read-write and closed at once; any exception, a missing file included, makes
            // the file invalid.
            SQLiteDatabase db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE);
            db.close();
            return true;
        }
        catch (Exception ex) {
            return false;
        }
    }

    /**
     * Called only from onCancelled's UI-thread runnable, before the activity finishes.
     */
    private void cancel()
    {
        _isCanceled = true;
        _isRunning = false;

        getSupportActionBar().setTitle("");

        _progressBar.setVisibility(View.INVISIBLE);

        _lanTransferReceive.stop();
    }

    public void onDestroy()
    {
        super.onDestroy();

        // Null when initialize failed before the receiver was assigned.
        if (_lanTransferReceive != null)
            _lanTransferReceive.stop();
    }

    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Every menu item, not only home, sets RESULT_CANCELED and goes back.
        super.onOptionsItemSelected(item);

        setResult(RESULT_CANCELED ,new Intent());
        onBackPressed();

        return true;
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Without result data the activity goes back instead of forwarding to ActivityHelper.
        if (data != null)
            ActivityHelper.callBack(requestCode, resultCode, data);
        else
            onBackPressed();
    }
}
