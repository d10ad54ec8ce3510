/*
 * Feeds a ListView with one row per Service, showing its tag label and, when present, its image.
 * getView reuses recycled rows and stores their child views in a ViewHolder attached as the row's
 * tag, so lookups happen only when a row is first inflated. The inflater comes from
 * ContextWrapper's activity at construction, so that activity must exist then.
 */
package com.obdalia.gasvisor.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdalia.gasvisor.R;
import com.obdalia.gasvisor.controller.view.BitmapController;
import com.obdalia.gasvisor.core.ContextWrapper;
import com.obdalia.gasvisor.manager.TagManager;
import com.obdalia.gasvisor.model.Service;

import java.util.List;

public class ServiceListAdapter extends BaseAdapter {
    /**
     * Held by reference; a null list is reported as zero rows by getCount.
     */
    private List<Service> geoObjectList;
    private LayoutInflater lInflater;

    public ServiceListAdapter(List<Service> geoObjects) {
        geoObjectList = geoObjects;
        lInflater = (LayoutInflater) ContextWrapper
                .getActivity().getSystemService(ContextWrapper.getActivity().LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        int size = 0;
        try {
            size = geoObjectList.size();
        }catch (NullPointerException ex){}finally {
            return size;
        }
    }

    @Override
    public Service getItem(int i) {
        // Has no bounds check, so an index outside the list throws IndexOutOfBoundsException.
        return geoObjectList.get(i);
    }

    @Override
    public long getItemId(int i)
    {
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // используем созданные, но не используемые view
        View view = convertView;
        if (view == null) {
            view = lInflater.inflate(R.layout.item_services_list, parent, false);

            // The holder is attached as the tag, so a later call with this view as convertView
            // skips the findViewById lookups.
            holder = new ViewHolder();
            holder.name = (TextView) view.findViewById(R.id.service_name);
            holder.serviceImage = (ImageView) view.findViewById(R.id.service_image);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        Service service = getItem(position);
        // The row shows TagManager's mapping of the service tag rather than the raw tag.
        String type_name = TagManager.getServiceTag(service.getTag());
        holder.name.setText(type_name);
        holder.name.setVisibility(View.VISIBLE);
        // With no image, the recycled ImageView is cleared of whatever the last bound row showed.
        if (service.getImage() != null) {
            BitmapController.displayStationBitmap(
                    ContextWrapper.getActivity()
                    , service.getImage(), holder.serviceImage);
        } else {
            holder.serviceImage.setImageDrawable(null);
        }
        return view;
    }

    /**
     * Meaningful only within one getView call, since each call overwrites it with the holder of
     * the row being bound.
     */
    private ViewHolder holder;
    public class ViewHolder {
        public ImageView serviceImage;
        public TextView name;
    }
}
