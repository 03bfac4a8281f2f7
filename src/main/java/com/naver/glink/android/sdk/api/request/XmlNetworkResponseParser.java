/*
 * Fills a response object from an XML answer by walking XmlPullParser events and writing each
 * element's trimmed text into a matching field through reflection. The class must have a public
 * no-argument constructor for newInstance to build it.
 */
package com.naver.glink.android.sdk.api.request;

import android.util.Xml;

import com.android.volley.NetworkResponse;
import com.naver.glink.android.sdk.api.Response;

import org.xmlpull.v1.XmlPullParser;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;

/**
 * Parses an XML answer into a response: the text of each element goes to the public field of the
 * same name. An answer that parses is a successful one.
 */
public class XmlNetworkResponseParser {

    public <T extends Response> T parse(NetworkResponse response, Class<T> responseClass) throws Exception {
        T result = responseClass.newInstance();
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new ByteArrayInputStream(response.data), "UTF-8");
        String tag = null;
        // The last start tag stays current until its end tag, so text such as "42" inside <id>
        // goes to the field id; text after an end tag and before the next start tag is skipped,
        // since tag is null then.
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG) {
                tag = parser.getName();
            } else if (event == XmlPullParser.TEXT && tag != null) {
                set(result, tag, parser.getText().trim());
            } else if (event == XmlPullParser.END_TAG) {
                tag = null;
            }
        }
        // Reached only after the whole document has been read; any exception from the parser or
        // from set leaves parse before success is set.
        result.success = true;
        return result;
    }

    /**
     * A name with no public field is ignored, and fields of other types stay unset; text that
     * isn't a number makes parseInt or parseLong throw NumberFormatException out of parse.
     */
    private static void set(Object target, String name, String value) throws IllegalAccessException {
        Field field;
        try {
            field = target.getClass().getField(name);
        } catch (NoSuchFieldException e) {
            return;
        }
        Class<?> type = field.getType();
        if (type == int.class) {
            field.setInt(target, Integer.parseInt(value));
        } else if (type == long.class) {
            field.setLong(target, Long.parseLong(value));
        } else if (type == boolean.class) {
            field.setBoolean(target, Boolean.parseBoolean(value));
        } else if (type == String.class) {
            field.set(target, value);
        }
    }
}
