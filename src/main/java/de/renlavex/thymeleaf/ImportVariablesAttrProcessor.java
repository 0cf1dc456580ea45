/*
 * Reads a JSON object from the variables attribute and sets its entries as local variables on the
 * element. The attribute value is tried as a Standard expression and falls back to its raw text.
 * PATTERN then splits it into an optional merge or replace prefix and either inline JSON or a
 * resource name. A resource name is loaded through the first template resolver that reports
 * template mode "JSON". getVariables finds the variables map stored as a node property on the
 * nearest node up the tree. Replace mode writes into that map, first copying it onto the element
 * when an ancestor holds it. Merge mode combines new values with the ones already in the map.
 */
package de.renlavex.thymeleaf;

import com.fasterxml.jackson.core.JsonFactory;

import de.renlavex.jackson.SimpleMapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.thymeleaf.Arguments;
import org.thymeleaf.Configuration;
import org.thymeleaf.TemplateProcessingParameters;
import org.thymeleaf.context.IContext;
import org.thymeleaf.context.VariablesMap;
import org.thymeleaf.dom.Element;
import org.thymeleaf.dom.Node;
import org.thymeleaf.exceptions.TemplateProcessingException;
import org.thymeleaf.processor.ProcessorResult;
import org.thymeleaf.processor.attr.AbstractAttrProcessor;
import org.thymeleaf.resourceresolver.IResourceResolver;
import org.thymeleaf.standard.expression.IStandardExpression;
import org.thymeleaf.standard.expression.IStandardExpressionParser;
import org.thymeleaf.standard.expression.StandardExpressions;
import org.thymeleaf.templateresolver.ITemplateResolver;
import org.thymeleaf.templateresolver.TemplateResolution;

public class ImportVariablesAttrProcessor
	extends AbstractAttrProcessor
{
	private static final Logger LOG = LoggerFactory.getLogger(ImportVariablesAttrProcessor.class);
	private static final JsonFactory FACTORY = new JsonFactory();
	/**
	 * Node property key under which the variables map is stored; the class name keeps it apart
	 * from other properties.
	 */
	private static final String PROPERTY_NAME = ImportVariablesAttrProcessor.class.getCanonicalName() + "_VARIABLES";
	/**
	 * Group 1 is set only for a "merge:" prefix, in any case; "replace:" matches but leaves it
	 * null. Group 2 captures text from a "{" to the last "}", and DOTALL lets it span lines.
	 * Otherwise group 3 takes the rest. Example: "merge: {"a":1}" gives merge true and json
	 * {"a":1}; "replace:vars/menu" gives json null and resource "vars/menu".
	 */
	public static final Pattern PATTERN =
		Pattern.compile("^\\s*(?:(?:(merge)|replace):)?\\s*(?:(\\{.*\\})|(.*))\\s*$",
				Pattern.CASE_INSENSITIVE
				| Pattern.DOTALL);
	public static final int ATTR_PRECEDENCE = 200;


	public ImportVariablesAttrProcessor()
	{
		super("variables");
	}


	@Override
	public final ProcessorResult processAttribute(
			Arguments arguments,
			Element element,
			String attributeName)
	{
		Configuration configuration =
			arguments.getConfiguration();
		String parameter =
			element.getAttributeValue(attributeName);
		// Text that fails to parse as an expression throws TemplateProcessingException, so it is
		// used literally; inline JSON therefore needs no quoting. A successful evaluation must
		// yield a String.
		try
		{
			IStandardExpressionParser parser =
				StandardExpressions.getExpressionParser(
						configuration);
			IStandardExpression expression =
				parser.parseExpression(
						configuration,
						arguments,
						parameter);
			parameter =
				(String)expression.execute(
						configuration,
						arguments);
		}
		catch (TemplateProcessingException e) {}
		// The method returns before removeAttribute, so a blank parameter stays on the element.
		if (parameter == null || parameter.trim().isEmpty())
		{
			LOG.info("ignoring empty parameter");
			return ProcessorResult.OK;
		}

		Iterator<Map.Entry<String, Object>> it = null;
		Matcher matcher = PATTERN.matcher(parameter);
		boolean merge = false;
		String json = null, resource = parameter;
		// The captured groups override the defaults above, which treat the whole parameter as a
		// resource name in replace mode.
		if (matcher.matches())
		{
			merge = matcher.group(1) != null;
			json = matcher.group(2);
			resource = matcher.group(3);
		}

		if (json == null)
		{
			// parameter is a resource-name
			LOG.info("retriving {} as JSON-template", resource);
			// The context has no variables and uses the default locale, so resolvers see only the
			// resource name.
			TemplateProcessingParameters params = new TemplateProcessingParameters(
					configuration,
					resource,
					new IContext()
					{
						@Override
						public VariablesMap<String,Object> getVariables()
						{
							// We need no other variables for the TPP!
							return new VariablesMap();
						}

						@Override
						public Locale getLocale()
						{
							return Locale.getDefault();
						}

						@Override
						public void addContextExecutionInfo(String templateName) {}
					});
			// Resolvers are tried in configuration order. Any resolver that returns no resolution,
			// a mode other than "JSON" or no stream is skipped, and the first stream found is
			// parsed.
			for(ITemplateResolver t_resolver : configuration.getTemplateResolvers())
			{
				TemplateResolution resolution = t_resolver.resolveTemplate(params);
				if (resolution==null || !"JSON".equals(resolution.getTemplateMode()))
				{
					continue;
				}
				IResourceResolver r_resolver = resolution.getResourceResolver();
				InputStream is = r_resolver.getResourceAsStream(params, resolution.getResourceName());
				if (is==null)
				{
					continue;
				}

				try
				{
					// A parse failure aborts template processing as a RuntimeException.
					it = SimpleMapper.getObjectIterator(FACTORY.createParser(is));
				}
				catch (IOException | IllegalArgumentException e)
				{
					LOG.error("cannot retreive {} as JSON: {}", parameter, e.getMessage());
					throw new RuntimeException(e);
				}
				break;
			}
			// it is still null only if no resolver produced a stream.
			if (it == null)
			{
				LOG.error("cannot resolve {} as JSON (not found)!", parameter);
				throw new RuntimeException("Template not found: " + parameter);
			}
		}
		else
		{
			// parameter is JSON-String
			LOG.info("parsing parameter as JSON");
			LOG.debug("parameter: {}", json);
			try
			{
				it = SimpleMapper.getObjectIterator(FACTORY.createParser(json));
			}
			catch (IOException e)
			{
				LOG.error("cannot parse parameter as JSON: {}", json, e.getMessage());
				throw new RuntimeException(e);
			}
		}

		try
		{
			// The map is shared by every element below the node that stores it.
			Map<String, Object> variables= getVariables(element);
			if (merge)
			{
				while (it.hasNext())
				{
					Map.Entry<String, Object> variable = it.next();
					String key = variable.getKey();
					Object value = variable.getValue();
					// The existing value is looked up in the shared map, not among the element's
					// local variables. Matching types merge: strings concatenate with the existing
					// one first (e.g. "a" and "b" give "ab"), maps take the new entries, lists
					// append. A type mismatch, or a value that is not a String, Map or List,
					// throws.
					Object existing = variables.get(key);
					if (existing != null)
					{
						if (value instanceof String)
						{
							if (existing instanceof String)
							{
								String string = ((String) existing).concat((String) value);
								LOG.info("appending variable to string {}", key);
								// The joined string is set only on the element; the shared map
								// keeps the old string.
								element.setNodeLocalVariable(key, string);
							}
							else
							{
								LOG.error("cannot merge variable {} of type {} with a string", key, existing.getClass());
								throw new RuntimeException("Type-Missmatch for variable  " + key);
							}
						}
						else if (value instanceof Map)
						{
							if (existing instanceof Map)
							{
								Map map = (Map) existing;
								// The map held in the shared variables map is changed in place,
								// and new values win on key clashes.
								map.putAll((Map) value);
								LOG.info("merging variable with map {}", key);
								element.setNodeLocalVariable(key, map);
							}
							else
							{
								LOG.error("cannot merge variable {} of type {} with a map", key, existing.getClass());
								throw new RuntimeException("Type-Missmatch for variable  " + key);
							}
						}
						else if (value instanceof List)
						{
							if (existing instanceof List)
							{
								List list = (List) existing;
								list.addAll((List) value);
								LOG.info("appending contents of variable to list {}", key);
								element.setNodeLocalVariable(key, list);
							}
							else
							{
								LOG.error("cannot merge variable {} of type {} with a list", key, existing.getClass());
								throw new RuntimeException("Type-Missmatch for variable  " + key);
							}
						}
						else
						{
							LOG.error("variable {} is of unexpected type {}", key, value.getClass());
							throw new RuntimeException("Found variable of unexpected type: " + key);
						}
					}
					else
					{
						// A new key is set on the element only, not added to the shared map.
						LOG.info("adding new variable {}", key);
						element.setNodeLocalVariable(key, value);
					}
				}
			}
			else
			{
				// Replace mode overwrites each key both in the shared map and on the element. A map
				// owned by an ancestor is copied onto the element first, so its siblings keep the old values.
				if (element.getNodeProperty(PROPERTY_NAME) != variables)
				{
					variables = new HashMap<>(variables);
					element.setNodeProperty(PROPERTY_NAME, variables);
				}
				while (it.hasNext())
				{
					Map.Entry<String, Object> variable = it.next();
					String key = variable.getKey();
					Object value = variable.getValue();
					LOG.info("adding variable {}", key);
					variables.put(key, value);
					element.setNodeLocalVariable(key, value);
				}
			}
		}
		catch (IllegalArgumentException e)
		{
			// Iterating over the parsed object can throw IllegalArgumentException; it is wrapped
			// just like the parse failures.
			LOG.error("cannot parse {} as JSON: {}", parameter, e.getMessage());
			throw new RuntimeException(e);
		}

		// The attribute is removed only after every variable has been applied.
		element.removeAttribute(attributeName);
		return ProcessorResult.OK;
	}


	/**
	 * Walks from node up through its parents and returns the first map stored under PROPERTY_NAME.
	 * If no node on that path has one, it stores a new empty map on node itself, so that node's
	 * descendants later share it.
	 */
	Map<String, Object> getVariables(Node node)
	{
		Node parent = node;
		do
		{
			Map<String, Object> variables =
				(Map<String, Object>)parent.getNodeProperty(PROPERTY_NAME);
			if (variables != null)
			{
				return variables;
			}
			parent = parent.getParent();
		}
		while (parent != null);

		Map<String, Object> variables = new HashMap<>();
		node.setNodeProperty(PROPERTY_NAME, variables);
		return variables;
	}


	@Override
	public int getPrecedence()
	{
		return ATTR_PRECEDENCE;
	}
}
