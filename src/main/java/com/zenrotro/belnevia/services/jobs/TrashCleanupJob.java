/*
 * Deletes Drive files older than two days from the /BelneVia folder and from the app data folder
 * of the last signed-in Google account. The job never asks for a retry, because runJob always
 * returns false.
 */
package com.zenrotro.belnevia.services.jobs;

import android.app.job.JobParameters;
import android.app.job.JobService;

import com.zenrotro.belnevia.core.DriveClient;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.api.services.drive.model.File;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class TrashCleanupJob extends JobTask {

    public TrashCleanupJob(JobService service, JobParameters params) {
        super(service, params);
    }

    /**
     * Resolves the folder to an id, lists its untrashed children, and deletes each one created
     * more than 2 days (172,800,000 ms) ago. A file created 49 hours ago is deleted, one from 47
     * hours ago is kept. An IOException stops the work for this folder only; files already deleted
     * stay deleted.
     */
    private void deleteOldFiles(DriveClient drive, String folder) {
        try {
            String folderId = drive.resolvePathToId(folder);
            java.util.List<File> files =
                    drive.listFiles("'" + folderId + "' in parents and  trashed = false",
                            "appDataFolder".equals(folder) ? "appDataFolder" : "drive");
            for (File f : files) {
                long currentTime = System.currentTimeMillis();
                if (currentTime - f.getCreatedTime().getValue() > TimeUnit.DAYS.toMillis(2)) {
                    drive.deleteFile(f.getId());
                }
            }
        } catch (IOException e) {
        }
    }

    @Override
    public boolean runJob() {
        GoogleSignInAccount account =
                GoogleSignIn.getLastSignedInAccount(getContext());
        // With no signed-in account, or one that has no Account object, nothing is cleaned.
        if (account != null && account.getAccount() != null) {
            DriveClient drive =
                    new
                            DriveClient(getContext(),
                            account.getAccount().name, account.getAccount().type);
            deleteOldFiles(drive, "/BelneVia");
            deleteOldFiles(drive, "appDataFolder");
        }
        return false;
    }
}
