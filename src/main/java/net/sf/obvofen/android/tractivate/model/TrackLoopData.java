/*
 * Holds one loop setting as three plain ints, a loop state and the first and last part of the
 * loop, with no checks on their values or their order.
 */
package net.sf.obvofen.android.tractivate.model;

public class TrackLoopData {

  // Loop state
  private int loopState;

  // First part of the loop
  private int loopFirstPart;

  // Last part of the loop
  private int loopLastPart;


  public int getLoopState() {
    return loopState;
  }

  public void setLoopState(int loopState) {
    this.loopState = loopState;
  }

  public int getLoopFirstPart() {
    return loopFirstPart;
  }

  public void setLoopFirstPart(int loopFirstPart) {
    this.loopFirstPart = loopFirstPart;
  }

  public int getLoopLastPart() {
    return loopLastPart;
  }

  public void setLoopLastPart(int loopLastPart) {
    this.loopLastPart = loopLastPart;
  }

}
