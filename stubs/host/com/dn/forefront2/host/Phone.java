/*
 * The host's part of a phone for the app under Robolectric, shared by the start and the tests: the
 * media store stand-in; media files in the emulated external storage, scanned into it as a phone's
 * scanner would (tags through jaudiotagger, duration, sample rate and size through Debian's
 * ffprobe); Robolectric's player, extractor and metadata retriever shadows told about real files
 * (a video's thumbnail frame taken with ffmpeg); a microphone that hears a steady tone at the pace
 * a real one records; MusicService handed to the binds.
 */
package com.dn.forefront2.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.audiofx.Equalizer;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.dn.forefront2.MusicService;

import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Phone {

    private static final List<String> VIDEO = Arrays.asList("mp4", "mkv", "webm", "3gp");
    private static MediaStoreProvider store;

    /**
     * Registers a new media store stand-in in place of the last one, tells the player about any
     * real file it opens and gives the microphone its source.
     */
    public static void setUp() {
        if (store != null)
            store.shutdown();
        store = Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        ShadowMediaPlayer.setMediaInfoProvider(Phone::mediaInfo);
        ShadowAudioRecord.setSourceProvider(record -> new Microphone());
    }

    /**
     * Copies the files of a folder and its subfolders into external storage and scans each copy.
     */
    public static void addMedia(File folder) throws Exception {
        File storage = Environment.getExternalStorageDirectory();
        for (File file : Files.walk(folder.toPath()).map(Path::toFile).sorted().toArray(File[]::new)) {
            if (!file.isFile())
                continue;
            File copy = new File(storage, folder.toPath().relativize(file.toPath()).toString());
            copy.getParentFile().mkdirs();
            Files.copy(file.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
            scan(copy);
        }
    }

    /**
     * Puts a media file into the media store and tells the extractor about its audio. Returns the
     * row's uri.
     */
    public static Uri scan(File file) throws Exception {
        Map<String, String> probe = probe(file);
        String name = file.getName();
        String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getPath());
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.TITLE, name.substring(0, name.lastIndexOf('.')));
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        values.put(MediaStore.MediaColumns.DATE_ADDED, file.lastModified() / 1000);
        if (probe.containsKey("sample_rate"))
            addTrack(file.getPath(), Integer.parseInt(probe.get("sample_rate")));

        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        if (VIDEO.contains(extension)) {
            values.put(MediaStore.Video.Media.DATE_MODIFIED, file.lastModified() / 1000);
            values.put(MediaStore.Video.Media.DATE_TAKEN, file.lastModified());
            values.put(MediaStore.Video.Media.WIDTH, Integer.parseInt(probe.get("width")));
            values.put(MediaStore.Video.Media.HEIGHT, Integer.parseInt(probe.get("height")));
            values.put(MediaStore.Video.Media.RESOLUTION, probe.get("width") + "x" + probe.get("height"));
            addFrame(file, probe);
            return resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
        }

        values.put(MediaStore.Audio.Media.DURATION, duration(probe));
        values.put(MediaStore.Audio.Media.MIME_TYPE, extension.equals("mp3") ? "audio/mpeg" : "audio/" + extension);
        values.put(MediaStore.Audio.Media.IS_MUSIC, 1);
        String genre = null;
        try {
            Tag tag = AudioFileIO.read(file).getTag();
            putTag(values, MediaStore.Audio.Media.TITLE, tag, FieldKey.TITLE);
            putTag(values, MediaStore.Audio.Media.ARTIST, tag, FieldKey.ARTIST);
            putTag(values, MediaStore.Audio.Media.ALBUM, tag, FieldKey.ALBUM);
            putTag(values, MediaStore.Audio.Media.YEAR, tag, FieldKey.YEAR);
            putTag(values, MediaStore.Audio.Media.TRACK, tag, FieldKey.TRACK);
            putTag(values, MediaStore.Audio.Media.COMPOSER, tag, FieldKey.COMPOSER);
            genre = tag.getFirst(FieldKey.GENRE);
        } catch (Exception noTags) {
            // an untagged file keeps its file name as its title
        }
        Uri song = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        if (genre != null && !genre.isEmpty()) {
            long genreId = -1;
            try (Cursor c = resolver.query(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Audio.Genres._ID}, MediaStore.Audio.Genres.NAME + "=?", new String[]{genre}, null)) {
                if (c.moveToFirst())
                    genreId = c.getLong(0);
            }
            if (genreId < 0) {
                ContentValues genreValues = new ContentValues();
                genreValues.put(MediaStore.Audio.Genres.NAME, genre);
                genreId = Long.parseLong(resolver.insert(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI, genreValues).getLastPathSegment());
            }
            ContentValues member = new ContentValues();
            member.put(MediaStore.Audio.Genres.Members.AUDIO_ID, Long.parseLong(song.getLastPathSegment()));
            resolver.insert(MediaStore.Audio.Genres.Members.getContentUri("external", genreId), member);
        }
        return song;
    }

    private static void putTag(ContentValues values, String column, Tag tag, FieldKey key) {
        String value = tag.getFirst(key);
        if (value != null && !value.isEmpty())
            values.put(column, value);
    }

    /**
     * Tells the metadata retriever a video's size and duration and gives it the frame from the
     * middle that a thumbnail is made of, taken with ffmpeg.
     */
    private static void addFrame(File video, Map<String, String> probe) throws Exception {
        DataSource source = DataSource.toDataSource(video.getPath());
        int duration = duration(probe);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, probe.get("width"));
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, probe.get("height"));
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, Integer.toString(duration));
        File frame = File.createTempFile("frame", ".png");
        new ProcessBuilder("ffmpeg", "-v", "error", "-y", "-ss", Double.toString(duration / 2000.0), "-i", video.getPath(),
                "-frames:v", "1", frame.getPath()).start().waitFor();
        ShadowMediaMetadataRetriever.addFrame(source, duration * 1000L / 2, BitmapFactory.decodeFile(frame.getPath()));
        frame.delete();
    }

    /**
     * Tells the extractor that a file's first track is stereo audio at that rate.
     */
    public static void addTrack(String path, int sampleRate) {
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path),
                MediaFormat.createAudioFormat("audio/mpeg", sampleRate, 2), new byte[0]);
    }

    /**
     * What ffprobe reports of a file: duration, and the streams' sample_rate, width and height.
     */
    public static Map<String, String> probe(File file) throws Exception {
        Process process = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries",
                "format=duration:stream=sample_rate,width,height", "-of", "default=nw=1", file.getPath()).start();
        Map<String, String> entries = new HashMap<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] entry = line.split("=", 2);
                if (entry.length == 2)
                    entries.putIfAbsent(entry[0], entry[1]);
            }
        }
        process.waitFor();
        return entries;
    }

    private static int duration(Map<String, String> probe) {
        return (int) Math.round(Double.parseDouble(probe.get("duration")) * 1000);
    }

    /**
     * The player's media info for a real file (a path or a file:// uri): its duration.
     */
    private static ShadowMediaPlayer.MediaInfo mediaInfo(DataSource source) {
        try {
            Field field = DataSource.class.getDeclaredField("dataSource");
            field.setAccessible(true);
            File file = new File(((String) field.get(source)).replaceFirst("^file://", ""));
            if (!file.isFile())
                return null;
            return new ShadowMediaPlayer.MediaInfo(duration(probe(file)), 0);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Creates MusicService, its equalizer flat with a device's presets and band range, and hands its
     * binder to every bind, as the system would.
     */
    public static MusicService startMusicService() {
        Application app = RuntimeEnvironment.getApplication();
        MusicService service = Robolectric.setupService(MusicService.class);
        // The host's equalizer has no level for a band until one is set; a device's starts flat.
        for (short band = 0; band < service.eq.getNumberOfBands(); band++) {
            try {
                service.eq.getBandLevel(band);
            } catch (RuntimeException unset) {
                service.eq.setBandLevel(band, (short) 0);
            }
        }
        // The host's equalizer has no presets and bands that range over [0, 0]; a device's has a few
        // presets and ±15 dB. It reads the presets' names when it is made, so they go in its fields.
        String[] presets = {"Normal", "Classical", "Jazz", "Pop", "Rock"};
        service.eq.setParameter(Equalizer.PARAM_GET_NUM_OF_PRESETS, (short) presets.length);
        service.eq.setParameter(new int[]{Equalizer.PARAM_LEVEL_RANGE}, new short[]{-1500, 1500});
        ReflectionHelpers.setField(service.eq, "mNumPresets", presets.length);
        ReflectionHelpers.setField(service.eq, "mPresetNames", presets);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MusicService.class), service.onBind(null));
        return service;
    }

    /**
     * A microphone that hears a steady 330 Hz tone in 16-bit stereo at 44100 Hz, read no faster
     * than a real one records.
     */
    static class Microphone implements ShadowAudioRecord.AudioRecordSource {
        long frame;

        @Override
        public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
            for (int i = 0; i + 3 < size; i += 4, frame++) {
                short sample = (short) (8000 * Math.sin(2 * Math.PI * 330 * frame / 44100));
                for (int channel = 0; channel < 4; channel += 2) {
                    data[offset + i + channel] = (byte) sample;
                    data[offset + i + channel + 1] = (byte) (sample >> 8);
                }
            }
            try {
                Thread.sleep(size * 1000L / (44100 * 4));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return size;
        }
    }
}
