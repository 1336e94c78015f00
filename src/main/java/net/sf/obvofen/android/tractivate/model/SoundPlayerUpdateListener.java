package net.sf.obvofen.android.tractivate.model;

/**
 * Callbacks from the sound player, keyed by part index.
 */
public interface SoundPlayerUpdateListener {

  public void onSoundPlayerStarted(int part);

  public void onSoundPlayerStopped(int part);
  
  // Get the raw sample data
  public long[] getSamples(int numSamples);

}
