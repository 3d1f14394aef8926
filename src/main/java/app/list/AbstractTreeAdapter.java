/*
 * Assigns each list item one of eighteen view types, then gives each type a row layout and a
 * holder class. The type is chosen by a chain of instanceof checks. A holder is created once per
 * row view and kept as that view's tag, so a recycled row reuses its holder. Section headers and
 * pair headers report themselves as not selectable.
 */
package app.list;

import android.view.View;

import app.agenda.CompanyAppointment;
import app.agenda.Lecture;
import app.agenda.PrivateTalk;
import app.bookmark.Bookmark;
import app.catalog.WordCount;
import app.company.Company;
import app.contacts.Appointment;
import app.contacts.Contact;
import app.db.query.Stand;
import app.download.FileItem;
import app.entity.Theme;
import app.group.Group;
import app.image.ImageEntity;
import app.job.Job;
import app.model.Item;
import app.model.LocalItem;
import app.model.PairItem;
import app.news.NewsItem;
import app.product.ProductEntity;
import app.vehicle.Vehicle;
import contacts.Person;

import de.teldatix.android.eyeguidecf.R;

/**
 * The item factory of the browse lists: one view type, layout and holder for each kind of item, and the
 * section headers ({@link LocalItem}) the loaders put between the sections.
 */
public class AbstractTreeAdapter extends BaseItemFactory {

    /**
     * The types run without gaps from 0 to 17, which getViewTypeCount relies on, since a list view
     * needs every view type to be below the count. A new type needs a constant here, a higher
     * count, a layout case and a holder case.
     */
    static final int TYPE_PRODUCT = 0;
    static final int TYPE_JOB = 1;
    static final int TYPE_THEME = 2;
    static final int TYPE_GROUP = 3;
    static final int TYPE_VEHICLE = 4;
    static final int TYPE_TALK = 5;
    static final int TYPE_COMPANY = 6;
    static final int TYPE_WORD_COUNT = 7;
    static final int TYPE_BOOKMARK = 8;
    static final int TYPE_PERSON = 9;
    static final int TYPE_NEWS = 10;
    static final int TYPE_FILE = 11;
    static final int TYPE_HEADER = 12;
    static final int TYPE_OTHER = 13;
    static final int TYPE_CONTACT = 14;
    static final int TYPE_IMAGE = 15;
    static final int TYPE_PAIR = 16;
    static final int TYPE_STAND = 17;

    public AbstractTreeAdapter() {
    }

    @Override
    public int getItemType(Item item) {
        // The first matching check wins, so an item that is an instance of two tested classes gets
        // the earlier type. Because LocalItem is tested first, every LocalItem gets the header
        // type.
        if (item instanceof LocalItem) {
            return TYPE_HEADER;
        } else if (item instanceof ProductEntity) {
            return TYPE_PRODUCT;
        } else if (item instanceof Job) {
            return TYPE_JOB;
        } else if (item instanceof Theme) {
            return TYPE_THEME;
        } else if (item instanceof Group) {
            return TYPE_GROUP;
        } else if (item instanceof Vehicle) {
            return TYPE_VEHICLE;
        } else if (item instanceof Lecture || item instanceof PrivateTalk || item instanceof Appointment || item instanceof CompanyAppointment) {
            return TYPE_TALK;
        } else if (item instanceof Company) {
            return TYPE_COMPANY;
        } else if (item instanceof WordCount) {
            return TYPE_WORD_COUNT;
        } else if (item instanceof Bookmark) {
            return TYPE_BOOKMARK;
        } else if (item instanceof Person) {
            return TYPE_PERSON;
        } else if (item instanceof NewsItem) {
            return TYPE_NEWS;
        } else if (item instanceof FileItem) {
            return TYPE_FILE;
        } else if (item instanceof Contact) {
            return TYPE_CONTACT;
        } else if (item instanceof ImageEntity) {
            return TYPE_IMAGE;
        } else if (item instanceof PairItem) {
            return TYPE_PAIR;
        } else if (item instanceof Stand) {
            return TYPE_STAND;
        }
        // Any other non-null item falls back to TYPE_OTHER and the simple layout; a null item
        // gives -1, which the default cases below map to layout -1 and a null holder.
        return item != null ? TYPE_OTHER : -1;
    }

    @Override
    public int getViewTypeCount() {
        // The count of TYPE_ constants, 0 through 17.
        return 18;
    }

    @Override
    public int getLayoutResource(int type) {
        // Each type has exactly one layout; unknown types, such as -1 for a null item, get -1.
        switch (type) {
            case TYPE_PRODUCT:
                return R.layout.listitem_product;
            case TYPE_JOB:
                return R.layout.listitem_job;
            case TYPE_THEME:
                return R.layout.listitem_theme;
            case TYPE_GROUP:
                return R.layout.listitem_group;
            case TYPE_VEHICLE:
                return R.layout.listitem_vehicle;
            case TYPE_TALK:
                return R.layout.listitem_talk;
            case TYPE_COMPANY:
                return R.layout.listitem_company;
            case TYPE_WORD_COUNT:
                return R.layout.listitem_word_count;
            case TYPE_BOOKMARK:
                return R.layout.listitem_bookmark;
            case TYPE_PERSON:
                return R.layout.listitem_person;
            case TYPE_NEWS:
                return R.layout.listitem_news;
            case TYPE_FILE:
                return R.layout.listitem_file;
            case TYPE_HEADER:
                return R.layout.listitem_section_header;
            case TYPE_OTHER:
                return R.layout.listitem_simple;
            case TYPE_CONTACT:
                return R.layout.listitem_contact;
            case TYPE_IMAGE:
                return R.layout.listitem_image;
            case TYPE_PAIR:
                return R.layout.listitem_pair_header;
            case TYPE_STAND:
                return R.layout.listitem_stand;
            default:
                return -1;
        }
    }

    /** Section headers and pair headers can't be selected. */
    @Override
    public boolean isTypeEnabled(int type) {
        // For example, a LocalItem row (type 12) reports itself as disabled, and
        // SectionAdapter.isEnabled asks this method for each position.
        return type != TYPE_HEADER && type != TYPE_PAIR;
    }

    /** Key under which the holder of a row of this view type is kept as the row's tag. */
    public int getTagKey(int type) {
        // The same key serves every type; an override can return a different key per type.
        return R.id.tag_holder_item;
    }

    @Override
    protected BaseItemHolder createHolder(int type, View view) {
        // A holder already stored under this key by an earlier call is returned as is, so a
        // holder's constructor runs once per row view.
        int key = getTagKey(type);
        Object tag = view.getTag(key);
        // a list view hands back only rows of the same view type
        if (tag instanceof BaseItemHolder) {
            return (BaseItemHolder) tag;
        }
        BaseItemHolder holder;
        switch (type) {
            case TYPE_PRODUCT:
                holder = new AvatarRowHolder(view);
                break;
            case TYPE_JOB:
                holder = new UserItemHolder(view);
                break;
            case TYPE_THEME:
                holder = new ColorSwatchHolder(view);
                break;
            case TYPE_GROUP:
                holder = new ContactItemHolder(view);
                break;
            case TYPE_VEHICLE:
                holder = new DocumentRowHolder(view);
                break;
            case TYPE_TALK:
                holder = new TalkListItemHolder(view);
                break;
            case TYPE_COMPANY:
                holder = new ButtonRowHolder(view);
                break;
            case TYPE_WORD_COUNT:
                holder = new CountRowHolder(view);
                break;
            case TYPE_BOOKMARK:
                holder = new TextItemHolder(view);
                break;
            case TYPE_PERSON:
                holder = new MediaItemHolder(view);
                break;
            case TYPE_NEWS:
                holder = new InfoCardHolder(view);
                break;
            case TYPE_FILE:
                holder = new FileItemHolder(view);
                break;
            case TYPE_HEADER:
            // Headers and other items share SimpleHolder, which shows only the item's title.
            case TYPE_OTHER:
                holder = new SimpleHolder(view);
                break;
            case TYPE_CONTACT:
                holder = new PersonItemHolder(view);
                break;
            case TYPE_IMAGE:
                holder = new ImageItemHolder(view);
                break;
            case TYPE_PAIR:
                holder = new HeaderItemHolder(view);
                break;
            case TYPE_STAND:
                holder = new TitleRowHolder(view);
                break;
            default:
                // An unknown type gets no holder, and the view is not tagged.
                return null;
        }
        // Storing the holder under the key makes the next call for this view take the early return
        // above.
        view.setTag(key, holder);
        return holder;
    }
}
