package de.renlavex.thymeleaf;

/**
 * A true renlavex:inactive expression turns the element into a span.
 */
public class InactiveAttrProcessor
	extends AbstractSubstituteAttrProcessor
{
	public InactiveAttrProcessor()
	{
		super("inactive", "span");
	}
}
