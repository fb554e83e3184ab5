/*
 * Lists lyrics search results by title and site name, and on a tap fetches the result's page and
 * puts the lyrics from it into the InputLyrics screen. A non-cancelable loading dialog shows while
 * OkHttp fetches the link asynchronously; Jsoup then collects the plain text of each element with
 * class verse under the element with id lyrics-body-text. The lyrics text and the error messages
 * are posted through a main-looper handler, since the callbacks run off the main thread. On
 * success the search results dialog is closed; on a network error, a bad link or missing page
 * elements, a text24 message shows instead.
 */
package com.dn.forefront2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.jsoup.Jsoup;
import org.jsoup.examples.HtmlToPlainText;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class SearchResultAdapter extends RecyclerView.Adapter<SearchResultAdapter.ViewHolder> {

    Context context;
    ArrayList<SearchResult> results;
    /**
     * The dialog holding this list; it is closed once lyrics have been found.
     */
    AlertDialog searchResultDialog;

    public SearchResultAdapter(Context ctx, ArrayList<SearchResult> results, AlertDialog searchResultDialog)
    {
        this.context = ctx;
        this.results = results;
        this.searchResultDialog = searchResultDialog;
    }

    @Override
    public SearchResultAdapter.ViewHolder onCreateViewHolder(ViewGroup container, int viewType)
    {
        View v = LayoutInflater.from(this.context).inflate(R.layout.search_result_item, container, false);
        SearchResultAdapter.ViewHolder vh = new SearchResultAdapter.ViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(SearchResultAdapter.ViewHolder vh, int position)
    {
        final SearchResult result = this.results.get(position);
        vh.title.setText(result.getTitle());
        vh.siteName.setText(result.getSiteName());

        vh.container01.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Inflated without a parent because it becomes the dialog's content view.
                View v = LayoutInflater.from(context).inflate(R.layout.loading_dialog, null);
                TextView tv = (TextView)v.findViewById(R.id.title);
                tv.setText(R.string.text68);
                final AlertDialog dialog = new AlertDialog.Builder(context).setView(v).create();
                // Not cancelable, so the user waits until the fetch succeeds or fails.
                dialog.setCancelable(false);
                dialog.show();

                try {
                    Log.e("Log", "Link: " + result.getLink());
                    OkHttpClient client = new OkHttpClient();
                    // Request.Builder.url throws on a malformed link, which lands in the outer
                    // catch and shows the error message.
                    Request request = new Request.Builder().url(result.getLink()).build();
                    client.newCall(request).enqueue(new Callback() {

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {

                            dialog.dismiss();
                            // The whole body is read into one string before parsing.
                            String html = response.body().string();

                            HtmlToPlainText plainTextConverter = new HtmlToPlainText();
                            final StringBuffer lyricsBuffer = new StringBuffer();

                            try {
                                Document doc = Jsoup.parse(html);
                                // If no element has that id, getElementById returns null and the
                                // call after it throws, so the catch below shows the error.
                                Elements verses = doc.getElementById("lyrics-body-text").getElementsByClass("verse");

                                // Verses are appended back to back in document order, with no
                                // separator added between them.
                                for (int i=0; i<verses.size(); i++) {

                                    Element verse = verses.get(i);
                                    String lyricSlice = plainTextConverter.getPlainText(verse);
                                    lyricsBuffer.append(lyricSlice);
                                }

                            } catch (Exception exp) {

                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {

                                        Tool.show(context, context.getResources().getString(R.string.text24));
                                    }
                                });

                                Log.e("Log", "Exception: " + exp.getMessage());
                                // Returning here leaves the search results dialog open, so another
                                // result can be tried.
                                return;
                            }

                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {

                                    // The context must be the InputLyrics activity, since its
                                    // lyrics field receives the text.
                                    InputLyrics activity = (InputLyrics)context;
                                    activity.lyricsField.setText(lyricsBuffer.toString());
                                }
                            });

                            searchResultDialog.dismiss();
                        }

                        @Override
                        public void onFailure(Call call, IOException e) {

                            // A network failure closes the loading dialog and shows the error on
                            // the main thread.
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {

                                    dialog.dismiss();
                                    Tool.show(context, context.getResources().getString(R.string.text24));
                                }
                            });
                        }
                    });
                } catch (Exception exp) {

                    // Errors thrown while building or queueing the request are handled the same
                    // way, through the main looper.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {

                            dialog.dismiss();
                            Tool.show(context, context.getResources().getString(R.string.text24));
                        }
                    });

                    Log.e("Log", "Exception: " + exp.getMessage());
                }

            }
        });

    }

    @Override
    public int getItemCount() {

        // One row per search result.
        return this.results.size();
    }


    /**
     * Holds the tap area, title and site name views of one result row.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        public RelativeLayout container01;
        public TextView title;
        public TextView siteName;

        public ViewHolder(View v)
        {
            super(v);
            this.container01 = (RelativeLayout)v.findViewById(R.id.container_01);
            this.title = (TextView)v.findViewById(R.id.title);
            this.siteName = (TextView)v.findViewById(R.id.site_name);
        }
    }

}
