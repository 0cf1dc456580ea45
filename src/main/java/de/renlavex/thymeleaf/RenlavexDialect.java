package de.renlavex.thymeleaf;

import java.util.HashSet;
import java.util.Set;

import org.thymeleaf.dialect.AbstractDialect;
import org.thymeleaf.processor.IProcessor;

/**
 * Registers the three processors under the renlavex attribute prefix. Each call builds new instances.
 */
public class RenlavexDialect
	extends AbstractDialect
{
	public static final String DIALECT_PREFIX = "renlavex";


	@Override
	public String getPrefix()
	{
		return DIALECT_PREFIX;
	}


	@Override
	public Set<IProcessor> getProcessors()
	{
		final Set<IProcessor> processors = new HashSet<IProcessor>();
		processors.add(new ActiveAttrProcessor());
		processors.add(new InactiveAttrProcessor());
		processors.add(new ImportVariablesAttrProcessor());
		return processors;
	}
}
