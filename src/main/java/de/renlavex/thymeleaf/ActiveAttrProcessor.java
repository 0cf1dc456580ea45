package de.renlavex.thymeleaf;

/**
 * A true renlavex:active expression turns the element into a strong element.
 */
public class ActiveAttrProcessor
	extends AbstractSubstituteAttrProcessor
{
	public ActiveAttrProcessor()
	{
		super("active", "strong");
	}
}
