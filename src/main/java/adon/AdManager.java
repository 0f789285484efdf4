/*
 * Keeps one shared ad client per process that gathers device, screen, location and cell-network
 * details once at construction and attaches them to every JSON request it posts. Ad requests,
 * error reports and click reports each start a new thread with a task object given this manager,
 * so public calls return at once. Ad results reach the caller through notifyAdResult, which posts
 * rendering to the caller's Handler. Clicks are appended to a batch kept in a sealed serialized
 * file, and the whole batch is posted; the in-memory list is cleared only on a non-negative
 * status, and the batch is written back either way. Each AdView's platform picks the TW or CN
 * endpoint for every call.
 */
package adon;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.util.Log;

import com.evrerio.adon.android.AdView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import javax.crypto.SealedObject;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 廣告管理類
 *
 */
public final class AdManager {
	/**
	 * Used for system services and the storage path for as long as the singleton lives, so the
	 * first Context given to getInstance is the one kept.
	 */
	private Context context;
	/**
	 * Set once by getInstance and returned on every later call.
	 */
	static AdManager instance;
	private LocationManager locationManager;
	private LocationListener locationListener;
	/**
	 * Latitude and longitude start at 0.0 and are copied into every request and click record as
	 * they stand at that moment.
	 */
	double latitude;
	double longitude;
	/**
	 * Cell id and LAC stay null if the telephony lookup in the constructor fails; MCC and MNC are
	 * set before that lookup, so they can be present even when these are not.
	 */
	String cellId;
	String lac;
	String mnc;
	String mcc;
	String imei;
	String deviceName;
	String deviceOsName;
	String deviceOsVersion;
	/**
	 * Dereferenced for height and width in every request body.
	 */
	ScreenInfo screenInfo;
	String sdkName;
	private static int refCount;
	// @var clickRecords 尚未成功回報給 server 的廣告點擊記錄
	List<ClickRecord> clickRecords;
	// @var adViews 已登記的 AdView
	List<AdView> adViews;
	/**
	 * The six endpoint fields get built-in defaults, then are replaced by server.properties values
	 * in the constructor.
	 */
	String adReqUrlTw;
	String sdkErrorUrlTw;
	private String adClickUrlTw;
	String adReqUrlCn;
	String sdkErrorUrlCn;
	private String adClickUrlCn;
	/**
	 * Copied by reference into each AdRequestInfo built in fetchAd.
	 */
	Location lastLocation;

	private AdManager(Context context) {
		this.locationManager = null;
		this.locationListener = null;
		this.deviceOsName = "Android";
		this.sdkName = "Android";
		this.adViews = new LinkedList<AdView>();
		// A Handler built with no arguments binds to the calling thread's Looper, so this shared
		// handler belongs to whichever thread constructs the first manager.
		if (MainHandlerHolder.handler == null)
			MainHandlerHolder.handler = new Handler();
		this.adReqUrlTw = "http://tw.ads.example/api/webviewAdReq";
		this.sdkErrorUrlTw = "http://tw.ads.example/api/webviewSdkError";
		this.adClickUrlTw = "http://tw.ads.example/api/webviewAdClick";
		this.adReqUrlCn = "http://cn.ads.example/api/webviewAdReq";
		this.sdkErrorUrlCn = "http://cn.ads.example/api/webviewSdkError";
		this.adClickUrlCn = "http://cn.ads.example/api/webviewAdClick";
		this.context = context;
		// server.properties 內的網址覆蓋預設值
		InputStream propertiesIn = getClass().getResourceAsStream(
				"/server.properties");
		Properties properties = new Properties();
		try {
			properties.load(propertiesIn);
			// getProperty returns null for a missing key, so any key absent from the file nulls
			// its endpoint, and calls for that platform then stop at their uri null check.
			this.adReqUrlTw = properties.getProperty("adReqUrlTW");
			this.sdkErrorUrlTw = properties.getProperty("sdkErrorUrlTW");
			this.adClickUrlTw = properties.getProperty("adClickUrlTW");
			this.adReqUrlCn = properties.getProperty("adReqUrlCN");
			this.sdkErrorUrlCn = properties.getProperty("sdkErrorUrlCN");
			this.adClickUrlCn = properties.getProperty("adClickUrlCN");
		} catch (IOException e) {
			e.printStackTrace();
		}
		this.imei = DeviceInfo.getImei(context);
		this.deviceName = DeviceInfo.getDeviceName();
		this.deviceOsVersion = DeviceInfo.getOsVersion();
		this.screenInfo = DeviceInfo.getScreenInfo(context);
		try {
			if (this.locationManager == null) {
				this.locationManager = ((LocationManager) this.context
						.getSystemService(Context.LOCATION_SERVICE));
				this.locationListener = new LocationUpdater(this);
				// Location tracking starts only when GPS or network location is enabled; otherwise
				// latitude and longitude keep their 0.0 defaults.
				if ((this.locationManager
						.isProviderEnabled(LocationManager.GPS_PROVIDER))
						|| (this.locationManager
								.isProviderEnabled(LocationManager.NETWORK_PROVIDER)))
					try {
						Criteria criteria = new Criteria();
						// An empty Criteria with enabledOnly true asks for any currently enabled
						// provider.
						String provider = this.locationManager
								.getBestProvider(criteria, true);
						Location last = this.locationManager.getLastKnownLocation(provider);
						// Feeding the last known fix right away gives coordinates before the first
						// live update arrives.
						if (last != null)
							this.locationListener.onLocationChanged(last);
						// Updates come at most every 2000 ms and only after a move of 10 metres.
						this.locationManager.requestLocationUpdates(provider,
								2000L, 10.0F, this.locationListener);
					} catch (Exception e) {
					}
			}
		} catch (Exception e) {
		}
		try {
			TelephonyManager telephonyManager = (TelephonyManager) this.context
					.getSystemService(Context.TELEPHONY_SERVICE);
			String networkOperator = telephonyManager.getNetworkOperator();
			if (networkOperator != null) {
				// The operator string is MCC followed by MNC, so "12345" gives mcc "123" and mnc
				// "45".
				this.mcc = networkOperator.substring(0, 3);
				this.mnc = networkOperator.substring(3);
			}
			// The cast throws for a null or non-GSM cell location; the catch below then leaves
			// cellId and lac null.
			GsmCellLocation cellLocation = (GsmCellLocation) telephonyManager
					.getCellLocation();
			this.cellId = String.valueOf(cellLocation.getCid());
			this.lac = String.valueOf(cellLocation.getLac());
		} catch (Exception e) {
		}
	}

	/**
	 * No duplicate check: registering the same view twice stores it twice.
	 */
	public final void registerAdView(AdView adView) {
		this.adViews.add(adView);
	}

	public final void requestAd(AdView adView, Handler handler) {
		new Thread(new ViewLoadTask(this, adView, handler)).start();
	}

	/**
	 * Called on the worker thread; posting moves rendering onto the handler's thread, and a null
	 * adData means no ad is to be shown.
	 */
	final void notifyAdResult(AdView adView, Handler handler,
			AdData adData) {
		handler.post(new AdRenderTask(this, adView, adData));
	}

	public final void reportError(AdView adView, String message) {
		new Thread(new UrlLoadTask(this, adView, message)).start();
	}

	// 在背景記錄一次廣告點擊並回報
	public final void recordAdClick(AdView adView, AdData adData) {
		new Thread(new AdLoadTask(this, adView, adData)).start();
	}

	/**
	 * Requires clickRecords to be set, as recordClick does just before calling. The body carries
	 * every stored record, not just the newest click, so earlier unsent clicks are retried here.
	 */
	final void sendAdClick(AdView adView)
	{
		try
		{
			JSONObject root = new JSONObject();
			root.put("method", "adClick");
			root.put("imei", this.imei);
			root.put("screenHeight", String.valueOf(this.screenInfo.height));
			root.put("screenWidth", String.valueOf(this.screenInfo.width));
			root.put("sdkName", this.sdkName);
			root.put("sdkVersion", "2.0.2");
			root.put("deviceName", this.deviceName);
			root.put("deviceOsName", this.deviceOsName);
			root.put("deviceOsVersion", this.deviceOsVersion);
			root.put("ts", 0);
			JSONArray items = new JSONArray();
			for (int i = 0; i < this.clickRecords.size(); i++) {
				JSONObject obj = new JSONObject();
				obj.put("adId", this.clickRecords.get(i).adId);
				obj.put("licensekey", this.clickRecords.get(i).licenseKey);
				obj.put("clickAt", this.clickRecords.get(i).clickAt);
				obj.put("lat", String.valueOf(this.clickRecords.get(i).latitude));
				obj.put("lon", String.valueOf(this.clickRecords.get(i).longitude));
				obj.put("cellId", this.clickRecords.get(i).cellId);
				obj.put("lac", this.clickRecords.get(i).lac);
				obj.put("mcc", this.clickRecords.get(i).mcc);
				obj.put("mnc", this.clickRecords.get(i).mnc);
				items.put(obj);
			}
			root.put("adClickItemList", items);
			String uri = null;
			// With no default branch, any platform other than TW or CN leaves uri null.
			switch (adView.getPlatform()) {
			case TW:
				uri = adClickUrlTw;
				break;
			case CN:
				uri = adClickUrlCn;
			}
			// Returning here still runs the finally block, so the batch is saved even when nothing
			// is sent.
			if (uri == null)
				return;
			HttpResponse response = HttpSession.getInstance().post(root.toString(), uri,
					sdkName, "2.0.2");
			// A missing status header throws and lands in the catch-all, so the records stay in
			// memory and are saved unchanged.
			int reStatus = Integer
					.valueOf(response.getLastHeader("X-ADON-STATUS").getValue())
					.intValue();
			Log.i("AdManager", "reStatus: " + String.valueOf(reStatus));
			// Status 0 clears the list and an empty batch is saved; a negative status such as -8
			// keeps all records for the next click.
			if (reStatus >= 0) {
				// clear records in memory.
				this.clickRecords = new LinkedList<ClickRecord>();
			}
		} catch (JSONException ex) {			
		}catch (AdParseException ex) {			
		} catch (IOException ex) {
		} catch (Exception ex) {
		} finally {
			// saving records, also those that could not be sent
			ClickBatch clickBatch = new ClickBatch(clickRecords);
			saveClickRecords(clickBatch);
		}
	}	 
	
	/**
	 * Overwrites the storage file with the batch sealed under a fixed key name. Errors are printed
	 * and swallowed, so the caller continues with the file possibly left stale.
	 */
	private void saveClickRecords(ClickBatch clickBatch) {
		File file = new File(getStoragePath());		
		FileOutputStream fileOut=null;
		ObjectOutputStream objOut=null;
		try {			
			fileOut = new FileOutputStream(file);
			objOut = new ObjectOutputStream(
					new FileOutputStream(file));
			SealedObject sealed = CipherUtil.sealObject("ADON_CLICK_RECORD_SEAL_KEY",
					clickBatch);
			objOut.writeObject(sealed);	
			objOut.flush();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		catch (IOException e) {
			e.printStackTrace();
		}finally{
			try{
				if (objOut != null)
					objOut.close();
			}catch (IOException e) {
				e.printStackTrace();				
			}
			try{
				if (fileOut != null)
					fileOut.close();
			}catch (IOException e) {
				e.printStackTrace();				
			}
		}
		
	}	

	/**
	 * Returns an empty batch when the file is missing, the stream is corrupt, reading fails or a
	 * class is unknown. Exceptions outside those types propagate, including any thrown from
	 * unsealing or from the cast.
	 */
	final ClickBatch loadClickRecords() {
		ClickBatch clickBatch;
		File file = new File(getStoragePath());
		FileInputStream fileIn = null;
		ObjectInputStream objIn = null;
		try {
			fileIn = new FileInputStream(file);
			objIn = new ObjectInputStream(fileIn);
			Object object = objIn.readObject();
			// A null object is only logged; it is still passed on to unsealing.
			if (object == null)
				Log.i("AdManager", "sealedObject null");
			clickBatch = CipherUtil.unsealObject(
					"ADON_CLICK_RECORD_SEAL_KEY",
					(SealedObject) object);
			
		}		
		catch (StreamCorruptedException ex) {
			ex.printStackTrace();
			clickBatch = new ClickBatch(new LinkedList<ClickRecord>());			
		} catch (FileNotFoundException ex) {
			ex.printStackTrace();
			clickBatch = new ClickBatch(new LinkedList<ClickRecord>());			
		} catch (IOException ex) {
			ex.printStackTrace();
			clickBatch = new ClickBatch(new LinkedList<ClickRecord>());			
		} catch (ClassNotFoundException ex) {
			ex.printStackTrace();
			clickBatch = new ClickBatch(new LinkedList<ClickRecord>());			
		} finally {		
			// Closing the ObjectInputStream also closes the stream it wraps, so fileIn is closed
			// directly only when the object stream was never built.
			if (objIn != null) {
				try {
					objIn.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else if (fileIn != null) {
				try {
					fileIn.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return clickBatch;

	}	

	/**
	 * Uses the parent of the app's files directory, so an app directory "<app>/files" gives
	 * "<app>/appDataFile".
	 */
	final String getStoragePath() {
		return this.context.getFilesDir().getParent() + File.separator
				+ "appDataFile";
	}		
	
	public static AdManager getInstance(Context context) {
		if (instance == null) {
			instance = new AdManager(context);
		}
		return instance;
	}

	/**
	 * A new formatter is made on each call, so the worker threads never share one SimpleDateFormat
	 * instance.
	 */
	static String currentTimeString() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss z");
		return sdf.format(Calendar.getInstance().getTime());
	}

	/**
	 * Every path ends in one notifyAdResult call, with null whenever no ad can be shown, so the
	 * view is always answered.
	 */
	static void fetchAd(AdManager manager, AdView adView, Handler handler) {
		try {
			JSONObject root = new JSONObject();
			root.put("method", "webviewAdReq");
			root.put("imei", manager.imei);
			root.put("licensekey", adView.getLicenseKey());
			root.put("screenHeight", String.valueOf(manager.screenInfo.height));
			root.put("screenWidth", String.valueOf(manager.screenInfo.width));
			root.put("sdkName", manager.sdkName);
			root.put("sdkVersion", "2.0.2");
			root.put("deviceName", manager.deviceName);
			root.put("deviceOsName", manager.deviceOsName);
			root.put("deviceOsVersion", manager.deviceOsVersion);
			root.put("lat", String.valueOf(manager.latitude));
			root.put("lon", String.valueOf(manager.longitude));
			root.put("cellId", manager.cellId);
			root.put("lac", manager.lac);
			root.put("mcc", manager.mcc);
			root.put("mnc", manager.mnc);
			root.put("ts", 0);
			String uri = null;
			switch (adView.getPlatform()) {
			case TW:
				uri = manager.adReqUrlTw;
				break;
			case CN:
				uri = manager.adReqUrlCn;
			}
			// An unsupported platform is reported through a separate error thread as well as
			// answered with no ad.
			if (uri == null) {
				manager.reportError(adView, adView.getLicenseKey() + " : platform error");
				manager.notifyAdResult(adView, handler, null);
				return;
			}
			HttpResponse response = HttpSession.getInstance().post(root.toString(), uri,
					manager.sdkName, "2.0.2");
			int status = Integer
					.valueOf(response.getLastHeader("X-ADON-STATUS").getValue())
					.intValue();
			// Any non-zero status means no ad; known negative codes are only logged, and other
			// values are passed over silently.
			if (status != 0) {
				switch (status) {
				case -10:
					Log.d("AdOn SDK error", "application is using wrong license key");
					break;
				case -9:
					Log.d("AdOn SDK error", "license key is blocked administratively");
					break;
				case -8:
					Log.d("AdOn SDK error", "application is using unknown license key");
					break;
				case -7:
					Log.d("AdOn SDK error",
							"application is not sending the (Lat,Lon) pair or cellId pair to server");
					break;
				case -6:
					Log.d("AdOn SDK error", "device not support");
					break;
				case -5:
					Log.d("AdOn SDK error", "application is using deprecated version of sdk");
					break;
				default:
					break;
				}
				manager.notifyAdResult(adView, handler, null);
				return;
			}
			// Ad id, height, width and refresh time headers are required; a missing or non-numeric
			// one throws and ends in a null result. Latitude and longitude headers are optional
			// and keep AdData's defaults when absent.
			AdData adData = new AdData();
			adData.html = EntityUtils.toString(response.getEntity());
			adData.adId = response.getLastHeader("X-ADON-AD_ID").getValue();
			adData.height = Integer.valueOf(response.getLastHeader("X-ADON-AD_HEIGHT").getValue());
			adData.width = Integer.valueOf(response.getLastHeader("X-ADON-AD_WIDTH").getValue());
			adData.refreshTime = Integer.valueOf(response.getLastHeader("X-ADON-REFRESH_TIME").getValue());
			if (response.getLastHeader("X-ADON-LAT") != null)
				adData.latitude = Double.valueOf(response.getLastHeader("X-ADON-LAT").getValue());
			if (response.getLastHeader("X-ADON-LON") != null)
				adData.longitude = Double.valueOf(response.getLastHeader("X-ADON-LON").getValue());
			// Snapshots the location and network values at request time, so the ad carries the
			// context it was requested under even if the manager's fields change later.
			AdRequestInfo requestInfo = new AdRequestInfo();
			requestInfo.adId = adData.adId;
			requestInfo.cellId = manager.cellId;
			requestInfo.imei = manager.imei;
			requestInfo.lac = manager.lac;
			requestInfo.latitude = manager.latitude;
			requestInfo.licenseKey = adView.getLicenseKey();
			requestInfo.longitude = manager.longitude;
			requestInfo.mcc = manager.mcc;
			requestInfo.mnc = manager.mnc;
			requestInfo.location = manager.lastLocation;
			adData.report = requestInfo;
			manager.notifyAdResult(adView, handler, adData);
		} catch (AdParseException ex) {
			manager.notifyAdResult(adView, handler, null);
		} catch (Exception ex) {
			manager.notifyAdResult(adView, handler, null);
		}
	}

	/**
	 * The response is ignored and every failure is swallowed, so error reporting never raises to
	 * its thread.
	 */
	static void sendSdkError(AdManager manager, AdView adView, String message) {
		String error = adView.getLicenseKey() + " generate error: " + message;
		JSONObject root = new JSONObject();
		try {
			root.put("method", "sdkError");
			root.put("imei", manager.imei);
			root.put("licensekey", adView.getLicenseKey());
			root.put("screenHeight", String.valueOf(manager.screenInfo.height));
			root.put("screenWidth", String.valueOf(manager.screenInfo.width));
			root.put("sdkName", manager.sdkName);
			root.put("sdkVersion", "2.0.2");
			root.put("deviceName", manager.deviceName);
			root.put("deviceOsName", manager.deviceOsName);
			root.put("deviceOsVersion", manager.deviceOsVersion);
			root.put("lat", String.valueOf(manager.latitude));
			root.put("lon", String.valueOf(manager.longitude));
			root.put("cellId", manager.cellId);
			root.put("lac", manager.lac);
			root.put("mcc", manager.mcc);
			root.put("mnc", manager.mnc);
			root.put("error", error);
			root.put("errorAt", currentTimeString());
			root.put("ts", 0);
			String uri = null;
			switch (adView.getPlatform()) {
			case TW:
				uri = manager.sdkErrorUrlTw;
				break;
			case CN:
				uri = manager.sdkErrorUrlCn;
			}
			if (uri == null)
				return;
			HttpSession.getInstance().post(root.toString(), uri,
					manager.sdkName, "2.0.2");
		} catch (AdParseException ex) {
		} catch (Exception ex) {
		}
	}

	/**
	 * The file is the source of truth: it is created empty if missing, loaded into clickRecords,
	 * and the new click is appended before the batch is sent. With two unsent clicks stored, a new
	 * click posts three; a negative status saves all three back, while a non-negative one saves an
	 * empty batch.
	 */
	static void recordClick(AdManager manager, AdView adView, AdData adData) {
		ClickRecord record = new ClickRecord();
		record.licenseKey = adView.getLicenseKey();
		record.adId = adData.adId;
		record.latitude = manager.latitude;
		record.longitude = manager.longitude;
		record.cellId = manager.cellId;
		record.lac = manager.lac;
		record.mcc = manager.mcc;
		record.mnc = manager.mnc;
		record.clickAt = currentTimeString();
		File file = new File(manager.getStoragePath());
		if (!file.exists())
			manager.saveClickRecords(new ClickBatch(new LinkedList<ClickRecord>()));
		ClickBatch clickBatch = manager.loadClickRecords();
		manager.clickRecords = clickBatch.records;
		manager.clickRecords.add(record);
		manager.sendAdClick(adView);
	}
}
