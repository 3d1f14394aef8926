/*
 * Shows a press release by loading its NewsItem once in loadEntity and answering the base class's
 * subtitle, text, image and company requests from that cached object.
 */
package app.company2;

import java.io.File;

import app.model.AssignmentRepository;
import app.model.FlaggedEntity;
import app.model.ViewMode;
import app.news.NewsItem;
import de.teldatix.android.eyeguidecf.FileStorage;

/**
 * The detail page of a press release: its picture, date, company and text.
 */
public class ItemDetailFragment extends EntityDetailFragment {

    /**
     * Set by loadEntity; every getter below reads it, so they only work after loadEntity has run.
     */
    private NewsItem news;

    @Override
    protected FlaggedEntity loadEntity(String id) {
        news = (NewsItem) AssignmentRepository.forClass(NewsItem.class).findById(ViewMode.DETAIL, id);
        return news;
    }

    @Override
    protected String getEntitySubtitle() {
        return news.getSummary();
    }

    @Override
    protected String getHtml() {
        return news.getHtmlText();
    }

    @Override
    protected File getImageFile() {
        return FileStorage.INSTANCE.getPressFile(news.getImageName());
    }

    @Override
    protected String getCompanyId() {
        return news.getCompanyId();
    }
}
