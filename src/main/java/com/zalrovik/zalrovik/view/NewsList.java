/*
 * List adapter that shows either player news blurbs or news articles, chosen by the public
 * showingNewsBlurbs flag. getCount, getItem, getItemId and getView all read that flag, so flipping
 * it switches the whole list to the other data set on the next refresh. Each row binds text and a
 * Picasso-loaded image. A tap on a row passes the bound item to newsListInterface, so the owner
 * must set that listener before rows can be tapped. The two lists are held as given and read
 * directly on every call.
 */
package com.zalrovik.zalrovik.view;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.makeramen.roundedimageview.RoundedImageView;
import com.zalrovik.zalrovik.R;
import com.zalrovik.zalrovik.common.Utils;
import com.zalrovik.zalrovik.model.NewsArticle;
import com.zalrovik.zalrovik.model.NewsItem;
import com.zalrovik.zalrovik.model.PlayerNewsBlurb;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class NewsList extends BaseAdapter {
    private final Activity context;
    /**
     * The lists passed in are kept by reference, so changes the owner makes are seen here after it
     * refreshes the list.
     */
    public ArrayList<NewsArticle> newsArticles;
    public ArrayList<PlayerNewsBlurb> newsBlurbs;
    /**
     * Called from row clicks without a null check, so it must be assigned before a row is tapped.
     */
    public NewsListInterface newsListInterface;
    public interface NewsListInterface{
        void openBlurb(PlayerNewsBlurb blurb);
        void openArticle(NewsArticle article);
    }

    // Set this to true to display news blurbs.
    public boolean showingNewsBlurbs = true;
    public NewsList(Activity context, ArrayList<NewsArticle> newsArticles, ArrayList<PlayerNewsBlurb> newsBlurbs) {
        this.context=context;
        this.newsArticles = newsArticles;
        this.newsBlurbs = newsBlurbs;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        View rowView = null;
        LayoutInflater inflater = context.getLayoutInflater();

        if(showingNewsBlurbs){
            rowView = inflater.inflate(R.layout.list_item_player_news, null, true);

            TextView txtBlurbHeadline = (GothamTextView) rowView.findViewById(R.id.player_news_headline);
            TextView txtByLine = (GothamTextView) rowView.findViewById(R.id.player_news_byline);
            ImageView imgSport = (ImageView) rowView.findViewById(R.id.player_news_sport_icon);
            RoundedImageView imgBlurb = (RoundedImageView) rowView.findViewById(R.id.player_news_blurb_image);

            // If newsBlurbs is empty, an index out of bounds exception will be thrown.
            if(position < newsBlurbs.size()){
                final PlayerNewsBlurb blurb = newsBlurbs.get(position);
                txtBlurbHeadline.setText(blurb.headline);
                txtByLine.setText("- " + Utils.getRelativeTime(blurb.publishedOn));
                Picasso.with(context).load(blurb.blurbImageUrl).placeholder(R.drawable.placeholder_zalrovik).into(imgBlurb);
                // A sport with no case here leaves the icon as the inflated layout sets it.
                switch(blurb.primarySport){
                    case NFL:
                        imgSport.setImageResource(R.drawable.icon_nfl);
                        break;
                    case NBA:
                        imgSport.setImageResource(R.drawable.icon_nba);
                        break;
                    case NCAAB:
                        imgSport.setImageResource(R.drawable.icon_ncaab);
                        break;
                    case NCAAF:
                        imgSport.setImageResource(R.drawable.icon_ncaaf);
                        break;
                    case NHL:
                        imgSport.setImageResource(R.drawable.icon_nhl);
                        break;
                    case MLB:
                        imgSport.setImageResource(R.drawable.icon_mlb);
                        break;

                }
                rowView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        newsListInterface.openBlurb(blurb);
                    }
                });
            }

        } else {
            rowView = inflater.inflate(R.layout.list_item_news, null, true);
            TextView txtTitle = (TextView) rowView.findViewById(R.id.textview_headline);
            ImageView imgThumb = (ImageView) rowView.findViewById(R.id.imageview_thumbnail);
            // Same bounds check as the blurb branch: an out-of-range position returns an unfilled
            // article row.
            if (position < newsArticles.size()) {
                final NewsArticle article = newsArticles.get(position);
                txtTitle.setText(article.headline);
                // Article titles are styled in code as bold at 14, while the blurb layout takes
                // its styling from its own text views.
                txtTitle.setTypeface(Gotham.getInstance(context).getBoldTypeFace());
                txtTitle.setTextSize(14);
                Picasso.with(context).load(article.thumbnailURL).placeholder(R.drawable.placeholder_news).into(imgThumb);
                rowView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        newsListInterface.openArticle(article);
                    }
                });
            }
        }

        return rowView;
    }
    @Override
    public int getCount() {
        // The count follows the same flag as getView, so rows and count always come from the same
        // list.
        return showingNewsBlurbs ? newsBlurbs.size() : newsArticles.size();
    }
    @Override
    public Object getItem(int position) {
        NewsItem item = null;
        if(showingNewsBlurbs){
            item = newsBlurbs.get(position);

        } else {
            item = newsArticles.get(position);
        }
        return item;
    }

    @Override
    public long getItemId(int position) {
        // indexOf returns the first equal element, so if positions 3 and 5 hold items that equals
        // treats as the same, both get id 3.
        return showingNewsBlurbs ? newsBlurbs.indexOf(getItem(position)) : newsArticles.indexOf(getItem(position));
    }
}
