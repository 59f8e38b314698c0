/*
 * Runs on the main thread after a recording file was read. It does nothing if the scribe id
 * changed in the meantime. On success it sends a stopped event and discards the recording;
 * otherwise it reports a read failure.
 */
package app.bridge;

/** Finishes a recording only if it is still the active scribe. */
public final class RecordingFinishTask implements Runnable {
    public final ScribeRecorder owner;
    public final String expectedId;
    public final boolean success;

    public RecordingFinishTask(ScribeRecorder owner, String expectedId, boolean success) {
        this.owner = owner;
        this.expectedId = expectedId;
        this.success = success;
    }

    @Override
    public void run() {
        if (!expectedId.equals(owner.scribeId)) return;
        if (success) {
            owner.sendEvent(Boolean.TRUE, "stopped");
            owner.discardRecording();
        } else {
            owner.fail("The recording could not be read. Please try again.");
        }
    }
}
