/*
 * Starts socat to join two pseudo-terminals, one linked at /dev/NODE and one at NODE in the state
 * directory, and opens the second link to read and to write. A daemon thread records everything
 * that arrives and answers each poll. close stops socat and removes both links.
 */
package com.belrarix.nativeuart;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Test helper: a USB serial device on a pty pair from socat. One end is linked as /dev/NODE,
 * where the library looks; this side plays the device: it answers each "{Q}" poll with
 * "{NAME}" and keeps what it received.
 */
public class SerialDevice implements Closeable {
    private final File mLink;
    private final File mPeer;
    private final Process mSocat;
    private final OutputStream mOutput;
    private final StringBuffer mReceived = new StringBuffer();

    public SerialDevice(String node, String name) throws IOException, InterruptedException {
        mLink = new File("/dev", node);
        mPeer = new File(Host.STATE, node);
        // Links left from an earlier run are removed, or the wait below could see them and open a
        // dead pty.
        mLink.delete();
        mPeer.delete();
        // raw,echo=0 on both ends passes bytes unchanged and keeps each pty from echoing writes
        // back to the writer.
        mSocat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + mLink, "pty,raw,echo=0,link=" + mPeer)
                .inheritIO().start();
        // Waits up to 100 × 20 ms = 2 s for both links. If they are still missing after that,
        // opening mPeer below throws.
        for (int i = 0; i < 100 && !(mLink.exists() && mPeer.exists()); i++) {
            Thread.sleep(20);
        }
        InputStream input = new FileInputStream(mPeer);
        mOutput = new FileOutputStream(mPeer);
        // For name "DEV" the answer is the bytes of "{DEV}".
        byte[] answer = ("{" + name + "}").getBytes(StandardCharsets.UTF_8);
        Thread reader = new Thread(() -> {
            byte[] buffer = new byte[256];
            try (InputStream in = input) {
                int size;
                // read returns -1 at end of stream, which ends the loop quietly.
                while ((size = in.read(buffer)) > 0) {
                    String text = new String(buffer, 0, size, StandardCharsets.UTF_8);
                    mReceived.append(text);
                    if (text.contains("{Q}")) {
                        mOutput.write(answer);
                    }
                }
            } catch (IOException e) {
                // socat ended
            }
        });
        // The thread is a daemon, so a reader still blocked on the pty never keeps the JVM from
        // exiting.
        reader.setDaemon(true);
        reader.start();
    }

    public void send(String text) throws IOException {
        mOutput.write(text.getBytes(StandardCharsets.UTF_8));
    }

    public String received() {
        return mReceived.toString();
    }

    @Override
    public void close() throws IOException {
        // socat is stopped first; its exit ends the pty and lets the reader thread finish before
        // the output is closed.
        mSocat.destroy();
        try {
            mSocat.waitFor();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        mOutput.close();
        mLink.delete();
        mPeer.delete();
    }
}
