package ca.norvatro.gsfmobile.transfer.Windows;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

public class FileReceivedAdapter extends ArrayAdapter<FileReceived> {
    /**
     * ArrayAdapter's getView requires textViewResourceId to inflate a TextView; the cast in
     * getView depends on that.
     */
    public FileReceivedAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The base view shows the item's toString; it is overwritten with FileName.
        TextView txtView = (TextView)super.getView(position, convertView, parent);

        // Récupère le fichier à la position
        FileReceived result = super.getItem(position);
        txtView.setText(result.FileName);

        // Si invalide, s'assure qu'il est en rouge et en gras
        if (!result.IsValid){
            txtView.setTextColor(Color.argb(255, 255, 0, 0));
            txtView.setTypeface(null, Typeface.BOLD);
        }
        else{ // Sinon, met la police comme noir
            txtView.setTextColor(Color.argb(255, 0, 0, 0));
            txtView.setTypeface(null, Typeface.NORMAL);
        }

        return txtView;
    }
}
