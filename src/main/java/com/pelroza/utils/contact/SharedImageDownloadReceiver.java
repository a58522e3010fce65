/*
 * Turns a finished contact-photo download into the photo row's local links. The download id
 * carried by the broadcast picks both the DownloadManager record and the contact_photo row that
 * syncImages tagged with that id.
 */
package com.pelroza.utils.contact;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.pelroza.models.contact.Photo;
import com.pelroza.utils.db.CursorUtils;

/**
 * Receives DownloadManager.ACTION_DOWNLOAD_COMPLETE. When a contact photo that was queued for
 * download (its contact_photo row keeps the DownloadManager id in downloader_enqueue_id) has
 * arrived, the row's thumbnail and display links are pointed at the downloaded file. The row is
 * written raw: it holds the server's photo, so it stays clean.
 */
public class SharedImageDownloadReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // A broadcast without the extra yields -1 and is ignored.
        long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
        if (downloadId < 0) {
            return;
        }
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        Cursor cursor = downloadManager.query(new DownloadManager.Query().setFilterById(downloadId));
        String localUri = null;
        // Only a successful download gives a local uri; a failed or unknown one leaves the row
        // unchanged.
        if (CursorUtils.hasValue(cursor) && cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS))
                == DownloadManager.STATUS_SUCCESSFUL) {
            localUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
        }
        CursorUtils.close(cursor);
        if (localUri == null) {
            return;
        }
        // COLUMN_LOCAL_URI is a file uri, and getPath keeps just the filesystem path, which
        // syncImages later checks with File.exists.
        String path = Uri.parse(localUri).getPath();
        ContentValues cv = new ContentValues();
        cv.put(Photo.LINK_THUMB, path);
        cv.put(Photo.LINK_DISPLAY, path);
        // Every row tagged with this download id gets both links, pointing at the same file, since
        // only one size is downloaded.
        Photo.update(context, Photo.CONTENT_URI, cv, Photo.DOWNLOADER_ENQUEUE_ID + "=?",
                new String[]{String.valueOf(downloadId)}, true);
    }
}
