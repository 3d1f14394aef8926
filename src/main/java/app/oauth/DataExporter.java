/*
 * Gathers locally stored entries and turns them either into a plain-text summary or into a zip
 * archive. buildSummaryText walks a fixed list of entity types, loads each repository in detail
 * mode and writes a tab-indented, CRLF-separated listing. exportArchive writes a contacts CSV into
 * the caller's working folder and then lets exportEntities copy notes, photos and local files of
 * seven entity classes into folders laid out by entityFolder and parentFolder. exportAllArchive
 * copies only the downloaded files. Both archive methods zip the working folder into the temp
 * directory only when at least one file was written, and they clean the working folder in a
 * finally block whether or not a zip was built.
 */
package app.oauth;

import app.download.FileItem;
import app.model.AssignmentRepository;
import app.download.FileItemRepository;
import app.job.Job;
import app.book.BookInfo;
import app.brand.BrandEntity;
import app.company.CompanyRepository;
import app.news.NewsItem;
import app.product.ProductEntity;
import app.agenda.Lecture;
import app.company.Company;
import app.db.CursorHelper;
import app.db.Database;
import app.db.SqlQuery;
import app.favourites.EntityType;
import app.favourites.FavouritesDb;
import app.featureconfig.AppLog;
import app.model.FlaggedEntity;
import app.model.Item;
import app.model.Repository;
import app.model.ViewMode;
import app.util.AppUtils;
import app.util.CsvWriter;
import app.vehicle.Vehicle;
import contacts.Person;
import contacts.LookupPerson;
import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.FileStorage;
import de.teldatix.android.eyeguidecf.R;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Exports locally stored entries (notes, photos, downloaded files and a
 * contacts CSV) into zip archives and builds a plain-text summary of them.
 */
class DataExporter {

    /**
     * Folder-name prefix for talks with a time: eight date digits, an underscore, four digits of
     * hour and minute and a trailing underscore, so the sanitized title follows directly.
     */
    private static final SimpleDateFormat DATE_TIME_PREFIX = new SimpleDateFormat("yyyyMMdd_HHmm_");
    /**
     * Date-only prefix, used for all-day talks and for news items.
     */
    private static final SimpleDateFormat DATE_PREFIX = new SimpleDateFormat("yyyyMMdd_");

    public DataExporter() {}

    /**
     * Builds a plain-text summary of the stored entries of each category. Each
     * group starts with its label as a header, followed by one entry per item
     * containing its title, extra detail lines depending on the category and,
     * where flagged, its note.
     *
     * @return the summary text (possibly empty if no data is available)
     */
    public String buildSummaryText() {
        StringBuilder summary = new StringBuilder();

        // Categories appear in the summary in this order. A type whose repository is missing or
        // loads no items contributes nothing, not even a header.
        EntityType exportTypes[] = { EntityType.COMPANY, EntityType.TALK, EntityType.PRODUCT, EntityType.VEHICLE, EntityType.BRAND,
                EntityType.PRESSINFO, EntityType.JOB, EntityType.LICENSE, EntityType.THEME, EntityType.PERSON };
        for (EntityType entityType : exportTypes) {
            Repository repo = AssignmentRepository.findRepository(entityType.getEntityClass());
            if (repo == null)
                continue;

            // A null or empty list skips the category, so no empty header is written.
            ArrayList items = repo.load(ViewMode.DETAIL);
            if ((items == null) || items.isEmpty())
                continue;

            // The header is the localized label from categoryLabel, followed by a colon and CRLF.
            summary.append(categoryLabel(entityType.getEntityClass())).append(":\r\n");

            // Counts the items written in this category; it is only used for the person cap below.
            int counter = 0;
            for (Object obj : items) {
                Item item = (Item) obj;
                counter++;
                // The default indent is two tabs plus a bullet. Talks and press items first get a
                // dated bullet line, and their title is then shifted to three tabs.
                String indent = "\t\t\u2022 ";

                if (entityType == EntityType.TALK) {
                    Lecture l = (Lecture) item;
                    // For a talk the output is two tabs, a bullet and the formatted date range
                    // with a colon on one line, then three tabs and the title on the next.
                    summary.append(indent).append(AppUtils.formatDateRangeIncludingDate(l.getBeginDate(), l.getEndDate(), true)).append(":\r\n");
                    indent = "\t\t\t";
                } else if (entityType == EntityType.PRESSINFO) {
                    NewsItem n = (NewsItem) item;
                    summary.append(indent).append(AppUtils.formatDateTimeSimple(n.getDate())).append(":\r\n");
                    indent = "\t\t\t";
                }

                summary.append(indent).append(item.getTitle());
                // An item whose flags have bit value 8 set gets a trailing check mark, except
                // talks. For example, flags 0x18 produce both the check mark and the note below.
                if ((item instanceof FlaggedEntity) && (entityType != EntityType.TALK) && (entityType != EntityType.PRIVATE_TALK)) {
                    if ((((FlaggedEntity)item).getFlags() & 8) != 0)
                        summary.append(" \u2713");
                }
                summary.append("\r\n");

                // Company detail lines come from splitValues with a space argument. Each one goes
                // on its own line, indented by three tabs.
                if (entityType == EntityType.COMPANY) {
                    // One line for each info line of the company
                    Company comp = (Company)item;
                    for (String s : (List<String>) comp.splitValues(" ")) {
                        summary.append("\t\t\t").append(s).append("\r\n");
                    }
                } else if ((entityType == EntityType.TALK) || (entityType == EntityType.PRIVATE_TALK)) {
                    // Subtitle if present, otherwise the description
                    Lecture l = (Lecture) item;
                    // The subtitle wins. The info text is used only when the subtitle is empty,
                    // and nothing is written when both are empty.
                    String s = l.getSubtitle();
                    if (TextUtils.isEmpty(s))
                        s = l.getInfo();
                    if (!TextUtils.isEmpty(s))
                        summary.append("\t\t\t").append(s).append("\r\n");
                } else if (entityType == EntityType.JOB) {
                    // Company name and location, then the job's subtitle
                    Job job = AssignmentRepository.getJob(item.getId());
                    // The job is fetched again by id. Company name and location lines are written
                    // only when that job has a company attached.
                    if (job.getCompany() != null) {
                        summary.append("\t\t\t").append(job.getCompany().getName()).append("\r\n");
                        summary.append("\t\t\t").append(job.getCompany().getLocation()).append("\r\n");
                    }
                    if (!TextUtils.isEmpty(job.getSubtitle()))
                        summary.append("\t\t\t").append(job.getSubtitle()).append("\r\n");
                } else if (entityType == EntityType.PERSON) {
                    // Plain persons are reloaded with their details first
                    Person contact = (Person) item;
                    // The check is on the exact runtime class, so only plain Person objects are
                    // reloaded by id. Subclasses such as LookupPerson are used as loaded.
                    if (item.getClass() == Person.class)
                        contact = AssignmentRepository.getPerson(item.getId());
                    // Each non-empty contact field gets its own line, in the order job title,
                    // phone, email, organization, mobile.
                    if (!TextUtils.isEmpty(contact.getJobTitle()))
                        summary.append("\t\t\t").append(contact.getJobTitle()).append("\r\n");
                    if (!TextUtils.isEmpty(contact.getPhone()))
                        summary.append("\t\t\t").append(contact.getPhone()).append("\r\n");
                    if (!TextUtils.isEmpty(contact.getEmail()))
                        summary.append("\t\t\t").append(contact.getEmail()).append("\r\n");
                    if (!TextUtils.isEmpty(contact.getOrganization()))
                        summary.append("\t\t\t").append(contact.getOrganization()).append("\r\n");
                    if (!TextUtils.isEmpty(contact.getMobilePhone()))
                        summary.append("\t\t\t").append(contact.getMobilePhone()).append("\r\n");
                } else if (entityType == EntityType.BOOK) {
                    // Non-empty book details, one per line
                    BookInfo book = (BookInfo) item;
                    // Each non-empty book detail gets its own three-tab line: author, publisher,
                    // ISBN.
                    if (!TextUtils.isEmpty(book.getAuthor()))
                        summary.append("\t\t\t").append(book.getAuthor()).append("\r\n");
                    if (!TextUtils.isEmpty(book.getPublisher()))
                        summary.append("\t\t\t").append(book.getPublisher()).append("\r\n");
                    if (!TextUtils.isEmpty(book.getIsbn()))
                        summary.append("\t\t\t").append(book.getIsbn()).append("\r\n");
                }
                // Flag bit 0x10 makes the note be fetched from SyncManager. The note is split on
                // CRLF so that every note line gets the three-tab indent.
                if ((item instanceof FlaggedEntity) && (((FlaggedEntity)item).getFlags() & 0x10) != 0) {
                    String note = SyncManager.getInstance().getNote(item.getId(), entityType.getEntityClass());
                    if (!TextUtils.isEmpty(note)) {
                        String[] lines = note.split("\r\n");
                        for (String line : lines) {
                            summary.append("\t\t\t").append(line).append("\r\n");
                        }
                    }
                }
                // Stop listing persons once 100 entries are reached
                if ((entityType == EntityType.PERSON) && (counter >= 100)) {
                    // The counter is incremented before this check, so the loop breaks right after
                    // the 100th person is written and the message is always formatted with 100.
                    summary.append(EyeGuideCFApp.getInstance().getString(R.string.export_person_too_many_for_text_file, Integer.toString(counter)));
                    summary.append("\r\n");
                    break;
                }
            }
            // Two blank lines separate consecutive categories.
            summary.append("\r\n\r\n");
        }
        // This is an empty string when no category had any items.
        return summary.toString();
    }

    /**
     * Builds a zip-file containing every stored file item that is still available locally.
     *
     * @param stringsCSV the working folder whose contents are zipped and then deleted
     * @param listener receives progress notifications (file-count) so the UI can show them
     * @return the zip file (placed inside the temp directory) or {@code null} if nothing was exported
     */
    public File exportAllArchive(File stringsCSV, StatusListener listener) {
        // The zip lives in the temp directory and is named after the sanitized localized archive
        // name plus .zip. Both export methods use the same path.
        File outputFolder = FileStorage.INSTANCE.getTempDir();
        File zipFile = new File(outputFolder, FileStorage.INSTANCE.sanitizeFileName(EyeGuideCFApp.getInstance().getString(R.string.export_archive_name)) + ".zip");

        try {
            FileItemRepository storage = new FileItemRepository();

            int exportedCount = 0;
            // Every stored file item is visited, and its parent entity is resolved through the
            // repository of the entity class it records.
            for (Object obj : storage.load(ViewMode.DETAIL)) {
                FileItem fi = (FileItem) obj;
                Item parent = AssignmentRepository.getRepository(fi.getEntityClass()).findById(ViewMode.DETAIL, fi.getEntityId());
                // copyEntityFile returns false when the parent was not found or no local copy
                // exists, so such items are not counted.
                if (copyEntityFile(stringsCSV, parent, fi))
                    exportedCount++;
            }
            // With zero copied files, the zip step is skipped and the method falls through to
            // return null.
            if (exportedCount > 0) {
                try {
                    // Log the folder tree; failures are ignored
                    AppLog.logFileTree(stringsCSV, true, true, true);
                } catch (Exception e) {}
                // zipDirectory receives the listener so it can report progress while packing the
                // working folder.
                FileStorage.INSTANCE.zipDirectory(zipFile, stringsCSV, listener);
                // The folder is cleaned right after zipping. The finally block cleans it again,
                // which also covers exceptions and the null-return path.
                FileStorage.INSTANCE.cleanDirectory(stringsCSV, true);
                return zipFile;
            }
        } finally {
            // Runs on every exit path, so the working folder never keeps exported copies after
            // this method returns.
            FileStorage.INSTANCE.cleanDirectory(stringsCSV, true);
        }
        return null;
    }

    /**
     * Builds a zip-file containing the notes, photos and downloaded files of the
     * supported entity types plus a CSV list of contacts.
     *
     * @param stringsCSV the working folder whose contents are zipped and then deleted
     * @param imageQuality 0 copies photos unchanged, 2 and 4 downscale them by that factor
     * @param listener receives progress notifications (file-count) so the UI can show them
     * @return the zip file (placed inside the temp directory) or {@code null} if nothing was exported
     * @throws OutOfMemoryError if reading bitmaps fails in low-memory situations
     */
    public File exportArchive(File stringsCSV, int imageQuality, StatusListener listener) {
        File outputFolder = FileStorage.INSTANCE.getTempDir();
        File zipFile = new File(outputFolder, FileStorage.INSTANCE.sanitizeFileName(EyeGuideCFApp.getInstance().getString(R.string.export_archive_name)) + ".zip");

        try {
            // First step: a contacts CSV built from the person repository, if one is registered.
            Repository repo = AssignmentRepository.findRepository(Person.class);
            ArrayList contacts;
            boolean wroteFile = false;
            // The list is assigned inside the condition. A missing repository, a null list or an
            // empty list skips the CSV entirely.
            if ((repo != null) && ((contacts = repo.load(ViewMode.DETAIL)) != null) && (!contacts.isEmpty())) {
                CsvWriter writer = new CsvWriter();
                for (Object obj : contacts) {
                    Item item = (Item) obj;
                    // Only objects whose class is exactly LookupPerson become rows. Each row has
                    // twelve columns, in the same order as the header built below.
                    if (item.getClass() == LookupPerson.class) {
                        LookupPerson contact = (LookupPerson) item;
                        writer.add(contact.getFirstName()).add(contact.getLastName()).add(contact.getSalutation()).add(contact.getJobTitle()).add(contact.getPhone())
                                .add(contact.getMobilePhone()).add(contact.getEmail()).add(contact.getStreet()).add(contact.getPostalCode())
                                .add(contact.getCity()).add(contact.getCountry()).add(contact.getInfo()).endRow();
                    }
                }
                // A header is written only when at least one row exists. It is built in a separate
                // writer and prepended, so it comes first even though it is built after the rows.
                if (writer.getRowCount() > 0) {
                    CsvWriter headersRow = new CsvWriter();
                    headersRow.add(EyeGuideCFApp.getInstance().getString(R.string.contact_firstname)).add(EyeGuideCFApp.getInstance().getString(R.string.contact_lastname))
                            .add(EyeGuideCFApp.getInstance().getString(R.string.contact_title)).add(EyeGuideCFApp.getInstance().getString(R.string.contact_function))
                            .add(EyeGuideCFApp.getInstance().getString(R.string.contact_phone)).add(EyeGuideCFApp.getInstance().getString(R.string.contact_cell))
                            .add(EyeGuideCFApp.getInstance().getString(R.string.contact_email)).add(EyeGuideCFApp.getInstance().getString(R.string.address_street))
                            .add(EyeGuideCFApp.getInstance().getString(R.string.address_zip)).add(EyeGuideCFApp.getInstance().getString(R.string.address_city))
                            .add(EyeGuideCFApp.getInstance().getString(R.string.address_country)).add(EyeGuideCFApp.getInstance().getString(R.string.navigation_note))
                            .endRow();
                    // The header is taken from the writer's buffer field directly, while the rows
                    // come from toString of the other writer.
                    String contactsCsv = headersRow.buffer.toString() + writer.toString();
                    // Example name: the localized contacts file name, a hyphen, the sanitized
                    // archive name and .csv. Only the archive-name part is sanitized.
                    String contactsFileName = EyeGuideCFApp.getInstance().getString(R.string.static_contacts_filename) + "-" +
                            FileStorage.INSTANCE.sanitizeFileName(EyeGuideCFApp.getInstance().getString(R.string.export_archive_name)) + ".csv";
                    // The CSV sits at the root of the working folder, beside the category folders.
                    FileStorage.INSTANCE.writeString(new File(stringsCSV, contactsFileName), contactsCsv, false);
                    // The CSV counts as one exported file in the total below.
                    wroteFile = true;
                }
            }

            FileItemRepository storage = new FileItemRepository();
            // File items are loaded once and handed to every per-type helper, each of which picks
            // out its own class.
            ArrayList<FileItem> files = storage.load(ViewMode.DETAIL);
            // The helpers cover, in order, Lecture, Company, BrandEntity, ProductEntity, Vehicle,
            // NewsItem and Job. The total adds notes, photos, copied files and the CSV.
            int exportedCount = (wroteFile ? 1 : 0)
                    + exportPlaceType(stringsCSV, imageQuality, listener, files)
                    + exportReviewType(stringsCSV, imageQuality, listener, files)
                    + exportQuoteType(stringsCSV, imageQuality, listener, files)
                    + exportNoteType(stringsCSV, imageQuality, listener, files)
                    + exportPersonGroupType(stringsCSV, imageQuality, listener, files)
                    + exportEventType(stringsCSV, imageQuality, listener, files)
                    + exportSubjectType(stringsCSV, imageQuality, listener, files);
            // As in exportAllArchive, nothing is zipped and null is returned when the total is
            // zero.
            if (exportedCount > 0) {
                try {
                    // Log the folder tree; failures are ignored
                    AppLog.logFileTree(stringsCSV, true, true, true);
                } catch (Exception e) {}
                FileStorage.INSTANCE.zipDirectory(zipFile, stringsCSV, listener);
                FileStorage.INSTANCE.cleanDirectory(stringsCSV, true);
                return zipFile;
            }
        } finally {
            FileStorage.INSTANCE.cleanDirectory(stringsCSV, true);
        }
        return null;
    }

    // Copy the downloaded file of a file item into the folder of its entity
    private boolean copyEntityFile(File progressFolder, Item item, FileItem fi) {

        // A null item means the parent entity was not found. The file is then skipped without a
        // log line.
        if (item != null) {
            // The entity folder is created before the source is checked, so a missing source can
            // leave an empty folder, which the final clean removes.
            File entityFolder = entityFolder(progressFolder, item);
            // findFile yields null when no local copy of the download exists. That case is logged
            // and reported as not copied.
            File srcFile = DownloadsDatabase.getInstance().findFile(fi);
            if (srcFile != null) {
                // The copy keeps the source file name inside the entity's folder.
                File dstFile = new File(entityFolder, srcFile.getName());
                FileStorage.INSTANCE.copyFile(srcFile, dstFile);
                return true;
            }
            AppLog.logInfo("file " + fi.getFileName() + " does not exist anymore.");
        }
        return false;
    }
    // Export notes, photos and files of brands
    private int exportQuoteType(File stringsCSV, int imageQuality, StatusListener listener, ArrayList<FileItem> files) {
        return exportEntities(stringsCSV, imageQuality, BrandEntity.class, listener, files);
    }
    // Export notes, photos and files of companies
    private int exportReviewType(File stringsCSV, int imageQuality, StatusListener listener, ArrayList<FileItem> files) {
        return exportEntities(stringsCSV, imageQuality, Company.class, listener, files);
    }
    /**
     * Makes three passes for one entity class: note texts, photos, and downloaded files. It
     * returns how many files were written, and only photos are reported to the listener.
     */
    private int exportEntities(File stringsCSV, int imageQuality, Class entityClass, StatusListener listener, ArrayList<FileItem> files) {

        // Used to resolve each entity id to its item. Rows whose entity is not found are skipped
        // in every pass.
        Repository repository = AssignmentRepository.getRepository(entityClass);
        int exported = 0;

        // Notes
        SqlQuery qry = FavouritesDb.FavouriteNoteQueries.selectAllNotes(entityClass);
        // A null cursor skips the notes pass. Otherwise the cursor is closed in the finally block
        // even if writing fails.
        Cursor cursor = Database.getInstance().rawQuery(qry.getSql(), qry.getArgs());
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    // Missing columns fall back to empty strings, so an empty entity id simply
                    // finds no entity.
                    String text = CursorHelper.getString(cursor, "TEXT", "");
                    String entityID = CursorHelper.getString(cursor, "ENTITY_ID", "");

                    Item entity = repository.findById(ViewMode.DETAIL, entityID);
                    if (entity != null) {
                        // The folder is created even when the note text is empty. Only non-empty
                        // notes are written and counted.
                        File targetFolder = entityFolder(stringsCSV, entity);
                        if (!TextUtils.isEmpty(text)) {
                            exported++;
                            // The note file is named after the sanitized entity title with a .txt
                            // extension, inside that entity's own folder.
                            String fn = FileStorage.INSTANCE.sanitizeFileName(entity.getTitle()) + ".txt";
                            FileStorage.INSTANCE.writeString(new File(targetFolder, fn), text, false);
                        }
                    }
                }
            } finally {
                cursor.close();
            }
        }

        // Photos (can be more than one per item)
        qry = FavouritesDb.FavouritePicNoteQueries.selectPicNotesDistinct(-1, entityClass);
        // This query only supplies entity ids. The actual photo paths come from SyncManager below.
        cursor = Database.getInstance().rawQuery(qry.getSql(), qry.getArgs());
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    String entityID = CursorHelper.getString(cursor, "ENTITY_ID", "");
                    Item entity = repository.findById(ViewMode.DETAIL, entityID);
                    if (entity != null) {
                        File targetFolder = entityFolder(stringsCSV, entity);
                        // A null or empty array means the entity has no photo files, and the
                        // entity is skipped.
                        String[] filenames = SyncManager.getInstance().getFileNames(entityID, entityClass);
                        if ((filenames != null) && (filenames.length > 0)) {
                            // savePhotos returns how many existing photos it handled, and that
                            // number is added to the total.
                            exported += savePhotos(filenames, targetFolder, FileStorage.INSTANCE.sanitizeFileName(entity.getTitle()), imageQuality, listener);
                        }
                    }
                }
            } finally {
                cursor.close();
            }
        }
        // And now the files which already exist locally
        for (FileItem fi : files) {
            // The Class objects are compared by reference, so only items of exactly this class
            // match; subclasses are not picked up.
            if (fi.getEntityClass() == entityClass) {
                Item entity = repository.findById(ViewMode.DETAIL, fi.getEntityId());
                // Counted only when the local copy existed and was copied.
                if (copyEntityFile(stringsCSV, entity, fi)) {
                    exported++;
                }
            }
        }
        return exported;
    }
    // Export notes, photos and files of jobs
    private int exportSubjectType(File stringsCSV, int imageQuality, StatusListener listener, ArrayList<FileItem> files) {
        return exportEntities(stringsCSV, imageQuality, Job.class, listener, files);
    }
    // Save all photos under a given entity as individual JPEG files with numeric suffixes
    private int savePhotos(String[] uris, File targetFolder, String itemName, int imageQuality, StatusListener listener) {
        // Starts at 1 and advances only for files that exist, so names stay gapless. With three
        // paths where the second is missing, the result is _0001 and _0002, and 2 is returned.
        int cnt = 1;
        for (String photo : uris) {
            File f = new File(photo);
            if (f.exists()) {
                // The counter is zero-padded to four digits, e.g. Title_0001.jpeg. Past 9999 the
                // number simply grows wider.
                String targetFileName = String.format("%s_%04d", itemName, cnt) + ".jpeg";
                File targetFile = new File(targetFolder, targetFileName);
                // With quality 0 the bytes are copied unchanged under the .jpeg name. Any value
                // other than 0, 2 or 4 writes no file, yet the photo is still counted and
                // reported.
                if (imageQuality == 0) {
                    FileStorage.INSTANCE.copyFile(f, targetFile);
                } else if ((imageQuality == 2) || (imageQuality == 4)) {

                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // inSampleSize divides width and height by that factor. A 4000x3000 photo
                    // decodes to 2000x1500 with 2, or 1000x750 with 4.
                    options.inSampleSize = (imageQuality == 2 ? 2 : 4);
                    try {
                        // decodeFile returns null for an unreadable image, and the compress call
                        // then throws. That is caught and logged, while OutOfMemoryError is not an
                        // Exception and propagates.
                        Bitmap b = BitmapFactory.decodeFile(f.getAbsolutePath(), options);
                        FileOutputStream fos = new FileOutputStream(targetFile);
                        // Re-encodes the scaled bitmap as JPEG at quality 90.
                        b.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                        fos.close();
                        // Frees the bitmap's pixel memory before the next photo is decoded. The gc
                        // call then requests a collection.
                        b.recycle();
                        System.gc();
                    } catch (Exception ex) {
                        AppLog.logSourceError(DataExporter.class, ex);
                    }
                }
                // The listener gets one step per existing photo, whether or not writing it
                // succeeded.
                listener.onDone(1);
                cnt++;
            }
        }
        // cnt ends one past the last number used, so this is the count of existing photos.
        return (cnt - 1);
    }

    // Export notes, photos and files of press news
    private int exportEventType(File stringsCSV, int imageQuality, StatusListener listener, ArrayList<FileItem> files) {
        return exportEntities(stringsCSV, imageQuality, NewsItem.class, listener, files);
    }
    // Export notes, photos and files of products
    private int exportNoteType(File stringsCSV, int imageQuality, StatusListener listener, ArrayList<FileItem> files) {
        return exportEntities(stringsCSV, imageQuality, ProductEntity.class, listener, files);
    }
    // Export notes, photos and files of talks
    private int exportPlaceType(File stringsCSV, int imageQuality, StatusListener listener, ArrayList<FileItem> files) {
        return exportEntities(stringsCSV, imageQuality, Lecture.class, listener, files);
    }
    // Export notes, photos and files of vehicles
    private int exportPersonGroupType(File stringsCSV, int imageQuality, StatusListener listener, ArrayList<FileItem> files) {
        return exportEntities(stringsCSV, imageQuality, Vehicle.class, listener, files);
    }

    // Localized category label for a given entity class
    private String categoryLabel(Class clz) {
        // Types not handled by the switch leave the label null.
        String cat = null;
        EntityType entityType = EntityType.fromClass(clz);
        // Some types share a label: TALK and PRIVATE_TALK share one, and PERSON, PRIVATE_CONTACT
        // and NETWORKER share another.
        switch (entityType) {
            case COMPANY:
                cat = EyeGuideCFApp.getInstance().getString(R.string.tab_companies);
                break;
            case TALK:
            case PRIVATE_TALK:
                cat = EyeGuideCFApp.getInstance().getString(R.string.tab_talks);
                break;
            case PERSON:
            case PRIVATE_CONTACT:
            case NETWORKER:
                cat = EyeGuideCFApp.getInstance().getString(R.string.tab_persons);
                break;
            case PRODUCT:
                cat = EyeGuideCFApp.getInstance().getString(R.string.tab_notes);
                break;
            case VEHICLE:
                cat = EyeGuideCFApp.getInstance().getString(R.string.tab_subjects);
                break;
            case BRAND:
                cat = EyeGuideCFApp.getInstance().getString(R.string.tab_quotes);
                break;
            case THEME:
                cat = EyeGuideCFApp.getInstance().getString(R.string.tab_places);
                break;
            case PRESSINFO:
                cat = EyeGuideCFApp.getInstance().getString(R.string.tab_events);
                break;
            case JOB:
                cat = EyeGuideCFApp.getInstance().getString(R.string.tab_subjects_by_persons);
                break;
            case LICENSE:
                cat = EyeGuideCFApp.getInstance().getString(R.string.tab_subjects_by_location);
                break;
            case BOOK:
                cat = EyeGuideCFApp.getInstance().getString(R.string.tab_books);
                break;
        }
        return cat;
    }

    // Build (creating if needed) the folder for a given entity inside the progress folder
    private File entityFolder(File progressFolder, Item entity) {
        // Stays null unless the entity names a company that is nested under it. When set, it
        // replaces the category folder.
        File parentFolder = null;
        // Default layout: progress folder, then the category label of the entity's class, then the
        // entity's own name.
        File folder = new File(progressFolder, categoryLabel(entity.getClass()));
        String name = null;
        if (entity instanceof Lecture) {
            Lecture l = (Lecture)entity;
            // An all-day talk gets the date-only prefix, any other talk gets the date-and-time
            // prefix, and the sanitized title follows.
            name = (l.isAllDay() ? DATE_PREFIX : DATE_TIME_PREFIX).format(l.getBeginDate()) + FileStorage.INSTANCE.sanitizeFileName(l.getTitleText());
        } else if (entity instanceof Company) {
            Company comp = (Company)entity;
            name = FileStorage.INSTANCE.sanitizeFileName(comp.getName());
        } else if (entity instanceof BrandEntity) {
            BrandEntity quote = (BrandEntity)entity;
            String brandId = quote.getCompanyId();
            // A non-empty company id moves the brand folder under that company's folder.
            if (!TextUtils.isEmpty(brandId))
                parentFolder = parentFolder(progressFolder, brandId, BrandEntity.class);
            name = FileStorage.INSTANCE.sanitizeFileName(quote.getName());
        } else if (entity instanceof ProductEntity) {
            ProductEntity note = (ProductEntity)entity;
            String productId = note.getCompanyId();
            // Same nesting as brands, but keyed by the entity's runtime class for the category
            // label.
            if (!TextUtils.isEmpty(productId))
                parentFolder = parentFolder(progressFolder, productId, entity.getClass());
            name = FileStorage.INSTANCE.sanitizeFileName(note.getTitle());
        } else if (entity instanceof NewsItem) {
            NewsItem event = (NewsItem)entity;
            String companyId = event.getCompanyId();
            if (!TextUtils.isEmpty(companyId))
                parentFolder = parentFolder(progressFolder, companyId, NewsItem.class);
            // News folders carry the date-only prefix of the item's date, followed by the
            // sanitized title.
            name = DATE_PREFIX.format(event.getDate()) + FileStorage.INSTANCE.sanitizeFileName(event.getTitle());
        } else if (entity instanceof Job) {
            Job job = ((Job)entity);
            String companyId = job.getCompanyId();
            if (!TextUtils.isEmpty(companyId))
                parentFolder = parentFolder(progressFolder, companyId, Job.class);
            name = FileStorage.INSTANCE.sanitizeFileName(job.getTitle());
        }
        // For example, a job whose company is found ends up under the companies label, then the
        // company name, then the jobs label, then the job title.
        if (parentFolder != null)
            folder = parentFolder;
        folder = new File(folder, name);
        // mkdirs creates every missing intermediate folder. Its result is not checked.
        if (!folder.exists())
            folder.mkdirs();
        return folder;
    }

    // Create category folder of given itemGroup within the parent company's folder (which is named after the company)
    private File parentFolder(File progressFolder, String parentId, Class itemGroup) {

        File childFolder;
        // A fresh CompanyRepository resolves the id. An unknown id falls back to the plain
        // category folder at the top level.
        Company parentItem = (Company) new CompanyRepository().findById(ViewMode.DETAIL, parentId);
        if (parentItem != null) {
            // Builds three levels in turn: the companies label, the sanitized company name, then
            // the label of the item group.
            childFolder = new File(progressFolder, categoryLabel(Company.class));
            childFolder = new File(childFolder, FileStorage.INSTANCE.sanitizeFileName(parentItem.getName()));
            childFolder = new File(childFolder, categoryLabel(itemGroup));
        } else {
            childFolder = new File(progressFolder, categoryLabel(itemGroup));
        }
        // Created here so that entityFolder can create the entity's own folder inside it.
        if (!childFolder.exists())
            childFolder.mkdirs();
        return childFolder;
    }

}
