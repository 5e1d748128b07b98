// Stand-in for com.google.android.gms.maps.GoogleMap of Google Play services maps
// (com.google.android.gms:play-services-maps), which needs the Google Play services app and network
// tiles to draw a map. This one draws nothing: it records what the app puts on the map (markers,
// camera, style, padding, UI settings) and calls the listeners the app registers as a real map
// does, on the main thread: onMapLoaded once its view has been laid out with a size; for each
// camera change onCameraMoveStarted, onCameraMove (per animation frame), then onCameraIdle, and
// onCameraMoveCanceled plus CancelableCallback.onCancel when a running animation is cut short.
// The members not in the library are marked "stand-in only": they let a test look at the map.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewTreeObserver;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GoogleMap {

    public interface OnCameraMoveStartedListener {
        int REASON_GESTURE = 1;
        int REASON_API_ANIMATION = 2;
        int REASON_DEVELOPER_ANIMATION = 3;

        void onCameraMoveStarted(int reason);
    }

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    public interface OnCameraMoveCanceledListener {
        void onCameraMoveCanceled();
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface CancelableCallback {
        void onCancel();

        void onFinish();
    }

    private static final float MIN_ZOOM = 2f;
    private static final float MAX_ZOOM = 21f;
    private static final long FRAME_MILLIS = 100;

    private final View view;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> addedMarkers = new ArrayList<>();
    private final List<CameraPosition> cameraHistory = new ArrayList<>();

    private CameraPosition camera = new CameraPosition(new LatLng(0.0, 0.0), MIN_ZOOM, 0f, 0f);
    private int paddingLeft;
    private int paddingTop;
    private int paddingRight;
    private int paddingBottom;
    private MapStyleOptions style;
    private boolean loaded;

    private OnCameraMoveStartedListener moveStartedListener;
    private OnCameraMoveListener moveListener;
    private OnCameraMoveCanceledListener moveCanceledListener;
    private OnCameraIdleListener idleListener;
    private OnMapLoadedCallback loadedCallback;

    private Animation animation;

    /** Made by SupportMapFragment for its view. */
    GoogleMap(View view) {
        this.view = view;
        if (view.getWidth() > 0 && view.getHeight() > 0) {
            loaded = true;
        } else {
            view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (view.getWidth() > 0 && view.getHeight() > 0) {
                        view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        onLaidOut();
                    }
                }
            });
        }
    }

    private void onLaidOut() {
        loaded = true;
        if (loadedCallback != null) {
            final OnMapLoadedCallback callback = loadedCallback;
            loadedCallback = null;
            handler.post(callback::onMapLoaded);
        }
    }

    // ---- markers ----

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        addedMarkers.add(marker);
        return marker;
    }

    /** Removes all markers (and everything else drawn on the map); the stand-in draws nothing to remove. */
    public void clear() {
    }

    // ---- camera ----

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public Projection getProjection() {
        return new Projection(camera, paddingLeft + getPaddedWidth() / 2f, paddingTop + getPaddedHeight() / 2f, getDensity());
    }

    /** Moves the camera at once; the move's listener calls follow on the main thread. */
    public void moveCamera(CameraUpdate update) {
        CameraPosition target = update.applyTo(this, camera);
        cancelAnimation();
        camera = target;
        cameraHistory.add(target);
        handler.post(() -> {
            if (moveStartedListener != null) moveStartedListener.onCameraMoveStarted(OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
            if (moveListener != null) moveListener.onCameraMove();
            if (idleListener != null) idleListener.onCameraIdle();
        });
    }

    public void animateCamera(CameraUpdate update) {
        animateCamera(update, 300, null);
    }

    public void animateCamera(CameraUpdate update, CancelableCallback callback) {
        animateCamera(update, 300, callback);
    }

    /** Moves the camera over durationMs in frames of 100 ms; the callback hears onFinish or onCancel. */
    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        if (durationMs <= 0) {
            throw new IllegalArgumentException("durationMs must be positive");
        }
        CameraPosition target = update.applyTo(this, camera);
        cancelAnimation();
        animation = new Animation(camera, target, durationMs, callback);
        handler.post(() -> {
            if (moveStartedListener != null) moveStartedListener.onCameraMoveStarted(OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
        });
        handler.postDelayed(animation, FRAME_MILLIS);
    }

    private void cancelAnimation() {
        Animation running = animation;
        if (running == null) return;
        animation = null;
        handler.removeCallbacks(running);
        if (moveCanceledListener != null) moveCanceledListener.onCameraMoveCanceled();
        if (running.callback != null) running.callback.onCancel();
    }

    private final class Animation implements Runnable {
        final CameraPosition from;
        final CameraPosition to;
        final long duration;
        final CancelableCallback callback;
        long elapsed;

        Animation(CameraPosition from, CameraPosition to, long duration, CancelableCallback callback) {
            this.from = from;
            this.to = to;
            this.duration = duration;
            this.callback = callback;
        }

        @Override
        public void run() {
            if (animation != this) return;
            elapsed = Math.min(duration, elapsed + FRAME_MILLIS);
            double f = (double) elapsed / duration;
            if (elapsed >= duration) {
                camera = to;
                cameraHistory.add(to);
                animation = null;
            } else {
                // Only target and zoom step between frames; tilt and bearing take their target
                // values from the first frame, whereas the library animates them too.
                camera = new CameraPosition(
                        new LatLng(from.target.latitude + (to.target.latitude - from.target.latitude) * f,
                                from.target.longitude + (to.target.longitude - from.target.longitude) * f),
                        (float) (from.zoom + (to.zoom - from.zoom) * f), to.tilt, to.bearing);
            }
            if (moveListener != null) moveListener.onCameraMove();
            if (animation == this) {
                handler.postDelayed(this, FRAME_MILLIS);
            } else if (animation == null) {
                if (callback != null) callback.onFinish();
                if (idleListener != null) idleListener.onCameraIdle();
            }
        }
    }

    float clampZoom(float zoom) {
        // The zoom range is fixed at 2 to 21 everywhere, whereas the library's maximum zoom
        // depends on map type and camera location.
        return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
    }

    // ---- look ----

    /** As the library: false when the style is not a JSON array of style rules. */
    public boolean setMapStyle(MapStyleOptions style) {
        if (style == null) {
            this.style = null;
            return true;
        }
        try {
            new JSONArray(style.getJson());
        } catch (JSONException e) {
            return false;
        }
        this.style = style;
        return true;
    }

    public void setPadding(int left, int top, int right, int bottom) {
        paddingLeft = left;
        paddingTop = top;
        paddingRight = right;
        paddingBottom = bottom;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    // ---- listeners ----

    public void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
        moveStartedListener = listener;
    }

    public void setOnCameraMoveListener(OnCameraMoveListener listener) {
        moveListener = listener;
    }

    public void setOnCameraMoveCanceledListener(OnCameraMoveCanceledListener listener) {
        moveCanceledListener = listener;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        idleListener = listener;
    }

    /**
     * The listener is dropped and never called, unlike the library, which calls it when a marker
     * is tapped.
     */
    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
    }

    /** Called once when the map has been drawn; at once (posted) if that has already happened. */
    public void setOnMapLoadedCallback(final OnMapLoadedCallback callback) {
        if (callback == null) {
            loadedCallback = null;
        } else if (loaded) {
            handler.post(callback::onMapLoaded);
        } else {
            loadedCallback = callback;
        }
    }

    // ---- size (used by Projection and CameraUpdateFactory) ----

    int getWidth() {
        return view.getWidth();
    }

    int getHeight() {
        return view.getHeight();
    }

    int getPaddedWidth() {
        return Math.max(0, view.getWidth() - paddingLeft - paddingRight);
    }

    int getPaddedHeight() {
        return Math.max(0, view.getHeight() - paddingTop - paddingBottom);
    }

    float getDensity() {
        return view.getResources().getDisplayMetrics().density;
    }

    // ---- stand-in only: what a test can look at ----

    /** Stand-in only: every marker ever added, oldest first, removed ones included. */
    public List<Marker> getAddedMarkers() {
        return Collections.unmodifiableList(new ArrayList<>(addedMarkers));
    }

    /** Stand-in only: the camera after each finished move or animation, oldest first. */
    public List<CameraPosition> getCameraHistory() {
        return Collections.unmodifiableList(new ArrayList<>(cameraHistory));
    }

    /** Stand-in only: the style last set, or null. */
    public MapStyleOptions getMapStyle() {
        return style;
    }
}
