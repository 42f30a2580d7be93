/*
 * Wraps a Google Drive v3 client for one signed-in account and moves files between Drive and a
 * folder named after the app on a device storage root. The constructor builds a Drive service held
 * in a static field, so each new instance replaces the service that every instance uses
 * afterwards. Public methods resolve folder paths, list with paging, upload or replace, download
 * or export, delete, and share by link. Most calls catch IOException, and when it is a
 * UserRecoverableAuthIOException they post a notification carrying the recovery intent before
 * rethrowing.
 */
package com.zenrotro.belnevia.core;

import android.accounts.Account;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.documentfile.provider.DocumentFile;

import com.zenrotro.belnevia.R;
import com.zenrotro.belnevia.ui.AuthorizationActivity;
import com.zenrotro.belnevia.ui.MainActivity;
import com.zenrotro.flipper.DeviceFileTree;
import com.zenrotro.flipper.FileDescription;
import com.zenrotro.flipper.FlipperException;
import com.zenrotro.flipper.Root;
import com.zenrotro.flipper.RootManager;
import com.google.android.gms.common.api.Scope;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.InputStreamContent;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.Permission;
import com.google.api.services.drive.model.PermissionList;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class DriveClient {

	/**
	 * Set once in the static initializer and shared by every Drive service this class builds.
	 */
	private static final JsonFactory jsonFactory;
    /**
     * Static, so it is replaced each time the constructor runs; every instance uses the most
     * recently built service.
     */
    private static Drive drive;
    private Context context;
    private final String appName;

    static {
    	jsonFactory = JacksonFactory.getDefaultInstance();
	}

    public static final Scope driveFileScope = new Scope(DriveScopes.DRIVE_FILE);
    public static final Scope driveAppDataScope = new Scope(DriveScopes.DRIVE_APPDATA);


 	/**
    * Builds the Drive service for the given account.
	 *@param context current context
	 *@param email account name
	 *@param accountType account type
	 */
	public DriveClient(Context context, String email, String accountType) {
    	// The context is kept for content resolver access, storage roots and notifications in the
    	// other methods.
    	this.context=context;
		appName = context.getString(R.string.app_name);
		// Only the per-file and app-data scopes are requested, so Drive calls reach only files
		// this app created or opened plus the hidden appDataFolder.
		Collection<String> scopes = new ArrayList<>();
		scopes.add(DriveScopes.DRIVE_FILE);
		scopes.add(DriveScopes.DRIVE_APPDATA);

		GoogleAccountCredential credential =
				GoogleAccountCredential.usingOAuth2(context, scopes)
						.setBackOff(new ExponentialBackOff())
						.setSelectedAccount(new Account(email, accountType));

		drive = new Drive.Builder(new NetHttpTransport(), jsonFactory, credential)
				.setApplicationName(appName)
				.build();
	}

	/**
	 * Downloads a binary file's content into the app's device folder, first overwriting any
	 * document there with the same name and MIME type.
	 */
	private void downloadFile(@NonNull  String id, String name) throws IOException {
		try {
			// Only when no name is given does this cost an extra metadata request for the Drive
			// file name.
			if(TextUtils.isEmpty(name))
				name = drive.files().get(id).setFields("name").execute().getName();

			RootManager rm = new RootManager(context);
			Root r = rm.getRoot("defroot");
			if(r == null || !r.isAccessible(context))
				throw new IOException("Impossible to access files");


			// The name and MIME type from this description are used both to find an older copy and
			// to create the new document.
			FileDescription fd = new FileDescription(new File(name));
			//Creates the local document
			DocumentFile baseDir, file;
			try
			{
				baseDir = DeviceFileTree.getDirectory(r.getDocumentFile(context),context.getString(R.string.app_name));
			}
			catch (FlipperException e)
			{
				throw new IOException("Impossible to crate a destination folder on the device");
			}

			// The old document is deleted first so the download replaces it rather than sitting
			// beside it.
			if ((file = DeviceFileTree.findFile(baseDir, fd.getName(), fd.getMimeType())) != null)
				file.delete();

			if ((file = baseDir.createFile(fd.getMimeType(), fd.getName())) == null)
				throw new IOException("Impossible to access files");

			try (OutputStream outputStream = context.getContentResolver().openOutputStream(file.getUri())) {
				drive.files().get(id).executeMediaAndDownloadTo(outputStream);
			}
		} catch(IOException e) {
			if(e instanceof UserRecoverableAuthIOException) {
				Intent intent = ((UserRecoverableAuthIOException)e).getIntent();
				notifyAuthError(context, intent);
			}
			throw e;
		}
	}

	/**
	 * Works like downloadFile but asks Drive to convert the file to fd's MIME type, which is
	 * needed for Google-native documents that have no raw content to download.
	 */
	private void exportFile(@NonNull String id, FileDescription fd) throws IOException {
		try {
			RootManager rm = new RootManager(context);
			Root r = rm.getRoot("defroot");
			if(r == null || !r.isAccessible(context))
				throw new IOException("Impossible to access files");

			//Creates the local document
			DocumentFile baseDir, file;
			try
			{
				baseDir = DeviceFileTree.getDirectory(r.getDocumentFile(context),context.getString(R.string.app_name));
			}
			catch (FlipperException e)
			{
				throw new IOException("Impossible to crate a destination folder on the device");
			}

			if ((file = DeviceFileTree.findFile(baseDir, fd.getName(), fd.getMimeType())) != null)
				file.delete();

			if ((file = baseDir.createFile(fd.getMimeType(), fd.getName())) == null)
				throw new IOException("Impossible to access files");

			try (OutputStream outputStream = context.getContentResolver().openOutputStream(file.getUri())) {
				drive.files().export(id, fd.getMimeType()).executeMediaAndDownloadTo(outputStream);
			}
		} catch(IOException e) {
			if(e instanceof UserRecoverableAuthIOException) {
				Intent intent = ((UserRecoverableAuthIOException)e).getIntent();
				notifyAuthError(context, intent);
			}
			throw e;
		}
	}

	/**
	 * Escapes a value for a single-quoted Drive query. Backslashes must be doubled before quotes
	 * are escaped, or the backslash added for a quote would be doubled too: O'Brien becomes
	 * O\'Brien.
	 */
	private String escapeQuery(String q) {
		return q.replace("\\", "\\\\").replace("'", "\\'");
	}


    /**
     * Shows a high-importance notification that opens AuthorizationActivity with Drive's recovery
     * intent attached; a null intent shows nothing.
     */
    private void notifyAuthError(Context c, Intent intent) {
    	if(intent == null)
    		return;

		NotificationHelper.ChannelType type = NotificationHelper.ChannelType.PERM_CHANNEL;
		NotificationHelper.createChannel(c, type);

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(c, type.getChannelId());
		mBuilder.setSmallIcon(R.drawable.ic_report_problem)
				.setContentTitle(c.getString(R.string.app_name))
				.setContentText(c.getString(R.string.auth_error));

		NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
		bigTextStyle.bigText(c.getString(R.string.auth_error_long));

		mBuilder.setStyle(bigTextStyle)
				.setAutoCancel(true)
				.setColor(Color.RED)
				.setTicker(c.getString(R.string.auth_error));

		//Opens the authorization screen when tapped
		Intent authIntent = new Intent(c, AuthorizationActivity.class);
		// The recovery intent travels as an extra, and AuthorizationActivity reads it from there
		// under this key.
		authIntent.putExtra("com.zenrotro.mailtask.extra.INTENT_RES", intent);

		// The parent stack puts MainActivity beneath the authorization screen, so pressing Back
		// from it returns into the app.
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(c);
		stackBuilder.addParentStack(MainActivity.class);
		stackBuilder.addNextIntent(authIntent);

		// FLAG_UPDATE_CURRENT replaces the extras of an existing pending intent, so the newest
		// recovery intent is the one delivered.
		PendingIntent pendingIntent =
				stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
		mBuilder.setContentIntent(pendingIntent);

		NotificationManager mNotificationManager =
				(NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);

		if(mNotificationManager != null)
			mNotificationManager.notify(3, mBuilder.build());
    }

	/**
	 * Creates a folder and returns its Drive id; an empty toId leaves the parent unset so Drive
	 * uses its default location.
	 */
	public String createFolder(String name, String toId) throws IOException {
		com.google.api.services.drive.model.File file = new com.google.api.services.drive.model.File();
		file.setName(name);
		file.setMimeType("application/vnd.google-apps.folder");
		if(!TextUtils.isEmpty(toId))
			file.setParents(Collections.singletonList(toId));
		return drive.files().create(file).setFields("id").execute().getId();
	}

	public void deleteFile(String id) throws IOException {
		try {
			drive.files().delete(id).execute();
		} catch(IOException e) {
			if(e instanceof UserRecoverableAuthIOException) {
				Intent intent = ((UserRecoverableAuthIOException)e).getIntent();
				notifyAuthError(context, intent);
			}
			throw e;
		}
	}

	/**
	 * Saves a Drive file to the device, picking export or plain download from its Drive MIME type;
	 * an empty name falls back to the Drive name.
	 */
	public void saveFile(@NonNull String id, String name, String targetMime) throws IOException {
		com.google.api.services.drive.model.File meta = drive.files().get(id).execute();
		String mime = meta.getMimeType();
		if(TextUtils.isEmpty(name))
			name = meta.getName();
		switch (mime) {
			case "application/vnd.google-apps.document":
			case "application/vnd.google-apps.drawing":
			case "application/vnd.google-apps.presentation":
			case "application/vnd.google-apps.spreadsheet":
				// Google Docs, Drawings, Slides and Sheets are converted to PDF unless the caller
				// names another target type.
				if(TextUtils.isEmpty(targetMime))
					targetMime = "application/pdf";
				exportFile(id, new FileDescription(name, targetMime));
				break;
			case "application/vnd.google-apps.script":
				// Apps Script projects always export as script JSON, ignoring targetMime.
				exportFile(id, new FileDescription(name, "application/vnd.google-apps.script+json"));
				break;
			default:
				downloadFile(id, name);
				break;
		}
	}

	/**
	 * Turns a slash path such as /Work/Reports into a folder id by walking one segment at a time;
	 * empty segments from repeated slashes are skipped.
	 */
	public String resolvePathToId(String path) throws IOException {
		if("root".equals(path) || "/".equals(path) || path == null || path.isEmpty())
			return "root";
		if("appDataFolder".equals(path))
			return "appDataFolder";

		if(!path.startsWith("/"))
			throw new IOException("Path name must start with /");

		String[] elements = path.split("/");
		String currentFolder = null;
		for(String element: elements) {
			if(!element.isEmpty()) {
				boolean found = false;
				List<com.google.api.services.drive.model.File> list;
				// The first segment is matched against every folder in the drive space, not just
				// root children, so "/Work" can match a nested folder named Work.
				if(currentFolder == null)
					list = listFiles("mimeType='application/vnd.google-apps.folder'", "drive");
				else
					list = listFiles("mimeType='application/vnd.google-apps.folder' and '"
							+ currentFolder + "' in parents", "drive");
				for(com.google.api.services.drive.model.File file: list) {
					// The first folder with an exactly matching name wins; later duplicates are
					// ignored.
					if(element.equals(file.getName())) {
						currentFolder = file.getId();

						found = true;
						break;
					}
				}

				if(!found)
					throw new FileNotFoundException("Invalid path");
			}
		}
		return currentFolder;
	}

	/**
	 * Returns every file matching query q in the given spaces, following nextPageToken until Drive
	 * returns none; an empty q lists everything visible in those spaces.
	 */
	public List<com.google.api.services.drive.model.File> listFiles(String q, String spaces) throws IOException {
		String pageToken = null;
		try {
			List<com.google.api.services.drive.model.File> fileList = new ArrayList<>();
			do {
				Drive.Files.List request = drive.files().list()
						.setSpaces(spaces)
						.setFields("nextPageToken, files(id, name, starred, trashed, mimeType, " +
								"modifiedTime, createdTime, webViewLink, webContentLink, shared, properties, appProperties)")
						.setPageToken(pageToken);
				if (!TextUtils.isEmpty(q))
					request.setQ(q);

				FileList files = request.execute();

				fileList.addAll(files.getFiles());
				pageToken = files.getNextPageToken();
			} while (pageToken != null);
			return fileList;
		} catch(IOException e) {
			if(e instanceof UserRecoverableAuthIOException) {
				Intent intent = ((UserRecoverableAuthIOException)e).getIntent();
				notifyAuthError(context, intent);
			}
			throw e;
		}
	}

	/**
	 * Shares a file with anyone who has the link and returns a File holding only the view and
	 * download links.
	 */
	public com.google.api.services.drive.model.File makePublic(@NonNull String id, boolean readOnly) throws IOException {
		// Old "anyone" permissions are removed first so exactly one link permission, with the
		// requested role, remains.
		removePublicPermissions(id);

		Permission permission =new Permission()
				.setType("anyone");
		if(readOnly)
			permission.setRole("reader");
		else
			permission.setRole("writer");
		// Turning discovery off keeps the file out of search results; only people with the link
		// can reach it.
		permission.setAllowFileDiscovery(false);

		drive.permissions().create(id, permission).execute();

		return drive.files().get(id)
				.setFields("webViewLink, webContentLink")
				.execute();
	}

	/**
	 * Gathers all pages of permissions before deleting, so deletions do not disturb the paging.
	 */
	public void removePublicPermissions(@NonNull String id) throws IOException  {
		try {
			String pageToken = null;
			List<Permission> permissions = new ArrayList<>();
			do {
				PermissionList result = drive.permissions().list(id)
						.setFields("nextPageToken, permissions(id, type)")
						.setPageToken(pageToken)
						.execute();
				permissions.addAll(result.getPermissions());
				pageToken = result.getNextPageToken();
			} while (pageToken != null);

			for (Permission perm : permissions) {
				if ("anyone".equals(perm.getType()))
					drive.permissions().delete(id, perm.getId()).execute();
			}
		} catch(IOException e) {
			if(e instanceof UserRecoverableAuthIOException) {
				Intent intent = ((UserRecoverableAuthIOException)e).getIntent();
				notifyAuthError(context, intent);
			}
			throw e;
		}
	}

	/**
	 * Uploads local content into folder toId and returns the Drive id. With replace set, one
	 * existing file of the same name in that folder has its content and metadata updated; two or
	 * more raise an error; none falls through to a new upload.
	 */
	public String uploadFile(FileDescription fd, String toId, boolean replace, String space, Map<String, String> properties) throws IOException {
		InputStream fileStream = null;
		try {
			com.google.api.services.drive.model.File newFile = new com.google.api.services.drive.model.File();
			newFile.setName(fd.getName());
			// After this default toId is never empty, so the parent check further down always
			// takes its first branch.
			if (TextUtils.isEmpty(toId))
				toId = "root";
			if (properties != null) {
				newFile.setAppProperties(properties);
			}

			Uri uri = fd.getUri();
			if (uri == null)
				throw new IOException();

			fileStream = context.getContentResolver().openInputStream(uri);
			if (fileStream == null)
				throw new IOException();

			InputStreamContent mediaContent = new InputStreamContent(fd.getMimeType(), fileStream);

			if (replace) {
				List<com.google.api.services.drive.model.File> ids = listFiles("'" + toId + "' in parents and name = '" + escapeQuery(fd.getName()) + "'", space);
				if (ids.size() == 1) {
					drive.files().update(ids.get(0).getId(), newFile, mediaContent).execute();
					// Returning here still runs the finally block, so the input stream is closed
					// on this path as well.
					return ids.get(0).getId();
				} else if (ids.size() > 1) {
					throw new IOException("Multiple files with the same name");
				}
			}

			if (!TextUtils.isEmpty(toId))
				newFile.setParents(Collections.singletonList(toId));
			else
				newFile.setParents(Collections.singletonList("root"));

			return drive.files().create(newFile, mediaContent).setFields("id").execute().getId();
		} catch(IOException e) {
			if(e instanceof UserRecoverableAuthIOException) {
				Intent intent = ((UserRecoverableAuthIOException)e).getIntent();
				notifyAuthError(context, intent);
			}
			throw e;
		} finally {
			// The stream is closed on every exit, including failures thrown before or during the
			// upload.
			if (fileStream != null)
				fileStream.close();
		}
	}

}
