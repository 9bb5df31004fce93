// Stand-in for Shizuku's server, which runs on the device as the shell user and can't run here.
// Its permission starts not granted; requestPermission grants it, as the user tapping Allow.
// newProcess runs the command with /bin/sh on this machine, with stubs/bin (the stand-ins for the
// device's wm and settings) first on PATH, and prints what the command printed.
package moe.shizuku.server;

import android.os.Bundle;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class ShizukuServer extends IShizukuService.Stub {
    private IShizukuApplication application;
    private boolean granted;
    /** All that the commands printed, in order. */
    public final StringBuilder output = new StringBuilder();

    @Override
    public void attachApplication(IShizukuApplication application, String packageName) throws RemoteException {
        this.application = application;
        Bundle reply = new Bundle();
        reply.putInt("shizuku:attach-reply-version", 12);
        reply.putInt("shizuku:attach-reply-uid", 2000);
        reply.putBoolean("shizuku:attach-reply-permission-granted", granted);
        application.bindApplication(reply);
    }

    @Override
    public void requestPermission(int requestCode) throws RemoteException {
        granted = true;
        Bundle reply = new Bundle();
        reply.putBoolean("shizuku:request-permission-reply-allowed", true);
        application.dispatchRequestPermissionResult(requestCode, reply);
    }

    @Override
    public boolean checkSelfPermission() {
        return granted;
    }

    @Override
    public IRemoteProcess newProcess(String[] cmd, String[] env, String dir) throws RemoteException {
        ProcessBuilder builder = new ProcessBuilder(cmd).redirectErrorStream(true);
        builder.environment().put("PATH", new File("stubs/bin").getAbsolutePath() + ":" + System.getenv("PATH"));
        Process process;
        try {
            process = builder.start();
        } catch (IOException e) {
            throw new RemoteException(e.toString());
        }
        return new IRemoteProcess.Stub() {
            @Override
            public int waitFor() throws RemoteException {
                try {
                    String printed = new String(process.getInputStream().readAllBytes());
                    System.out.print(printed);
                    output.append(printed);
                    return process.waitFor();
                } catch (IOException | InterruptedException e) {
                    throw new RemoteException(e.toString());
                }
            }

            @Override
            public int exitValue() {
                return process.exitValue();
            }

            @Override
            public void destroy() {
                process.destroy();
            }

            @Override
            public boolean alive() {
                return process.isAlive();
            }

            @Override
            public boolean waitForTimeout(long timeout, String unit) throws RemoteException {
                try {
                    return process.waitFor(timeout, TimeUnit.valueOf(unit));
                } catch (InterruptedException e) {
                    throw new RemoteException(e.toString());
                }
            }

            // All three streams are null here, whereas Shizuku's server returns pipes to the
            // process. The command's output is reachable only through waitFor.
            @Override
            public ParcelFileDescriptor getOutputStream() {
                return null;
            }

            @Override
            public ParcelFileDescriptor getInputStream() {
                return null;
            }

            @Override
            public ParcelFileDescriptor getErrorStream() {
                return null;
            }
        };
    }

    @Override
    public int getVersion() {
        return 12;
    }

    @Override
    public int getUid() {
        return 2000;
    }

    @Override
    public int checkPermission(String permission) {
        return 0;
    }

    @Override
    public String getSELinuxContext() {
        return null;
    }

    @Override
    public String getSystemProperty(String name, String defaultValue) {
        return defaultValue;
    }

    @Override
    public void setSystemProperty(String name, String value) {
    }

    @Override
    public int addUserService(IShizukuServiceConnection connection, Bundle args) {
        return 0;
    }

    @Override
    public int removeUserService(IShizukuServiceConnection connection, Bundle args) {
        return 0;
    }

    @Override
    public boolean shouldShowRequestPermissionRationale() {
        return false;
    }

    @Override
    public void exit() {
    }

    @Override
    public void attachUserService(IBinder binder, Bundle options) {
    }

    @Override
    public void dispatchPackageChanged(android.content.Intent intent) {
    }

    @Override
    public boolean isHidden(int uid) {
        return false;
    }

    @Override
    public void dispatchPermissionConfirmationResult(int requestUid, int requestPid, int requestCode, Bundle data) {
    }

    @Override
    public int getFlagsForUid(int uid, int mask) {
        return 0;
    }

    @Override
    public void updateFlagsForUid(int uid, int mask, int value) {
    }
}
