// Stand-in for Google Play services' com.google.android.gms.maps.SupportMapFragment: the served one
// extends androidx.fragment.app.Fragment, which this code's support-library FragmentManager can't
// hold, and draws nothing without the Google Play services program. This one is a support-library
// Fragment whose view is an empty FrameLayout; each view gets a GoogleMap stand-in sized like the
// view (the screen until the view is laid out), handed to getMapAsync callbacks on the main thread.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<OnMapReadyCallback> callbacks = new ArrayList<>();
    private GoogleMap map;

    public static SupportMapFragment newInstance() {
        return new SupportMapFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        DisplayMetrics metrics = inflater.getContext().getResources().getDisplayMetrics();
        final GoogleMap viewMap = container != null && container.getWidth() > 0 && container.getHeight() > 0
                ? new GoogleMap(container.getWidth(), container.getHeight())
                : new GoogleMap(metrics.widthPixels, metrics.heightPixels);
        FrameLayout view = new FrameLayout(inflater.getContext());
        view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (right > left && bottom > top) {
                    viewMap.setViewSize(right - left, bottom - top);
                }
            }
        });
        map = viewMap;
        deliverMap();
        return view;
    }

    @Override
    public void onDestroyView() {
        map = null;
        super.onDestroyView();
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        callbacks.add(callback);
        if (map != null) {
            deliverMap();
        }
    }

    private void deliverMap() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                while (map != null && !callbacks.isEmpty()) {
                    callbacks.remove(0).onMapReady(map);
                }
            }
        });
    }
}
