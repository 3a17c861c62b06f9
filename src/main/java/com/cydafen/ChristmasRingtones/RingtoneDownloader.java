/*
 * Fetches ringtone files into the app's private files directory. cancelOtherDownload tells whether
 * a new DownloadTask is needed. The task's doInBackground calls downloadFile, which builds its URL
 * through buildDownloadUrl and RemoteUrls, while onPreExecute, onCancelled and handlePostExecute
 * set and clear the gallery row's busy flag. RemoteUrls signs a CloudFront URL from API 24 up and
 * an S3 presigned URL below it. Each URL is for the region getRegion picks from the SIM or network
 * country and expires 20 hours after it is built.
 */
package com.cydafen.ChristmasRingtones;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.telephony.TelephonyManager;

import awssigning.CloudFrontSigner;
import awssigning.CredentialDecoder;
import awstypes.AwsRegion;
import awstypes.S3Endpoints;

import com.amazonaws.HttpMethod;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;
import com.amazonaws.services.s3.model.GeneratePresignedUrlRequest;
import com.google.ads.consent.ConsentInformation;
import com.medio.catchexception.CatchException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;
import java.util.Locale;

/**
 * Base for screens that download ringtone files. Holds the owning activity and at most one
 * download task at a time in downloadTask.
 */
public abstract class RingtoneDownloader {
    protected ImagesActivity activity;
    /**
     * Nothing in this class assigns it. Both cancel methods act on whatever task is stored here
     * and do nothing while it is null.
     */
    protected DownloadTask downloadTask = null;

    public  RingtoneDownloader(ImagesActivity context) {
        super();
        activity = context;
    }

    /**
     * Below API 24 this builds an S3 presigned URL; from 24 up it builds a signed CloudFront URL.
     * The bucket argument is not passed on, and fileName serves as the object key in both cases.
     */
    public static String buildDownloadUrl(Context context, String bucket, String fileName, AwsRegion region) {
        // VERSION_CODES.N is API 24.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
            return RemoteUrls.createS3PresignedUrl(context, fileName, region);
        else {
            return RemoteUrls.createCloudFrontUrl(context, fileName, region);
        }
    }

    /**
     * For example, "jingle" becomes "jingle.ogg". Locale.ENGLISH keeps the output the same
     * whatever the device locale.
     */
    public static String toOggFileName(String fileName) {
        return String.format(Locale.ENGLISH,"%s.%s", fileName, "ogg");
    }

    /**
     * Files sit directly in the app's private files directory, for example
     * "<filesDir>/jingle.ogg".
     */
    public static String getFilePath(Context context, String fileName) {
        // getFilesDir is formatted through its toString, which gives its path.
        return String.format(Locale.ENGLISH, "%s/%s", context.getFilesDir(), fileName);
    }

    /**
     * Uses the same API 24 split as buildDownloadUrl, so the region always matches the kind of URL
     * built with it.
     */
    public static AwsRegion getRegion(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return RemoteUrls.detectRegionLegacy(context);
        } else {
            return RemoteUrls.detectRegion(context);
        }
    }

    /**
     * Interrupts the running task; its onCancelled then clears the item's busy flag.
     */
    public void cancelFetch() {
        if (this.downloadTask != null) {
            // cancel(true) on a task that has already finished has no effect.
            this.downloadTask.cancel(true);
        }
    }

    /**
     * Returns false only when the current task is already fetching this same file, so the caller
     * need not start another. Any other running task is cancelled and true is returned, as it is
     * when no task exists. A finished or cancelled task has fileName "", so it never matches a
     * real name.
     */
    protected boolean cancelOtherDownload(String fileName) {
        // startNew stays true when no task is stored.
        boolean startNew = true;
        if (this.downloadTask != null) {
            // fileName must not be null. The comparison is by characters, so an equal name held in
            // a different String still matches.
            if (fileName.contentEquals(this.downloadTask.fileName)) {
                startNew = false;
            }
            else {
                this.downloadTask.cancel(true);
            }
        }
        return startNew;
    }

    /**
     * Downloads one file into the files directory. The activity and gallery are held through weak
     * references so a pending task does not keep them alive.
     */
    public static abstract class DownloadTask extends AsyncTask<String, String, String> {
        /**
         * Set to "" once the task finishes or is cancelled. downloadFile reads it for the path and
         * for the log message.
         */
        private String fileName;

        /**
         * The gallery row whose busy flag this task sets and clears.
         */
        private final int position;
        protected final WeakReference activityRef;
        final private WeakReference listenerRef;
        private final String bucket;
        /**
         * Stays "" until a failure stores the exception text or a fixed message.
         */
        protected String lastError = "";
        private final AwsRegion region;

        public DownloadTask(ImagesActivity refActivity, GalleryController gallery, int position, String fileName, String bucket, AwsRegion region) {
            super();
            // The fields are raw WeakReferences, so every get() below needs a cast.
            activityRef = new WeakReference<>(refActivity);
            listenerRef = new WeakReference<>(gallery);
            this.fileName = fileName;
            this.bucket = bucket;
            this.position = position;
            this.region = region;
        }

        /**
         * Returns the file name on success, or null on failure with lastError set. An existing
         * non-empty local file counts as success without any network access.
         */
        protected String downloadFile(String... urls)
        {
            // Both streams start as null, so the finally block closes only what was opened.
            InputStream input = null;
            OutputStream output = null;
            // This local copy is the result and the failure marker. The field keeps the real name
            // for the path and the error log.
            String fileName = this.fileName;
            // The activity may be gone by now (destroyed on rotation): nothing is fetched then.
            Context context = (Context) this.activityRef.get();
            if (context == null)
                return null;
            File localFile = new File(getFilePath(context, this.fileName));
            // Missing and zero-length files are both fetched, so an empty file left by an earlier
            // run is replaced.
            if (!localFile.exists() || localFile.length() == 0L) {
                try
                {
                    URL url = new URL(buildDownloadUrl(context, this.bucket, this.fileName, this.region));

                    // This connection is used only to read the content length. The data comes from
                    // a separate request made by url.openStream().
                    URLConnection connection = url.openConnection();
                    // connect() can already throw, for example when the host cannot be reached,
                    // before any local file is created.
                    connection.connect();

                    // This is -1 when the server sends no length (chunked, or compressed in
                    // transit), and the length check below is then skipped.
                    int contentLength = connection.getContentLength();

                    // The 8 KB buffer wraps the second stream, while reads still go through the 4
                    // KB array below.
                    input = new BufferedInputStream(url.openStream(), 8192);

                    // The local file is created or truncated only after both connections have
                    // opened.
                    output = new FileOutputStream(localFile);

                    byte[] data = new byte[4096];

                    long total = 0;

                    int count;
                    while ((count = input.read(data)) != -1)
                    {
                        total += count;

                        output.write(data, 0, count);

                    }

                    // The data is flushed before the length check; the stream is closed in the
                    // finally block.
                    output.flush();

                    // a download shorter or longer than the reported length counts as failed
                    if(contentLength != -1 && total != contentLength) {
                        // For example, a reported length of 1,000 with 900 bytes received throws
                        // here, and the catch turns that into a failed download.
                        throw new Exception("An unknown error has occurred");
                    }
                } catch (Exception e) {
                    // Every failure, including a length mismatch, clears the name so the finally
                    // block deletes the partial file.
                    fileName = null;
                    // lastError holds the exception's toString with its class name first, the form
                    // that ImagesActivity.showErrorMessage matches on.
                    lastError = e.toString();
                    // Only FileNotFoundException failures are reported remotely, tagged with the
                    // file and region. Other failures end up only in lastError.
                    if(e.toString().contains(FileNotFoundException.class.getName())) {
                        CatchException.log(String.format(Locale.ENGLISH, "File:%s, region:%s", this.fileName, this.region.getName()));
                        CatchException.logException(e);
                    }
                } finally {
                    if (input != null) {
                        try {
                            input.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    if (output != null) {
                        try {
                            output.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                            // A failed close may leave the file incomplete, so it also counts as a
                            // failure.
                            fileName = null;
                        }
                    }

                    // Deletes partial output so the exists/length check does not later take it for
                    // a cached file.
                    if (fileName == null)
                        localFile.delete();
                }
            }
            // A reported success must always leave a non-empty file behind.
            if ((fileName != null) && ((!localFile.exists()) || (localFile.length() == 0L))) {
                lastError = "An unknown error has occurred";
                fileName = null;
            }

            // On success, or when the cached file was used, this is the task's file name
            // unchanged.
            return fileName;
        }

        @Override
        protected String doInBackground(String... urls) {
            return downloadFile(urls);
        }

        /**
         * Clears the item's busy flag. outFile may be null when the task was cancelled
         * mid-download.
         */
        protected void handleCancel(String outFile) {
            // AsyncTask's default onCancelled(result) calls the no-argument onCancelled.
            super.onCancelled(outFile);

            // Like a finished task, a cancelled one no longer matches in cancelOtherDownload.
            this.fileName = "";
            GalleryController gallery = (GalleryController)listenerRef.get();
            if (gallery != null) {
                gallery.updateItemFlag(position, false);
            }
        }

        @Override
        protected void onCancelled(String outFile) {
            // Once cancel has been requested, AsyncTask calls this on the main thread instead of
            // onPostExecute.
            handleCancel(outFile);
        }

        /**
         * This is not an override. DownloadTask does not override onPostExecute, so this runs only
         * where a subclass's completion code calls it.
         */
        protected void handlePostExecute(String fileName) {
            super.onPostExecute(fileName);

            // After this, cancelOtherDownload no longer matches this finished task.
            this.fileName = "";

            GalleryController gallery = (GalleryController)listenerRef.get();
            if (gallery != null) {
                gallery.updateItemFlag(this.position, false);
            }
        }

        /**
         * Runs before the download and marks the item busy only if the file is absent. This checks
         * existence only, not length.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            GalleryController gallery = (GalleryController)this.listenerRef.get();
            // This runs on the main thread right after execute, and activityRef must still hold
            // the activity here.
            File localFile = new File(getFilePath((Context) this.activityRef.get(), this.fileName));
            if (gallery != null && !localFile.exists()) {
                gallery.updateItemFlag(this.position, true);
            }
        }
    }

    /**
     * Builds download URLs and picks a storage region from the device's country.
     */
    public static abstract class RemoteUrls {
        /**
         * Besides being the fallback for older API levels, this is the only region with S3
         * transfer acceleration enabled.
         */
        public static final AwsRegion DEFAULT_REGION = AwsRegion.US_EAST_1;

        /**
         * Returns "" on any signing failure. The download then fails when new URL("") throws,
         * which its catch block handles.
         */
        public static String createCloudFrontUrl(Context context, String key, AwsRegion region) {
            // The distribution host depends on the region, and the key pair ID comes from string
            // resources.
            String distributionDomain = getDistributionDomain(context, region);
            String publicKeyId = context.getString(R.string.aws_cloudfront_public_key_id);

            // The key is appended as given, so it must already be percent-encoded where needed.
            // The same string goes into the signed policy.
            String resourceUrl = "https://" + distributionDomain + "/" + key;

            try {
                // The private key is read and parsed from the raw resource again on every call.
                InputStream derStream = context.getResources().openRawResource(R.raw.aws_der);

                // signed URLs stay valid for 20 hours
                return CloudFrontSigner.getSignedUrl(
                        resourceUrl,
                        publicKeyId,
                        CloudFrontSigner.loadPrivateKey(derStream),
                        new java.util.Date(System.currentTimeMillis() + 72000000L)
                );
            } catch (Exception e) {
                e.printStackTrace();
                // This catches failures both in reading the key and in signing.
                return "";
            }
        }

        /**
         * The bucket comes from getBucketName. A null return makes the download fail when the URL
         * is built.
         */
        public static String createS3PresignedUrl(Context context, String key, AwsRegion region) {
            AmazonS3 s3Client;
            try {
                // A new client is built on every call. Its credentials go through
                // CredentialDecoder with the package name as the key, and S3Endpoints supplies its
                // region.
                s3Client = new AmazonS3Client(
                        new BasicAWSCredentials(
                                CredentialDecoder.decode("EEdQzQYj7Jt42oEeEhH0ViBExgzrcE4/+viYTI382fhzcTtaRIP4L8QOzT9VDjX1\n",context.getPackageName()),
                                CredentialDecoder.decode("EEdJuNEs7Ip92kAhCqG6LqhF2rSBPCyCn7TXHmgyDySIZcX2LCYHZeW+jiCUpcTMWM4hyqGiLaBb\nAkf9eoeV3E==\n", context.getPackageName())
                        ),
                        S3Endpoints.forRegion(region)
                );
                // Accelerate mode makes the SDK presign against the bucket's accelerate endpoint.
                // Only DEFAULT_REGION uses it.
                if (region.equals(DEFAULT_REGION)) {
                    s3Client.setS3ClientOptions(
                            S3ClientOptions.builder().setAccelerateModeEnabled(true).build());
                }

                // This gives the same 20-hour lifetime as the CloudFront URLs: 72,000,000 ms = 20
                // h.
                Date expiration = new Date(System.currentTimeMillis() + 72000000L);
                // The URL allows a GET of this bucket and key until expiration, with the signature
                // carried in its query string.
                return s3Client.generatePresignedUrl(
                        new GeneratePresignedUrlRequest(
                                getBucketName(region),
                                key
                        ).withMethod(HttpMethod.GET).withExpiration(expiration)

                ).toString();
            } catch (com.amazonaws.AmazonClientException e2) {
                // SDK failures and any other exception are logged the same way, and both fall
                // through to null.
                CatchException.logException(e2);
            } catch (Exception e) {
                CatchException.logException(e);
            }
            return null;
        }

        /**
         * AP_SOUTH_1 and EU_CENTRAL_1 have their own buckets. Every other region, including
         * GLOBAL, uses the base bucket.
         */
        private static String getBucketName(AwsRegion region) {
            if (region == AwsRegion.AP_SOUTH_1) {
                return "christmas-ringtones-files-ap";
            }
            if (region == AwsRegion.EU_CENTRAL_1) {
                return "christmas-ringtones-files-eu";
            }
            return "christmas-ringtones-files";
        }

        /**
         * AP_SOUTH_1 and AF_SOUTH_1 share one distribution, and US_EAST_1 and EU_CENTRAL_1 share
         * another. Everything else uses the main one.
         */
        private static String getDistributionDomain(Context context, AwsRegion region) {
            if (region == AwsRegion.AP_SOUTH_1) {
                return context.getString(R.string.aws_cloudfront_distribution_ap_af_eu_us_me);
            }
            if (region == AwsRegion.AF_SOUTH_1) {
                return context.getString(R.string.aws_cloudfront_distribution_ap_af_eu_us_me);
            }
            if (region == AwsRegion.US_EAST_1) {
                return context.getString(R.string.aws_cloudfront_distribution_eu_us);
            }
            if (region == AwsRegion.EU_CENTRAL_1) {
                return context.getString(R.string.aws_cloudfront_distribution_eu_us);
            }
            return context.getString(R.string.aws_cloudfront_distribution_main);
        }

        // maps the device's country code onto the nearest storage region
        private static AwsRegion detectRegion(Context context) {
            String dataCode = getSimCountryCode(context);
            // A null code, from no SIM, no network or an exception, skips the lists. contains
            // matches whole codes only, because the code is always two lowercase letters and list
            // entries are separated by spaces. For example, "de" misses the first four lists and
            // gets EU_CENTRAL_1.
            if (dataCode != null) {
                // The lists are checked in order and the first one containing the code wins. A
                // code that appears in no list falls through to the EEA check.
                if ("ae af am az bd bh bn bt cn cy ge hk id il in iq ir jo jp kg kh kp kr kw kz la lb lk mm mn mo mv my np om ph pk ps qa sa sg sy th tj tl tm tr tw uz vn ye".contains(dataCode)) {
                    return AwsRegion.AP_SOUTH_1;
                }
                if ("ao bf bi bj bw cd cf cg ci cm cv dj dz eg eh er et ga gh gm gn gq gw io ke km lr ls ly ma mg ml mr mu mw mz na ne ng re rw sc sd sh sl sn so ss st sz td tf tg tn tz ug yt za zm zw".contains(dataCode)) {
                    return AwsRegion.AF_SOUTH_1;
                }
                if ("ag bb bs bz ca cr cu dm gd gt hn ht jm kn lc mx ni pa sv us vc".contains(dataCode)) {
                    return AwsRegion.US_EAST_1;
                }
                if ("ai ar aw bl bm bo bq br bv cl co cw do ec fk gf gl gp gs gy ky mf mq ms pe pm pr py sr sx tc tt uy ve vg vi".contains(dataCode)) {
                    return AwsRegion.SA_EAST_1;
                }
                if ("ad al at ax ba be bg by ch cz de dk ee es fi fo fr gb gg gi gr hr hu ie im is it je li lt lu lv mc md me mk mt nl no pl pt ro rs ru se si sj sk sm ua va".contains(dataCode)) {
                    return AwsRegion.EU_CENTRAL_1;
                }
            }

            // With no usable country code, an EEA or unknown location picks Europe; otherwise
            // GLOBAL.
            if (ConsentInformation.getInstance(context).isRequestLocationInEeaOrUnknown()) {
                return AwsRegion.EU_CENTRAL_1;
            }

            // Reached, for example, by "au", which is in none of the lists above, when the consent
            // check returns false.
            return AwsRegion.GLOBAL;
        }

        /**
         * Returns a two-letter lowercase country code, or null when neither source gives one.
         */
        private static String getSimCountryCode(Context context) {
            try {
                // Any exception, such as a device with no telephony, yields null.
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

                // The SIM's country is preferred. The network's country is used only if the SIM
                // gives no two-letter code.
                String simCode = tm.getSimCountryIso();
                if (simCode != null && simCode.length() == 2) {
                    // Lower-casing with Locale.US keeps codes such as "in" and "id" intact on
                    // devices whose locale has its own casing rules, such as Turkish.
                    return simCode.toLowerCase(Locale.US);
                }

                // network country is unreliable on CDMA phones
                if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {
                    String networkCode = tm.getNetworkCountryIso();
                    if (networkCode != null && networkCode.length() == 2) {
                        return networkCode.toLowerCase(Locale.US);
                    }
                }
            }
            catch (Exception e)
            {
                // The stack trace is printed and null is returned, so region detection falls back
                // to the consent check.
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Used below API 24. Here Oceania also maps to AP_SOUTH_1, Africa and the Americas get no
         * region of their own, and the final fallback is DEFAULT_REGION instead of GLOBAL.
         */
        private static AwsRegion detectRegionLegacy(Context context) {
            String dataCode = getSimCountryCode(context);
            if (dataCode != null) {
                if ("ae af am az bd bh bn bt cn cy ge hk id il in iq ir jo jp kg kh kp kr kw kz la lb lk mm mn mo mv my np om ph pk ps qa sa sg sy th tj tl tm tr tw uz vn ye".contains(dataCode)) {
                    return AwsRegion.AP_SOUTH_1;
                }
                if ("as au cc ck cx fj fm gu hm ki mh mp nc nf nr nu nz pf pg pn pw sb tk to tv um vu wf ws".contains(dataCode)) {
                    return AwsRegion.AP_SOUTH_1;
                }
                if ("ad al at ax ba be bg by ch cz de dk ee es fi fo fr gb gg gi gr hr hu ie im is it je li lt lu lv mc md me mk mt nl no pl pt ro rs ru se si sj sk sm ua va".contains(dataCode)) {
                    return AwsRegion.EU_CENTRAL_1;
                }
            }

            // This is the same EEA fallback as in detectRegion.
            if (ConsentInformation.getInstance(context).isRequestLocationInEeaOrUnknown()) {
                return AwsRegion.EU_CENTRAL_1;
            }

            // For example, "us" or "za" matches no list here and gets DEFAULT_REGION when the
            // consent check returns false.
            return DEFAULT_REGION;
        }
    }
}
