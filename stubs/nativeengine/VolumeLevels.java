// Stand-in for the native engine's volume meter: the levels the audio engine reports.
package nativeengine;

final class VolumeLevels {
    private VolumeLevels() {
    }

    static void update(byte[] serialized, long channelDef) {
    }
}
