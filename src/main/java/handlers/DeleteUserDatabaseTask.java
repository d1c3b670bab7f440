/*
 * Deletes one user's local IM database files (OpenIM_v3_<uid>.db and the files beside it).
 */
package handlers;

import java.io.File;

import app.bridge.OpenImBridge;

public final class DeleteUserDatabaseTask implements Runnable {
    private final String userId;

    public DeleteUserDatabaseTask(String userId) {
        this.userId = userId;
    }

    @Override
    public void run() {
        File[] files = new File(OpenImBridge.appContext.getFilesDir(), "openim").listFiles();
        if (files == null) return;
        for (File file : files) {
            if (file.getName().startsWith("OpenIM_v3_" + userId + ".db")) file.delete();
        }
    }
}
