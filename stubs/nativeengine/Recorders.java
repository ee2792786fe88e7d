// Stand-in for the native engine's media recorder and CDN streaming client.
package nativeengine;

final class Recorders {
    private Recorders() {
    }

    static long create() {
        return Engine.put(new Object());
    }

    static long createCdnClient() {
        return Engine.put(new Object());
    }
}
