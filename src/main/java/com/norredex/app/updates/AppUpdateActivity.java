/*
 * Shows the installed and published versions and drives preparing and installing an update through
 * the static state of AppUpdateEngine. A self-rescheduling runnable polls the engine every 200 ms
 * while the screen is resumed, repaints the text, progress and buttons, and also advances the
 * automatic install flow. The install button sets autoInstall and calls begin. Begin either asks
 * for permission to install unknown apps, commits a package that is already ready, or starts the
 * foreground service and engine preparation. Three flags survive recreation through the saved
 * state, and intents carrying the engine's RESULT action go to its result handler instead of
 * starting a check.
 */
package com.norredex.app.updates;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.content.res.ColorStateList;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Locale;

public final class AppUpdateActivity extends Activity {
	/**
	 * Set true in onResume and false in onPause; volatile, so a read on another thread sees the
	 * latest write.
	 */
	static volatile boolean visible;

	private final Handler handler = new Handler(Looper.getMainLooper());
	// Refreshes the screen from the engine state every 200 ms while the activity is shown.
	private final Runnable paint = new Runnable() {
		// Derives every widget's state from the engine flags on each tick, so nothing here caches
		// engine state between ticks.
		@Override public void run() {
			// Stops the loop once the activity is going away; onPause also removes pending posts.
			if (isFinishing() || isDestroyed()) return;
			final PackageInstaller.SessionInfo active = AppUpdateEngine.activeInstallation(AppUpdateActivity.this);
			final boolean preparing = AppUpdateEngine.busy || AppUpdateEngine.checking;
			final boolean installing = active != null;
			// Ready means the engine reports a finished install and nothing is being checked,
			// prepared or installed.
			final boolean ready = AppUpdateEngine.installComplete && !preparing && !installing;
			final int activeProgress = installing ? AppUpdateEngine.reportedInstallPercent(active) : -1;
			// Picks the shown percent: the active session's progress, 100 when ready, the engine
			// percent while checking or preparing, or -1 for an indeterminate bar. Example: a
			// session reporting 40 shows 40%; preparing at 25 shows 25%.
			final int visiblePercent = installing ? activeProgress : ready ? 100 : preparing ? AppUpdateEngine.percent : -1;
			status.setText(AppUpdateEngine.message);
			progress.setVisibility(preparing || installing || ready ? View.VISIBLE : View.GONE);
			progress.setIndeterminate(visiblePercent < 0);
			// Skips an unchanged value so the animated update does not run again on every tick.
			if (visiblePercent >= 0 && progress.getProgress() != visiblePercent) {
				progress.setProgress(visiblePercent, true);
			}
			final AppUpdateEngine.Release release = AppUpdateEngine.latest;
			version.setText("v" + AppUpdateEngine.installedVersion(AppUpdateActivity.this));
			published.setText(AppUpdateEngine.publishedName.isEmpty() ? (AppUpdateEngine.checking ? "확인 중" : "확인 필요") : "v" + AppUpdateEngine.publishedName);
			final boolean update = AppUpdateEngine.updateAvailable(AppUpdateActivity.this) && !AppUpdateEngine.checking;
			stateTag.setText(AppUpdateEngine.checking ? "확인 중" : update ? "새 버전" : AppUpdateEngine.installAllowed(AppUpdateActivity.this) ? "최신 버전" : "확인 필요");
			stateTag.setTextColor(update ? AppUpdateUi.ACCENT : AppUpdateUi.MUTED);
			// Divides by 1,048,576 to get megabytes; 15,728,640 bytes prints as 15.0.
			size.setText(release == null ? "배포 정보를 확인해 주세요." : String.format(Locale.KOREA, "설치 자료 %.1f MB · 임시 파일 자동 정리", release.bytes / 1_048_576D));
			stage.setText(installing ? "Android 설치 진행" : ready ? "설치 완료" : AppUpdateEngine.checking ? "배포 버전 확인" : AppUpdateEngine.busy ? "설치 자료 준비" : "설치 상태");
			amount.setText(visiblePercent >= 0 ? visiblePercent + "%" : "");
			// Disabled while any work is in flight or an automatic install is pending, so a second
			// tap cannot start a parallel round.
			install.setEnabled(AppUpdateEngine.installAllowed(AppUpdateActivity.this) && !autoInstall && !preparing && !installing);
			install.setText(AppUpdateEngine.checking ? "배포 확인 중" : AppUpdateEngine.busy ? "설치 준비 중" : installing ? "Android 설치 진행 중" : AppUpdateUi.action(AppUpdateActivity.this));
			AppUpdateUi.button(install, update, false);
			retry.setEnabled(!autoInstall && !preparing && !installing);
			// Acts only when the engine is idle. It commits a ready package, or starts preparation
			// once if a release is known. Otherwise it gives up: preparation already ran without
			// yielding a ready package, no release exists, or a session is running.
			if (autoInstall && !AppUpdateEngine.busy && !AppUpdateEngine.checking) {
				if (AppUpdateEngine.ready(AppUpdateActivity.this)) { autoInstall = false; AppUpdateEngine.commit(AppUpdateActivity.this); }
				else if (release != null && !preparingRequested && !installing) begin();
				else if (preparingRequested || release == null || installing) autoInstall = false;
			}
			// Reschedules itself; onResume and onPause keep only one copy pending.
			handler.postDelayed(this, 200);
		}
	};

	private ProgressBar progress;
	private TextView status;
	private TextView size;
	private TextView stage;
	private TextView amount;
	private TextView version;
	private TextView published;
	private TextView stateTag;
	private Button install;
	private Button retry;
	/**
	 * True while the screen should move on to installing without another tap.
	 */
	private boolean autoInstall;
	/**
	 * Marks that begin already started preparation this round, so the paint loop does not start it
	 * again.
	 */
	private boolean preparingRequested;
	/**
	 * Set while the system settings screen for unknown-app installs is open; onResume acts on it.
	 */
	private boolean waitingPermission;

	public static void open(Context context) {
		final Intent intent = new Intent(context, AppUpdateActivity.class);
		// Starting an activity from a non-Activity context needs a new task.
		if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/**
	 * CLEAR_TOP with SINGLE_TOP lets a running instance receive this through onNewIntent instead
	 * of stacking a second screen.
	 */
	static Intent prepared(Context context) {
		return new Intent(context, AppUpdateActivity.class).putExtra("install_prepared", true).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
	}

	@Override public void onCreate(Bundle state) {
		super.onCreate(state);
		// Saved flags take precedence over the launch intent. Otherwise a RESULT intent is handed
		// to the engine, and any other launch reads the prepared extra.
		if (state != null) {
			autoInstall = state.getBoolean("auto");
			preparingRequested = state.getBoolean("started");
			waitingPermission = state.getBoolean("permission");
		} else if (AppUpdateEngine.RESULT.equals(getIntent().getAction())) {
			AppUpdateEngine.result(this, getIntent());
		} else autoInstall = getIntent().getBooleanExtra("install_prepared", false);
		// Runs on every creation, before the UI is built and before the first paint tick reads
		// engine state.
		AppUpdateEngine.recover(this);
		getWindow().setStatusBarColor(AppUpdateUi.BACKGROUND);
		getWindow().setNavigationBarColor(AppUpdateUi.BACKGROUND);
		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);

		final ScrollView scroll = new ScrollView(this);
		scroll.setBackgroundColor(AppUpdateUi.BACKGROUND);
		scroll.setFillViewport(false);
		scroll.setClipToPadding(false);
		final LinearLayout root = AppUpdateUi.column(this);
		final int pad = AppUpdateUi.dp(this, 20);
		root.setPadding(pad, pad, pad, pad);
		scroll.addView(root);
		// Centers content in a column of at most 620 dp. If widthPixels is 2000 and maxWidth comes
		// out as 1240, each side gets 380 extra pixels; on narrower screens the negative result
		// clamps to 0.
		root.setOnApplyWindowInsetsListener((view, insets) -> {
			final DisplayMetrics metrics = getResources().getDisplayMetrics();
			final int maxWidth = AppUpdateUi.dp(this, 620);
			final int horizontal = Math.max(0, (metrics.widthPixels - maxWidth) / 2);
			// API 30 and up reads typed insets, which include the display cutout; older releases
			// use the system window insets.
			if (Build.VERSION.SDK_INT >= 30) {
				final Insets safe = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
				view.setPadding(safe.left + pad + horizontal, safe.top + pad, safe.right + pad + horizontal, pad + safe.bottom);
				return insets;
			}
			view.setPadding(insets.getSystemWindowInsetLeft() + pad + horizontal, insets.getSystemWindowInsetTop() + pad, insets.getSystemWindowInsetRight() + pad + horizontal, pad + insets.getSystemWindowInsetBottom());
			return insets;
		});

		final LinearLayout heading = new LinearLayout(this);
		heading.setGravity(Gravity.CENTER_VERTICAL);
		final ImageView icon = new ImageView(this);
		icon.setImageDrawable(getApplicationInfo().loadIcon(getPackageManager()));
		icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
		heading.addView(icon, new LinearLayout.LayoutParams(AppUpdateUi.dp(this, 44), AppUpdateUi.dp(this, 44)));
		final LinearLayout title = AppUpdateUi.column(this);
		title.addView(AppUpdateUi.text(this, getApplicationInfo().loadLabel(getPackageManager()).toString(), 20, AppUpdateUi.INK, true));
		title.addView(AppUpdateUi.text(this, "앱 설치 · 업데이트", 12, AppUpdateUi.MUTED, false));
		final LinearLayout.LayoutParams titleWeight = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
		titleWeight.setMarginStart(AppUpdateUi.dp(this, 12));
		heading.addView(title, titleWeight);
		AppUpdateUi.add(root, heading, 0);
		AppUpdateUi.add(root, AppUpdateUi.text(this, "앱을 최신 상태로", 25, AppUpdateUi.INK, true), 24);
		AppUpdateUi.add(root, AppUpdateUi.text(this, "버전을 확인하고 안전하게 설치하세요.", 14, AppUpdateUi.MUTED, false), 4);

		final LinearLayout version = AppUpdateUi.card(this);
		final LinearLayout versionHead = new LinearLayout(this);
		versionHead.setGravity(Gravity.CENTER_VERTICAL);
		versionHead.addView(AppUpdateUi.text(this, "버전 정보", 13, AppUpdateUi.INK, true), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		stateTag = AppUpdateUi.text(this, "확인 중", 11, AppUpdateUi.ACCENT, true);
		stateTag.setPadding(AppUpdateUi.dp(this, 9), AppUpdateUi.dp(this, 4), AppUpdateUi.dp(this, 9), AppUpdateUi.dp(this, 4));
		stateTag.setBackground(AppUpdateUi.surface(this, 0xffeaf0f4, 0, 8));
		versionHead.addView(stateTag);
		version.addView(versionHead);
		final LinearLayout compare = new LinearLayout(this);
		compare.setGravity(Gravity.CENTER_VERTICAL);
		final LinearLayout installed = AppUpdateUi.column(this);
		installed.addView(AppUpdateUi.text(this, "설치 버전", 11, AppUpdateUi.MUTED, false));
		// The local card variable named version shadows the field, so the field needs this.
		this.version = AppUpdateUi.text(this, "", 23, AppUpdateUi.INK, true);
		installed.addView(this.version);
		compare.addView(installed, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		final TextView flow = AppUpdateUi.text(this, "→", 20, AppUpdateUi.MUTED, false);
		flow.setGravity(Gravity.CENTER);
		compare.addView(flow, new LinearLayout.LayoutParams(AppUpdateUi.dp(this, 34), ViewGroup.LayoutParams.WRAP_CONTENT));
		final LinearLayout remote = AppUpdateUi.column(this);
		remote.addView(AppUpdateUi.text(this, "배포 버전", 11, AppUpdateUi.MUTED, false));
		published = AppUpdateUi.text(this, "확인 중", 23, AppUpdateUi.ACCENT, true);
		remote.addView(published);
		compare.addView(remote, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		AppUpdateUi.add(version, compare, 14);
		size = AppUpdateUi.text(this, "배포 정보를 확인하고 있습니다.", 12, AppUpdateUi.MUTED, false);
		AppUpdateUi.add(version, size, 12);
		AppUpdateUi.add(root, version, 18);

		final LinearLayout task = AppUpdateUi.card(this);
		final LinearLayout taskHead = new LinearLayout(this);
		taskHead.setGravity(Gravity.CENTER_VERTICAL);
		stage = AppUpdateUi.text(this, "설치 상태", 13, AppUpdateUi.INK, true);
		taskHead.addView(stage, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		amount = AppUpdateUi.text(this, "", 12, AppUpdateUi.ACCENT, true);
		taskHead.addView(amount);
		task.addView(taskHead);
		status = AppUpdateUi.text(this, "", 14, AppUpdateUi.MUTED, false);
		AppUpdateUi.add(task, status, 8);
		progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
		progress.setMax(100);
		progress.setProgressTintList(ColorStateList.valueOf(AppUpdateUi.ACCENT));
		progress.setIndeterminateTintList(ColorStateList.valueOf(AppUpdateUi.ACCENT));
		progress.setProgressBackgroundTintList(ColorStateList.valueOf(AppUpdateUi.EDGE));
		final LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(-1, AppUpdateUi.dp(this, 7));
		progressParams.topMargin = AppUpdateUi.dp(this, 13);
		task.addView(progress, progressParams);
		AppUpdateUi.add(root, task, 12);

		install = new Button(this);
		install.setEnabled(false);
		AppUpdateUi.button(install, false, false);
		// Clears preparingRequested so this tap may start a fresh preparation.
		install.setOnClickListener(view -> { autoInstall = true; preparingRequested = false; begin(); });
		AppUpdateUi.add(root, install, 16);

		final LinearLayout actions = new LinearLayout(this);
		retry = new Button(this);
		retry.setText("다시 확인");
		AppUpdateUi.button(retry, false, false);
		retry.setOnClickListener(view -> {
			// Ignored while anything runs, waits or auto-installs; recover is called before check.
			if (!autoInstall && !AppUpdateEngine.busy && !AppUpdateEngine.checking && !AppUpdateEngine.waiting(this)) {
				AppUpdateEngine.recover(this);
				AppUpdateEngine.check(this);
			}
		});
		actions.addView(retry, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		final Button close = new Button(this);
		close.setText("닫기");
		AppUpdateUi.button(close, false, false);
		close.setOnClickListener(view -> close());
		final LinearLayout.LayoutParams closeParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
		closeParams.setMarginStart(AppUpdateUi.dp(this, 8));
		actions.addView(close, closeParams);
		AppUpdateUi.add(root, actions, 8);

		final TextView notice = AppUpdateUi.text(this, "기존 앱 데이터는 그대로 유지됩니다.\n설치용 APK는 다운로드 폴더에 저장하지 않고, 임시 파일은 자동 정리합니다.", 12, AppUpdateUi.MUTED, false);
		notice.setLineSpacing(AppUpdateUi.dp(this, 3), 1f);
		AppUpdateUi.add(root, notice, 16);
		setContentView(scroll);

		// No initial check while work is running or waiting, or when the screen was opened to
		// deliver a RESULT.
		if (!AppUpdateEngine.busy && !AppUpdateEngine.checking && !AppUpdateEngine.waiting(this) && !AppUpdateEngine.RESULT.equals(getIntent().getAction())) AppUpdateEngine.check(this);
	}

	private void begin() {
		// Preparing needs a known release and an idle engine.
		if (AppUpdateEngine.latest == null || AppUpdateEngine.checking || AppUpdateEngine.busy) return;
		// Without install permission, opens the per-app settings screen and drops autoInstall;
		// onResume restores it only if permission was then granted.
		if (!getPackageManager().canRequestPackageInstalls()) {
			waitingPermission = true;
			autoInstall = false;
			try {
				startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + getPackageName())));
			} catch (Exception ignored) {
				// No settings screen could be opened, so nothing will come back to resume; a
				// message is left for the paint loop to show.
				waitingPermission = false;
				AppUpdateEngine.message = "Android의 ‘이 출처 허용’ 설정을 확인해 주세요.";
			}
			return;
		}
		// An already prepared package is committed directly without preparing again.
		if (AppUpdateEngine.ready(this)) {
			autoInstall = false;
			AppUpdateEngine.commit(this);
			return;
		}
		preparingRequested = true;
		try {
			// The service is started before preparation. If either call throws, both flags are
			// reset so the button and the paint loop return to idle.
			startForegroundService(new Intent(this, AppUpdateService.class));
			AppUpdateEngine.prepare(this);
		} catch (Exception failure) {
			autoInstall = false;
			preparingRequested = false;
			AppUpdateEngine.message = "설치 준비를 시작하지 못했습니다. 화면을 연 상태에서 다시 시도해 주세요.";
		}
	}

	@Override protected void onResume() {
		super.onResume();
		visible = true;
		// Removing before posting keeps exactly one paint loop pending across repeated resumes.
		handler.removeCallbacks(paint);
		// Returning from the permission screen: continues the install if it was granted, otherwise
		// asks the user to tap again.
		if (waitingPermission) {
			waitingPermission = false;
			if (getPackageManager().canRequestPackageInstalls()) {
				autoInstall = true;
				preparingRequested = false;
				begin();
			}
			else AppUpdateEngine.message = "이 앱의 설치를 허용한 뒤 다시 눌러 주세요.";
		}
		handler.post(paint);
	}

	@Override protected void onPause() {
		visible = false;
		handler.removeCallbacks(paint);
		super.onPause();
	}

	@Override protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Updates getIntent so later reads see this intent rather than the launch one.
		setIntent(intent);
		if (AppUpdateEngine.RESULT.equals(intent.getAction())) {
			// A delivered install result ends the automatic flow before the engine processes it.
			autoInstall = false;
			AppUpdateEngine.result(this, intent);
		} else if (intent.getBooleanExtra("install_prepared", false)) {
			autoInstall = true;
			preparingRequested = false;
			// Re-checks so the paint loop can install once the check ends; skipped while
			// preparation is busy.
			if (!AppUpdateEngine.busy) AppUpdateEngine.check(this);
		}
	}

	@Override protected void onSaveInstanceState(Bundle state) {
		state.putBoolean("auto", autoInstall);
		state.putBoolean("started", preparingRequested);
		state.putBoolean("permission", waitingPermission);
		super.onSaveInstanceState(state);
	}

	@Override public void onBackPressed() { close(); }

	private void close() {
		// Only preparation asks for confirmation; closing during a check or an installer session
		// just finishes. Confirming also clears autoInstall and cancels the engine.
		final boolean working = AppUpdateEngine.busy;
		if (working) {
			new AlertDialog.Builder(this)
				.setMessage("설치 자료 준비를 취소할까요?")
				.setNegativeButton("계속 준비", null)
				.setPositiveButton("취소", (dialog, which) -> { autoInstall = false; AppUpdateEngine.cancel(); finish(); })
				.show();
		} else finish();
	}
}
