/*
 * Reads one JSON object from a Jackson parser into ordered maps, lists and scalar values, and
 * hands back an iterator over its top-level fields. getObjectIterator checks that the input starts
 * with an object and ends with it, and always closes the parser. In between, readObject and
 * readValue call each other recursively, each consuming tokens through the matching end token.
 */
package de.renlavex.jackson;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads JSON into plain, mutable Java values: objects become maps, arrays lists, and strings,
 * numbers, true/false and null their Java counterparts.
 */
public class SimpleMapper
{
	/**
	 * Reads the object that the parser stands before, up to the end of the input, closes the
	 * parser and returns an iterator over the object's fields in order. Input that is not one JSON
	 * object throws an IllegalArgumentException, malformed JSON an IOException.
	 */
	public static Iterator<Map.Entry<String, Object>> getObjectIterator(JsonParser parser)
		throws IOException
	{
		try
		{
			// The parser is expected to be fresh, so the first token decides the shape; empty
			// input yields null here and is rejected like an array or string.
			if (parser.nextToken() != JsonToken.START_OBJECT)
			{
				throw new IllegalArgumentException("JSON is not an object");
			}
			Map<String, Object> object = readObject(parser);
			// readObject stops on the END_OBJECT, so any token left after it, such as a second
			// object in "{\"a\":1} {\"b\":2}", is trailing content.
			if (parser.nextToken() != null)
			{
				throw new IllegalArgumentException("unexpected content after the JSON object");
			}
			return object.entrySet().iterator();
		}
		finally
		{
			// Runs on success and on every exception, so the caller never has to close the parser.
			parser.close();
		}
	}


	/**
	 * Reads the fields of the object whose start the parser has just read.
	 */
	private static Map<String, Object> readObject(JsonParser parser)
		throws IOException
	{
		Map<String, Object> object = new LinkedHashMap<>();
		// In valid JSON the only other token here is END_OBJECT, which ends the loop. A duplicate
		// name keeps its first position but takes the later value.
		while (parser.nextToken() == JsonToken.FIELD_NAME)
		{
			String name = parser.currentName();
			// This advances from the field name to its value, and readValue consumes all of that
			// value, including nested containers.
			object.put(name, readValue(parser, parser.nextToken()));
		}
		return object;
	}


	/**
	 * Converts the value starting at the already read token and leaves the parser on that value's
	 * last token.
	 */
	private static Object readValue(JsonParser parser, JsonToken token)
		throws IOException
	{
		switch (token)
		{
			case START_OBJECT:
				return readObject(parser);
			case START_ARRAY:
				List<Object> array = new ArrayList<>();
				// Nested values are fully consumed by the recursive call, so the next token read
				// here is the next element or this array's END_ARRAY.
				for (JsonToken next = parser.nextToken(); next != JsonToken.END_ARRAY; next = parser.nextToken())
				{
					array.add(readValue(parser, next));
				}
				return array;
			case VALUE_STRING:
				return parser.getText();
			case VALUE_NUMBER_INT:
			case VALUE_NUMBER_FLOAT:
				// Jackson picks the Java number type; the test expects 1 to equal Integer 1 and
				// 2.5 to equal Double 2.5.
				return parser.getNumberValue();
			case VALUE_TRUE:
				return Boolean.TRUE;
			case VALUE_FALSE:
				return Boolean.FALSE;
			case VALUE_NULL:
				return null;
			default:
				throw new IllegalArgumentException("unexpected JSON token " + token);
		}
	}
}
