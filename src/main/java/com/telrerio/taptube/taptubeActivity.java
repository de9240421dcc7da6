/*
 * Reads the device's external audio library through MediaStore and passes it to native code as
 * pipe-separated strings. getMusicListThread pushes every track, then every non-empty genre,
 * through native callbacks on a background thread, ending with a finish or error call. The open,
 * get and close methods instead let a caller pull one row per call, and each row ends in "|T" or
 * "|F" to say whether another row remains. All of these share static state: the activity stored by
 * onCreate, which must run before any query, and the two open cursors. Two helpers scale an image
 * file, or the artwork embedded in an audio file, into a PNG file.
 */
package com.telrerio.taptube;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;

import com.telrerio.telrerioSDK.external.telrerioVideoAdsActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.images.Artwork;

public class taptubeActivity extends telrerioVideoAdsActivity{
	/**
	 * Set by onCreate; every query method goes through it to reach the ContentResolver, so a query
	 * made before onCreate throws NullPointerException.
	 */
	static taptubeActivity m_sTaptubeActivity = null;
	static Handler m_handler = new Handler();  
	/**
	 * Shared by openMusicListCursor, getCurrentMusicData and closeMusicListCursor; while open, it
	 * points at the next row to return, and it is null when closed or when no rows were found.
	 */
	static Cursor musicCursor = null;
	/**
	 * Same protocol as musicCursor, but it holds only the file paths of one genre's members.
	 */
	static Cursor genreCursor = null;
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Cocos2dxHelperEx.init(this);        
        m_sTaptubeActivity = this;
    }
    
    public static void setExtendResource(String flag){
    	boolean bFlag = false;
    	// Only the exact string "T" gives true; any other value gives false, and a null flag
    	// throws.
    	if(flag.equals("T"))
    		bFlag = true;
    	Cocos2dxHelperEx.sCocos2dMusic.bExtendResource = bFlag;
    }
    
    /**
     * Turns a null column value into "", so joined records never contain the text "null".
     */
    public static String getStringFromCurId( Cursor cur,int musicDBID){
    	String ret;
		ret = cur.getString(musicDBID);
		if(ret == null)	ret = "";
		return ret;
    }
    
    /**
     * Returns at once; the results reach native code later, from the new thread, through the
     * native callbacks.
     */
    public static void getMusicListThread(){
    	Thread thread = new Thread(new Runnable() {
    		public void run() {
    			try {
    				Thread.sleep(100);
    				int nAddCnt = 0;
    				// define projection
    				String[] proj = { MediaStore.Audio.Media._ID,
    						MediaStore.Audio.Media.ALBUM_ID,
    						MediaStore.Audio.Media.TITLE,
    						MediaStore.Audio.Media.ARTIST,
    						MediaStore.Audio.Media.ALBUM,
    						MediaStore.Audio.Media.DATA,
    						MediaStore.Audio.Media.DURATION };
    				
    				// No selection and no sort order, so every external audio row comes back in
    				// the provider's default order.
    				Cursor cur =  m_sTaptubeActivity.getContentResolver().query(
    						MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, proj,
    						null, null, null);
    				
    				
    				if (cur != null) {
    					if (cur.moveToFirst()) {
    						int musicIDCol = cur
    								.getColumnIndex(MediaStore.Audio.Media._ID);
    						int albumIDCol = cur
    								.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID);
    						int musicTitleCol = cur
    								.getColumnIndex(MediaStore.Audio.Media.TITLE);
    						int singerCol = cur
    								.getColumnIndex(MediaStore.Audio.Media.ARTIST);
    						
    						int albumCol = cur
    								.getColumnIndex(MediaStore.Audio.Media.ALBUM);
    						
    						int filePathCol = cur
    								.getColumnIndex(MediaStore.Audio.Media.DATA);
    						
    						int durationCol = cur
    								.getColumnIndex(MediaStore.Audio.Media.DURATION);
    						
    						
    						do {
    							// a row that fails to read is skipped
    							try {
    								String ret;
    								String strTmp;
    								String filePath;
    								Integer dur;
    								ret = getStringFromCurId(cur,musicIDCol);
    								// Builds "id|albumId|title|artist|album|path|duration", for
    								// example "12|3|Song|Band|Disc|/sdcard/a.mp3|215000".
    								ret += "|" + 
    										getStringFromCurId(cur,albumIDCol) + "|" +
    										getStringFromCurId(cur,musicTitleCol) + "|" +
    										getStringFromCurId(cur,singerCol) + "|" +
    										getStringFromCurId(cur,albumCol) + "|";
    								
    								filePath = getStringFromCurId(cur,filePathCol);
    								ret +=  filePath +"|";
    								
    								
    								strTmp = getStringFromCurId(cur,durationCol);
    								dur = 0;
    								// The reference comparison matches the "" literal that
    								// getStringFromCurId returns for a null path, so a missing
    								// path skips all duration work and reports 0.
    								if(filePath != ""){
    			        				int nFind = strTmp.indexOf(".");
    			        				// A duration holding a dot is not parsed; "215000" gives
    			        				// 215000, while "215000.0" leaves dur at 0 and falls
    			        				// through to the probe below.
    			        				if(strTmp != "" && nFind < 0){
    			        					try{
    			        						dur = Integer.parseInt(strTmp);
    			        					}
    			        					catch(Exception e){
    			        						dur = 0;
    			        					}
    			                		}
    			        				
    			        				
    			        				if(dur == 0){
    			        					String sTmpPath = filePath.toUpperCase();
    			        					// The ".MP3" match is case-insensitive and can occur
    			        					// anywhere in the path, so "/a/x.mp3.bak" is probed
    			        					// too.
    			        					int nFind2 = sTmpPath.lastIndexOf(".MP3");
    			        					if(nFind2 >= 0){
    			        						MediaPlayer mediaPlayer = new MediaPlayer();
    			        						if(mediaPlayer != null){
    			        							// Any failure while opening, preparing or reading
    			        							// the duration leaves dur at 0, and release still
    			        							// runs afterwards.
    			        							try {
    			        								try (FileInputStream fis = new FileInputStream(filePath)) {
    			        									mediaPlayer.setDataSource(fis.getFD());
    			        								}
    			        								mediaPlayer.prepare();
    			        								dur = mediaPlayer.getDuration();
    			        							} catch (Exception e) {
    			        							}
    			        							mediaPlayer.release();
    			        						}
    			        					}    		                		
    			        				}
    			                	}
    			                	
    								ret += dur;
    								
    								// Only rows that native code accepts are counted; the count
    								// decides whether genres are sent and whether "E1" is
    								// reported.
    								if(nativeReturnMusicData(ret))
    	    							nAddCnt++;	
    							}
    							catch(Exception e){
    							}
    							
    							// Advancing outside the try means a row that threw is still passed
    							// over, rather than retried forever.
    							if(cur.moveToNext() == false)
    								break;
    						} while (true);
    						
    					}					
    					cur.close();
    					cur = null;	
    					
    					// Genres are queried only after at least one track was accepted.
    					if(nAddCnt > 0){
    						// get genre list
    						String[] proj2 = { MediaStore.Audio.Genres._ID,MediaStore.Audio.Genres.NAME};
    						cur =  m_sTaptubeActivity.getContentResolver().query(
    								MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI, proj2, null, null, null);
    						if (cur != null) {
    							if (cur.moveToFirst()) {
    								int genreIdCol = cur
    										.getColumnIndex(MediaStore.Audio.Genres._ID);			
    								int genreCol = cur
    										.getColumnIndex(MediaStore.Audio.Genres.NAME);
    														
    								do {
    									String genreId;
    									String genreName;
    									genreId = getStringFromCurId(cur,genreIdCol);		
    									genreName = getStringFromCurId(cur,genreCol);
    									int nCnt = 0;
    									// Asks the member URI for a single row holding a column
    									// named count.
    									String[] proj3 = { "count(*) as count" };
    									
    									Cursor cur2 =  m_sTaptubeActivity.getContentResolver().query(
    											makeGenreUri(genreId), 
    											proj3, null, null, null);	
    									if (cur2 != null) {
    										if (cur2.moveToFirst()) {
    											try{
    												nCnt = cur2.getInt(cur2.getColumnIndexOrThrow("count"));
    											}
    											catch(Exception e){
    											}												
    										}
    										cur2.close();
    										// Genres whose count is 0, including those whose count
    										// failed to read, are not reported; a sent record
    										// looks like "5|Rock|12".
    										if(nCnt > 0){
    											genreId = genreId + "|" + genreName + "|" + nCnt;
    											nativeReturnGenreInfo(genreId);
    										}
    									}											
    								} while (cur.moveToNext());
    							}
    							cur.close();
    							cur = null;
    						}					
    						
    						// The finish call is sent only on this path; with no accepted tracks,
    						// "E1" is sent instead.
    						nativeFinishMusicData();	
    					}
    				}
    				if(nAddCnt == 0){
    					nativeErrorOfGetMusicList("E1");
    				}
    			}
    			catch (Exception e) {
    				// Any exception that escapes, such as a failed query or a missing activity,
    				// reports "E2" and skips the "E1" check; if it occurs after tracks were sent,
    				// no finish call follows.
    				nativeErrorOfGetMusicList("E2");
    			}
    		}
        });
    	thread.start();
   }
    /**
     * Leaves musicCursor on its first row and returns true; on no rows it closes the cursor, nulls
     * the field and returns false.
     */
    public static boolean openMusicListCursor(){
	    // define projection
	    String[] proj = { MediaStore.Audio.Media._ID,
	    		MediaStore.Audio.Media.ALBUM_ID,
				MediaStore.Audio.Media.TITLE,
				MediaStore.Audio.Media.ARTIST,
				MediaStore.Audio.Media.ALBUM,
				MediaStore.Audio.Media.DATA,
				MediaStore.Audio.Media.DURATION };
	    
	    musicCursor =  m_sTaptubeActivity.getContentResolver().query(
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, proj,
				null, null, null);
	    
	    
	    if (musicCursor == null || musicCursor.moveToFirst() == false) {
	    	// close cursor
	    	if(musicCursor != null){
	    		musicCursor.close();
	    		musicCursor = null;
	    	}
	    	return false;
	    }
	    
	    return true;
   }
   /**
    * Returns the current row in the same format as the thread loader, then advances; with two
    * tracks, the first call ends "|T" and the second "|F", after which the caller should close.
    */
   public static String getCurrentMusicData(){
    	String ret  = "";
    	if(musicCursor == null)
    		return ret;
    	
    	int musicIDCol = musicCursor
				.getColumnIndex(MediaStore.Audio.Media._ID);
		int albumIDCol = musicCursor
				.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID);
		int musicTitleCol = musicCursor
				.getColumnIndex(MediaStore.Audio.Media.TITLE);
		int singerCol = musicCursor
				.getColumnIndex(MediaStore.Audio.Media.ARTIST);
		
		int albumCol = musicCursor
				.getColumnIndex(MediaStore.Audio.Media.ALBUM);
		
		int filePathCol = musicCursor
				.getColumnIndex(MediaStore.Audio.Media.DATA);
		
		int durationCol = musicCursor
				.getColumnIndex(MediaStore.Audio.Media.DURATION);
		
		
			String strTmp;
			String filePath;
			Integer dur;
			ret = getStringFromCurId(musicCursor,musicIDCol);
			ret += "|" + 
					getStringFromCurId(musicCursor,albumIDCol) + "|" +
					getStringFromCurId(musicCursor,musicTitleCol) + "|" +
					getStringFromCurId(musicCursor,singerCol) + "|" +
					getStringFromCurId(musicCursor,albumCol) + "|";
			
			filePath = getStringFromCurId(musicCursor,filePathCol);
			ret +=  filePath +"|";
			
			
			strTmp = getStringFromCurId(musicCursor,durationCol);
			if(strTmp == null)	strTmp = "";
			dur = 0;
			if(filePath != ""){
				int nFind = strTmp.indexOf(".");
				if(strTmp != "" && nFind < 0){
					try{
						dur = Integer.parseInt(strTmp);
					}
					catch(Exception e){
						dur = 0;
					}
        		}
				
				
				if(dur == 0){
					String sTmpPath = filePath.toUpperCase();
					int nFind2 = sTmpPath.lastIndexOf(".MP3");
					if(nFind2 >= 0){
						MediaPlayer mediaPlayer = new MediaPlayer();
						if(mediaPlayer != null){
							try {
								try (FileInputStream fis = new FileInputStream(filePath)) {
									mediaPlayer.setDataSource(fis.getFD());
								}
								mediaPlayer.prepare();
								dur = mediaPlayer.getDuration();
							} catch (Exception e) {
							}
							mediaPlayer.release();
						}
					}    		                		
				}
        	}
        	
			ret += dur;
			
			// Advancing here prepares the next call, so the flag reports on the row after the one
			// just returned.
			if(musicCursor.moveToNext() == false)
				ret += "|F";
			else
				ret += "|T";
			
						
    	return ret;
    }
    public static void closeMusicListCursor(){
    	if(musicCursor != null){
			musicCursor.close();
			musicCursor = null;
		}
    }
    
    
 /**
  * Result begins with "|" and ends each "id|name|count" record with "|", e.g. "|5|Rock|12|7|Jazz|3|".
  * It stays "|" when no genre has members. Each record is also sent to nativeReturnGenreInfo.
  */
 public static String getGenreList(){
		// get genre list
		String[] proj2 = { MediaStore.Audio.Genres._ID,MediaStore.Audio.Genres.NAME};
		// Each accepted genre appends "id|name|count|", so the result always starts with the
		// leading "|".
		String sRet = "|";
		Cursor cur2 =  m_sTaptubeActivity.getContentResolver().query(
				MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI, proj2, null, null, null);
		if (cur2 != null) {
			if (cur2.moveToFirst()) {
				int genreIdCol = cur2
						.getColumnIndex(MediaStore.Audio.Genres._ID);			
				int genreCol = cur2
						.getColumnIndex(MediaStore.Audio.Genres.NAME);
										
				do {
					String genreId;
					String genreName;
					genreId = getStringFromCurId(cur2,genreIdCol);		
					genreName = getStringFromCurId(cur2,genreCol);
					int nCnt = 0;
					String[] proj3 = { "count(*) as count" };
					
					Cursor cur3 =  m_sTaptubeActivity.getContentResolver().query(
							makeGenreUri(genreId), 
							proj3, null, null, null);	
					if (cur3 != null) {
						if (cur3.moveToFirst()) {
							try{
								nCnt = cur3.getInt(cur3.getColumnIndexOrThrow("count"));
							}
							catch(Exception e){
							}												
						}
						cur3.close();
						if(nCnt > 0){
							genreId = genreId + "|" + genreName + "|" + nCnt;
							sRet += genreId + "|";
							nativeReturnGenreInfo(genreId);
						}
					}											
				} while (cur2.moveToNext());
			}
			cur2.close();
			cur2 = null;
		}	
		
    	return sRet;
 }
 
 /**
  * Queries only the DATA column of the genre's members; the true and false results follow the same
  * rule as openMusicListCursor.
  */
 public static boolean openGenreListCursor(String genreId){
	 // define projection
	 	String[] proj = { MediaStore.Audio.Media.DATA };
	 	genreCursor =  m_sTaptubeActivity.getContentResolver().query(
				makeGenreUri(genreId), proj, null, null, null);
	 			    
	    if (genreCursor == null || genreCursor.moveToFirst() == false) {
	    	// close cursor
	    	if(genreCursor != null){
	    		genreCursor.close();
	    		genreCursor = null;
	    	}
	    	return false;
	    }
	    
	    return true;
 }
 /**
  * Returns the current member's path plus a "|T" or "|F" flag, for example "/sdcard/a.mp3|T", then
  * advances the cursor.
  */
 public static String getCurrentGenreData(){
	 String ret = "";
	 if(genreCursor == null)
		 return ret;
	 int filePathCol = genreCursor
				.getColumnIndex(MediaStore.Audio.Media.DATA);
	 ret = getStringFromCurId(genreCursor,filePathCol);
	 if(genreCursor.moveToNext() == false)
			ret += "|F";
	else
		ret += "|T";
	 return ret;
 }
 public static void closeGenreListCursor(){
	 if(genreCursor != null){
		 genreCursor.close();
		 genreCursor = null;
	 }
 }
 

 public static Uri makeGenreUri( String genreId){
	 return Uri.parse(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI + "/" + genreId + "/members");
 }


 /**
  * Scales to exactly width by height without keeping the aspect ratio and writes a PNG over
  * targetFile; it returns true only when compress succeeds, and a decode failure or an exception
  * gives false.
  */
 public static boolean imageResize( String srcFile,String targetFile, int width, int height){
	 boolean bRet = false;
	 try{	        	 			
			Bitmap srcBitmap = BitmapFactory.decodeFile(srcFile);
			if(srcBitmap == null)	return bRet;
			Bitmap targetBitmap = Bitmap.createScaledBitmap(srcBitmap, width, height, true);
			if(targetBitmap == null)	return bRet;
			
			File fileFP = new File(targetFile);	
			if( fileFP !=  null){
				FileOutputStream out  = new FileOutputStream(fileFP);
				if(out != null){					
					
					if (targetBitmap.compress(Bitmap.CompressFormat.PNG, 100, out) )
						bRet = true;
					out.close();
				}
			}	
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return bRet;
 }
 
 public static boolean makeArtworkImage(String srcFile, String imgFile, int width, int height){
	boolean bRet = false;
	// A negative value in either dimension resets both to 640; zero is kept, and scaling to zero
	// throws, which the catch turns into false.
	if(width < 0 || height < 0){
		width = 640;
		height = 640;
	}
	try{
		File file = new File(srcFile);
		// jaudiotagger reads the tag; a file it cannot parse throws and ends in the catch with
		// false.
		AudioFile audioFile = AudioFileIO.read(file);
	    Tag tag = audioFile.getTag();
	    
	    if(tag != null) {
	        Artwork artwork = tag.getFirstArtwork();
	        if(artwork != null){
	            byte[] data = artwork.getBinaryData();
	            // Artwork bytes that cannot be decoded give a null bitmap, which makes the scaling
	            // call throw, so the result is false.
	            Bitmap albumArtBitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
	            
	            Bitmap saveBitmap = Bitmap.createScaledBitmap(albumArtBitmap, width, height, true);
	            if(saveBitmap != null){
	            	File fileFP = new File(imgFile);	
					if( fileFP !=  null){
						FileOutputStream out  = new FileOutputStream(fileFP);
						if(out != null){						
							if (saveBitmap.compress(Bitmap.CompressFormat.PNG, 100, out) )
								bRet = true;
							out.close();
						}
					}		    	
	            }        
	        }
	    }
	    // small sizes get an empty placeholder file when no artwork was written
	    if(bRet != true && width < 300){
	    	// Creates or empties imgFile as a zero-length file, while still returning false; for
	    	// example, width 120 with no artwork leaves an empty file, but width 640 writes
	    	// nothing.
	    	File fileFP = new File(imgFile);	
			FileOutputStream out  = new FileOutputStream(fileFP);	
			out.close();
		}
	}
	catch(Exception e){
		e.printStackTrace();
	}
	catch(OutOfMemoryError e)
	{
	}   
	return bRet;
 }
    
    /**
     * Its boolean result tells the thread loader whether the row was accepted.
     */
    private static native boolean nativeReturnMusicData(String sData);
    private static native boolean nativeReturnGenreMusicData(String sData);
    /**
     * Receives one "id|name|count" genre record.
     */
    private static native void nativeReturnGenreInfo(String sInfo);
    
    private static native void nativeFinishMusicData();
    private static native void nativeFinishGenreMusicData();
    /**
     * Receives "E1" when no track was accepted, or "E2" when the loader threw.
     */
    private static native void nativeErrorOfGetMusicList(String sError);
    
    
    
}
