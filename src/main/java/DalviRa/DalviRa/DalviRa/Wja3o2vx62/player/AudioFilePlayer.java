/*
 * Declares an empty abstract base class with no members of its own.
 */
package DalviRa.DalviRa.DalviRa.Wja3o2vx62.player;

public abstract class AudioFilePlayer {
}
