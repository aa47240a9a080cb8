package app.http.headers;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.google.api.client.util.FieldInfo;

import http.HeaderData;
import util.DataUtils;

/**
 * Fills HeaderData from raw header strings, converting each value to the declared field's type
 * where one exists.
 */
public abstract class HttpHeaderParser
{
  /**
   * Converts a string value to a String or a Long, depending on the given class type.
   *
   * @param type Type of object to convert the string value to
   * @param value String value to convert
   * @return Converted object
   * @throws IllegalArgumentException for any other type
   */
  private static Object parseHeaderValue(final Class type, final String value)
  {
    if (String.class == type) {
      return value;
    } else if (Long.class == type) {
      // Throws NumberFormatException for non-numeric, null or overflowing text, e.g. "12a" or
      // "9223372036854775808".
      return Long.valueOf(value);
    } else {
      throw new IllegalArgumentException(
              "Instantiating " + type + " from string representation is not supported. "
              + "Most likely an incompatible version of google-http-client was used.");
    } // end if-chain
  } // end parseHeaderValue

  public static HeaderData setHeaderField(HeaderData headers, final String name, final String value)
  {
    Object parsed = value;
    // Names with no declared field skip conversion and keep the raw string.
    final FieldInfo fieldInfo = headers.getClassInfo().getFieldInfo(name);
    if (null != fieldInfo) {
      Class type = fieldInfo.getType();
      // list fields take Long for "Age" and "Content-Length", String otherwise
      if (List.class.isAssignableFrom(fieldInfo.getType())) {
        type = "Age".equalsIgnoreCase(name) || "Content-Length".equalsIgnoreCase(name)
               ? Long.class
               : String.class;
        // The element type comes from the header name, not from the list's declared generic type.
        parsed = parseHeaderValue(type, value);
      } else {
        parsed = parseHeaderValue(type, value);
      } // end if-chain
      parsed = DataUtils.parsePrimitive(parsed);
    } // end if
    // Mutates the passed headers in place; the returned object is the same instance.
    headers.set(name, parsed);
    return headers;
  } // END setHeaderField

  public static HeaderData setHeaderFields(final HeaderData headers, final Map headerFields)
  {
    //noinspection rawtypes
    Set                 entrySet = headerFields.entrySet();

    //noinspection rawtypes
    for  (Iterator      iterator = entrySet.iterator(); iterator.hasNext();)
    {
      //noinspection rawtypes
      Map.Entry entry = (Map.Entry)iterator.next();
      // Keys and values must be Strings; anything else throws ClassCastException here.
      final String key   = (String) entry.getKey();
      final String value = (String) entry.getValue();
      // Fields are applied in the map's iteration order.
      setHeaderField(headers, key, value);
    } // end for-loop
    return headers;
  } // END setHeaderFields
} // END class HttpHeaderParser
