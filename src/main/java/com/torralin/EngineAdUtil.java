/*
 * Reads ad images out of zip archives and keeps a shared record file of when each ad key was last
 * shown, so that the same ad is not repeated within an hour. The record is one string of entries,
 * each made of the key, a millisecond time and "|", e.g. "a5|b7|". WriteGlobalAdTime and
 * IsAdShowed each spin until getFileLock returns an exclusive lock on that file. They then read or
 * rewrite the record and hand the lock to releaseFileLock. The folder helpers are independent of
 * the record.
 */
package com.torralin;

import android.graphics.drawable.BitmapDrawable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class EngineAdUtil {
	static public final String SAME_AD_RECORD_FILE = "/sdcard/torralin/ads_cache/icz_same_ad";
	/**
	 * One hour in milliseconds (60 × 60 × 1000); an ad counts as shown while less than this has
	 * passed since its recorded time.
	 */
	public static final int SAME_AD_INTERVAL = 3600000;
	private static final String SAME_SPLIT_CHAR = "|";
	// An entry starts the record or follows a "|", and its key is followed by digits and a "|".
	private static final String ENTRY_START = "(?<=^|\\|)";
	/**
	 * Together with ENTRY_START, key "a" matches "a5|" but not "ba5|", because the key must start
	 * the record or directly follow a "|".
	 */
	private static final String ENTRY_TIME = "\\d+\\|";
	
	/**
	 * Opens the archive, wraps the named entry's stream in a BitmapDrawable and closes the
	 * archive.
	 */
	static BitmapDrawable FindZipPic(String zip, String pic){
		BitmapDrawable bp = null;
		try {
			ZipFile zipFile = new ZipFile(zip);
			ZipEntry pic_entry = zipFile.getEntry(pic);
			bp = new BitmapDrawable(zipFile.getInputStream(pic_entry));
			zipFile.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bp;
	}
	
	static void WriteGlobalAdTime(String strAd){
		
     	File dataFile = new File(SAME_AD_RECORD_FILE);
     	FileLock fl = null;
     	// While another holder has the lock, tryLock yields null and the loop sleeps 1 ms and
     	// retries; an exception also leads to another attempt.
     	while(fl == null) {
     		try {
     			fl = EngineAdUtil.getFileLock(dataFile);
     			Thread.sleep(1);
     		} catch (Exception e1) {
     			e1.printStackTrace();
     		}
     	}
     	
        try {
        	String update = null;
        	if (dataFile.exists()) {
        		FileInputStream fin = new FileInputStream(dataFile);
        		// Treats available() as the whole file length and reads everything in one call.
        		int length = fin.available();
        		byte [] buffer = new byte[length];
        		fin.read(buffer);
        		update = new String(buffer);
        		fin.close();
        	}        	
        	OutputStream  outStr = new FileOutputStream(dataFile);
        	// Quoting the key makes any regex characters in it match literally.
        	Matcher entry = Pattern.compile(ENTRY_START + Pattern.quote(strAd) + ENTRY_TIME).matcher(update);
        	int idx = entry.find() ? entry.start() : -1;
        	if (idx != -1)
        	{
        		// Example: with record "a5|b7|" and key "a", the match is "a5|" at 0..3, so last
        		// is 2 and the kept text is "b7|". Removing the old entry before appending keeps
        		// one entry per key.
        		int last = entry.end() - 1;
        		update = update.substring(0, idx) + update.substring(last+1);
        		outStr.write(update.getBytes(),0,update.length());
        	}else{
        		outStr.write(update.getBytes(),0,update.length());
	        }
        	// The fresh entry goes at the end: key, current millis, "|".
        	update = strAd + System.currentTimeMillis() + SAME_SPLIT_CHAR;
        	outStr.write(update.getBytes(),0,update.length());
        	outStr.close();
		} catch (Exception e) {
			
			e.printStackTrace();
		}
        // Still reached when the rewrite throws, because that exception is caught above.
        releaseFileLock(fl);
        
     	
	}
	
	/**
	 * Returns true only when the key has an entry whose time plus SAME_AD_INTERVAL is still ahead
	 * of now; a missing file, missing key, expired entry or IOException gives false.
	 */
	static boolean IsAdShowed(String strAd){
     	File dataFile = new File(SAME_AD_RECORD_FILE);
     	FileLock fl = null;
     	while(fl == null) {
     		try {
     			fl = EngineAdUtil.getFileLock(dataFile);
     			Thread.sleep(1);
     		} catch (Exception e1) {
     			e1.printStackTrace();
     		}
     	}
     	try {
     		
        	
        	if (!dataFile.exists()) {
        		releaseFileLock(fl);
        		return false;
        	}

			FileInputStream fin = new FileInputStream(dataFile);
    		int length = fin.available();
    		byte [] buffer = new byte[length];
    		fin.read(buffer);
    		String record = new String(buffer);
    		fin.close();
        	
        	Matcher entry = Pattern.compile(ENTRY_START + Pattern.quote(strAd) + ENTRY_TIME).matcher(record);
        	int idx = entry.find() ? entry.start() : -1;
        	if (idx != -1)
        	{
        		int last = entry.end() - 1;
        		// The digits between the key and its trailing "|": for "a5|", idx 0 plus key
        		// length 1 up to last 2 gives "5".
        		String lastTime = record.substring(idx + strAd.length(), last);
        		long l_last = Long.parseLong(lastTime);
        		// Example: a recorded 1000 counts as shown until the clock reaches 3601000.
        		if (System.currentTimeMillis() < (l_last + SAME_AD_INTERVAL)){
        			releaseFileLock(fl);
        			return true;
        		}else 
        		{
        			releaseFileLock(fl);
        			return false;
        		}
        	}
        	
		} catch (IOException e) {
			releaseFileLock(fl);
			return false;
		}
	
     	releaseFileLock(fl);
     	return false;
	}
	
    /**
     * Creates the file if absent so that a read-write channel can be opened on it.
     */
    public static FileLock getFileLock(File f) throws IOException {
		if(!f.exists()) f.createNewFile();
		
		RandomAccessFile fi = new RandomAccessFile(f, "rw");
		FileChannel fc = fi.getChannel();
		// tryLock does not wait, so callers loop on a null result; the lock and its file stay
		// held until releaseFileLock is called.
		FileLock flock = null;
		try {
			flock = fc.tryLock();
		} finally {
			if (flock == null) fi.close();
		}
		return flock;
	}
    
	/**
	 * Releasing and then closing the channel frees both the lock and the underlying file; null is
	 * ignored and IOExceptions are swallowed.
	 */
	public static void releaseFileLock(FileLock lock) {
		if(lock != null) {
			try {
				lock.release();
				lock.channel().close();
			} catch (IOException e) {
			}
		}
	}
	
	/**
	 * True if anything already exists at the path; otherwise the result of mkdirs.
	 */
	public static boolean CreateFolder(String dirPath){
        File f = new File(dirPath);
        if (f.exists()) return true;
        
        return f.mkdirs();
	}
	
    /**
     * Deletes the folder's contents depth-first and then the folder. Returns false when the folder
     * is missing or a direct file could not be deleted, and in that case the folder itself is left
     * in place.
     */
    public static boolean DeleteFolder(String dirPath)
    {
        boolean succ = true;
        File f = new File(dirPath);
        if (!f.exists()) {
        	succ = false;
        }
        else {
        	File[] fileList = f.listFiles();
            if (fileList != null) 
            {
                int len = fileList.length;
                for (int i = 0; i < len; i++) 
                {
                    if (fileList[i].isDirectory()) 
                    {
                    	DeleteFolder(fileList[i].getPath());
                    }
                    else
                    {
                    	boolean ret = fileList[i].delete();
                    	if (!ret) succ = false;
                    }
                }
            }
        }

        if (succ) f.delete();
        return succ;
    }
}
