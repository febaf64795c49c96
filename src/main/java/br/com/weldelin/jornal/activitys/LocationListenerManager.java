/*
 * Takes one GPS fix, stores it in GS_Configs, reverse-geocodes it through a web service, records
 * the resulting place as analytics user properties and then sends a push command.
 * requestLocationIfNeeded starts a session when more than 900 timestamp units have passed since
 * the last stored fix and fine location is granted. requestLocationUpdates registers for GPS
 * updates and starts a timer of TEMPO_MAXIMO ms. A session ends at the first fix accurate to
 * DISTANCIA_MINIMA or when the timer fires; both paths go through desativaLocationAndTimer, which
 * geocodes only if a fix arrived.
 */
package br.com.weldelin.jornal.activitys;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import br.com.weldelin.jornal.firebase.FBA_Helper;
import br.com.weldelin.jornal.model.geral.GS_Configs;
import br.com.weldelin.jornal.model.webservice.cmd.PushServiceCmd;
import br.com.weldelin.jornal.model.webservice.cmd.ReverseGeocodeCmd;

import com.zalrolin.nix.Nix_Utils;
import com.zalrolin.nix.Nlog;
import com.zalrolin.nix.ws.Nix_WebServiceRequest;

import java.util.Timer;
import java.util.TimerTask;

public class LocationListenerManager implements LocationListener, Nix_WebServiceRequest.Nix_WebServiceRequestDelegate {

	/**
	 * Created by the first getInstance call; the static request methods use this same instance.
	 */
	protected static LocationListenerManager singleton;

	public static LocationListenerManager getInstance() {
		if (singleton == null) {
			singleton = new LocationListenerManager();
		}

		return singleton;
	}

	/**
	 * Milliseconds between updates; DISTANCIA_MINIMA serves both as the update distance and as the
	 * accuracy threshold for stopping.
	 */
	public static long TEMPO_REFRESH = 1000;
	public static float DISTANCIA_MINIMA = 10;
	public static int TEMPO_MAXIMO = 30000; // tempo maximo de espera antes de
											// cancelar a requisição (em
											// milisegundos)

	private LocationManager locationManager = null;
	private Timer	timer;
	private boolean mLocationHasChanged 	= false;
	/**
	 * Starts from the last stored coordinates, or fixed defaults when none are stored; they are
	 * kept as strings and parsed back for geocoding.
	 */
	private String	latitude 				= GS_Configs.getStringForKey("lm_latitude", "-29.704227"),
					longitude 				= GS_Configs.getStringForKey("lm_longitude", "-51.144944");


	@Override
	public void onLocationChanged(Location location) {

		longitude = String.valueOf(location.getLongitude());
		latitude = String.valueOf(location.getLatitude());

		GS_Configs.setStringForKey("lm_latitude", latitude);
		GS_Configs.setStringForKey("lm_longitude", longitude);
		// lm_last_tentativa is written only here, on a fix, so the 900 throttle counts from the
		// last fix; a session with no fix leaves the next request unthrottled.
		GS_Configs.setLongForKey("lm_last_tentativa", Nix_Utils.timestamp());
		mLocationHasChanged = true;

		// A fix accurate to e.g. 8 ends the session and geocodes; one at 25 keeps listening, and
		// the timer later geocodes the latest coordinates.
		if ( location.getAccuracy() <= DISTANCIA_MINIMA ) {
			desativaLocationAndTimer(true);
		}

	}

	public void requestReverseGeocodeIfReady() {
		if ( GS_Configs.getBooleanForKey("revgeocoding_inativo") == true )
			return;

		if ( latitude == null || longitude == null ) {
			Nlog.a("No reverse geocode available.");
			return;
		}

		try {
			// Double.valueOf throws on non-numeric strings; that is caught and logged like any
			// other failure here.
			ReverseGeocodeCmd cmd = new ReverseGeocodeCmd(Double.valueOf(latitude), Double.valueOf(longitude));
			new Nix_WebServiceRequest().sendCommand(cmd, this);
		}
		catch (Exception e) {
			Nlog.ex(getClass(), e);
		}

	}

	private void desativaLocationAndTimer(boolean buscarCidade) {

		try {

			// Stops the timer and the GPS registration and clears both, so a later
			// requestLocationUpdates starts from nothing; the timer's own thread also calls this.
			if ( timer != null ) {
				timer.cancel();
				timer = null;
			}

			if ( locationManager != null ) {
				locationManager.removeUpdates(this);
				locationManager = null;
			}
			
			if ( buscarCidade ) {
				requestReverseGeocodeIfReady();
			}
			
			// Reset so the next session's timeout does not geocode a fix from an earlier session.
			mLocationHasChanged = false;
		}
		catch (SecurityException se) {
			Nlog.ex("LM - Sec Ex ", se);
		}
		catch (Exception e) {
			Nlog.ex("LM - Ex ", e);
		}

	}
	
	public static boolean isLocationTrackEnabled() {
		return !GS_Configs.getBooleanForKey("revgeocoding_inativo", false);
	}
	
	/**
	 * Permission may be asked only when tracking is enabled, it was not asked before, and
	 * CONFIG_WAS_UPDATED is set.
	 */
	public static boolean canRequestPermission() {
		return  isLocationTrackEnabled() 
				&& !GS_Configs.getBooleanForKey("REVGEOCODING_ALREADY_ASKED", false)
				&& GS_Configs.getBooleanForKey("CONFIG_WAS_UPDATED", false);
	}
	
	public static boolean isLocationAuthorized(Activity activity) {
		return checkPermissions(activity, 0, false);
	}
	

	public static boolean isLocationTrackEnabledAndAuthorized(Activity activity) {
		if ( !isLocationTrackEnabled() ) {
			return false;
		}
		
		return isLocationAuthorized(activity);
	}

	/**
	 * Se tiver permissao para buscar a localização do sistema ele fará a requisição para pegar a nova localização.
	 * 
	 * @param activity
	 * @return boolean -> Informando se a requisição foi realmente solicitada.
	 */
	public static boolean requestLocationIfNeeded(Activity activity) {

		long lastAttempt = GS_Configs.getLongForKey("lm_last_tentativa");
		long agora = Nix_Utils.timestamp();

		// Within 900 of the last fix nothing is requested and false is returned; e.g. a fix 600
		// ago gives false.
		if ( (agora - lastAttempt) <= 900 ) { // 15 minutos = 900 segundos

		}
		else {
			
			if ( checkPermissions(activity, 0, false) ) {
				LocationListenerManager lm = LocationListenerManager.getInstance();
				lm.requestLocationUpdates(activity);
				return true;
			}

		}

		return false;
	}

	private void requestLocationUpdates(Context context) {

		try {
			// Ends any running session without geocoding, so only one timer and one registration
			// exist.
			desativaLocationAndTimer(false);

			timer = new Timer();
			// After TEMPO_MAXIMO ms the timer thread ends the session, geocoding only if at least
			// one fix arrived.
			timer.schedule(new TimerTask() {
				
				@Override
				public void run() {
					desativaLocationAndTimer(mLocationHasChanged);
				}
			}, TEMPO_MAXIMO);

			final LocationListener listener = this; 
			
			locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			// GPS updates need both fine and coarse permission; without them the timer still runs
			// and ends the session with no geocode.
			if ( ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED ) {
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, TEMPO_REFRESH, DISTANCIA_MINIMA, listener);
			}
		}
		catch (SecurityException se) {
			Nlog.ex("LM - Sec Ex ", se);
		}
		catch (Exception e) {
			Nlog.ex("LM - Ex ", e);
		}

	}
	
	/**
	 * Returns whether fine location is granted. If not, and a request is wanted, it marks
	 * REVGEOCODING_ALREADY_ASKED and, from Android M on, shows the system request once. A grant
	 * also sets that flag, which makes canRequestPermission false.
	 */
	public static boolean checkPermissions(Activity activity, int requestCode, boolean shouldRequestPermission) {

		String permission = Manifest.permission.ACCESS_FINE_LOCATION;

		if ( ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED ) {

			if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {

				 if ( shouldRequestPermission && !GS_Configs.getBooleanForKey("REVGEOCODING_ALREADY_ASKED") ) {
				 GS_Configs.setBooleanForKey("REVGEOCODING_ALREADY_ASKED", true);
				 activity.requestPermissions(new String[]{permission}, requestCode);
				 }

			}
			else {
				if ( shouldRequestPermission && !GS_Configs.getBooleanForKey("REVGEOCODING_ALREADY_ASKED") ) {
					GS_Configs.setBooleanForKey("REVGEOCODING_ALREADY_ASKED", true);
				}
			}

			return false;
		}

		if ( !GS_Configs.getBooleanForKey("REVGEOCODING_ALREADY_ASKED") ) {
			GS_Configs.setBooleanForKey("REVGEOCODING_ALREADY_ASKED", true);
		}

		return true;
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}

	@Override
	public void onProviderEnabled(String provider) {

	}

	@Override
	public void onProviderDisabled(String provider) {

	}
	
	public String getLongitude() {
		return longitude;
	}
	
	public String getLatitude() {
		return latitude;
	}

	@Override
	public void webServiceBeginNewRequest(Nix_WebServiceRequest wsRequest) {

	}
	
	@Override
	public void webServiceWillBeginRequest(Nix_WebServiceRequest wsRequest, Nix_WebServiceRequest.Nix_WebServiceRequestCommand command) {

	}

	@Override
	public void webServiceDidUpdateProgress(Nix_WebServiceRequest wsRequest, float progress) {

	}

	@Override
	public void webServiceDidFinishOK(Nix_WebServiceRequest wsRequest, Nix_WebServiceRequest.Nix_WebServiceRequestCommand command) {
		
		if ( command instanceof ReverseGeocodeCmd ) {
			ReverseGeocodeCmd reverseGeocodeCmd = (ReverseGeocodeCmd) command;
			// Model Address
			String country 	= reverseGeocodeCmd.getCountry();
			String state 	= reverseGeocodeCmd.getState();
			// City falls back to town, then to city_district, when the earlier value is empty.
			String city 	= (!Nix_Utils.stringIsEmpty(reverseGeocodeCmd.getCity()) 
							   ? reverseGeocodeCmd.getCity() : 
							   (!Nix_Utils.stringIsEmpty(reverseGeocodeCmd.getTown()) 
									? reverseGeocodeCmd.getTown() 
									: reverseGeocodeCmd.getCity_district()));
			String suburb 	= reverseGeocodeCmd.getSuburb();
			
			// Raw values are stored even when empty; only the analytics properties get
			// "desconhecido" in their place.
			GS_Configs.setStringForKey("revgeocoding_pais", country);
			GS_Configs.setStringForKey("revgeocoding_estado", state);
			GS_Configs.setStringForKey("revgeocoding_cidade", city);
			GS_Configs.setStringForKey("revgeocoding_bairro", suburb);
			
			country = (Nix_Utils.stringIsEmpty(country) ? "desconhecido" : country);
			state = (Nix_Utils.stringIsEmpty(state) ? "desconhecido" : state);
			city = (Nix_Utils.stringIsEmpty(city) ? "desconhecido" : city);
			suburb = (Nix_Utils.stringIsEmpty(suburb) ? "desconhecido" : suburb);
			
			FBA_Helper.setUserProperty("usuario_pais", country);
			FBA_Helper.setUserProperty("usuario_estado", state);
			FBA_Helper.setUserProperty("usuario_cidade", city);
			FBA_Helper.setUserProperty("usuario_bairro", suburb);

			// Salvar Push Cidade
			PushServiceCmd pushCmd = new PushServiceCmd(false);
			// This instance is the delegate again, but only ReverseGeocodeCmd completions are
			// handled, so finishing the push command triggers nothing further.
			new Nix_WebServiceRequest().sendCommand(pushCmd, this);

		}
	}

	@Override
	public void webServiceDidFinishWithError(Nix_WebServiceRequest wsRequest, int errorCode) {

	}

	@Override
	public void webServiceDidCancel(Nix_WebServiceRequest wsRequest) {

	}

	@Override
	public void webServiceIsNoMoreCancelable(Nix_WebServiceRequest wsRequest) {

	}
}
