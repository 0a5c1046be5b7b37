/*
 * Shows the stored last-lost position of each track as a marker on a Google map, and requests
 * fused location updates from the phone while the map tab is selected and the fragment is resumed.
 * onCreateView finds the MapFragment and asks for the map asynchronously, and onMapReady stores
 * it. OnPageTabSelected(true) rebuilds the markers and starts updates. Each fix passes through
 * mLocationCallback to onLocationChanged, which saves the fix as the lost position of every
 * connected track and, when such a position moved, rebuilds the markers and refits the camera. The
 * flags mLocationStarted, mHasStoped and mTabSelected keep tab changes and pause/resume from
 * starting or stopping updates twice.
 */
package com.mivevex.app3.fragment;

import android.app.Activity;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import androidx.core.app.ActivityCompat;

import com.mivevex.app3.R;
import com.mivevex.app3.model.TrackR;
import com.mivevex.app3.prefs.PrefsManager;
import com.mivevex.app3.service.BluetoothLeService;
import com.mivevex.app3.util.TrackLog;
import com.mivevex.app3.util.Utils;
import com.mivevex.app3.util.wheelview.AppBackgroundRecord;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.util.ArrayList;
import java.util.List;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;

public class GoogleMapListFragment extends MainFragmentBase
        implements RadioGroup.OnCheckedChangeListener,
        OnMapReadyCallback,
        LocationListener{
    private static final String LOG_TAG = "GoogleMapListFragment";

    private static final int MAX_LOCATION_TIMES = 5;
    /**
     * Padding, in pixels, that newLatLngBounds keeps between the fitted marker bounds and the map
     * edges.
     */
    private static final int MAP_SCALE_PADING = 100;
    /**
     * Used as the zoom level when the camera centres on one entry instead of fitting bounds.
     */
    private static final int MAP_SCALE_FACTOR = 15;   //google map坐标系缩放比例因子


    /**
     * Set by newInstance; a fragment recreated through the empty constructor has it null, so
     * onCreateView falls back to getActivity().
     */
    private Activity mActivity;
    private MapFragment mMapFragment;
    private GoogleMap mGoogleMap;
    /**
     * Stays null until OnBleSrvConnected runs; until then every track is treated as not connected.
     */
    private BluetoothLeService mBleServices;
    private LocationRequest mLocationRequest;
    /**
     * Latest accepted phone fix; addTracks2GoogleMap appends it as an entry without a marker so
     * camera fitting includes the phone.
     */
    private Location mLastLocation;
    private PrefsManager mPrefsMgr;
    private FusedLocationProviderClient mFusedLocationClient;
    /**
     * While false, the next accepted fix rebuilds markers and refits the camera; it is cleared
     * again when a connected track's saved position moves.
     */
    private boolean mScaleAfterLocationed = false;
    /**
     * True only while updates are requested; it is set only on paths where mGoogleMap is non-null,
     * which lets onPause use the map without a null check.
     */
    private boolean mLocationStarted = false;
    /**
     * Set in onPause and cleared in onResume; onLocationChanged drops fixes that arrive while it
     * is set.
     */
    private boolean mHasStoped = false;
    /**
     * Kept so that onResume restarts updates only if the map tab is still the selected one.
     */
    private boolean mTabSelected = false;
    // The desired interval for location updates. Inexact. Updates may be more or less frequent.
    private final long UPDATE_INTERVAL = 10000 * 1;

    // The fastest rate for active location updates. Updates will never be more frequent
    // than this value.
    private final long FASTEST_INTERVAL = UPDATE_INTERVAL * 2/5;

    /**
     * Forwards only the first location of each batch. The same instance is passed to
     * removeLocationUpdates, so it must not be replaced while updates run.
     */
    LocationCallback mLocationCallback = new LocationCallback(){
        @Override
        public void onLocationResult(LocationResult locationResult) {
            List<Location> locationList = locationResult.getLocations();
            Location location = locationList.get(0);
            if (location != null){
                GoogleMapListFragment.this.onLocationChanged(location);
            }

        }
    };

    SegmentedGroup segMapTypeSW;
    /**
     * Recreated in onCreateView. Track entries carry a marker; the phone entry, when present, is
     * last and has no marker, description or address.
     */
    ArrayList<MarkOption> mMarksList;

    /**
     * One map entry; mMacAddress holds the track id, which createGoogleTrackMarker uses to look up
     * the device type.
     */
    private class MarkOption{
        String mMarkDescribe;
        Marker mGoogleMarker;
        String mMacAddress;
        Location mMarkLocation;
    }


    public GoogleMapListFragment() {
        // Required empty public constructor
    }

    public static GoogleMapListFragment newInstance(Activity activity){
        GoogleMapListFragment mapList = new GoogleMapListFragment();
        mapList.mActivity = activity;
        return mapList;
    }

    /**
     * Called by the host once the BLE service is available; the reference is used for
     * isTrackConnected checks.
     */
    @Override
    public void OnBleSrvConnected(BluetoothLeService srv) {
        mBleServices = srv;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.activity_google_map,
                container, false);
        mPrefsMgr = PrefsManager.singleInstance(getContext());

        mMarksList = new ArrayList<MarkOption>();

        if (mActivity == null){
            mActivity = getActivity();
        }
        // Without an activity the view is returned with no map, toggle or location client; later
        // calls then stop early at their null checks.
        if (mActivity == null){
            return view;
        }
        // MapFragment is a platform fragment, so it is looked up through the activity's platform
        // FragmentManager and not this fragment's own manager.
        mMapFragment = (MapFragment)mActivity.getFragmentManager()
                .findFragmentById(R.id.googlemap);

        // The map arrives later in onMapReady; until then mGoogleMap is null, so tab selection and
        // onResume do not start location updates.
        mMapFragment.getMapAsync(this);


        segMapTypeSW = (SegmentedGroup)view.findViewById(R.id.segmentedMapType);
        segMapTypeSW.setOnCheckedChangeListener(this);

        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(mActivity);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with popForeground in onStop, so each visible period of this page is recorded
        // once.
        AppBackgroundRecord.shareInstance(getContext()).pushForeground(getActivity());
    }

    @Override
    public void onStop() {
        super.onStop();
        AppBackgroundRecord.shareInstance(getContext()).popForeground(getContext());
    }

    /**
     * Only the standard and satellite buttons change the map type; any other id, or a call before
     * the map is ready, does nothing.
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        if (checkedId ==  R.id.buttonStandard) {
            if (mGoogleMap != null){
                mGoogleMap.setMapType( GoogleMap.MAP_TYPE_NORMAL );
            }
        } else if (checkedId ==  R.id.buttonSatellite){
            if (mGoogleMap != null){
                mGoogleMap.setMapType( GoogleMap.MAP_TYPE_SATELLITE );
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Cleared first so fixes are accepted again before updates restart below.
        mHasStoped = false;
        // Location updates stopped by onPause start again while this tab is still selected.
        if (mTabSelected && mGoogleMap != null && !mLocationStarted) {
            startLocationUpdate();
            mLocationStarted = true;
            if (Utils.isLocationPermission(getActivity())) {
                mGoogleMap.setMyLocationEnabled(true);
            }
        }
    }
    /**
     * 切换到地图页面时更新标记并开始定位，离开时停止定位
     */
    @Override
    public void OnPageTabSelected(boolean isSelected) {
        // Stored before the map check so a later onResume can still start updates if the map was
        // not ready here.
        mTabSelected = isSelected;
        if (mGoogleMap == null){
            return;
        }
        if (isSelected){
            // Markers are rebuilt on every selection, so track changes saved while another tab was
            // shown appear.
            reloadGoogleMarks();
            if (!mLocationStarted){
                startLocationUpdate();
                mLocationStarted = true;
                // Check for the location requests.
                if (Utils.isLocationPermission(getActivity())){
                    mGoogleMap.setMyLocationEnabled(true);
                }else{
                    // Request permission.
                    ActivityCompat.requestPermissions(getActivity(),
                            new String[]{ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION}, 0);
                }
            }
        }else{
            if (mLocationStarted){
                stopLocationUpdate();
                mLocationStarted = false;
                // Check for the location requests.
                if (Utils.isLocationPermission(getActivity())){
                    mGoogleMap.setMyLocationEnabled(false);
                }else{
                    // Request permission.
                    ActivityCompat.requestPermissions(getActivity(),
                            new String[]{ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION}, 0);
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Set before updates are removed so any fix delivered in between is ignored by
        // onLocationChanged.
        mHasStoped = true;
        if (mLocationStarted){
            stopLocationUpdate();
            mLocationStarted = false;
            // Check for the location requests.
            if (Utils.isLocationPermission(getActivity())){
                mGoogleMap.setMyLocationEnabled(false);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        // Stops updates still running, turns off the my-location layer when permission allows it,
        // and detaches any location source from the map.
        super.onDestroy();
        if (mLocationStarted){
            stopLocationUpdate();
            mLocationStarted = false;
        }
        if (mGoogleMap != null){
            if (Utils.isLocationPermission(getActivity())){
                mGoogleMap.setMyLocationEnabled(false);
            }
            mGoogleMap.setLocationSource(null);
        }
    }

    /**
     * Removes the old markers, rebuilds entries from the stored tracks plus the phone fix, then
     * moves the camera.
     */
    private void reloadGoogleMarks(){
        if (mGoogleMap == null){
            return;
        }
        clearMarks();
        addTracks2GoogleMap();

        /**
         * 按标记的范围来缩放地图
         */
        LatLngBounds bounds = null;
        // Bounds need two entries, counting the phone entry; one track plus a phone fix is enough.
        if (mMarksList.size() >= 2){
            bounds = getMapBounds();
        }

        // A spread wider than the 0.005 threshold tested by Utils.isBoundLargeThan is fitted with
        // 100 px padding; a null or narrower spread zooms to level 15 on the first entry instead.
        if (bounds != null && Utils.isBoundLargeThan(bounds, 0.005)){
            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds( bounds, MAP_SCALE_PADING );
            mGoogleMap.animateCamera( cu );
        }else{
            if (mMarksList.size() >= 1){
                // This is the first track with usable lost info, or the phone fix when no track
                // qualifies, because the phone entry is appended last.
                MarkOption markOption = mMarksList.get(0);
                if (markOption != null){
                    LatLng latLng = new LatLng(markOption.mMarkLocation.getLatitude(), markOption.mMarkLocation.getLongitude());
                    CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(latLng, MAP_SCALE_FACTOR);
                    mGoogleMap.animateCamera(cu);
                }
            }
        }
    }

    /**
     * Each marker is removed from the map before the list is cleared, so no stale markers stay on
     * screen; the phone entry has no marker and is skipped.
     */
    private void clearMarks(){
        if (mMarksList == null){
            return;
        }
        for (MarkOption mark:mMarksList) {
            if (mark.mGoogleMarker != null){
                mark.mGoogleMarker.remove();
                mark.mGoogleMarker = null;
            }
        }
        mMarksList.clear();
    }

    /**
     * Only after this runs can tab selection or onResume start location updates.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mGoogleMap = googleMap;
        // 禁用3D建筑
        mGoogleMap.setBuildingsEnabled(false);
        mGoogleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
    }

    /**
     * Builds a new request each time: balanced power, 10000 ms interval, and a fastest interval of
     * 10000 * 2 / 5 = 4000 ms. It is registered only when location permission is granted, with
     * callbacks on the calling thread's looper.
     */
    private void startLocationUpdate(){
        if (mFusedLocationClient == null){
            return;
        }
        mLocationRequest = new LocationRequest();
        mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        mLocationRequest.setInterval(UPDATE_INTERVAL);
        mLocationRequest.setFastestInterval(FASTEST_INTERVAL);
        if (Utils.isLocationPermission(getActivity())) {
            mFusedLocationClient.requestLocationUpdates(mLocationRequest, mLocationCallback,
                    Looper.myLooper());
        }
    }

    /**
     * Removes the same callback instance that startLocationUpdate registered.
     */
    private void stopLocationUpdate(){
        if (mFusedLocationClient == null){
            return;
        }
        mFusedLocationClient.removeLocationUpdates(mLocationCallback);
    }

    /**
     * These LocationListener callbacks are left empty; fixes reach onLocationChanged through
     * mLocationCallback.
     */
    @Override
    public void onProviderDisabled(String s) {
    }

    @Override
    public void onProviderEnabled(String s) {
    }

    @Override
    public void onStatusChanged(String s, int position, Bundle b) {
    }

    /**
     * 处理位置变化
     * @param location
     */
    @Override
    public void onLocationChanged(Location location) {
        // Fixes are dropped when Utils.isLocationValid rejects them, while paused, or before the
        // map is ready.
        if (!Utils.isLocationValid(location)){
            return ;
        }
        if (mHasStoped){
            return;
        }
        if (mGoogleMap == null){
            return;
        }
        TrackLog.i(LOG_TAG, String.format("google map on loation get the location: log:%f, lat:%f",
                location.getLongitude(), location.getLatitude()));
        // For each connected track the phone fix becomes its saved lost position, stamped with the
        // current time.
        for (String trackId:mPrefsMgr.getTrackIds()){
            if (mBleServices != null && mBleServices.isTrackConnected(trackId)){
                /*已连接的设备把当前位置保存为丢失位置，
                * 比较前后两次位置是否一样，不一样就需要重新缩放地图
                * 这里要注意的是，上一次保存的丢失位置也有可能是无位置的*/
                Location lastLoc = mPrefsMgr.getLastLostLocation(trackId);
                mPrefsMgr.saveLastLostInfo(trackId, System.currentTimeMillis(),
                        location.getLongitude(), location.getLatitude(), null);

                // Uses a tolerance of 4e-07, tighter than the 0.00001 used in getMapBounds, so
                // small moves of a connected track also trigger a refit.
                if (!Utils.isPositionSimlar(location, lastLoc, 4e-07)){
                    mScaleAfterLocationed = false;
                }
            }
        }
        // Stored before the reload below so addTracks2GoogleMap appends this fix as the phone
        // entry.
        mLastLocation = location;

        // For example, the first accepted fix after creation finds the flag false, rebuilds and
        // refits, and sets it; later fixes skip the refit until a connected position moves.
        if (!mScaleAfterLocationed){
            reloadGoogleMarks();
            mScaleAfterLocationed = true;
        }
    }
    //计算所有标记的范围
    private LatLngBounds getMapBounds(){
        // Includes every entry, the phone entry too, so the fitted area covers the phone as well
        // as the tracks.
        LatLngBounds.Builder builder = null;
        LatLng ll;
        if (mMarksList.size() < 2){
            return null;
        }
        /**
         * 所有标记的位置都几乎一样时不返回范围
         */
        boolean isSame = true;
        // Each entry is compared only with the entry before it, within 0.00001; when every such
        // pair is within the tolerance, null is returned so the caller zooms on one entry.
        Location lastLoc = null;
        for (int i = 0; i < mMarksList.size(); i++){
            ll = new LatLng(mMarksList.get(i).mMarkLocation.getLatitude(),
                    mMarksList.get(i).mMarkLocation.getLongitude());
            if (builder == null){
                builder = new LatLngBounds.Builder()
                        .include(ll);
                lastLoc = mMarksList.get(i).mMarkLocation;
            }else{
                builder = builder.include(ll);
                if (!Utils.isPositionSimlar(lastLoc,
                        mMarksList.get(i).mMarkLocation, 0.00001)){
                    isSame = false;
                }
                lastLoc = mMarksList.get(i).mMarkLocation;
            }
        }
        if (isSame){
            return null;
        }
        // The builder is non-null here because the list holds at least two entries.
        return builder.build();
    }
    /**
     * 将所有的Track信息添加到Google上指定位置，并显示
     */
    private void addTracks2GoogleMap(){
        // Appends to mMarksList, so callers clear it first, as reloadGoogleMarks does.
        if (mGoogleMap == null){
            return;
        }
        // getMarkOption returns null for tracks without a valid lost position or without any lost
        // or found time, so those tracks get no entry.
        for (String trackId :mPrefsMgr.getTrackIds()) {
            MarkOption markOption = getMarkOption(trackId);
            if (markOption != null){
                mMarksList.add(markOption);
            }
        }
        for (MarkOption mark :mMarksList) {
            if (mark != null){
                MarkerOptions markerOptions = createGoogleTrackMarker(mark);
                mark.mGoogleMarker = mGoogleMap.addMarker(markerOptions);
            }
        }
        // The phone entry is added after markers are created, so it gets no marker and serves only
        // camera fitting.
        if (mLastLocation != null){
            MarkOption mapMark = new MarkOption();
            mapMark.mMarkLocation = mLastLocation;
            mMarksList.add(mapMark);
        }
    }

    /**
     * The marker title is the entry's description; the lock icon is chosen when the stored device
     * type for the track id is the lock type, otherwise the tracker icon.
     */
    private MarkerOptions createGoogleTrackMarker(MarkOption mark){
        LatLng lastLatlan = new LatLng(mark.mMarkLocation.getLatitude(),
                mark.mMarkLocation.getLongitude());
        MarkerOptions markerOptions = new MarkerOptions().title(mark.mMarkDescribe);
        markerOptions.position(lastLatlan);
        if (mPrefsMgr.getDeviceType(mark.mMacAddress) == TrackR.TrackRDeviceType.E_DEVICE_LOCK_DEVICE){
            markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.ilockpro));
        }else{
            markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.itrackpro));
        }


        return markerOptions;
    }

    /**
     * Builds an entry labelled with the track name plus a time, or returns null when the track has
     * nothing to show.
     */
    MarkOption getMarkOption(String trackId){
        long lostTime = mPrefsMgr.getLastLostTime(trackId);
        long foundTime = mPrefsMgr.getLastTimeFoundByOthers(trackId);
        Location lostLocation = mPrefsMgr.getLastLostLocation(trackId);
        if (!Utils.isLocationValid(lostLocation)){
            return null;
        }
        // A time of -1 marks a missing timestamp; with neither lost nor found time there is
        // nothing to label.
        if (lostTime == -1 && foundTime == -1){
            return null;
        }
        boolean isConnected = false;
        if (mBleServices != null){
            isConnected = mBleServices.isTrackConnected(trackId);
        }

        // For example, with lostTime -1, a found time t and no connection the label is the name, a
        // space and the found-by-others text for t; otherwise it is the name, a colon and the
        // literal lost time.
        String markDescribe = mPrefsMgr.getTrackName(trackId);
        // A found-by-others label is used only when there is no lost time and the track is not
        // connected; since lostTime is -1 here, the >= check always holds.
        if (-1 == lostTime && isConnected == false){
            if (-1 != foundTime){
                if (foundTime >= lostTime){
                    String litTime = Utils.convertTimeStampToLiteral(foundTime);
                    markDescribe = markDescribe + " " + getString(R.string.found_by_others_at_format, litTime);
                }
            }
        }else{
            String litTime = Utils.convertTimeStampToLiteral(lostTime);
            markDescribe += ":" + litTime;
        }

        MarkOption mapMark = new MarkOption();
        mapMark.mMarkLocation = lostLocation;
        mapMark.mMarkDescribe = markDescribe;
        mapMark.mMacAddress = trackId;
        return mapMark;
    }

}
