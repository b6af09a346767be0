/*
 * Turns a list of pharmacy records into list rows, each showing the name, the address with the
 * phone on a second line, and an image that appears only for the default pharmacy; row views are
 * inflated from the pharmrow layout once and then reused when the list hands back a convertView.
 */
package net.belvotia.rx_2_go;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class ListAdapter extends BaseAdapter {

    LayoutInflater inflater = null;
    ArrayList<pharmacy> data;

    public ListAdapter(Context c, ArrayList<pharmacy> data) {
        inflater = LayoutInflater.from(c);
        this.data = data;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the row position, not a value taken from the record.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        pharmacy ph = (pharmacy) getItem(position);
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.pharmrow, null);
        }
        ImageView isDef = (ImageView) convertView.findViewById(R.id.defImg);
        TextView nm = (TextView) convertView.findViewById(R.id.nameTv);
        TextView addr = (TextView) convertView.findViewById(R.id.addTv);
        // Visibility is set in both branches because a recycled row may still show the previous
        // pharmacy's default image.
        if (ph.isDefault) {
            isDef.setVisibility(View.VISIBLE);
        } else {
            isDef.setVisibility(View.GONE);
        }
        nm.setText(ph.name);
        addr.setText(ph.address + "\r\n" + ph.phone);
        return convertView;
    }
}
