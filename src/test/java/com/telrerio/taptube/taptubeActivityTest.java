package com.telrerio.taptube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;

import com.telrerio.standin.MediaLibraryProvider;
import com.telrerio.standin.ShadowTaptubeActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.images.Artwork;
import org.jaudiotagger.tag.images.ArtworkFactory;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class taptubeActivityTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void launch() {
		Robolectric.setupContentProvider(MediaLibraryProvider.class, MediaStore.AUTHORITY);
		// received is static, so calls left over from an earlier test would otherwise appear in
		// this test's list.
		ShadowTaptubeActivity.received.clear();
		// Clearing the music object first lets the launch test prove that creating the activity is
		// what sets it.
		Cocos2dxHelperEx.sCocos2dMusic = null;
		Intent start = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(taptubeActivity.class.getName(), start.getComponent().getClassName());
		Robolectric.buildActivity(taptubeActivity.class, start).create();
	}

	/**
	 * Inserts one audio row and returns its new id as text. A null argument leaves that column
	 * null, which shows as an empty field in the records.
	 */
	private String track(String title, String artist, String path, String duration) {
		ContentValues values = new ContentValues();
		values.put("title", title);
		values.put("artist", artist);
		values.put("_data", path);
		values.put("duration", duration);
		return String.valueOf(ContentUris.parseId(
				app.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values)));
	}

	/**
	 * Creates the genre, then links each given track id through that genre's members URI; with no
	 * members the genre exists but stays empty.
	 */
	private String genre(String name, String... members) {
		ContentValues values = new ContentValues();
		values.put("name", name);
		String id = String.valueOf(ContentUris.parseId(
				app.getContentResolver().insert(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI, values)));
		for (String member : members) {
			values = new ContentValues();
			values.put("audio_id", member);
			app.getContentResolver().insert(taptubeActivity.makeGenreUri(id), values);
		}
		return id;
	}

	/** An MP3 of a few silent MPEG-1 Layer III frames (128 kbit/s, 44.1 kHz, 417 bytes each). */
	private File mp3(String name) throws IOException {
		File file = folder.newFile(name);
		try (OutputStream out = new FileOutputStream(file)) {
			// Twenty frames make a file that AudioFileIO can read and tag, which the artwork test
			// relies on.
			for (int i = 0; i < 20; i++) {
				byte[] frame = new byte[417];
				frame[0] = (byte) 0xFF;
				frame[1] = (byte) 0xFB;
				frame[2] = (byte) 0x90;
				out.write(frame);
			}
		}
		return file;
	}

	private File png(int width, int height) throws IOException {
		File file = folder.newFile();
		try (OutputStream out = new FileOutputStream(file)) {
			// A blank bitmap is enough here, since only the dimensions are checked afterwards.
			Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}

	private static void assertSize(int width, int height, String image) {
		// A missing or unreadable image makes decodeFile give null, and the test then fails here.
		Bitmap bitmap = BitmapFactory.decodeFile(image);
		assertEquals(width, bitmap.getWidth());
		assertEquals(height, bitmap.getHeight());
	}

	@Test
	public void launchInitialisesMusicAndSetsExtendResource() {
		assertNotNull(Cocos2dxHelperEx.sCocos2dMusic);
		// "T" sets the flag and "t" clears it, so the comparison is case-sensitive.
		taptubeActivity.setExtendResource("T");
		assertTrue(Cocos2dxHelperEx.sCocos2dMusic.bExtendResource);
		taptubeActivity.setExtendResource("t");
		assertFalse(Cocos2dxHelperEx.sCocos2dMusic.bExtendResource);
	}

	@Test
	public void musicListThreadSendsTracksThenGenresThenFinish() throws Exception {
		String a = track("Song A", "Band", "/music/a.ogg", "215000");
		String b = track("Song B", null, "/music/b.ogg", "180000");
		String c = track("Song C", "Band", "/music/c.ogg", "90000");
		String rock = genre("Rock", a, c);
		genre("Jazz");

		taptubeActivity.getMusicListThread();
		ShadowTaptubeActivity.awaitEnd();

		// A track record is the id, an empty field, then title, artist, album, path and duration
		// joined by |, and a null artist or album gives an empty field. All tracks come before
		// genre info, and Jazz, which has no members, sends none.
		assertEquals(Arrays.asList(
				"nativeReturnMusicData " + a + "||Song A|Band||/music/a.ogg|215000",
				"nativeReturnMusicData " + b + "||Song B|||/music/b.ogg|180000",
				"nativeReturnMusicData " + c + "||Song C|Band||/music/c.ogg|90000",
				"nativeReturnGenreInfo " + rock + "|Rock|2",
				"nativeFinishMusicData"), ShadowTaptubeActivity.received);
	}

	@Test
	public void musicListThreadOnEmptyLibrarySendsE1() throws Exception {
		taptubeActivity.getMusicListThread();
		ShadowTaptubeActivity.awaitEnd();

		assertEquals(Arrays.asList("nativeErrorOfGetMusicList E1"), ShadowTaptubeActivity.received);
	}

	@Test
	public void musicCursorGivesEachTrackThenEnds() throws Exception {
		// On an empty library, opening the cursor returns false.
		assertFalse(taptubeActivity.openMusicListCursor());

		// For a track with no stored duration, the real MP3 gets the player's 4000 ms, while the
		// path with no file behind it gets 0.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(4000, 0));
		String mp3 = mp3("a.mp3").getPath();
		String a = track("A", "Band", mp3, null);
		String b = track("B", "Band", "/music/b.ogg", null);
		String c = track("C", "Band", "/music/c.ogg", "90000");

		assertTrue(taptubeActivity.openMusicListCursor());
		// Cursor records end with |T while more follow and with |F on the last one; after closing,
		// a read gives an empty string.
		assertEquals(a + "||A|Band||" + mp3 + "|4000|T", taptubeActivity.getCurrentMusicData());
		assertEquals(b + "||B|Band||/music/b.ogg|0|T", taptubeActivity.getCurrentMusicData());
		assertEquals(c + "||C|Band||/music/c.ogg|90000|F", taptubeActivity.getCurrentMusicData());
		taptubeActivity.closeMusicListCursor();
		assertEquals("", taptubeActivity.getCurrentMusicData());
	}

	@Test
	public void genresListOnlyThoseWithMembersAndGiveTheirPaths() {
		String a = track("A", "Band", "/music/a.ogg", "1000");
		String b = track("B", "Band", "/music/b.ogg", "1000");
		String rock = genre("Rock", a, b);
		String jazz = genre("Jazz");
		String pop = genre("Pop", b);

		// Only Rock and Pop are listed. Jazz has no members, so it is left out and its cursor
		// fails to open.
		assertEquals("|" + rock + "|Rock|2|" + pop + "|Pop|1|", taptubeActivity.getGenreList());
		assertTrue(taptubeActivity.openGenreListCursor(rock));
		assertEquals("/music/a.ogg|T", taptubeActivity.getCurrentGenreData());
		assertEquals("/music/b.ogg|F", taptubeActivity.getCurrentGenreData());
		taptubeActivity.closeGenreListCursor();
		assertFalse(taptubeActivity.openGenreListCursor(jazz));
	}

	@Test
	public void imageResizeWritesTheAskedSize() throws Exception {
		String target = new File(folder.getRoot(), "small.png").getPath();

		// A 10 by 10 image is written at exactly 32 by 16, so the aspect ratio is not kept; a
		// missing source gives false.
		assertTrue(taptubeActivity.imageResize(png(10, 10).getPath(), target, 32, 16));
		assertSize(32, 16, target);
		assertFalse(taptubeActivity.imageResize(new File(folder.getRoot(), "none.png").getPath(), target, 8, 8));
	}

	@Test
	public void artworkImageFromTagOrPlaceholder() throws Exception {
		File tagged = mp3("tagged.mp3");
		AudioFile audio = AudioFileIO.read(tagged);
		Tag tag = audio.getTagOrCreateAndSetDefault();
		Artwork artwork = ArtworkFactory.getNew();
		// Embeds a 20 by 10 PNG as the file's tag artwork.
		artwork.setBinaryData(java.nio.file.Files.readAllBytes(png(20, 10).toPath()));
		artwork.setMimeType("image/png");
		tag.setField(artwork);
		audio.commit();
		File out = folder.getRoot();

		assertTrue(taptubeActivity.makeArtworkImage(tagged.getPath(), out + "/art.png", 48, 24));
		assertSize(48, 24, out + "/art.png");
		// A width of -1 gives 640 by 640 here, whatever height is asked.
		assertTrue(taptubeActivity.makeArtworkImage(tagged.getPath(), out + "/big.png", -1, 24));
		assertSize(640, 640, out + "/big.png");

		String plain = mp3("plain.mp3").getPath();
		// Without artwork the result is false either way, but a 100 by 100 request leaves an empty
		// file, while 400 by 400 leaves no file at all.
		assertFalse(taptubeActivity.makeArtworkImage(plain, out + "/small.png", 100, 100));
		assertEquals(0, new File(out, "small.png").length());
		assertFalse(taptubeActivity.makeArtworkImage(plain, out + "/large.png", 400, 400));
		assertFalse(new File(out, "large.png").exists());
	}
}
