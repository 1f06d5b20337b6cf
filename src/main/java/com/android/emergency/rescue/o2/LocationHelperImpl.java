/*
 * Finds the device location for callers of LocationHelper through the Google Play services fused
 * location provider, and checks location settings. A caller gets a result holder from
 * createResult, may set its interval and listener, then passes it to queryLocation. queryLocation
 * stores the provider client and a callback in that holder, and stopQuery later uses them to end
 * the updates. Each fix is written into the holder and geocoded on a new thread into an address
 * string, after which the listener is told. checkLocationSettings reports through its listener
 * whether settings suit a high-accuracy request, or starts the system dialog to change them.
 */
package com.android.emergency.rescue.o2;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Looper;
import android.util.Log;

import com.android.emergency.rescue.LocationHelper;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.util.List;
import java.util.Locale;

public class LocationHelperImpl implements LocationHelper {

	@Override
	public LocationResult createResult() {
		return new LocationResultImpl();
	}

	@Override
	public void queryLocation(Context context, LocationResult result) {
		// Only holders made by createResult are accepted; any other input returns without
		// requesting updates or telling the listener.
		if(result == null || context == null || !(result instanceof LocationResultImpl)) return;

		((LocationResultImpl) result).callbacks = new MyCallbacks(context, (LocationResultImpl) result);
		FusedLocationProviderClient apiClient = LocationServices.getFusedLocationProviderClient(context);
		((LocationResultImpl) result).apiClient = apiClient;

		// Both the interval and the fastest interval take the holder's value, 3000 ms unless
		// setInterval was called before this call; a later setInterval does not change a request
		// already made.
		LocationRequest mLocationRequest =
				LocationRequest.create()
						  .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
		mLocationRequest.setInterval(((LocationResultImpl) result).interval);
		mLocationRequest.setFastestInterval(((LocationResultImpl) result).interval);

		// Either fine or coarse permission is enough. Without both, apiClient is cleared, so
		// stopQuery does nothing and no update ever reaches the holder.
		if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
					!= PackageManager.PERMISSION_GRANTED
			&& context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
					!= PackageManager.PERMISSION_GRANTED) {
			((LocationResultImpl) result).apiClient = null;
			return;
		}
		// Updates are delivered on the main looper, so onLocationResult runs on the main thread;
		// the task listeners only log whether the registration worked.
		Task<Void> task = apiClient.requestLocationUpdates(mLocationRequest,
														   ((LocationResultImpl) result).callbacks, Looper.getMainLooper());
		task.addOnSuccessListener((v) -> {
			Log.i("queryLocation", "LocationHelperInternal.requestUpdates onSuccess");
		});
		task.addOnFailureListener((e) -> {
			Log.e("queryLocation", "LocationHelperInternal.requestUpdates onFailure" + e);
		});
	}

	@Override
	public void stopQuery(LocationResult result) {
		// Does nothing for null, for holders not made here, or for holders whose query never
		// registered or lacked permission. apiClient is not cleared afterwards, so calling again
		// repeats the removal.
		if(result == null) return;
		if(result instanceof LocationResultImpl)
			if(((LocationResultImpl) result).apiClient != null)
				((LocationResultImpl) result).apiClient.removeLocationUpdates(((LocationResultImpl) result).callbacks);
	}

	/**
	 * Reverse-geocodes at most one address and joins its lines with newlines, then cuts a leading
	 * country name and one leading comma. For example, the line "Country, City, Street" with
	 * country "Country" gives ", City, Street", then " City, Street", then "City, Street". Returns
	 * null for a null location, an empty geocoder result or a geocoder exception; an address with
	 * no lines gives an empty string.
	 */
	protected String getAddressFromLocation(Context context, Location location){
		if(location == null) return null;
		Geocoder geocoder = new Geocoder(context, Locale.getDefault());
		String res = null;
		try {
			List<Address> addresseList = geocoder.getFromLocation(location.getLatitude(),
																  location.getLongitude(), 1);
			if(addresseList!= null && addresseList.size()>0){
				Address address = addresseList.get(0);
				StringBuilder addressString =new StringBuilder();
				for (int j = 0; j <= address.getMaxAddressLineIndex(); j++) {
					addressString.append(address.getAddressLine(j)).append("\n");
				}
				res = addressString.toString().trim();
				String countryName = address.getCountryName();
				if(res.startsWith(countryName))
					res = res.substring(countryName.length());
				if(res.startsWith(",")) res = res.substring(1);
				res = res.trim();
			}else {
				Log.e("queryLocation","LocationHelperInternal.requestUpdates can't get addresseList");
			}
		}catch (Exception e){
			Log.e("queryLocation","LocationHelperInternal.requestUpdates getAddressFromLocation" + e);
		}
		return res;
	}
	/**
	 * Per-query state shared with MyCallbacks: the callback writes the latest fix and address (the
	 * address from a background thread), and callers read them through the getters.
	 */
	private class LocationResultImpl implements LocationHelper.LocationResult {
		public Location mLocation = null;
		private LocationHelper.LocationChangeListener locationListener = null;
		/**
		 * Update interval in milliseconds, read only when queryLocation builds its request.
		 */
		private int interval = 3000;
		public FusedLocationProviderClient apiClient;
		public MyCallbacks callbacks;
		public String address;


		@Override
		public String getAddress() {
			return address;
		}

		@Override
		public Location getLocation() {
			return mLocation;
		}

		@Override
		public void setLocationListener(LocationHelper.LocationChangeListener listener) {
			locationListener = listener;
		}

		@Override
		public void setInterval(int interval) {
			this.interval = interval;
		}

		@Override
		public void setIsOnce(boolean isOnce) {

		}
	}
	/**
	 * Receives fused provider updates for one holder and keeps the context so that each fix can be
	 * geocoded.
	 */
	private class MyCallbacks extends LocationCallback {

		private Context context;
		private LocationResultImpl result;
		public MyCallbacks(Context context, LocationResultImpl result){
			this.context = context;
			this.result = result;
		}

		@Override
		public void onLocationResult(com.google.android.gms.location.LocationResult locationResult) {
			// Only the newest fix of a batch is kept; earlier fixes in the same result are
			// dropped.
			Location location = locationResult.getLastLocation();
			result.mLocation = location;
			Log.d("queryLocation", "onLocationResult location = " + location);
			// Geocoding may block, so resolve the address off the main thread.
			new Thread("getAddressFromLocation") {
				@Override
				public void run() {
					String address = getAddressFromLocation(context, location);
					result.address = address;
					// The listener is called on that background thread, not the main thread, with
					// the address of this location even if a later thread has replaced it.
					if (result.locationListener != null) {
						result.locationListener.locationChanged(address, location);
					}
				}
			}.start();
		}

		/**
		 * Availability changes are only logged; neither the holder nor its listener is told.
		 */
		@Override
		public void onLocationAvailability(LocationAvailability locationAvailability) {

			Log.d("queryLocation", "onLocationAvailability locationAvailability = " + locationAvailability);

		}
	}
	/**
	 * Activity form of the check, using the default high-accuracy request.
	 */
	@Override
	public void checkLocationSettings(Activity activity,
			CheckLocationSettingsListener listener,
			int activityRequestCode) {
		checkLocationSettings(activity, listener, activityRequestCode, null);
	}

	/**
	 * A null request falls back to a high-accuracy request, and the listener may be null, in which
	 * case outcomes are only logged. Apart from a null context, the outcome arrives later through
	 * the task listeners below.
	 */
	public void checkLocationSettings(Context context,
			CheckLocationSettingsListener listener,
			int activityRequestCode, LocationRequest request) {
		// A null context is reported to the listener at once, before any settings client is made.
		if (context == null) {
			Log.i("checkLocationSettings", "context is null and listener = " + listener);
			if (listener != null) {
				listener.onFailure("Context is null");
			}
			return;
		}
		SettingsClient settingsClient = LocationServices.getSettingsClient(context);

		LocationRequest mLocationRequest = request;
		if (mLocationRequest == null) {
			mLocationRequest = LocationRequest.create().setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
		}

		LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
		builder.addLocationRequest(mLocationRequest);

		LocationSettingsRequest mLocationSettingsRequest = builder.build();
		Task<LocationSettingsResponse> task = settingsClient.checkLocationSettings(
				mLocationSettingsRequest);
		task.addOnSuccessListener(new OnSuccessListener<LocationSettingsResponse>() {

			@Override
			public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
				Log.i("checkLocationSettings", "onSuccess listener = " + listener);
				if (listener != null) {
					listener.onSuccess();
				}

			}
		});

		task.addOnFailureListener(new OnFailureListener() {

			@Override
			public void onFailure(Exception exception) {
				// The failure is read as an ApiException and routed by its status code.
				ApiException apiException = (ApiException)exception;
				int statusCode = apiException.getStatusCode();
				switch (statusCode) {
					// The user can fix the settings: with an Activity, the system dialog is
					// launched and its answer returns to that activity's onActivityResult under
					// activityRequestCode, so the listener hears only onActivityRequest and not
					// the final choice.
					case CommonStatusCodes.RESOLUTION_REQUIRED:
						Log.i("checkLocationSettings", "onFailure RESOLUTION_REQUIRED = " + listener);
						if (context instanceof Activity) {
							Activity activity = (Activity) context;
							try {
								ResolvableApiException rae = (ResolvableApiException) exception;
								rae.startResolutionForResult(activity,
										activityRequestCode);
								if (listener != null) {
									listener.onActivityRequest();
								}
							} catch (Exception ex) {
								Log.i("checkLocationSettings", "onFailure RESOLUTION_REQUIRED Exception:" + ex.toString());
								if (listener != null) {
									listener
											.onFailure("PendingIntent unable to execute request.");
								}
							}
						} else {
							Log.i("checkLocationSettings", "onFailure RESOLUTION_REQUIRED context = " + context);
							if (listener != null) {
								listener.onFailure("Context not activity");
							}
						}
						break;
					// The settings cannot be changed from a dialog, so the message points the user
					// to Settings.
					case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
						Log.i("checkLocationSettings", "onFailure SETTINGS_CHANGE_UNAVAILABLE = " + listener);
						if (listener != null) {
							listener.onFailure(
								"Location settings are inadequate, and cannot be "
									+ " fixed here. Fix in Settings.");
						}
						break;
					// Any other status code is passed on in the failure message.
					default:
						Log.i("checkLocationSettings", "onFailure default = " + listener + ";statusCode = " + statusCode);
						if (listener != null) {
							listener.onFailure("statusCode = " + statusCode);
						}
						break;
				}
			}
		});
	}
}
