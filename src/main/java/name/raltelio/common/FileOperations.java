package name.raltelio.common;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;

/**
 * Save and retrieve bitmaps invisibly, primarily to the SD card (if available)
 * but falling back onto internal filesystem storage.
 * - Location can be a full path or just a filename
 */
public class FileOperations{
    public String sdPath=null;
    public String internalPath=null;
    public String serverPath; // base URL prepended to names fetched by fetchBitmap
    public String localBaseUrl; // the SD cache directory that downloads are saved under
    public boolean localEnabled;
    private static int platformVersion=0;
    
    private static final String TAG="FileOperations";
    private static final BaseApp.LogFlag DOLOG=BaseApp.DOLOG;
        
    /**
     * Process-wide flag, read and cleared only under SD_SYNC, so the mount wait below runs in the
     * first constructor only.
     */
    private static boolean waitForSD=true;
    private static final Object SD_SYNC= new Object();
    /**
     * In milliseconds. With 250 ms sleeps, the wait polls about 60 times before giving up after 15
     * s.
     */
    private static final int SD_WAIT_DELAY=15000;
    
    /**
     * Constructor - provide the base URL that fetched names are appended to
     */
    public FileOperations(Context context, String baseServerPath){
        Context applicationContext;
        File appSDCard;
        File appCacheDir;
        
        if(DOLOG.value)
            Log.v(TAG,"constructor");
        
        /** If there's an SD card we can use, wait (up to SD_WAIT_DELAY) while
         * Android is reporting that it's checking. Only done once per process.
         */
        synchronized (SD_SYNC){
            // Later constructors block on SD_SYNC until the first one finishes waiting, then skip
            // straight past.
            if(waitForSD){
                long difftime, starttime=System.currentTimeMillis();
                boolean timedOut=false;
                
                while((Environment.getExternalStorageState().equals(Environment.MEDIA_CHECKING))){
                    difftime=System.currentTimeMillis()-starttime;
                    if(difftime>SD_WAIT_DELAY){
                        timedOut=true;
                        break;
                    }
                    try{
                        Log.w(TAG,"Waiting for SD card to mount...");
                        Thread.sleep(250);
                    }
                    catch(InterruptedException e){
                        // An interrupt ends the wait early. The flag below is still cleared, so no
                        // later constructor waits either.
                        break;
                    }
                }
                if(timedOut){
                    Log.w(TAG,"...gave up waiting");
                }
                waitForSD=false;
            }
        }
        applicationContext=context.getApplicationContext();

        appSDCard=StorageDir.getInstance(applicationContext);
        appCacheDir=applicationContext.getCacheDir();
                
        /**
         * Clear the SD cache once, marked by a flag file in the internal cache dir.
         */
        synchronized (SD_SYNC){
            // The flag file lives in the internal cache, so whenever that cache is wiped, the SD
            // cache is cleared again on the next construction. If createNewFile fails, the
            // clearing also repeats next time.
            if(appCacheDir!=null && appCacheDir.exists()){
                File testFlagFile=new File(appCacheDir.getAbsolutePath(), ".cacheflag");
                if(!testFlagFile.exists()){
                    if(DOLOG.value)
                        Log.d(TAG,"Clearing cache");
                    // An empty prefix matches every name, and an empty keep-name never equals a
                    // child of the directory, so every top-level entry is deleted.
                    if(appSDCard.exists())
                        clearDir(appSDCard.getPath(),"","");
                    try{
                        testFlagFile.createNewFile();
                    }
                    catch(IOException e){}
                }
            }
        }

        // retain paths to both SD and non-SD
        if(appCacheDir!=null){
            // internalPath stays null when there is no internal cache directory; saving and
            // finding then skip internal storage.
            internalPath=appCacheDir.getPath();
        }
        sdPath=appSDCard.getAbsolutePath();
        serverPath=baseServerPath;
        localBaseUrl=sdPath;
        localEnabled=true;
    }
    
    /**
     * Makes sure the directory exists (on older platforms) and holds a .nomedia file
     * so the media scanner skips it.
     */
    public static boolean initDir(File dirFile) {
        File noMediaFile=null;
        
        // Returns false only when a missing directory could not be created, and callers then give
        // this location up. A failure to create .nomedia is ignored.
        if(platformVersion<Build.VERSION_CODES.FROYO && !dirFile.exists()){
            if(!dirFile.mkdirs()){
                return false;
            }
        }

        noMediaFile=new File(dirFile.getAbsolutePath(), ".nomedia");
        
        if(!noMediaFile.exists()){
            try{
                noMediaFile.createNewFile();
            }
            catch(IOException e){}
        }
        return true;
    }
    
    /**
     * Waits, with growing delays, for the SD cache directory to show up,
     * unless the card is reported as removed.
     */
    public void waitForSD(){
        final File sdPathDir = new File(sdPath);
        // Delays grow by a second each pass, so the wait is 1 + 2 + ... + 9 = 45 s at most. A
        // removed card or an interrupt stops it at once.
        int waitTime=1; // seconds
        while(!sdPathDir.exists() 
              && waitTime<=9
              && !(Environment.getExternalStorageState().equals(Environment.MEDIA_REMOVED))
        ){
            if(DOLOG.value)
                Log.i(TAG, "waitForSD waiting, media state = "+Environment.getExternalStorageState());
            try{
                Thread.sleep(waitTime*1000);
                waitTime++;
            } catch (InterruptedException e) {
                break;
            }
        }
    }
    
    /**
     * Saves a bitmap with the supplied name, on the SD card if possible,
     * otherwise in internal storage.
     * 
     * Returns the full path of the saved file, or an empty string.
     */
    public StringBuilder saveBitmap(CharSequence name, Bitmap pix){
        // Stays null, not empty, when neither path is set. TextUtils.isEmpty treats null as empty,
        // so the fallback still runs.
        StringBuilder result=null;
        
        if(sdPath!=null)
            result=saveBitmap(sdPath,name,pix);

        // could not save to the SD card, fall back to internal local storage
        if(TextUtils.isEmpty(result) && internalPath!=null){
            result=saveBitmap(internalPath,name,pix);
        }
        return result;
    }
    
    /**
     * Saves a bitmap with the supplied name in the given directory, as JPEG if the
     * name ends in "jpg", otherwise as PNG.
     * 
     * In the event that it's full or inaccessible, we log a warning, delete the apparently
     * corrupted file, and return an empty string.
     */
    public StringBuilder saveBitmap(String filepath, CharSequence name, Bitmap pix){
        StringBuilder filename;
        
        // Only filepath is passed to initDir, so a name holding its own subdirectory needs that
        // directory to exist already.
        filename=new StringBuilder(filepath);
        filename.append('/').append(name);
        String fileFullPath=filename.toString();
        FileOutputStream fos;
        
        if(DOLOG.value)
            Log.d(TAG,"saveBitmap: "+filename);
        File subdir=new File(filepath);
        try{
            if(!initDir(subdir)){
                filename.setLength(0);
            }
            else{
                fos=new FileOutputStream(fileFullPath);
                try{
                    // The test is case-sensitive and has no dot, so "photo.JPG" and "photo.jpeg"
                    // are written as PNG. PNG is lossless, so the 50 does not change its output.
                    if(fileFullPath.endsWith("jpg"))
                        pix.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                    else
                        pix.compress(Bitmap.CompressFormat.PNG,50, fos ); // 0 - 100
                    // Syncing before close makes the length check below see what actually reached
                    // storage.
                    fos.getFD().sync();
                }
                finally{
                    fos.close();
                }
            }
            // The result of compress is not checked. An empty file, or no file at all when initDir
            // failed, is reported as an empty string here.
            File sizecheck=new File(fileFullPath);
            if(sizecheck.length()==0)
                filename.setLength(0);
        }
        catch(IOException e){
            Log.w(TAG,"Error opening "+filename+" in saveBitmap: "+e.toString());
            // Deleting must come before setLength(0), which would leave the builder naming no
            // file.
            deleteFile(filename);
            filename.setLength(0);
        }
        return filename;
    }
    
    /**
     * Writes the stream to a file of the given name, on the SD card if possible,
     * otherwise in internal storage, retrying a few times on each.
     * 
     * @return full path of the created file, or empty string
     */
    public StringBuilder saveStream(StringBuilder place, InputStream stream) {
        StringBuilder s=null;
        BufferedInputStream bis;
        final int MEGABYTE=1024*1024;
        
        if(DOLOG.value)
            Log.d(TAG,"saveStream 1: "+place);
        
        // reset() only works while fewer than 1 MB (1,048,576 bytes) have been read since the
        // mark. On a longer stream the reset throws, and the catch below returns an empty string.
        bis= new BufferedInputStream ( stream, 8092 );
        bis.mark ( MEGABYTE ); // number of bytes we can reset back over if a write has to be retried
        
        if(DOLOG.value)
            Log.v(TAG,"saveStream 1: after init");
        
        try {
            int i;
            // Up to five attempts per location.
            for(i=0; i<5; i++){ // if unsuccessful, try it a few times
                s=saveStream(sdPath,place,bis);
                if(DOLOG.value)
                    Log.v(TAG,"saveStream 1: after SD saveStream 2");
                
                // An empty result means the directory itself could not be used, so retrying there
                // is pointless.
                if(s.length()==0)
                    break; // just couldn't write to SD, no problem
                
                // findFile looks for the exact name in its directory and deletes it if it reads as
                // empty, so an empty result here means a bad write worth retrying.
                s=findFile(s);
                if(DOLOG.value)
                    Log.v(TAG,"saveStream 1: after SD findFile");
                if(s.length()>0)
                    break; // successful save
                
                Log.w(TAG,"Unsuccessful write of "+place+", retrying");
                // Rewinds to the mark so the next attempt writes the stream from its first byte.
                bis.reset();
                // An interrupt during this sleep lands in the catch and yields an empty result.
                Thread.sleep(100);
            }
            
            // still no successful SD save or found file
            if(s.length()==0 && internalPath!=null){
                // The SD attempts consumed the stream, so it is rewound before writing to internal
                // storage.
                bis.reset();
                if(DOLOG.value)
                    Log.v(TAG,"saveStream 1: after internal reset");
                for(i=0; i<5; i++){ // if unsuccessful, try it a few times
                    s=saveStream(internalPath,place,bis);
                    if(DOLOG.value)
                        Log.v(TAG,"saveStream 1: after internal saveStream 2");
                    
                    if(s.length()==0)
                        break; // just couldn't write to internal cache, no problem
                    
                    s=findFile(s);
                    if(DOLOG.value)
                        Log.v(TAG,"saveStream 1: after internal findFile");
                    if(s.length()>0)
                        break; // successful save
                    
                    Log.w(TAG,"Unsuccessful write of "+place+", retrying");
                    bis.reset();
                    Thread.sleep(100);
                }
            }
            // Closing the buffered stream also closes the caller's stream it wraps.
            bis.close();
            if(DOLOG.value)
                Log.v(TAG,"saveStream: after close");
            
        }
        catch(Exception e) {
            e.printStackTrace();
            s=new StringBuilder();
        }
        return(s);
    }

    /**
     * Writes the stream to a file of the given name in the given directory.
     * 
     * @return full path of the created file, or empty string
     */
    private StringBuilder saveStream(
        String filepath, StringBuilder place, InputStream stream
    ){
        FileOutputStream fos;
        
        // Reads stream to its end and leaves it open; the caller owns closing it.
        StringBuilder filename= new StringBuilder();
        filename.append(filepath).append('/').append(place);
        
        if(DOLOG.value)
            Log.d(TAG,"saveStream 2: "+filename);
        
        File subdir= new File ( filepath );
        try {
            if(!initDir(subdir)){
                filename.setLength(0);
            }
            else{
                fos=new FileOutputStream ( filename.toString() );
                try{
                    final byte buf[]= new byte [1024];
                    int len;
                    
                    // A read of 0 bytes writes nothing and loops; only -1 ends the copy.
                    do {
                        len= stream.read(buf);
                        if(len>0) {
                            fos.write(buf, 0, len);
                        }
                    } while(len!=-1);
                    fos.flush();
                    fos.getFD().sync();
                }
                finally{
                    fos.close();
                }
                
            }
        }
        catch(IOException e){
            Log.w(TAG,"Error opening "+filename+" in saveStream: "+e.toString());
            // Removes the partly written file before the path is cleared.
            deleteFile(filename);
            filename.setLength(0);
        }
        
        return(filename);
    }
    
    /**
     * Fetches serverPath+place over HTTP and saves it under the same name.
     * 
     * @return full path of the saved file, or empty string
     */
    public StringBuilder fetchBitmap(StringBuilder place, boolean pathSegsInValidated){
        StringBuilder s=null;
        Utility.HttpFetcher fetcher=null;
        
        if(DOLOG.value)
            Log.d(TAG,"fetchBitmap: "+place);
        try{
            // No separator is added, so serverPath must end with '/' unless place begins with one.
            // The same place then becomes the local file name.
            fetcher= new Utility.HttpFetcher(serverPath+place);
            InputStream instream=fetcher.getHttpEntity().getContent();
            
            if(DOLOG.value)
                Log.v(TAG,"fetchBitmap: after bufHttpEntity.getContent");
            
            s=saveStream(place,instream);
            if(DOLOG.value)
                Log.v(TAG,"fetchBitmap: after saveStream");
            
            instream.close();
            if(DOLOG.value)
                Log.v(TAG,"fetchBitmap: after is.close");
        }
        catch(Exception e){
            Log.w(TAG,"fetchBitmap: Error reading from http stream "+place+": "+e.toString());
            s=new StringBuilder();;
        }
        finally{
            if(fetcher!=null){
                // Runs whether or not the fetch succeeded.
                fetcher.close();
                if(DOLOG.value)
                    Log.v(TAG,"fetchBitmap: after fetcher.close");
            }
        }
        return(s);
    }
    
    
    
    /**
     * Missing files and failed deletes are ignored.
     */
    public void deleteFile(StringBuilder theFile){
        File file=new File(theFile.toString());
        if(file!=null){
            file.delete();
        }
    }

    /**
     * Missing files and failed deletes are ignored.
     */
    public static void deleteFile(CharSequence theFile){
        new File(theFile.toString()).delete();
    }

    public String joinPath(String base, String relative){
        return base.endsWith("/") ? base+relative : base+"/"+relative;
    }

    /**
     * Makes the folder dir under the cache directories (base "" = the SD and internal caches).
     */
    public void createFolder(String dir, String base){
        for(String root : base.length()>0 ? new String[]{base} : new String[]{sdPath, internalPath}){
            if(root!=null)
                new File(root, dir).mkdirs();
        }
    }

    public interface DownloadListener{
        void onProgress(int downloaded);
        boolean isCancelled();
    }

    /**
     * Fetches serverPath+relative into the cache, unless the listener has cancelled.
     *
     * @return full path of the saved file, or empty string
     */
    public CharSequence download(String relative, DownloadListener listener){
        if(listener.isCancelled())
            return "";
        // fetchBitmap saves under the relative name, so its folder has to exist first.
        new File(joinPath(sdPath, relative)).getParentFile().mkdirs();
        return fetchBitmap(new StringBuilder(relative), false);
    }

    /**
     * Reads up to chunkSize bytes of a downloaded file to check that it holds data.
     *
     * @return the file's path, or empty string if nothing could be read
     */
    public CharSequence readChunk(CharSequence path, int chunkSize){
        try(FileInputStream fis=new FileInputStream(path.toString())){
            if(fis.read(new byte[chunkSize])>0)
                return path;
        }
        catch(IOException e){
            Log.w(TAG,"Error reading "+path+": "+e.toString());
        }
        return "";
    }

    /**
     * Search for the supplied file.
     * 
     * @param place
     * @return the actual full path file name, or empty string
     */
    public StringBuilder findFile(CharSequence place){
        // Copies place first, so the caller's value is left unchanged, unlike with the
        // StringBuilder overload.
        return findFile(new StringBuilder(place));
    }

    /**
     * Search for the supplied file, in its own directory if a path is given,
     * otherwise on the SD card and then in internal storage.
     * 
     * @param place
     * @return the actual full path file name, or empty string
     */
    public StringBuilder findFile(StringBuilder place){
        // place is modified, and on return it holds only the bare name. For example, "a/b/c.png"
        // (9 chars) gives partialPath = substring(0, 9-5-1) = "a/b", and delete(0, 4) leaves
        // "c.png". "/c.png" gives an empty partialPath, so the search covers the SD card and
        // internal storage.
        String[] componentArray = place.toString().split("/");
        StringBuilder result;
        String partialPath="";
        FilenameFilter filter;
        
        if(componentArray.length>1){ // restrict search to partialPath
            partialPath=place.substring(0, place.length()-componentArray[componentArray.length-1].length()-1);
            place.delete(0, partialPath.length()+1);
        }

        componentArray=null;
        
        // The match is exact and case-sensitive.
        filter=new SimpleNameFilter(place.toString());
        
        if(partialPath.length()>0){
            result=findFile(partialPath,filter);
        }
        else{
            result=findFile(filter);
        }
        
        if(DOLOG.value)
            Log.v(TAG,"looking for ["+place+"], found ["+result+"]");
        
        return result;
    }
    
    /**
     * Looks for a file accepted by the filter on the SD card, then in internal storage.
     * 
     * @param filter
     * @return the full path of the first match, or empty string
     */
    public  StringBuilder findFile(FilenameFilter filter){
        StringBuilder result=null;
        
        if(sdPath!=null)
            result=findFile(sdPath,filter);
        // A null result counts as not found.
        if(TextUtils.isEmpty(result)){ // not found on SD card
            if(internalPath!=null)
                result=findFile(internalPath,filter);
        }
        
        if(DOLOG.value)
            Log.v(TAG,"looking for ["+filter+"], found ["+result+"]");
        return result;
    }
    
    /**
     * Returns the first file in path accepted by the filter. Empty or unreadable
     * files are deleted and an empty string is returned instead.
     */
    private  StringBuilder findFile(String path,FilenameFilter filter){
        File pathToFileList = new File(path);
        StringBuilder result;
        // list() returns null for a missing or unlistable directory, which is treated as not
        // found. Only the first accepted name is checked.
        final String list[]= pathToFileList.list(filter);
        FileInputStream fis;
        boolean zeroBytes=false;
        
        if(list==null || list.length==0){
            result=new StringBuilder();
        }
        else{
            result=new StringBuilder().append(path).append("/").append(list[0]);
            try{
                fis=new FileInputStream(result.toString());
                try{
                    fis.getFD().sync();
                    
                    if(fis.available()==0){
                        zeroBytes=true;
                    }
                }
                finally{
                    fis.close();
                }
            }
            catch(Exception e){
                Log.w(TAG,"Error opening "+result+" for reading: "+e.toString());
                zeroBytes=true;
            }
            // Files that read as empty or cannot be opened are deleted, so a failed write is not
            // mistaken for a cached file on later searches.
            if(zeroBytes){
                deleteFile(result);
                result.setLength(0);
            }
        }
        return result;
    }
    
    /**
     * Decodes a bitmap from a full path or a bare file name (looked up with findFile).
     * If mutableNeeded, the decoded bitmap is copied into a new mutable one.
     * A bitmap loaded from outside the SD cache is also saved onto the SD card.
     * 
     * @return the bitmap, or null
     */
    public Bitmap loadBitmap(
        StringBuilder place, boolean mutableNeeded, BitmapFactory.Options options
    ){
        Bitmap result=null;
        FileInputStream fis;
        StringBuilder filename;
    
        if(DOLOG.value)
            Log.d(TAG,"reading "+place);

        if(options==null)
            options=new SafeOptions();

        // Only a bare name is looked up; a path is opened as given.
        if( place.indexOf("/")==-1 ){
            place=findFile(place); // no path given, so look the name up
        }
        
        // An empty result from findFile skips decoding and returns null.
        if(place.length()>0){
            try{
                System.gc();
                fis=new FileInputStream(place.toString());
                try{
                    FileDescriptor fd=fis.getFD();
                    fd.sync();
                    if(mutableNeeded){
                        Bitmap decoded=BitmapFactory.decodeFileDescriptor(fd,null,options);
                        // A bitmap created from dimensions is mutable, unlike the decoded one.
                        // Recycling decoded afterwards leaves only the copy in memory.
                        if(decoded!=null){
                            // copy the decoded bitmap into a new, mutable one
                            result=Bitmap.createBitmap(decoded.getWidth(), decoded.getHeight(), decoded.getConfig());
                            Utility.setDensity(result,options);
                            Canvas resizeCanvas=new Canvas(result);
                            resizeCanvas.drawBitmap(decoded, 0, 0, null);
                            decoded.recycle();
                            decoded=null;
                            System.gc();
                        }
                    }
                    else{
                        result=BitmapFactory.decodeFileDescriptor(fd,null,options);
                    }
                }
                finally{fis.close();}
            }
            catch(Exception e){
                Log.w(TAG,"Error opening "+place+" for reading: "+e.toString());
            }
            // Requires both locations to be known. The SD test is a substring match on sdPath.
            if(
                result!=null && sdPath!=null && internalPath!=null 
                && place.indexOf(sdPath)==-1
            ){ // not loaded from the SD card, try to save onto the SD card for future retrieval
                
                String[] componentArray=place.toString().split("/");
                
                filename= new StringBuilder(componentArray[componentArray.length-1]);
                // saveBitmap re-encodes the SD copy by the name's "jpg" rule. On success, internal
                // files whose names start with the part before the first '_' are deleted, so
                // "moon_512.png" clears every internal name starting with "moon". A name without
                // '_' uses the whole name as the prefix.
                if(saveBitmap(sdPath,filename,result).length()>0){
                    // clear out the matching files from internalPath storage
                    componentArray=componentArray[componentArray.length-1].split("_");
                    clearDir(internalPath,componentArray[0],"");
                }
            }
            // Decode failures and caught exceptions both leave result null, so the file is
            // deleted. An OutOfMemoryError is not an Exception and propagates without deleting.
            if(result==null){
                deleteFile(place); // file apparently corrupt, discard
            }
        }

        return result;
    }
    
    /**
     * Remove old versions of this file from the cache.
     * 
     * @param flushFile - name to keep, unless it's got 0 length
     */
    public void clearCache(String flushPrefix, String flushFile){
        // Only the last path part is kept as the name to spare.
        String[] flushPath=flushFile.split("/");
        if(flushPath.length>1){ // full path file id
            flushFile=flushPath[flushPath.length-1];
        }
        // When the kept file is on the SD card with nonzero length, internal storage loses every
        // file sharing its prefix before the first '_', including the kept name itself.
        if(sdPath!=null && clearDir(sdPath,flushPrefix,flushFile)){// found on SD card, clear internal of partial name
            clearDir(internalPath,flushFile.split("_")[0],"");
        }
        else{
            // Otherwise internal storage is cleared by the same rule that was applied to the SD
            // card.
            clearDir(internalPath,flushPrefix,flushFile);
        }
    }
    
    /**
     * Deletes files in cacheFileDir whose names start with filterPrefix, except flushFile.
     * Returns true if flushFile was found there with nonzero length.
     */
    public boolean clearDir(String cacheFileDir, String filterPrefix, String flushFile){
        File currentFile, oldFiles[];
        int i;
        boolean result=false;
        
        if(DOLOG.value)
            Log.d(TAG,"clearing "+filterPrefix+" from "+cacheFileDir);
        // filterPrefix is a literal prefix matched with startsWith, and ""
        // matches every name. flushFile is never deleted, even when empty; it only decides the
        // return value. Returns false when the directory is null or cannot be listed.
        if(cacheFileDir!=null){
            currentFile=new File(cacheFileDir, flushFile);
            oldFiles=new File(cacheFileDir).listFiles();
            if(oldFiles!=null){
                for(i=0; i<oldFiles.length; i++){
                    if(oldFiles[i].equals(currentFile)){
                        if(oldFiles[i].length()>0){
                            result=true; // current file confirmed successful
                        }
                        else{
                            result=false;
                        }
                    }
                    else if(oldFiles[i].getName().startsWith(filterPrefix)){
                        // Delete failures are ignored, and a matching directory that is not empty
                        // stays.
                        oldFiles[i].delete();
                    }
                }
            }
        }
        return
            result;
    }
    
    public static class PrefixFilter implements FilenameFilter{
        private final String targetPrefix;
        public PrefixFilter(CharSequence s){
            targetPrefix = s.toString();
        }
        @Override
        public boolean accept(File dir, String filename) {
            return(filename.startsWith(targetPrefix));
        }
    }
    
    /**
     * Accepts files sharing the given name up to its last underscore-separated part,
     * ignoring the 4-character file extension.
     */
    public static class FallbackFilter implements FilenameFilter{
        private final String targetPrefix;
        public FallbackFilter(StringBuilder s){
            // For example, "dir/moon_512.png" becomes "moon_512.png", loses 4 chars to "moon_512",
            // has last part "512", and gives the prefix "moon_". This assumes a dot plus
            // three-letter extension, and a name under 4 characters throws. Without '_' the prefix
            // is empty and every file matches. When s holds no '/', the caller's builder is
            // shortened in place.
            String componentArray[]=s.toString().split("/");
            String lastPart="";
            if(componentArray.length>1){
                s=new StringBuilder(componentArray[componentArray.length-1]);
            }
            s.setLength(s.length()-4); // get rid of file type
            
            componentArray=s.toString().split("_");
            lastPart=componentArray[componentArray.length-1];
            
            targetPrefix=s.substring(0,s.length()-lastPart.length());
            Log.i(TAG, "falling back from "+s+" to "+targetPrefix);
        }
        @Override
        public boolean accept(File dir, String filename){
            return filename.startsWith(targetPrefix);
        }
    }

    public static class SimpleNameFilter implements FilenameFilter{
        private final String targetName;
        public SimpleNameFilter(CharSequence s){
            targetName = s.toString();
        }
        @Override
        public boolean accept(File dir, String filename) {
            return(filename.equals(targetName));
        }
    }

    public static class SafeOptions extends BitmapFactory.Options{
        
        private static class CupcakeOptions extends SafeOptions{
            private CupcakeOptions(){
                // A scratch buffer of 32 * 1024 = 32,768 bytes handed to the decoder.
                inTempStorage=new byte[32*1024];
            }
        }
        
        private static class DonutOptions extends CupcakeOptions{
            private DonutOptions(){
                super();
                inPurgeable=true;
                inInputShareable=true;
            }
        }
        
        /**
         * Options with a temp storage buffer; from Donut on, also purgeable and input-shareable.
         */
        public static SafeOptions getInstance(){
            SafeOptions result;
            // Build.VERSION.SDK is the API level as a string. DONUT is 4, so earlier platforms get
            // only the buffer.
            if(Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.DONUT){
                result = new DonutOptions();
            }
            else{
                result = new CupcakeOptions();
            }
            return result;
        }
    }
    
    public static class StorageDir extends File{
        private static final long serialVersionUID = -1214769474333244555L;
        
        
        public StorageDir(File dir, String subs){
            super(dir,subs);
        }
        
        public static StorageDir getInstance(Context context){
            StorageDir result=null;
            // FROYO is API 8, where Context.getExternalCacheDir exists. Earlier platforms build an
            // /Android/data/<package>/cache path by hand and create it.
            if(Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.FROYO){
                result = new FroyoStorageDir(context);
            }
            else{
                result=new StorageDir(Environment.getExternalStorageDirectory(),
                    "/Android/data/"+context.getPackageName()+"/cache"
                );
                if(!result.exists()){
                    // The result of mkdirs is not used; existence is checked again just below.
                    result.mkdirs();
                }
                if(!result.exists()){
                    if(DOLOG.value)
                        Log.e(TAG, "Unable to create external storage dir. Have you requested WRITE_EXTERNAL_STORAGE in your manifest?");
                }
            }
            
            return result;
        }
        
    }
    
    /** External cache dir, available from API 8
     */
    @TargetApi(Build.VERSION_CODES.FROYO)
    private static class FroyoStorageDir extends StorageDir{
        private static final long serialVersionUID = 4238747895144639626L;

        @TargetApi(Build.VERSION_CODES.FROYO)
        private FroyoStorageDir(Context context){
            super(context.getExternalCacheDir(),"");
        }
    }
}
