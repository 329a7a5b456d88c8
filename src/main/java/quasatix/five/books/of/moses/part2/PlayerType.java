/*
 * With only STREAM defined, the ordinal sent is always 0.
 */
package quasatix.five.books.of.moses.part2;

/**
 * How AudioService plays a track. The screens send its ordinal as the PLAYER_TYPE extra.
 */
public enum PlayerType {
    STREAM
}
