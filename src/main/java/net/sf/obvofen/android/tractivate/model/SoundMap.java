package net.sf.obvofen.android.tractivate.model;

import java.util.HashMap;

import net.sf.obvofen.android.tractivate.wave.Wave;

/**
 * Type alias for pitch -> Wave maps.
 */
public class SoundMap extends HashMap<Integer, Wave> {
}
