/*
 * Installs itself as the default uncaught exception handler. Each crash's stack trace, with its
 * causes and device info, goes into a timestamped ".cr" file under a "crush" folder, and the same
 * text is sent as a feedback message in the background. init must run first: it sets the context
 * that every path lookup uses, prunes old crash files and keeps the previous default handler. A
 * crash within 30 seconds of the last recorded one goes to that previous handler when one exists;
 * otherwise the process waits and kills itself. getAllExceptionInfo later gathers the stored
 * reports into one buffer and deletes each file it reads.
 */
package com.mivevex.app3.util;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.mivevex.app3.R;
import com.mivevex.app3.TrackRApplication;
import com.mivevex.app3.network.UserFeedbackCommand;
import com.mivevex.app3.prefs.PrefsManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
	private static CrashHandler instance;
	private Context mContext;
	private Map<String, String> infos = new HashMap<String, String>();
	public static final String TAG = "CrashHandler";
	
	public static final String LINE_SPLITTER = "\r\n";
	/**
	 * Appended after each file name in getAllExceptionInfo to mark where that file's content
	 * begins.
	 */
	private static String LINE_BETWEEN_EXCEPT_FILE = "---------------------start---";
	
	private static String CRASH_REPORTER_EXTENSION = ".cr";
	/**
	 * Upper bound on ".cr" files left by removeUpdatedCrashFile when init runs.
	 */
	private static int    MAX_RESV_CRASHFILE_NUM  = 10;

	private Thread.UncaughtExceptionHandler mDefaultHandler;

	/**
	 * Uses '&' between fields, and the zero-padded fields make names sort in time order.
	 */
	private DateFormat formatter = new SimpleDateFormat("yyyy&MM&dd&HH&mm&ss.SSS");

	private CrashHandler() {

	}

	public static CrashHandler getInstance() {
		if (instance == null)
			instance = new CrashHandler();

		return instance;
	}

	/**
	 * mContext must be set before removeUpdatedCrashFile, because getCrashFilePath reads it. The
	 * old default handler is saved before being replaced so that uncaughtException can hand
	 * crashes on to it.
	 */
	public void init(Context context) {
		mContext = context;
		removeUpdatedCrashFile();
		mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	/**
	 * Deletes the leading entries of the list from Utils.getPathSortedFiles so that ten remain;
	 * with 13 files, indexes 0 to 2 are deleted.
	 */
	void removeUpdatedCrashFile() {
		File crashFileDir = getCrashFilePath();
		if (crashFileDir == null) {
			return;
		}
		String[] filenames = Utils.getPathSortedFiles(
				crashFileDir.getPath(), CRASH_REPORTER_EXTENSION);
		if (filenames != null && filenames.length > MAX_RESV_CRASHFILE_NUM) {
			for (int i = 0; i < (filenames.length - MAX_RESV_CRASHFILE_NUM); i++) {
				new File(getCrashFilePath(), filenames[i]).delete();
			}
		}
	}

	/**
	 * handleException returns false for a null throwable or a repeat crash; only then, and only
	 * with a saved handler, is the crash passed on. Every other case sleeps five seconds and ends
	 * the process.
	 */
	public void uncaughtException(Thread thread, Throwable ex) {
		if (!handleException(ex, thread) && mDefaultHandler != null) {
			mDefaultHandler.uncaughtException(thread, ex);
		} else {
			try {
				Thread.sleep(5000);
			} catch (InterruptedException e) {
			}
			android.os.Process.killProcess(android.os.Process.myPid());
			System.exit(1);
		}
	}

	private boolean handleException(Throwable ex, Thread thread) {
		if (ex == null) {
			return false;
		}
		saveCatchInfo2File(ex);
		// Toast needs a Looper, so a new thread prepares its own and shows the message there while
		// the crashing thread carries on; Looper.loop does not return.
		new Thread() {
			@Override
			public void run() {
				Looper.prepare();
				Toast.makeText(mContext, "Sorry, Application has an exception, now quit.", Toast.LENGTH_SHORT).show();
				Looper.loop();
			}
		}.start();
		
		long curTickTime = System.currentTimeMillis();  
		PrefsManager prefsManager = PrefsManager.singleInstance(mContext);
		long lastCrashTime = prefsManager.getLastCrashTick();
		boolean handled = false;
		// With the last crash at 100000 ms and now 120000 ms, the gap of 20000 is not over 30000,
		// so handled stays false and the stored tick is left unchanged.
		if (curTickTime - lastCrashTime > 30 * 1000L) {
			handled = true;
			prefsManager.saveLastCrashTick(curTickTime);
		}
		try {
			// The toast thread and the upload task keep running during this pause.
			Thread.sleep(3000); 
		} catch (InterruptedException e) {
		}
		return handled;
	}

	private String saveCatchInfo2File(Throwable ex) {

		StringBuffer sb = new StringBuffer();
		StringWriter writer = new StringWriter();
		PrintWriter printWriter = new PrintWriter(writer);
		ex.printStackTrace(printWriter);
		Throwable cause = ex.getCause();
		// Each cause in the chain is printed again as its own trace after the top-level one.
		while (cause != null) {
			cause.printStackTrace(printWriter);
			cause = cause.getCause();
		}
		printWriter.close();
		sb.append(writer.toString());

		try {
			// Gives a name like "crash&<timestamp>&.cr", which ends with the extension that the
			// file filters match.
			String fileName = "crash" + "&" + formatter.format(new Date()) + "&"
					+ CRASH_REPORTER_EXTENSION;
			String postContent = "";
			File crashReportDir = getCrashFilePath();
			if (crashReportDir != null) {
				File crashFile = new File(crashReportDir, fileName);
				if (!crashFile.exists()) {
					crashFile.createNewFile();
				}
				StringBuilder excptInfoBuilder = new StringBuilder();
				Utils.getDeviceInfo(mContext, excptInfoBuilder);
				excptInfoBuilder.append(sb);
				FileOutputStream trace = new FileOutputStream(crashFile);
				try {
					trace.write(excptInfoBuilder.toString().getBytes());
				} finally {
					trace.close();
				}
				postContent = excptInfoBuilder.toString();
			} else {
				// With no crash folder, only the stack text is uploaded, without device info.
				postContent = sb.toString();
			}
			PrefsManager prefs = PrefsManager.singleInstance(mContext);
			String from = prefs.getEmail();
			// Fallback sender used when no email is stored in preferences.
			if (from == null) {
				from = "except@mail.example";
			}
			String custId = String.valueOf(TrackRApplication.CUSTOMER_ID);
			new FeedBackUploader(from,"Exception feedback" + custId, postContent).execute();
		} catch (Exception e) {
			// Any failure in writing the file or starting the upload is only logged; the crash
			// handling goes on regardless.
			Log.e(TAG, "an error occured while writing file...", e);
		}
		return null;
	}
	
	private File getCrashFilePath() {
		String storageState = Environment.getExternalStorageState();
		boolean sdCardExit = Environment.MEDIA_MOUNTED.equals(storageState) &&
				(Environment.getExternalStorageDirectory().exists());
		File rootDir = null;
		// External storage is used only when it is mounted, its directory exists and
		// Utils.isGrantWriteReadSD agrees; otherwise the app's internal files dir is used, which
		// needs the application context to be a TrackRApplication.
		if (sdCardExit && Utils.isGrantWriteReadSD(mContext)) {
			rootDir = Environment.getExternalStorageDirectory();
		} else {
			rootDir = ((TrackRApplication)mContext.getApplicationContext()).getFilesDir();
		}
		// Returns null if either the app_name folder or its "crush" subfolder cannot be created.
		File appBaseDir = new File(rootDir, mContext.getString(R.string.app_name));
		boolean exist = true;
		if (!appBaseDir.exists()) {
			exist = appBaseDir.mkdir();
		}
		if (exist) {
			File crashDirFile = new File(appBaseDir, "crush");
			if (!crashDirFile.exists()) {
				exist = crashDirFile.mkdir();
			}
			if (exist) {
				return crashDirFile;
			}
		}
		return null;
	}

	/**
	 * The totals count characters, not bytes. Each file adds its name length, the marker length
	 * and 4 for the two CRLFs, plus its content. The limit is checked only after a file has been
	 * appended and deleted, so the total can pass maxReadBytesLen by one file, and files after the
	 * break stay on disk.
	 */
	public long getAllExceptionInfo(Context context, long maxReadBytesLen, StringBuilder exptInfo) {
		String[] filenames = getCrashReportFiles(context);
		long totalReadBytesLen = 0;
		File crashFileDir = getCrashFilePath();
		if (crashFileDir == null) {
			return 0;
		}
		if (filenames != null && filenames.length > 0) {
			// A TreeSet sorts the names lexically, which gives crash-time order for names built by
			// saveCatchInfo2File.
			TreeSet<String> sortedfiles = new TreeSet<String>();
			sortedfiles.addAll(Arrays.asList(filenames));

			for (String fileName : sortedfiles) {
				exptInfo.append(fileName).append(LINE_BETWEEN_EXCEPT_FILE)
						.append(LINE_SPLITTER).append(LINE_SPLITTER);
				totalReadBytesLen += fileName.length()
						+ LINE_BETWEEN_EXCEPT_FILE.length() + 4;
				File crashReportChild = new File(crashFileDir, fileName);
				int readBytesLen = GetException(crashReportChild, exptInfo);
				totalReadBytesLen += readBytesLen;
				crashReportChild.delete();
				if (totalReadBytesLen > maxReadBytesLen) {
					break;
				}
			}
		}
		return totalReadBytesLen;
	}

	/**
	 * Get crash report content data.
	 * 
	 * @param crashFile
	 * @param crashBuf
	 * @return the length of bytes will be put into crashBuf
	 */
	private static int GetException(File crashFile, StringBuilder crashBuf) {
		if (crashFile == null) {
			return 0;
		}
		BufferedReader bufferedReader = null;
		FileInputStream ins = null;
		int lineBytesLen = 0;
		try {
			ins = new FileInputStream(crashFile);
			// Read with the default charset, the one saveCatchInfo2File writes with.
			bufferedReader = new BufferedReader(new InputStreamReader(ins));

			String line = null;
			while ((line = bufferedReader.readLine()) != null) {
				// readLine strips line endings, so two are added back per line to match the CRLF
				// appended.
				lineBytesLen += line.length() + 2; // \r\n takes two bytes
				crashBuf.append(line).append(LINE_SPLITTER);
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (bufferedReader != null) bufferedReader.close();
				if (ins != null) ins.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return lineBytesLen;
	}

	/**
	 * Returns null when the folder is unavailable or cannot be listed.
	 */
	private String[] getCrashReportFiles(Context context) {
		File crashFileDir = getCrashFilePath();
		if (crashFileDir == null) {
			return null;
		}
		FilenameFilter filter = new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return name.endsWith(CRASH_REPORTER_EXTENSION);
			}
		};
		return crashFileDir.list(filter);
	}

	private static int MAX_EXCPT_FEEDBACK_LOG_SIZE = 20 * 1024;

	/**
	 * The command is built on the crashing thread; execTask runs on the AsyncTask worker, and the
	 * result is only logged afterwards.
	 */
	private class FeedBackUploader extends AsyncTask<Void, Void, Void> {

		private final UserFeedbackCommand mUploadCommand;

		public FeedBackUploader(String from, String subject, String content) {
			mUploadCommand = new UserFeedbackCommand(mContext, from, subject, content);	
		}

		@Override
		protected Void doInBackground(Void... params) {
			mUploadCommand.execTask();
			return null;
		}
		
		@Override
		protected void onPostExecute(final Void unused) {
			if (mUploadCommand.success()) {
				TrackLog.e(TAG, "post exception feedback success");
				
			} else {
				TrackLog.e(TAG, "post exception feedback failed");
			}
		}

	}
}
