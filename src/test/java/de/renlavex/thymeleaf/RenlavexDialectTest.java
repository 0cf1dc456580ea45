/*
 * Runs Thymeleaf with the dialect added and compares whole rendered templates against expected
 * strings. Each test gets a fresh engine that finds HTML templates under templates/ and JSON
 * templates under json/. Tests pass variables as name/value pairs and check either the output text
 * or that processing fails.
 */
package de.renlavex.thymeleaf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Before;
import org.junit.Test;
import org.thymeleaf.TemplateEngine;
import org.thymeleaf.context.Context;
import org.thymeleaf.exceptions.TemplateProcessingException;
import org.thymeleaf.templateresolver.ClassLoaderTemplateResolver;

/**
 * Processes the templates under src/test/resources through an engine with the dialect added.
 */
public class RenlavexDialectTest
{
	private TemplateEngine engine;


	@Before
	public void setUp()
	{
		ClassLoaderTemplateResolver html = new ClassLoaderTemplateResolver();
		html.setPrefix("templates/");
		html.setSuffix(".html");
		ClassLoaderTemplateResolver json = new ClassLoaderTemplateResolver();
		json.setPrefix("json/");
		json.setSuffix(".json");
		// Only this resolver is switched to JSON mode; the HTML resolver keeps the default mode.
		json.setTemplateMode("JSON");
		engine = new TemplateEngine();
		engine.addTemplateResolver(html);
		engine.addTemplateResolver(json);
		engine.addDialect(new RenlavexDialect());
	}


	/**
	 * The variables alternate between a String name and its value, so an odd count throws an
	 * ArrayIndexOutOfBoundsException. Trimming drops surrounding whitespace before comparison.
	 */
	private String process(String template, Object... variables)
	{
		Context context = new Context();
		for (int i = 0; i < variables.length; i += 2)
		{
			context.setVariable((String) variables[i], variables[i + 1]);
		}
		return engine.process(template, context).trim();
	}


	@Test
	public void activeAndInactiveSubstituteTheElementWhenTrue()
	{
		assertEquals(
				"<p><strong class=\"c\">A<b>2</b></strong><a href=\"/y\">B</a><span>C</span></p>",
				process("substitute"));
	}


	@Test
	public void inlineJsonBecomesVariables()
	{
		assertEquals("<div><b>xb1true</b><i>y</i></div>", process("inline"));
	}


	@Test
	public void mergeCombinesWithImportedVariables()
	{
		assertEquals("<div><p>xy[a, b]{k=1, j=2}new</p></div>", process("merge"));
	}


	@Test
	public void jsonResourceAndExpressionValuesBecomeVariables()
	{
		// The source variable holds JSON text whose title field shows up in the output as "inner".
		assertEquals(
				"<div><b>Menu2.5</b><i>inner</i><u renlavex:variables=\" \">Menu</u></div>",
				process("resource", "source", "{\"title\":\"inner\"}"));
	}


	@Test
	public void invalidInputIsAProcessingError()
	{
		// This valid combination renders normally and is the baseline for the failing cases that
		// follow.
		assertEquals("<div><p>P</p><b>F</b></div>", process("errors", "json", "{}", "flag", false));
		// Each entry is invalid in a different way: wrong value types after merge:, names without
		// JSON, and a field that has no value.
		String[] jsons = {
			"merge:{\"s\":[1]}", "merge:{\"s\":{}}", "merge:{\"l\":\"x\"}", "merge:{\"s\":1}",
			"missing", "list", "{\"n\":}"};
		for (String json : jsons)
		{
			assertFails("json", json, "flag", false);
		}
		// A flag that is not a boolean fails even when no json variable is set, and so does a
		// context with no variables.
		assertFails("flag", "yes");
		assertFails();
	}


	private void assertFails(Object... variables)
	{
		try
		{
			process("errors", variables);
			fail("no processing error");
		}
		catch (TemplateProcessingException e)
		{
		}
	}
}
