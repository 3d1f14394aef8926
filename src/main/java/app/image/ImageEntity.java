package app.image;

import android.database.Cursor;

import app.db.CursorHelper;
import app.model.Captioned;
import app.model.FlaggedEntity;
import app.model.Item;

/**
 * A type of point of interest on the maps (POITYPEN row), with the number of map elements of that type.
 */
public class ImageEntity extends FlaggedEntity implements Captioned {

  protected String name = ""; // NAME
  protected int typeId; // TYPE
  protected String image = ""; // BILD
  protected int count; // ANZAHL (elements of the type)

  public ImageEntity() {
  }

  protected ImageEntity(ImageEntity entity) {
    super(entity);
    this.name = entity.name;
    this.typeId = entity.typeId;
    this.image = entity.image;
    this.count = entity.count;
  }

  public ImageEntity loadFromCursor(Cursor cursor) {
    this.itemId = CursorHelper.getString(cursor, "ID", "");
    this.name = CursorHelper.getString(cursor, "NAME", "");
    this.typeId = CursorHelper.getInteger(cursor, "TYPE", 0);
    this.image = CursorHelper.getString(cursor, "BILD", "");
    this.count = CursorHelper.getInteger(cursor, "ANZAHL", 0);
    return this;
  }

  @Override
  public String getTitle() {
    return name;
  }

  public String getName() {
    return name;
  }

  public String getLabel() {
    return name;
  }

  public int getTypeId() {
    return typeId;
  }

  /** The key that "types" parameters of map uris carry: the type. */
  @Override
  public String getKey() {
    return Integer.toString(typeId);
  }

  public int getCount() {
    return count;
  }

  public String getImageKey() {
    return image;
  }

  public String getImageUrl() {
    return image;
  }

  @Override
  public String getCaption() {
    return name;
  }

  @Override
  public boolean isTemporary() {
    return true;
  }

  @Override
  public Item copy() {
    return new ImageEntity(this);
  }
}
