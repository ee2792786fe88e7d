// Stand-in for the WebRTC-style peer connection factory: a handle for the native engine; the settings it is given are accepted with no effect.
package org.britevel;

import android.content.Context;

import java.util.concurrent.atomic.AtomicLong;

import org.britevel.audio.JavaAudioDeviceModule;

public class PeerConnectionFactory {
    private static final AtomicLong nextHandle = new AtomicLong(1);

    private long nativeFactory;

    /**
     * Factory settings; the tree passes null, which keeps the defaults.
     */
    public static class Options {
    }

    public static class InitializationOptions {

        private InitializationOptions() {
        }

        public static Builder builder(Context context) {
            return new Builder();
        }

        public static class Builder {

            private Builder() {
            }

            public Builder setEnableInternalTracer(boolean enableInternalTracer) {
                return this;
            }

            public InitializationOptions createInitializationOptions() {
                return new InitializationOptions();
            }
        }
    }

    public static class Builder {

        private Builder() {
        }

        public Builder setPlatformPath(String platformPath) {
            return this;
        }

        public Builder setVideoEncoderFactory(DefaultVideoEncoderFactory videoEncoderFactory) {
            return this;
        }

        public Builder setVideoDecoderFactory(DefaultVideoDecoderFactory videoDecoderFactory) {
            return this;
        }

        public Builder setOptions(Options options) {
            return this;
        }

        public Builder setAudioDeviceModule(JavaAudioDeviceModule audioDeviceModule) {
            return this;
        }

        public PeerConnectionFactory createPeerConnectionFactory() {
            // WebRTC throws IllegalStateException unless initialize ran first; this stub builds a
            // factory regardless.
            return new PeerConnectionFactory();
        }
    }

    private PeerConnectionFactory() {
        nativeFactory = nextHandle.getAndIncrement();
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Accepted; no effect in the stand-in.
     */
    public static void initialize(InitializationOptions options) {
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
    }

    /**
     * The handle the native engine knows this factory by; 0 once disposed.
     */
    public long getNativeOwnedFactoryAndThreads() {
        return nativeFactory;
    }

    /**
     * WebRTC frees the native factory here; this stub only zeroes the handle.
     */
    public void dispose() {
        nativeFactory = 0;
    }
}
