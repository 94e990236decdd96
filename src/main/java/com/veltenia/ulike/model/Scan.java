/*
 * Scans external storage on a low-priority background thread for .txt and .epub files of at least
 * 2048 bytes, hashes each with MD5, and exposes the list as JSON under the data key. Results are
 * cached as ulike.json in the app root and reloaded instead of rescanned when that file exists.
 * One shared instance holds the cancel and finish flags, which are volatile so the caller's thread
 * sees the worker's updates. Callers poll finished() and then read getData().
 */
package com.veltenia.ulike.model;

import android.os.Environment;

import com.veltenia.ulike.Ulike;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.util.Vector;

import me.pocai.util.Md5Util;
import me.pocai.util.RandomFile;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 这个类是个单例，new Scan()没有用。<br>
 * 使用方法如下：<br>
 *  <ol>
 *      <li>Scan.getInstance()</li>
 *      <li>do other</li>
 *      <li>Scan.getInstance().finished()</li>
 *      <li>Scan.getInstance().getData()</li>
 *      <li>Scan.getInstance().cancel() // 如果不需要，就取消</li>
 *  </ol>
 *
 */
public class Scan implements Runnable {
    /**
     * Created on the first getInstance call and shared afterwards.
     */
    private static Scan instance = null;
    private Thread thread;
    /**
     * Checked between files in list and getJson, so a cancel stops both the walk and the hashing
     * early. It also makes getData return null.
     */
    private volatile boolean cancel = false;
    private volatile boolean finish = false;
    /**
     * Directories always pass so list can descend into them. Files under 2048 bytes are dropped,
     * and names are lowercased so .TXT or .Epub also match.
     */
    private FileFilter filter = new FileFilter() {   
        @Override
        public boolean accept(File file) {
            if (!file.isDirectory()) {
                if (file.length() < 2048)
                    return false;
                String low = file.getName().toLowerCase();
                return low.endsWith(".txt") || low.endsWith(".epub");
            }
            return true;
        }
    };
    private Vector<File> files = new Vector<File>();
    private JSONObject result = null;

    private Scan() {}
    
    /**
     * Each call starts the scan until it has finished. Once finished, the stored result is
     * returned without rescanning, unless the scan was cancelled.
     */
    public final static Scan getInstance() {
        if (instance == null) {
            instance = new Scan();
        }
        if (!instance.finish || instance.cancel) {
            instance.start();
        }
        return instance;
    }
    
    /** 开始. */
    public void start() {
        // A thread that has ended cannot be restarted, so a fresh Thread is made. A live thread is
        // left running, and no second scan begins.
        if (thread == null || !thread.isAlive()) {
            thread = new Thread(this);
        }
        if (!thread.isAlive()) {
            thread.setPriority(Thread.MIN_PRIORITY);
            thread.start();
        }
    }

    public void run() {
        // Resetting cancel here lets a new run proceed after an earlier cancel.
        finish = false;
        cancel = false;
        result = null;
        files.clear();

        File root = RandomFile.getApproot(Ulike.getInstance());
        File cache = new File(root, "ulike.json");
        // An existing cache file short-circuits the whole scan. If reading or parsing it throws,
        // the error is printed and a full scan follows.
        if (cache.exists()) {
            try {
                FileInputStream input = new FileInputStream(cache);
                byte[] abytes = new byte[(int) cache.length()];   
                input.read(abytes );   
                input.close();   
                String str = new String(abytes, "UTF-8");
                result = new JSONObject(str);   
                finish = true;   
                return;
            } catch(Exception e){   
                e.printStackTrace();   
            } 
        }
        
        long start = System.currentTimeMillis();
        
        // 收集扫描根目录
        Vector<File> roots = new Vector<File>();
        String state = Environment.getExternalStorageState();
        // Only primary external storage is scanned, and only when mounted. Otherwise roots stays
        // empty and the result holds an empty data array.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            File dir = Environment.getExternalStorageDirectory();
            roots.add(dir);
        }
        for (int i=0; i<roots.size(); i++) {
            list(roots.get(i), filter);
        }
        System.out.println("time: " + (System.currentTimeMillis() - start));
        
        start = System.currentTimeMillis();
        System.out.println(files.size());
        try {
            // Still runs after a cancel, producing entries only for the files hashed before the
            // flag was seen.
            result = getJson(files);
            // A cancelled scan's partial list is not cached.
            if (!cancel) {
                RandomFile.write(root, "ulike.json", result.toString().getBytes("UTF-8"));
            }
            System.out.println("time: " + (System.currentTimeMillis() - start));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Set even when getJson or the write throws. If getJson threw, result stays null because
        // run cleared it at the start.
        finish = true;
    }

    /** 计算文件MD5并且转JSON. */
    private JSONObject getJson(Vector<File> files) throws Exception {
        JSONObject json = new JSONObject();
        JSONArray array = new JSONArray();
        // Each entry records name, absolute path, size and MD5, so a 4096-byte a.txt gives name
        // a.txt, size 4096 and its hash.
        for(int i=0; !cancel && i<files.size(); i++) {
            File f = files.get(i);
            String name = f.getName(); 
            int size = (int)f.length();
            String md5 = Md5Util.getMD5(f);
            JSONObject entry = new JSONObject();
            entry.put("name", name);
            entry.put("path", f.getAbsolutePath());
            entry.put("size", size);
            entry.put("md5", md5);
            array.put(entry);
        }
        json.put("data", array);
        return json;
    }
    
    /** 列出文件. */
    private void list(File file, FileFilter filter) {
        if (file.isDirectory()) {
            // listFiles returns null for an unreadable directory, and the loop guard treats that
            // as empty.
            File[] files = file.listFiles(filter);
            for(int i=0; !cancel && files!=null && i<files.length; i++) {
                list(files[i], filter);
            }
        } else {
            // Only files that passed the parent's filter reach here, except when the root itself
            // is a file.
            files.add(file);
        }
    }
    
    /** 取消扫描. */
    public void cancel() {
        cancel = true;
    }
    
    /** 当前扫描是否完成. */
    public boolean finished() {
        // Once cancelled, this reports false even if the scan completed, until getInstance rescans.
        return cancel ? false : finish;
    }
    
    /** 获得json. */
    public JSONObject getData() {
        // Returns null while a scan is running, after a cancel, or when the run ended without a
        // result.
        return cancel || !finish ? null : result;
    }

}
