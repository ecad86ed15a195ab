/*
 * Runs a state machine on its Handler that brings up a Wi-Fi P2P fast connection for a file
 * handover, then hands the transfer to other components by broadcast. The public calls
 * handoverAsSender and handoverAsReceiver only build a DesiredConnection and post it.
 * handleMessage then moves the state through idle, waiting for P2P, waiting for disconnect,
 * waiting for connect and transferring. Event methods such as onP2pConnected, which the group info
 * listeners call, advance it further. A setup timeout, a guard time after a transfer and a
 * repeating Wi-Fi power monitor are delayed messages on the same Handler.
 */
package com.mediatek.hotknot.service.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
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

/**
 * HandoverManager takes the control of choosing the right device and creating
 * the connection, while leaving transferring files to other actors.
 * No matter sender or receiver it will try to reuse existing connection and
 * requested file will be appended to the uri queue of this connection, and
 * it's assumed the actor who try to reuse the connection knows how to reuse it.
 */
public class HandoverManager implements Handler.Callback {
    /**
     * Also names the private SharedPreferences file that the device's own MAC is read from.
     */
    static final String LOG_TAG = "HotKnotWifiFastConnectHandover";

    /**
     * SEND and RECV are broadcast by ActiveConnection to start a transfer; FINISH is only listened
     * for, in the filter the constructor registers.
     */
    static final String ACTION_SEND = "com.mediatek.hotknotbeam.SEND";
    static final String ACTION_RECV = "com.mediatek.hotknotbeam.RECV";
    static final String ACTION_FINISH = "com.mediatek.hotknotbeam.FINISH";

    static final String EXTRA_IP = "ip";
    static final String EXTRA_URIS = "uris";

    /**
     * This class only reads this key; getThisDeviceMacBlocking polls it until a value appears.
     */
    final static String PREF_KEY_WIFI_MAC = "wifimac";

    /* Handler message codes */
    static final int MSG_HANDOVER_AS_SENDER         = 0;
    static final int MSG_HANDOVER_AS_RECEIVER       = 1;
    static final int MSG_CONNECTION_SETUP_TIMEOUT   = 2;
    static final int MSG_GUARD_TIME                 = 3;
    static final int MSG_WIFI_POWER_MONITOR         = 4;

    /**
     * resetState is the only way back to STATE_IDLE; the other states are entered from the request
     * handlers and event methods.
     */
    private static final int STATE_IDLE             = 0;
    private static final int STATE_WAIT_P2P_ENABLED = 1;
    private static final int STATE_WAIT_DISCONNECT  = 2;
    private static final int STATE_WAIT_CONNECT     = 3;
    private static final int STATE_TRANSFERRING     = 4;

    /**
     * All in milliseconds: the setup timeout counts from the latest schedule, the guard runs after
     * a transfer finishes, and the power monitor rechecks at this interval.
     */
    static final int SETUP_TIMEOUT_MS       = 30000;
    private static final int GUARD_TIME_MS          = 10000;
    static final int POWER_MONITOR_DELAY_MS = 10000;

    /**
     * Polling every 100 ms for up to 3000 ms gives at most 30 sleeps.
     */
    private static final int WIFI_POLL_TIMEOUT_MS   = 3000;
    private static final int WIFI_POLL_INTERVAL_MS  = 100;

    private Context context;
    WifiP2pManager p2pManager;
    WifiP2pManager.Channel p2pChannel;
    private WifiManager wifiManager;

    /**
     * Starts as STATE_IDLE because int fields default to 0.
     */
    private int state;
    /**
     * Read by onHandoverAsSender to decide whether fast connect can start at once; it is not
     * assigned in this class.
     */
    boolean p2pEnabled;
    private Handler handler;

    SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;

    /**
     * Read from preferences only at construction; getThisDeviceMac rereads preferences instead of
     * using this field.
     */
    String thisDeviceMac;
    /**
     * Replaced on every onP2pConnected and cleared on every onP2pDisconnected, whatever the state.
     */
    private ActiveConnection activeConnection;
    /**
     * resetState sets it to null; every non-idle state is entered with it set.
     */
    private DesiredConnection desiredConnection;
    private BroadcastReceiver stateReceiver = new P2pStateReceiver(this);

    public HandoverManager(Context context) {
        this.context = context;

        this.prefs = this.context.getSharedPreferences(LOG_TAG, Context.MODE_PRIVATE);
        this.thisDeviceMac = prefs.getString(PREF_KEY_WIFI_MAC, null);

        this.wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        p2pManager = (WifiP2pManager) context.getSystemService(Context.WIFI_P2P_SERVICE);
        // A null channel listener; channel callbacks run on the main looper.
        p2pChannel = p2pManager.initialize(this.context, this.context.getMainLooper(), null);

        // No Looper is given, so messages run on the constructing thread, which must have a
        // Looper.
        this.handler = new Handler(this);

        IntentFilter peerFilter = new IntentFilter();
        peerFilter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
        peerFilter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);
        peerFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
        peerFilter.addAction(ACTION_FINISH);
        // Connection, P2P state, this-device and FINISH broadcasts go to the P2pStateReceiver
        // constructed with this manager.
        this.context.registerReceiver(stateReceiver, peerFilter);
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Returns true only for the five known codes, so unknown messages fall through to the
        // Handler's own handling.
        boolean result = false;

        if (msg.what == MSG_HANDOVER_AS_SENDER) {
            Log.d(LOG_TAG, "MSG_HANDOVER_AS_SENDER");
            onHandoverAsSender((DesiredConnection) msg.obj);
            result = true;
        } else if (msg.what == MSG_HANDOVER_AS_RECEIVER) {
            Log.d(LOG_TAG, "MSG_HANDOVER_AS_RECEIVER");
            onHandoverAsReceiver((DesiredConnection) msg.obj);
            result = true;
        } else if (msg.what == MSG_CONNECTION_SETUP_TIMEOUT) {
            Log.d(LOG_TAG, "MSG_CONNECTION_SETUP_TIMEOUT");
            onConnectionTimeout();
            result = true;
        } else if (msg.what == MSG_GUARD_TIME) {
            Log.d(LOG_TAG, "MSG_GUARD_TIME_AFTER_TRANSFER_IS_UP");
            onGuardTime();
            result = true;
        } else if (msg.what == MSG_WIFI_POWER_MONITOR) {
            Log.d(LOG_TAG, "MSG_WIFI_POWER_MONITOR");
            onPowerMonitor();
            result = true;
        }

        return result;
    }

    /**
     * Sender-side transitions. A ROLE_UNKNOWN request (built from null fast-connect info) joins
     * the pending or current connection; any other role replaces the target.
     */
    private void onHandoverAsSender(DesiredConnection _desiredConnection) {
        switch (state) {
        case STATE_IDLE:
            // The timeout is armed before branching so a stalled setup returns to idle; an
            // immediate failure below cancels it again through resetState.
            SetupTimeoutScheduler.scheduleSetupTimeout(handler);
            this.desiredConnection = _desiredConnection;
            // An existing link is torn down first, even to the same peer; onP2pDisconnected then
            // starts the fast connect.
            if (activeConnection != null) {
                // clear current connection first
                Log.d(LOG_TAG, "_onActHandoverAsSender: disconnect current connection");
                activeConnection.disconnect(p2pManager, p2pChannel);
                state = STATE_WAIT_DISCONNECT;
            } else if (p2pEnabled) {
                Log.d(LOG_TAG, "_onActHandoverAsSender: start fast connect");
                // This fails only without connect info. For example, a ROLE_UNKNOWN request
                // arriving in idle with P2P enabled goes straight back to idle.
                if (this.triggerFastConnectAsGc()) {
                    state = STATE_WAIT_CONNECT;
                } else {
                    resetState();
                }
            } else {
                Log.d(LOG_TAG, "_onActHandoverAsSender: w4 wifi enable");
                // If Wi-Fi was off, this also arms the power monitor, which turns Wi-Fi off again
                // once the machine is back in idle.
                WifiPowerController.enableWifiIfNeeded(wifiManager, handler);
                state = STATE_WAIT_P2P_ENABLED;
            }
            break;
        case STATE_WAIT_P2P_ENABLED:
        case STATE_WAIT_DISCONNECT:
        case STATE_WAIT_CONNECT:
            // Still connecting: the extra URIs join the queue and are sent when the link comes up.
            // The setup timeout is not extended.
            if (_desiredConnection.getRole() == DesiredConnection.ROLE_UNKNOWN) {
                Log.d(LOG_TAG, "_onActHandoverAsSender: under connecting, append uri");
                this.desiredConnection.addUris(_desiredConnection.getUris());
            } else {
                // The state is kept, so an attempt already under way continues; when it connects,
                // onP2pConnected checks the address against the new target and decides whether to
                // reconnect.
                SetupTimeoutScheduler.scheduleSetupTimeout(handler);
                Log.d(LOG_TAG, "_onActHandoverAsSender: switch connection, reset desired");
                this.desiredConnection = _desiredConnection;
            }
            break;
        case STATE_TRANSFERRING:
            if (_desiredConnection.getRole() == DesiredConnection.ROLE_UNKNOWN) {
                Log.d(LOG_TAG, "_onActHandoverAsSender: leverage existed connection");
                handler.removeMessages(MSG_GUARD_TIME);
                // Sends straight over the live link, using the peer IP of the connection that set
                // it up; cancelling the guard time keeps the link from being torn down mid-send.
                activeConnection.sendFile(desiredConnection.getPeerIpAddress(), _desiredConnection.getUris(), context);
            } else {
                Log.d(LOG_TAG, "_onActHandoverAsSender: cannot leverage existed connection, disconnect it");
                SetupTimeoutScheduler.scheduleSetupTimeout(handler);
                // The new target takes effect when onP2pDisconnected fires in
                // STATE_WAIT_DISCONNECT.
                activeConnection.disconnect(p2pManager, p2pChannel);
                this.desiredConnection = _desiredConnection;
                this.state = STATE_WAIT_DISCONNECT;
            }
            break;
        }
    }

    /**
     * Acts only while waiting for P2P. As GO, nothing is started and the remote is expected to
     * join; as GC, the stored fast-connect info is used.
     */
    final void onP2pEnabled() {
        if (state == STATE_WAIT_P2P_ENABLED) {
            if (this.desiredConnection.getRole() == DesiredConnection.ROLE_GO) {
                Log.d(LOG_TAG, "_onEvtP2pEnabled: we are GO, simply wait for GC");
            } else {
                Log.d(LOG_TAG, "_onEvtP2pEnabled: we are GC, trigger fast connect");
                if (!triggerFastConnectAsGc()) {
                    resetState();
                    return;
                }
            }
            state = STATE_WAIT_CONNECT;
        }
    }

    /**
     * Replaced on every connect event, whatever the state, so a later disconnect or guard time
     * acts on the newest peer.
     */
    final void onP2pConnected(WifiP2pDevice peer) {
        this.activeConnection = new ActiveConnection(peer);

        if (state == STATE_WAIT_CONNECT) {
            if (activeConnection.matchesDesired(desiredConnection)) {
                Log.d(LOG_TAG, "_onEvtP2pConnected: success, do file transfer");

                // Both pending timers are cancelled, so neither the setup timeout nor an old guard
                // time can end the new link.
                SetupTimeoutScheduler.cancelSetupTimeout(handler);
                handler.removeMessages(MSG_GUARD_TIME);
                // The GO side always starts a receiver; a GC does so only if a receive request
                // arrived while connecting, recorded by markTransferFinished.
                if (desiredConnection.getRole() == DesiredConnection.ROLE_GO) {
                    activeConnection.receiveFile(context);
                } else if (desiredConnection.isTransferFinished()) {
                    activeConnection.receiveFile(context);
                }

                // Queued URIs are sent once and then cleared, so later requests over this link
                // send only their own URIs.
                if (this.desiredConnection.getUris() != null) {
                    activeConnection.sendFile(desiredConnection.getPeerIpAddress(), desiredConnection.getUris(), context);
                    desiredConnection.clearUris();
                }

                state = STATE_TRANSFERRING;
            } else {
                // A GO keeps waiting for the right client within the setup timeout; a GC that
                // reached the wrong owner drops it and reconnects from onP2pDisconnected.
                if (desiredConnection.getRole() == DesiredConnection.ROLE_GO) {
                    Log.d(LOG_TAG, "_onEvtP2pConnected: we're GO, incomming GC isn't desired one, keep waiting...");
                } else {
                    Log.d(LOG_TAG, "_onEvtP2pConnected: we're GC, desired GO changed, must do reconnect...");
                    activeConnection.disconnect(p2pManager, p2pChannel);
                    state = STATE_WAIT_DISCONNECT;
                }
            }
        }
    }

    /**
     * Receiver-side transitions. From idle it only arms the timeout and waits, because any fast
     * connect as GO was already requested by handoverAsReceiver before posting.
     */
    private void onHandoverAsReceiver(DesiredConnection _desiredConnection) {
        switch (state) {
        case STATE_IDLE:
            this.desiredConnection = _desiredConnection;
            SetupTimeoutScheduler.scheduleSetupTimeout(handler);
            state = STATE_WAIT_CONNECT;
            break;
        case STATE_WAIT_P2P_ENABLED:
        case STATE_WAIT_DISCONNECT:
        case STATE_WAIT_CONNECT:
            if (_desiredConnection.getRole() == DesiredConnection.ROLE_UNKNOWN) {
                Log.d(LOG_TAG, "_onActHandoverAsReceiver: desired device is the same, keep waiting...");
                // Same peer while connecting: the flag makes onP2pConnected start a receiver even
                // on the GC side.
                this.desiredConnection.markTransferFinished();
            } else {
                Log.d(LOG_TAG, "_onActHandoverAsReceiver: desired device is changed");
                SetupTimeoutScheduler.scheduleSetupTimeout(handler);
                this.desiredConnection = _desiredConnection;
                state = STATE_WAIT_CONNECT;
            }
            break;
        case STATE_TRANSFERRING:
            if (_desiredConnection.getRole() == DesiredConnection.ROLE_UNKNOWN) {
                Log.d(LOG_TAG, "_onActHandoverAsReceiver: desired device is the same, leverage current connection");
                handler.removeMessages(MSG_GUARD_TIME);
                // Reuses the live link: the guard time is cancelled and another receive is
                // requested.
                activeConnection.receiveFile(context);
            } else {
                Log.d(LOG_TAG, "_onActHandoverAsReceiver: desired device is changed");
                SetupTimeoutScheduler.scheduleSetupTimeout(handler);
                activeConnection.disconnect(p2pManager, p2pChannel);
                this.desiredConnection = _desiredConnection;
                state = STATE_WAIT_DISCONNECT;
            }
            break;
        }
    }

    /**
     * Formats a device for logs as "===> [STATUS] name@address"; unknown status codes print "[]".
     */
    static String describeDevice(WifiP2pDevice peer) {
        String status;
        switch (peer.status) {
        case WifiP2pDevice.CONNECTED:
            status = "[CONNECTED]";
            break;
        case WifiP2pDevice.INVITED:
            status = "[INVITED]";
            break;
        case WifiP2pDevice.FAILED:
            status = "[FAILED]";
            break;
        case WifiP2pDevice.UNAVAILABLE:
            status = "[UNAVAILABLE]";
            break;
        case WifiP2pDevice.AVAILABLE:
            status = "[AVAILABLE]";
            break;
        default:
            status = "[]";
            break;
        }
        return "===> " + status + " " + peer.deviceName + "@" + peer.deviceAddress;
    }

    final void onP2pDisabled() {
        Log.d(LOG_TAG, "_onEvtP2pDisabled");

        // Returns to idle without disconnecting or clearing activeConnection.
        resetState();
    }

    final void onP2pDisconnected() {
        // Cleared before the state check, so it is null after any disconnect event.
        activeConnection = null;

        // Waiting for a disconnect means a new target is pending. As GO it waits for the client to
        // arrive; as GC it starts the fast connect now and falls back to idle if that cannot
        // start.
        if (state == STATE_WAIT_DISCONNECT) {
            if (this.desiredConnection.getRole() == DesiredConnection.ROLE_GO) {
                Log.d(LOG_TAG, "_onEvtP2pDisconnected: we are GO, simply wait for GC");
            } else {
                Log.d(LOG_TAG, "_onEvtP2pDisconnected: we are GC, trigger fast connect");
                if (!triggerFastConnectAsGc()) {
                    resetState();
                    return;
                }
            }
            state = STATE_WAIT_CONNECT;
        } else if (state == STATE_TRANSFERRING) {
            // The transfer is abandoned; a guard time that is still pending later finds the state
            // idle and does nothing.
            Log.d(LOG_TAG, "_onEvtP2pDisconnected: connection broken during transferring...");
            resetState();
        }
    }

    /**
     * Fires SETUP_TIMEOUT_MS after the latest schedule; it is ignored once transferring, since
     * connecting also cancels it.
     */
    private void onConnectionTimeout() {
        if (state != STATE_TRANSFERRING) {
            Log.d(LOG_TAG, "_onEvtConnectionTimeout, cannot setup connection in-time, clean up");
            resetState();
        }
    }

    /**
     * The link stays up for GUARD_TIME_MS (10 s) after a transfer finishes, so a follow-up request
     * in that window can reuse it.
     */
    final void onTransferFinished() {
        if (state == STATE_TRANSFERRING) {
            Log.d(LOG_TAG, "_onEvtTransferFinished, post the guard time to terminate Wi-Fi");
            handler.sendEmptyMessageDelayed(MSG_GUARD_TIME, GUARD_TIME_MS);
        }
    }

    /**
     * Reached only if no new request removed the guard message; after it returns to idle, the
     * power monitor may turn Wi-Fi off.
     */
    private void onGuardTime() {
        if (state == STATE_TRANSFERRING) {
            Log.d(LOG_TAG, "_onEvtGuardTime, no further transfer requested, disconnect and clean up");
            activeConnection.disconnect(p2pManager, p2pChannel);
            resetState();
        }
    }

    /**
     * Reschedules itself every POWER_MONITOR_DELAY_MS until the machine is idle, then turns Wi-Fi
     * off. The chain only starts when enableWifiIfNeeded found Wi-Fi off.
     */
    private void onPowerMonitor() {
        if (state == STATE_IDLE) {
            Log.d(LOG_TAG, "_onEvtPeriodicWifiPowerMonitor, transfer is done. disable Wi-Fi");
            WifiPowerController.disableWifi(wifiManager, handler);
        } else {
            WifiPowerController.scheduleWifiPowerMonitor(handler);
        }
    }

    /**
     * Only the setup timeout is cancelled; activeConnection, a pending guard time and the power
     * monitor are left as they are.
     */
    private void resetState() {
        this.state = STATE_IDLE;
        this.desiredConnection = null;

        SetupTimeoutScheduler.cancelSetupTimeout(handler);
    }

    /**
     * Returns false without calling the P2P manager when there is no target or it has no
     * fast-connect info. The null listener means a later failure is not reported here; only the
     * setup timeout catches it.
     */
    private boolean triggerFastConnectAsGc() {
        WifiP2pFastConnectInfo fastConnectInfo;
        boolean result = false;

        if (this.desiredConnection == null) {
            Log.d(LOG_TAG, "_triggerFastConnectAsGc: [ERROR]mDesiredConnection is null");
        } else {
            fastConnectInfo = this.desiredConnection.getConnectInfo();
            if (fastConnectInfo == null) {
                Log.d(LOG_TAG, "_triggerFastConnectAsGc: [ERROR]fastConnectInfo is null");
            } else {
                p2pManager.fastConnectAsGc(p2pChannel, fastConnectInfo, null /* actionListener */ );
                result = true;
            }
        }
        return result;
    }

    /**
     * Blocks the calling thread for up to WIFI_POLL_TIMEOUT_MS (3 s), rereading preferences every
     * 100 ms, and returns null if the MAC never appears.
     */
    private String getThisDeviceMacBlocking() {
        int timeout = 0;
        String mac = null;

        Log.d(LOG_TAG, "getThisDeviceMacBlocked ENTRY");

        WifiPowerController.enableWifiIfNeeded(wifiManager, handler);
        while (mac == null && timeout < WIFI_POLL_TIMEOUT_MS) {
            try {
                Thread.sleep(WIFI_POLL_INTERVAL_MS);
                mac = prefs.getString(PREF_KEY_WIFI_MAC, null);
            } catch (Exception e) {
                // ignore and keep polling
            }
            // Advances even when sleep throws, so the loop still ends after 30 rounds.
            timeout += WIFI_POLL_INTERVAL_MS;
        }
        Log.d(LOG_TAG, "getThisDeviceMacBlocked EXIT, mac = " + mac);
        return mac;
    }


    /*
     * Public API of HandoverManager
     */

    /**
     * @param remoteMac remote device's WiFi MAC address
     * @return fastConnectInfo for WiFi handover
     */
    public WifiP2pFastConnectInfo handoverAsReceiver(String remoteMac) {
        DesiredConnection _desiredConnection;

        synchronized (this) {
            // The target is read once so the match check below uses a single value.
            _desiredConnection = desiredConnection;
        }

        WifiP2pFastConnectInfo fastConnectInfo = null;
        // A new GO attempt is made unless the manager is already targeting this same remote. In
        // that case null is returned and the posted ROLE_UNKNOWN request marks a receive on the
        // pending or current connection.
        if (_desiredConnection == null || !_desiredConnection.matchesRemote(remoteMac)) {
            Log.d(LOG_TAG, "handoverAsReceiver: normal flow, trigger fastConnectAsGo");
            WifiPowerController.enableWifiIfNeeded(wifiManager, handler);
            fastConnectInfo = new WifiP2pFastConnectInfo();
            // Lower-cased before the P2P call; matchesRemote itself ignores case.
            fastConnectInfo.deviceAddress = remoteMac.toLowerCase();
            fastConnectInfo = p2pManager.fastConnectAsGo(fastConnectInfo);
        } else {
            Log.d(LOG_TAG, "handoverAsReceiver: already trying to connect to correct device");
        }

        // A null result from fastConnectAsGo also gives ROLE_UNKNOWN, which the state machine then
        // treats like a request for the same peer.
        int role = (fastConnectInfo == null) ? DesiredConnection.ROLE_UNKNOWN : DesiredConnection.ROLE_GO;
        Log.d(LOG_TAG, "handoverAsReceiver, remote mac = " + remoteMac + ", role = "
                + ((role == DesiredConnection.ROLE_UNKNOWN) ? "UNKNOWN" : "GO"));
        handler.sendMessage(handler.obtainMessage(MSG_HANDOVER_AS_RECEIVER, 0, 0,
                new DesiredConnection(fastConnectInfo, null, role, remoteMac)));
        // Returned at once; the Handler processes the posted request later.
        return fastConnectInfo;
    }

    public String getThisDeviceMac() {
        String mac = prefs.getString(PREF_KEY_WIFI_MAC, null);
        // Cached value if present; otherwise this may turn Wi-Fi on and block for up to 3 s.
        return (mac == null) ? getThisDeviceMacBlocking() : mac;
    }

    /**
     * @param fastConnectInfo fastConnectInfo get from delegator
     * @param uris Uri information of the file
     */
    public void handoverAsSender(WifiP2pFastConnectInfo fastConnectInfo, Uri[] uris) {
        // Null info posts a ROLE_UNKNOWN request that joins a pending or current connection; from
        // idle it has no fast-connect info to connect with. Otherwise this device joins as GC the
        // owner named in the info.
        if (fastConnectInfo == null) {
            Log.d(LOG_TAG, "handoverAsSender, role: UNKNOWN");
            handler.sendMessage(handler.obtainMessage(MSG_HANDOVER_AS_SENDER, 0, 0,
                    new DesiredConnection(null, uris, DesiredConnection.ROLE_UNKNOWN, null)));
        } else {
            Log.d(LOG_TAG, "handoverAsSender, remote mac = " + fastConnectInfo.deviceAddress + ", role: GC");
            handler.sendMessage(handler.obtainMessage(MSG_HANDOVER_AS_SENDER, 0, 0,
                    new DesiredConnection(fastConnectInfo, uris, DesiredConnection.ROLE_GC, null)));
        }
    }
}
