/*
 * A singleton logger, created on first use, sends each message to logcat and, if the level passes
 * LOG_FILTER_TYPE, adds a timestamped line to an in-memory buffer. The buffer is written to one
 * file per launch under the app's files directory in "/Log/", on a single background thread, once
 * it holds more than 50 lines or when an export forces it. initLog names that file after the
 * launch time and deletes the oldest files beyond 15. getExportLogInfo joins the tail of the
 * previous file, the current file and any unwritten lines.
 */
package com.mivevex.app3.util;

import android.content.Context;
import android.util.Log;

import com.mivevex.app3.TrackRApplication;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;


public class TrackLog {

	public final static String LINE_SPLITTER = "\r\n";
	private static String LogTag = "log";
	private static int MAX_EXPORT_LOG_FILE_LEN=100*1024;
	/**
	 * Zero-padded year-first fields with a 24-hour clock make file names sort as strings in time
	 * order; '&' stands in for the separators.
	 */
	private static SimpleDateFormat mLogFileFmt = new SimpleDateFormat("yyyy&MM&dd HH&mm&ss");
	private static SimpleDateFormat mLogTimeFmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
	
	private static String LOG_FILE_PATH ="/Log/";
	private static String LOG_FILE_EXTENSION=".log";
	
	private static Boolean WRITE_LOGCAT_SWITCH = true;
	/**
	 * Copied once at class load, so file logging follows the logcat switch's initial value.
	 */
	private static Boolean WRITE_LOGFILE_SWITCH = WRITE_LOGCAT_SWITCH;
	
	private static char LOG_FILTER_TYPE='v';
	private static int MAX_LOG_NUM_4_WRITE=50;
	private static int MAX_LOG_POOL_NUM=300;
	private static int MAX_RESV_LOGFILE_NUM=15;

	private static TrackLog mTrackLog=null;
	/**
	 * If initLog fails, the instance is still kept with no file name, so for the rest of the
	 * process lines are only buffered, capped at 300.
	 */
	static TrackLog getTrackInstance(){
		if(mTrackLog==null){
			mTrackLog = new TrackLog();
			mTrackLog.initLog();
		}
		return mTrackLog;
	}
	
	public static void w(String tag, String msg) {
		getTrackInstance().log(tag, msg, 'w');
	}

	public static void e(String tag, String msg) {
		getTrackInstance().log(tag, msg, 'e');
	}

	public static void d(String tag, String msg) {
		getTrackInstance().log(tag, msg, 'd');
	}

	public static void i(String tag, String msg) {
		getTrackInstance().log(tag, msg, 'i');
	}

	public static void v(String tag, String msg) {
		getTrackInstance().log(tag, msg, 'v');
	}

	/**
	 * One thread runs the writes, so batches reach the file in the order Flush submits them.
	 */
	private static final ExecutorService mWriteExecutor = Executors.newSingleThreadExecutor();
	private LinkedList<String> mLogListArray = new LinkedList<String>();
	private String mSdCardLogFileName = null;
	private String mLogFilePath = null;
	/**
	 * Drains the buffer into one string and appends it to the file on the writer thread, so callers
	 * never wait on file I/O and batches reach the file in the order they were drained.
	 */
	public synchronized void Flush(){
		if(mLogListArray.size() == 0){
			return;
		}
		if(mSdCardLogFileName==null){
			// With no file, only the newest 300 lines are kept; older ones are dropped.
			while(mLogListArray.size()>MAX_LOG_POOL_NUM){
				mLogListArray.removeFirst();
			}
			return;
		}
		final StringBuilder strBuilder = new StringBuilder(MAX_LOG_POOL_NUM+10);
		while(mLogListArray.size()>0){
			strBuilder.append(mLogListArray.removeFirst());
		}
		mWriteExecutor.execute(new Runnable(){
			public void run(){
				saveLogToSdcard(strBuilder);
			}
		});
	}
	
	/**
	 * Appends to the file, creating it on the first write. On an IOException the stack trace is
	 * printed and that batch is lost.
	 */
	private synchronized void saveLogToSdcard(StringBuilder strBuilder){
		File dirWriteFile = new File(TrackLog.this.mSdCardLogFileName);
		
		try {
			FileWriter fWriter = new FileWriter(dirWriteFile, true);
			BufferedWriter bufferWriter = new BufferedWriter(fWriter);
			try {
				bufferWriter.write(strBuilder.toString());
			} finally {
				bufferWriter.close();
			}
			fWriter.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public static long getExportLogInfo(long fileMaxLen, StringBuilder strBuilder){
		return getTrackInstance().getLatestLogInfo(fileMaxLen, strBuilder);
	}
	
	/**
	 * For a file stream, available() gives the bytes left to read, here the whole size; a missing
	 * file yields 0.
	 */
	public long getFileSizes(File f) throws Exception {
        long size = 0;
        if (f.exists()) {
            FileInputStream fis = new FileInputStream(f);
            try {
                size = fis.available();
            } finally {
                fis.close();
            }
        }
        return size;
    }
	
	/**
	 * Reads only the file's tail. For a 150 KB file and maxSize 100 KB, the first 50 KB are
	 * skipped, so the first line read may be partial. skip counts characters while the size is in
	 * bytes. Line ends are rewritten as CRLF. On an error, the lines read so far stay in
	 * strBuilder.
	 */
	private long getFileLog(long maxSize, String fileName, StringBuilder strBuilder) {
		File file = new File(fileName);
		long totallen = 0;
		BufferedReader breader = null;
		try {
			FileReader freader = new FileReader(file);
			breader = new BufferedReader(freader);
			long fileSize = getFileSizes(file);
			if (fileSize > maxSize) {
				breader.skip(fileSize - maxSize);
			}
			String aline;
			while ((aline = breader.readLine()) != null) {
				strBuilder.append(aline).append("\r\n");
				totallen += aline.length()+2;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (breader != null) breader.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return totallen;
	}
	
	/**
	 * The current file may use the whole budget, and the previous file gets what is left. With
	 * maxlen 100 KB and a current file of 30 KB, the last 70 KB of the previous file come first,
	 * then the current file. If the current file is at least maxlen, only its tail is read. The
	 * return value is always 0.
	 */
	private synchronized long getLatestLogInfo(long maxlen, StringBuilder strBuilder){
		String[] fileAry = Utils.getPathSortedFiles(mLogFilePath, LOG_FILE_EXTENSION);
		String latestLogFileName = null;
		// Files are sorted by name, and names are timestamps, so the previous launch's file is the
		// second-to-last entry, or the last one while this launch's file is not created yet.
		int prevFromEnd = new File(mSdCardLogFileName).exists() ? 2 : 1;
		if(fileAry != null && fileAry.length >= prevFromEnd){
			latestLogFileName = mLogFilePath + fileAry[fileAry.length - prevFromEnd];
		}
		try {
			long latestLogFileLen = getFileSizes(new File(mSdCardLogFileName));
			long leftMaxCntLen = maxlen - latestLogFileLen;
			if(leftMaxCntLen > 0 && latestLogFileName != null){
				getFileLog(leftMaxCntLen, latestLogFileName, strBuilder);
				getFileLog(maxlen, mSdCardLogFileName, strBuilder);
			}else{
				getFileLog(maxlen, mSdCardLogFileName, strBuilder);
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		// Unwritten lines come last to keep time order, and the forced LogWrite then writes them
		// to the file; Flush is synchronized on the same instance, so the lock is simply
		// re-entered.
		Iterator<String> iterator = mLogListArray.iterator();
		while(iterator.hasNext()){
			strBuilder.append(iterator.next());
		}
		LogWrite(true, null, null, null);
		return 0;
	}
	
    private void log(String tag, String msg, char level) {
        if (WRITE_LOGCAT_SWITCH) {
            if ('e' == level) {
                Log.e(tag, msg);
            } else if ('w' == level) {
                Log.w(tag, msg);
            } else if ('d' == level) {
                Log.d(tag, msg);
            } else if ('i' == level) {
                Log.i(tag, msg);
            } else {
                Log.v(tag, msg);
            }
        }
        // For example, with the filter at 'd', the levels e, w and d reach the file, while i and v
        // return here.
        if(WRITE_LOGFILE_SWITCH){
			// only levels allowed by LOG_FILTER_TYPE go to the log file
			if ('e' == level || ('w' == level && 'e' != LOG_FILTER_TYPE)) {
				;
			} else if ('d' == level && 'e' != LOG_FILTER_TYPE && 'w' != LOG_FILTER_TYPE) {
				;
			} else if ('i' == level && ('i' == LOG_FILTER_TYPE || 'v' == LOG_FILTER_TYPE)) {
				;
			} else if ('v' == level && 'v' == LOG_FILTER_TYPE) {
				;
			}else{
				return;
			}
			LogWrite(false, String.valueOf(level), tag, msg);
        }
    }

	/**
	 * A null level adds no line and only decides whether to flush. Without force, the flush
	 * happens when the 51st line is buffered.
	 */
	private synchronized void LogWrite(boolean bForceWrt, String level, String tag, String msg) {
		if(level != null) {
			Date date = new Date();
			StringBuilder strBuilder = new StringBuilder();
			strBuilder.append(mLogTimeFmt.format(date));
			strBuilder.append(" ").append(level).append(" ").append(tag).append(" ").append(msg).append(LINE_SPLITTER);
			mLogListArray.add(strBuilder.toString());
		}
		
		if(mLogListArray.size()>MAX_LOG_NUM_4_WRITE || bForceWrt){
			Flush();
		}
	}
	
	/**
	 * Returns false, with mSdCardLogFileName left null, if there is no app context, no files
	 * directory, or the Log directory cannot be made.
	 */
	private boolean initLog(){
		Context context = TrackRApplication.getAppContext();
		if(context == null){
			return false;
		}
		File fileDir = context.getFilesDir();
		if(fileDir==null){
			return false;
		}
		mLogFilePath = fileDir.getPath()+LOG_FILE_PATH;
		File file = new File(mLogFilePath);
		if(!file.exists()){
			boolean bMake = file.mkdir();
			if(!bMake){
				mLogFilePath = null;
				return false;
			}
		}
		String tDateName;
		Date date = new Date();
		tDateName = mLogFileFmt.format(date);
		mSdCardLogFileName = mLogFilePath + tDateName + LOG_FILE_EXTENSION; 
		// This launch's file does not exist yet, so 15 older files are kept plus the new one. With
		// 18 files listed, the first 3 in sorted order, the oldest names, are deleted. A failed
		// delete is only logged to logcat.
		String[] fileAry = Utils.getPathSortedFiles(mLogFilePath, LOG_FILE_EXTENSION);
		if(fileAry != null && fileAry.length> MAX_RESV_LOGFILE_NUM){
			for(int i=0; i<fileAry.length-MAX_RESV_LOGFILE_NUM;i++){
				File f = new File(mLogFilePath + fileAry[i]);
				if(!f.delete()){
					Log.e(LogTag, "delete file failed:" + fileAry[i]);
				}
			}
		}
		return true;
	}
}
