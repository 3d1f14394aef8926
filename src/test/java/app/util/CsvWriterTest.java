package app.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The contacts CSV of the favourites export (DataExporter): fields separated by ';', records by CRLF. */
public class CsvWriterTest {
    @Test
    public void quotesFieldsWithSeparatorsQuotesAndLineBreaks() {
        CsvWriter writer = new CsvWriter();
        writer.add("ACME GmbH").add("Hall 1; Stand 4").add(null).endRow();
        writer.add("Say \"hi\"").add("two\nlines").endRow();
        // A null field is written empty. Fields containing ';', a quote or a line break are
        // quoted, with inner quotes doubled, and every row ends in CRLF.
        assertEquals("ACME GmbH;\"Hall 1; Stand 4\";\r\n\"Say \"\"hi\"\"\";\"two\nlines\"\r\n", writer.toString());
    }
}
