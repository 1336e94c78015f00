package net.sf.obvofen.android.tractivate.model;

import java.util.ArrayList;

import net.sf.obvofen.android.tractivate.Constants;

/**
 * Invariant: each part's id equals its index in the list. Every structural change ends with
 * resequenceParts().
 */
public class PartList extends ArrayList<Part> {

    /**
     * Constructs a new part list for a track.
     *
     * @param trackId the id of the track this part list belongs to
     */
    public PartList(long trackId) {
        mTrackId = trackId;
    }

    public long getTrackId() {
        return mTrackId;
    }

    /**
     * Checks whether the part with the given part id is empty (no events) or not.
     *
     * @param partId the part to check ({@code 0..size}).
     *
     * @return {@code true} if the part has no events, {@code false} if there
     *     is at least one event on the part.
     */
    public boolean isPartEmpty(int partId) {
        // There is no range check here or in the lock methods, so an invalid id throws
        // IndexOutOfBoundsException.
        return get(partId).isEmpty();
    }

    public void togglePartLock(int partId) {
        get(partId).setLocked(!isPartLocked(partId));
    }

    public boolean isPartLocked(int partId) {
        return get(partId).isLocked();
    }

    /**
     * Adds a new part after the given part (by the index {@code afterIndex}).
     * Runs {@link #resequenceParts()} to keep the part ids equal to the array index.
     *
     * @param afterIndex the part after we add a new part
     */
    public int addPart(int afterIndex) {
        // An out-of-range index, including any index on an empty list, adds nothing and returns
        // the index unchanged.
        if (!indexOutOfRange(afterIndex)) {
            // The id 0 is temporary until resequenceParts assigns the real one. Example: adding
            // after index 2 gives the new part id 3, which is returned.
            Part part = new Part(mTrackId, 0, false);
            add(afterIndex + 1, part);
            resequenceParts();
            afterIndex = part.getPartId();
        }
        return afterIndex;
    }

    /**
     * Deletes the given part (by the index {@code partIndex}) from the list.
     * Runs {@link #resequenceParts()} to keep the part id equal to the array index.
     *
     * @param partIndex the part to delete (size must be greater than 1)
     */
    public int deletePart(int partIndex) {
        if (!indexOutOfRange(partIndex)) {
            remove(partIndex);
            // adjust the index to a valid index (the index is out-of-range if the last
            // part of the part list was removed)
            partIndex = (partIndex >= size()) ? size() - 1 : partIndex;
            resequenceParts();
        }
        return partIndex;
    }

    /**
     * Clears all events of the given part (by the index {@code part}).
     *
     * @param part the part to clear
     */
    public void clearPart (int part) {
        if (!indexOutOfRange(part)) {
            Part hold = get(part);
            for (int step = 0 ; step < Constants.STEP_COUNT ; step++) {
                for (int chan = 0 ; chan < Constants.CHANNEL_COUNT ; chan++) {
                    // Clearing sets every cell to null. The part and its id stay in place.
                    hold.setEvent(step, chan, false);
                }
            }
        }
    }

    /**
     * Moves a part one left in sequence (swaps the two parts at the position). Also resets
     * the part numbers for the parts.
     *
     * @param partIndex the part to shift (0..size)
     */
    public int shiftPartLeft (int partIndex) {
        int result = partIndex;
        // Index 0 cannot move left and is returned unchanged. Example: index 2 moves to 1, and 1
        // is returned.
        if ((partIndex >= 1) && (partIndex < size())) {
            Part swap = remove(partIndex);
            add(--result , swap);
            resequenceParts();
        }
        return result;
    }

    /**
     * Moves a part one right in sequence (swaps the two parts at the position). Also resets
     * the part numbers for the parts.
     *
     * @param partIndex the part to shift (0..size)
     */
    public int shiftPartRight (int partIndex) {
        int result = partIndex;
        // The last part cannot move right, since size() - 2 is the last index that has a right
        // neighbour.
        if ((partIndex >= 0) && (partIndex <= size() - 2)) {
            Part swap = remove(partIndex);
            add(++result, swap);
            resequenceParts();
        }
        return result;
    }

    /**
     * Resets the part number of all parts so that it is ensured that the part number
     * equals to the index in the array. This method must be used after all operations
     * where the array is manipulated.
     */
    private void resequenceParts() {
        int index = 0;
        for (Part part : this) {
            // Part.setPartId also updates the part id of every event in the part.
            part.setPartId(index++);
        }
    }

    private boolean indexOutOfRange(int partId) {
        return (partId < 0) || (partId >= size());
    }

    private long mTrackId;
}
