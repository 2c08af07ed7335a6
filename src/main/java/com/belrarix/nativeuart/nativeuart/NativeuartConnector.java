/*
 * Owns the open serial ports as a list of SerialInfo entries, each with its own reader thread and
 * a poll thread that asks the device to identify itself. Connect(path) opens one port and appends
 * it, OnDisconnect closes every port and replaces the list, and sends go either to all ports or to
 * the first port of a given type. The reader gathers bytes between '{' and '}' into a frame, uses
 * the first frame that names a device kind to set serialType, and passes every frame to the shared
 * Handler. The remaining methods pass shell commands to su for kernel modules, power control and a
 * screen tap.
 */
package com.belrarix.nativeuart.nativeuart;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.unity3d.player.UnityPlayer;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

public class NativeuartConnector extends Activity {
    private boolean mIsRun = false;
    private Context mContext;
    private Handler mHandler;
    private NativeuartListener mListener;
    /**
     * Public so the watcher in Nativeuart can compare its size with the number of found paths;
     * OnDisconnect swaps in a new list instead of clearing this one.
     */
    public ArrayList<SerialInfo> serialInfoList = new ArrayList<>();

    public NativeuartConnector(Context context, NativeuartListener listener, Handler handler) {
        mContext = context;
        mListener = listener;
        mHandler = handler;
    }

    /**
     * Passes two insmod lines to a root shell, one for each module location. The shell is not
     * waited on; only a fixed 300 ms sleep follows, and errors are ignored.
     */
    public void insmodFtdi() {
        try {
            Process pidProcess;
            pidProcess = Runtime.getRuntime().exec("su");
            DataOutputStream outputStream = new DataOutputStream(pidProcess.getOutputStream());
            outputStream.writeBytes("insmod /system/lib/modules/ftdi_sio.ko\n");
            outputStream.writeBytes("insmod /vendor/lib/modules/ftdi_sio.ko\n");

            outputStream.flush();
            outputStream.close();

            Thread.sleep(300);
        } catch (IOException | InterruptedException e) {
            //error
        }
    }

    /**
     * Same steps as insmodFtdi, for the cdc_ether module.
     */
    public void insmodCDC() {
        try {
            Process pidProcess;
            pidProcess = Runtime.getRuntime().exec("su");
            DataOutputStream outputStream = new DataOutputStream(pidProcess.getOutputStream());
            outputStream.writeBytes("insmod /system/lib/modules/cdc_ether.ko\n");
            outputStream.writeBytes("insmod /vendor/lib/modules/cdc_ether.ko\n");

            outputStream.flush();
            outputStream.close();

            Thread.sleep(300);
        } catch (IOException | InterruptedException e) {
            //error
        }
    }

    /**
     * The entry is added only after SerialInput returns, so if opening the port throws, the list
     * is left unchanged.
     */
    public void Connect(String serial) throws InterruptedException {
        SerialInfo serialInfo = new SerialInfo();
        serialInfo.HandlerListenerCreate(mContext, mListener, mHandler);
        serialInfo.SerialInput(serial);
        serialInfoList.add(serialInfo);
    }

    private void LogError(int err) {
        finish();
        mIsRun = false;
        mListener.onReceive(-1, 0, 0, "Error: " + err + "\n", null);
    }

    /**
     * An IOException from one port stops the loop and is passed to the caller; the remaining ports
     * stay open and the list is not replaced.
     */
    public void OnDisconnect() throws IOException {
        for (SerialInfo serialInfo : serialInfoList) {
            serialInfo.OnDisconnect();
        }
        serialInfoList = new ArrayList<>();
    }

    public void AllOnSendCommand(String command) {
        for (SerialInfo serialInfo : serialInfoList) {
            serialInfo.onSendCommand(command);
        }
    }

    /**
     * Only the first port with a matching serialType receives the command, and it is dropped if
     * none matches. Type 0 addresses the first port that has not yet identified itself.
     */
    public void OnSendCommand(int serialType, String command) {
        for (SerialInfo serialInfo : serialInfoList) {
            if (serialInfo.serialType == serialType) {
                serialInfo.onSendCommand(command);
                break;
            }
        }
    }

    /**
     * Writes the command to a root shell without closing its input or waiting for the process to
     * end.
     */
    public void shutdown() {
        try {
            Process pidProcess;
            pidProcess = Runtime.getRuntime().exec("su");

            DataOutputStream outputStream = new DataOutputStream(pidProcess.getOutputStream());

            outputStream.writeBytes("svc power shutdown\n");
            outputStream.flush();
        } catch (IOException e) {
            //error
        }
    }

    /**
     * Same pattern as shutdown, using the reboot command.
     */
    public void reboot() {
        try {
            Process pidProcess;
            pidProcess = Runtime.getRuntime().exec("su");

            DataOutputStream outputStream = new DataOutputStream(pidProcess.getOutputStream());

            outputStream.writeBytes("reboot\n");
            outputStream.flush();
        } catch (IOException e) {
            //error
        }
    }

    /**
     * Closes the shell's input after the tap and waits 100 ms. Unlike the other shell helpers, it
     * passes its errors to the caller.
     */
    public void fullScreenMode() throws IOException, InterruptedException {
        Process pidProcess;
        pidProcess = Runtime.getRuntime().exec("su");

        DataOutputStream outputStream = new DataOutputStream(pidProcess.getOutputStream());
        outputStream.writeBytes("input tap 656 146\n");

        outputStream.flush();
        outputStream.close();

        Thread.sleep(100);
    }

    /**
     * One open port: the port's stream pair, a ReadThread that parses incoming frames and a
     * PollRunnable that keeps asking for identification until the reader sets serialType.
     * HandlerListenerCreate has to run before SerialInput, because the reader and onSendCommand
     * report through mListener and mHandler.
     */
    public class SerialInfo {
        private boolean mIsRun = false;
        private boolean isConnected = false;
        /**
         * Stays 0 until a frame names a device kind (1 DEV, 2 ARCADE, 3 ExTarget-CAN, 4
         * ExTarget-MULTI). isConnected lets it be set only once per connection; the poll thread
         * and OnSendCommand read it.
         */
        public int serialType = 0;
        private boolean isRunning = true;
        private Application mApplication;
        private Context mContext;
        private Handler mHandler;
        private InputStream mInputStream;
        private NativeuartListener mListener;
        private OutputStream mOutputStream;
        private ReadThread mReadThread;
        private Uart mSerialPort;

        public void HandlerListenerCreate(Context context, NativeuartListener listener, Handler handler) {
            mContext = context;
            mListener = listener;
            mHandler = handler;
        }

        /**
         * Opens the port, starts the reader, then starts a poll thread unless this entry's
         * previous one is still alive.
         */
        public void SerialInput(String serial) throws InterruptedException {
            mApplication = new Application();
            isConnected = false;
            mSerialPort = mApplication.getSerialPort(serial);
            mOutputStream = mSerialPort.getOutputStream();
            mInputStream = mSerialPort.getInputStream();

            mIsRun = true;
            mReadThread = new ReadThread();
            mReadThread.start();

            if (pollThread == null || !pollThread.isAlive()) {
                pollThread = new Thread(new PollRunnable());
                pollThread.start();
            }
        }

        public void onSendCommand(String command) {
            // Commands go out as UTF-8 bytes with nothing appended, so callers include their own
            // newline. A null port or command is skipped silently, and a write failure is reported
            // to the listener with code -1 instead of being thrown.
            if (mSerialPort != null && command != null) {
                try {
                    mOutputStream.write(command.getBytes(StandardCharsets.UTF_8));
                } catch (IOException e) {
                    mListener.onReceive(-1, 0, 0, "Failed in sending command. : IO Exception \n", null);
                }
            }
        }
        public void OnDisconnect() throws IOException {
            // Clearing mIsRun and closing the input stream let the reader leave a blocking read,
            // which interrupt alone does not end. Clearing isRunning ends the poll thread.
            mIsRun = false;
            isRunning = false;

            if (mReadThread != null) {
                mReadThread.interrupt();
                try {
                    if (mInputStream != null) {
                        mInputStream.close();
                    }
                } catch (IOException e) {
                    System.out.println("OnDisconnect: InputStream close 실패");
                }
            }

            isConnected = false;
            // The port is closed even when there is no reader. Nulling mSerialPort afterwards
            // makes later onSendCommand calls do nothing.
            mApplication.closeSerialPort();
            mSerialPort = null;
            mReadThread = null;

        }
        /**
         * One poll thread per SerialInfo; SerialInput replaces it only after it has ended.
         */
        private Thread pollThread;

        // polls the device with "Q" until it identifies itself
        class PollRunnable implements Runnable {
            /**
             * Sends "Q" and "{Q}" about once a second until serialType is nonzero or the port is
             * closed. An interrupt during the 1 s sleep also ends it.
             */
            public void run() {
                while (isRunning) {
                    if (serialType == 0) {
                        try {
                            onSendCommand("Q\n");
                            // An interrupt during these 10 ms pauses is only printed; the loop
                            // goes on to the 1 s sleep.
                            Thread.sleep(10);

                            onSendCommand("{Q}\n");
                            Thread.sleep(10);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            System.out.println("스레드 인터럽트 발생!");
                            break;
                        }
                    } else {
                        break;
                    }
                }
            }
        }

        /**
         * The partial frame lives in mCmd and _bIsBufferStart, so a frame split across two reads
         * is still assembled.
         */
        private class ReadThread extends Thread {
            private NativeuartCommand mCmd = new NativeuartCommand();
            boolean _bIsBufferStart = false;

            public void run() {
                // Reads up to 128 bytes at a time, and each byte is cast straight to char, so only
                // single-byte characters arrive as sent.
                byte[] buffer = new byte[128];

                while (!isInterrupted() && mIsRun) {
                    try {
                        if (mInputStream == null) {
                            return;
                        }

                        Arrays.fill(buffer, (byte) 0);

                        int size = mInputStream.read(buffer);
                        if (size > 0) {
                            for (int i = 0; i < size; i++) {
                                char value = (char) buffer[i];

                                // '{' opens a frame only when none is open, so a second '{' inside
                                // a frame is dropped; bytes outside a frame are ignored.
                                if (value == '{') {
                                    if (!_bIsBufferStart) {
                                        _bIsBufferStart = true;
                                        mCmd.addChar(value);
                                    }
                                } else if (value == '}') {
                                    if (_bIsBufferStart) {
                                        mCmd.addChar(value);

                                        if (mCmd.mStringBuffer != null) {
                                            String mResult;

                                            // Only the first frame that names a kind sets the
                                            // type. The checks run in order, so a frame containing
                                            // both "DEV" and "ARCADE" counts as DEV.
                                            if (mCmd.toString().contains("DEV")) {
                                                if (!isConnected) {
                                                    isConnected = true;
                                                    serialType = 1;
                                                    // Only the DEV kind also notifies the listener, with
                                                    // code 12 and "true".
                                                    mListener.onReceive(12, 0, 0, "true", null);
                                                    UnityPlayer.UnitySendMessage("NativeInternaluart", "MsgReadData", "DEV Connect");
                                                }
                                            } else if (mCmd.toString().contains("ARCADE")) {
                                                if (!isConnected) {
                                                    isConnected = true;
                                                    serialType = 2;
                                                    UnityPlayer.UnitySendMessage("NativeInternaluart", "MsgReadData", "ARCADE Connect");
                                                }
                                            } else if (mCmd.toString().contains("ExTarget-CAN")) {
                                                if (!isConnected) {
                                                    isConnected = true;
                                                    serialType = 3;
                                                    UnityPlayer.UnitySendMessage("NativeInternaluart", "MsgReadData", "EXTarget Connect");
                                                }
                                            } else if (mCmd.toString().contains("ExTarget-MULTI")) {
                                                if (!isConnected) {
                                                    isConnected = true;
                                                    serialType = 4;
                                                    UnityPlayer.UnitySendMessage("NativeInternaluart", "MsgReadData", "EXTarget-MULTI Connect ");
                                                }
                                            }


                                            // Every complete frame, the identifying one included,
                                            // goes to the handler as message 22 with its text in
                                            // obj; for types 3 and 4 the kind name and an
                                            // underscore are put in front.
                                            mResult = mCmd.toString();
                                            if (serialType == 3) {
                                                mResult = "ExTarget-CAN_" + mResult;
                                            } else if (serialType == 4) {
                                                mResult = "ExTarget-MULTI_" + mResult;
                                            }
                                            Message msg = mHandler.obtainMessage(22, 0, 0, mResult);

                                            mHandler.sendMessage(msg);
                                            mCmd.initialize();
                                        }
                                        _bIsBufferStart = false;
                                    }
                                } else if (_bIsBufferStart) {
                                    mCmd.addChar(value);
                                }
                            }
                        }
                    } catch (IOException e) {
                        // Closing the stream in OnDisconnect makes the blocked read throw, which
                        // ends reading for this port only.
                        mIsRun = false;
                        break;
                    }

                    if (!mIsRun) {
                        break;
                    }
                }

                // Reached after an interrupt, a cleared mIsRun or an I/O error; the early return
                // for a null stream skips this message.
                UnityPlayer.UnitySendMessage("NativeInternaluart", "MsgReadData", "Read Thread Exit");
            }
        }
    }
}
