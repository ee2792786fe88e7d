// Stand-in for the WebRTC-style peer connection factory: holds what it is given and a handle for the native engine.
package org.britevel;

import android.content.Context;

import java.util.concurrent.atomic.AtomicLong;

import org.britevel.audio.JavaAudioDeviceModule;

public class PeerConnectionFactory {
    private static final String TAG = "PeerConnectionFactory";
    private static final AtomicLong nextHandle = new AtomicLong(1);
    private static volatile Context applicationContext;
    private static volatile boolean internalTracerEnabled;

    private final String platformPath;
    private final DefaultVideoEncoderFactory videoEncoderFactory;
    private final DefaultVideoDecoderFactory videoDecoderFactory;
    private final Options options;
    private final JavaAudioDeviceModule audioDeviceModule;
    private long nativeFactory;

    /**
     * Factory settings; the tree passes null, which keeps the defaults.
     */
    public static class Options {
    }

    public static class InitializationOptions {
        private final Context applicationContext;
        private final boolean enableInternalTracer;

        private InitializationOptions(Context applicationContext, boolean enableInternalTracer) {
            this.applicationContext = applicationContext;
            this.enableInternalTracer = enableInternalTracer;
        }

        public static Builder builder(Context context) {
            return new Builder(context);
        }

        public static class Builder {
            private final Context applicationContext;
            private boolean enableInternalTracer;

            private Builder(Context context) {
                this.applicationContext = context.getApplicationContext();
            }

            public Builder setEnableInternalTracer(boolean enableInternalTracer) {
                this.enableInternalTracer = enableInternalTracer;
                return this;
            }

            public InitializationOptions createInitializationOptions() {
                return new InitializationOptions(applicationContext, enableInternalTracer);
            }
        }
    }

    public static class Builder {
        private String platformPath;
        private DefaultVideoEncoderFactory videoEncoderFactory;
        private DefaultVideoDecoderFactory videoDecoderFactory;
        private Options options;
        private JavaAudioDeviceModule audioDeviceModule;

        private Builder() {
        }

        public Builder setPlatformPath(String platformPath) {
            this.platformPath = platformPath;
            return this;
        }

        public Builder setVideoEncoderFactory(DefaultVideoEncoderFactory videoEncoderFactory) {
            this.videoEncoderFactory = videoEncoderFactory;
            return this;
        }

        public Builder setVideoDecoderFactory(DefaultVideoDecoderFactory videoDecoderFactory) {
            this.videoDecoderFactory = videoDecoderFactory;
            return this;
        }

        public Builder setOptions(Options options) {
            this.options = options;
            return this;
        }

        public Builder setAudioDeviceModule(JavaAudioDeviceModule audioDeviceModule) {
            this.audioDeviceModule = audioDeviceModule;
            return this;
        }

        public PeerConnectionFactory createPeerConnectionFactory() {
            return new PeerConnectionFactory(this);
        }
    }

    private PeerConnectionFactory(Builder builder) {
        platformPath = builder.platformPath;
        videoEncoderFactory = builder.videoEncoderFactory;
        videoDecoderFactory = builder.videoDecoderFactory;
        options = builder.options;
        audioDeviceModule = builder.audioDeviceModule;
        nativeFactory = nextHandle.getAndIncrement();
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Keeps the application context and the tracer setting for the factories built afterwards.
     */
    public static void initialize(InitializationOptions options) {
        applicationContext = options.applicationContext;
        internalTracerEnabled = options.enableInternalTracer;
        Logging.d(TAG, "initialize, internal tracer: " + internalTracerEnabled);
    }

    public static void enableLogToDebugOutput(Logging.Severity severity) {
        Logging.enableLogToDebugOutput(severity);
    }

    /**
     * No trace capture is ever started here, so there is none to stop.
     */
    public static void stopInternalTracingCapture() {
    }

    public static void shutdownInternalTracer() {
        internalTracerEnabled = false;
    }

    /**
     * The handle the native engine knows this factory by; 0 once disposed.
     */
    public long getNativeOwnedFactoryAndThreads() {
        return nativeFactory;
    }

    public void dispose() {
        nativeFactory = 0;
    }
}
