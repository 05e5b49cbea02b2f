/*
 * Finds microphone servers on the local network with Android NSD (DNS-SD) and plays and records
 * the audio one of them streams. init creates a ClientConnection and starts discovery. Resolved
 * services are kept by name, and their names go to the scanner listener. connect(name) opens the
 * control link to that host and port. When the server then sends its format, ClientCallback builds
 * a socket audio source, a MicRecorder reading from it and a Receiver feeding an AudioTrackSink,
 * and sends the source's address back as JSON. A non-null mReceiver marks that this pipeline
 * exists, and pause and resume act only then.
 */
package com.evnovio.stethoscope.micnsd;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.util.Log;

import com.google.gson.Gson;
import com.evnovio.stethoscope.Constants;
import com.evnovio.stethoscope.apprtc.audio.AudioTrackSink;
import com.evnovio.stethoscope.apprtc.audio.IAudioSource;
import com.evnovio.stethoscope.apprtc.audio.MicRecorder;
import com.evnovio.stethoscope.apprtc.audio.PcmFormat;
import com.evnovio.stethoscope.apprtc.audio.SocketAudioSource;
import com.evnovio.stethoscope.gui.extended.ExtApplication;
import com.evnovio.stethoscope.micnsd.interfaces.IClientCallback;
import com.evnovio.stethoscope.micnsd.interfaces.IEventListener;
import com.evnovio.stethoscope.micnsd.interfaces.Result;
import com.evnovio.stethoscope.models.MicFormat;
import com.evnovio.stethoscope.ndk.recorder.interfaces.IDectoneRecorder;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class WifiSpeaker {

    /**
     * Receives the names of all services resolved so far, each time a new name is stored.
     */
    interface IMicScannerListener {
        void micFound(Collection<String> services);
    }

    private static final String TAG = WifiSpeaker.class.getSimpleName();

    /**
     * Stays null until the server's first format message; pause and resume treat it as the sign
     * that a stream is set up.
     */
    protected Receiver mReceiver;
    protected IEventListener<ClientEvent> mEventListener;
    protected IDectoneRecorder.Listener mRecorderListener;

    private ClientConnection mConnection;

    private IMicScannerListener mMicScannerListener;
    private NsdManager mNsdManager;
    private NsdManager.DiscoveryListener mDiscoveryListener;
    private NsdManager.ResolveListener mResolveListener;
    /**
     * Resolved services keyed by service name, filled by the resolve callback, trimmed when a
     * service is lost and emptied by deInit; a name seen twice keeps its first info.
     */
    private Map<String, NsdServiceInfo> mResolvedServices = new HashMap<String, NsdServiceInfo>();

    private SocketAudioSource mAudioSource;

    protected MicRecorder mRecorder;

    /**
     * Releases any earlier recorder before replacing it, so only one MicRecorder is held, and
     * attaches the recorder listener stored by init.
     */
    protected MicRecorder createRecorder(PcmFormat pcmFormat, IAudioSource audioSource) {
        if (mRecorder != null) mRecorder.release();
        mRecorder = new MicRecorder(pcmFormat, audioSource);
        mRecorder.setListener(mRecorderListener);
        return mRecorder;
    }

    private void createConnection() {

        // Server messages come back through ClientCallback, which reads and sets this object's
        // fields.
        mConnection = new ClientConnection(new ClientCallback());

        mNsdManager = (NsdManager) ExtApplication.Companion.getContext().getSystemService(Context.NSD_SERVICE);

        discoverServices();
    }

    private void initializeDiscoveryListener() {
        // discoverServices calls stopDiscovery first, which nulls this field, so each discovery
        // run gets a fresh listener.
        if(mDiscoveryListener != null)
            return;

        mDiscoveryListener = new NsdManager.DiscoveryListener() {
            @Override
            public void onDiscoveryStarted(String regType) {
                mEventListener.onNewEvent(ClientEvent.START_DISCOVERY);
            }

            @Override
            public void onServiceFound(NsdServiceInfo service) {
                // Only services of the configured type are resolved; others are only logged.
                if (!service.getServiceType().equals(Constants.SERVICE_TYPE)) {
                    Log.d(TAG, "Unknown Service Type: " + service);
                } else if (service.getServiceType().contains(Constants.SERVICE_TYPE)) {

                    // One resolve listener serves a whole discovery run: once it exists, later
                    // found services return here without a resolve request until stopDiscovery
                    // clears it.
                    if(mResolveListener != null)
                        return;

                    mResolveListener = new NsdManager.ResolveListener() {

                        @Override
                        public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
                            mEventListener.onNewEvent(ClientEvent.RESOLVE_FAILED);
                        }

                        @Override
                        public void onServiceResolved(NsdServiceInfo serviceInfo) {
                            Log.e(TAG, "Resolve Succeeded. " + serviceInfo);

                            // A name already stored keeps its first info and does not notify the
                            // scanner again, but SERVICE_RESOLVED is still sent.
                            NsdServiceInfo info = mResolvedServices.get(serviceInfo.getServiceName());

                            if(info == null) {
                                mResolvedServices.put(serviceInfo.getServiceName(), serviceInfo);
                                // keySet is a live view of the map, so the set the listener holds
                                // changes with later puts and removes.
                                mMicScannerListener.micFound(mResolvedServices.keySet());
                            }
                            mEventListener.onNewEvent(ClientEvent.SERVICE_RESOLVED);
                        }
                    };
                    mNsdManager.resolveService(service, mResolveListener);

                    mEventListener.onNewEvent(ClientEvent.SERVICE_FOUND);
                }
            }

            @Override
            public void onServiceLost(NsdServiceInfo service) {
                mEventListener.onNewEvent(ClientEvent.SERVICE_LOST);
                // Only the map changes here; the scanner listener is not called.
                mResolvedServices.remove(service.getServiceName());
            }

            @Override
            public void onDiscoveryStopped(String serviceType) {
                mEventListener.onNewEvent(ClientEvent.DISCOVERY_STOPPED);
            }

            @Override
            public void onStartDiscoveryFailed(String serviceType, int errorCode) {
                mEventListener.onNewEvent(ClientEvent.DISCOVERY_FAILED);
            }

            @Override
            public void onStopDiscoveryFailed(String serviceType, int errorCode) {
                mEventListener.onNewEvent(ClientEvent.STOPPING_DISCOVERY_FAILED);
            }
        };
    }

    private void discoverServices() {
        Log.d(TAG, "discoverServices");

        // Ends any earlier discovery run and clears both listeners, so a fresh discovery listener
        // is built next and resolving can start again.
        stopDiscovery();
        initializeDiscoveryListener();
        mNsdManager.discoverServices(
                Constants.SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, mDiscoveryListener);
    }

    private void stopDiscovery() {
        if (mDiscoveryListener != null) {
            try {
                // The finally block clears both listeners even if this call throws, so a later
                // discoverServices still starts over.
                mNsdManager.stopServiceDiscovery(mDiscoveryListener);
            } finally {
                // The NSD manager stays: discoverServices uses it right after this.
                mDiscoveryListener = null;
                mResolveListener = null;
            }
        }
    }

    /**
     * The scanner listener is required; the other listeners are stored as given.
     * callback.onSuccess runs right after discovery is requested, not when it has started.
     */
    public void init(IEventListener<ClientEvent> eventListener, IMicScannerListener listener, IDectoneRecorder.Listener recorderListener, Result callback) {
        if(listener == null) throw new IllegalArgumentException("IMicScannerListener must not be null!");

        mMicScannerListener = listener;
        mEventListener = eventListener;
        mRecorderListener = recorderListener;

        // Creates the connection and NsdManager and starts discovery; connect relies on
        // mConnection, so init must run first.
        createConnection();

        callback.onSuccess();
    }

    /**
     * Each step checks or clears its field, so a second call, as the view model may make from
     * onStop and onCleared, does no further cleanup.
     */
    public void deInit() {
        stopDiscovery();
        // Resolved services are forgotten, so connect() finds no name until discovery runs again.
        mResolvedServices.clear();

        if(mConnection != null) {
            mConnection.tearDown();
            mConnection = null;
        }

        if(mReceiver != null) {
            mReceiver.release();
            mReceiver = null;
        }
    }

    public void connect(String serviceName) {

        // Only names resolved since the last deInit are found; after deInit the map is empty, so
        // the nulled connection is never reached here.
        NsdServiceInfo service = mResolvedServices.get(serviceName);

        if(service != null) {
            Log.d(TAG, "Connecting.");
            // CONNECTING is sent when the request is made; CONNECTED comes later through
            // onServerConnected.
            mConnection.connectToServer(service.getHost(), service.getPort());
            mEventListener.onNewEvent(ClientEvent.CONNECTING);
        }
        else
            Log.e(TAG, "No service to connect to!");
    }

    public void pause() {
        // onMicServer sets mRecorder before mReceiver, so mRecorder is non-null whenever this
        // check passes.
        if(mReceiver != null) {
            Log.d(TAG, "pause state");
            mRecorder.pauseRecorder();
            mEventListener.onNewEvent(ClientEvent.RECORD_PAUSED);
        }
    }

    public void resume() {
        // Same rule as pause; the receiver's init success also calls this to start recording.
        if(mReceiver != null) {
            mRecorder.resumeRecorder();
            mEventListener.onNewEvent(ClientEvent.RECORD_RESUMED);
        }
    }

    public void saveRecord() {
        if(mRecorder != null) mRecorder.saveRecord();
    }

    public void saveRecord(String recordName) {
        if(mRecorder != null) mRecorder.saveRecord(recordName);
    }

    /**
     * Handles server messages; pause and resume requests go through the same checks as the public
     * methods.
     */
    class ClientCallback implements IClientCallback {

        @Override
        public void onMicServer(MicFormat format) {

            // Only the first format builds the pipeline; later format messages are ignored while a
            // receiver exists.
            if (mReceiver == null) {
                //Create recorder source

                mAudioSource = new SocketAudioSource();

                // Mono PCM at the server's sample rate, read from the socket source; a format with
                // sampleRate 8000 gives PcmFormat(8000, 1).
                mRecorder = createRecorder(new PcmFormat(format.sampleRate, 1), mAudioSource);

                //Create record target
                AudioTrackSink audioTarget = new AudioTrackSink();

                // Assigned before init, so that resume, called from init's success callback,
                // passes its null check.
                mReceiver = new Receiver(audioTarget, mRecorder);

                mReceiver.init(new Result() {
                    @Override
                    public void onSuccess() {
                        WifiSpeaker.this.resume();
                    }

                    @Override
                    public void onFail(String errorMessage) {
                        throw new IllegalStateException();
                    }
                });

                //Send udp settings to server
                mConnection.sendMessage(new Gson().toJson(mAudioSource.getAddress()));
            }
        }

        @Override
        public void onServerConnected() {
            mEventListener.onNewEvent(ClientEvent.CONNECTED);
        }

        @Override
        public void onServerClosed() {}

        @Override
        public void onConnectionError() {
            // A connection error only reports DISCONNECTED; the receiver and recorder are left as
            // they are.
            mEventListener.onNewEvent(ClientEvent.DISCONNECTED);
        }

        @Override
        public void onServerPaused() {
            // Before the pipeline exists pause does nothing, so an early pause request from the
            // server is dropped.
            pause();
        }

        @Override
        public void onServerResumed() {
            resume();
        }
    }
}
