package com.telrerio.taptube;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.MediaStore;

import com.telrerio.standin.MediaLibraryProvider;
import com.telrerio.standin.ShadowTaptubeActivity;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: plays the host's part (Android, its media library and the native game) around the
 * app under Robolectric. Run as the README says:
 * mvn -q test -Dtest=TapTubeStart -Dlibrary=FILE [-Durl=LINK]
 */
@RunWith(RobolectricTestRunner.class)
public class TapTubeStart {
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void start() throws Exception {
		// Sends Android log output to the console, so the bridge's own logging appears beside the
		// printed results.
		ShadowLog.stream = System.out;
		Robolectric.setupContentProvider(MediaLibraryProvider.class, MediaStore.AUTHORITY);
		// Without -Dlibrary the property is null and Paths.get throws, so a library file is
		// required.
		fill(app.getContentResolver(), System.getProperty("library"));

		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		String url = System.getProperty("url");
		// With a link, the receiver runs first and the intent it starts replaces the plain launch
		// intent, so the game starts just as the link would start it.
		if (url != null) {
			Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			ResolveInfo link = app.getPackageManager().resolveActivity(view, 0);
			if (link == null)
				throw new IllegalArgumentException("No activity opens " + url);
			// Gives the intent an explicit component so that activityClass can load the receiver's
			// class from it.
			view.setClassName(link.activityInfo.packageName, link.activityInfo.name);
			Activity receiver = Robolectric.buildActivity(activityClass(view), view).create().get();
			System.out.println("target_url: " + app.getSharedPreferences("custom_url", Context.MODE_PRIVATE).getString("target_url", null));
			// If the receiver starts nothing, launch becomes null and the next step fails.
			launch = shadowOf(receiver).getNextStartedActivity();
		}
		Robolectric.buildActivity(activityClass(launch), launch).setup();
		System.out.println("launched " + launch.getComponent().getClassName());

		// The native game's part, in the order it calls the bridge.
		taptubeActivity.setExtendResource("T");
		System.out.println("setExtendResource(\"T\")");
		taptubeActivity.getMusicListThread();
		ShadowTaptubeActivity.awaitEnd();
		for (String call : ShadowTaptubeActivity.received)
			System.out.println(call);

		List<String[]> tracks = new ArrayList<>();
		System.out.println("openMusicListCursor: " + taptubeActivity.openMusicListCursor());
		// The record starts as "|T" only to enter the loop. A record ending in |T means more
		// follow, and any other record, such as a last one ending in |F, ends the loop.
		for (String record = "|T"; record.endsWith("|T");) {
			record = taptubeActivity.getCurrentMusicData();
			System.out.println("getCurrentMusicData: " + record);
			// Split on |, a record like "7||Song A|Band||/m/a.ogg|215000|T" gives the id at index
			// 0 and the file path at index 5.
			tracks.add(record.split("\\|"));
		}
		taptubeActivity.closeMusicListCursor();

		String genres = taptubeActivity.getGenreList();
		System.out.println("getGenreList: " + genres);
		String[] genreFields = genres.split("\\|");
		// getGenreList gives "|id|name|count|" repeated, so after the leading empty field the ids
		// sit at indexes 1, 4, 7 and so on.
		for (int i = 1; i < genreFields.length; i += 3) {
			String genreId = genreFields[i];
			System.out.println("openGenreListCursor(" + genreId + "): " + taptubeActivity.openGenreListCursor(genreId));
			for (String record = "|T"; record.endsWith("|T");) {
				record = taptubeActivity.getCurrentGenreData();
				System.out.println("getCurrentGenreData: " + record);
			}
			taptubeActivity.closeGenreListCursor();
		}

		File out = new File("target/taptube-start");
		out.mkdirs();
		for (String[] track : tracks) {
			// Skips records too short to hold a path, such as an empty string, which splits into a
			// single field.
			if (track.length < 6)
				continue;
			String image = new File(out, track[0] + ".png").getPath();
			boolean made = taptubeActivity.makeArtworkImage(track[5], image, 128, 128);
			System.out.println("makeArtworkImage(" + track[5] + ", " + image + ", 128, 128): " + made);
			// Resizes only artwork that was actually written, since imageResize reads that file.
			if (made) {
				String small = new File(out, track[0] + "-64.png").getPath();
				System.out.println("imageResize(" + image + ", " + small + ", 64, 64): "
						+ taptubeActivity.imageResize(image, small, 64, 64));
			}
		}

		Method onMessage = JNIHelper.class.getDeclaredMethod("OnMessage", String.class, int.class);
		onMessage.setAccessible(true);
		// Ends through the same private bridge method the native side calls, so the log marks the
		// end of the run.
		onMessage.invoke(null, "start finished", 1);
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> activityClass(Intent intent) throws ClassNotFoundException {
		// The intent must name an explicit component; the class is loaded by name and cast to an
		// Activity.
		return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
	}

	/** Tab-separated, a track a line: title, artist, album, path, duration, genre. */
	private static void fill(ContentResolver resolver, String library) throws Exception {
		Map<String, String> genres = new HashMap<>();
		for (String line : Files.readAllLines(Paths.get(library))) {
			// Five extra tabs and a limit of -1 keep empty fields, so field[0] to field[5] always
			// exist. For example, "Song\tBand" gives an empty field[5], and that track joins no
			// genre.
			String[] field = (line + "\t\t\t\t\t").split("\t", -1);
			ContentValues track = new ContentValues();
			String[] columns = { "title", "artist", "album", "_data", "duration" };
			for (int i = 0; i < columns.length; i++)
				if (!field[i].isEmpty())
					track.put(columns[i], field[i]);
			long id = ContentUris.parseId(resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, track));
			if (field[5].isEmpty())
				continue;
			// Each genre name is inserted once; later tracks of the same genre reuse its id from
			// the map.
			if (!genres.containsKey(field[5])) {
				ContentValues genre = new ContentValues();
				genre.put("name", field[5]);
				genres.put(field[5], String.valueOf(ContentUris.parseId(
						resolver.insert(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI, genre))));
			}
			ContentValues member = new ContentValues();
			member.put("audio_id", id);
			resolver.insert(taptubeActivity.makeGenreUri(genres.get(field[5])), member);
		}
	}
}
