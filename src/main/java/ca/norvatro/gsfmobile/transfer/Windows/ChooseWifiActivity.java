package ca.norvatro.gsfmobile.transfer.Windows;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import ca.norvatro.gsfmobile.R;
import ca.norvatro.gsfmobile.adapter.SelectableListAdapter;
import ca.norvatro.gsfmobile.transfer.ActivityHelper;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Activity to choose a GSFNAV Wifi network.
 */
public class ChooseWifiActivity extends AppCompatActivity {
    // Variables de classe
    private ArrayList<String> _listOfWifis;
    private WifiManager _wifiManager;
    private WifiListAdapter _listWifiAdapter;
    /**
     * Tracks whether the scan receiver is registered. Every check-and-change happens inside
     * synchronized on this object so that register and unregister calls stay paired. Android
     * throws if a receiver that is not registered is unregistered.
     */
    private final AtomicBoolean _isReceiverRegistered = new AtomicBoolean(false);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        // Récupère l'interface
        setContentView(R.layout.activity_choose_wifi);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("GSFNAV Windows");
        }

        // Liste les réseaux en erreur avant
        ArrayList<String> networkInError = this.getIntent().getStringArrayListExtra("networksInError");

        // Init
        _wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        _listOfWifis = new ArrayList<>();

        // Init la liste
        ListView listWifi = findViewById(R.id.lstWifi);
        // The adapter keeps this same list instance. The receiver appends to it and then calls
        // notifyDataSetChanged, so the field must never be replaced by a new list.
        _listWifiAdapter = new WifiListAdapter(ChooseWifiActivity.this, _listOfWifis, networkInError);
        listWifi.setAdapter(_listWifiAdapter);

        // A long press opens the system Wi-Fi settings only for networks whose saved configuration
        // could not be removed. Returning true consumes the long press, so no regular click
        // follows.
        listWifi.setOnItemLongClickListener((parent, view, position, id) -> {
            String wifiConnectionError = _listWifiAdapter.getItem(position);
            if (networkInError.contains(wifiConnectionError)){
                // Ouvrir les paramètres de réseau Wifi
                Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                startActivity(intent);
            }
            return true;
        });

        // Bouton sur l'écran
        Button button = findViewById(R.id.btnDeleteImport);
        button.setOnClickListener(v -> btnOuvrir_OnClick());

        WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        // Vérifie si le wifi est activé
        if (wifiManager.isWifiEnabled()){
            // The flag is set before registering, inside the lock, so onReceive and onDestroy
            // never see a registered receiver flagged as unregistered.
            synchronized (_isReceiverRegistered){
                _isReceiverRegistered.set(true);

                // Prépare la réception de la liste des réseaux
                registerReceiver(_wifiScanBroadcastReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
            }

            // Débute le scan des réseaux wifi
            _wifiManager.startScan();
        }
        else{
            // Le wifi n'est pas activé, donc on lance un Toast
            Toast.makeText(this, getString(R.string.need_network_activated), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Life cycle : arrête la réception des scans wifi
     */
    @Override
    protected void onDestroy() {
        // The receiver is unregistered only when the flag says it is registered. Between scan
        // rounds it is already off, because onReceive unregisters it.
        super.onDestroy();

        synchronized (_isReceiverRegistered){
            if (_isReceiverRegistered.get()){
                unregisterReceiver(_wifiScanBroadcastReceiver);
                _isReceiverRegistered.set(false);
            }
        }
    }

    /**
     * Broadcast receiver pour la découverte Wifi
     */
    private final BroadcastReceiver _wifiScanBroadcastReceiver = new BroadcastReceiver() {
        // Each scan round is delivered once: the receiver unregisters itself, merges the results,
        // and re-registers 10 s later. Cycle: result, 10 s wait, new scan, next result.
        @Override
        public void onReceive(Context context, Intent intent) {
            synchronized (_isReceiverRegistered){
                // Arrête d'enregistrer les nouveaux réseaux détectés
                if (_isReceiverRegistered.get()){
                    unregisterReceiver(_wifiScanBroadcastReceiver);
                    _isReceiverRegistered.set(false);
                }
            }

            // Keeps only SSIDs containing "gsfnav" in any case, and skips ones already listed. The
            // list only grows, so a network that disappears from later scans stays listed.
            for (ScanResult scanResult : _wifiManager.getScanResults()) {
                if (scanResult.SSID.toLowerCase().contains("gsfnav")
                        && !_listOfWifis.contains(scanResult.SSID)) {
                    _listOfWifis.add(scanResult.SSID);
                }
            }

            // Notified once after all additions so the list redraws a single time per scan.
            _listWifiAdapter.notifyDataSetChanged();

            // Il y a 2 timers, un pour afficher le pop-up, l'autre pour le cacher

            // Affiche le pop-up après
            Handler showPopup = new Handler(Looper.getMainLooper());
            // 10 000 ms after this result, shows the scanning overlay, registers the receiver
            // again and starts the next scan, unless the activity is gone by then.
            showPopup.postDelayed(() -> {
                if (isDestroyed()) {
                    return;
                }
                // Rend le modal visible
                findViewById(R.id.layoutScanning).setVisibility(View.VISIBLE);

                synchronized (_isReceiverRegistered){
                    // Recommence à enregistrer les nouveaux réseaux détectés
                    _isReceiverRegistered.set(true);

                    // Prépare la réception de la liste des réseaux
                    registerReceiver(_wifiScanBroadcastReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
                }

                // Continue de scanner
                _wifiManager.startScan();
            }, 10000);

            // Timer pour cacher le modal
            if (_listOfWifis.size() > 0) {
                // Hides the overlay 1 s after a result, but only when at least one network is
                // listed. With an empty list the overlay stays visible.
                Handler hidePopup = new Handler(Looper.getMainLooper());
                hidePopup.postDelayed(new Runnable() {
                    public void run() {
                        // Rend le modal invisible
                        findViewById(R.id.layoutScanning).setVisibility(View.GONE);
                    }
                }, 1000);
            }
        }
    };

    /**
     * Retourne le wifi sélectionné.
     */
    private void btnOuvrir_OnClick() {
        // Returns without a result when nothing is checked. getCheckedItemPosition gives a single
        // position, so the list is used as single choice.
        ListView listWifis = findViewById(R.id.lstWifi);

        // Rien n'est sélectionné
        if (listWifis.getCheckedItemCount()== 0) {
            return;
        }

        // Récuperer le wifi
        String selectedWifi = _listWifiAdapter.getValueAtPosition(listWifis.getCheckedItemPosition());

        // Retour du résultat
        Intent ret = new Intent();
        // The SSID goes back under the key "wifi", which showChooseWifiActivityFromThread in
        // LanTransfer reads.
        ret.putExtra("wifi", selectedWifi);

        // Terminé
        setResult(Activity.RESULT_OK, ret);
        this.finish();
    }

    /**
     * Overrides cancel button exit method
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // Retourne rien
        setResult(Activity.RESULT_CANCELED, new Intent());
        this.finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        ActivityHelper.callBack(requestCode, resultCode, data);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);

        // Any menu item, including the Up arrow, acts as a back press and cancels.
        onBackPressed();
        return true;
    }

    /***************************************************************************************************************************
     * Création de l'adaptateur pour la liste de wifi
     ***************************************************************************************************************************/
    private class WifiListAdapter extends SelectableListAdapter {
        /**
         * Both fields reference the caller's lists, not copies. SSIDs appended by the activity
         * appear after notifyDataSetChanged.
         */
        private final ArrayList<String> _valuesToHightlight;
        private final ArrayList<String> _listOfStrings;
        private ColorStateList _originalColor;

        /**
         * Constructeur
         * @param activity Contexte de l'activité
         * @param values Liste des valeurs
         * @param valuesToHightlight Valeurs à afficher en rouge
         */
        protected WifiListAdapter(Activity activity, ArrayList<String> values, ArrayList<String> valuesToHightlight) {
            super(activity, values);

            _valuesToHightlight = valuesToHightlight;
            _listOfStrings = values;
        }

        /**
         * Ajoute la valeur à la liste
         * @param position Position de la liste
         * @param convertView Vue
         * @param parent Vue parente
         * @return Vue avec texte ajouté
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Déclare le view holder
            ViewHolder viewHolder;

            // Vérifie si la vue existe
            if (convertView == null) {
                // Génère la vue
                convertView = ChooseWifiActivity.this.getLayoutInflater().inflate(R.layout.list_data_layout, null);

                // Déclare le view holder et y insert les contrôles
                viewHolder = new ViewHolder();
                // The root of list_data_layout must itself be a TextView, or this cast fails.
                viewHolder.txtValue = (TextView)convertView;

                // Récupère les couleurs d'origine
                if (_originalColor == null){
                    // Captured once, from the first view inflated, before any row is turned red.
                    // It is later used to restore rows that are not in error.
                    _originalColor = viewHolder.txtValue.getTextColors();
                }

                // Insert le viewholder
                convertView.setTag(viewHolder);
            }
            else {
                // Récupère le viewholder de la vue
                viewHolder = (ViewHolder)convertView.getTag();
            }

            // Insert la valeur
            String str = _listOfStrings.get(position);
            viewHolder.txtValue.setText(str);

            // The colour is set in both branches because a recycled convertView may still be red
            // from another row.
            if (_valuesToHightlight.contains(str)){
                // Réseau en erreur, affiche en rouge
                viewHolder.txtValue.setTextColor(Color.argb(255, 255, 0, 0));
            }
            else{
                // Rétablit la couleur
                viewHolder.txtValue.setTextColor(_originalColor);
            }

            return convertView;
        }

        /**
         * Déclare le viewHolder
         */
        class ViewHolder {
            protected TextView txtValue;
        }
    }
}
