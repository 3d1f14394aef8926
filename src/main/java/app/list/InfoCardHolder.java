/*
 * Binds a news card: an optional press image, the owning company's name as the title, the news
 * title as the subtitle, and a description built from plain and HTML text. The company is looked
 * up by the news item's company id, and an id with no match leaves the title empty. bind loads the
 * image synchronously and starts the async loader only when that attempt fails.
 */
package app.list;

import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.model.AssignmentRepository;
import app.company.Company;
import app.help.ViewFinder;
import app.model.Item;
import app.news.NewsItem;

import de.teldatix.android.eyeguidecf.FileStorage;
import de.teldatix.android.eyeguidecf.R;

import java.io.File;

/**
 * Infokarte einer Meldung
 */
public final class InfoCardHolder extends ActionItemHolder {

    final TextView titleView;
    final TextView subtitleView;
    final TextView descriptionView;
    final ImageView imageView;

    public InfoCardHolder(View v) {
        super(v, 10);
        imageView = ViewFinder.findImageView(v, R.id.info_image);
        titleView = ViewFinder.findTextView(v, R.id.info_title);
        subtitleView = ViewFinder.findTextView(v, R.id.info_subtitle);
        descriptionView = ViewFinder.findTextView(v, R.id.description);
    }

    /**
     * Prefers the single image name and falls back to the first entry of the pipe-separated list.
     * An empty name with "p1.jpg|p2.jpg" resolves "p1.jpg"; when both are empty, the empty name is
     * passed on to getPressFile.
     */
    public static File resolveImageFile(NewsItem newsItem) {
        String imageName = newsItem.getImageName();
        if (TextUtils.isEmpty(imageName)) {
            String imageNames = newsItem.getImageNames();
            if (!TextUtils.isEmpty(imageNames)) {
                imageName = imageNames.split("\\|")[0];
            }
        }
        return FileStorage.INSTANCE.getPressFile(imageName);
    }

    @Override
    protected void loadImage(Item item) {
        ListItemUtils.loadFileInto(getImageFile(item), imageView);
    }

    @Override
    public void bind(final Item item) {
        final NewsItem newsItem = (NewsItem) item;
        this.item = newsItem;
        File imageFile = getImageFile(item);
        if (imageFile == null) {
            imageView.setVisibility(View.GONE);
        } else {
            boolean loaded = ListItemUtils.loadFileInto(imageFile, imageView);
            if (!loaded) {
                loadImageAsync(imageFile, newsItem);
            }
        }
        // A lookup that finds no company shows an empty title instead of a stale name.
        Company company = AssignmentRepository.findById(newsItem.getCompanyId());
        titleView.setText(company != null ? company.getName() : "");
        subtitleView.setText(newsItem.getTitle());
        bindDescription(newsItem);
        if (!isTouchEnabled()) {
            bindMode();
        }
    }

    protected File getImageFile(Item item) {
        NewsItem newsItem = (NewsItem) item;
        return resolveImageFile(newsItem);
    }

    /**
     * Setzt die Beschreibung: der Klartext, darunter der HTML-Text
     *
     * @param newsItem Meldung, deren Beschreibung gesetzt wird
     */
    void bindDescription(NewsItem newsItem) {
        String htmlText = newsItem.getHtmlText();
        String plainText = newsItem.getPlainText();
        // Without HTML text, the plain text is used alone, and setTextOrHide receives it even when
        // it is null or empty.
        String description = plainText;
        if (!TextUtils.isEmpty(htmlText)) {
            // Plain text, when present, comes first and is followed by a blank line and then the
            // HTML rendered by Html.fromHtml. Concatenating the rendered text with a String keeps
            // only its characters, so plain "Hall 3" and HTML "<b>Open</b>" give "Hall 3", a blank
            // line and "Open".
            description = (!TextUtils.isEmpty(plainText) ? plainText + "\n\n" : "") + Html.fromHtml(htmlText);
        }
        ListItemUtils.setTextOrHide(description, descriptionView);
    }
}
