package de.renlavex.jackson;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.fasterxml.jackson.core.JsonFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

public class SimpleMapperTest
{
	/**
	 * Copies the returned iterator into a LinkedHashMap so that tests can compare both the content
	 * and the field order.
	 */
	private static Map<String, Object> read(String json)
		throws IOException
	{
		Map<String, Object> object = new LinkedHashMap<>();
		Iterator<Map.Entry<String, Object>> it =
			SimpleMapper.getObjectIterator(new JsonFactory().createParser(json));
		while (it.hasNext())
		{
			Map.Entry<String, Object> field = it.next();
			object.put(field.getKey(), field.getValue());
		}
		return object;
	}


	@Test
	public void valuesBecomeJavaValuesInOrder()
		throws IOException
	{
		Map<String, Object> expected = new LinkedHashMap<>();
		expected.put("s", "x");
		expected.put("i", 1);
		expected.put("d", 2.5);
		expected.put("t", true);
		expected.put("f", false);
		expected.put("z", null);
		// List.equals compares elements only, so Arrays.asList matches the ArrayList that the
		// mapper builds.
		expected.put("a", Arrays.asList(1, new ArrayList<>()));
		expected.put("o", Collections.singletonMap("k", Collections.emptyMap()));
		Map<String, Object> object =
			read("{\"s\":\"x\",\"i\":1,\"d\":2.5,\"t\":true,\"f\":false,\"z\":null,\"a\":[1,[]],\"o\":{\"k\":{}}}");
		assertEquals(expected, object);
		// Map.equals ignores order, so comparing the key lists checks that fields come back in
		// input order.
		assertEquals(new ArrayList<>(expected.keySet()), new ArrayList<>(object.keySet()));
	}


	@Test
	public void inputThatIsNotOneObjectIsRejected()
		throws IOException
	{
		// An array, a bare string, empty input and two objects in a row must each fail with
		// IllegalArgumentException.
		for (String json : new String[] {"[1]", "\"s\"", "", "{\"a\":1} {\"b\":2}"})
		{
			try
			{
				read(json);
				fail("accepted " + json);
			}
			catch (IllegalArgumentException e)
			{
			}
		}
		try
		{
			// The array closed by a brace is a syntax error that Jackson reports as an
			// IOException, not as IllegalArgumentException.
			read("{\"a\":[1}");
			fail("accepted malformed JSON");
		}
		catch (IOException e)
		{
		}
	}
}
