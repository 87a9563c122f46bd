// Stand-in for the PJSIP library's Java binding, used to build and test the app here: not the real library.
// No audio flows: the stand-in records which conference port transmits to which. Port 0 is the sound device.
package org.pjsip.pjsua2;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class AudioMedia extends Media {
    static final Set<String> links = new HashSet<String>();
    private static int nextPort = 1;

    final int port;
    private boolean alive = true;

    AudioMedia(int port) {
        this.port = port;
    }

    /** A new port for a call's audio. */
    AudioMedia() {
        this(nextPort++);
    }

    public static AudioMedia typecastFromMedia(Media media) {
        return (AudioMedia) media;
    }

    public void startTransmit(AudioMedia sink) throws Exception {
        check(sink);
        links.add(port + ">" + sink.port);
    }

    public void stopTransmit(AudioMedia sink) throws Exception {
        check(sink);
        links.remove(port + ">" + sink.port);
    }

    private void check(AudioMedia sink) throws Exception {
        if (!alive || !sink.alive) throw new Exception("PJ_EINVAL: the conference port is gone");
    }

    static boolean transmits(int from, int to) {
        return links.contains(from + ">" + to);
    }

    /** The call ended: the port leaves the conference bridge with its links. */
    void close() {
        alive = false;
        for (Iterator<String> it = links.iterator(); it.hasNext(); ) {
            String[] l = it.next().split(">");
            if (l[0].equals(String.valueOf(port)) || l[1].equals(String.valueOf(port))) it.remove();
        }
    }
}
