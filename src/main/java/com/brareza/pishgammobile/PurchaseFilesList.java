/*
 * Shows the user's purchased downloadable files in a list and downloads the one the user taps.
 * onCreate sets up the toolbar and list, then starts GetPurchaseFiles on the purchase files URL.
 * Its GetFiles callback either fills the shared item list or hands off to NoInternet. A row tap
 * stores the link, name and title in fields that the permission check and DownloadFileFromURL read
 * later, so those fields must be set before either runs. The download goes through the system
 * DownloadManager into the public Downloads folder. Two inner classes hold a stream-copy download
 * that shows its own progress notification.
 */
package com.brareza.pishgammobile;

import android.Manifest;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.github.rahatarmanahmed.cpv.CircularProgressView;
import com.brareza.pishgammobile.adapters.PurchaseFilesAdapter;
import com.brareza.pishgammobile.customclasses.GC;
import com.brareza.pishgammobile.customclasses.GetPurchaseFiles;
import com.brareza.pishgammobile.customviews.TypefacedTextView;
import com.brareza.pishgammobile.items.PurchaseFilesItem;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

public class PurchaseFilesList extends AppCompatActivity implements GetPurchaseFiles.GetFilesInterface{

    RecyclerView purchaseListRV;
    /**
     * The same list instance is handed to the adapter, so GetFiles adds to it in place and then
     * notifies the adapter; assigning a new list here would leave the adapter showing the old one.
     */
    ArrayList<PurchaseFilesItem> purchaseListItems;
    PurchaseFilesAdapter purchaseFilesAdapter;
    /**
     * Set by the row click callback and read by DownloadFileFromURL; the inner download classes
     * also overwrite fileName and downloadLink, so all download paths share these values.
     */
    String fileName, downloadLink, productTitle;
    DownloadManager downloadManager;
    /**
     * Request code that onRequestPermissionsResult matches to resume the pending download.
     */
    private final int WRITE_EXTERNAL_STORAGE_CODE = 1;
    CircularProgressView progressView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchase_files_list);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        LayoutInflater mInflater = LayoutInflater.from(this);
        View customView = mInflater.inflate(R.layout.appbar_title, null);
        TextView title = (TextView) customView.findViewById(R.id.title);
        title.setText(getString(R.string.purchase_list));
        actionBar.setCustomView(customView);

        downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);

        progressView = (CircularProgressView) findViewById(R.id.progress_view);
        // The spinner runs until GetFiles stops and hides it, on success and on failure alike.
        progressView.startAnimation();

        purchaseListItems = new ArrayList<>();
        purchaseListRV = (RecyclerView) findViewById(R.id.purchase_files_list_rv);
        purchaseListRV.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        purchaseFilesAdapter = new PurchaseFilesAdapter(purchaseListItems, this, new PurchaseFilesAdapter.clickDownloadLink() {
            @Override
            public void onDownloadClick(String link, String name, String title) {

                downloadLink = link;
                fileName = name;
                productTitle = title;
                // Android 6.0 and later grant storage access at runtime, so the download waits on
                // the permission check there; older versions hold it from install and download
                // straight away.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                    getStoragePermission();
                }
                else DownloadFileFromURL();
            }
        });
        purchaseListRV.setAdapter(purchaseFilesAdapter);

        GetPurchaseFiles getPurchaseFiles = new GetPurchaseFiles(this);
        // Runs asynchronously; the result arrives in GetFiles, which this activity implements.
        getPurchaseFiles.execute(getString(R.string.purchase_files_url));

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void GetFiles(boolean success, int errorCode, String message, ArrayList<PurchaseFilesItem> items){
        progressView.stopAnimation();
        progressView.setVisibility(View.GONE);

        if(success){
            for(PurchaseFilesItem item : items){
                purchaseListItems.add(item);
            }
            if(purchaseListItems.size() > 0)
                purchaseFilesAdapter.notifyDataSetChanged();
            else ((TypefacedTextView)findViewById(R.id.nothing_text)).setVisibility(View.VISIBLE);
        }
        else{
            Intent noInternet = new Intent(PurchaseFilesList.this, NoInternet.class);
            noInternet.putExtra("whichActivity", "PurchaseFilesList");
            noInternet.putExtra("errorCode", errorCode);
            noInternet.putExtra("errorMessage", message);
            startActivity(noInternet);
            finish();
        }
    }

    /**
     * Only back_button is handled; any other view id passes through the switch with no effect.
     */
    public void manageClicks(View v) {
        switch (v.getId()) {
            case R.id.back_button:
                finish();
                break;
        }
    }


    /**
     * If storage write permission is missing, asks for it and leaves the download to
     * onRequestPermissionsResult; otherwise downloads at once. The fields set by the click must
     * still hold the chosen file when the answer arrives.
     */
    private void getStoragePermission() {
        if (ContextCompat.checkSelfPermission(PurchaseFilesList.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(PurchaseFilesList.this,
                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    WRITE_EXTERNAL_STORAGE_CODE);

        } else {
            DownloadFileFromURL();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
        switch (requestCode){
            case WRITE_EXTERNAL_STORAGE_CODE:
                // grantResults can be empty when the request is interrupted, hence the length
                // check; a denial does nothing, so the tap ends without a download.
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    DownloadFileFromURL();
                }
                break;
        }
    }


    /**
     * Resolves the folder and the folder-plus-name path to canonical paths and checks that the
     * second starts with the first plus a separator. Example: folder D and name a.pdf give
     * D/a.pdf, which passes. The name ../D2/a.pdf resolves to the sibling D2/a.pdf, which fails
     * because the trailing separator stops D from matching D2. An IOException while resolving
     * counts as outside.
     */
    private static boolean isInsideFolder(File folder, String name) {
        try {
            String base = folder.getCanonicalPath() + File.separator;
            return new File(folder, String.valueOf(name)).getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Checks fileName against the public Downloads folder, then queues a DownloadManager request
     * that saves downloadLink under that name and returns the queue id. If the name would leave
     * the folder, it shows an error toast and returns -1. The system service does the transfer and
     * the notification, so nothing here waits for the download to finish.
     */
    private long DownloadFileFromURL(){
        if (!isInsideFolder(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), fileName)) {
            GC.makeToast(PurchaseFilesList.this, getString(R.string.error_occurred));
            return -1;
        }
        GC.makeToast(PurchaseFilesList.this, getString(R.string.download_started));
        Uri uri= Uri.parse(downloadLink);
        DownloadManager.Request request = new DownloadManager.Request(uri);

        // Allowed over mobile data and Wi-Fi, but not while roaming.
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE
                | DownloadManager.Request.NETWORK_WIFI);
        request.setAllowedOverRoaming(false);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
        // This second call replaces the VISIBILITY_VISIBLE setting just made, so the notification
        // also stays after the download completes.
        request.setNotificationVisibility(DownloadManager.Request
                .VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

        request.setTitle(fileName);

        request.setDescription("Downloading "+fileName);
        request.setVisibleInDownloadsUi(true);

// Set the local destination for the downloaded file to a path
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "/"
                + fileName);
        // enqueue returns the id DownloadManager uses for this download; here it is only logged
        // and returned.
        long refid = downloadManager.enqueue(request);

        GC.monitorLog("refid is: "+refid);
        return refid;
    }

    /**
     * Download that copies the URL stream into the Download folder under external storage on its
     * own thread, updating notification id 0 as it goes.
     */
    class DownloadFileFromURLThread extends Thread {

        NotificationManager mNotifyManager;
        NotificationCompat.Builder mBuilder;

        /**
         * Overwrites the activity's downloadLink and fileName, so run and any later
         * DownloadFileFromURL call see these values. Posts the first 0-of-100 progress
         * notification before the thread starts. The drawable named notification_logo is the icon
         * when the lookup finds it (a non-zero id); otherwise the launcher icon is used.
         */
        DownloadFileFromURLThread(String url, String name) {

            downloadLink = url;
            fileName = name;
            mNotifyManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            mBuilder = new NotificationCompat.Builder(PurchaseFilesList.this);

            int id = getResources().
                    getIdentifier("notification_logo", "drawable", getPackageName());

            if (id != 0)
                mBuilder.setContentTitle("Picture Download")
                        .setContentText("Download in progress")
                        .setSmallIcon(id);
            else mBuilder.setContentTitle("Picture Download")
                    .setContentText("Download in progress")
                    .setSmallIcon(R.mipmap.ic_launcher);


            mBuilder.addAction(R.drawable.ic_user2, "stop", null);
            mBuilder.setProgress(100, 0, false);
            mNotifyManager.notify(0, mBuilder.build());
        }


        @Override
        public void run() {
            try {
                // Creates the target folder when it is absent, so the FileOutputStream below can
                // open a file inside it.
                File newFolder = new File(Environment.getExternalStorageDirectory() + "/Download");
                if (!newFolder.exists()) {
                    newFolder.mkdir();
                }


                // The name is checked before any network or file work; on failure the throw sends
                // control to the catch, which logs the message, and nothing is written.
                if (!isInsideFolder(newFolder, fileName)) {
                    throw new IOException("Invalid file name: " + fileName);
                }

                URL url = new URL(downloadLink);
                URLConnection connection = url.openConnection();
                connection.connect();
                // The content length is used only to scale the progress percentage.
                int lenghtOfFile = connection.getContentLength();


                // The bytes come from a second openStream call; the connection above only supplies
                // the length.
                InputStream input = new BufferedInputStream(url.openStream(),
                        8192);

                OutputStream output = new FileOutputStream(newFolder
                        + "/" + fileName);

                byte data[] = new byte[1024];

                long total = 0;
                int count;
                while ((count = input.read(data)) != -1) {
                    total += count;


                    // total is a long, so total * 100 does not overflow for files over about 21
                    // MB. Example: 512000 of 1024000 bytes gives 50, a multiple of 10, so the
                    // notification updates. Several 1 KB reads can land on the same percent and
                    // repeat that update.
                    int percent = (int) ((total * 100) / lenghtOfFile);
                    if (percent % 10 == 0) {
                        mBuilder.setProgress(100, percent, false);
                        mNotifyManager.notify(0, mBuilder.build());
                    }

                    output.write(data, 0, count);
                }

                output.flush();
                output.close();
                input.close();
                // Told only once the whole file is written.
                GC.makeToast(PurchaseFilesList.this, fileName + getString(R.string.downloaded));
            } catch (Exception e) {
                GC.monitorLog(e.getMessage());
            }
        }
    }

    /**
     * AsyncTask form of the same copy. It takes the URL and file name as parameters, reports
     * progress through publishProgress and shows the outcome in onPostExecute, using notification
     * id 100 on the download channel.
     */
    class DownloadFileFromURLAsync extends AsyncTask<String, String, Boolean> {

        int PROGRESS_MAX = 100;
        int PROGRESS_CURRENT = 0;
        String CHANNEL_ID = "download";
        NotificationCompat.Builder builder;
        NotificationManagerCompat notificationManager;


        @Override
        protected void onPreExecute(){
            super.onPreExecute();

            // The Cancel action sends a broadcast to NotificationReceiver with action cancel.
            // FLAG_UPDATE_CURRENT with request code 0 refreshes the extras of any matching
            // PendingIntent that already exists.
            Intent cancelIntent = new Intent(PurchaseFilesList.this, NotificationReceiver.class);
            cancelIntent.putExtra("action", "cancel");
            PendingIntent cancelPendingIntent = PendingIntent.getBroadcast(PurchaseFilesList.this,0, cancelIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            notificationManager = NotificationManagerCompat.from(PurchaseFilesList.this);
            builder = new NotificationCompat.Builder(PurchaseFilesList.this, CHANNEL_ID)
             .setSmallIcon(R.drawable.ic_user2)
             .setContentTitle("Downloading " + fileName)
             .setContentText("Please Wait")
             .setPriority(NotificationCompat.PRIORITY_DEFAULT)
             .addAction(R.drawable.ic_delete, "Cancel", cancelPendingIntent);
            // Progress starts at 0 of 100 before doInBackground runs.
            builder.setProgress(PROGRESS_MAX, PROGRESS_CURRENT, false);
            notificationManager.notify(100, builder.build());
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            GC.monitorLog("Async Run");

            // Expects execute(url, name). The name replaces the activity's fileName, so the toast
            // in onPostExecute names this file.
            fileName = strings[1];
            try {
                File newFolder = new File(Environment.getExternalStorageDirectory() + "/Download");
                if (!newFolder.exists()) {
                    newFolder.mkdir();
                }


                if (!isInsideFolder(newFolder, fileName)) {
                    throw new IOException("Invalid file name: " + fileName);
                }

                URL url = new URL(strings[0]);
                URLConnection connection = url.openConnection();
                connection.connect();
                int lenghtOfFile = connection.getContentLength();


                InputStream input = new BufferedInputStream(url.openStream(),
                        8192);

                OutputStream output = new FileOutputStream(newFolder
                        + "/" + fileName);

                byte data[] = new byte[1024];

                long total = 0;
                int count;
                while ((count = input.read(data)) != -1) {
                    total += count;


                    // Uses the same long arithmetic as the thread version. Every chunk's percent
                    // is sent as text, and onProgressUpdate decides whether to show it.
                    int percent = (int) ((total * 100) / lenghtOfFile);
                    publishProgress(percent + "");

                    output.write(data, 0, count);
                }

                output.flush();
                output.close();
                input.close();
            } catch (Exception e) {
                GC.monitorLog(e.getMessage());
                // Returning false makes onPostExecute show the error toast instead of the
                // completion message.
                return false;
            }

            return true;
        }

        @Override
        protected void onProgressUpdate(String... progress){
            // Runs on the UI thread; only exact multiples of 10 update the notification, which
            // limits how often it is rebuilt.
            int currentProgress = Integer.parseInt(progress[0]);
            if (currentProgress % 10 == 0) {
                PROGRESS_CURRENT = Integer.parseInt(progress[0]);
                builder.setProgress(PROGRESS_MAX, PROGRESS_CURRENT, false);
                notificationManager.notify(100, builder.build());
            }
        }

        @Override
        protected void onPostExecute(Boolean result){
            if(result){
                GC.makeToast(PurchaseFilesList.this, fileName + getString(R.string.downloaded));
                // setProgress(0, 0, false) removes the progress bar from the notification and
                // leaves the completion text.
                builder.setContentText("Download complete").setProgress(0,0,false);
                notificationManager.notify(100, builder.build());
            }
            else GC.makeToast(PurchaseFilesList.this, getString(R.string.error_occurred));
        }
    }
}
