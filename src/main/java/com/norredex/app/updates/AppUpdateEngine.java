/*
 * Checks a JSON release manifest over HTTPS and downloads the APK it announces, either whole or in
 * hashed parts, into the cache directory. It verifies the APK's size, SHA-256, package, version
 * and signing certificate, then copies it into a PackageInstaller session that the user confirms.
 * Public volatile fields (checking, busy, latest, message, percent, publishedName,
 * installComplete) carry the state that UI code reads, while check and prepare run their work on
 * one single-thread executor. The staged session survives restarts through the SharedPreferences
 * keys session, phase ("writing", "prepared", "committed"), hash, request and created. The
 * intended order is check to fill latest, prepare to stage, commit from an Activity, then result
 * when the installer's PendingIntent reaches AppUpdateActivity. cancel can stop either background
 * job.
 */
package com.norredex.app.updates;

import android.app.Activity;
import android.app.ActivityOptions;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AppUpdateEngine {
    public static final String MANIFEST = "https://updates.example/downloads/manifest.json";
    static final String RESULT = "com.norredex.app.UPDATE_RESULT";
    /**
     * Notification id that result cancels once an install outcome arrives.
     */
    static final int NOTICE = 728104;
    private static final String PREFS = "private_apk_update";
    /**
     * Upper bound on release.bytes accepted by check: 536,870,912 bytes (512 MiB).
     */
    private static final long MAX_BYTES = 512L * 1024L * 1024L;
    /**
     * Guards the test-and-set of busy and checking, so check, prepare and recover return early
     * instead of overlapping a running check or preparation.
     */
    private static final Object LOCK = new Object();
    /**
     * Check and prepare jobs both run here, so they never run at the same time and only one thread
     * at a time writes the shared connection field.
     */
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor();

    /**
     * True from the moment check is accepted until its worker job finishes, in success or failure.
     */
    public static volatile boolean checking;
    public static volatile boolean busy;
    /**
     * Set only by a successful check and cleared by any failed one, so prepare and the
     * availability tests see nothing after a failed check.
     */
    public static volatile Release latest;
    public static volatile String message = "설치 파일 정보를 확인해 주세요.";
    /**
     * -1 means no determinate progress. prepare uses 0–75 for downloading, 76 for verifying, 80–99
     * for writing the session, and 100 when the session is staged.
     */
    public static volatile int percent = -1;
    /**
     * Stays filled even when the release is rejected as older, so the button can still show the
     * published version.
     */
    public static volatile String publishedName = "";
    static volatile boolean installComplete;
    /**
     * The request in flight, so that cancel, called from another thread, can disconnect it and
     * unblock a pending read.
     */
    private static volatile HttpURLConnection connection;
    /**
     * Cleared when check or prepare starts, set by cancel, and polled through checkCancelled
     * inside every copy loop.
     */
    private static volatile boolean cancelled;

    /**
     * One parsed manifest entry. The raw JSON is kept because download and verify later read
     * downloadParts, url and the certificate fields from it.
     */
    public static final class Release {
        final JSONObject json;
        public final String name;
        public final long code;
        public final long bytes;
        public final String hash;

        /**
         * getString and getLong throw when a key is missing or of the wrong type, which makes
         * check fail with that exception's message.
         */
        Release(JSONObject value) throws Exception {
            json = value;
            name = value.getString("versionName");
            code = value.getLong("versionCode");
            bytes = value.getLong("bytes");
            // Lowercased so that comparisons with hex(), which always emits lowercase, match.
            hash = value.getString("sha256").toLowerCase(Locale.ROOT);
        }
    }

    private static SharedPreferences prefs(Context context) { return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);}
    private static File temporary(Context context) { return new File(context.getCacheDir(), "session_apk_updates");}

    /**
     * Compares numerically, part by part. For example, "1.10.0" against "1.9.3" returns a positive
     * value because 10 > 9, which string comparison would get wrong.
     */
    public static int compareVersions(String left, String right) {
        // Accepts only three dot-separated groups of 1–4 digits. "1.2", "1.2.3-beta" and the empty
        // string returned by a failed installedVersion all throw.
        if (left == null || right == null || !left.matches("[0-9]{1,4}(\\.[0-9]{1,4}){2}") || !right.matches("[0-9]{1,4}(\\.[0-9]{1,4}){2}")) {
            throw new IllegalArgumentException("버전 정보를 확인하지 못했습니다.");
        }
        String[] a = left.split("\\.");
        String[] b = right.split("\\.");
        for (int index = 0; index < 3; index++) {
            int compared = Integer.compare(Integer.parseInt(a[index]), Integer.parseInt(b[index]));
            if (compared != 0) return compared;
        }
        return 0;
    }

    /**
     * True only when the published version is strictly newer. Any exception, such as an unreadable
     * installed version, yields false.
     */
    public static boolean updateAvailable(Context context) {
        try { return latest != null && compareVersions(latest.name, installedVersion(context)) > 0; }
        catch (Exception ignored) { return false; }
    }

    /**
     * Uses >= where updateAvailable uses >, so an equal version still permits a reinstall.
     */
    public static boolean installAllowed(Context context) {
        try { return latest != null && compareVersions(latest.name, installedVersion(context)) >= 0; }
        catch (Exception ignored) { return false; }
    }

    /**
     * The first line of the label follows checking, then latest, then newer/equal. For example,
     * with latest null and checking false the label is "배포 확인".
     */
    public static String buttonText(Context context) {
        String state = checking ? "배포 확인 중" : latest == null ? "배포 확인" : updateAvailable(context) ? "업데이트" : installAllowed(context) ? "재설치" : "현재 버전 유지";
        try {
            // 게시된 버전이 설치본보다 낮으면 현재 버전을 유지합니다.
            if (!checking && !publishedName.isEmpty() && compareVersions(publishedName, installedVersion(context)) < 0) state = "현재 버전 유지";
        } catch (Exception ignored) { }
        // The second line always shows both versions. The published side reads "확인 필요" until a
        // check has stored publishedName.
        return state + "\n설치됨 v" + installedVersion(context) + "   →   배포 " + (publishedName.isEmpty() ? "확인 필요" : "v" + publishedName);
    }

    public static JSONObject releaseDisplay(Context context) {
        JSONObject state = new JSONObject();
        // A failing put is swallowed, so callers may receive an object with only the keys written
        // before the failure.
        try {
            state.put("current", installedVersion(context))
                    .put("published", publishedName)
                    .put("text", buttonText(context))
                    .put("update", updateAvailable(context))
                    .put("installAllowed", installAllowed(context))
                    .put("checking", checking)
                    .put("message", message);
        } catch (Exception ignored) { }
        return state;
    }

    public static String installedVersion(Context context) {
        // Returns "" on any failure. compareVersions rejects "", which turns the availability
        // tests into false.
        try { return installed(context).versionName; } catch (Exception ignored) { return ""; }
    }

    private static PackageInfo installed(Context context) throws Exception {
        // API 28+ requests signingInfo and older releases the legacy signatures array, matching
        // what signers reads.
        return context.getPackageManager().getPackageInfo(context.getPackageName(), Build.VERSION.SDK_INT >= 28 ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES);
    }

    /**
     * Reads the full long version code on API 28+ and the int field on earlier releases.
     */
    private static long code(PackageInfo info) { return Build.VERSION.SDK_INT >= 28 ? info.getLongVersionCode() : info.versionCode; }

    private static String hex(byte[] value) {
        StringBuilder output = new StringBuilder();
        // The & 255 drops sign extension, so byte -1 becomes "ff", not a negative number.
        for (byte item : value) output.append(String.format(Locale.ROOT, "%02x", item & 255));
        return output.toString();
    }

    /**
     * Builds the set of SHA-256 fingerprints of the APK's current signers, used for comparison
     * with another package or with a pinned fingerprint.
     */
    private static Set<String> signers(PackageInfo info) throws Exception {
        Signature[] signers = Build.VERSION.SDK_INT >= 28 && info.signingInfo != null ? info.signingInfo.getApkContentsSigners() : info.signatures;
        Set<String> output = new HashSet<>();
        if (signers != null) for (Signature signature : signers) output.add(hex(MessageDigest.getInstance("SHA-256").digest(signature.toByteArray())));
        // Throwing here means compatible can never treat two empty sets as matching signers.
        if (output.isEmpty()) throw new IOException("앱의 설치 인증서를 확인하지 못했습니다.");
        return output;
    }

    /**
     * commit() writes synchronously, so each phase is on disk before the next installer step. A
     * false result becomes an IOException that aborts the caller.
     */
    private static void save(SharedPreferences.Editor editor) throws IOException {
        if (!editor.commit()) throw new IOException("설치 준비 상태를 저장하지 못했습니다.");
    }

    /**
     * Accepts the candidate when its signer set equals the installed set. Otherwise, on API 28+
     * and only with one signer on each side, it accepts when the candidate's rotation history
     * contains every installed signer.
     */
    private static boolean compatible(PackageInfo candidate, PackageInfo installed) throws Exception {
        Set<String> installedSigners = signers(installed);
        if (signers(candidate).equals(installedSigners)) return true;
        if (Build.VERSION.SDK_INT < 28 || candidate.signingInfo == null || installed.signingInfo == null) return false;
        // Rotation history only describes single-signer APKs, so multiple signers fail here.
        if (candidate.signingInfo.hasMultipleSigners() || installed.signingInfo.hasMultipleSigners()) return false;
        Set<String> updateHistory = new HashSet<>();
        Signature[] history = candidate.signingInfo.getSigningCertificateHistory();
        if (history != null) for (Signature item : history) updateHistory.add(hex(MessageDigest.getInstance("SHA-256").digest(item.toByteArray())));
        return updateHistory.containsAll(installedSigners);
    }

    /**
     * Interruption of the worker thread counts as cancellation too.
     */
    private static void checkCancelled() throws IOException {
        if (cancelled || Thread.currentThread().isInterrupted()) throw new IOException("설치 준비를 취소했습니다.");
    }

    private static URL trusted(String value) throws Exception {
        URL base = new URL(new URL(MANIFEST).getProtocol(), new URL(MANIFEST).getHost(), "/");
        URL destination = new URL(base, value);
        // Rejects non-HTTPS, another host, any port other than default or 443, user info,
        // fragment, query, and paths outside /downloads/ and /parts/.
        if (!"https".equals(destination.getProtocol()) || !base.getHost().equals(destination.getHost()) || destination.getPort() != -1 && destination.getPort() != 443 || destination.getUserInfo() != null || destination.getRef() != null || destination.getQuery() != null || !(destination.getPath().startsWith("/downloads/") || destination.getPath().startsWith("/parts/"))) {
            throw new IOException("허용되지 않은 설치 파일 주소입니다.");
        }
        return destination;
    }

    /**
     * Returns only a connection that answered 200, which the caller must disconnect. On any
     * failure it disconnects itself and clears the shared field.
     */
    private static HttpURLConnection connect(URL url) throws Exception {
        checkCancelled();
        HttpURLConnection opened = (HttpURLConnection) url.openConnection();
        // Published before getResponseCode blocks, so cancel can also abort a connection that is
        // still waiting for a response.
        connection = opened;
        opened.setConnectTimeout(15000);
        opened.setReadTimeout(15000);
        // With redirects off, a 3xx answer is not 200 and fails, so a request cannot leave the
        // host checked by trusted.
        opened.setInstanceFollowRedirects(false);
        opened.setUseCaches(false);
        opened.setRequestProperty("Cache-Control", "no-cache");
        try {
            int status = opened.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) throw new IOException("배포 서버 응답을 확인해 주세요. (" + status + ")");
            return opened;
        } catch (Exception failure) {
            opened.disconnect();
            connection = null;
            throw failure;
        }
    }

    /**
     * Returns silently when a check or preparation is already running. The application context is
     * captured so the worker holds no Activity.
     */
    public static void check(Context context) {
        Context appContext = context.getApplicationContext();
        synchronized (LOCK) {
            if (busy || checking) return;
            installComplete = false;
            checking = true;
            cancelled = false;
        }
        WORKER.execute(() -> {
            try {
                message = "최신 설치 파일을 확인하고 있습니다.";
                percent = -1;
                HttpURLConnection opened = connect(new URL(MANIFEST));
                byte[] body;
                // The manifest body is capped at 65,536 bytes. The cap is tested before each
                // write, so the buffer never grows past it.
                try (InputStream input = opened.getInputStream(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                    byte[] buffer = new byte[4096];
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        checkCancelled();
                        if (output.size() + read > 64 * 1024) throw new IOException("배포 정보가 너무 큽니다.");
                        output.write(buffer, 0, read);
                    }
                    body = output.toByteArray();
                } finally {
                    opened.disconnect();
                    connection = null;
                }
                JSONObject value = new JSONObject(new String(body, StandardCharsets.UTF_8));
                // A manifest that reports "available": false shows its own message, or a default
                // one.
                if (!value.optBoolean("available")) throw new IOException(value.optString("message", "새 설치 파일이 아직 게시되지 않았습니다."));
                Release release = new Release(value);
                PackageInfo current = installed(appContext);
                // The manifest must name this package and give a non-blank version, a size within
                // 1..MAX_BYTES and a 64-hex-digit hash. It must not require a higher SDK or mark
                // the build debuggable or test-only.
                if (!appContext.getPackageName().equals(value.optString("applicationId")) || release.name.trim().isEmpty() || release.bytes < 1 || release.bytes > MAX_BYTES || !release.hash.matches("[a-f0-9]{64}") || value.optInt("minSdk", 1) > Build.VERSION.SDK_INT || value.optBoolean("debuggable") || value.optBoolean("testOnly")) throw new IOException("현재 앱에 맞는 배포 정보를 확인하지 못했습니다.");
                // Called only so that a malformed installed or published version throws here,
                // before anything is stored.
                compareVersions(release.name, current.versionName);
                // certificateSha256 wins over signerSha256. When both are absent the string is
                // empty, which leaves no pinned signer for verify.
                String signer = value.optString("certificateSha256", value.optString("signerSha256", "")).toLowerCase(Locale.ROOT);
                if (!signer.isEmpty() && !signer.matches("[a-f0-9]{64}")) throw new IOException("배포 인증서 정보가 올바르지 않습니다.");
                // Only validates the address. download resolves each part again.
                trusted(value.getString("url"));
                // Stored before the downgrade test, so the UI can still display a published
                // version that is rejected below.
                publishedName = release.name;
                // Both versionCode and versionName must be at least the installed values.
                if (release.code < code(current) || compareVersions(release.name, current.versionName) < 0) throw new IOException("현재 설치본보다 이전 버전은 설치하지 않습니다.");
                latest = release;
                message = "현재 v" + current.versionName + " · 배포 v" + release.name + (compareVersions(release.name, current.versionName) == 0 ? " · 재설치 가능" : " · 업데이트 가능");
            } catch (Exception failure) {
                latest = null;
                message = readable(failure);
            } finally {
                // Runs on success and failure alike, so the check flag and the shared connection
                // never stay set.
                checking = false;
                connection = null;
            }
        });
    }

    /**
     * Returns the session only when this app created it for its own package. A negative id, as
     * stored when no session exists, gives null.
     */
    private static PackageInstaller.SessionInfo owned(Context context, int id) {
        if (id < 0) return null;
        PackageInstaller installer = context.getPackageManager().getPackageInstaller();
        for (PackageInstaller.SessionInfo candidate : installer.getMySessions()) {
            if (candidate.getSessionId() == id && context.getPackageName().equals(candidate.getAppPackageName())) return candidate;
        }
        return null;
    }

    private static void clean(Context context) throws IOException {
        File directory = temporary(context);
        for (String name : new String[]{"download.part", "verified.apk"}) {
            File file = new File(directory, name);
            if (file.exists() && !file.delete()) throw new IOException("임시 설치 파일 정리를 다시 시도해 주세요.");
        }
        // A failed directory removal is ignored, unlike a failed file deletion.
        if (directory.isDirectory()) directory.delete();
    }

    /**
     * Intended for startup: it abandons every other session this app owns and drops the recorded
     * one when it is stale.
     */
    public static void recover(Context context) {
        Context appContext = context.getApplicationContext();
        synchronized (LOCK) {
            // Skips all work while a check or preparation owns the state.
            if (busy || checking) return;
            try {
                SharedPreferences values = prefs(appContext);
                int id = values.getInt("session", -1);
                PackageInstaller.SessionInfo found = owned(appContext, id);
                PackageInstaller installer = appContext.getPackageManager().getPackageInstaller();
                // Every own session other than the recorded id is abandoned, including ones left
                // without any record.
                for (PackageInstaller.SessionInfo candidate : installer.getMySessions()) {
                    if (candidate.getSessionId() != id && appContext.getPackageName().equals(candidate.getAppPackageName())) installer.abandonSession(candidate.getSessionId());
                }
                // The record is stale when its session is gone, when it stayed in "writing" (the
                // copy never finished), or when it is older than 86,400,000 ms (24 h). A missing
                // created value reads as 0 and counts as stale.
                boolean expired = id >= 0 && (found == null || "writing".equals(values.getString("phase", "")) || System.currentTimeMillis() - values.getLong("created", 0L) > 24L * 60L * 60L * 1000L);
                if (expired) {
                    if (found != null) installer.abandonSession(id);
                    save(values.edit().remove("session").remove("phase").remove("hash").remove("request"));
                }
                // Temporary files are removed whether or not the record was kept.
                clean(appContext);
            } catch (Exception failure) { message = readable(failure); }
        }
    }

    public static boolean ready(Context context) {
        Release release = latest;
        SharedPreferences values = prefs(context);
        // The stored hash must equal latest's hash, so a session staged for an earlier release
        // stops counting as ready after a check finds a different file.
        return release != null && "prepared".equals(values.getString("phase", "")) && release.hash.equals(values.getString("hash", "")) && owned(context, values.getInt("session", -1)) != null;
    }

    /**
     * Only a committed session counts as an installation in progress. A prepared one does not.
     */
    static PackageInstaller.SessionInfo activeInstallation(Context context) {
        SharedPreferences values = prefs(context);
        return "committed".equals(values.getString("phase", "")) ? owned(context, values.getInt("session", -1)) : null;
    }

    public static boolean waiting(Context context) { return activeInstallation(context) != null; }

    static int reportedInstallPercent(PackageInstaller.SessionInfo session) {
        float progress = session.getProgress();
        // NaN or zero means no progress is reported yet, and -1 tells callers to show
        // indeterminate progress.
        if (Float.isNaN(progress) || progress <= 0) return -1;
        // Capped at 99 so 100 appears only through result. For example, 0.996 rounds to 100 and is
        // shown as 99.
        return Math.min(99, Math.round(progress * 100f));
    }

    /**
     * Returns without effect when nothing has been checked or another job is running. Otherwise it
     * marks busy and stages latest in the background.
     */
    public static void prepare(Context context) {
        Context appContext = context.getApplicationContext();
        // Read before the lock, so the job stages the release known at call time even if a later
        // check replaces latest.
        Release release = latest;
        synchronized (LOCK) {
            if (busy || checking || release == null) return;
            installComplete = false;
            percent = 0;
            busy = true;
            cancelled = false;
        }
        WORKER.execute(() -> {
            // Remembers a created session id so the catch block can abandon it.
            int staged = -1;
            PackageInstaller.Session session = null;
            try {
                if (!appContext.getPackageManager().canRequestPackageInstalls()) throw new IOException("이 앱의 설치 허용 설정이 필요합니다.");
                // A session already staged for the same hash is reused instead of downloaded
                // again.
                if (ready(appContext)) { percent = 100; message = "설치 준비 완료 · Android 설치 확인을 진행해 주세요."; return; }
                if (waiting(appContext)) { message = "진행 중인 Android 설치 확인을 완료하거나 취소해 주세요."; return; }
                // Any earlier session and its preference record are dropped before a fresh
                // download.
                discard(appContext);
                clean(appContext);
                File directory = temporary(appContext);
                if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("임시 저장 공간을 만들지 못했습니다.");
                File download = new File(directory, "download.part");
                // Fills download.part and sets percent from 0 to 75.
                download(download, release);
                File verified = new File(directory, "verified.apk");
                // The file is named verified.apk only after the download has completed.
                if (!download.renameTo(verified)) throw new IOException("받은 설치 파일을 검증할 수 있도록 준비하지 못했습니다.");
                checkCancelled();
                percent = 76;
                message = "APK 크기·해시·패키지·버전·인증서를 확인합니다.";
                verify(appContext, verified, release);
                PackageInstaller installer = appContext.getPackageManager().getPackageInstaller();
                PackageInstaller.SessionParams parameters = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
                parameters.setAppPackageName(appContext.getPackageName());
                parameters.setSize(release.bytes);
                // On API 31+ the system is asked to always show its confirmation, even for an
                // update it could apply silently.
                if (Build.VERSION.SDK_INT >= 31) parameters.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_REQUIRED);
                staged = installer.createSession(parameters);
                int stagedId = staged;
                // Phase "writing" is saved before any byte reaches the session, so recover treats
                // an interrupted copy as stale. The random request token later authenticates the
                // result intent.
                save(prefs(appContext).edit().putInt("session", stagedId).putString("phase", "writing").putString("hash", "").putString("request", UUID.randomUUID().toString()).putLong("created", System.currentTimeMillis()));
                session = installer.openSession(stagedId);
                MessageDigest stagedDigest = MessageDigest.getInstance("SHA-256");
                long total = 0;
                // The session entry is opened with the exact expected length.
                try (InputStream input = new FileInputStream(verified); OutputStream output = session.openWrite("base.apk", 0, release.bytes)) {
                    byte[] buffer = new byte[65536];
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        checkCancelled();
                        total += read;
                        // Stops as soon as the source grows past the announced size.
                        if (total > release.bytes) throw new IOException("설치 자료 크기가 변경되었습니다.");
                        stagedDigest.update(buffer, 0, read);
                        output.write(buffer, 0, read);
                        // Maps the copy onto 80–99. For example, half of the file written gives 80
                        // + 9 = 89.
                        percent = 80 + (int) (total * 19 / release.bytes);
                    }
                    // Flushes the written data to storage before the session is read back.
                    session.fsync(output);
                }
                if (total != release.bytes || !release.hash.equals(hex(stagedDigest.digest()))) throw new IOException("설치 영역의 APK 검증에 실패했습니다.");
                // 세션에 기록된 내용을 다시 읽어 검증합니다.
                MessageDigest storedDigest = MessageDigest.getInstance("SHA-256");
                // The session is read back and hashed again, so a bad write is caught before the
                // phase becomes "prepared".
                long storedTotal = 0;
                try (InputStream stored = session.openRead("base.apk")) {
                    byte[] buffer = new byte[65536];
                    int read;
                    while ((read = stored.read(buffer)) != -1) {
                        checkCancelled();
                        storedTotal += read;
                        storedDigest.update(buffer, 0, read);
                    }
                }
                if (storedTotal != release.bytes || !release.hash.equals(hex(storedDigest.digest()))) throw new IOException("저장된 설치 영역의 APK 검증에 실패했습니다.");
                // Reports the staging as complete to the installer.
                session.setStagingProgress(1.0f);
                // Closed and nulled here, so the catch block does not close it a second time.
                session.close();
                session = null;
                checkCancelled();
                // The cache copy is no longer needed once the session holds the verified bytes.
                clean(appContext);
                // From here on ready() is true for this release.
                save(prefs(appContext).edit().putString("phase", "prepared").putString("hash", release.hash));
                percent = 100;
                message = "설치 준비 완료 · Android 설치 확인을 진행해 주세요.";
            } catch (Exception failure) {
                // Each cleanup step swallows its own failure, so the user message always comes
                // from the original failure.
                try { if (session != null) session.close(); } catch (Exception ignored) { }
                if (staged >= 0) {
                    try { appContext.getPackageManager().getPackageInstaller().abandonSession(staged); } catch (Exception ignored) { }
                }
                try { discard(appContext); } catch (Exception ignored) { }
                // A cancelled run reports a fixed message, not the exception text that the
                // disconnect produced.
                message = cancelled ? "설치 준비를 취소했습니다." : readable(failure);
                percent = -1;
            } finally {
                // busy is cleared last, after cleanup, so a new prepare cannot start while files
                // are still being removed.
                try { clean(appContext); } catch (Exception failure) { message = readable(failure); }
                connection = null;
                busy = false;
            }
        });
    }

    /**
     * Writes all parts in order into target and checks each part's size and SHA-256.
     */
    private static void download(File target, Release release) throws Exception {
        JSONArray parts = release.json.optJSONArray("downloadParts");
        // Without downloadParts, the whole file is treated as one part built from url, bytes and
        // sha256.
        if (parts == null || parts.length() == 0) parts = new JSONArray().put(new JSONObject().put("path", release.json.getString("url")).put("bytes", release.bytes).put("sha256", release.hash));
        // At most 1024 parts are accepted.
        if (parts.length() > 1024) throw new IOException("설치 파일의 분할 정보를 확인해 주세요.");
        message = "설치 자료를 앱 전용 임시 저장소로 내려받습니다.";
        try (RandomAccessFile output = new RandomAccessFile(target, "rw")) {
            output.setLength(0);
            long completed = 0;
            for (int index = 0; index < parts.length(); index++) {
                JSONObject part = parts.getJSONObject(index);
                long expectedSize = part.getLong("bytes");
                String expectedHash = part.getString("sha256").toLowerCase(Locale.ROOT);
                URL partUrl = trusted(part.getString("path"));
                // A part must fit in the bytes still missing. For example, with release.bytes 100
                // and a first part of 60, the next part may be at most 40.
                if (expectedSize < 1 || expectedSize > release.bytes - completed || !expectedHash.matches("[a-f0-9]{64}")) throw new IOException("설치 파일의 분할 정보가 올바르지 않습니다.");
                Exception partFailure = null;
                // Each part gets up to three attempts. A success breaks out with partFailure
                // cleared.
                for (int attempt = 0; attempt < 3; attempt++) {
                    checkCancelled();
                    // Truncates back to the end of the last good part, so a failed attempt leaves
                    // no partial data behind.
                    output.setLength(completed);
                    output.seek(completed);
                    HttpURLConnection partConnection = null;
                    try {
                        partConnection = connect(partUrl);
                        MessageDigest partHash = MessageDigest.getInstance("SHA-256");
                        long read = 0;
                        try (InputStream input = partConnection.getInputStream()) {
                            byte[] buffer = new byte[65536];
                            int count;
                            while ((count = input.read(buffer)) != -1) {
                                checkCancelled();
                                read += count;
                                if (read > expectedSize) throw new IOException("설치 자료 크기가 다릅니다.");
                                output.write(buffer, 0, count);
                                partHash.update(buffer, 0, count);
                                // Maps overall progress onto 0–75. For example, 50 of 200 bytes
                                // gives 18.
                                percent = (int) ((completed + read) * 75 / release.bytes);
                            }
                        }
                        if (read != expectedSize || !expectedHash.equals(hex(partHash.digest()))) throw new IOException("내려받은 설치 자료 검증에 실패했습니다.");
                        partFailure = null;
                        break;
                    } catch (Exception failure) {
                        // The failure is kept so it can be rethrown once the attempts run out.
                        partFailure = failure;
                        // 취소된 경우 다시 시도하지 않습니다.
                        checkCancelled();
                    } finally {
                        if (partConnection != null) partConnection.disconnect();
                        connection = null;
                    }
                }
                // After three failed attempts, the last failure aborts the whole download.
                if (partFailure != null) throw partFailure;
                completed += expectedSize;
            }
            // The parts must add up exactly to the announced size.
            if (completed != release.bytes) throw new IOException("설치 파일을 끝까지 받지 못했습니다.");
            // Forces the file to disk before it is renamed and verified.
            output.getFD().sync();
        }
    }

    /**
     * Checks the complete file against the manifest, independently of the per-part hashes, and
     * then inspects the archive itself.
     */
    private static void verify(Context context, File file, Release release) throws Exception {
        // The size is compared first, which avoids hashing a file of the wrong size.
        if (file.length() != release.bytes) throw new IOException("APK 크기가 배포 정보와 다릅니다.");
        MessageDigest hash = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[65536];
            int read;
            while ((read = input.read(buffer)) != -1) {
                checkCancelled();
                hash.update(buffer, 0, read);
            }
        }
        if (!release.hash.equals(hex(hash.digest()))) throw new IOException("APK SHA-256 검증에 실패했습니다.");
        // The same certificate flag as installed is used, so signers reads the same kind of data
        // for both packages.
        PackageInfo archive = context.getPackageManager().getPackageArchiveInfo(file.getAbsolutePath(), Build.VERSION.SDK_INT >= 28 ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES);
        PackageInfo installedInfo = installed(context);
        // When the manifest pins a signer, that fingerprint must be among the archive's signers.
        // An empty value skips this test.
        String expectedSigner = release.json.optString("certificateSha256", release.json.optString("signerSha256", "")).toLowerCase(Locale.ROOT);
        // The archive must match this package and the manifest's versionCode and versionName, not
        // be older than the installed code, be signed compatibly, fit this device's SDK, and be
        // neither debuggable nor test-only.
        if (archive == null || !context.getPackageName().equals(archive.packageName) || code(archive) != release.code || !release.name.equals(archive.versionName) || release.code < code(installedInfo) || !compatible(archive, installedInfo) || !expectedSigner.isEmpty() && !signers(archive).contains(expectedSigner) || archive.applicationInfo == null || archive.applicationInfo.minSdkVersion > Build.VERSION.SDK_INT || (archive.applicationInfo.flags & (ApplicationInfo.FLAG_DEBUGGABLE | ApplicationInfo.FLAG_TEST_ONLY)) != 0) {
            throw new IOException("앱 패키지·버전·설치 인증서가 현재 설치본과 맞지 않습니다. 기존 앱은 유지합니다.");
        }
    }

    /**
     * Safe to call from any thread. The disconnect unblocks a waiting read, and the flag stops the
     * next loop iteration.
     */
    public static void cancel() {
        cancelled = true;
        HttpURLConnection active = connection;
        // Copied to a local first because the worker can clear the field at any moment.
        if (active != null) active.disconnect();
    }

    /**
     * Abandons the recorded session if this app owns it, then removes temporary files and the
     * preference record.
     */
    public static void discard(Context context) throws Exception {
        SharedPreferences values = prefs(context);
        int id = values.getInt("session", -1);
        try {
            // Cleanup runs even if abandoning throws. The record is removed only when both steps
            // succeed.
            if (owned(context, id) != null) context.getPackageManager().getPackageInstaller().abandonSession(id);
        } finally { clean(context); }
        // Removes exactly the four keys that prepare and commit write.
        save(values.edit().remove("session").remove("phase").remove("hash").remove("request"));
    }

    /**
     * Runs on the caller's thread. It hands the staged session to the installer and then starts
     * the monitoring service.
     */
    public static void commit(Activity activity) {
        synchronized (LOCK) {
            try {
                // Rejects a session that no longer matches latest or has disappeared.
                if (!ready(activity)) throw new IOException("설치 준비가 만료되었습니다. 다시 준비해 주세요.");
                if (!activity.getPackageManager().canRequestPackageInstalls()) throw new IOException("이 앱의 설치 허용 설정이 필요합니다.");
                SharedPreferences values = prefs(activity);
                int id = values.getInt("session", -1);
                // The session id is put into the data URI, and the request code below also uses
                // it. Intents for different sessions therefore stay distinct, and
                // FLAG_UPDATE_CURRENT only replaces one for the same session.
                Intent result = new Intent(activity, AppUpdateActivity.class).setAction(RESULT).setData(Uri.parse(activity.getPackageName() + ".update://result/" + id)).putExtra("request", values.getString("request", "")).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // On API 31+ the PendingIntent is made mutable, which lets PackageInstaller add
                // its status, session id and confirmation extras.
                int mutable = Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT;
                Bundle launchOptions = null;
                // These launch options let the installer's callback open AppUpdateActivity from
                // the background.
                if (Build.VERSION.SDK_INT >= 35) {
                    ActivityOptions options = ActivityOptions.makeBasic();
                    // Android 16의 새 명시 정책이 없는 Android 15에서도 시스템이 결과 화면을 실행할 수 있게 합니다.
                    // 3 = ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOW_ALWAYS (API 36; the build compiles against API 35).
                    options.setPendingIntentCreatorBackgroundActivityStartMode(Build.VERSION.SDK_INT >= 36 ? 3 : ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED);
                    launchOptions = options.toBundle();
                }
                // The session id doubles as the request code.
                PendingIntent pending = PendingIntent.getActivity(activity, id, result, mutable, launchOptions);
                installComplete = false;
                // Saved before the session is committed, so activeInstallation already reports it
                // while the installer works.
                save(values.edit().putString("phase", "committed"));
                // The session closes right after commit. The outcome arrives later through the
                // pending intent.
                try (PackageInstaller.Session session = activity.getPackageManager().getPackageInstaller().openSession(id)) { session.commit(pending.getIntentSender()); }
                message = "Android가 설치를 처리하고 있습니다. 승인 창이 표시되면 ‘설치’를 눌러 주세요.";
            } catch (Exception failure) {
                message = readable(failure);
                try { discard(activity); clean(activity); } catch (Exception ignored) { }
                return;
            }
        }
        // Runs outside the lock, and only after a successful commit.
        try {
            activity.startForegroundService(new Intent(activity, AppUpdateService.class).setAction(AppUpdateService.MONITOR_INSTALL));
        } catch (IllegalStateException | SecurityException ignored) {
            // 결과 화면을 여는 경로는 배경 서비스가 없어도 계속 동작합니다.
        }
    }

    /**
     * Handles the installer's callback. When the user still has to act, it opens the system
     * confirmation. Any final status is turned into a message and clears the stored state.
     */
    static void result(Activity activity, Intent intent) {
        if (!RESULT.equals(intent.getAction())) return;
        SharedPreferences values = prefs(activity);
        int returned = intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1);
        String expected = values.getString("request", "");
        // Drops callbacks whose session id or request token does not match the stored record, such
        // as a result for an older or discarded session.
        if (returned < 0 || returned != values.getInt("session", -1) || expected.isEmpty() || !expected.equals(intent.getStringExtra("request"))) return;
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        // Pending user action leaves phase at "committed", and a later callback carries the final
        // status.
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent confirm;
            // API 33+ uses the typed getParcelableExtra, while older releases need the deprecated
            // untyped form.
            if (Build.VERSION.SDK_INT >= 33) confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
            else { @SuppressWarnings("deprecation") Intent legacy = intent.getParcelableExtra(Intent.EXTRA_INTENT); confirm = legacy; }
            try {
                if (confirm == null) throw new IOException("Android 설치 확인 화면이 없습니다.");
                activity.startActivity(confirm);
            } catch (Exception failure) {
                try { discard(activity); } catch (Exception ignored) { message = readable(failure); return; }
                message = readable(failure);
            }
            return;
        }
        // Known failure codes get specific text. Any other status shows its number.
        String text = switch (status) {
            case PackageInstaller.STATUS_SUCCESS -> "설치가 완료되었습니다. 기존 앱 데이터는 유지됩니다.";
            case PackageInstaller.STATUS_FAILURE_STORAGE -> "설치 저장 공간이 부족합니다.";
            case PackageInstaller.STATUS_FAILURE_ABORTED -> "설치를 취소했습니다.";
            case PackageInstaller.STATUS_FAILURE_CONFLICT -> "기존 앱과 설치 파일이 호환되지 않습니다. 기존 앱은 삭제하지 않습니다.";
            case PackageInstaller.STATUS_FAILURE_BLOCKED -> "기기의 설치 허용 설정을 확인해 주세요.";
            default -> "설치하지 못했습니다. 다시 준비해 주세요. (상태 " + status + ")";
        };
        try {
            // A successful install only forgets the record, while a failed one also abandons the
            // session through discard.
            if (status == PackageInstaller.STATUS_SUCCESS) save(values.edit().remove("session").remove("phase").remove("hash").remove("request"));
            else discard(activity);
            clean(activity);
        } catch (Exception failure) { text += " " + readable(failure); }
        // apply() saves in the background. Nothing in this code waits for last_result.
        values.edit().putString("last_result", text).apply();
        // Removes the progress notification whatever the outcome.
        activity.getSystemService(NotificationManager.class).cancel(NOTICE);
        // Set only on success, and reset by check, prepare and commit.
        installComplete = status == PackageInstaller.STATUS_SUCCESS;
        percent = -1;
        message = text;
    }

    /**
     * Exceptions without a message fall back to a generic retry hint.
     */
    private static String readable(Exception failure) { return failure.getMessage() == null ? "설치 자료를 준비하지 못했습니다. 다시 시도해 주세요." : failure.getMessage(); }
}
