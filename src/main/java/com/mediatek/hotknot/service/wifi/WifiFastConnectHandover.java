/*
 * Runs a state machine that sets up a Wi-Fi P2P fast connection after a handover and then starts
 * file transfer over it. handoverAsReceiver and handoverAsSender build a HandoverTarget and post
 * it to mHandler, so state changes from them run on the handler's thread in handleMessage, while
 * P2pStateReceiver feeds platform broadcasts into the onP2p methods. The state moves from idle
 * through waiting for Wi-Fi, disconnecting and connecting to transferring; resetState returns it
 * to idle after a timeout, failure, guard time or broken link. BeamPlusPowerController powers
 * Wi-Fi for the transfer and its periodic monitor message turns it off once idle.
 */
package com.mediatek.hotknot.service.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.fastconnect.WifiP2pFastConnectInfo;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.mediatek.hotknot.service.HandoverStateListener;

public class WifiFastConnectHandover implements Handler.Callback {
  private static final String TAG = "HotKnotWifiFastConnectHandover";

  static final String WIFI_MAC_KEY = "wifimac";

  private static final String ACTION_START = "com.mediatek.hotknotbeam.START";
  
  static final String ACTION_SEND = "com.mediatek.hotknotbeam.SEND";
  
  static final String ACTION_RECV = "com.mediatek.hotknotbeam.RECV";
  
  static final String ACTION_FINISH = "com.mediatek.hotknotbeam.FINISH";
  
  static final String EXTRA_IP = "ip";
 
  static final String EXTRA_URIS = "uris";
  
  static final String EXTRA_DEVICE_NAME = "devicename";

  private static final int MSG_HANDOVER_AS_SENDER = 0;
 
  private static final int MSG_HANDOVER_AS_RECEIVER  = 1;
  
  private static final int MSG_CONNECTION_SETUP_TIMEOUT = 2;
  
  private static final int MSG_GUARD_TIME = 3;

  static final int MSG_WIFI_POWER_MONITOR = 4;

  private static final int STATE_IDLE = 0;
  
  private static final int STATE_READY = 0;
  
  private static final int STATE_WAIT_WIFI_ENABLED = 1;
 
  private static final int STATE_DISCONNECTING = 2;
 
  private static final int STATE_CONNECTING = 3;
 
  private static final int STATE_TRANSFERRING = 4;
  
  private static final int CONNECTION_SETUP_TIMEOUT_MS = 30000;
  
  private static final int GUARD_TIME_MS = 10000;
  
  static final int POWER_MONITOR_PERIOD_MS = 10000;
  
  /**
   * waitForThisDeviceMac polls every MAC_POLL_INTERVAL_MS until this total, so at most 3000 / 100
   * = 30 reads.
   */
  private static final int MAC_WAIT_TIMEOUT_MS=3000;
  
  private static final int MAC_POLL_INTERVAL_MS = 100;

  private Context mContext;
  
  private BroadcastReceiver mReceiver = new P2pStateReceiver(this);
  
  /**
   * Peer being set up; assigned whenever a handover leaves idle and set to null by resetState, and
   * also read by handoverAsReceiver from the caller's thread.
   */
  private HandoverTarget desiredConnection;
 
  /**
   * Set on every connect event and cleared only by onP2pDisconnected, so it can outlive resetState
   * and make the next sender handover disconnect first.
   */
  private WifiP2pConnection currentConnection;
  
  private HandoverStateListener callback;
 
  private int callbackId;
  
  private int mState;
  
  private WifiManager wifiManager;

  SharedPreferences prefs;
  
  private SharedPreferences.Editor prefsEditor;

  /**
   * Written by P2pStateReceiver; decides whether an idle sender handover can connect at once or
   * must power Wi-Fi first.
   */
  boolean wifiP2pEnabled;
  
  String thisDeviceMac;

  WifiP2pManager p2pManager;
  
  WifiP2pManager.Channel p2pChannel;
	
  private Handler mHandler;

  /**
   * A cached MAC is returned at once; otherwise the caller blocks for up to 3 s and may get null.
   */
  private String getDeviceMac(boolean needWifiEnabled) {
    String mac = prefs.getString(WIFI_MAC_KEY, null);
    if (mac == null) {
      mac = waitForThisDeviceMac(needWifiEnabled);
    }
    return mac;
  }
  
  // Target types: TYPE_NONE = unknown, TYPE_CLIENT = we are GO, TYPE_PEER = we are GC
  void onP2pConnected(WifiP2pDevice device) {
    // Recorded before the state check so teardown paths have a connection even when no handover
    // was pending.
    currentConnection = new WifiP2pConnection(device);
    if (mState == STATE_CONNECTING) {
      if (currentConnection.matchesDevice(desiredConnection)) {
        Log.d(TAG, "_onEvtP2pConnected: success, do file transfer");
        // Success is reported as soon as the matching peer appears, before any transfer starts.
        callback.onHandoverResult(callbackId, true);
        HandoverTimeout.cancelTimeout(mHandler);
        // a guard time left from an earlier transfer must not end this one
        mHandler.removeMessages(MSG_GUARD_TIME);
        // As GO the receive starts right away; as GC only if a same-peer receiver handover flagged
        // the target through markDone meanwhile.
        if ((desiredConnection.getType() == HandoverTarget.TYPE_CLIENT) || 
			  (desiredConnection.isDone())) {
		  currentConnection.receiveFile(mContext);
		}
		// Queued uris go to the target's ip and are then cleared via clearUris, so later appends
		// are not resent with them.
		if (desiredConnection.getUris() != null) {
		  currentConnection.sendFile(desiredConnection.getIpAddress(),
		    desiredConnection.getUris(), mContext);
		  desiredConnection.clearUris();
        }
        mState = STATE_TRANSFERRING;
      } else if (desiredConnection.getType() == HandoverTarget.TYPE_CLIENT) {
        Log.d(TAG, "_onEvtP2pConnected: we're GO, incomming GC isn't desired one, keep waiting...");
      } else {
        // As GC the group belongs to the wrong owner; removing it leads to onP2pDisconnected,
        // which reconnects to the desired one.
        Log.d(TAG, "_onEvtP2pConnected: we're GC, desired GO changed, must do reconnect...");
        currentConnection.disconnect(p2pManager, p2pChannel);
        mState = STATE_DISCONNECTING;
      }
    }
  }
  
  /**
   * Status values outside the five listed keep the tag "[]"; a connected device gives "===>
   * [CONNECTED] name@address".
   */
  static String describeDevice(WifiP2pDevice wifiP2pDevice) {
    String tag = "[]";
    switch (wifiP2pDevice.status) {
    case WifiP2pDevice.CONNECTED:
      tag = "[CONNECTED]";
      break;
    case WifiP2pDevice.INVITED:
      tag = "[INVITED]";
      break;
    case WifiP2pDevice.FAILED:
      tag = "[FAILED]";
      break;
    case WifiP2pDevice.AVAILABLE:
      tag = "[AVAILABLE]";
      break;
    case WifiP2pDevice.UNAVAILABLE:
      tag = "[UNAVAILABLE]";
      break;
    }          
    return "===> " + tag + " " + wifiP2pDevice.deviceName + "@" + wifiP2pDevice.deviceAddress;
  }
    
  /**
   * The MAC only arrives through P2pStateReceiver's this-device broadcast, which stores it in the
   * preferences; this loop just rereads them. An interrupted sleep is swallowed but still counts
   * 100 ms, so the loop always ends after 30 rounds.
   */
  private String waitForThisDeviceMac(boolean needWifiEnabled) {
    Log.d(TAG, "getThisDeviceMacBlocked ENTRY");
    String mac = null;
    if (needWifiEnabled == true) {
      BeamPlusPowerController.enableWifiForBeamPlus(wifiManager, mHandler);
    }
    int timeout = 0;
    while ((mac == null) && (timeout < MAC_WAIT_TIMEOUT_MS)) {
      try {
        Thread.sleep(MAC_POLL_INTERVAL_MS);
        mac = prefs.getString(WIFI_MAC_KEY, null);
      } catch (Exception e){
        // do nothing
      }
      timeout += MAC_POLL_INTERVAL_MS;
    }
    Log.d(TAG, "getThisDeviceMacBlocked EXIT, mac = " + mac);
    return mac;
  }
  
  /**
   * Acts only while waiting for Wi-Fi; a GC without usable fast-connect info resets to idle
   * instead of connecting.
   */
  final void onP2pEnabled() {
    if (mState == STATE_WAIT_WIFI_ENABLED) {
      if (desiredConnection.getType() == HandoverTarget.TYPE_CLIENT) {
        Log.d(TAG, "_onEvtP2pEnabled: we are GO, simply wait for GC");
      } else {
        Log.d(TAG, "_onEvtP2pEnabled: we are GC, trigger fast connect");
        if (!triggerFastConnectAsGc()) {
		  resetState();
		  return;
		}
      }
      mState = STATE_CONNECTING;
    }
  }
  
  private void onHandoverAsSender(HandoverTarget target){
    // START is broadcast on every call, whatever the state.
    mContext.sendBroadcast(new Intent(ACTION_START));
    switch (mState) {
      case STATE_IDLE: {
        HandoverTimeout.scheduleTimeout(mHandler);
        desiredConnection = target;
        // Any existing link, even one left from a finished transfer, is dropped first;
        // onP2pDisconnected then starts the fast connect.
        if (currentConnection != null) {
          Log.d(TAG, "_onActHandoverAsSender: disconnect current connection");
          currentConnection.disconnect(p2pManager, p2pChannel);
          mState = STATE_DISCONNECTING;
          } else if (wifiP2pEnabled) {
            Log.d(TAG, "_onActHandoverAsSender: start fast connect");
            if (!triggerFastConnectAsGc()) {
              resetState();
              return;
            }
          mState = STATE_CONNECTING;
        } else {
          // Wi-Fi is powered on here and onP2pEnabled starts the connect later.
          Log.d(TAG, "_onActHandoverAsSender: w4 wifi enable");
          BeamPlusPowerController.enableWifiForBeamPlus(wifiManager, mHandler);
          mState = STATE_WAIT_WIFI_ENABLED;
        }
        break;
      }
		
      case STATE_WAIT_WIFI_ENABLED: 
      case STATE_DISCONNECTING:
      case STATE_CONNECTING: { // under connecting, try to append uri
        // A TYPE_NONE target carries only uris, so they are merged into the pending target; a typed
        // target replaces it and restarts the timeout.
        if (target.getType() != HandoverTarget.TYPE_NONE) {
          HandoverTimeout.scheduleTimeout(mHandler);
          Log.d(TAG, "_onActHandoverAsSender: switch connection, reset desired");
          desiredConnection = target;
        } else { // append uris
          Log.d(TAG, "_onActHandoverAsSender: under connecting, append uri");
          desiredConnection.addUris(target.getUris());
        }
        break;
      }
		
		case STATE_TRANSFERRING: {
          // A new peer cannot reuse the link, so it is removed and the reconnect follows in
          // onP2pDisconnected.
          if (target.getType() != HandoverTarget.TYPE_NONE) {
            Log.d(TAG, "_onActHandoverAsSender: cannot leverage existed connection, disconnect it");
            HandoverTimeout.scheduleTimeout(mHandler);
            currentConnection.disconnect(p2pManager, p2pChannel);
            desiredConnection = target;
            mState = STATE_DISCONNECTING;
          } else { // leverage current connection
            // Reusing the link cancels the pending guard-time teardown; the ip still comes from
            // desiredConnection because a TYPE_NONE target has none.
            Log.d(TAG, "_onActHandoverAsSender: leverage existed connection");
            mHandler.removeMessages(MSG_GUARD_TIME);
            currentConnection.sendFile(desiredConnection.getIpAddress(),
            target.getUris(), mContext);
          }
          break;
        }
		  default:
			  break;
	  }
  }
		
  final void onP2pDisabled() {
    Log.d(TAG, "_onEvtP2pDisabled");
	  resetState();
  }
	
  private void onHandoverAsReceiver(HandoverTarget target){
	mContext.sendBroadcast(new Intent(ACTION_START));
    switch (mState) {
	  // No connect is triggered here; handoverAsReceiver already called fastConnectAsGo when
	  // needed, so this only waits for the peer.
	  case STATE_IDLE: 
        desiredConnection = target;
	    HandoverTimeout.scheduleTimeout(mHandler);	  
        mState = STATE_CONNECTING;
        break;

	  case STATE_WAIT_WIFI_ENABLED: 
	  case STATE_DISCONNECTING:
      case STATE_CONNECTING: { 
		// TYPE_NONE means handoverAsReceiver found the same peer already pending, so the target is
		// just marked so onP2pConnected also starts receiving.
		if (target.getType() == HandoverTarget.TYPE_NONE) {
          Log.d(TAG, "_onActHandoverAsReceiver: desired device is the same, keep waiting...");
          desiredConnection.markDone();
		} else {
		  Log.d(TAG, "_onActHandoverAsReceiver: desired device is changed");
		  HandoverTimeout.scheduleTimeout(mHandler);    
		  desiredConnection = target;
		  mState = STATE_CONNECTING;
		}
	    break;
      }

	  case STATE_TRANSFERRING: { 
		// Same peer during a transfer: cancel the guard-time teardown and start another receive on
		// the link.
		if (target.getType() == HandoverTarget.TYPE_NONE) {
          Log.d(TAG, "_onActHandoverAsReceiver: desired device is the same, leverage current connection");
          mHandler.removeMessages(MSG_GUARD_TIME);
		  currentConnection.receiveFile(mContext);
		} else {
		  // The link to the old peer is removed; onP2pDisconnected then waits for the new GC.
		  Log.d(TAG, "_onActHandoverAsReceiver: desired device is changed");
		  HandoverTimeout.scheduleTimeout(mHandler);    
		  currentConnection.disconnect(p2pManager, p2pChannel);
		  desiredConnection = target;
		  mState = STATE_DISCONNECTING;
		}
	    break;
      }
	  default:
	    break;
    }
  }
  
	
  /**
   * In DISCONNECTING this is where the replacement connection starts; a drop while transferring
   * ends the handover.
   */
  final void onP2pDisconnected() {
	  currentConnection = null;
	  if (mState == STATE_DISCONNECTING) {
	    if (desiredConnection.getType() == HandoverTarget.TYPE_CLIENT) {
	      Log.d(TAG, "_onEvtP2pDisconnected: we are GO, simply wait for GC");
	    } else {
          Log.d(TAG, "_onEvtP2pDisconnected: we are GC, trigger fast connect");
          if (!triggerFastConnectAsGc()) {
            resetState();
            return;
          }
		}
	    mState = STATE_CONNECTING;
	  } else if (mState == STATE_TRANSFERRING) {
	    Log.d(TAG, "_onEvtP2pDisconnected: connection broken during transferring...");
		resetState();
	  }
  }
  
  /**
   * A link already in transfer is kept; otherwise failure is reported and the state cleared.
   */
  private void onConnectionTimeout() {
	if (mState != STATE_TRANSFERRING) {
      Log.d(TAG, "_onEvtConnectionTimeout, cannot setup connection in-time, clean up");
      callback.onHandoverResult(callbackId, false);
      resetState();
	}
  }
    
  /**
   * Teardown waits GUARD_TIME_MS (10 s) so a follow-up handover can reuse the link; both handover
   * paths remove this message when they do, and so does the next connection.
   */
  final void onTransferFinished() {
  	if (mState == STATE_TRANSFERRING) {
        Log.d(TAG, "_onEvtTransferFinished, post the guard time to terminate Wi-Fi");
        mHandler.sendEmptyMessageDelayed(MSG_GUARD_TIME, GUARD_TIME_MS);
  	}
  }
  
  private void onGuardTime() {
    if (mState == STATE_TRANSFERRING) {
      Log.d(TAG, "_onEvtGuardTime, no further transfer requested, disconnect and clean up");
      currentConnection.disconnect(p2pManager, p2pChannel);
      resetState();
    }
  }

  /**
   * Re-arms itself every 10 s while busy and turns Wi-Fi off at the first tick that finds the
   * state idle.
   */
  private void onWifiPowerMonitor() {
    if (mState == STATE_IDLE) {
      Log.d(TAG, "_onEvtPeriodicWifiPowerMonitor, transfer is done. disable Wi-Fi");
      BeamPlusPowerController.deactivateBeamPlus(wifiManager, mHandler);
    } else {
      BeamPlusPowerController.schedulePowerMonitor(mHandler);
    }
  }
  
  /**
   * Leaves currentConnection and Wi-Fi power untouched; the power monitor switches Wi-Fi off
   * later.
   */
  private void resetState() {
    mState = STATE_IDLE;
    desiredConnection = null;
    HandoverTimeout.cancelTimeout(mHandler);
  }

  /**
   * Returns false with no side effect when there is no target or no fast-connect info; every
   * caller then resets to idle.
   */
  private boolean triggerFastConnectAsGc() {
    if (desiredConnection == null) {
      Log.d(TAG, "_triggerFastConnectAsGc: [ERROR]mDesiredConnection is null");
      return false;
    }

    WifiP2pFastConnectInfo fastConnectInfo = desiredConnection.getFastConnectInfo();
    if (fastConnectInfo == null) {
      Log.d(TAG, "_triggerFastConnectAsGc: [ERROR]fastConnectInfo is null");
      return false;
    }

    // The result is not awaited; success arrives as a connection-changed broadcast handled by
    // P2pStateReceiver.
    p2pManager.fastConnectAsGc(p2pChannel, fastConnectInfo, null);
    return true;
  }
		
  /**
   * Also sets BeamPlusPowerController's static appContext, which every instance shares, so the
   * last one built wins.
   */
  public WifiFastConnectHandover(Context context, HandoverStateListener myCallback, int id) {
	mContext = context;
    prefs = mContext.getSharedPreferences(TAG, Context.MODE_PRIVATE);
    thisDeviceMac = prefs.getString(WIFI_MAC_KEY, null);
    wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    p2pManager = (WifiP2pManager) context.getSystemService(Context.WIFI_P2P_SERVICE);
    // The channel uses the main looper, so P2P callbacks such as group info arrive on the main
    // thread.
    p2pChannel = p2pManager.initialize(mContext, mContext.getMainLooper(), null);
    mHandler = new Handler(this);
    IntentFilter filter = new IntentFilter();
    filter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
    filter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);
    filter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
    filter.addAction(WifiManager.WIFI_AP_STATE_CHANGED_ACTION);
    filter.addAction(ACTION_FINISH);
    mContext.registerReceiver(mReceiver, filter);
	callback = myCallback;
	callbackId = id;
	BeamPlusPowerController.appContext = context;
  }

  /**
   * Runs on the caller's thread and returns our fast-connect info for the peer, or null when that
   * peer is already pending.
   */
  public WifiP2pFastConnectInfo handoverAsReceiver(String remoteMac) {
    WifiP2pFastConnectInfo wifiP2pFastConnectInfo = null;
    HandoverTarget desired;
    synchronized (this) {
      desired = desiredConnection;
    }

    // Returning null tells the caller no new GO set-up was started.
    if (desired != null && desired.isSameAddress(remoteMac)) {
        Log.d(TAG, "handoverAsReceiver: already trying to connect to correct device");
        wifiP2pFastConnectInfo = null;
    } else {
        Log.d(TAG, "handoverAsReceiver: normal flow, trigger fastConnectAsGo");
        BeamPlusPowerController.activateBeamPlus(wifiManager, mHandler);
        WifiP2pFastConnectInfo remoteWifiP2pFastConnectInfo = new WifiP2pFastConnectInfo();
        // remote wifi mac address will always convert to lower case
        remoteWifiP2pFastConnectInfo.deviceAddress = remoteMac.toLowerCase();

        wifiP2pFastConnectInfo = p2pManager.fastConnectAsGo(remoteWifiP2pFastConnectInfo);
        // The returned info carries our own MAC, which may block up to 3 s if it is not cached
        // yet.
        wifiP2pFastConnectInfo.deviceAddress = getDeviceMac(false);
    }

    // we are GO, or unknown
    int role = wifiP2pFastConnectInfo != null ? HandoverTarget.TYPE_CLIENT
        : HandoverTarget.TYPE_NONE;
    Log.d(TAG, "handoverAsReceiver, remote mac = " + remoteMac +", role = " + 
      (role == HandoverTarget.TYPE_NONE ? "UNKNOWN" : "GO"));
    // A new peer gets TYPE_CLIENT, so onP2pConnected waits as GO; the pending peer gets TYPE_NONE,
    // so onHandoverAsReceiver only marks the existing target.
    HandoverTarget newTarget = new HandoverTarget(wifiP2pFastConnectInfo, null, role, remoteMac);
    mHandler.sendMessage(mHandler.obtainMessage(MSG_HANDOVER_AS_RECEIVER, 0, 0, newTarget));
    return wifiP2pFastConnectInfo;
  }

  public String getThisDeviceMac() {
    return getDeviceMac(true);
  }

  /**
   * A null remote gives a TYPE_NONE target that only carries uris to append or send over an
   * existing link; otherwise we join the remote as GC with TYPE_PEER.
   */
  public void handoverAsSender(WifiP2pFastConnectInfo remote, Uri[] uris) {
    if (remote == null) {
      Log.d(TAG, "handoverAsSender, role: UNKNOWN");
      HandoverTarget newTarget = new HandoverTarget(null, uris, HandoverTarget.TYPE_NONE, null);
      this.mHandler.sendMessage(this.mHandler.obtainMessage(MSG_HANDOVER_AS_SENDER, 0, 0, newTarget));
    } else {
      Log.d(TAG, "handoverAsSender, remote mac = " + remote.deviceAddress + ", role: GC");
      HandoverTarget newTarget = new HandoverTarget(remote, uris, HandoverTarget.TYPE_PEER, null);
      this.mHandler.sendMessage(this.mHandler.obtainMessage(MSG_HANDOVER_AS_SENDER, 0, 0, newTarget));
    }
  }

  @Override
  public boolean handleMessage(Message msg) {
    if (msg.what == MSG_HANDOVER_AS_SENDER) {
      Log.d(TAG, "MSG_HANDOVER_AS_SENDER");
      this.onHandoverAsSender((HandoverTarget)(msg.obj));
    } else if (msg.what == MSG_HANDOVER_AS_RECEIVER) {
      Log.d(TAG, "MSG_HANDOVER_AS_RECEIVER");
      this.onHandoverAsReceiver((HandoverTarget)(msg.obj));
    } else if (msg.what == MSG_CONNECTION_SETUP_TIMEOUT) {
      Log.d(TAG, "MSG_CONNECTION_SETUP_TIMEOUT");
      this.onConnectionTimeout();
    } else if (msg.what == MSG_GUARD_TIME) {
      Log.d(TAG, "MSG_GUARD_TIME_AFTER_TRANSFER_IS_UP");
      this.onGuardTime();
    } else if (msg.what == MSG_WIFI_POWER_MONITOR) {
      Log.d(TAG, "MSG_WIFI_POWER_MONITOR");
      this.onWifiPowerMonitor();
    } else {
      return false;
    }
    return true;
    }
}
