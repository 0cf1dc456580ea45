/*
 * Replaces an element with a renamed copy when the expression in its attribute is true.
 * processAttribute parses and runs the attribute value as a Standard expression. On false it
 * leaves the element where it is, minus the attribute. On true it builds a clone under the name
 * the subclass passes in, strips link-related attributes from it and puts it in the element's
 * place.
 */
package de.renlavex.thymeleaf;

import org.thymeleaf.Arguments;
import org.thymeleaf.Configuration;
import org.thymeleaf.dom.Element;
import org.thymeleaf.processor.ProcessorResult;
import org.thymeleaf.processor.attr.AbstractAttrProcessor;
import org.thymeleaf.standard.expression.IStandardExpression;
import org.thymeleaf.standard.expression.IStandardExpressionParser;
import org.thymeleaf.standard.expression.StandardExpressions;

public abstract class AbstractSubstituteAttrProcessor
	extends AbstractAttrProcessor
{
	public static final int ATTR_PRECEDENCE = 100;


	/**
	 * Name of the element, that replaces the processed element, if the
	 * expression of the attribute evaluates to <code>true</code>.
	 */
	private final String substituteName;


	/**
	 * attribute is the attribute name this processor handles; substitute is the element name the
	 * clone gets, e.g. "strong" or "span".
	 */
	public AbstractSubstituteAttrProcessor(String attribute, String substitute)
	{
		super(attribute);

		this.substituteName = substitute;
	}


	@Override
	protected final ProcessorResult processAttribute(
			Arguments arguments,
			Element element,
			String attributeName)
	{
		Configuration configuration =
			arguments.getConfiguration();
		IStandardExpressionParser parser =
			StandardExpressions.getExpressionParser(
					configuration);
		String value = element.getAttributeValue(attributeName);
		IStandardExpression expression = parser.parseExpression(
				configuration,
				arguments,
				value);
		// Removing the attribute before cloning keeps it off the substitute, and the element loses
		// it whichever way the expression turns out.
		element.removeAttribute(attributeName);
		// The expression must evaluate to a Boolean, or this cast fails.
		if ((Boolean)expression.execute(configuration, arguments))
		{
			Element substitute = element.cloneElementNodeWithNewName(
					element,
					substituteName,
					false);
			// Link and anchor attributes are removed in both their plain and th: forms, so the
			// substitute keeps only the remaining attributes.
			substitute.removeAttribute("charset");
			substitute.removeAttribute("th:charset");
			substitute.removeAttribute("coords");
			substitute.removeAttribute("href");
			substitute.removeAttribute("th:href");
			substitute.removeAttribute("hreflang");
			substitute.removeAttribute("th:hreflang");
			substitute.removeAttribute("media");
			substitute.removeAttribute("th:media");
			substitute.removeAttribute("name");
			substitute.removeAttribute("th:name");
			substitute.removeAttribute("rel");
			substitute.removeAttribute("th:rel");
			substitute.removeAttribute("ref");
			substitute.removeAttribute("th:ref");
			substitute.removeAttribute("shape");
			substitute.removeAttribute("target");
			substitute.removeAttribute("th:target");
			substitute.removeAttribute("type");
			substitute.removeAttribute("th:type");
			substitute.removeAttribute("title");
			substitute.removeAttribute("th:title");
			// The clone is made the element's only child and then the element is extracted, which
			// lifts the clone into the parent at the element's position.
			element.clearChildren();
			element.addChild(substitute);

			element.getParent().extractChild(element);
		}

		return ProcessorResult.OK;
	}


	/**
	 * This method is final, so every subclass reports the same ATTR_PRECEDENCE.
	 */
	@Override
	public final int getPrecedence()
	{
		return ATTR_PRECEDENCE;
	}
}
