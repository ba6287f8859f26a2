/*
 * Coordinates the detectors, stored by type in a 21-entry array, and broadcasts the protection
 * state to the host package. Callers go through init, then protect for each wanted slot, then
 * start2; pause and resume follow the host lifecycle, and destroy clears everything. state moves
 * from -100 (none) to 1 (ready) and 2 (pending) to 3 (running), or to -107 on a timeout. catchType
 * holds the detector type last reported. Broadcast codes are 100 plus a type, 150 when none is
 * active, and 130 to 132 for paused conditions.
 */
package app.guard;

import android.app.Activity;
import android.app.Service;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.WindowManager;

import java.sql.Date;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.SortedMap;
import java.util.TreeMap;

import common.Logger;
import common.PropertyReader;
import common.ProtectionBase;
import common.TimeoutChecker;

public class ProtectionCore extends ProtectionBase {
	private final int firstSlot;
	private final int slotCount;

	/**
	 * Indexed by detector type from 1 to 20. Index 0 is never filled, and every loop starts at
	 * slot 1.
	 */
	Detector[] detectors;
	private CoreCallback callback;
	private CoreHandler handler;
	Context context;

	private int state;
	private final int statusNone;
	private final int statusReady;
	private final int statusPending;
	private final int statusRunning;
	private final int statusStopped;

	private boolean paused;
	private boolean destroyed;
	private String currentPackage;
	private String previousPackage;
	boolean firstCheck;
	private String topScreenPackage;
	private boolean propertyCheck;
	private boolean resumeFromProperty;

	/**
	 * Type of the detector last reported as caught, where 0 means none. handleStatus compares each
	 * incoming type with it to decide whether the new one replaces it.
	 */
	private int catchType;

	private boolean firstRun;
	boolean inBackground;
	private boolean sessionActive;
	private boolean screenCaptureFlag;
	private boolean enabled;
	private boolean wasStarted;
	private ArrayList<String> logPolicyKeys;
	private HashMap<String, Boolean> logPolicyMap;
	private String topPackageName;

	private TimeoutChecker initTimer;

	private boolean trackLaunch;
	private String pendingData;
	private BroadcastReceiver broadcastReceiver;
	private String locale;
	private boolean packageValid;

	/**
	 * Indexed by detector type, so typeNames[12] is PROCESS and typeNames[14] is SHORTKEY,
	 * matching the slots setProtect fills.
	 */
	static String[] typeNames = {
			"", "ROOTING", "EMULATOR", "HDMI", "MIRACAST",
			"USB", "BLUETOOTH", "NFC", "DATANET", "TETHERING",
			"WIFI", "GPS", "PROCESS", "REMOTE", "SHORTKEY",
			"RECORD", "USB_DEBUG", "AUDIO_RECODE", "CALL", "HOME_KEY", "SMS"
	};

	// Apps whose short key detector is detached from the activity on pause.
	private String[] partnerPackages;

	public ProtectionCore() {
		this.firstSlot = 1;
		this.slotCount = 21;

		this.statusNone = -100;
		this.statusReady = 1;
		this.statusPending = 2;
		this.statusRunning = 3;
		this.statusStopped = 4;

		logPolicyMap = new HashMap<String, Boolean>();
		logPolicyKeys = new ArrayList<String>();

		this.packageValid = false;
		this.detectors = new Detector[this.slotCount];
		this.partnerPackages = new String[]{
				"com.project.mcmtestapp",
				"com.teruten.mcm.sample",
				"sfmi.android.smart.asbizmobile",
				"com.b2b.app.bootes",
				"sfmi.android.smart.sfandroidmarket",
				"sfmi.android.smart.sfbizmobile",
				"sfmi.android.media.eSignViewer",
				"sfmi.android.media.eSignOZViewer"
		};

		this.context = null;
		this.state = this.statusNone;
		this.paused = false;
		this.destroyed = false;

		this.inBackground = false;
		this.screenCaptureFlag = false;
		this.enabled = false;
		this.firstCheck = true;
		this.firstRun = true;
		this.sessionActive = false;

		this.resumeFromProperty = false;

		this.topPackageName = "";
		this.currentPackage = "";
		this.previousPackage = "";
		this.topScreenPackage = "";
		this.propertyCheck = false;
		this.broadcastReceiver = null;

		this.catchType = 0;

		this.trackLaunch = false;
		this.pendingData = null;
		this.locale = "KO";
		this.callback = new CoreCallback(this);

		this.wasStarted = false;
	}

	/**
	 * Turns a type into a code. 0 gives 150, out-of-range types give 100, and a slot gives 100
	 * plus the type only when its detector confirms. Slot 12 confirms by checkProcess returning
	 * 105, the others by isActive. Code 100 is never broadcast from here. Example: type 5 with an
	 * active USB detector sends 105.
	 */
	private void dispatchType(int type, String pkg) {
		int catchType;
		Logger.info("==> type:" + type);
		if (type == 0) {
			catchType = 150;
		} else if (type <=0  || type >= slotCount) {
			catchType = 100;
		} else {
			if (12 == type) {
				type = (detectors[12] == null || 105 != ((ProcessGuard)detectors[12]).checkProcess()) ? 100 : type + 100;
			} else {
				type = detectors[type] != null && detectors[type].isActive() ? type + 100 : 100;
			}
			catchType = type;
		}

		if (100 != catchType) {
			Logger.trace(">>>");
			sendBroadcast(catchType, pkg);
		}
	}

	/**
	 * The intent is addressed to packageName through setPackage and carries the code and the
	 * package name as extras. Nothing is sent before init stores a context.
	 */
	private void sendBroadcast(int code, String packageName) {
		Logger.error("--> sendBroadcast ("+code+")");
		if (this.context != null) {
			Intent intent = new Intent("com.teruten.mcm.receiver");
			intent.putExtra("teruten.mcm.message", code);
			intent.putExtra("teruten.mcm.packageName", packageName);
			intent.setPackage(packageName);
			this.context.sendBroadcast(intent);
		}
	}

	/**
	 * Samples usage stats twice, 300 ms apart. Each time it takes the package with the latest
	 * last-used time in the past two seconds, and only the last sample's result counts. When no
	 * stats come back, the previous topPackageName is reused. Needs detectors[14] set, which pause
	 * checks first.
	 */
	private boolean isTopActivityMatched() {
		boolean isMatch = false;
		for (int retry = 0; retry < 2; retry++) {
			try {
				Thread.sleep(300L);
				UsageStatsManager usm = (UsageStatsManager) this.context.getSystemService(Context.USAGE_STATS_SERVICE);
				long endTime = System.currentTimeMillis();
				List<UsageStats> stats = usm.queryUsageStats(0, endTime - 2000, endTime);
				if (stats != null) {
					// Keying by last-used time lets lastKey give the most recent package. Entries
					// with equal times overwrite each other.
					SortedMap<Long, UsageStats> mySortedMap = new TreeMap<Long, UsageStats>();
					for (UsageStats usageStats : stats) {
						mySortedMap.put(usageStats.getLastTimeUsed(), usageStats);
					}
					if (!mySortedMap.isEmpty()) {
						this.topPackageName = mySortedMap.get(mySortedMap.lastKey()).getPackageName();
					}
				}
				Log.d("norvexScreenException", "currentTopActivity : " + this.topPackageName);
				isMatch = ((ShortKeyDetector) this.detectors[14]).containsTopActivity(this.topPackageName);
				Log.d("norvexScreenException", "isContainTopActivity : " + isMatch);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return isMatch;
	}

	/**
	 * While running, sends 100 + the first active detector's type, or 150 when none is active, and
	 * stores that type. While paused, sends 132 after a timeout, 130 when uninitialised, 131 when
	 * ready or pending, and 100 otherwise. Sends nothing without a context.
	 */
	private void sendCurrentState() {
		int catchType;
		if (this.statusRunning == this.state) {
			int type = getCatchType();
			if (type == 0) {
				catchType = 150;
			} else {
				catchType = type + 100;
				if (this.catchType != type) {
					Logger.debug("!!!!! mCatchType:" + this.catchType + ", type:" + type);
					this.catchType = type;
				}
			}
		} else if (this.paused) {
			// -107 is the state init sets when the timer reports a timeout.
			if (this.state == -107) {
				catchType = 132;
			} else if (this.state == this.statusNone) {
				catchType = 130;
			} else if (this.state == this.statusReady || this.state == this.statusPending) {
				catchType = 131;
			} else {
				catchType = 100;
			}
		} else {
			catchType = 100;
		}
		Logger.trace(">>>");
		if (this.context != null) {
			sendBroadcast(catchType, this.context.getPackageName());
		}
	}

	/**
	 * Type 19 and type 20 events first re-send the current catchType. After that, events count
	 * only while running and not paused, and a type 14 event counts only with a true flag.
	 */
	final void handleStatus(int type, boolean isPause, String packageName) {
		if (19 == type || 20 == type) {
			dispatchType(this.catchType, packageName);
		}
		if (this.statusRunning == this.state && !this.paused && (14 != type || isPause)) {
			// Short key and audio events with a true flag re-send the current catchType without
			// changing it.
			if ((14 == type && isPause) || (17 == type && isPause)) {
				type = this.catchType;
			} else {
				if (14 == type) {
					return;
				}
				Logger.debug("type:" + type + ", mCatchType:" + this.catchType + ", status (" + isPause + ")");
				// A true flag takes over only when nothing is caught yet or the new type is lower,
				// so lower types win. With catchType 5, type 3 is taken and sends 103, while type
				// 8 is ignored.
				if (isPause) {
					if (this.catchType != 0 && this.catchType <= type) {
						return;
					}
				} else if (this.catchType != type) {
					return;
				} else {
					type = getCatchType();
				}
				this.catchType = type;
			}
			dispatchType(type, packageName);
		}
	}

	/**
	 * An expired build returns -107 before anything changes. Otherwise earlier detectors are
	 * dropped, and the result is the new state: -100 with no context, -107 on a timeout, else 1.
	 * On success the locale is JA, EN or KO, with any other language falling back to EN, and all
	 * policy flags are reset to false.
	 */
	public int init(Context context, String language, String pw, String version, boolean trackLaunch) {
		if (isExpiryCheckEnabled() && isExpired()) {
			return -107;
		}

		// Clears the detectors and sets context to null before the new context is stored.
		destroy();
		this.initTimer = new TimeoutChecker(context);
		this.context = context;
		if (context == null) {
			Logger.error("[ERR_INIT(-100)] : Init Fail");
			this.state = this.statusNone;
		} else if (this.initTimer.isTimedOut()) {
			Logger.error("[ERR_TIMEOUT(-107)] : Timeout Expired");
			this.state = -107;
		} else {
			if (language.equalsIgnoreCase("JA") || language.equalsIgnoreCase("EN") || language.equalsIgnoreCase("KO")) {
				this.locale = language;
			} else {
				this.locale = "EN";
			}
			this.trackLaunch = trackLaunch;
			this.state = this.statusReady;
			initLogPolicyKeys();
			initLogPolicyMap();
		}
		return this.state;
	}

	/**
	 * Works only while running and not already paused. Except for slot 19, every created detector
	 * stops sending events, and the audio detector is also released. PauseTask starts whether or
	 * not the detectors were stopped.
	 */
	public void pause() {
		Log.d("NORVEX", "---- corePause start ----");
		Logger.debug("corePause start mState : " + this.state + " , mIsPause : " + this.paused);
		if (this.statusRunning == this.state && !this.paused) {
			// Keep the detectors active while the matched top activity is still shown in the background.
			boolean topActivityMatched = false;
			if (this.detectors[14] != null) {
				topActivityMatched = this.inBackground && isTopActivityMatched();
			} else {
				Logger.debug("tmcmShortKey null : ");
			}
			if (!topActivityMatched) {
				for (int type = 1; type < this.slotCount; type++) {
					if (this.detectors[type] != null) {
						if (type == 18) {
							this.detectors[type].pause();
						} else if (type != 19) {
							this.detectors[type].disable();
							if (17 == type) {
								((AudioRecodeDetector) this.detectors[17]).release();
							}
						}
					}
					// Only an activity context has a window to detach from.
					if (isPartnerApp() && type == 14 && this.detectors[14] != null && (this.context instanceof Activity)) {
						((ShortKeyDetector) this.detectors[14]).detachActivity((Activity) this.context);
					}
				}
				// Set only on this branch. A matched top activity leaves the engine running, so a
				// later pause call repeats the check.
				this.paused = true;
			}
			new Thread(new PauseTask(this)).start();
		}
	}	

	/**
	 * Gives the same fixed result for any name; Detector.queryCode passes it on.
	 */
	public int checkPackage(String packageName) {
		return -200;
	}

	public int protect(int slot) {
		return setProtect(slot);
	}

	/**
	 * Works only from ready or pending, and otherwise returns the state unchanged. Moves to
	 * pending and creates the detector for that slot, replacing any earlier one. Slot 16 and unknown
	 * values create nothing but still set pending. The policy flags come from logPolicyMap, which
	 * init fills.
	 */
	private int setProtect(int slot) {
		if (this.state == this.statusReady || this.state == this.statusPending) {
			Logger.debug("setProtect - CMD:[" + slot + "]");
			// One handler is shared by every detector created until reset clears it.
			if (this.handler == null) {
				this.handler = new CoreHandler(this);
			}
			this.state = this.statusPending;
			switch (slot) {
				case 1:
					this.detectors[1] = new RootProtect(this.context, this, this.handler, this.logPolicyMap.get("LP300"));
					break;
				case 2:
					this.detectors[2] = new EmulatorDetector(this.context, this, this.handler, this.logPolicyMap.get("LP301"));
					break;
				case 3:
					this.detectors[3] = new HdmiProtect(this.context, this, this.handler, this.logPolicyMap.get("LP302"));
					break;
				case 4:
					this.detectors[4] = new MiracastProtect(this.context, this, this.handler, this.logPolicyMap.get("LP303"));
					break;
				case 5:
					this.detectors[5] = new UsbDetector(this.context, this, this.handler, this.logPolicyMap.get("LP304"));
					break;
				case 6:
					this.detectors[6] = new BluetoothDetector(this.context, this, this.handler, this.logPolicyMap.get("LP305"));
					break;
				case 7:
					this.detectors[7] = new NfcProtect(this.context, this, this.handler, this.logPolicyMap.get("LP306"));
					break;
				case 8:
					this.detectors[8] = new DataNetDetector(this.context, this, this.handler, this.logPolicyMap.get("LP307"));
					break;
				case 9:
					this.detectors[9] = new TetheringDetector(this.context, this, this.handler, this.logPolicyMap.get("LP308"));
					break;
				case 10:
					this.detectors[10] = new WifiConnectionMonitor(this.context, this, this.handler, this.logPolicyMap.get("LP309"));
					break;
				case 11:
					this.detectors[11] = new GpsDetector(this.context, this, this.handler, this.logPolicyMap.get("LP310"));
					break;
				case 12:
					this.detectors[12] = new ProcessGuard(this.context, this, this.handler, this.logPolicyMap.get("LP311"));
					break;
				case 13:
					this.detectors[13] = new RemoteProtect(this.context, this, this.handler, this.logPolicyMap.get("LP312"));
					break;
				case 14:
					this.detectors[14] = new ShortKeyDetector(this.context, this, this.handler, this.logPolicyMap.get("LP313"));
					break;
				case 15:
					this.detectors[15] = new ProcessGuardModule(this.context, this, this.handler, this.logPolicyMap.get("LP317"));
					break;
				case 17:
					this.detectors[17] = new AudioRecodeDetector(this.context, this, this.handler, this.logPolicyMap.get("LP318"));
					((AudioRecodeDetector) this.detectors[17]).setCaptureFlag(this.screenCaptureFlag);
					break;
				case 18:
					this.detectors[18] = new CallDetector(this.context, this, this.handler, this.logPolicyMap.get("LP319"));
					break;
				case 19:
					this.detectors[19] = new HomeKeyProtect(this.context, this, this.handler, this.logPolicyMap.get("LP320"));
					break;
				case 20:
					this.detectors[20] = new SmsDetector(this.context, this, this.handler, this.logPolicyMap.get("LP320"));
					break;
				default:
					break;
			}
		}
		return this.state;
	}

	/**
	 * Compares the context's package with each entry of partnerPackages. With no context it logs
	 * and returns false.
	 */
	private boolean isPartnerApp() {
		Log.i("NORVEX", "---- isPartnerApp start ----");
		boolean isPartner = false;
		for (String partner : this.partnerPackages) {
			if (this.context != null) {
				if (TextUtils.equals(this.context.getPackageName(), partner)) {
					isPartner = true;
					break;
				}
			} else {
				Log.e("NORVEX", "mContext is null");
				break;
			}
		}
		Log.i("NORVEX", "---- isPartnerApp result : " + isPartner);
		return isPartner;
	}

	/**
	 * When package checking is on, returns -108 unless the context's package is among the first 72
	 * allowedPackages, and packageValid records the outcome. Expiry returns -107. Only from
	 * pending or stopped are the created detectors enabled and the state set to running. From any
	 * other state only the short key attach below happens. The result is the state.
	 */
	public int start2(Context context) {
		if (isPackageCheckEnabled()) {
			boolean found = false;
			for (int loop = 0; loop < 72; loop++) {
				if (context.getPackageName().equals(this.allowedPackages[loop])) {
					Log.e("DEBUG", "[NORVEX] package name is valid");
					this.packageValid = true;
					found = true;
					break;
				}
			}
			if (!found) {
				this.packageValid = false;
				return -108;
			}
		}
		if (isExpiryCheckEnabled() && isExpired()) {
			return -107;
		}
		Log.d("NORVEX", "---- coreStart start ----------");
		// Checks the context kept by init, not the argument, so an engine initialised from a
		// service stays in background mode.
		if (this.context instanceof Service) {
			Log.d("NORVEX", "---- mIsBackGround chang true ----------");
			this.inBackground = true;
		}
		if (this.state == this.statusPending || this.state == this.statusStopped) {
			for (int slot = this.firstSlot; slot < this.slotCount; slot++) {
				if (this.detectors[slot] != null) {
					this.detectors[slot].enable();
					if (slot == 14 && (context instanceof Activity)) {
						((ShortKeyDetector) this.detectors[14]).attachActivity((Activity) context);
					}
				}
			}
			// With no short key detector in the foreground, FLAG_SECURE is cleared from the activity
			// window.
			if (!this.inBackground && this.detectors[14] == null && this.context != null && (this.context instanceof Activity)) {
				((Activity) this.context).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
			}
			this.state = this.statusRunning;
			this.paused = false;
			Logger.info(System.identityHashCode(this) + " STATE_START");
			int type = getCatchType();
			// A detector already active at start is reported at once. Right after init, for
			// example, an active slot 1 detector sends 101 and catchType becomes 1.
			if (type != 0) {
				handleStatus(type, true, context.getPackageName());
			}
		}
		// Runs from any state, so a foreground activity is attached again on every call, including
		// just after the loop above attached it.
		if (!this.inBackground && (context instanceof Activity) && this.detectors[14] != null) {
			((ShortKeyDetector) this.detectors[14]).attachActivity((Activity) context);
		}
		Log.i("NORVEX", "----------------------------");
		return this.state;
	}

	/**
	 * Tracks the foreground package from usage stats of the past two seconds; on the first check
	 * the host package is taken as current. Returns true when the current package contains either
	 * system package named below and the previous one contains the host's package, meaning the
	 * foreground just moved from the host to one of them.
	 */
	public boolean isScreenCaptureBlocked() {
		boolean blocked = false;
		Log.i("QUIL", "captureScreenCheck  start !!!!!");
		UsageStatsManager usm = (UsageStatsManager) this.context.getSystemService(Context.USAGE_STATS_SERVICE);
		long endTime = System.currentTimeMillis();
		List<UsageStats> stats = usm.queryUsageStats(0, endTime - 2000, endTime);
		if (stats != null) {
			SortedMap<Long, UsageStats> mySortedMap = new TreeMap<Long, UsageStats>();
			for (UsageStats usageStats : stats) {
				mySortedMap.put(usageStats.getLastTimeUsed(), usageStats);
			}
			if (!mySortedMap.isEmpty()) {
				this.topScreenPackage = mySortedMap.get(mySortedMap.lastKey()).getPackageName();
			}
		}
		Log.i("QUIL", "topScreenPackageName : " + this.topScreenPackage);
		if (this.firstCheck) {
			this.currentPackage = this.context.getPackageName();
			this.previousPackage = "";
		} else {
			// Shifts the last seen package into previousPackage before reading the new one, so
			// each call compares against the call before.
			this.previousPackage = this.currentPackage;
			this.currentPackage = this.topScreenPackage;
		}
		if ((this.currentPackage.contains("com.lge.qmemoplus") || this.currentPackage.contains("com.android.systemui")) && this.previousPackage.contains(this.context.getPackageName())) {
			blocked = true;
		}
		Log.i("QUIL", "result : " + blocked);
		return blocked;
	}	

	/**
	 * With propertyCheck set, a stored time under 61 seconds old sends the current state and
	 * pauses. Otherwise any stored time leads to pause with paused forced true. Only an empty or
	 * "not exist" value sends the current state.
	 */
	public void resume() {
		if (this.propertyCheck) {
			String storedTime = PropertyReader.read(this.context);
			Log.d("NORVEX", "--------readToProperty : " + storedTime);
			if (!TextUtils.isEmpty(storedTime) && !TextUtils.equals("not exist", storedTime)) {
				// The stored value is read as epoch milliseconds. A value 1000 ms old gives
				// elapsedTime 1000, well under the 61000 limit.
				long elapsedTime = System.currentTimeMillis() - Long.parseLong(storedTime);
				Format formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				Log.d("NORVEX", "resume 현재시간 : " + formatter.format(Long.valueOf(System.currentTimeMillis())));
				Log.d("NORVEX", "readToProperty 현재시간 : " + formatter.format(Long.valueOf(Long.parseLong(storedTime))));
				Log.i("NORVEX", "System.currentTimeMillis() : " + System.currentTimeMillis() + " , readToProperty : " + storedTime);
				Log.i("NORVEX", "elapsedTime : " + elapsedTime);
				if (elapsedTime < 61000) {
					this.resumeFromProperty = true;
					sendCurrentState();
					pause();
					return;
				}
			}
		}
		String storedTime = PropertyReader.read(this.context);
		Log.d("NORVEX", "--------readToProperty : " + storedTime);
		if (TextUtils.isEmpty(storedTime) || TextUtils.equals("not exist", storedTime)) {
			sendCurrentState();
		} else {
			pause();
			// Forced true even when pause did nothing because the engine was not running.
			this.paused = true;
		}
	}

	/**
	 * Scans slots 1 to 20 in order, so the lowest active type wins; 0 means none is active.
	 */
	public int getCatchType() {
		for (int i = 1; i < this.slotCount; i++) {
			if (this.detectors[i] != null && this.detectors[i].isActive()) {
				return this.detectors[i].getType();
			}
		}
		return 0;
	}

	/**
	 * Compares today's date as yyyy/MM/dd text with a fixed cutoff. Zero padding makes text order
	 * match date order, and the cutoff day itself counts as expired.
	 */
	public boolean isExpired() {
		long now = System.currentTimeMillis();
		Date currentDate = new Date(now);
		SimpleDateFormat simpleDateformat = new SimpleDateFormat("yyyy/MM/dd");
		return simpleDateformat.format(currentDate).compareToIgnoreCase("2024/10/31") >= 0 ? true : false;
	}

	public void reset() {
		this.context = null;
		this.state = this.statusNone;
		this.destroyed = false;

		// Each detector is paused before it is dropped so it stops sending events. Clearing
		// handler makes setProtect build a new one in the next session.
		for (int i = this.firstSlot; i < this.slotCount; i++) {
			if (this.detectors[i] != null) {
				this.detectors[i].pause();
			}
			this.detectors[i] = null;
		}
		this.catchType = 0;
		this.handler = null;
		this.trackLaunch = false;
		this.pendingData = null;

		Logger.info(System.identityHashCode(this) + " STATE_NONE");
	}

	public void destroy() {
		reset();
	}

	/**
	 * Clears the list first, so repeated init calls don't duplicate keys. LPUSE plus LP300 to
	 * LP320 gives 22 keys.
	 */
	public void initLogPolicyKeys() {
		Log.i("test", "initLogPolicyKeyList start");

		this.logPolicyKeys.clear();
		this.logPolicyKeys.add("LPUSE");
		this.logPolicyKeys.add("LP300");
		this.logPolicyKeys.add("LP301");
		this.logPolicyKeys.add("LP302");
		this.logPolicyKeys.add("LP303");
		this.logPolicyKeys.add("LP304");
		this.logPolicyKeys.add("LP305");
		this.logPolicyKeys.add("LP306");
		this.logPolicyKeys.add("LP307");
		this.logPolicyKeys.add("LP308");
		this.logPolicyKeys.add("LP309");
		this.logPolicyKeys.add("LP310");
		this.logPolicyKeys.add("LP311");
		this.logPolicyKeys.add("LP312");
		this.logPolicyKeys.add("LP313");
		this.logPolicyKeys.add("LP314");
		this.logPolicyKeys.add("LP315");
		this.logPolicyKeys.add("LP316");
		this.logPolicyKeys.add("LP317");
		this.logPolicyKeys.add("LP318");
		this.logPolicyKeys.add("LP319");
		this.logPolicyKeys.add("LP320");
	}

	/**
	 * Sets every key to false, overwriting values from earlier runs, so the map holds 22 entries.
	 */
	public void initLogPolicyMap() {
		for (int i = 0; i < this.logPolicyKeys.size(); i++) {
			this.logPolicyMap.put(this.logPolicyKeys.get(i), Boolean.FALSE);
		}
		Log.i("test", "initLogPolicyMap logPolicyMap.size() : " + this.logPolicyMap.size());
	}

	/**
	 * Passes a null version and takes the language from the default locale.
	 */
	public int initDefault(Context context) {
		return init(context,  null);
	}


	/**
	 * Takes the first two characters of the default locale. ko_KR gives ko, which init matches to
	 * KO regardless of case.
	 */
	public int init(Context context, String version) {
		return init(context, Locale.getDefault().toString().substring(0, 2), null, version, false);
	}
}
