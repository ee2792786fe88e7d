/*
 * Declares a deprecated callback interface for playback states: preparing, progress in playing,
 * stop, pause, resume, completion and error codes.
 */
package DalviRa.DalviRa.DalviRa.Wja3o2vx62.player;

@Deprecated
public interface MixingEventListener {

    void onPreparing();

    void onPlaying(final long current, final long total);

    void onStopped();

    void onPaused();

    void onResumed();

    void onCompleted();

    void onError(int what);
}
