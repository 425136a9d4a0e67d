/*
 * Names the one way the player gets tracks: streaming them.
 */
package com.cytetix.djremixoffline;

/**
 * How the player gets a track. Tracks are streamed (played from their source as they load).
 */
public enum PlayerType {
  STREAM
}
