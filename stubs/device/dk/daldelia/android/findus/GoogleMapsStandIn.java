/*
 * Stand-in for Google Maps (play-services-maps), whose map is drawn by Google Play services, which Robolectric lacks:
 * there a SupportMapFragment never gets its map. These Robolectric shadows (set for every test in
 * src/test/resources/robolectric.properties) hand each map fragment a GoogleMap of its own and tell it once loaded.
 * The map is a plain view: a Web Mercator camera (target and zoom) over the fragment's size, each marker in view a
 * text of its title at its point, a tapped marker's info window a text of its title and snippet; taps reach the
 * app's marker and info-window listeners. Camera moves end at once; moves, loading and snapshots are told on the main
 * looper, as the map tells them.
 */
package dk.daldelia.android.findus;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.internal.IProjectionDelegate;
import com.google.android.gms.maps.internal.IUiSettingsDelegate;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Function;

public final class GoogleMapsStandIn {

    private GoogleMapsStandIn() {
    }

    private static final Map<CameraUpdate, Function<ShadowGoogleMap, CameraPosition>> MOVES = new WeakHashMap<>();

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /** An implementation of a Play services interface whose calls the handler answers. */
    @SuppressWarnings("unchecked")
    private static <T> T implement(Class<T> type, InvocationHandler handler) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, handler);
    }

    /** One that does nothing: what the shadows do is all there is. */
    private static <T> T nothing(Class<T> type) {
        return implement(type, (proxy, method, args) -> method.getReturnType() == boolean.class ? false : null);
    }

    /** The map fragment: its view is the map's, and its map comes on the main looper. */
    @Implements(value = SupportMapFragment.class, isInAndroidSdk = false)
    public static class ShadowSupportMapFragment {

        private GoogleMap map;

        private ShadowGoogleMap map() {
            if (map == null) {
                map = new GoogleMap(nothing(IGoogleMapDelegate.class));
            }
            return Shadow.extract(map);
        }

        @Implementation
        protected View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            final ShadowGoogleMap shown = map();
            shown.view = new FrameLayout(inflater.getContext());
            shown.draw();
            return shown.view;
        }

        @Implementation
        protected void getMapAsync(OnMapReadyCallback callback) {
            map();
            post(() -> callback.onMapReady(map));
        }
    }

    @Implements(value = GoogleMap.class, isInAndroidSdk = false)
    public static class ShadowGoogleMap {

        private FrameLayout view;
        private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2, 0, 0);
        private final List<Pin> pins = new ArrayList<>();
        private Pin shown;
        private GoogleMap.OnCameraChangeListener cameraChange;
        private GoogleMap.OnCameraIdleListener cameraIdle;
        private GoogleMap.OnMarkerClickListener markerClick;
        private GoogleMap.OnInfoWindowClickListener infoWindowClick;

        private static float density() {
            return Resources.getSystem().getDisplayMetrics().density;
        }

        /** The map's size in pixels; the screen's until the view is laid out. */
        private int width() {
            return view != null && view.getWidth() > 0 ? view.getWidth() : Resources.getSystem().getDisplayMetrics().widthPixels;
        }

        private int height() {
            return view != null && view.getHeight() > 0 ? view.getHeight() : Resources.getSystem().getDisplayMetrics().heightPixels;
        }

        /** Web Mercator: the place's position on the world square, 0..1 from the west and the north. */
        private static double[] world(LatLng place) {
            final double sin = Math.sin(Math.toRadians(place.latitude));
            return new double[] {(place.longitude + 180) / 360, 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)};
        }

        /** The world square's side in pixels at the camera's zoom (256 dp tiles). */
        private double scale() {
            return 256 * density() * Math.pow(2, camera.zoom);
        }

        private Point toScreen(LatLng place) {
            final double[] at = world(place);
            final double[] centre = world(camera.target);
            return new Point((int) Math.round((at[0] - centre[0]) * scale() + width() / 2.0),
                    (int) Math.round((at[1] - centre[1]) * scale() + height() / 2.0));
        }

        private LatLng fromScreen(Point point) {
            final double[] centre = world(camera.target);
            final double y = centre[1] + (point.y - height() / 2.0) / scale();
            return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y)))),
                    (centre[0] + (point.x - width() / 2.0) / scale()) * 360 - 180);
        }

        private CameraPosition at(LatLng target, float zoom) {
            // Bearing and tilt are always set to 0 here, so newCameraPosition drops the bearing
            // and tilt of the position it is given, which the library's map would apply.
            return new CameraPosition(target, Math.max(2, Math.min(21, zoom)), 0, 0);
        }

        /** The camera that shows the bounds within the padding. */
        private CameraPosition fit(LatLngBounds bounds, int padding) {
            final double[] southWest = world(bounds.southwest);
            final double[] northEast = world(bounds.northeast);
            final double side = 256 * density();
            final double zoom = Math.min(Math.log((width() - 2.0 * padding) / (side * (northEast[0] - southWest[0]))),
                    Math.log((height() - 2.0 * padding) / (side * (southWest[1] - northEast[1])))) / Math.log(2);
            return at(bounds.getCenter(), (float) zoom);
        }

        /** Lays the markers in view and the open info window over the map. */
        private void draw() {
            if (view == null) {
                return;
            }
            view.removeAllViews();
            for (Pin pin : pins) {
                final Point point = toScreen(pin.options.getPosition());
                if (point.x >= 0 && point.y >= 0 && point.x <= width() && point.y <= height()) {
                    label(pin.options.getTitle(), point, v -> click(pin));
                }
            }
            if (shown != null) {
                final String snippet = shown.options.getSnippet();
                final Pin pin = shown;
                label(shown.options.getTitle() + (snippet == null ? "" : "\n" + snippet), toScreen(shown.options.getPosition()),
                        v -> infoWindowClick.onInfoWindowClick(pin.marker));
            }
        }

        private void label(String text, Point point, View.OnClickListener onClick) {
            final TextView label = new TextView(view.getContext());
            label.setText(text);
            label.setOnClickListener(onClick);
            final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            params.leftMargin = point.x;
            params.topMargin = point.y;
            view.addView(label, params);
        }

        /** A tapped marker: the app's listener, else the camera moves to it and its info window opens. */
        private void click(Pin pin) {
            if (markerClick == null || !markerClick.onMarkerClick(pin.marker)) {
                shown = pin;
                move(map -> at(pin.options.getPosition(), camera.zoom), null);
            }
        }

        private void move(Function<ShadowGoogleMap, CameraPosition> update, GoogleMap.CancelableCallback callback) {
            camera = update.apply(this);
            draw();
            post(() -> {
                if (callback != null) {
                    callback.onFinish();
                }
                if (cameraChange != null) {
                    cameraChange.onCameraChange(camera);
                }
                if (cameraIdle != null) {
                    cameraIdle.onCameraIdle();
                }
            });
        }

        @Implementation
        protected UiSettings getUiSettings() {
            // Each call makes a new UiSettings over a delegate that ignores every setter and
            // answers false to every getter, so settings such as zoom controls or gestures neither
            // stick nor change the view, unlike the library's, which keeps them for the map.
            return ReflectionHelpers.callConstructor(UiSettings.class,
                    ClassParameter.from(IUiSettingsDelegate.class, nothing(IUiSettingsDelegate.class)));
        }

        /**
         * The flag is ignored: no my-location dot or button is drawn and no location permission is
         * checked, whereas the library's map throws a SecurityException when that permission is
         * missing.
         */
        @Implementation
        protected void setMyLocationEnabled(boolean enabled) {
        }

        @Implementation
        protected void setOnMapLoadedCallback(GoogleMap.OnMapLoadedCallback callback) {
            // The callback is posted as soon as it is set, whether or not the view or any markers
            // exist; the library waits until the map has finished rendering.
            post(callback::onMapLoaded);
        }

        @Implementation
        protected CameraPosition getCameraPosition() {
            return camera;
        }

        @Implementation
        protected void moveCamera(CameraUpdate update) {
            move(MOVES.get(update), null);
        }

        @Implementation
        protected void animateCamera(CameraUpdate update) {
            move(MOVES.get(update), null);
        }

        /**
         * durationMs is ignored: the camera jumps, and the callback always gets onFinish, never
         * onCancel, even when another move follows at once.
         */
        @Implementation
        protected void animateCamera(CameraUpdate update, int durationMs, GoogleMap.CancelableCallback callback) {
            move(MOVES.get(update), callback);
        }

        @Implementation
        protected void setOnCameraChangeListener(GoogleMap.OnCameraChangeListener listener) {
            cameraChange = listener;
        }

        @Implementation
        protected void setOnCameraIdleListener(GoogleMap.OnCameraIdleListener listener) {
            cameraIdle = listener;
        }

        @Implementation
        protected void setOnMarkerClickListener(GoogleMap.OnMarkerClickListener listener) {
            markerClick = listener;
        }

        @Implementation
        protected void setOnInfoWindowClickListener(GoogleMap.OnInfoWindowClickListener listener) {
            infoWindowClick = listener;
        }

        @Implementation
        protected Projection getProjection() {
            return ReflectionHelpers.callConstructor(Projection.class, ClassParameter.from(IProjectionDelegate.class,
                    new IProjectionDelegate() {
                        @Override
                        public LatLng fromScreenLocation(IObjectWrapper point) {
                            return fromScreen(ObjectWrapper.unwrap(point));
                        }

                        @Override
                        public IObjectWrapper toScreenLocation(LatLng place) {
                            return ObjectWrapper.wrap(toScreen(place));
                        }

                        @Override
                        public VisibleRegion getVisibleRegion() {
                            final LatLng nearLeft = fromScreen(new Point(0, height()));
                            final LatLng farRight = fromScreen(new Point(width(), 0));
                            return new VisibleRegion(nearLeft, fromScreen(new Point(width(), height())),
                                    fromScreen(new Point(0, 0)), farRight, new LatLngBounds(nearLeft, farRight));
                        }

                        @Override
                        public android.os.IBinder asBinder() {
                            return null;
                        }
                    }));
        }

        @Implementation
        protected Marker addMarker(MarkerOptions options) throws ReflectiveOperationException {
            final Pin pin = new Pin(options);
            pins.add(pin);
            draw();
            return pin.marker;
        }

        /** The map's snapshot: a plain image of the map's size. */
        @Implementation
        protected void snapshot(GoogleMap.SnapshotReadyCallback callback) {
            final Bitmap image = Bitmap.createBitmap(width(), height(), Bitmap.Config.ARGB_8888);
            image.eraseColor(0xFFE8E4D8);
            post(() -> callback.onSnapshotReady(image));
        }

        /** A marker on this map; the app holds it as a Marker whose calls come here. */
        private final class Pin implements InvocationHandler {

            private final MarkerOptions options;
            private final Marker marker;

            Pin(MarkerOptions options) throws ReflectiveOperationException {
                this.options = options;
                final Constructor<?> make = Marker.class.getConstructors()[0];
                this.marker = (Marker) make.newInstance(implement(make.getParameterTypes()[0], this));
            }

            @Override
            public Object invoke(Object proxy, Method method, Object[] args) {
                // Only the calls named here act on the map; any other Marker call, such as
                // setPosition, setTitle, setIcon or setVisible, changes nothing and returns null,
                // false or an identity hash, whereas the library's marker updates itself.
                switch (method.getName()) {
                    case "remove":
                        pins.remove(this);
                        shown = shown == this ? null : shown;
                        draw();
                        return null;
                    case "getPosition":
                        return options.getPosition();
                    case "getTitle":
                        return options.getTitle();
                    case "getSnippet":
                        return options.getSnippet();
                    case "showInfoWindow":
                        shown = this;
                        draw();
                        return null;
                    case "hideInfoWindow":
                        shown = shown == this ? null : shown;
                        draw();
                        return null;
                    case "isInfoWindowShown":
                        return shown == this;
                    default:
                        // The marker's equality and hash, asked of its delegate under library-internal names.
                        if (method.getReturnType() == boolean.class) {
                            return args != null && args[0] == proxy;
                        }
                        return method.getReturnType() == int.class ? System.identityHashCode(proxy) : null;
                }
            }
        }
    }

    /** Camera updates, made for the map that is moved by them. */
    @Implements(value = CameraUpdateFactory.class, isInAndroidSdk = false)
    public static class ShadowCameraUpdateFactory {

        private static CameraUpdate update(Function<ShadowGoogleMap, CameraPosition> move) {
            final CameraUpdate update = ReflectionHelpers.callConstructor(CameraUpdate.class,
                    ClassParameter.from(IObjectWrapper.class, ObjectWrapper.wrap(move)));
            MOVES.put(update, move);
            return update;
        }

        @Implementation
        protected static CameraUpdate newCameraPosition(CameraPosition position) {
            return update(map -> map.at(position.target, position.zoom));
        }

        @Implementation
        protected static CameraUpdate newLatLng(LatLng target) {
            return update(map -> map.at(target, map.camera.zoom));
        }

        @Implementation
        protected static CameraUpdate newLatLngZoom(LatLng target, float zoom) {
            return update(map -> map.at(target, zoom));
        }

        @Implementation
        protected static CameraUpdate zoomTo(float zoom) {
            return update(map -> map.at(map.camera.target, zoom));
        }

        @Implementation
        protected static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
            // Before layout the screen's size stands in for the map's, where the library's map
            // throws an IllegalStateException when moved with this update before it has been laid
            // out.
            return update(map -> map.fit(bounds, padding));
        }
    }

    /** Marker icons: only the default pin in a colour, which the text markers leave out. */
    @Implements(value = BitmapDescriptorFactory.class, isInAndroidSdk = false)
    public static class ShadowBitmapDescriptorFactory {

        @Implementation
        protected static BitmapDescriptor defaultMarker(float hue) {
            return new BitmapDescriptor(ObjectWrapper.wrap(hue));
        }
    }
}
