package app.download;

/** The downloaded documents, for the downloads list. */
public class FileItemsQuery extends FileItemRepository {
}
