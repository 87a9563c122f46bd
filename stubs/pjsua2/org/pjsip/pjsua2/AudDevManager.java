// Stand-in for the PJSIP library's Java binding, used to build and test the app here: not the real library.
package org.pjsip.pjsua2;

public class AudDevManager {
    // Capture and playback are one port, 0, as in the library's conference bridge.
    private final AudioMedia device = new AudioMedia(0);

    public AudioMedia getCaptureDevMedia() throws Exception {
        return device;
    }

    public AudioMedia getPlaybackDevMedia() throws Exception {
        return device;
    }
}
