package net.sf.obvofen.android.tractivate.model;

/**
 * Callbacks from the sound player, keyed by player id.
 */
public interface SoundPlayerUpdateListener {

  public void onSoundPlayerStarted(int playerId);

  public void onSoundPlayerStopped(int playerId);
  
  // Get the raw sample data
  public long[] getSamples(int playerId);

}
