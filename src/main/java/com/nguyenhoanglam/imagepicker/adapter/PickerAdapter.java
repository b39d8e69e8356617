/*
 * Base RecyclerView adapter for the image picker. It captures a Context, a LayoutInflater built
 * once from that Context, and an ImagePickerHost, and hands all three to subclasses through
 * getters so their view holders can inflate layouts and read picker settings.
 */
package com.nguyenhoanglam.imagepicker.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;

import com.nguyenhoanglam.imagepicker.ui.imagepicker.ImagePickerHost;

public abstract class PickerAdapter<T extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<T> {
    private final Context context;
    private final LayoutInflater inflater;
    private final ImagePickerHost config;

    public PickerAdapter(Context context, ImagePickerHost config) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.config = config;
    }

    public ImagePickerHost getConfig() {
        return config;
    }

    public Context getContext() {
        return context;
    }

    public LayoutInflater getInflater() {
        return inflater;
    }
}
