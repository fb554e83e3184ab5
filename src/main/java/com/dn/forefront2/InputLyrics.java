/*
 * Lets the user edit a title, artist and lyrics for an audio song or a video, then passes the
 * lyrics on to a singing screen. onCreate picks the mode from the "from" extra and preloads lyrics
 * either from the audio file's LYRICS tag or from an .lrc file whose path mirrors the video's path
 * under the app's files directory. searchTheLyrics sends "artist - title" to a JSON web search,
 * downloads each hit with OkHttp, keeps the pages that hold a lyrics-body-text element, and lists
 * them in a dialog. startSinging writes the edited lyrics back to where onCreate read them, opens
 * Sing or SingWithVideo, and closes this screen.
 */
package com.dn.forefront2;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.examples.HtmlToPlainText;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class InputLyrics extends AppCompatActivity {

    /**
     * After onCreate, from is "song" or "video" unless the extra held some other value; then song
     * and video both stay null, and startSinging saves and starts nothing but still finishes.
     */
    Song song;
    Video video;
    String from;

    /**
     * Only lyricsField is saved and passed on; title and artist just feed the search query.
     */
    EditText lyricsField;
    EditText title;
    EditText artist;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_input_lyrics);

        setTitle(R.string.text69);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        lyricsField = (EditText)findViewById(R.id.lyrics);
        title = (EditText)findViewById(R.id.title);
        artist = (EditText)findViewById(R.id.artist);

        // An absent or empty extra counts as song mode.
        from = getIntent().getStringExtra("from");
        if (from == null || from.equals(""))
            from = "song";

        if (from.equals("song")) {

            // Song mode expects a Song extra; its title and artist fill the two boxes before any
            // tag is read.
            song = (Song) getIntent().getSerializableExtra("song");

            title.setText(song.getTitle());
            artist.setText(song.getArtist());

            // Any exception while opening the file or reading its tag is swallowed, so the lyrics
            // box stays empty and the screen still opens.
            try {

                AudioFile f = AudioFileIO.read(new File(song.getPath()));
                Tag tag = f.getTag();

                String lyrics = tag.getFirst(FieldKey.LYRICS);
                lyricsField.setText(lyrics);
            }
            catch (Exception ignored){}

        }
        else if (from.equals("video")) {

            video = (Video) getIntent().getSerializableExtra("video");

            // An empty or null display name leaves the title box blank.
            String displayName = video.getDisplayName();
            if (displayName == null || displayName.equals(""))
                title.setText("");
            else{

                // The extension is dropped from the display name, so "clip.mp4" shows as "clip"; a
                // name without one is kept whole.
                int dot = displayName.lastIndexOf(".");
                if (dot < 0)
                    dot = displayName.length();
                displayName = displayName.substring(0, dot);
                title.setText(displayName);
            }

            String path = video.getPath();
            // The video's absolute path is nested under the files directory with its extension
            // swapped for .lrc, so each video keeps its own lyrics file.
            String lrcPath = getFilesDir().getAbsolutePath() + "/";
            // A file name without an extension is kept whole.
            int dot = path.lastIndexOf(".");
            // The dot must come after the last slash to count as an extension: for /a.b/clip the
            // dot is at 2 and the slash at 4, so the name is kept whole and becomes /a.b/clip.lrc.
            if (dot <= path.lastIndexOf("/"))
                dot = path.length();
            lrcPath += path.substring(0, dot);
            lrcPath += ".lrc";

            File file = new File(lrcPath);
            // Missing parent directories are created here, even though onCreate only reads the
            // file.
            File parent = file.getParentFile();
            if (!parent.exists())
                parent.mkdirs();

            // Without an .lrc file, the lyrics box stays empty.
            if (file.exists()) {

                String lyrics = Tool.readFile(file.getAbsolutePath());
                Tool.log("Lyrics: " + lyrics);

                lyricsField.setText(lyrics);
            }

        }

    }

    /**
     * Each click builds a new RequestQueue and a loading dialog. The dialog stays up until the
     * first hit with lyrics arrives, every hit fails, the search errors, or the user cancels it.
     */
    public void searchTheLyrics(View view) {

        LayoutInflater inflater = LayoutInflater.from(this);
        View loadingView = inflater.inflate(R.layout.custom_dialog, null);

        final TextView message = (TextView)loadingView.findViewById(R.id.message);
        message.setText(R.string.text65);

        final AlertDialog loadingDialog = new AlertDialog.Builder(this).setView(loadingView).setMessage(R.string.text65).create();

        final RequestQueue queue = Volley.newRequestQueue(this);
        // With artist "A" and title "B" the query is "A - B"; blank boxes still give " - ".
        String songName = artist.getText().toString() + " - " + title.getText().toString();
        // The search address is the "data" setting search_api, so a run can point it at another server.
        String searchApi = getSharedPreferences("data", MODE_PRIVATE).getString("search_api", "https://www.googleapis.com/customsearch/v1");
        String url = searchApi + "?key=YOUR_API_KEY&cx=YOUR_SEARCH_ENGINE_ID&q=" + Uri.encode(songName) + "&alt=json";
        // Uri.encode already encodes the query, so this replace only affects spaces in the
        // configured base address.
        url = url.replace(" ", "%20");

        JsonObjectRequest objectRequest = new JsonObjectRequest(com.android.volley.Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        // The queue serves only this one request, so it is stopped once the answer
                        // arrives.
                        queue.stop();
                        LayoutInflater inflater = LayoutInflater.from(InputLyrics.this);
                        View resultsView = inflater.inflate(R.layout.search_result, null);
                        // The results dialog is built now but shown only when the first page with
                        // lyrics comes back.
                        final AlertDialog dialog = new AlertDialog.Builder(InputLyrics.this).setView(resultsView).create();

                        final RecyclerView searchResults = (RecyclerView) resultsView.findViewById(R.id.search_results);

                        JSONArray itemsObjects = null;

                        // Rows are added from OkHttp's callback threads, and the adapter is
                        // refreshed on the main thread.
                        final ArrayList<SearchResult> results = new ArrayList<>();
                        try {

                            try {
                                // A response with no "items" array shows text70 and ends the
                                // search.
                                itemsObjects = response.getJSONArray("items");
                            }
                            catch (Exception e) {
                                Tool.show(InputLyrics.this, R.string.text70);
                                loadingDialog.dismiss();
                                return;
                            }

                            if (itemsObjects != null){

                                // Once every hit has failed or has no lyrics, the loading dialog
                                // closes and the user is told; the count holds one for this loop.
                                final AtomicInteger pending = new AtomicInteger(1);
                                // Example with three usable hits: the count goes 1 → 4 during the
                                // loop and 3 after the loop's own call. Three failures bring it to
                                // 0 and post the message. A successful hit never decrements, so
                                // the count cannot reach 0 after one.
                                final Runnable noLyrics = new Runnable() {
                                    @Override
                                    public void run() {
                                        // The decrement is atomic because failures report on
                                        // OkHttp threads. The dialog and the message are then
                                        // handled on the main looper.
                                        if (pending.decrementAndGet() == 0)
                                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // If the user has already cancelled the loading
                                                    // dialog, no message is shown.
                                                    if (loadingDialog.isShowing()) {
                                                        loadingDialog.dismiss();
                                                        Tool.show(InputLyrics.this, R.string.text70);
                                                    }
                                                }
                                            });
                                    }
                                };

                                for (int i = 0; i < itemsObjects.length(); i++) {

                                    JSONObject result = itemsObjects.getJSONObject(i);
                                    // Items of any other kind are skipped and never counted in
                                    // pending.
                                    String type = result.getString("kind");

                                    if (type.equals("customsearch#result")){

                                        final String title = result.getString("title");
                                        final String displayLink = result.getString("displayLink");
                                        final String link = result.getString("link");

                                        // The count is raised before the download is queued, so it
                                        // cannot reach zero while this download is still
                                        // outstanding.
                                        pending.incrementAndGet();
                                        OkHttpClient client = new OkHttpClient();
                                        Request request = new Request.Builder().url(link).build();
                                        // Each hit is downloaded asynchronously. A failed download
                                        // adds no row.
                                        client.newCall(request).enqueue(new okhttp3.Callback() {
                                            @Override
                                            public void onFailure(Call call, IOException e) {
                                                noLyrics.run();
                                            }

                                            @Override
                                            public void onResponse(Call call, okhttp3.Response response) throws IOException {

                                                String html = response.body().string();

                                                HtmlToPlainText plainText = new HtmlToPlainText();
                                                StringBuffer lyrics = new StringBuffer();
                                                try {

                                                    Document document = Jsoup.parse(html);
                                                    // A page without this id makes element null. The
                                                    // next call then throws, and the page counts as
                                                    // having no lyrics. A page that has the id but no
                                                    // "verse" elements still counts as a hit.
                                                    Element element = document.getElementById("lyrics-body-text");
                                                    Elements verses = element.getElementsByClass("verse");

                                                    for (int i=0; i<verses.size(); i++){

                                                        Element verse = verses.get(i);
                                                        String lyric = plainText.getPlainText(verse);
                                                        lyrics.append(lyric);
                                                    }

                                                } catch (Exception e) {
                                                    noLyrics.run();
                                                    return;
                                                }

                                                Log.e("Log", "Lyrics found");
                                                // A row keeps only the hit's title, site and link;
                                                // the extracted verse text is not stored in it.
                                                SearchResult searchResult = new SearchResult();
                                                searchResult.setTitle(title);
                                                searchResult.setSiteName(displayLink);
                                                searchResult.setLink(link);
                                                results.add(searchResult);

                                                // The first successful page swaps the loading dialog
                                                // for the results dialog, and later ones only
                                                // refresh the list. If loading was cancelled, the
                                                // results dialog is never shown.
                                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                                    @Override
                                                    public void run() {

                                                        if (loadingDialog.isShowing()) {
                                                            loadingDialog.dismiss();
                                                            dialog.show();
                                                        }

                                                        // Volley runs onResponse on the main thread, and
                                                        // this runnable is posted to it, so the adapter set
                                                        // below is already in place when this line runs.
                                                        searchResults.getAdapter().notifyDataSetChanged();
                                                    }
                                                });
                                            }
                                        });
                                    }
                                }
                                // Releases the loop's own hold on the count. When no item was a
                                // usable hit, the count goes from 1 to 0 and the message shows at
                                // once.
                                noLyrics.run();

                                SearchResultAdapter adapter = new SearchResultAdapter(InputLyrics.this, results, dialog);
                                searchResults.setLayoutManager(new LinearLayoutManager(InputLyrics.this));
                                searchResults.setItemAnimator(new DefaultItemAnimator());
                                searchResults.setAdapter(adapter);
                            }
                            else{

                                Tool.show(InputLyrics.this, R.string.text70);
                                loadingDialog.dismiss();
                            }

                        }
                        catch (Exception exp){
                            // A malformed item, such as one missing "kind", "title", "displayLink"
                            // or "link", lands here: the loading dialog closes with no message,
                            // while downloads already queued keep running.
                            Log.e("Log", "Exception: " + exp.getMessage());
                            loadingDialog.dismiss();
                            exp.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        // Network or HTTP failures of the search show text71 and close the loading
                        // dialog.
                        queue.stop();
                        Log.e("Log", "Error response: " + error.getMessage());
                        Tool.show(InputLyrics.this, R.string.text71);
                        loadingDialog.dismiss();
                    }
                });
        // The tag lets the cancel listener drop this request if it is still pending. Page
        // downloads already handed to OkHttp are not cancelled.
        objectRequest.setTag("Request");

        loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {

                queue.cancelAll("Request");
                queue.stop();
            }
        });
        queue.add(objectRequest);
        // Volley delivers its answer by posting to the main thread, so the dialog is showing
        // before any listener can dismiss it.
        loadingDialog.show();
    }

    /**
     * Saves first and then navigates, so the singing screen and a later visit to this screen both
     * see the edited text.
     */
    public void startSinging(View view) {

        String lyrics = lyricsField.getText().toString();

        if (from.equals("song")) {

            // Tag-writing failures are swallowed, and singing starts anyway with the text from the
            // box.
            try {

                AudioFile f = AudioFileIO.read(new File(song.getPath()));
                Tag tag = f.getTag();

                tag.setField(FieldKey.LYRICS, lyrics);
                f.setTag(tag);
                f.commit();

            } catch (Exception ignored) {
            }

        }
        else if (from.equals("video")){

            String path = video.getPath();
            String lrcPath = getFilesDir().getAbsolutePath() + "/";
            // Builds the same .lrc path as onCreate, so the file written here is the one read back
            // next time.
            int dot = path.lastIndexOf(".");
            if (dot <= path.lastIndexOf("/"))
                dot = path.length();
            lrcPath += path.substring(0, dot);
            lrcPath += ".lrc";

            File file = new File(lrcPath);
            File parent = file.getParentFile();
            if (!parent.exists())
                parent.mkdirs();

            Tool.writeFile(file.getAbsolutePath(), lyrics);
        }

        // The singing screen's result goes to whoever opened this screen (request 1238 of the main
        // screen), since this one finishes first.
        if (from.equals("song")) {
            Intent intent = new Intent(this, Sing.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
            intent.putExtra("song", song);
            intent.putExtra("lyrics", lyrics);
            startActivity(intent);
        }
        else if (from.equals("video")){

            Intent intent = new Intent(this, SingWithVideo.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
            intent.putExtra("video", video);
            intent.putExtra("lyrics", lyricsField.getText().toString());

            startActivity(intent);
        }

        // Finishing here removes this screen from the back stack, so going back from the singing
        // screen skips it.
        finish();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The toolbar's up arrow closes the screen like back does; the item is still passed to the
        // superclass.
        if (item.getItemId() == android.R.id.home)
            finish();

        return super.onOptionsItemSelected(item);
    }
}
