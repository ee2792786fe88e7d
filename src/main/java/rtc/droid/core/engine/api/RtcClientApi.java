/*
 * Declares a public interface with no members.
 */
package rtc.droid.core.engine.api;

public interface RtcClientApi {
}
