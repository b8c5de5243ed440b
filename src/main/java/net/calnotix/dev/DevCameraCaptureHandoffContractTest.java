/*
 * Runs DevCameraCaptureHandoff through one capture that completes and one that fails, throwing
 * AssertionError on the first broken expectation and printing a pass marker at the end.
 */
package net.calnotix.dev;

public final class DevCameraCaptureHandoffContractTest {
    private DevCameraCaptureHandoffContractTest() {}

    public static void main(String[] args) {
        DevCameraCaptureHandoff handoff = new DevCameraCaptureHandoff();
        // The first request must stay pending while no swapchain image is acquired, and only
        // becomes capturable once one is.
        long beforeAcquire = handoff.request();
        if (handoff.shouldCaptureAtSafeFrame(false)) {
            throw new AssertionError("a pending request must remain pending before image acquisition");
        }
        if (handoff.status(beforeAcquire) != DevCameraCaptureHandoff.Status.PENDING) {
            throw new AssertionError("request advanced before the safe frame");
        }
        if (!handoff.shouldCaptureAtSafeFrame(true)) {
            throw new AssertionError("an acquired frame must accept the pending capture");
        }
        handoff.completeAtSafeFrame(beforeAcquire, true);
        if (handoff.status(beforeAcquire) != DevCameraCaptureHandoff.Status.COMPLETED) {
            throw new AssertionError("completed capture was not acknowledged");
        }
        if (handoff.pendingRequestId() != 0L) {
            throw new AssertionError("completed capture remained pending");
        }

        // After the earlier completion, a new request gets a fresh id, and asking again while it
        // is pending must return that same id.
        long exactlyOne = handoff.request();
        if (handoff.request() != exactlyOne) {
            throw new AssertionError("one pending request must not allocate duplicate captures");
        }
        // Failing the pending id must clear it and make the failure visible through status.
        handoff.fail(exactlyOne);
        if (handoff.status(exactlyOne) != DevCameraCaptureHandoff.Status.FAILED) {
            throw new AssertionError("capture failure was not observable");
        }
        System.out.println("DEV_CAMERA_CAPTURE_HANDOFF_PASS");
    }
}
