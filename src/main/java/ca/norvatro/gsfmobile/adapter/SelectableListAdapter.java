/*
 * Shows a list of strings, one TextView row per entry, and returns the string at a given row.
 * getView inflates a row only when no recycled view is offered, keeps its TextView in a ViewHolder
 * stored as the view's tag, and then binds the text from the same list the base ArrayAdapter was
 * given.
 */
package ca.norvatro.gsfmobile.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import ca.norvatro.gsfmobile.R;

import java.util.ArrayList;

/**
 * Adapter used to display a list of selectable strings.
 */
public class SelectableListAdapter extends ArrayAdapter<String> {
    private final android.app.Activity _context;
    private final ArrayList<String> _listOfStrings;

    public SelectableListAdapter(Activity context,
                                 ArrayList<String> listOfStrings) {
        // The same list object goes to the base adapter and to _listOfStrings, so the adapter's
        // row count and getValueAtPosition read the same entries.
        super(context, R.layout.list_data_layout, listOfStrings);
        this._context = context;
        this._listOfStrings = listOfStrings;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;

        if (rowView == null) {
            LayoutInflater inflater = _context.getLayoutInflater();
            // The row is inflated with a null parent. The cast below requires the layout's root to
            // be a TextView.
            rowView = inflater.inflate(R.layout.list_data_layout, null);
            // configure view holder; the row layout itself is the TextView
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.txtValue = (TextView) rowView;
            rowView.setTag(viewHolder);
        }

        ViewHolder holder = (ViewHolder) rowView.getTag();

        String value = _listOfStrings.get(position);
        holder.txtValue.setText(value);

        return rowView;
    }

    public String getValueAtPosition(int position) {
        return _listOfStrings.get(position);
    }

    class ViewHolder {
        protected TextView txtValue;
    }
}
