/*
 * Lists contacts with separator rows mixed in, using one layout per row type. addItem appends a
 * contact row, while addSectionHeaderItem appends a row and records its position in
 * mSectionHeader, which getItemViewType consults to choose the layout. Photos are loaded only for
 * contact rows, and only when the adapter was built with fromPhone true.
 */
package com.privodex.tools;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.privodex.principal.AgendaFragment;
import com.privodex.principal.R;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

public class ItemListAgenda extends BaseAdapter{

    private final int TYPE_ITEM = 0;
    private final int TYPE_SEPARATOR = 1;

    private List<AgendaFragment.Contact> mContacts = new ArrayList<AgendaFragment.Contact>();
    /**
     * Positions in mContacts that are separator rows; the sorted set lets getPosition count the
     * separators before a position.
     */
    private TreeSet<Integer> mSectionHeader = new TreeSet<Integer>();
    private boolean mFromPhone;

    private static class ViewHolder {
        ImageView photoImageView;
        TextView nameTextView;
    }
    
    public ItemListAgenda(final boolean fromPhone) {
    	this.mFromPhone = fromPhone;
    }

    @Override
    public int getCount() {
        return mContacts.size();
    }

    @Override
    public Object getItem(int position) {
        return mContacts
                .get(position);
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

    	final Context c = parent.getContext();
        // ListView recycles a row only into a position of the same view type, so the holder taken
        // from the tag matches this type's layout.
        int type = getItemViewType(position);
        ViewHolder holder = null;

        if (convertView == null) {
            holder = new ViewHolder();
            switch (type) {
                case TYPE_ITEM:
                    convertView = LayoutInflater
                    		.from(c)
                    		.inflate(R.layout.lst_agenda, parent, false);

                    holder.photoImageView = convertView
                            .findViewById(R.id.imgvAgenda);
                    holder.nameTextView = convertView
                            .findViewById(R.id.txvNomeAgenda);

                    break;
                case TYPE_SEPARATOR:
                    // Separator rows have no photo view, so photoImageView stays null for them and
                    // is used only for TYPE_ITEM.
                    convertView = LayoutInflater.from(c).inflate(R.layout.snippet_item2, null);
                    holder.nameTextView = convertView
                            .findViewById(R.id.textSeparator);

                    break;
            }

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        AgendaFragment.Contact contact = mContacts.get(position);

        holder.nameTextView.setText(contact.name);

        if (type == TYPE_ITEM) {
            // When mFromPhone is false, the photo view is not set here at all.
            if (this.mFromPhone) {
            	Bitmap image = Common.getContactPhoto(c, contact.key);
            	if (image == null) {
            		image = BitmapFactory.decodeResource(c.getResources(), R.drawable.ic_historico_contact);
            	}
                holder.photoImageView.setImageBitmap(image);
            }
        }

        return convertView;
    }

    @Override
    public int getViewTypeCount() {
        // Must cover both type constants, so getItemViewType returns only 0 or 1.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return mSectionHeader.contains(position) ? TYPE_SEPARATOR : TYPE_ITEM;
    }

    /**
     * Turns a list position into an index among contact rows alone by subtracting the separators
     * before it. Example: separators at 0 and 4 with i = 6 give headSet(6) of size 2, so the
     * result is 4.
     */
    public int getPosition(int i) {
        return i - mSectionHeader.headSet(i).size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void addItem(final AgendaFragment.Contact item) {
        mContacts.add(item);
        notifyDataSetChanged();
    }

    public void addSectionHeaderItem(final AgendaFragment.Contact item) {
        mContacts.add(item);
        // After the add, size minus one is the new row's position, which marks it as a separator.
        mSectionHeader.add(mContacts.size() - 1);
        notifyDataSetChanged();
    }
    
}
