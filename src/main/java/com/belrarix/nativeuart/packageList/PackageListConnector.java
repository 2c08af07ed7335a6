/*
 * Runs shell commands as root by starting su processes and writing commands to their standard
 * input, to grant storage permissions, clear kernel caches, delete app output folders and capture
 * command output. Most methods start a new su process, write one newline-terminated command, and
 * close stdin so the shell exits after that command. They then either wait for the process or
 * sleep briefly, so their boolean results only say whether the write succeeded. RunProcess and
 * RunIsProcessTest return the collected output directly. RunIsProcess gathers stdout and stderr on
 * two threads and delivers the text asynchronously through the PackageListHandler. Each call
 * stores its new process in the shared mProcess field, replacing the previous one.
 */
package com.belrarix.nativeuart.packageList;

import android.content.Context;
import android.os.Message;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class PackageListConnector {
    /**
     * Log tag used by DropCaches and RemoveConfig.
     */
    static String TAG = "BELRARIX";
    Process mProcess;
    private Context mContext;
    /**
     * Receives the combined output of RunIsProcess as a message, since that method itself returns
     * before the output is complete.
     */
    private PackageListHandler mPackageListHandler;

    /**
     * Starts a root shell right away. If su cannot be executed, the IOException is only printed
     * and mProcess stays null until another method assigns it.
     */
    public PackageListConnector(Context aContext, PackageListHandler mPackageListHandler) {
        mContext = aContext;
        this.mPackageListHandler = mPackageListHandler;
        try {
            mProcess = Runtime.getRuntime().exec("su");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    public boolean SetSuPermission(String Packagename) {
        return true;
    }

    /**
     * Builds one single-quoted shell argument so that spaces and metacharacters in a package name
     * reach pm unchanged. Newlines are removed and each quote is closed, escaped and reopened, so
     * a'b becomes 'a'\''b'. Null is treated as empty text.
     */
    private static String shellQuote(String value) {
        String text = value == null ? "" : value.replace("\n", "");
        return "'" + text.replace("'", "'\\''") + "'";
    }

    /**
     * Closing stdin ends the shell's input, so waitFor returns once the command finishes. The
     * result is true whenever no exception occurred, whatever exit status the shell returned.
     */
    public boolean AppRun(String command) {
        try {
            mProcess = Runtime.getRuntime().exec("su");
            mProcess.getOutputStream().write((command + '\n').getBytes());
            mProcess.getOutputStream().flush();
            mProcess.getOutputStream().close();

            // Blocks the caller until the su process exits, so this method should not run on a
            // thread that must stay responsive.
            mProcess.waitFor();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            return false;
        }

        return true;
    }

    /**
     * Passes the command to su with -c instead of through stdin. It reads only standard output, in
     * 4096-character chunks, until read returns -1 at end of stream. An IOException from starting
     * or reading is rethrown unchecked.
     */
    public String RunProcess(String strCommand) throws RuntimeException {
        StringBuffer buffer = new StringBuffer();
        int read;
        char[] buff = new char[4096];
        try {
            Process process = Runtime.getRuntime().exec(new String[]{"su", "-c", strCommand});
            InputStreamReader in = new InputStreamReader(process.getInputStream());
            BufferedReader reader = new BufferedReader(in);
            while (true) {
                read = reader.read(buff);
                if (read <= 0) {
                    break;
                } else {
                    buffer.append(buff, 0, read);
                }
            }
            reader.close();
            // Reaching end of stream means the shell closed its output, so destroy only cleans up
            // the finished process.
            process.destroy();

            return buffer.toString();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }


    /**
     * Grants WRITE_EXTERNAL_STORAGE to the quoted package through pm. The method does not wait for
     * pm to finish, so true only means the command was sent, and the fixed 100 ms sleep gives pm
     * time to run before the caller continues.
     */
    public boolean SetPermission(String Packagename) {
        try {
            String Run_command;
            mProcess = Runtime.getRuntime().exec("su");
            Run_command = "pm grant " + shellQuote(Packagename) + " android.permission.WRITE_EXTERNAL_STORAGE";
            Run_command = Run_command.replace("\n", "");
            mProcess.getOutputStream().write((Run_command + '\n').getBytes());
            mProcess.getOutputStream().flush();
            mProcess.getOutputStream().close();
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }


    /**
     * Same sequence as SetPermission, but grants READ_EXTERNAL_STORAGE.
     */
    public boolean SetReadPermission(String Packagename) {
        try {
            String Run_command;
            mProcess = Runtime.getRuntime().exec("su");
            Run_command = "pm grant " + shellQuote(Packagename) + " android.permission.READ_EXTERNAL_STORAGE";
            Run_command = Run_command.replace("\n", "");
            mProcess.getOutputStream().write((Run_command + '\n').getBytes());
            mProcess.getOutputStream().flush();
            mProcess.getOutputStream().close();
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Returns an empty string on success, because the real output goes to the handler from
     * errorThread. The returned text is only set when an exception is caught here. The local
     * mProcess shadows the field, so the threads use this call's own process.
     */
    public String RunIsProcess(final String command) throws IOException {
        String str = "";
        try {
            Thread.sleep(100);
        } catch (InterruptedException e1) {
            e1.printStackTrace();
        }

        // StringBuffer is synchronized, so both reader threads can append to it. Lines from stdout
        // and stderr end up interleaved in the order they arrive.
        final StringBuffer output = new StringBuffer();
        final Process mProcess;
        mProcess = Runtime.getRuntime().exec("su", null, null);
        try {
            OutputStream stdin = mProcess.getOutputStream();
            DataOutputStream os = new DataOutputStream(stdin);
            os.writeBytes(command + "\n");
            os.flush();
            os.close();

            // 표준 출력 스트림 처리 스레드
            Thread readThread = new Thread() {
                public void run() {
                    BufferedReader reader = new BufferedReader(
                            new InputStreamReader(mProcess.getInputStream()));
                    String line = "";
                    try {
                        while ((line = reader.readLine()) != null) {
                            output.append(line + "\n");
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        try {
                            reader.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            };

            readThread.start();
            // 오류 출력 스트림 처리 후 결과를 핸들러로 전달하는 스레드
            Thread errorThread = new Thread() {
                public void run() {
                    BufferedReader reader = new BufferedReader(
                            new InputStreamReader(mProcess.getErrorStream()));
                    String line = "";
                    try {
                        while ((line = reader.readLine()) != null) {
                            output.append(line + "\n");
                        }
                        // Waits for the stdout thread before sending, so the message carries both
                        // streams in full rather than just stderr.
                        readThread.join();
                        // The message uses what 21 with the text as obj. On failure the exception
                        // text is sent with the same code, so the receiver cannot tell the two
                        // cases apart by what alone.
                        Message msg = mPackageListHandler.obtainMessage(21, 0, 0, output.toString());
                        mPackageListHandler.sendMessage(msg);

                    } catch (IOException | InterruptedException e) {
                        e.printStackTrace();
                        Message msg = mPackageListHandler.obtainMessage(21, 0, 0, e.toString());
                        mPackageListHandler.sendMessage(msg);

                    } finally {
                        try {
                            reader.close();
                            // Destroying the process here, after both streams were drained,
                            // happens while the calling thread may still be in waitFor. That call
                            // then returns as soon as the process ends.
                            mProcess.destroy();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            };

            errorThread.start();

            mProcess.waitFor();
        } catch (Exception e) {
            str = e.toString();

        }

        return str;

    }

    /**
     * Unlike RunIsProcess, this method waits for both streams itself and returns the combined,
     * trimmed text. A failure to start su propagates as IOException. Failures after that are
     * returned as the exception's string instead of being thrown.
     */
    public String RunIsProcessTest(final String command) throws IOException {
        final StringBuffer output = new StringBuffer();
        final CountDownLatch latch = new CountDownLatch(2); // 두 개의 스레드를 기다리기 위한 CountDownLatch
        final Process mProcess = Runtime.getRuntime().exec("su", null, null);

        try {
            OutputStream stdin = mProcess.getOutputStream();
            DataOutputStream os = new DataOutputStream(stdin);
            os.writeBytes(command + "\n");
            os.flush();
            os.close();

            // 표준 출력 스트림 처리를 위한 스레드
            Thread readThread = new Thread() {
                @Override
                public void run() {
                    try (BufferedReader reader = new BufferedReader(new InputStreamReader(mProcess.getInputStream()))) {
                        String line;
                        while ((line = reader.readLine()) != null) {
                            output.append(line).append("\n");
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        // Counting down in finally releases the latch even when reading fails, so
                        // await does not hang for the full timeout because of one broken stream.
                        latch.countDown();
                    }
                }
            };
            readThread.start();

            // 오류 출력 스트림 처리를 위한 스레드
            Thread errorThread = new Thread() {
                @Override
                public void run() {
                    try (BufferedReader reader = new BufferedReader(new InputStreamReader(mProcess.getErrorStream()))) {
                        String line;
                        while ((line = reader.readLine()) != null) {
                            output.append(line).append("\n");
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        latch.countDown();
                    }
                }
            };
            errorThread.start();

            // 두 스레드가 끝날 때까지 최대 10초 동안 대기
            try {
                // If output is not fully drained within 10 seconds, the IOException is caught
                // below and the caller receives its text, for example "java.io.IOException:
                // Command execution timed out.".
                if (!latch.await(10, TimeUnit.SECONDS)) {
                    throw new IOException("Command execution timed out.");
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag that await cleared, so code further up the thread
                // can still see the interruption.
                Thread.currentThread().interrupt();
                throw new IOException("Command execution interrupted.", e);
            }

            mProcess.waitFor(); // 프로세스 종료 대기
        } catch (Exception e) {
            return e.toString();
        } finally {
            // Runs on every path, including timeout, so a shell still running after 10 seconds is
            // killed rather than left behind.
            mProcess.destroy(); // 프로세스 리소스 해제
        }

        return output.toString().trim();
    }


    /**
     * Writes to the kernel's drop_caches control through a root shell. The debug log is written
     * after the fixed sleep, without checking whether the write took effect.
     */
    public void DropCaches() {
        try {
            String Run_command;
            mProcess = Runtime.getRuntime().exec("su");
            Run_command = "echo 3 > /proc/sys/vm/drop_caches";
            Run_command = Run_command.replace("\n", "");
            mProcess.getOutputStream().write((Run_command + '\n').getBytes());
            mProcess.getOutputStream().flush();
            mProcess.getOutputStream().close();
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            Log.d(TAG, "Clean drop caches");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses one su session for both deletions. stdin stays open after the first rm, so the shell is
     * still alive to read the second command, and it is closed only after the second.
     */
    public void RemoveConfig() {
        try {
            Process Run_Process;
            String Run_command;
            Run_command = "su";
            Run_Process = Runtime.getRuntime().exec(Run_command);

            Run_command = "rm -r /sdcard/Android/data/com.belrarix.smt/Output/";
            Run_command = Run_command.replace("\n", "");
            Run_Process.getOutputStream().write((Run_command + '\n').getBytes());
            Run_Process.getOutputStream().flush();
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Logged once the command has been written and the sleep has passed, not when the
            // removal is confirmed.
            Log.d(TAG, "Remove Config");

            Run_command = "rm -r /sdcard/Android/data/com.belrarix.smt/Icon/";
            Run_command = Run_command.replace("\n", "");
            Run_Process.getOutputStream().write((Run_command + '\n').getBytes());
            Run_Process.getOutputStream().flush();
            // Closing stdin lets the shell exit after the second rm. The process is not waited on,
            // so the deletion may still be running when this method returns.
            Run_Process.getOutputStream().close();
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            Log.d(TAG, "Remove Icons");


        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
