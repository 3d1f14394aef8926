/*
 * Models a lecture topic group, either read from a database row or built from two display texts,
 * and sorts lectures into such groups. findOrCreate and groupByTopic both load the full topic list
 * through LectureTypeQuery in LIST mode. groupByTopic compares each lecture's type id with each
 * topic id and keeps topics in the order the query returns them. It drops topics with no lectures
 * and appends one synthetic group for lectures that have no type id.
 */
package app.agenda;

import app.db.CursorHelper;
import app.model.BaseEntity;
import app.model.Captioned;
import app.model.ViewMode;

import android.database.Cursor;

import app.util.StringUtils;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;

public class TopicGroup extends BaseEntity implements Captioned {

  private String singularText;
  private String pluralText;
  private String order;

  /**
   * The package-private no-arg constructor leaves every text empty so that load can fill the
   * instance from a cursor.
   */
  TopicGroup() {
    super();
    singularText = "";
    pluralText = "";
    order = "";
  }

  /**
   * Returns the loaded topic whose id equals typeId. A new group with an empty id is returned when
   * typeId is empty, the query yields null or no id matches.
   */
  public static TopicGroup findOrCreate(String typeId, String singularText, String pluralText) {
    if (!StringUtils.isEmpty(typeId)) {
      ArrayList topicList = new LectureTypeQuery().loadItems(ViewMode.LIST, true);

      if (topicList != null) {
        for (TopicGroup entry : (ArrayList<TopicGroup>) topicList) {
          if (entry.getId().equals(typeId)) {
            return entry;
          }
        }
      }
    }
    return new TopicGroup(singularText, pluralText);
  }

  /**
   * A lecture whose non-empty type id matches no loaded topic appears in no group. An empty
   * lecture list yields an empty result.
   */
  public static List<AbstractMap.SimpleEntry<TopicGroup, List<Lecture>>> groupByTopic(
      List<Lecture> lecture, String unknownTopicName, String uncategorizedTopicName
  ) {
    List<AbstractMap.SimpleEntry<TopicGroup, List<Lecture>>> result = new ArrayList<>();
    List<TopicGroup> topics = new LectureTypeQuery().loadItems(ViewMode.LIST, true);
    for (TopicGroup topic : topics) {
      List<Lecture> lectureGroup = new ArrayList<>();
      for (Lecture l : lecture) {
        if (!StringUtils.isEmpty(l.getTypeId()) && l.getTypeId().equals(topic.getId())) {
          lectureGroup.add(l);
        }
      }
      if (lectureGroup.size() > 0) {
        result.add(new AbstractMap.SimpleEntry<>(topic, lectureGroup));
      }
    }

    List<Lecture> uncategorizedLecture = new ArrayList<>();
    for (Lecture l : lecture) {
      if (StringUtils.isEmpty(l.getTypeId())) {
        uncategorizedLecture.add(l);
      }
    }
    if (uncategorizedLecture.size() > 0) {
      // The synthetic group uses unknownTopicName as its singular text, and so as its caption, and
      // uncategorizedTopicName as its plural text; its id is empty.
      TopicGroup uncategorized = new TopicGroup(unknownTopicName, uncategorizedTopicName);
      result.add(new AbstractMap.SimpleEntry<>(uncategorized, uncategorizedLecture));
    }
    return result;
  }

  /**
   * Loaded groups return their S_ORDER value here and constructed groups return their singular
   * text.
   */
  @Override
  public String getCaption() {
    return order;
  }

  @Override
  public String getTitle() {
    return null;
  }

  public String getPluralText() {
    return pluralText;
  }

  public String getSingularText() {
    return singularText;
  }

  /**
   * The singular text also becomes the caption source, because a constructed group has no S_ORDER
   * value.
   */
  public TopicGroup(String singularText, String pluralText) {
    itemId = "";
    this.pluralText = pluralText;
    this.singularText = singularText;
    this.order = singularText;
  }

  /**
   * Overwrites every field from the cursor's current row, with missing values becoming empty
   * strings, and returns this for chaining.
   */
  public TopicGroup load(Cursor cursor) {
    itemId = CursorHelper.getString(cursor, "ID", "");
    pluralText = CursorHelper.getString(cursor, "ANZEIGETEXT_PL", "");
    singularText = CursorHelper.getString(cursor, "ANZEIGETEXT_SG", "");
    order = CursorHelper.getString(cursor, "S_ORDER", "");

    return this;
  }

}
