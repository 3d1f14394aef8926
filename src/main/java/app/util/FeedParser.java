package app.util;

import android.os.Build;
import android.text.Html;
import android.text.TextUtils;
import android.util.Xml;

import de.teldatix.android.eyeguidecf.FileStorage;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parses an RSS-style stream into FeedItem objects taken from the first channel. Namespace
 * processing is off, so prefixed names such as "content:encoded" and "eyepush:sender" match as
 * literal tag names.
 */
public class FeedParser
{
  /**
   * Text getters turn null into "" so callers need no null checks. getId and getImageUrl can still
   * return null.
   */
  static public class FeedItem
  {
    private final String title;
    private final String sender;
    private final String description;
    private final String link;
    private final String content;
    /**
     * Not final, because setPubDate can replace the raw date text after construction.
     */
    private String pubDate;
    private final String guid;

    private final Date fetchedAt;
    // read state of the item
    private boolean read;
    private final String imageUrl;
    
    public FeedItem(String title,
                    String sender,
                    String description,
                    String link,
                    String content,
                    String pubDate,
                    String guid,
                    String imageUrl)
    {
      super();
      this.title = title;
      this.sender = sender;
      this.description = description;
      this.link = link;
      this.content = content;
      this.pubDate = pubDate;
      this.guid = guid;
      this.read = false;
      // Records when the item was parsed, not when it was published.
      this.fetchedAt = new Date();
      this.imageUrl = imageUrl;
    }
    
    public String getContent()
    {
      return (content == null) ? "" : content;
    }
    
    public String getSender()
    {
      return (description == null) ? "" : description;
    }
    
    public String getId()
    {
      // The guid is preferred and the link is used only when the guid is missing. The result is
      // null when both are null.
      return (guid == null && link != null) ? link : guid;
    }
    
    public String getImageUrl()
    {
      String ret = imageUrl;
      // The local icon is tried only when the feed gave no image and a sender is set. The sender
      // text goes into the file name unchanged.
      if(TextUtils.isEmpty(ret) && !TextUtils.isEmpty(sender))
      {
        // fall back to a local icon named after the sender
        final File contentDir = FileStorage.INSTANCE.getWebContentDir(false);
        File file = new File(contentDir,"img/notifications"+File.separator+sender+".png");
        if(file.exists())
        {
          ret = "file://"+file.getAbsolutePath();
        }
      }
      
      return ret;
    }
    
    public void setPubDate(String val)
    {
      this.pubDate = val;
    }
    
    public String getLink()
    {
      return (link == null) ? "" : link;
    }

    /**
     * Return the feed publication date/time.
     * @return the publication date, or null if none is provided
     */
    public Date getPubDate()
    {
      if(pubDate != null && !pubDate.isEmpty())
      {
        // The text is parsed again on every call; the result is not cached.
        return AppUtils.parseFlexibleDate(pubDate);
      }
      else
      {
        // no publication date
        return null;
      }
    }
    
    public Date getFetchedDate()
    {
      // return fetch date
      return this.fetchedAt;
    }
    
    public String getTitle()
    {
      return (title == null) ? "" : title;
    }
    
    public String getPlainText()
    {
      String ret = getTitle();
      // Trimmed before decoding, so the edges of the raw markup are stripped rather than the
      // decoded text.
      ret = ret.trim();

      // Both branches decode entities and drop tags. The flag form is used from API 24 on.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
      {
        ret = Html.fromHtml(ret, Html.FROM_HTML_MODE_LEGACY).toString();
      }
      else
      {
        ret = Html.fromHtml(ret).toString();
      }
      // Strips any literal "&shy" sequence still present after decoding.
      ret = ret.replace("&shy", "");
      return ret;
    }
  }
  
  // We don't use namespaces
  private static final String NO_NAMESPACE = null;
  
  /**
   * Returns the src of the first img element, or null when there is none, the img has no src, or
   * the fragment is not well-formed XML. HTML such as an unclosed br before the image makes
   * parsing fail, which also yields null.
   */
  private String extractImageUrl(String fragment)
  {
    String ret = null;
    
    XmlPullParser parser = Xml.newPullParser();
    try
    {
      parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
      parser.setInput(new StringReader(fragment));
      
      int evType = 0;
      do
      {
        evType = parser.next();
        if(evType == XmlPullParser.START_TAG)
        {
          String tag = parser.getName();
          if(tag.equals("img"))
          {
            // get the first img src attribute
            ret = parser.getAttributeValue(NO_NAMESPACE, "src");
            // Later images are ignored.
            break;
          }
        }
      }
      while(evType != XmlPullParser.END_DOCUMENT);
    }
    catch(XmlPullParserException | IOException ex)
    {
      // no image url then
    }
    
    return ret;
  }
  
  /**
   * Expects the parser on an item start tag and leaves it on the matching end tag. When a child
   * tag repeats, the last value wins. The one exception is the image from content:encoded, where
   * the first one is kept.
   */
  private FeedItem readItem(XmlPullParser parser)
          throws IOException, XmlPullParserException
  {
    parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, "item");
    String title = null;
    String link = null;
    String description = null;
    String content = null;
    String pubDate = null;
    String sender = null;
    String guid = null;
    String imageUrl = null;
    
    do
    {
      int eventType = parser.next();
      // Any end tag reached here is the item's own, because every child is consumed through its
      // end tag by readText or skipTag.
      if(eventType == XmlPullParser.END_TAG)
      {
        break;
      }
      if(parser.getEventType() != XmlPullParser.START_TAG)
      {
        continue;
      }
      String name = parser.getName();
      if(name.equals("title"))
      {
        title = readText(parser, name);
      }
      else if(name.equals("eyepush:sender"))
      {
        sender = readText(parser, name);
      }
      else if(name.equals("description"))
      {
        description = readText(parser, name);
      }
      else if(name.equals("link"))
      {
        link = readText(parser, name);
      }
      else if(name.equals("content:encoded"))
      {
        String strContent = readText(parser, name);
        // An enclosure url overwrites this image whichever tag comes first, so the enclosure wins
        // over a content image.
        if(imageUrl == null)
        {
          // The image is taken from the raw content, before the links are rewritten.
          imageUrl = extractImageUrl(strContent.trim());
        }
        strContent = normalizeLinks(strContent);
        content = strContent;
      }
      else if(name.equals("pubDate"))
      {
        pubDate = readText(parser, name);
      }
      else if(name.equals("guid"))
      {
        guid = readText(parser, name);
      }
      else if(name.equals("enclosure"))
      {
        // the enclosure url is used as the image
        String str = parser.getAttributeValue(NO_NAMESPACE, "url");
        // An enclosure without a url keeps any image found earlier.
        if(str != null)
        {
          imageUrl = str;
        }
        skipTag(parser);
      }
      else
      {
        skipTag(parser);
      }
    }
    while(true);
    
    // The description is searched only when no image was found and there is no content at all.
    // Content without an image does not lead here.
    if(imageUrl == null && TextUtils.isEmpty(content))
    {
      if(!TextUtils.isEmpty(description))
      {
        imageUrl = extractImageUrl(description.trim());
      }
    }
    
    // A new item is always returned, never null. Fields that were absent stay null.
    return new FeedItem(title, sender, description, link,
            content, pubDate, guid, imageUrl);
  }

  /**
   * Convert the link tags in the parsed content to standard html anchors
   * @param input - html fragment with <link> fields
   * @return the input with <a> fields
   */
  private String normalizeLinks(String input)
  {
    // remove the hints on external links
    String subst = input.replaceAll(" - external-link-new-window \"Opens external link in new window\"", "");
    int linkIdx = subst.indexOf("<link");
    while(linkIdx > -1)
    {
      // Moves past "<li" so that the search for ">" starts inside this tag.
      linkIdx += 3;
      final int closingIdx = subst.indexOf(">", linkIdx);
      if(closingIdx > -1)
      {
        // close the href attribute before the end of each tag
        final String firstPart = subst.substring(0, closingIdx);
        final String secondPart = subst.substring(closingIdx, subst.length());
        subst = firstPart + "\"" + secondPart;
      }
      // The search resumes at the inserted quote. A tag with no closing ">" ends the loop.
      linkIdx = (closingIdx > -1) ? subst.indexOf("<link", closingIdx) : -1;
    }
    // replaceAll takes a regex; these patterns contain no special characters. Only "<link"
    // followed by a space is converted.
    subst = subst.replaceAll("<link ", "<a href=\"");
    subst = subst.replaceAll("</link>", "</a>");
    return subst;
  }

  /**
   * @param parser the parser to read from. The current tag is the opening tag to extract the text from
   * @return the text contained in the tag, or an empty string if there is none
   */
  private String readTextContent(XmlPullParser parser)
          throws IOException, XmlPullParserException
  {
    // Stays "" for an empty element such as <title/>.
    String result = "";
    if (parser.next() == XmlPullParser.TEXT)
    {
      result = parser.getText();
      // Moves to the closing tag. This throws if anything other than whitespace follows the text.
      parser.nextTag();
    }
    return result;
  }
  
  // Reads the text of the given tag.
  private String readText(XmlPullParser parser, String tag)
          throws IOException, XmlPullParserException
  {
    parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, tag);
    String title = readTextContent(parser);
    // Throws if the element holds child elements, which fails the whole parse.
    parser.require(XmlPullParser.END_TAG, NO_NAMESPACE, tag);
    return title;
  }
  
  /**
   * Expects the parser on the channel start tag and leaves it on the matching end tag. The raw
   * List holds FeedItem objects.
   */
  private List readItems(XmlPullParser parser)
          throws IOException, XmlPullParserException
  {
    List entries = new ArrayList();
    // items published after this time are not shown
    long now = (new Date()).getTime();

    parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, "channel");
  
    while (parser.next() != XmlPullParser.END_TAG)
    {
      if (parser.getEventType() != XmlPullParser.START_TAG)
      {
        continue;
      }
      String name = parser.getName();
      // Starts by looking for the item tag
      if (name.equals("item"))
      {
        FeedItem item = readItem(parser);
        if(item != null)
        {
          boolean ignore = false;
          final Date pubDate = item.getPubDate();//date from feed, may be null
          if(pubDate != null)
          {
            //ignore future (postponed) notifications for now.
            ignore = pubDate.getTime() > now;
          }
          if(!ignore)
          {
            entries.add(item);
          }
        }
      }
      else
      {
        // Skips the channel's own metadata elements.
        skipTag(parser);
      }
    }
    return entries;
  }
  
  // Skips tags the parser isn't interested in. Uses depth to handle nested tags. i.e.,
  // if the next tag after a START_TAG isn't a matching END_TAG, it keeps going until it
  // finds the matching END_TAG (as indicated by the value of "depth" being 0).
  private void skipTag(XmlPullParser parser)
          throws IOException, XmlPullParserException
  {
    if (parser.getEventType() != XmlPullParser.START_TAG)
    {
      throw new IllegalStateException();
    }
    int depth = 1;
    while (depth != 0)
    {
      // Text and other events leave the depth unchanged. The method returns with the parser on the
      // matching end tag.
      switch (parser.next())
      {
        case XmlPullParser.END_TAG:
          depth--;
          break;
        case XmlPullParser.START_TAG:
          depth++;
          break;
      }
    }
  }
  
  /**
   * The stream is closed in every case, including on a parse error.
   */
  public List parse(InputStream in)
          throws IOException, XmlPullParserException
  {
    try
    {
      XmlPullParser parser = Xml.newPullParser();
      parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
      // A null encoding lets the parser detect the encoding itself.
      parser.setInput(in, null);
      parser.nextTag();

      // skip the root element as well
      parser.nextTag();

      // hand over to the channel node.
      return readItems(parser);
    }
    finally
    {
      in.close();
    }
  }
}
