package net.sf.obvofen.android.tractivate.model;

import java.util.ArrayList;

import net.sf.obvofen.android.tractivate.Constants;
import net.sf.obvofen.android.tractivate.model.db.Event;

/**
 * Singleton for storing events for copy-and-paste or cut-and-paste operations.
 */
public enum  Clipboard {

    /** The singleton instance. */
    INSTANCE;

    /**
     * Checks whether the clipboard is empty or not.
     *
     * @return {@code true} if the clipboard is empty, {@code false} if there is something to paste
     */
    public boolean isEmpty() {
        return (mClipboardEvents.size() == 0);
    }

    /**
     * Copies all events from the given part into the clipboard.
     *
     * @param part the part which has the events to copy
     */
    public void copy (Part part) {
        // Clearing first makes each copy replace the previous content instead of adding to it.
        // Copying an empty part leaves the clipboard empty.
        mClipboardEvents.clear();
        // Scans the full 16 by 8 grid, the same size as in Part.
        for (int step = 0 ; step < Constants.STEP_COUNT ; step++) {
            for (int chan = 0 ; chan < Constants.CHANNEL_COUNT ; chan++) {
                Event event = part.getEvent(step, chan);
                if (event != null) {
                    ClipboardEvent clipboardEvent = event.copyToClipboard();
                    mClipboardEvents.add(clipboardEvent);
                }
            }
        }
    }

    /**
     * Pastes the content of the clipboard into the given part.
     * Overrides existing events.
     *
     * @param part the part to paste the events
     */
    public void paste (Part part) {
        // Paste merges. Events of the target part at positions missing from the clipboard stay
        // unchanged, and the clipboard keeps its content for repeated pastes.
        for (ClipboardEvent clipboardEvent : mClipboardEvents) {
            Event event = part.getEvent(clipboardEvent.getStep(), clipboardEvent.getChannel());
            if (event == null) {
                // New events take the target part's track and part ids, so content can be pasted
                // into a different part.
                event = new Event(part.getTrackId(), part.getPartId(),
                    clipboardEvent.getStep(), clipboardEvent.getChannel());
            }
            event.setPanOverride(clipboardEvent.isPanOverride());
            event.setPan(clipboardEvent.getPan());
            event.setPitchOverride(clipboardEvent.isPitchOverride());
            event.setPitch(clipboardEvent.getPitch());
            event.setAccent(clipboardEvent.getAccent());
            part.setEvent(event);
        }
    }

    private ArrayList<ClipboardEvent> mClipboardEvents = new ArrayList<>();
}
